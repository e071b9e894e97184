/*
 * Extra keys of Senter scan broadcasts; BarcodeScanner reads only SCAN_RESULT.
 */
package de.cyletix.wms.util.scan;

/**
 * Senter scanner intent extras
 */
public class Senter {
    public static final String SCAN_RESULT = "scanResult";

    public static final String SCAN_RESULT_BYTES = "scanResultBytes";
}
