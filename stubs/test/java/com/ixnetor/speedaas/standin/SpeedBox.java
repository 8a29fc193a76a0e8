/*
 * Stand-in for the car's throttle controller ("speed box"), a device that is not rebuilt. Test scope:
 * through Robolectric's Bluetooth shadows it advertises its name, accepts the app's GATT connection
 * (service ffe0, characteristic ffe1 with write, read and notify) and answers each frame the app writes
 * from a small state, as the controller's frame table says.
 */
package com.ixnetor.speedaas.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import cn.com.heaton.blelibrary.ble.utils.ByteUtils;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers a Robolectric remote device under the given address and name, and intercepts GATT
 * connections to it. On each intercepted connection it creates the ffe0 service and the ffe1
 * characteristic. It also wraps the app's callback, passing each callback through, and for every
 * write it logs the frame in hex and reports the write status. Unless failsWrites is set, it posts
 * answer on the main looper, which reads the command byte at index 2 and updates mode, levels,
 * system or the lock, or notifies with state. drop, notifyApp and answerRead need a connection
 * accepted first, since gatt, app and characteristic stay null until then.
 */
public class SpeedBox {
    private static final UUID SERVICE = UUID.fromString(UuidUtils.uuid16To128("ffe0"));
    private static final UUID CHARACTERISTIC = UUID.fromString(UuidUtils.uuid16To128("ffe1"));
    private static final UUID CLIENT_CONFIG = UUID.fromString(UuidUtils.uuid16To128("2902"));

    public final String address;
    private final String name;
    private final BluetoothDevice device;
    /** Drive mode 0..5, the levels of modes 1..5, power system 0 (P) or 1 (R). */
    public int mode;
    public final int[] levels = {1, 1, 1, 1, 1};
    public int system;
    public boolean locked;
    private final byte[] password = new byte[3];
    /** What the throttle pedal reads now; throttle learning reports it. */
    public int throttle = 300;
    public boolean answersConnect = true;
    public boolean failsWrites;
    /** Every frame the app wrote, in hex. */
    public final List<String> written = new CopyOnWriteArrayList<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;

    public SpeedBox(String address, String name) {
        this.address = address;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** One advertisement, with the name, to each LE scan running. */
    public void advertise(int rssi) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[nameBytes.length + 2];
        record[0] = (byte) (nameBytes.length + 1);
        record[1] = 0x09;
        System.arraycopy(nameBytes, 0, record, 2, nameBytes.length);
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, rssi, record);
        }
    }

    /** The controller is switched off or goes out of range. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Sends a notification on ffe1. */
    public void notifyApp(int... frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        characteristic.setValue(bytes);
        app.onCharacteristicChanged(gatt, characteristic);
    }

    /** Reads of ffe1 answer with its value. */
    public void answerRead() {
        shadowOf(gatt).readIncomingCharacteristic(characteristic);
    }

    private void accept(BluetoothGatt gatt) {
        if (!answersConnect) {
            return;
        }
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(gatt, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue();
                written.add(ByteUtils.toHexString(frame));
                app.onCharacteristicWrite(gatt, c, failsWrites ? BluetoothGatt.GATT_FAILURE : status);
                if (!failsWrites) {
                    new Handler(Looper.getMainLooper()).post(() -> answer(frame));
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private void answer(byte[] f) {
        if (f.length < 4) {
            return; // not a command frame: ignored
        }
        int command = f[2] & 0xFF;
        if (command == 0xf1 && f.length == 4) {
            notifyApp(0xc0, 0xf0, 0xf1, mode, levels[0], levels[1], levels[2], levels[3], levels[4], system, 0xc0);
        } else if (command == 0xf1 && f.length > 6) {
            mode = f[3];
            if (mode >= 1 && mode <= 5 && mode != 4) {
                levels[mode - 1] = f[4];
            }
        } else if (command == 0xf2) {
            system = f[3];
        } else if (command == 0x55 && f[3] == 0x03) {
            notifyApp(0xc0, 0xf0, 0x55, 0x03, locked ? 1 : 0, 0xc0);
        } else if (command == 0x55 && (f[3] & 0xFF) == 0xaa) {
            notifyApp(0xc0, 0xf0, 0x55, 0xaa, throttle >> 8 & 0xFF, throttle & 0xFF, 0xc0);
        } else if (command == 0x55 && (f[3] & 0xFF) == 0xbb && f[4] == 0x33) {
            byte[] digits = Arrays.copyOfRange(f, 5, 8);
            if (!locked) {
                locked = true;
                System.arraycopy(digits, 0, password, 0, 3);
                notifyApp(0xc0, 0xf0, 0x55, 0xbb, 0x39, 0xc0);
            } else if (Arrays.equals(digits, password)) {
                locked = false;
                notifyApp(0xc0, 0xf0, 0x55, 0xbb, 0x49, 0xc0);
            } else {
                notifyApp(0xc0, 0xf0, 0x55, 0x03, 1, 0xc0);
            }
        }
    }
}
