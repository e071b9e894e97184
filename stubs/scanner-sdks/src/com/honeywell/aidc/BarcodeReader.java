/*
 * Stand-in for the Honeywell AIDC device SDK (not served by any registry). There is no Honeywell
 * scanner on this machine, so the app falls back to its other scanners. Only the members that the
 * app calls are here.
 */
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    private final Map<String, Object> properties = new HashMap<>();
    private final List<BarcodeListener> listeners = new ArrayList<>();

    BarcodeReader() {
    }

    public void setProperty(String name, boolean value) {
        properties.put(name, value);
    }

    public void addBarcodeListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes the scanner hardware for this app; there is none here.
     */
    public void claim() {
        throw new IllegalStateException("No Honeywell scanner on this device");
    }
}
