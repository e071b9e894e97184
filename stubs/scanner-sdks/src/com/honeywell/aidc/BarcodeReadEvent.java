/*
 * Stand-in for the Honeywell AIDC device SDK (not served by any registry). There is no Honeywell
 * scanner on this machine, so the app falls back to its other scanners. Only the members that the
 * app calls are here.
 */
package com.honeywell.aidc;

public class BarcodeReadEvent {
    private final String barcodeData;
    private final String aimId;
    private final String codeId;
    private final String charset;
    private final String timestamp;

    public BarcodeReadEvent(String barcodeData, String aimId, String codeId, String charset, String timestamp) {
        this.barcodeData = barcodeData;
        this.aimId = aimId;
        this.codeId = codeId;
        this.charset = charset;
        this.timestamp = timestamp;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public String getAimId() {
        return aimId;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getCharset() {
        return charset;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
