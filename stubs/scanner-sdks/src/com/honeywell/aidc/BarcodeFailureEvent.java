/*
 * Stand-in for the Honeywell AIDC device SDK (not served by any registry). There is no Honeywell
 * scanner on this machine, so the app falls back to its other scanners. Only the members that the
 * app calls are here.
 */
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}
