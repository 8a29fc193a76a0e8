package com.ixnetor.speedaas.yuanhujingdu;

import android.app.Application;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.model.BleFactory;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;
import cn.com.superLei.aoparms.AopArms;

import java.util.UUID;

/**
 * APP主程序
 */
public class MainApplication extends Application {
    private static MainApplication mApplication;
    @Override //Main program start
    public void onCreate() {
        super.onCreate();
        // Must be set before initBle, which passes mApplication to create().
        mApplication=this;
        AopArms.init(this);
        initBle();
    }
    private void initBle(){
        // Write, read and notify all use the same 16-bit id ffe1, expanded to a 128-bit UUID under
        // service ffe0.
        Ble.options()
                .setLogBleEnable(true)//Print Bluetooth log
                .setThrowBleException(true)//Throw a Bluetooth-related exception
                .setLogTAG("AndroidBLE")//Global log label
                .setAutoConnect(false) //Whether to connect automatically
                .setIgnoreRepeat(false) //Whether to ignore repeated scan results
                .setConnectFailedRetryCount(3) //Retry count after a failed connection
                .setConnectTimeout(10 * 1000L) //Connection timeout
                .setScanPeriod(30 * 1000L) //Scan period
                .setMaxConnectNum(7) //Maximum number of connections
                //以下設置的是過濾的uuid
                .setUuidService(UUID.fromString(UuidUtils.uuid16To128("ffe0")))  //過濾的uuid
                .setUuidWriteCha(UUID.fromString(UuidUtils.uuid16To128("ffe1"))) //Filter write UUID
                .setUuidReadCha(UUID.fromString(UuidUtils.uuid16To128("ffe1")))  //過濾讀的UUID
                .setUuidNotifyCha(UUID.fromString(UuidUtils.uuid16To128("ffe1")))//過濾通知的UUID
                .setFactory(new BleFactory<BleRssiDevice>() {//Create a filter Bluetooth object
                    // Every scanned device is built as a BleRssiDevice, so callbacks and casts
                    // elsewhere can rely on that type.
                    @Override
                    public BleRssiDevice create(String address, String name) {
                        return new BleRssiDevice(address, name);
                    }
                })
                .setBleWrapperCallback(new MyBleWrapperCallback())//Callback interface processing
                .create(mApplication, new Ble.InitCallback() {
                    @Override
                    public void success() {
                        BleLog.i("MainApplication", "初始化成功");
                    }

                    @Override
                    public void failed(int failedCode) {
                        // Failure is only logged; the app keeps running without a working Ble
                        // instance.
                        BleLog.i("MainApplication", "初始化失败："+failedCode);
                    }
                });
    }
    /**
     * Returns null until onCreate has run.
     */
    public static MainApplication getInstance() {
        return mApplication;
    }
}
