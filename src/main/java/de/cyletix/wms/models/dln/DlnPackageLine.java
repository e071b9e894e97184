/*
 * Describes how much of one item, in one unit, batch and serial number, sits in a package, and
 * writes those values for output. Equality and hashing use item, unit, batch and serial only, so
 * lines that differ only in quantity or line index compare equal. Filtering checks batch and
 * serial first, then the item, then the unit.
 */
package de.cyletix.wms.models.dln;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

import java.util.Objects;

public class DlnPackageLine implements Model, B1Writable, Filterable {
    public Item item;
    public Unit unit;
    public String batchNumber;
    public String serialNumber;
    public double quantity;

    /** Identifies the position of this line in the Delivery Notes line structure. */
    public int dlnLineIndex = -1;

    @Override
    public Object[][] writableNodes() {
        // item must be set; a missing unit is written as id -1.
        return new Object[][] {
                {"itemCode", item.code},
                {"unitId", unit == null ? -1 : unit.id},
                {"batchNumber", batchNumber},
                {"serialNumber", serialNumber},
                {"quantity", quantity},
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DlnPackageLine that = (DlnPackageLine) o;
        // quantity and dlnLineIndex are left out, which matches hashCode below.
        return item.equals(that.item) && Objects.equals(unit, that.unit) && Objects.equals(batchNumber, that.batchNumber) && Objects.equals(serialNumber, that.serialNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, unit, batchNumber, serialNumber);
    }

    @Override
    public boolean matchesFilter(String filter) {
        // unit is checked for null here, while item must be set.
        return  Filterable.super.matchesFilter(filter) ||
                item.matchesFilter(filter) ||
                (unit != null && unit.matchesFilter(filter));
    }

    @Override
    public String[] getFilterStrings() {
        // Either string may be null when no batch or serial applies.
        return new String[] {batchNumber, serialNumber};
    }

    @Override
    public String toString() {
        // Unlike writableNodes, the text form also shows dlnLineIndex.
        return "DlnPackageLine{" +
                "item=" + item +
                ", unit=" + unit +
                ", batchNumber='" + batchNumber + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", quantity=" + quantity +
                ", dlnLineIndex=" + dlnLineIndex +
                '}';
    }
}
