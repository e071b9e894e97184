/*
 * Process-wide receiver of Bluetooth GATT callbacks that turns notifications from a barcode
 * scanner into barcode strings. Each connection change is posted to connectionStateListener on the
 * main loop. On connect the gatt is stored and service discovery starts, and once services are
 * found, notifications are enabled on the scan characteristic. Each notification appends its text
 * to a shared buffer and restarts a 500 ms timer on the main loop. When the timer fires, the
 * buffer goes to barcodeListener and is replaced. The buffer and the pending timer are guarded by
 * this instance's monitor.
 */
package de.cyletix.wms.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;

import java.util.UUID;

public final class GattClient extends BluetoothGattCallback {

    private static final String EyoyoScanService = "0000feea-0000-1000-8000-00805f9b34fb";
    private static final String EyoyoScanCharacteristic = "00002aa1-0000-1000-8000-00805f9b34fb";

    private static GattClient client;

    /**
     * Creates the single instance on the first call; later calls return the same object.
     */
    public static GattClient get() {
        if (client == null) {
            client = new GattClient();
        }
        return client;
    }

    /**
     * Holds the gatt only while the last reported state was connected; any other state clears it.
     */
    private BluetoothGatt currentGatt;

    private StringBuilder scannedBarcode = new StringBuilder();
    private AsyncHandle<?> commitHandle;

    public interface BarcodeListener {
        void onBarcodeScanned(String barcode);
    }

    public BarcodeListener barcodeListener;

    public interface ConnectionStateListener {
        void onConnectionStateChange(BluetoothDevice newDevice, int status, int newState);
    }

    public ConnectionStateListener connectionStateListener;

    public BluetoothDevice getCurrentDevice() {
        // A local copy keeps the null check and getDevice on the same value even if a callback
        // clears the field in between.
        BluetoothGatt gatt = currentGatt;
        return gatt == null ? null : gatt.getDevice();
    }

    public void disconnect() {
        BluetoothGatt gatt = currentGatt;
        if (gatt != null)
            gatt.disconnect();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Read on the main loop, where BleDevicesActivity clears it when it is destroyed.
        Async.runOnMainLoop(() -> {
            ConnectionStateListener listener = connectionStateListener;
            if (listener != null)
                listener.onConnectionStateChange(gatt.getDevice(), status, newState);
        });
        // The field is updated right away on the callback thread, possibly before the posted
        // listener call has run.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            currentGatt = gatt;
            gatt.discoverServices();
        } else {
            currentGatt = null;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // If the service or the characteristic is missing, no notification is enabled and no
        // barcodes arrive from this device.
        BluetoothGattService service = gatt.getService(UUID.fromString(EyoyoScanService));
        BluetoothGattCharacteristic characteristic = service == null ? null
                : service.getCharacteristic(UUID.fromString(EyoyoScanCharacteristic));
        if (characteristic != null)
            gatt.setCharacteristicNotification(characteristic, true);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            // Cancelling the previous timer restarts the wait, so chunks less than 500 ms apart
            // form one barcode; e.g. "AB" at 0 ms and "CD" at 200 ms are delivered together as
            // "ABCD" at about 700 ms.
            AsyncHandle<?> handle = commitHandle;
            if (handle != null)
                handle.tryCancel();

            scannedBarcode.append(characteristic.getStringValue(0));
            // Barcode data may arrive in several chunks; commit once no more data came in for a while.
            commitHandle = Async.runOnMainLoop(500L, () -> {
                String barcode;
                // The buffer is read and reset under the same lock as the append, so a chunk
                // arriving now goes either into this barcode or into the fresh buffer.
                synchronized (this) {
                    barcode = scannedBarcode.toString();
                    scannedBarcode = new StringBuilder();
                }
                // The listener runs on the main loop, outside the lock.
                BarcodeListener listener = barcodeListener;
                if (listener != null)
                    listener.onBarcodeScanned(barcode);
            });
        }
    }
}
