/*
 * Runs a one-screen controller for a BLE device. It scans, connects automatically, turns on
 * notifications and then exchanges short byte frames with the device. These frames select one of
 * five modes with a level, toggle a P/R system mode, set or clear a three-number lock password and
 * run a two-step signal learning routine. User actions and device replies both pass through
 * strings: buttons, the seek bar and dialogs build comma-separated commands for handleMessage,
 * which encodes frames and hands them to send, while notifications and connection events become
 * (type, data) pairs for send2JS, which updates the views on the UI thread. Shared fields such as
 * mode, modeLevel, connecting, isConnected and lan link the two paths, and startup runs the
 * permission check, then the Bluetooth check, then the location check, then the scan.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;
import cn.com.superLei.aoparms.annotation.Permission;
import cn.com.superLei.aoparms.annotation.PermissionDenied;
import cn.com.superLei.aoparms.annotation.PermissionNoAskDenied;
import cn.com.superLei.aoparms.common.permission.AopPermissionUtils;

import com.ixnetor.speedaas.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    public ImageView modeView;
    CustomSeekBar seekBar;
    /**
     * 0 means no mode is known yet; values 1 to 5 index modeViewId as mode - 1, and mode 4 is the
     * one whose level is pinned to 1 everywhere.
     */
    public int mode = 0; // 记录当前的模式
    public String currentMac = "";

    /**
     * Button ids in mode order, so mode 3 highlights btn_sport through modeViewId[2]; send2JS
     * rejects reported modes above this array's length.
     */
    public int[] modeViewId = new int[]{
            R.id.btn_race,     // 1
            R.id.btn_sport_plus,     // 2
            R.id.btn_sport,     // 3
            R.id.btn_normal,     // 4
            R.id.btn_eco,     // 5
    };

    /**
     * Request codes matched by the permission-denied handlers and onActivityResult; the runtime
     * request itself uses code 111.
     */
    public static final int REQUEST_PERMISSION_LOCATION = 2;
    public static final int REQUEST_PERMISSION_WRITE = 3;
    public static final int REQUEST_GPS = 4;

    /**
     * ble handles connecting, notifications and writes, and scanBle handles adapter status and
     * scanning; both come from Ble.getInstance() with different device types.
     */
    private Ble<BleDevice> ble = Ble.getInstance();

    private Ble<BleRssiDevice> scanBle = Ble.getInstance();
    /**
     * Devices seen in the current scan round, one entry per address; emptied before each new round
     * and searched by blueDeviceInfo to find the device to connect.
     */
    private List<BleRssiDevice> bleRssiDevices = new ArrayList<>();

    /**
     * Connection lifecycle handler passed to ble.connect; it reports state through send2JS,
     * restarts scanning after a drop and, once the link is ready, subscribes to the notifications
     * that carry every device reply.
     */
    BleConnectCallback<BleDevice> callback = new BleConnectCallback<BleDevice>() {
        @Override
        public void onConnectionChanged(BleDevice device) {
            Log.e(TAG, "onConnectionChanged: " + device.getConnectionState() + Thread.currentThread().getName());
            // On connect, the address is stored as currentMac through the setmac case, and status
            // 3 switches the icon, sets isConnected and closes the tips dialog.
            if (device.isConnected()) {
                if (lan == 1) {
                    Utils.showToast("");
                } else {
                    Utils.showToast("Bluetooth is connected");
                }
                send2JS("setmac", device.getBleAddress()); // 设置mac
                send2JS("blue", "3"); // 设置蓝牙为连上的状态
            } else if (!device.isConnecting() && device.isDisconnected()) {
                BleDisconnect(device.getBleAddress()); // 断开连接
                handleMessage("scanblue");
            }
        }

        @Override
        public void onConnectFailed(BleDevice device, int errorCode) {
            super.onConnectFailed(device, errorCode);
            BleDisconnect(device.getBleAddress()); // 断开连接
        }

        @Override
        public void onConnectCancel(BleDevice device) {
            super.onConnectCancel(device);
            Log.e(TAG, "onConnectCancel: " + device.getBleName());
            BleDisconnect(device.getBleAddress()); // 断开连接
        }

        @Override
        public void onServicesDiscovered(BleDevice device, BluetoothGatt gatt) {
            super.onServicesDiscovered(device, gatt);
        }

        @Override
        public void onReady(BleDevice device) {
            super.onReady(device);
            // The connect attempt is over, so later scan hits may call InitBle again.
            connecting = false;
            // Every reply frame arrives here. Bytes 1 and 2 are combined into a short by ByteUtils
            // and compared with fixed codes to pick the handler; the lock, password and learning
            // replies are identified by their leading bytes instead.
            ble.enableNotify(device, true, new BleNotifyCallback<BleDevice>() {
                @Override
                public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
                    byte[] bytes = characteristic.getValue();
                    // Frames too short to hold the two code bytes are dropped.
                    if (bytes == null || bytes.length < 3) {
                        return;
                    }

                    byte[] value = new byte[]{bytes[1], bytes[2]};
                    short in = ByteUtils.bytes2Short2(value);

                    if (in == -3600 || in == 61936) {
                        // A mode report needs bytes 3 to 9: the current mode, the five stored
                        // levels and the system mode, sent as seven comma-separated numbers that
                        // send2JS parses in that order.
                        if (bytes.length < 10) {
                            return;
                        }
                        send2JS("mode", bytes[3] + "," +
                                bytes[4] + "," +
                                bytes[5] + "," +
                                bytes[6] + "," +
                                bytes[7] + "," +
                                bytes[8] + "," +
                                bytes[9]);
                    } else if (in == 62912 || in == -21771) {

                        // 返回mac 地址
                        String temp = "";
                        for (int i = 3; i < bytes.length - 1; i++) {
                            if (i > 3) {
                                temp += ":";
                            }
                            temp += bytes[i];
                        }

                        send2JS("bluemac", device.getBleAddress() + "," + device.getBleAddress());

                    } else {
                        // Frames starting c0 f0 55 carry lock, password and learning replies; the
                        // length check keeps bytes[3] and bytes[4] in range.
                        if (bytes.length > 4 && bytes[0] == (byte) 0xc0 && bytes[1] == (byte) 0xf0 && bytes[2] == (byte) 0x55) {
                            // Lock state comes either as bb 03 with the state in byte 5 or as 03
                            // with the state in byte 4. This test runs before the general bb
                            // branch, so a bb frame whose byte 4 is 03 counts as a lock report,
                            // not a password reply.
                            if (bytes.length > 5 && (bytes[3] == (byte) 0xbb) && (bytes[4] == 0x03)) {
                                send2JS("lock", bytes[5] + "");
                            } else if (bytes[3] == (byte) 0x03) {
                                send2JS("lock", bytes[4] + "");
                            } else if (bytes[3] == (byte) 0xbb) { // 设置防盗回复
                                if (bytes[4] == 0x39) { // 设置密码后
                                    send2JS("setpassres", "1");
                                    if (lan == 1) {
                                        Utils.showToast("设置密码成功,防盗模式开启");
                                    } else {
                                        Utils.showToast("The password is set successfully, and the lock mode is turned on");
                                    }

                                } else if (bytes[4] == 0x49) { // 设置防盗模式为0
                                    send2JS("setpassres", "0");
                                    if (lan == 1) {
                                        Utils.showToast("");
                                    } else {
                                        Utils.showToast("Unlock successfully, the lock mode is off");
                                    }
                                } else if (bytes[4] == 0x44) {
                                    send2JS("setpassres", "0");
                                    if (lan == 1) {
                                        Utils.showToast("");
                                    } else {
                                        Utils.showToast("Unlock successfully, the lock mode is off");
                                    }
                                }
                            } else if (bytes.length > 5 && (bytes[3] == (byte) 0xaa)) { // 接收学习结果
                                // The learned value takes byte 4 as the high byte and byte 5 as
                                // the low byte, and masking keeps either byte's sign out. For
                                // example, bytes 01 2C give 256 + 44 = 300.
                                send2JS("signal", (bytes[5] & 0xFF | (bytes[4] << 8 & 0xFF00)) + "");
                            }
                        }
                    }
                }

                // Once notifications are on, one Timer queries the lock state after 10 ms and the
                // mode report after 50 ms, so the two writes go out one after the other. The
                // second task cancels the timer, which ends its thread; send reaches the views
                // only through runOnUiThread.
                @Override
                public void onNotifySuccess(BleDevice notifiedDevice) {
                    super.onNotifySuccess(notifiedDevice);
                    BleLog.i(TAG, "onNotifySuccess: " + notifiedDevice.getBleName());

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getLock();
                        }
                    }, 10);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getData(); // 获取模式
                            timer.cancel();
                        }
                    }, 50);
                }
            });
        }
    };

    /**
     * Static address set by the selmac command; while a device is connected, blueDeviceInfo acts
     * only on scan hits from this address.
     */
    public static String selectAddr = "";

    public boolean connecting = false; // 是否正在连接

    /**
     * True only while the last blue status was 3; the scan stop handler checks it to decide
     * whether to retry.
     */
    public boolean isConnected = false;

    private final String TAG = "MainActivity";

    /**
     * Time of the last first back press; it starts at 0, so the first press always shows the exit
     * hint.
     */
    private long exitTime = 0;

    /**
     * Language switch for toasts: 1 picks one set of texts and any other value picks the English
     * ones; changed by the setyuyan command.
     */
    public int lan = 2;

    /**
     * Scan handler that keeps bleRssiDevices unique by address and tries a connection through
     * blueDeviceInfo whenever a device is added or its RSSI is refreshed.
     */
    private BleScanCallback<BleRssiDevice> scanCallback = new BleScanCallback<BleRssiDevice>() {
        @Override
        public void onLeScan(BleRssiDevice device, int rssi, byte[] scanRecord) {

            // The list is read and extended under the library's scan lock, so concurrent results
            // cannot interleave with this check-then-add.
            synchronized (scanBle.getLocker()) {
                for (int i = 0; i < bleRssiDevices.size(); i++) {
                    BleRssiDevice rssiDevice = bleRssiDevices.get(i);
                    if (TextUtils.equals(rssiDevice.getBleAddress(), device.getBleAddress())) {
                        // A known device is refreshed only when its RSSI changed and its last
                        // update is more than 1000 ms old, which limits how often blueDeviceInfo
                        // runs for it.
                        if (rssiDevice.getRssi() != rssi &&
                                (System.currentTimeMillis() - rssiDevice.getRssiUpdateTime() > 1000)) {
                            rssiDevice.setRssiUpdateTime(System.currentTimeMillis());
                            rssiDevice.setRssi(rssi);
                            if (device.getScanRecord() != null) {
                                String deviceName = device.getScanRecord().getDeviceName();
                                if (deviceName != null && deviceName.contains("")) {
                                    blueDeviceInfo(device.getBleAddress());
                                }
                            }
                        }
                        // Known addresses never fall through to the add below, whether or not they
                        // were refreshed.
                        return;
                    }
                }
                // The advertisement is parsed only for new devices, and the name read just below
                // depends on this record.
                device.setScanRecord(ScanRecord.parseFromBytes(scanRecord));
                device.setRssi(rssi);
                bleRssiDevices.add(device);
                String deviceName = device.getScanRecord().getDeviceName();
                if (deviceName != null && deviceName.contains("")) {
                    Log.e(TAG, "onScan1: " + deviceName);
                    blueDeviceInfo(device.getBleAddress());
                }
            }
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        // When a scan round ends without a connection, the user is prompted and a new round starts
        // 2000 ms later on a Timer thread; a destroyed activity skips both steps.
        @Override
        public void onStop() {
            super.onStop();

            if (isConnected || isDestroyed()) {
                return;
            }

            showTipsDialog(); // show dialog

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    rescan();
                    timer.cancel();
                }
            }, 2000);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.e(TAG, "onScanFailed: " + errorCode);
        }


    };

    /**
     * Returned by the getver command.
     */
    private String version = "9.0.9";

    AlertDialog alertDialogLock;

    AlertDialog alertDialogLearn;

    AlertDialog alertDialogTips;

    /**
     * Last known level per mode at index mode - 1; the mode buttons send these values, and a mode
     * report overwrites the first five.
     */
    private int[] modeLevel = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * Bar images for positions 0 to 8; setModeLevel shows the red form for the first level
     * positions and the gray form for the rest.
     */
    private int[] modeLevelGray = new int[]{
            R.drawable.icon0_1,
            R.drawable.icon1_1,
            R.drawable.icon2_1,
            R.drawable.icon3_1,
            R.drawable.icon4_1,
            R.drawable.icon5_1,
            R.drawable.icon6_1,
            R.drawable.icon7_1,
            R.drawable.icon8_1
    };

    private int[] modeLevelRed = new int[]{
            R.drawable.icon0,
            R.drawable.icon1,
            R.drawable.icon2,
            R.drawable.icon3,
            R.drawable.icon4,
            R.drawable.icon5,
            R.drawable.icon6,
            R.drawable.icon7,
            R.drawable.icon8
    };

    /**
     * Sets up the window and registers the adapter status listener before the permission check,
     * which may start scanning at once. It then wires the seek bar and buttons, each of which only
     * builds a command string for handleMessage.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.transparentStatusBar(this);
        Utils.transparentNavBar(this);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initBleStatus();

        requestPermission();

        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While mode 4 is active, the bar is forced back to 1 whether the move came from
                // the user or from code.
                if (mode == 4 && progress > 1) { // 如果是原车模式
                    seekBar.setProgress(1);
                } else if (fromUser && (progress > 9)) {
                    seekBar.setProgress(9);
                } else if (fromUser && progress < 1) {
                    seekBar.setProgress(1);
                } else if (fromUser) {
                    setModeLevel(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing is sent until a mode is known. Otherwise, releasing the bar sends the
                // current mode with the new level; for example, mode 3 at 6 becomes msg,3,6.
                if (mode == 0) return;
                handleMessage(String.format("msg,%s,%s", mode, seekBar.getProgress()));
            }
        });

        // Starts at level 1 until a mode report arrives.
        seekBar.setProgress(1);

        // 设置页面
        findViewById(R.id.btn_setting).setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingActivity.class);
            intent.putExtra("mac", currentMac);
            startActivity(intent);
        });

        // 蓝牙
        findViewById(R.id.btn_bluetooth).setOnClickListener(v -> {
        });

        // race 模式
        findViewById(R.id.btn_race).setOnClickListener(v -> {
            // Pressing the active mode does nothing; otherwise the mode is sent with its
            // remembered level from modeLevel.
            if (mode == 1) return;
            handleMessage("msg," + 1 + "," + modeLevel[0]);
        });

        // sport+ 模式
        findViewById(R.id.btn_sport_plus).setOnClickListener(v -> {
            if (mode == 2) return;
            handleMessage("msg," + 2 + "," + modeLevel[1]);
        });

        // sport 模式
        findViewById(R.id.btn_sport).setOnClickListener(v -> {
            if (mode == 3) return;
            handleMessage("msg," + 3 + "," + modeLevel[2]);
        });

        // normal 模式
        findViewById(R.id.btn_normal).setOnClickListener(v -> {
            if (mode == 4) return;
            // No level is given, so handleMessage uses 0, and the success path shows level 1 for
            // this mode.
            handleMessage("msg," + 4);
        });

        // eco 模式
        findViewById(R.id.btn_eco).setOnClickListener(v -> {
            if (mode == 5) return;
            handleMessage("msg," + 5 + "," + modeLevel[4]);
        });

        findViewById(R.id.btn_lock).setOnClickListener(v -> showLockDialog(false));

        findViewById(R.id.btn_learn).setOnClickListener(v -> showLearnDialog());

        ImageView ivModeSys = findViewById(R.id.iv_mode);
        // The tag holds the shown system mode, 0 or 1, and setSysModeView keeps it in step.
        ivModeSys.setTag(0);

        // XOR with 1 flips the tag, so with P shown (0) a press sends msg,8,1 to request R.
        findViewById(R.id.btn_switch_system).setOnClickListener(v -> handleMessage("msg,8," + (((int) ivModeSys.getTag()) ^ 1)));

    }

    /**
     * Builds a new lock dialog on each call and stores it in alertDialogLock. With modeOn true the
     * device has reported that it is locked, so the dialog cannot be cancelled and only OK closes
     * it.
     */
    private void showLockDialog(boolean modeOn) {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_lock, null);

        builder.setView(view);

        EditText editPwd1 = view.findViewById(R.id.edit_pwd_1);
        EditText editPwd2 = view.findViewById(R.id.edit_pwd_2);
        EditText editPwd3 = view.findViewById(R.id.edit_pwd_3);

        // Focusing any field clears it so a new digit can be typed, then requests the soft
        // keyboard after 100 ms.
        View.OnFocusChangeListener onFocus = (v, hasFocus)->{
            if (hasFocus){
                ((EditText)v).setText("");
                editPwd1.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(editPwd1, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 100);
            }
        };

        editPwd1.setOnFocusChangeListener(onFocus);
        editPwd2.setOnFocusChangeListener(onFocus);
        editPwd3.setOnFocusChangeListener(onFocus);

        editPwd1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count == 1 means one character was entered, which moves focus to the next field;
                // the third field has no watcher, so focus stays there.
                if (count == 1){
                    editPwd2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editPwd2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 1){
                    editPwd3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        alertDialogLock = builder.create();

        alertDialogLock.show();

        TextView tvTitle = view.findViewById(R.id.tv_title);
        if (modeOn) {
            alertDialogLock.setCancelable(false);
            view.findViewById(R.id.iv_cancel).setVisibility(View.GONE);
            tvTitle.setText("ENTER PASSWORD TO UNLOCK");
        } else {
            tvTitle.setText("PLEASE SET YOUR PASSWORD");
        }

        view.findViewById(R.id.iv_cancel).setOnClickListener(v -> {
            alertDialogLock.dismiss();
        });
        // The three field texts are joined with # into one setlockpass command, and handleMessage
        // rejects it if any part is empty.
        view.findViewById(R.id.iv_ok).setOnClickListener(v -> {
            handleMessage(String.format("setlockpass,%s#%s#%s", editPwd1.getText().toString()
                    , editPwd2.getText().toString(), editPwd3.getText().toString()));
            alertDialogLock.dismiss();
        });

        Window window = alertDialogLock.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Each learning dialog starts at state 0 in the content view's tag, and the signal case in
     * send2JS advances that state as device replies arrive.
     */
    private void showLearnDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_learn, null);

        builder.setView(view);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setTag(0);// init tag
        alertDialogLearn = builder.create();

        alertDialogLearn.show();

        view.findViewById(R.id.iv_cancel).setOnClickListener(v -> alertDialogLearn.dismiss());
        view.findViewById(R.id.iv_ok).setOnClickListener(v -> {
            int tag = (int) tvContent.getTag();
            // Tag 0 starts the minimum-signal step, 2 starts the maximum-signal step and 3 closes
            // the dialog; at tag 1, the 1500 ms wait after the first reply, OK does nothing.
            switch (tag) {
                case 0:
                    handleMessage("learn,1");
                    break;
                case 2:
                    handleMessage("learn,2");
                    break;
                case 3:
                    alertDialogLearn.dismiss();
                    break;
            }
        });

        Window window = alertDialogLearn.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The tips dialog is built once and reused, and a call while it is showing does nothing, since
     * the scan stop handler can fire again and again.
     */
    private void showTipsDialog() {

        if (alertDialogTips == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            View view = getLayoutInflater().inflate(R.layout.dialog_tips, null);

            builder.setView(view);
            alertDialogTips = builder.create();
            alertDialogTips.show();
            view.findViewById(R.id.iv_cancel).setOnClickListener(v -> alertDialogTips.dismiss());
            view.findViewById(R.id.iv_ok).setOnClickListener(v -> alertDialogTips.dismiss());
        } else {
            if (alertDialogTips.isShowing()) return;
            alertDialogTips.show();
        }
        Window window = alertDialogTips.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Redraws the nine level images; level 3 turns positions 0 to 2 red and 3 to 8 gray, and level
     * 0 leaves all gray. In mode 4 the level is always 1.
     */
    private void setModeLevel(int level) {
        LinearLayout layoutLevel = findViewById(R.id.layout_level);
        if (mode == 4) { // 原车模式
            level = 1;
        }
        for (int i = 0; i < 9; i++) {
            ImageView imageView = (ImageView) layoutLevel.getChildAt(i);
            if (i < level) {
                imageView.setImageResource(modeLevelRed[i]);
            } else {
                imageView.setImageResource(modeLevelGray[i]);
            }
        }
    }

    /**
     * Moves the highlight to the new mode's button and records the mode; the value must be 0 to 5,
     * and 0 clears the highlight.
     */
    private void setModeView(int mode) {

        this.mode = mode;
        if (modeView != null) {
            modeView.setBackground(null);
        }

        if (mode == 0) {
            modeView = null;
            return;
        }

        modeView = findViewById(modeViewId[mode - 1]);

        // 选中被选中的模式, 并还原之前的模式
        modeView.setBackgroundResource(R.drawable.ic_btn_press);
    }

    /**
     * 设置系统模式视图
     */
    private void setSysModeView(int sysMode) {
        ImageView sysModeView = findViewById(R.id.iv_mode);
        // 0 shows the P icon, and any other value shows the R icon.
        if (sysMode == 0) {
            sysModeView.setImageResource(R.drawable.ic_p);
        } else {
            sysModeView.setImageResource(R.drawable.ic_r);
        }
        sysModeView.setTag(sysMode); // 更新图标的tag
    }

    // 申请权限
    @Permission(value = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
            rationale = "需要蓝牙相关权限", requestCode = REQUEST_PERMISSION_LOCATION)
    public void requestPermission() {
        // Before Android 6 there are no runtime permissions, and the method stops here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        String[] perm = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_CONNECT"};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { // Android 12 之前没有这三个蓝牙权限
            perm = Arrays.copyOf(perm, 2);
        }
        int i;
        // At the first missing permission, the whole list is requested with code 111 and the loop
        // stops; the answer arrives in onRequestPermissionsResult.
        for (i = 0; i < perm.length; i++) {
            if (checkSelfPermission(perm[i]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(perm, 111);
                break;
            }
        }

        // i reaches perm.length only when every permission is already granted, so the Bluetooth
        // check runs at once.
        if (i == perm.length) {
            checkBlueStatus();
        }
    }

    /**
     * Denials are only logged, and only for the two annotation request codes.
     */
    @PermissionDenied()
    public void permissionDenied(int requestCode, List<String> perm) {
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            Log.e(TAG, perm.toString());
        } else if (requestCode == REQUEST_PERMISSION_WRITE) {
            Log.e(TAG, perm.toString());
        }
    }

    @PermissionNoAskDenied()
    public void permissionNoAskDenied(int requestCode, List<String> perm) {
        if (requestCode == REQUEST_PERMISSION_LOCATION) {
            Log.e(TAG, perm.toString());
        } else if (requestCode == REQUEST_PERMISSION_WRITE) {
            Log.e(TAG, perm.toString());
        }
        // A permanent denial also points the user to the settings page.
        AopPermissionUtils.showGoSetting(this, "为了更好的体验，建议前往设置页面打开权限");
    }

    /**
     * Keeps the UI in step with the adapter. Turning Bluetooth on runs the location check that
     * leads to a scan; turning it off stops any scan and shows the off icon.
     */
    private void initBleStatus() {
        scanBle.setBleStatusCallback(new BleStatusCallback() {
            @Override
            public void onBluetoothStatusOn(boolean enable) {
                BleLog.i(TAG, "onBluetoothStatusOn: 蓝牙是否打开>>>>:" + enable);
                if (enable) {
                    send2JS("blue", "1"); // 蓝牙已打开
                    checkGpsStatus(); // 检查GPS状态
                } else {
                    send2JS("blue", "0"); // 蓝牙已关闭
                    if (scanBle.isScanning()) { // 搜索
                        scanBle.stopScan();
                    }
                    if (lan == 1) {
                        Utils.showToast("");
                    } else {
                        Utils.showToast("Bluetooth is off, please turn on Bluetooth");
                    }
                }
            }
        });

    }

    /**
     * Without BLE support the activity closes. With Bluetooth off, turnOnBlueTooth asks the user,
     * and if the user agrees, onActivityResult restarts scanning.
     */
    private void checkBlueStatus() {
        if (!scanBle.isSupportBle(this)) {
            Utils.showToast("BLE is not supported");
            finish();
            return;
        }
        if (!scanBle.isBleEnable()) { // 请求蓝牙权限
            scanBle.turnOnBlueTooth(this);
            send2JS("blue", "0"); // 蓝牙已关闭或未开启
        } else {
            send2JS("blue", "1"); // 蓝牙已打开
            checkGpsStatus(); // 检查GPS状态
        }
    }

    /**
     * Scanning starts here only when location services are on or the OS is older than Android 6.
     * Otherwise the Confirm button opens location settings, and the return path calls this method
     * again.
     */
    private void checkGpsStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !cn.com.heaton.blelibrary.ble.utils.Utils.isGpsOpen(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("In order to scan Bluetooth devices more accurately, please turn on GPS location")
                    .setPositiveButton("Confirm", this::openGpsSettings)
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();
        } else {
            // Shows the scanning icon and empties the device list so the new round starts empty.
            send2JS("blue", "2"); // 蓝牙的搜索中状态
            bleRssiDevices.clear();
            // Exceptions from startScan are caught and printed, so the activity keeps running.
            try {
                scanBle.startScan(scanCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void openGpsSettings(DialogInterface dialog, int which) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS);
    }

    /**
     * Starts a new round only if none is running; called from the scan stop timer and from the
     * scanblue command sent after a disconnect.
     */
    private void rescan() {
        Log.d("debug", "开启新一轮扫描");
        if (scanBle != null && !scanBle.isScanning()) {
            bleRssiDevices.clear();
            scanBle.startScan(scanCallback);
        }
    }

    // 扫描到设备
    public void blueDeviceInfo(String blueDeviceMac) {
        // Decides whether a scanned address should be connected. With a device already connected,
        // only selectAddr counts, and nothing happens if the library already holds a device for
        // selectAddr; otherwise the matching scanned entry goes to InitBle.
        List<BleDevice> connectedDevices = ble.getConnectedDevices();
        if (!connectedDevices.isEmpty()) { // 已经连接了蓝牙设备
            if (!selectAddr.equals(blueDeviceMac)) {
                return;
            }
        }

        BleDevice bleDevice = ble.getBleDevice(selectAddr); // 检查是否已经连接了对应的设备

        if (bleDevice != null) {
            return;
        }

        // When the selected address reappears while another link is up, the first connected device
        // is dropped before the new connect.
        if (selectAddr.equals(blueDeviceMac) && !connectedDevices.isEmpty()) { // 如果点击的就是当前的设备
            ble.disconnect(ble.getConnectedDevices().get(0));
        }

        // Only entries gathered in this scan round can be connected, so an address not in the list
        // does nothing.
        for (BleRssiDevice devInfo : bleRssiDevices) {
            if (devInfo.getBleAddress().equals(blueDeviceMac)) {
                InitBle(devInfo);
                break;
            }
        }
    }

    public void NotifyBleDeviceToJs(BleDevice bleDevice) {
        send2JS("bledevice", bleDevice.getBleAddress());
    }

    /**
     * Status 0 resets the icon and clears isConnected, and the reset flag allows a new InitBle.
     */
    public void BleDisconnect(String nowAdress) {
        send2JS("blue", "0"); // 蓝牙已关闭或未开启
        connecting = false;
    }

    /**
     * Starts one connection at a time: while connecting is true, further calls return at once. The
     * flag is cleared by onReady and by the failure, cancel and disconnect handlers.
     */
    public void InitBle(BleDevice bleDevice) {
        if (bleDevice == null) {
            Utils.showToast("device ====== null");
            return;
        }

        if (connecting) return;

        connecting = true;
        ble.connect(bleDevice, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled enable-Bluetooth request skips both branches; an accepted enable
        // restarts scanning, and a return from location settings checks them again.
        if ((requestCode != Ble.REQUEST_ENABLE_BT) || (resultCode != RESULT_CANCELED)) {
            if (requestCode == Ble.REQUEST_ENABLE_BT && resultCode == RESULT_OK) { // 开启蓝牙
                scanBle.startScan(scanCallback); // 开启一轮扫描
            } else if (requestCode == REQUEST_GPS) { // 从定位设置返回
                checkGpsStatus();
            }
            return;
        }
    }

    /**
     * Renders each byte as two lowercase hex digits: -1 is shifted to 255 and gives ff, and 10
     * gets a leading zero and gives 0a.
     */
    public String bytesToHex(byte[] bytes) {
        StringBuffer hexStr = new StringBuffer();
        //把数组每一字节换成16进制连成字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                hexStr.append("0");
            }
            hexStr.append(Integer.toHexString(digital));
        }
        return hexStr.toString();
    }

    // 学习最小信号
    private void learnMinSign() {
        // Learning frames use the c0 f0 55 aa prefix with step 1 for minimum or 2 for maximum. The
        // reply comes back as the aa frame handled in onChanged, and status 4 means no UI change
        // on write.
        send(new byte[]{(byte) 0xc0, (byte) 0xf0, (byte) 0x55, (byte) 0xaa, 0x01, (byte) 0xc0}, 4, null);
    }

    // 学习最大信号
    private void learnMaxSign() {
        send(new byte[]{(byte) 0xc0, (byte) 0xf0, (byte) 0x55, (byte) 0xaa, 0x02, (byte) 0xc0}, 4, null);
    }

    // 设置防盗锁的密码
    private void setLockPass(int pwd1, int pwd2, int pwd3) {
        // Each password part is cast to a byte, so only its low 8 bits are sent; for example, 300
        // goes out as 44.
        send(new byte[]{(byte) 0xc0, (byte) 0xf0, (byte) 0x55,
                        (byte) 0xbb, 0x33, (byte) pwd1, (byte) pwd2, (byte) pwd3, (byte) 0xc0},
                4, null);
    }

    // 获取防盗锁的状态
    private void getLock() {
        // Lock query; the reply arrives as a lock notification and opens or closes the unlock
        // dialog.
        send(new byte[]{(byte) 0xc0, (byte) 0xf0, (byte) 0x55, 0x03, (byte) 0xc0}, 4, null);
    }

    // 设置系统模式的状态， 0 - P模式, 1 - R模式
    private void setSystemMode(int mode) {
        // Status 3 makes send turn the requested value into reply code 7 (P) for 0 or 6 (R)
        // otherwise, which sets the system icon after the write.
        send(new byte[]{(byte) 0xc0, (byte) 0xf0, (byte) 0xf2, (byte) mode, (byte) 0xc0}, 3, null);
    }

    // 获取mac
    private void getMac(String addr) {
        send(new byte[]{}, 2, addr);
    }

    /**
     * Asks the device for its mode report; status 0 means no UI change after the write.
     */
    private void getData() {
        send(new byte[]{(byte) 0xc0, (byte) 0xf0, (byte) 0xf1, (byte) 0xc0}, 0, null);
    }

    /**
     * Status 1 makes send read the mode and level back from bytes 3 and 4 and update the screen
     * once the write succeeds.
     */
    private void setMode(byte mode, byte level) {
        byte[] bytes = new byte[]{(byte) 0xc0, (byte) 0xf0, (byte) 0xf1, mode, level, 0x00, (byte) 0xc0};
        send(bytes, 1, null); // 发送成功后设置模式
    }

    /**
     * Writes a frame to the first connected device. The status decides the follow-up: 1 updates
     * mode and level, 3 updates the system icon, and any other value writes with no follow-up. All
     * view changes go through runOnUiThread.
     */
    private void send(byte[] bytes, int status, String addr) {
        // Defaults for statuses other than 1 and 3.
        byte mode = 0, level = 1;
        if (status == 1) {
            mode = bytes[3];
            level = bytes[4];
        } else if (status == 3) {
            if (bytes[3] == 0x00) {
                mode = 0x07;
            } else {
                mode = 0x06;
            }
        }

        // With nothing connected, the frame is dropped and an error toast is shown.
        if (ble.getConnectedDevices().size() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.showToast("error device");
                }
            });
            return;
        }
        BleDevice bleDevice = ble.getConnectedDevices().get(0);
        if (bleDevice != null) {
            Log.d(TAG, "write：" + ByteUtils.toHexString(bytes));

            final byte finalMode = mode;
            final byte finalLevel = level;
            ble.write(bleDevice, bytes, new BleWriteCallback<BleDevice>() {
                @Override
                public void onWriteSuccess(BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {
                    if (status == 1 || status == 3) { // 当前模式
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String value = getStr(finalMode, lan);
                                // Modes 6 and 7 come only from system mode writes and skip this
                                // block. For example, when setMode(3,5) succeeds, button 3 is
                                // highlighted, the bar and icons move to 5 and the English toast
                                // ends in "level is 5".
                                if (finalMode <= 5) {
                                    setModeView(finalMode); // 更改点亮模式的按钮的状态
                                    // setModeView runs first, so setModeLevel sees mode 4 and
                                    // turns the level-0 normal write into level 1.
                                    if (finalMode == 4) {
                                        seekBar.setProgress(1); // 设置为1
                                    } else {
                                        value += finalLevel;
                                        seekBar.setProgress(finalLevel); // 设置值
                                    }
                                    setModeLevel(finalLevel);
                                }
                                if (finalMode == 0x06) { // 切换到R模式的回复
                                    setSysModeView(1);
                                    System.out.println("");
                                } else if (finalMode == 0x07) { // 切换到P模式的回复
                                    setSysModeView(0);
                                    System.out.println("");
                                }
                                Utils.showToast(value);
                            }
                        });
                    }
                }

                // Only mode writes report a failure to the user; other failures are only logged.
                @Override
                public void onWriteFailed(BleDevice bleDevice, int failedCode) {
                    Log.e(TAG, "onWiteFailed: " + failedCode);
                    if (status == 1) { // 当前模式
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (lan == 1) {
                                    Utils.showToast("切换模式操作失败");
                                } else {
                                    Utils.showToast("Failed to switch mode operation");
                                }

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Returns the success text for a mode number, with 1 selecting one language and any other
     * value the English set; numbers outside 1 to 7 give the string "null".
     */
    public String getStr(int mode, int language) {
        if (language == 1) {
            if (mode == 1) {
                return "";
            } else if (mode == 2) {
                return "切换运动模式成功，等级*";
            } else if (mode == 3) {
                return "";
            } else if (mode == 4) {
                return "切换原车模式成功";
            } else if (mode == 5) {
                return "";
            } else if (mode == 6) {
                return "";
            } else if (mode == 7) {
                return "切换到动感驾驶系统";
            } else {
                return "null";
            }
        } else {
            if (mode == 1) {
                return "Successfully switched race mode，level is ";
            } else if (mode == 2) {
                return "Successfully switched sport+ mode，level is ";
            } else if (mode == 3) {
                return "Successfully switched sport mode，level is ";
            } else if (mode == 4) {
                return "Successfully switched normal mode";
            } else if (mode == 5) {
                return "Successfully switched eco mode，level is ";
            } else if (mode == 6) {
                return "Switch to the R power system";
            } else if (mode == 7) {
                return "Switch to P power system";
            } else {
                return "null";
            }
        }

    }

    /**
     * Reads from the given device and logs the value; the return value is the library's result for
     * starting the read.
     */
    public boolean read(BleDevice bleDevice) {
        return ble.read(bleDevice, new BleReadCallback<BleDevice>() {
            @Override
            public void onReadSuccess(BleDevice bleDevice, BluetoothGattCharacteristic uuid) {
                super.onReadSuccess(bleDevice, uuid);
                BleLog.w(TAG, "onReadSuccess: " + Arrays.toString(uuid.getValue()));
            }

            @Override
            public void onReadFailed(BleDevice bleDevice, int failedCode) {
                BleLog.w(TAG, "onReadFailed: ");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 111 is handled: one denied entry stops the flow, and full approval continues
        // with the Bluetooth check.
        if (requestCode == 111) {
            for (int index = 0; index < grantResults.length; index++)
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED)
                    return;
            checkBlueStatus();
            return;
        }
    }

    /**
     * Drops the connect callback and starts a new scan round with an empty device list.
     */
    public void ReconnectBle() {
        ble.cancelCallback(callback); // 取消连接
        bleRssiDevices.clear();
        scanBle.startScan(scanCallback); // 重新扫描
    }

    // 处理指令消息
    public void handleMessage(String str) {

        try {
            System.out.println(str);
            // Commands are comma-separated with the name first. Parse and index errors from
            // malformed input, such as msg with no mode, are caught at the end, so such a call
            // does nothing.
            String[] msgs = str.split(","); // 格式为:msg,1

            String what = msgs[0];

            if (what.equals("msg")) {
                // Byte.valueOf limits mode and level to -128..127, and a missing level becomes 0.
                byte mode = Byte.valueOf(msgs[1]);
                byte level = 0;
                if (msgs.length > 2) {
                    level = Byte.valueOf(msgs[2]);
                }

                // Mode 11 restarts scanning, 8 sets the system mode from the level, 6 does nothing
                // and values up to 5 write a mode; other values are ignored. For example, msg,2,7
                // calls setMode(2,7).
                if (mode == 11) {
                    ble.cancelCallback(callback); // 取消连接
                    scanBle.startScan(scanCallback); // 重新扫描
                } else if (mode == 8) { // 模式切换
                    setSystemMode(level);
                } else if (mode == 6) { // R 或者 P 系统模式
                } else {
                    if (mode <= 5) {
                        setMode(mode, level);
                    }
                }

            } else if (what.equals("setyuyan")) {
                // setyuyan only changes the language, with no toast.
                lan = Integer.valueOf(msgs[1]);
            } else if (what.equals("")) {
                lan = Integer.valueOf(msgs[1]);
                if (lan == 1) {
                    Utils.showToast("切换语言成功");
                } else {
                    Utils.showToast("Language switch successfully");
                }
            } else if (what.equals("setlockpass")) {

                // The password arrives as a#b#c; fewer than three parts or an empty part shows a
                // failure toast and sends nothing.
                String[] pwd = msgs[1].split("#");
                if (pwd.length < 3 || pwd[0].equals("") || pwd[1].equals("") || pwd[2].equals("")) {
                    if (lan == 1) {
                        Utils.showToast("防盗模式操作失败");
                    } else {
                        Utils.showToast("operation failed");
                    }
                    return;
                }

                // A non-numeric part throws here and is caught below, so no frame is written.
                int pwd1 = Integer.valueOf(pwd[0]);
                int pwd2 = Integer.valueOf(pwd[1]);
                int pwd3 = Integer.valueOf(pwd[2]);
                setLockPass(pwd1, pwd2, pwd3);
            } else if (what.equals("learn")) { // 检验油门
                // msgs[1] = 1 | 2
                if (Integer.valueOf(msgs[1]) == 1) {
                    // 1 runs the minimum step, and any other number runs the maximum step.
                    learnMinSign();
                } else {
                    learnMaxSign();
                }
            } else if (what.equals("getdata")) {
                getData();
            } else if (what.equals("selmac")) { // 选择mac
                String addr = msgs[1];
                Utils.showToast("Switching Bluetooth:" + addr);
                // Only records the address; blueDeviceInfo uses it on later scan hits.
                selectAddr = addr;
            } else if (what.equals("setmac")) {
            } else if (what.equals("scanblue")) { // 扫描蓝牙
                // rescan checks the scan state as well, so a repeated scanblue never starts a
                // second round.
                if (!scanBle.isScanning()) {
                    rescan();
                }
            } else if (what.equals("getver")) {
                send2JS("setver", version);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Back needs two presses within 2000 ms to exit; the second press also drops the connect
     * callback and all links before finishing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > (2000)) {
                if (lan == 1) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Tap again to exit", Toast.LENGTH_SHORT).show();
                }

                exitTime = System.currentTimeMillis();
            } else {
                ble.cancelCallback(callback); // 取消连接
                ble.disconnectAll();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Detaches the status listener, stops scanning, and drops the connect callback and every link.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        scanBle.setBleStatusCallback(null); // 取消蓝牙状态回调
        scanBle.stopScan(); // 停止搜索
        ble.cancelCallback(callback); // 取消连接
        ble.disconnectAll();
    }

    /**
     * Applies a (type, data) event to the views on the UI thread, so BLE and timer callbacks can
     * call it from any thread; types with no case leave the screen unchanged.
     */
    public void send2JS(final String type, final String data) {

        runOnUiThread(() -> {
            switch (type) {
                case "mode": {
                    String[] modes = data.split(",");
                    int mode = Integer.parseInt(modes[0]);
                    // A report needs all seven numbers and a mode from 0 to 5. For example,
                    // 3,4,2,5,1,6,1 stores levels 4,2,5,1,6, shows R, moves the bar to 5 and
                    // highlights mode 3.
                    if (modes.length < 7 || mode < 0 || mode > modeViewId.length) {
                        break;
                    }
                    for (int i = 0; i < 5; i++) {
                        modeLevel[i] = Integer.parseInt(modes[i + 1]);
                    }
                    setSysModeView(Integer.parseInt(modes[6]));
                    // Mode 0 means no mode, so the bar and icons fall back to level 1.
                    seekBar.setProgress(mode == 0 ? 1 : modeLevel[mode - 1]);
                    setModeView(mode);
                    setModeLevel(mode == 0 ? 1 : modeLevel[mode - 1]); // 设置触发的等级
                    break;
                }
                case "blue": {
                    // 状态转换

                    ImageView imageView = findViewById(R.id.btn_bluetooth);
                    // Status 3 is connected, 2 is scanning and anything else is off.
                    int status = Integer.parseInt(data);
                    if (status == 3) {
                        imageView.setImageResource(R.drawable.ic_bluetooth_connected);
                    } else if (status == 2) {
                        imageView.setImageResource(R.drawable.ic_bluetooth_scan);
                    } else {
                        imageView.setImageResource(R.drawable.ic_bluetooth_off);
                    }

                    // A connection also closes the tips dialog that was opened when a scan round
                    // ended.
                    isConnected = status == 3;
                    if (isConnected) {
                        if (alertDialogTips != null && alertDialogTips.isShowing()) {
                            alertDialogTips.dismiss();
                        }
                    }

                    break;
                }
                case "signal": {
                    if (alertDialogLearn == null) {
                        break;
                    }

                    TextView tvContent = alertDialogLearn.findViewById(R.id.tv_content);
                    if (tvContent == null) {
                        break;
                    }
                    tvContent.setText("Successful Learning: " + data);
                    // The first reply (tag 0) shows the value and, after 1500 ms, the next
                    // instruction with tag 2; a later reply sets tag 3, so OK closes the dialog.
                    if ((int) (tvContent.getTag()) == 0) {
                        tvContent.setTag(1); // 正在学习状态
                        tvContent.postDelayed(() -> {
                            tvContent.setText("Keep accelerator pedal on the ground, click OK");
                            tvContent.setTag(2); // 完成学习状态
                        }, 1500);
                    } else {
                        tvContent.setTag(3); // 完成学习状态
                    }
                    break;
                }
                // 1 means locked: the unlock dialog opens unless one is already showing, and other
                // values close it.
                case "lock": {
                    if (1 == Integer.parseInt(data)) {
                        if (alertDialogLock != null && alertDialogLock.isShowing()) {
                            return;
                        }
                        showLockDialog(true);
                    } else {
                        if (alertDialogLock != null && alertDialogLock.isShowing()) {
                            alertDialogLock.dismiss();
                        }
                    }
                    break;
                }
                // Stored so the setting screen receives the connected address in its intent.
                case "setmac": { // 设置mac
                    currentMac = data;
                    break;
                }
                // Same handling as lock: 1 after a password set keeps or opens the unlock dialog,
                // and 0 after an unlock closes it.
                case "setpassres": { // 设置密码的回复
                    if (1 == Integer.parseInt(data)) { // 如果已经防盗
                        if (alertDialogLock != null && alertDialogLock.isShowing()) {
                            return;
                        }
                        showLockDialog(true);
                    } else {
                        if (alertDialogLock != null && alertDialogLock.isShowing()) {
                            alertDialogLock.dismiss();
                        }
                    }
                }
            }
        });

    }

}
