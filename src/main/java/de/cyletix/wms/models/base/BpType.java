/*
 * Business partner kind, parsed from single-letter SQL codes or c-prefixed names. Unknown input
 * throws IllegalArgumentException, and null throws NullPointerException from the string switch.
 */
package de.cyletix.wms.models.base;

public enum BpType {
    Customer,
    Supplier,
    Lead;

    public static BpType fromSqlValue(String s) {
        switch (s) {
            case "S": return Supplier;
            case "C": return Customer;
            case "L": return Lead;
            default: throw new IllegalArgumentException("Unknown business partner type: " + s);
        }
    }

    public static BpType fromSlValue(String s) {
        switch (s) {
            case "cSupplier": return Supplier;
            case "cCustomer": return Customer;
            case "cLid": return Lead;
            default: throw new IllegalArgumentException("Unknown business partner type: " + s);
        }
    }
}
