/*
 * Stand-in for the Panasonic Toughpad device SDK (not served by any registry). There is no
 * Toughpad service on this machine, so the app falls back to its other scanners. Only the members
 * that the app calls are here.
 */
package com.panasonic.toughpad.android.api.barcode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class BarcodeReader {
    private final List<BarcodeListener> listeners = new ArrayList<>();
    private boolean enabled;

    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    public void clearBarcodeListener() {
        listeners.clear();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Switches the reader on, waiting at most timeout ms for it.
     */
    public void enable(int timeout) throws BarcodeException, TimeoutException {
        enabled = true;
    }

    public void pressSoftwareTrigger(boolean pressed) throws BarcodeException {
        if (!enabled) throw new BarcodeException("Barcode reader is not enabled");
    }
}
