/*
 * Models one serial-numbered piece of an item, which may be tied to a warehouse, a current
 * location and a target location. The full constructor gives the serial its own copy of the
 * location, set to the item's stock unit with an assigned quantity of one. That copy is the
 * location writableNodes emits. Identity is the pair of item and serial number, and equals and
 * hashCode both use it.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

import java.util.Objects;

public class Serial implements Model, B1Writable, Filterable {
    public int id;
    public int systemNumber;
    public String serialNumber;
    public String manufacturerNumber;
    public String lotNumber;
    public String details;
    public Item item;
    public Warehouse warehouse;
    public boolean isOnHand;
    public boolean isCommitted;
    public Location location;
    public Location locationTo;
    public boolean isPicked;
    public String filmWidth;
    public String filmLength;
    public String filmHeight;

    public Serial(int id, int systemNumber, String serialNumber, String manufacturerNumber, String lotNumber, String details, Item item, Warehouse warehouse, Location location, boolean isOnHand, boolean isCommitted) {
        this.id = id;
        this.systemNumber = systemNumber;
        this.serialNumber = serialNumber;
        this.manufacturerNumber = manufacturerNumber;
        this.lotNumber = lotNumber;
        this.details = details;
        this.item = item;
        this.warehouse = warehouse;
        // When a location is given, item must be non-null because its stock unit is read. Working
        // on a copy keeps the shared location's quantities unchanged.
        if (location != null) {
            this.location = new Location(location);
            this.location.item = item;
            this.location.unit = item.unitStock;
            // One serial counts as one unit in the item's stock unit, so the location's stock
            // conversion also reports 1.
            this.location.assignedQuantity = 1;
        }
        this.isOnHand = isOnHand;
        this.isCommitted = isCommitted;
    }

    /**
     * Leaves item, warehouse and location null; equals and hashCode read item and serialNumber.
     */
    public Serial(int id, int systemNumber, String serialNumber, String manufacturerNumber, String lotNumber, String details) {
        this.id = id;
        this.systemNumber = systemNumber;
        this.serialNumber = serialNumber;
        this.manufacturerNumber = manufacturerNumber;
        this.lotNumber = lotNumber;
        this.details = details;
    }

    /**
     * -1 marks both numbers as unset; writableNodes writes a -1 systemNumber as null but writes id
     * as it stands.
     */
    public Serial() {
        id = -1;
        systemNumber = -1;
    }

    @Override
    public String[] getFilterStrings() {
        // Any of these four may be null, depending on which constructor created the serial and
        // what was assigned afterwards.
        return new String[]{serialNumber, manufacturerNumber, lotNumber, details};
    }

    /**
     * location and locationTo are emitted as nested Location objects, each carrying its own id,
     * code and stock-unit quantities.
     */
    @Override
    public Object[][] writableNodes() {
        return new Object[][]{
            {"id", id},
            {"systemNumber", systemNumber == -1 ? null : systemNumber},
            {"serialNumber", serialNumber},
            {"manufacturerNumber", manufacturerNumber},
            {"lotNumber", lotNumber},
            {"details", details},
            {"location", location},
            {"locationTo", locationTo},
            {"isPicked", isPicked},
        };
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Serial)) return false;
        Serial serial = (Serial) obj;
        return item.equals(serial.item) && serialNumber.equals(serial.serialNumber);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields that equals compares, so equal serials hash alike.
        return Objects.hash(item, serialNumber);
    }

    @Override
    public String toString() {
        return "Serial{" +
                "serialNumber='" + serialNumber + '\'' +
                '}';
    }
}
