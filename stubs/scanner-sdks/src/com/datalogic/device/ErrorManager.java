/*
 * Stand-in for the Datalogic device SDK (not served by any registry). There is no Datalogic
 * scanner on this machine, so the app falls back to its other scanners. Only the members that the
 * app calls are here.
 */
package com.datalogic.device;

public final class ErrorManager {
    private static boolean exceptionsEnabled;

    private ErrorManager() {
    }

    /**
     * Whether SDK errors are thrown as exceptions rather than returned as codes.
     */
    public static void enableExceptions(boolean enable) {
        exceptionsEnabled = enable;
    }
}
