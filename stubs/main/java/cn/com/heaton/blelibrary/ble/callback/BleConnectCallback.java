// Stand-in for part of the BLE library cn.com.heaton.blelibrary (see Ble.java).
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGatt;

/** Hears one connection: its state changes, its services, and how it ended when it did not last. */
public abstract class BleConnectCallback<T> {
    public abstract void onConnectionChanged(T device);

    public void onConnectFailed(T device, int errorCode) {
    }

    public void onConnectCancel(T device) {
    }

    public void onServicesDiscovered(T device, BluetoothGatt gatt) {
    }

    /** The services are known: the device can be written, read and notified. */
    public void onReady(T device) {
    }
}
