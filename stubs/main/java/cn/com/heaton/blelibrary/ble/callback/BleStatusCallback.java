// Stand-in for part of the BLE library cn.com.heaton.blelibrary (see Ble.java).
package cn.com.heaton.blelibrary.ble.callback;

public interface BleStatusCallback {
    /** The adapter was turned on (true) or off (false). */
    void onBluetoothStatusOn(boolean enable);
}
