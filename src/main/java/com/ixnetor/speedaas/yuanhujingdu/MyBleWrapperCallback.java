/*
 * Library-wide BLE callback that only logs each scan hit and each connection change and changes no
 * state; BluetoothTest matches the scan entry exactly, with TAG as prefix under the library's log
 * tag, so rewording it breaks that test.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.callback.BleWrapperCallback;

/**
 * 全局蓝牙回调: logs what every device does.
 */
public class MyBleWrapperCallback extends BleWrapperCallback<BleRssiDevice> {
    private static final String TAG = "MyBleWrapperCallback";

    @Override
    public void onLeScan(BleRssiDevice device, int rssi, byte[] scanRecord) {
        BleLog.i(TAG, "onLeScan: " + device.getBleAddress() + " rssi " + rssi);
    }

    @Override
    public void onConnectionChanged(BleRssiDevice device) {
        BleLog.i(TAG, "onConnectionChanged: " + device.getBleAddress() + " state " + device.getConnectionState());
    }
}
