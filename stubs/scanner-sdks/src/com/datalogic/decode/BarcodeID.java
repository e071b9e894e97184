/*
 * Stand-in for the Datalogic device SDK (not served by any registry). There is no Datalogic
 * scanner on this machine, so the app falls back to its other scanners. Only the members that the
 * app calls are here.
 */
package com.datalogic.decode;

/**
 * Symbologies that the app tells apart.
 */
public enum BarcodeID {
    DATAMATRIX,
    EAN13,
    EAN13_ADDON2,
    EAN13_ADDON5,
    EAN13_ISBN,
    EAN13_ISSN,
    EAN8,
    EAN8_ADDON2,
    EAN8_ADDON5,
    GS1_128,
    GS1_14,
    GS1_EXP,
    GS1_LIMIT,
    QRCODE
}
