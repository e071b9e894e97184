/*
 * Stand-in for the Panasonic Toughpad device SDK (not served by any registry). There is no
 * Toughpad service on this machine, so the app falls back to its other scanners. Only the members
 * that the app calls are here.
 */
package com.panasonic.toughpad.android.api.appbtn;

public final class AppButtonManager {

    private AppButtonManager() {
    }

    /**
     * Whether this app receives the application buttons; there are none here.
     */
    public static boolean hasButtonControl() {
        return false;
    }
}
