/*
 * Stand-in for the Datalogic device SDK (not served by any registry). There is no Datalogic
 * scanner on this machine, so the app falls back to its other scanners. Only the members that the
 * app calls are here.
 */
package com.datalogic.decode;

import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {
    private final List<ReadListener> readListeners = new ArrayList<>();

    /**
     * Binds to the device's decode service; without one, as here, it fails.
     */
    public BarcodeManager() {
        throw new IllegalStateException("No Datalogic decode service on this device");
    }

    public void addReadListener(ReadListener listener) {
        readListeners.add(listener);
    }
}
