/*
 * Stand-in for the Panasonic Toughpad device SDK (not served by any registry). There is no
 * Toughpad service on this machine, so the app falls back to its other scanners. Only the members
 * that the app calls are here.
 */
package com.panasonic.toughpad.android.api.barcode;

import java.util.Collections;
import java.util.List;

public final class BarcodeReaderManager {

    private BarcodeReaderManager() {
    }

    /**
     * The device's barcode readers; there are none here.
     */
    public static List<BarcodeReader> getBarcodeReaders() {
        return Collections.emptyList();
    }
}
