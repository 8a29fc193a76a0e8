// Stand-in for part of the BLE library cn.com.heaton.blelibrary (see Ble.java).
package cn.com.heaton.blelibrary.ble.callback;

/** Hears one LE scan: its start, each result, its end or its failure to start. */
public abstract class BleScanCallback<T> {
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onStart() {
    }

    public void onStop() {
    }

    public void onScanFailed(int errorCode) {
    }
}
