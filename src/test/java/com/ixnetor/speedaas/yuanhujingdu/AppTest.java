/*
 * Each test calls phone before launch, because the activity checks permissions, the BLE feature,
 * Bluetooth and GPS as it starts; connected does both and then has box advertise at RSSI -60.
 * After any step that makes the app post work, the helpers run the main looper (idle, or settle
 * when the app's timers are involved) so that assertions see its effects. The activity field holds
 * the last launched MainActivity, and every helper reads from it.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixnetor.speedaas.R;

import com.ixnetor.speedaas.standin.SpeedBox;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The host's part: the phone's state, the app launched as the manifest declares it, the controller. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Location comes first, then the three Android 12 Bluetooth permissions as strings;
     * PermissionTest depends on this order, taking indices 2 to 4 as the Bluetooth ones and
     * comparing the whole array with a request.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"};
    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A new controller per test; every frame the app writes to it is kept, as hex text, in
     * written.
     */
    final SpeedBox box = new SpeedBox("00:11:22:33:44:55", "JDY");
    MainActivity activity;

    void phone(boolean bluetoothOn, boolean gpsOn) {
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(bluetoothOn);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
    }

    void launch() {
        // setup takes the activity through create, start and resume; idle then runs whatever it
        // posted meanwhile.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Launched on a ready phone with the controller in range: it is found and connected. */
    void connected() {
        phone(true, true);
        launch();
        box.advertise(-60);
        settle();
    }

    /** A scan that ended with nothing found rescans 2 s later on a timer: it runs before the next test's app. */
    @After
    public void letTheRescanTimerRun() throws InterruptedException {
        if (activity != null && activity.alertDialogTips != null) {
            Thread.sleep(2200);
        }
    }

    /** Runs the main looper while the app's timers (real threads) do their part. */
    static void settle() {
        // Eight rounds of idle plus a 40 ms sleep give those threads about 320 ms to post back;
        // the last idle runs whatever they posted at the end.
        for (int i = 0; i < 8; i++) {
            idle();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    String lastFrame() {
        return box.written.get(box.written.size() - 1);
    }

    /** The seek bar and the nine level icons show this level. */
    void assertLevel(int level) {
        assertEquals(level, activity.seekBar.getProgress());
        LinearLayout icons = activity.findViewById(R.id.layout_level);
        for (int i = 0; i < 9; i++) {
            // Icons below the level come from iconN and the rest from iconN_1: at level 4, icons 0
            // to 3 are icon0 to icon3 and icons 4 to 8 are icon4_1 to icon8_1.
            String name = "icon" + i + (i < level ? "" : "_1");
            assertEquals(name, app.getResources().getIdentifier(name, "drawable", app.getPackageName()),
                    shadowOf(((ImageView) icons.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
    }

    static String toast() {
        // Idles first so that a toast posted by Utils.showToast through a Handler is actually
        // shown before it is read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    int icon(int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }
}
