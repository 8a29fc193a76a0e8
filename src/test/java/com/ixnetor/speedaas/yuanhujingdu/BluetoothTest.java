/*
 * Drives MainActivity through its Bluetooth life against the shared Ble singleton: startup, the
 * Bluetooth, BLE and GPS checks, scanning, connecting to box, losing it, leaving, and the text
 * commands that handleMessage takes. Assertions read the app's side of things: scanning state, the
 * Bluetooth icon, toasts, the frames box received and the library's log entries. Time moves in two
 * ways: ShadowLooper idling for the app's looper timeouts, and real sleeps or settle for its
 * thread timers.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixnetor.speedaas.R;
import com.ixnetor.speedaas.standin.SpeedBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

/** Start, scan, connect, lose the controller, leave, commands. */
public class BluetoothTest extends AppTest {
    /**
     * The same singleton the app uses, so its scanning and connection state is the app's own.
     */
    private final Ble<BleDevice> ble = Ble.getInstance();

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("AndroidBLE").stream().anyMatch(log -> log.msg.equals(message));
    }

    /**
     * The shadow flag and the broadcast change together, so when the app's receiver checks the
     * adapter it finds the state the broadcast announced.
     */
    private void bluetoothTurns(boolean on) {
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
    }

    @Test
    public void appStartSetsUpBleOrReportsNoBluetooth() {
        // Robolectric created the application before the test, so the success entry is already
        // logged; the second onCreate runs with Bluetooth unsupported and must log the failure
        // with the library's NOT_SUPPORTED code.
        assertTrue(logged("MainApplication: 初始化成功"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ((MainApplication) app).onCreate();
        assertTrue(logged("MainApplication: 初始化失败：" + Ble.NOT_SUPPORTED));
    }

    @Test
    public void bluetoothOffIsAskedOnAndScansOnceItIs() {
        phone(false, true);
        launch();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertEquals(R.drawable.ic_bluetooth_off, icon(R.id.btn_bluetooth));
        // The adapter is enabled before the result arrives, as happens when the user agrees to the
        // enable request (request code 1).
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, MainActivity.RESULT_OK, null);
        assertTrue(ble.isScanning());
    }

    @Test
    public void withoutBleTheScreenCloses() {
        phone(true, true);
        // Overrides the true that phone set, so the missing BLE feature is the only thing that
        // stops the app.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launch();
        assertEquals("BLE is not supported", toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenKeepsTheScreenOnScansAndFollowsBluetooth() {
        phone(true, true);
        launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(R.drawable.ic_bluetooth_scan, icon(R.id.btn_bluetooth));
        assertTrue(ble.isScanning());
        // Bluetooth going off stops the scan and shows a toast; turning it on again restarts the
        // scan without a relaunch.
        bluetoothTurns(false);
        assertFalse(ble.isScanning());
        assertEquals(R.drawable.ic_bluetooth_off, icon(R.id.btn_bluetooth));
        assertEquals("Bluetooth is off, please turn on Bluetooth", toast());
        bluetoothTurns(true);
        assertTrue(ble.isScanning());
        assertEquals(R.drawable.ic_bluetooth_scan, icon(R.id.btn_bluetooth));
    }

    @Test
    public void gpsOffAsksToOpenLocationSettings() {
        phone(true, false);
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("In order to scan Bluetooth devices more accurately, please turn on GPS location",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Scanning waits for GPS, so nothing scans while the dialog is up.
        assertFalse(ble.isScanning());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        assertEquals(MainActivity.REQUEST_GPS, request.requestCode);
        // GPS is turned on before the result comes back, and even a CANCELED result starts the
        // scan, so the app goes by the provider's state rather than the result code.
        phone(true, true);
        shadowOf(activity).receiveResult(request.intent, MainActivity.RESULT_CANCELED, null);
        assertTrue(ble.isScanning());
    }

    @Test
    public void closedScreenStopsItsScanAndHearsNoMoreOfBluetooth() {
        phone(true, true);
        // Built, set up and destroyed at once; afterwards a Bluetooth-on broadcast must neither
        // restart the scan nor open a dialog, so the receiver no longer reaches it.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertFalse(ble.isScanning());
        bluetoothTurns(true);
        assertFalse(ble.isScanning());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void foundControllerIsConnectedAndAskedForItsState() {
        connected();
        assertTrue(ShadowToast.showedToast("Bluetooth is connected"));
        assertEquals(box.address, activity.currentMac);
        assertEquals(R.drawable.ic_bluetooth_connected, icon(R.id.btn_bluetooth));
        // Connecting writes exactly these two frames, in this order; the second is also what the
        // getdata command sends.
        assertEquals(Arrays.asList("c0f05503c0", "c0f0f1c0"), box.written);
        assertTrue(logged("MyBleWrapperCallback: onLeScan: " + box.address + " rssi -60"));
    }

    @Test
    public void repeatedAdvertisementsUpdateTheRssiAtMostOnceASecond() {
        phone(true, true);
        // With connect requests unanswered the device stays a scan result, so the list can be
        // inspected.
        box.answersConnect = false;
        launch();
        box.advertise(-60);
        List<BleRssiDevice> listed = ReflectionHelpers.getField(activity, "bleRssiDevices");
        assertEquals(-60, listed.get(0).getRssi());
        // The clock is paused, so both repeats arrive in the same second as the first: the first
        // repeat still updates the RSSI, the second does not, and no second entry is added.
        box.advertise(-50);
        box.advertise(-40);
        assertEquals(1, listed.size());
        assertEquals(-50, listed.get(0).getRssi());
    }

    @Test
    public void nothingFoundShowsTipsAndScansAgainTwoSecondsLater() throws Exception {
        phone(true, true);
        launch();
        // 30 s of looper time runs past the scan's timeout.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(ble.isScanning());
        assertTrue(activity.alertDialogTips.isShowing());
        activity.alertDialogTips.findViewById(R.id.iv_ok).performClick();
        assertFalse(activity.alertDialogTips.isShowing());
        // The rescan timer runs on a real thread, so real time must pass before idle runs what it
        // posts.
        Thread.sleep(2200);
        idle();
        assertTrue(ble.isScanning());
    }

    @Test
    public void lostControllerIsShownOffAndScannedFor() {
        connected();
        // Scanning ends on its timeout even while connected; the drop then starts it again.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(ble.isScanning());
        box.drop();
        idle();
        assertEquals(R.drawable.ic_bluetooth_off, icon(R.id.btn_bluetooth));
        assertTrue(ble.isScanning());
    }

    @Test
    public void connectCancelledOrFailedAfterItsRetriesClearsConnecting() {
        phone(true, true);
        box.answersConnect = false;
        launch();
        box.advertise(-60);
        assertTrue(activity.connecting);
        // Disconnecting a device that is still connecting must clear the flag at once.
        ble.disconnect(ble.getBleDevice(box.address));
        assertFalse(activity.connecting);
        SpeedBox other = new SpeedBox("00:11:22:33:44:66", "JDY");
        other.answersConnect = false;
        other.advertise(-60);
        assertTrue(activity.connecting);
        // 40 s of looper time lets every attempt time out; four GATT objects mean the first
        // attempt plus three retries, after which the icon shows off.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(activity.connecting);
        assertEquals(R.drawable.ic_bluetooth_off, icon(R.id.btn_bluetooth));
        assertEquals(1 + 3, shadowOf(adapter.getRemoteDevice(other.address)).getBluetoothGatts().size());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        connected();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The paused clock means no time passes between the presses, well within two seconds.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Tap again to exit", toast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        // Leaving also disconnects the controller.
        assertTrue(ble.getConnectedDevices().isEmpty());
    }

    @Test
    public void commandMessages() {
        connected();
        // getdata writes the same frame as the state request sent on connect.
        activity.handleMessage("getdata");
        assertEquals("c0f0f1c0", lastFrame());
        activity.handleMessage("selmac,AA:BB:CC:DD:EE:FF");
        assertEquals("Switching Bluetooth:AA:BB:CC:DD:EE:FF", toast());
        // selmac stores the address in a static field, so it outlives this activity.
        assertEquals("AA:BB:CC:DD:EE:FF", MainActivity.selectAddr);
        // These two only need to run without throwing; after them, a failed write shows the
        // Chinese toast here rather than the English one ControllerTest expects.
        activity.handleMessage("msg,x");
        activity.handleMessage("setyuyan,1");
        box.failsWrites = true;
        click(R.id.btn_race);
        assertEquals("切换模式操作失败", toast());
    }

    @Test
    public void scanCommandsScanAndAConnectionClosesTheTips() {
        phone(true, true);
        launch();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(activity.alertDialogTips.isShowing());
        // scanblue starts a scan even while the tips dialog is still up.
        activity.handleMessage("scanblue");
        assertTrue(ble.isScanning());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        // Scanning is still on 40 s after scanblue, longer than the 30 s within which the first
        // scan ended, so msg,11 either keeps it going or starts another.
        activity.handleMessage("msg,11");
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(ble.isScanning());
        box.advertise(-60);
        settle();
        // The advertisement leads to a connection, and that connection closes the tips dialog.
        assertFalse(activity.alertDialogTips.isShowing());
    }

    @Test
    public void reconnectDropsTheCallbackAndReadLogsTheValue() {
        connected();
        activity.read(ble.getConnectedDevices().get(0));
        box.answerRead();
        // The read bytes are logged in the text form Java gives a signed byte array.
        assertTrue(logged("MainActivity: onReadSuccess: [-64, -16, -15, 0, 1, 1, 1, 1, 1, 0, -64]"));
        // ReconnectBle clears the scan list and scans again; the later drop leaves the icon at
        // connected, so the old device's connection callback no longer reaches the app.
        activity.ReconnectBle();
        assertTrue(((List<?>) ReflectionHelpers.getField(activity, "bleRssiDevices")).isEmpty());
        assertTrue(ble.isScanning());
        box.drop();
        idle();
        assertEquals(R.drawable.ic_bluetooth_connected, icon(R.id.btn_bluetooth));
    }
}
