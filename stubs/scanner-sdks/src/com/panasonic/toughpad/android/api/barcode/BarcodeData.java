/*
 * Stand-in for the Panasonic Toughpad device SDK (not served by any registry). There is no
 * Toughpad service on this machine, so the app falls back to its other scanners. Only the members
 * that the app calls are here.
 */
package com.panasonic.toughpad.android.api.barcode;

public class BarcodeData {
    private final String textData;
    private final String symbology;
    private final String encoding;

    public BarcodeData(String textData, String symbology, String encoding) {
        this.textData = textData;
        this.symbology = symbology;
        this.encoding = encoding;
    }

    public String getTextData() {
        return textData;
    }

    public String getSymbology() {
        return symbology;
    }

    public String getEncoding() {
        return encoding;
    }
}
