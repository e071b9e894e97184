/*
 * Identifies one packed unit of a delivery by item, unit, batch number and serial number, all
 * fixed at construction. It is the sorted key of DlnContents, so compareTo decides which entries
 * merge and in what order they iterate. equals and hashCode use the same four parts. Filtering
 * matches on the item or on the batch and serial numbers.
 */
package de.cyletix.wms.models.dln;

import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

import java.util.Objects;

public class DlnPackUnit implements Model, Filterable, Comparable<DlnPackUnit> {
    public final Item item;
    public final Unit unit;
    public final String batchNumber;
    public final String serialNumber;

    public DlnPackUnit(Item item, Unit unit, String batchNumber, String serialNumber) {
        this.item = item;
        this.unit = unit;
        this.batchNumber = batchNumber;
        this.serialNumber = serialNumber;
    }

    @Override
    public boolean matchesFilter(String filter) {
        // Tries the item's own filter first, then the interface's default check over the strings
        // from getFilterStrings.
        return item.matchesFilter(filter) || Filterable.super.matchesFilter(filter);
    }

    @Override
    public String[] getFilterStrings() {
        // Either entry may be null when the unit has no batch or no serial.
        return new String[]{batchNumber, serialNumber};
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DlnPackUnit)) return false;
        DlnPackUnit that = (DlnPackUnit) o;
        return item.equals(that.item) &&
                Objects.equals(unit, that.unit) &&
                Objects.equals(batchNumber, that.batchNumber) &&
                Objects.equals(serialNumber, that.serialNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, unit, batchNumber, serialNumber);
    }

    @Override
    public int compareTo(DlnPackUnit that) {
        // Item code decides first; only equal codes go on to unit, batch and serial, in that
        // order.
        int firstComparison = this.item.code.compareTo(that.item.code);
        if (firstComparison != 0) return firstComparison;
        // A null unit, batch number or serial number sorts before a set one.
        if (unit == null || that.unit == null) {
            if (unit != that.unit) return unit == null ? -1 : 1;
        } else if (unit.id != that.unit.id) return unit.id - that.unit.id;
        // Differing batch numbers decide next by String order; serial numbers are reached only
        // when the batches are equal.
        if (!Objects.equals(batchNumber, that.batchNumber)) return batchNumber == null ? -1 : that.batchNumber == null ? 1 : batchNumber.compareTo(that.batchNumber);
        if (!Objects.equals(serialNumber, that.serialNumber)) return serialNumber == null ? -1 : that.serialNumber == null ? 1 : serialNumber.compareTo(that.serialNumber);
        return 0;
    }

    @Override
    public String toString() {
        return "DlnPackUnit{" +
                "item=" + item +
                ", unit=" + unit +
                ", batchNumber='" + batchNumber + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
