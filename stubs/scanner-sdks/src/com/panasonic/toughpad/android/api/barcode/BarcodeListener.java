/*
 * Stand-in for the Panasonic Toughpad device SDK (not served by any registry). There is no
 * Toughpad service on this machine, so the app falls back to its other scanners. Only the members
 * that the app calls are here.
 */
package com.panasonic.toughpad.android.api.barcode;

public interface BarcodeListener {
    void onRead(BarcodeReader reader, BarcodeData data);
}
