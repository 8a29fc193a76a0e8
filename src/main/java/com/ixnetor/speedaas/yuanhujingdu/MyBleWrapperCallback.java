package com.ixnetor.speedaas.yuanhujingdu;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.callback.BleWrapperCallback;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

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

    @Override
    public void onChanged(BleRssiDevice device, BluetoothGattCharacteristic characteristic) {
        BleLog.i(TAG, "onChanged: " + ByteUtils.toHexString(characteristic.getValue()));
    }

    @Override
    public void onWriteSuccess(BleRssiDevice device, BluetoothGattCharacteristic characteristic) {
        BleLog.i(TAG, "onWriteSuccess: " + ByteUtils.toHexString(characteristic.getValue()));
    }
}
