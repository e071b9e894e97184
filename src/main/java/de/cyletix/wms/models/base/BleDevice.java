/*
 * Bluetooth device with a connection state that starts at 0; equality and hash use the device
 * address, so bluetoothDevice must be set before either runs.
 */
package de.cyletix.wms.models.base;

import android.bluetooth.BluetoothDevice;

import de.cyletix.wms.util.Model;

public class BleDevice implements Model {
    public BluetoothDevice bluetoothDevice;
    public int connectionState = 0;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BleDevice)) return false;
        BleDevice device = (BleDevice) o;
        return device.bluetoothDevice.getAddress().equals(bluetoothDevice.getAddress());
    }

    @Override
    public int hashCode() {
        return bluetoothDevice.getAddress().hashCode();
    }
}
