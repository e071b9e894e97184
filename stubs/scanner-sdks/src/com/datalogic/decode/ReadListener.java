/*
 * Stand-in for the Datalogic device SDK (not served by any registry). There is no Datalogic
 * scanner on this machine, so the app falls back to its other scanners. Only the members that the
 * app calls are here.
 */
package com.datalogic.decode;

public interface ReadListener {
    void onRead(DecodeResult result);
}
