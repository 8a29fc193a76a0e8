/*
 * Extends the library's scanned-device model with three plain fields that the scanning code fills
 * in: the last advertisement record, the signal strength in dBm, and when that strength was last
 * set.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.ScanRecord;

/**
 * 扫描到的设备: a scanned device with its signal strength and advertisement.
 */
public class BleRssiDevice extends BleDevice {
    private ScanRecord scanRecord;
    private int rssi;
    /**
     * Stays 0 until set; BluetoothTest expects a repeat advertisement arriving in the same second
     * not to change the RSSI.
     */
    private long rssiUpdateTime;

    public BleRssiDevice(String address, String name) {
        super(address, name);
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(ScanRecord scanRecord) {
        this.scanRecord = scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public long getRssiUpdateTime() {
        return rssiUpdateTime;
    }

    public void setRssiUpdateTime(long rssiUpdateTime) {
        this.rssiUpdateTime = rssiUpdateTime;
    }
}
