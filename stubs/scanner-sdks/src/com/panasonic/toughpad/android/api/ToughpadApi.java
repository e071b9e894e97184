/*
 * Stand-in for the Panasonic Toughpad device SDK (not served by any registry). There is no
 * Toughpad service on this machine, so the app falls back to its other scanners. Only the members
 * that the app calls are here.
 */
package com.panasonic.toughpad.android.api;

import android.content.Context;

public final class ToughpadApi {

    private ToughpadApi() {
    }

    public static boolean isAlreadyInitialized() {
        return false;
    }

    /**
     * Binds to the device's Toughpad service; without one, as here, it fails.
     */
    public static void initialize(Context context, ToughpadApiListener listener) {
        throw new IllegalStateException("No Toughpad service on this device");
    }
}
