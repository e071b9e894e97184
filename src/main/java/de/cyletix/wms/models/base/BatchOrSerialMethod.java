/*
 * Batch or serial management method, parsed from single-letter SQL codes by fromSql or
 * bomm_-prefixed names by fromSl. Any other string throws IllegalArgumentException, and null
 * throws NullPointerException from the string switch.
 */
package de.cyletix.wms.models.base;

public enum BatchOrSerialMethod {
    EveryTransaction,
    ReleaseOnly;

    public static BatchOrSerialMethod fromSql(String s) {
        switch (s) {
            case "A": return BatchOrSerialMethod.EveryTransaction;
            case "R": return BatchOrSerialMethod.ReleaseOnly;
            default: throw new IllegalArgumentException("Unknown batch/serial management method: " + s);
        }
    }
    public static BatchOrSerialMethod fromSl(String s) {
        switch (s) {
            case "bomm_OnEveryTransaction": return BatchOrSerialMethod.EveryTransaction;
            case "bomm_OnReleaseOnly": return BatchOrSerialMethod.ReleaseOnly;
            default: throw new IllegalArgumentException("Unknown batch/serial management method: " + s);
        }
    }
}
