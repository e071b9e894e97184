/*
 * Line of a "wtq" document that moves a quantity from one warehouse to another without batches,
 * serials or bin locations, since all its capability flags return false. Its info string therefore
 * names the two warehouses rather than any bins.
 */
package de.cyletix.wms.models.wtq;

import android.content.Context;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;

import java.util.Date;

public class WtqLine extends Line<WtqDoc> {
    public WtqLine() {
    }

    public WtqLine(WtqDoc doc, int lineNum, Item item, String itemName, double openQuantity, Unit unit, String unitStock,
                   double openQuantityStock, Warehouse warehouse, Warehouse warehouseTo, double openQuantityActual,
                   double releasedQuantity, double reservedQuantity, Date dueDate, String comments) {
        super(doc, lineNum, item, itemName, null, null, openQuantity, unit, unitStock, openQuantityStock, warehouse);
        this.warehouseTo = warehouseTo;
        // Replaces the openQuantity just passed to super with openQuantityActual, so the line's
        // open quantity comes from that argument.
        this.openQuantity = openQuantityActual;
        // Quantity that is neither released nor reserved, e.g. actual 10, released 3, reserved 2
        // gives 5; the result goes negative if released plus reserved exceed the actual quantity.
        this.unreleasedQuantity = openQuantityActual - releasedQuantity - reservedQuantity;
        this.dueDate = dueDate;
        this.freeText = comments;
    }

    @Override
    public boolean supportsUnitsInSbo() {
        return false;
    }

    @Override
    public boolean useBatches() {
        return false;
    }

    @Override
    public boolean useSerials() {
        return false;
    }

    @Override
    public boolean useLocations() {
        return false;
    }

    @Override
    public boolean useLocationsTo() {
        return false;
    }

    @Override
    public boolean isReleaseTransaction() {
        return false;
    }

    /**
     * Needs both warehouse and warehouseTo set, which the full constructor does; after the default
     * constructor they must be assigned before this is called.
     */
    @Override
    public String getLocationInfoString(Context ctx) {
        String warehouseFromDisplayString = warehouse.displayString();
        String warehouseToDisplayString = warehouseTo.displayString();

        return ctx.getString(R.string.add_lines_text_from_to_warehouse, warehouseFromDisplayString, warehouseToDisplayString);
    }
}
