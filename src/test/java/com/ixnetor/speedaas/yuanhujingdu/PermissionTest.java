/*
 * answer replays the system's reply as an activity result under the request's own code, so the
 * app's real grant and deny handlers run and the test sets the outcome for every requested
 * permission at once. The tests check the order and contents of each request, whether scanning
 * starts, MainActivity's denied log entry, and the settings dialog offered after a final denial.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import cn.com.heaton.blelibrary.ble.Ble;

/** The scan's permissions: location through @Permission first, then the app's five. */
public class PermissionTest extends AppTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};

    private ShadowActivity.PermissionsRequest asked() {
        return shadowOf(activity).getLastRequestedPermission();
    }

    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // Every permission in the request gets the same result.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted permissions are granted in the shadow too, so the app's later checks agree
            // with the reply.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // as the system answers: through the activity's result, which also ends the request
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // This who prefix routes the result to the activity's permission-result dispatch instead
        // of onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        idle();
    }

    private boolean deniedLogged() {
        // MainActivity logs the denied permissions as Arrays.toString of the location pair.
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals(Arrays.toString(LOCATION)));
    }

    @Test
    public void locationIsAskedFirstThenTheFiveAndTheScanStartsWhenAllAreGranted() {
        phone(true, true);
        shadowOf(app).denyPermissions(PERMISSIONS);
        launch();
        assertEquals(MainActivity.REQUEST_PERMISSION_LOCATION, asked().requestCode);
        assertArrayEquals(LOCATION, asked().requestedPermissions);
        answer(asked(), PackageManager.PERMISSION_GRANTED);
        // With location granted, the app asks for all five under 111 and still does not scan.
        assertEquals(111, asked().requestCode);
        assertArrayEquals(PERMISSIONS, asked().requestedPermissions);
        assertFalse(Ble.getInstance().isScanning());
        answer(asked(), PackageManager.PERMISSION_GRANTED);
        assertTrue(Ble.getInstance().isScanning());
    }

    @Test
    public void beforeAndroid12TheScanNeedsOnlyLocation() {
        // Makes the device report Android 11.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        phone(true, true);
        shadowOf(app).denyPermissions(Arrays.copyOfRange(PERMISSIONS, 2, 5)); // unknown to Android 11
        launch();
        assertTrue(Ble.getInstance().isScanning());
    }

    @Test
    public void deniedLocationCallsTheDeniedHandlerAndDeniedForGoodOffersTheSettings() {
        phone(true, true);
        shadowOf(app).denyPermissions(PERMISSIONS);
        for (String permission : LOCATION) {
            // While a rationale can still be shown, a denial is an ordinary one: the handler logs
            // it but offers no settings.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        launch();
        answer(asked(), PackageManager.PERMISSION_DENIED);
        assertTrue(deniedLogged());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(Ble.getInstance().isScanning());

        // Fine location now has no rationale to show, so the denial counts as final and the
        // settings dialog follows the log entry.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[1], false);
        // Clears the first denial's log so that the next check needs a new entry.
        ShadowLog.clear();
        // A second launch replaces activity, and its request is answered the same way.
        launch();
        answer(asked(), PackageManager.PERMISSION_DENIED);
        assertTrue(deniedLogged());
        AlertDialog goSetting = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为了更好的体验，建议前往设置页面打开权限", shadowOf(goSetting).getMessage().toString());
        // The positive button opens this app's details page in Settings.
        goSetting.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
