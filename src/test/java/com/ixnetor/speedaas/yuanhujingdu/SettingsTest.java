/*
 * Checks the settings screen and the screens it opens, following each click's started intent into
 * a freshly built activity: the controller's name and address, renaming through a text dialog that
 * only OK saves, the two agreement texts, and the website row. Activities are built from the very
 * intent captured, so extras such as the agreement type reach them exactly as the app sent them.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixnetor.speedaas.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, renaming the controller, the agreements and the website. */
public class SettingsTest extends AppTest {
    private <T extends Activity> T open(Class<T> type, Activity from, int viewId) {
        // Asserts that the click started exactly the expected class, then builds that activity
        // from the same intent.
        from.findViewById(viewId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    private SettingActivity settings() {
        return open(SettingActivity.class, activity, R.id.btn_setting);
    }

    private void rename(SettingActivity settings, String name, int button) {
        settings.findViewById(R.id.tv_device_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The typed name goes into the first child of the dialog's custom view frame.
        FrameLayout custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(name);
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void settingsShowTheSavedNameAndTheMacAndBackCloses() {
        connected();
        SettingActivity settings = settings();
        // The name shown is the advertised one until renamed, and the address is the connected
        // MAC.
        assertEquals("JDY", text(settings, R.id.tv_device_name));
        assertEquals(box.address, text(settings, R.id.tv_address));
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void renamedControllerKeepsItsNameAndCancelKeepsTheOld() {
        connected();
        rename(settings(), "Daily car", DialogInterface.BUTTON_POSITIVE);
        // A fresh settings screen still shows the new name, so it is kept beyond the dialog.
        SettingActivity settings = settings();
        assertEquals("Daily car", text(settings, R.id.tv_device_name));
        // Cancel discards the typed name.
        rename(settings, "Other", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Daily car", text(settings, R.id.tv_device_name));
    }

    @Test
    public void agreementsShowTheirTextAndTheWebsiteRowOpensTheBrowser() {
        phone(true, true);
        launch();
        SettingActivity settings = settings();
        // Each agreement row opens AgreementActivity with the extra that picks its text.
        AgreementActivity user = open(AgreementActivity.class, settings, R.id.layout_user_agreement);
        assertEquals(app.getString(R.string.user_agreement), text(user, R.id.tv_content));
        AgreementActivity privacy = open(AgreementActivity.class, settings, R.id.layout_privacy_agreement);
        assertEquals(app.getString(R.string.privacy_policy), text(privacy, R.id.tv_content));
        privacy.findViewById(R.id.btn_back).performClick();
        assertTrue(privacy.isFinishing());
        // The website row starts a VIEW intent for the vendor's site.
        settings.findViewById(R.id.tv_web).performClick();
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.vendor-site.example", web.getDataString());
    }
}
