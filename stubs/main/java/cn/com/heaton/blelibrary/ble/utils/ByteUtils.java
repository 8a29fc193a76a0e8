// Stand-in for part of the BLE library cn.com.heaton.blelibrary (see Ble.java).
package cn.com.heaton.blelibrary.ble.utils;

public class ByteUtils {
    /** Bytes 0 and 1 as a short, low byte first. */
    public static short bytes2Short2(byte[] bytes) {
        return (short) ((bytes[0] & 0xFF) | (bytes[1] << 8));
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
