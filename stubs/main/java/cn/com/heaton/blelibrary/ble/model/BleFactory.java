// Stand-in for part of the BLE library cn.com.heaton.blelibrary (see Ble.java).
package cn.com.heaton.blelibrary.ble.model;

/** Makes the object of every device that a scan finds. */
public abstract class BleFactory<T extends BleDevice> {
    public abstract T create(String address, String name);
}
