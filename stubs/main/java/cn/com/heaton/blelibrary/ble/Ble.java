// Stand-in for the BLE library cn.com.heaton.blelibrary, which no registry serves: the calls this app
// makes, done on Android's Bluetooth API.
package cn.com.heaton.blelibrary.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback;
import cn.com.heaton.blelibrary.ble.callback.BleReadCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleStatusCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWrapperCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.BleFactory;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Scans, connects, writes, reads and notifies the devices of one service. */
public class Ble<T extends BleDevice> {
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int NOT_SUPPORTED = 2001;
    public static final int SCAN_FAILED = 2002;
    public static final int CONNECT_TIMEOUT = 2003;
    public static final int MAX_CONNECTIONS = 2004;
    public static final int WRITE_FAILED = 2005;
    private static final String TAG = "Ble";
    private static final UUID CLIENT_CONFIG = UUID.fromString(UuidUtils.uuid16To128("2902"));
    private static final Options OPTIONS = new Options();
    private static final Ble<BleDevice> INSTANCE = new Ble<>();

    private final Object locker = new Object();
    /** Devices connected or being connected, by address. */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Set<String> found = new HashSet<>();
    private final Runnable scanPeriodEnd = this::stopScan;
    private Context context;
    private Handler handler;
    private BluetoothAdapter adapter;
    private BleStatusCallback statusCallback;
    private volatile BleScanCallback<T> scanCallback;
    private volatile boolean scanning;

    private final BluetoothAdapter.LeScanCallback leScanCallback = (device, rssi, scanRecord) -> {
        BleScanCallback<T> callback = scanCallback;
        if (!scanning || OPTIONS.ignoreRepeat && !found.add(device.getAddress())) {
            return;
        }
        @SuppressWarnings("unchecked")
        T bleDevice = (T) OPTIONS.factory.create(device.getAddress(), device.getName());
        OPTIONS.wrapperCallback.onLeScan(bleDevice, rssi, scanRecord);
        callback.onLeScan(bleDevice, rssi, scanRecord);
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Connection c = connection(gatt);
            if (c == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                handler.removeCallbacks(c.timeout);
                c.device.setConnectionState(BleDevice.CONNECTED);
                c.changed();
                gatt.discoverServices();
            } else if (c.device.isConnecting()) {
                c.attemptFailed(status);
            } else {
                connections.remove(c.device.getBleAddress());
                gatt.close();
                c.device.setConnectionState(BleDevice.DISCONNECTED);
                c.changed();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Connection c = connection(gatt);
            if (c != null && c.callback != null) {
                c.callback.onServicesDiscovered(c.device, gatt);
                c.callback.onReady(c.device);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Connection c = connection(gatt);
            if (c != null && c.notifyCallback != null && status == BluetoothGatt.GATT_SUCCESS) {
                c.notifyCallback.onNotifySuccess(c.device);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Connection c = connection(gatt);
            if (c != null && c.notifyCallback != null) {
                c.notifyCallback.onChanged(c.device, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Connection c = connection(gatt);
            if (c == null || c.writeCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                c.writeCallback.onWriteSuccess(c.device, characteristic);
            } else {
                c.writeCallback.onWriteFailed(c.device, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Connection c = connection(gatt);
            if (c == null || c.readCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                c.readCallback.onReadSuccess(c.device, characteristic);
            } else {
                c.readCallback.onReadFailed(c.device, status);
            }
        }
    };

    private Connection connection(BluetoothGatt gatt) {
        return connections.get(gatt.getDevice().getAddress());
    }

    public static Options options() {
        return OPTIONS;
    }

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        return (Ble<T>) INSTANCE;
    }

    private Ble<T> init(Context context, InitCallback callback) {
        BleLog.enabled = OPTIONS.logBleEnable;
        BleLog.tag = OPTIONS.logTAG;
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        connections.clear();
        scanning = false;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            callback.failed(NOT_SUPPORTED);
            return this;
        }
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (statusCallback != null && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)) {
                    statusCallback.onBluetoothStatusOn(state == BluetoothAdapter.STATE_ON);
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        callback.success();
        return this;
    }

    public Object getLocker() {
        return locker;
    }

    public void setBleStatusCallback(BleStatusCallback callback) {
        statusCallback = callback;
    }

    public boolean isSupportBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBleEnable() {
        return adapter != null && adapter.isEnabled();
    }

    /** Asks the user to turn Bluetooth on; the answer comes to onActivityResult with REQUEST_ENABLE_BT. */
    public void turnOnBlueTooth(Activity activity) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    /** Scans for the scan period; a scan still running starts over. */
    public void startScan(BleScanCallback<T> callback) {
        if (scanning) {
            handler.removeCallbacks(scanPeriodEnd);
            adapter.stopLeScan(leScanCallback);
        }
        scanCallback = callback;
        found.clear();
        scanning = adapter != null && adapter.startLeScan(leScanCallback);
        if (!scanning) {
            callback.onScanFailed(SCAN_FAILED);
            return;
        }
        callback.onStart();
        handler.postDelayed(scanPeriodEnd, OPTIONS.scanPeriod);
    }

    public boolean isScanning() {
        return scanning;
    }

    public void stopScan() {
        if (!scanning) {
            return;
        }
        scanning = false;
        handler.removeCallbacks(scanPeriodEnd);
        adapter.stopLeScan(leScanCallback);
        scanCallback.onStop();
    }

    public void connect(T device, BleConnectCallback<T> callback) {
        if (connections.size() >= OPTIONS.maxConnectNum) {
            callback.onConnectFailed(device, MAX_CONNECTIONS);
            return;
        }
        Connection c = new Connection(device, callback);
        connections.put(device.getBleAddress(), c);
        c.connectGatt();
    }

    /** Stops calling this callback about the devices it was given for. */
    public void cancelCallback(BleConnectCallback<T> callback) {
        for (Connection c : connections.values()) {
            if (c.callback == callback) {
                c.callback = null;
            }
        }
    }

    /** Ends a connection; one still being made is cancelled. */
    public void disconnect(T device) {
        Connection c = connections.get(device.getBleAddress());
        if (c == null) {
            return;
        }
        if (c.device.isConnected()) {
            c.gatt.disconnect(); // the stack answers through onConnectionStateChange
            return;
        }
        handler.removeCallbacks(c.timeout);
        connections.remove(device.getBleAddress());
        c.gatt.disconnect();
        c.gatt.close();
        c.device.setConnectionState(BleDevice.DISCONNECTED);
        if (c.callback != null) {
            c.callback.onConnectCancel(c.device);
        }
    }

    public void disconnectAll() {
        for (Connection c : new ArrayList<>(connections.values())) {
            disconnect(c.device);
        }
    }

    public List<T> getConnectedDevices() {
        List<T> devices = new ArrayList<>();
        for (Connection c : connections.values()) {
            if (c.device.isConnected()) {
                devices.add(c.device);
            }
        }
        return devices;
    }

    /** The device connected or being connected at this address, else null. */
    public T getBleDevice(String address) {
        Connection c = connections.get(address);
        return c == null ? null : c.device;
    }

    public void enableNotify(T device, boolean enable, BleNotifyCallback<T> callback) {
        Connection c = connections.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = characteristic(c, device, OPTIONS.uuidNotifyCha);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !c.gatt.setCharacteristicNotification(characteristic, enable)) {
            BleLog.w(TAG, "notify not set on " + device.getBleAddress());
            return;
        }
        c.notifyCallback = callback;
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        c.gatt.writeDescriptor(descriptor);
    }

    public void write(T device, byte[] data, BleWriteCallback<T> callback) {
        Connection c = connections.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = characteristic(c, device, OPTIONS.uuidWriteCha);
        if (characteristic == null) {
            callback.onWriteFailed(device, WRITE_FAILED);
            return;
        }
        c.writeCallback = callback;
        characteristic.setValue(data);
        if (!c.gatt.writeCharacteristic(characteristic)) {
            callback.onWriteFailed(device, WRITE_FAILED);
        }
    }

    /** Starts a read of the read characteristic; false when it could not start. */
    public boolean read(T device, BleReadCallback<T> callback) {
        Connection c = connections.get(device.getBleAddress());
        BluetoothGattCharacteristic characteristic = characteristic(c, device, OPTIONS.uuidReadCha);
        if (characteristic == null) {
            return false;
        }
        c.readCallback = callback;
        return c.gatt.readCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic characteristic(Connection c, T device, UUID uuid) {
        BluetoothGattService service = c == null || !c.device.isConnected() ? null : c.gatt.getService(OPTIONS.uuidService);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        if (characteristic == null) {
            String message = "no characteristic " + uuid + " on " + device.getBleAddress();
            if (OPTIONS.throwBleException) {
                throw new IllegalStateException(message);
            }
            BleLog.w(TAG, message);
        }
        return characteristic;
    }

    /** One device's GATT connection and the callbacks of the calls made on it. */
    private class Connection {
        final T device;
        final Runnable timeout = () -> attemptFailed(CONNECT_TIMEOUT);
        volatile BleConnectCallback<T> callback;
        BleNotifyCallback<T> notifyCallback;
        BleWriteCallback<T> writeCallback;
        BleReadCallback<T> readCallback;
        BluetoothGatt gatt;
        int retries;

        Connection(T device, BleConnectCallback<T> callback) {
            this.device = device;
            this.callback = callback;
        }

        void connectGatt() {
            device.setConnectionState(BleDevice.CONNECTING);
            changed();
            gatt = adapter.getRemoteDevice(device.getBleAddress()).connectGatt(context, OPTIONS.autoConnect, gattCallback);
            handler.postDelayed(timeout, OPTIONS.connectTimeout);
        }

        /** An attempt failed or timed out: tried again up to the retry count, then given up. */
        void attemptFailed(int code) {
            handler.removeCallbacks(timeout);
            gatt.close();
            if (retries++ < OPTIONS.connectFailedRetryCount) {
                connectGatt();
                return;
            }
            connections.remove(device.getBleAddress());
            device.setConnectionState(BleDevice.DISCONNECTED);
            if (callback != null) {
                callback.onConnectFailed(device, code);
            }
        }

        void changed() {
            OPTIONS.wrapperCallback.onConnectionChanged(device);
            if (callback != null) {
                callback.onConnectionChanged(device);
            }
        }
    }

    public interface InitCallback {
        void success();

        void failed(int failedCode);
    }

    public static class Options {
        boolean logBleEnable = true;
        boolean throwBleException;
        String logTAG = "AndroidBLE";
        boolean autoConnect;
        boolean ignoreRepeat;
        int connectFailedRetryCount;
        long connectTimeout = 10 * 1000L;
        long scanPeriod = 10 * 1000L;
        int maxConnectNum = 7;
        UUID uuidService;
        UUID uuidWriteCha;
        UUID uuidReadCha;
        UUID uuidNotifyCha;
        BleFactory<?> factory;
        @SuppressWarnings("rawtypes")
        BleWrapperCallback wrapperCallback;

        public Options setLogBleEnable(boolean enable) {
            logBleEnable = enable;
            return this;
        }

        /** Throw, instead of only logging, when a device or characteristic is missing. */
        public Options setThrowBleException(boolean throwBleException) {
            this.throwBleException = throwBleException;
            return this;
        }

        public Options setLogTAG(String tag) {
            logTAG = tag;
            return this;
        }

        public Options setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        /** Hand on each device once a scan, not each advertisement. */
        public Options setIgnoreRepeat(boolean ignoreRepeat) {
            this.ignoreRepeat = ignoreRepeat;
            return this;
        }

        public Options setConnectFailedRetryCount(int count) {
            connectFailedRetryCount = count;
            return this;
        }

        public Options setConnectTimeout(long millis) {
            connectTimeout = millis;
            return this;
        }

        public Options setScanPeriod(long millis) {
            scanPeriod = millis;
            return this;
        }

        public Options setMaxConnectNum(int max) {
            maxConnectNum = max;
            return this;
        }

        public Options setUuidService(UUID uuid) {
            uuidService = uuid;
            return this;
        }

        public Options setUuidWriteCha(UUID uuid) {
            uuidWriteCha = uuid;
            return this;
        }

        public Options setUuidReadCha(UUID uuid) {
            uuidReadCha = uuid;
            return this;
        }

        public Options setUuidNotifyCha(UUID uuid) {
            uuidNotifyCha = uuid;
            return this;
        }

        /** Makes every device object; the scan, connect and other callbacks get what it makes. */
        public Options setFactory(BleFactory<?> factory) {
            this.factory = factory;
            return this;
        }

        public Options setBleWrapperCallback(BleWrapperCallback<?> callback) {
            wrapperCallback = callback;
            return this;
        }

        public <T extends BleDevice> Ble<T> create(Context context, InitCallback callback) {
            return Ble.<T>getInstance().init(context, callback);
        }
    }
}
