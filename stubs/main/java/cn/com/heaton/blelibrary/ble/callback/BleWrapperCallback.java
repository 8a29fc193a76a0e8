// Stand-in for part of the BLE library cn.com.heaton.blelibrary (see Ble.java).
package cn.com.heaton.blelibrary.ble.callback;

/** Hears every device's events before the callbacks of the calls do. */
public class BleWrapperCallback<T> {
    public void onLeScan(T device, int rssi, byte[] scanRecord) {
    }

    public void onConnectionChanged(T device) {
    }
}
