// Stand-in for part of the BLE library cn.com.heaton.blelibrary (see Ble.java).
package cn.com.heaton.blelibrary.ble.model;

import java.nio.charset.StandardCharsets;

/** An advertisement's data: length-type-value structures. */
public class ScanRecord {
    private static final int SHORT_NAME = 0x08;
    private static final int COMPLETE_NAME = 0x09;

    private final String deviceName;

    private ScanRecord(String deviceName) {
        this.deviceName = deviceName;
    }

    public static ScanRecord parseFromBytes(byte[] bytes) {
        String name = null;
        int i = 0;
        while (bytes != null && i + 1 < bytes.length && bytes[i] != 0) {
            int length = Math.min(bytes[i] & 0xFF, bytes.length - i - 1);
            int type = bytes[i + 1] & 0xFF;
            if (type == SHORT_NAME || type == COMPLETE_NAME) {
                name = new String(bytes, i + 2, length - 1, StandardCharsets.UTF_8);
            }
            i += length + 1;
        }
        return new ScanRecord(name);
    }

    /** The advertised local name, or null when none was sent. */
    public String getDeviceName() {
        return deviceName;
    }
}
