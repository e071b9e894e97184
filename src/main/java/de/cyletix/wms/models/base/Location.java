/*
 * Describes a storage location inside a warehouse. Its final fields hold the location's identity
 * and its restrictions on transactions, items, units and batches. Its item, unit and three
 * quantity fields are mutable state that callers fill in. The copy constructor lets a caller
 * attach its own item, unit and quantities without changing the shared instance, as Serial does.
 * Quantities are held in the location's unit and converted to the item's stock unit through
 * Unit.convert when they are reported, including by writableNodes.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

public class Location implements Model, Filterable, B1Writable {
    public final int id;
    public final String code;
    public final Warehouse warehouse;
    public final String sortCode;
    public final String barcode;
    public final TransactionRestriction transactionRestriction;
    public final ItemRestriction itemRestriction;
    public final String itemCode;
    public final int itemGroupId;
    public final UnitRestriction unitRestriction;
    public final int unitId;
    public final int unitGroupId;
    public final boolean singleBatch;
    public final String batchNumber;

    /**
     * Item and unit must be set before getAssignedStockQuantity, getPickedStockQuantity or
     * writableNodes is called, because they read item.unitStock and convert from unit.
     */
    public Item item;
    public Unit unit;
    /**
     * The three quantities are expressed in unit, not in the item's stock unit.
     */
    public double baseDocAssignedQuantity;
    public double assignedQuantity;
    public double pickedQuantity;

    public Location(int id, Warehouse warehouse, String code, String sortCode, String barcode, TransactionRestriction transactionRestriction, ItemRestriction itemRestriction, String itemCode, int itemGroupId, UnitRestriction unitRestriction, int unitId, int unitGroupId, boolean singleBatch, String batchNumber) {
        this.id = id;
        this.code = code;
        this.warehouse = warehouse;
        this.sortCode = sortCode;
        this.barcode = barcode;
        this.transactionRestriction = transactionRestriction;
        this.itemRestriction = itemRestriction;
        this.itemCode = itemCode;
        this.itemGroupId = itemGroupId;
        this.unitRestriction = unitRestriction;
        this.unitId = unitId;
        this.unitGroupId = unitGroupId;
        this.singleBatch = singleBatch;
        this.batchNumber = batchNumber;
    }

    /**
     * Shallow copy: the Warehouse, Item and Unit references are shared, but the quantity fields
     * belong to the copy, so changing them leaves the source location untouched.
     */
    public Location(Location other) {
        this.id = other.id;
        this.code = other.code;
        this.warehouse = other.warehouse;
        this.sortCode = other.sortCode;
        this.barcode = other.barcode;
        this.transactionRestriction = other.transactionRestriction;
        this.itemRestriction = other.itemRestriction;
        this.itemCode = other.itemCode;
        this.itemGroupId = other.itemGroupId;
        this.unitRestriction = other.unitRestriction;
        this.unitId = other.unitId;
        this.unitGroupId = other.unitGroupId;
        this.singleBatch = other.singleBatch;
        this.batchNumber = other.batchNumber;

        this.item = other.item;
        this.unit = other.unit;
        this.baseDocAssignedQuantity = other.baseDocAssignedQuantity;
        this.assignedQuantity = other.assignedQuantity;
        this.pickedQuantity = other.pickedQuantity;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Location)) return false;
        Location location = (Location) obj;
        // Two locations count as equal if either the numeric id or the code matches, so instances
        // with different ids but the same code are equal, and the other way round.
        return id == location.id || code.equals(location.code);
    }

    @Override
    public int hashCode() {
        // A single constant per class is used because equality may rest on id alone or on code
        // alone; no hash built from either field would agree for every equal pair, so all
        // locations share one hash bucket.
        return getClass().hashCode();
    }

    @Override
    public Object[][] writableNodes() {
        // Both quantities are written in the item's stock unit, not in the location's unit.
        return new Object[][]{
            {"id", id},
            {"code", code},
            {"assignedQuantity", getAssignedStockQuantity()},
            {"pickedQuantity", getPickedStockQuantity()},
        };
    }

    public double getAssignedStockQuantity() {
        // Example: assignedQuantity 2 in a unit with base ratio 12, with a stock unit of base
        // ratio 1, gives 24. Unit.convert throws if exactly one of unit and item.unitStock is
        // null.
        return Unit.convert(assignedQuantity, unit, item.unitStock);
    }

    public double getPickedStockQuantity() {
        return Unit.convert(pickedQuantity, unit, item.unitStock);
    }

    @Override
    public String[] getFilterStrings() {
        return new String[]{code};
    }

    @Override
    public String toString() {
        return "Location{" +
                "code='" + code + '\'' +
                '}';
    }

    public enum TransactionRestriction {None, All, NoEntry, NoExit, InternalOnly}
    public enum ItemRestriction {None, SpecificItem, SingleItem, SpecificItemGroup, SingleItemGroup}
    public enum UnitRestriction {None, SpecificUnit, SingleUnit, SpecificUnitGroup, SingleUnitGroup}
}
