/*
 * Purchase and Sales map to the codes P and S or to the names iutPurchasing and iutSales. All has
 * no mapping in either method.
 */
package de.cyletix.wms.models.base;

public enum UnitFilter {
    Purchase,
    Sales,
    All;

    public String toSql() {
        switch (this) {
            case Purchase: return "P";
            case Sales: return "S";
            // All throws IllegalArgumentException, so callers must handle it before converting.
            default: throw new IllegalArgumentException();
        }
    }

    public String toSl() {
        switch (this) {
            case Purchase: return "iutPurchasing";
            case Sales: return "iutSales";
            default: throw new IllegalArgumentException();
        }
    }
}
