// Stand-in for part of the BLE library cn.com.heaton.blelibrary (see Ble.java).
package cn.com.heaton.blelibrary.ble.utils;

public class UuidUtils {
    /** A 16-bit id, such as "ffe1", as a UUID string under the Bluetooth base UUID. */
    public static String uuid16To128(String uuid16) {
        return "0000" + uuid16 + "-0000-1000-8000-00805f9b34fb";
    }
}
