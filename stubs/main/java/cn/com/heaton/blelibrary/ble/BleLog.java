// Stand-in for part of the BLE library cn.com.heaton.blelibrary (see Ble.java).
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

/** The library's log: one tag for all, the caller's tag before each message; off when disabled. */
public class BleLog {
    static boolean enabled = true;
    static String tag = "AndroidBLE";

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(BleLog.tag, tag + ": " + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            Log.w(BleLog.tag, tag + ": " + msg);
        }
    }
}
