/*
 * Stand-in for the Honeywell AIDC device SDK (not served by any registry). There is no Honeywell
 * scanner on this machine, so the app falls back to its other scanners. Only the members that the
 * app calls are here.
 */
package com.honeywell.aidc;

import android.content.Context;

public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    private AidcManager() {
    }

    /**
     * Connects to the device's AIDC service; without one, as here, it fails.
     */
    public static void create(Context context, CreatedCallback callback) {
        throw new IllegalStateException("No Honeywell AIDC service on this device");
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }
}
