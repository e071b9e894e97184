/*
 * Maps the two pick issue methods from the integer codes 0 and 1 and from their string names; any
 * other input raises IllegalArgumentException.
 */
package de.cyletix.wms.models.base;

public enum PickIssueMethod {
    ByBatchOrSerial, ByLocation;

    public static PickIssueMethod fromSql(int value) {
        switch (value) {
            case 0: return ByBatchOrSerial;
            case 1: return ByLocation;
            default: throw new IllegalArgumentException("Unknown pick issue method: " + value);
        }
    }

    /**
     * A null value throws NullPointerException from the string switch before the default branch is
     * reached.
     */
    public static PickIssueMethod fromSl(String value) {
        switch (value) {
            case "ipbSerialAndBatchNumbers": return ByBatchOrSerial;
            case "ipbBinLocations": return ByLocation;
            default: throw new IllegalArgumentException("Unknown pick issue method: " + value);
        }
    }
}
