/*
 * A line of an inventory counting. Its counted quantity comes from one of three sources: the
 * frozen value of a closed line, the number of serials, or the sum of the batches' counted
 * quantities, each converted into the line unit. Items without batches or serials use fake
 * batches, so the batch path also covers plain items. The write-out computes that quantity once
 * and derives the isCounted flag from it.
 */
package de.cyletix.wms.models.inc;

import android.content.Context;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.util.Util;

public class IncLine extends Line<IncDoc> {
    @Override
    protected void setBatchQuantityInternal(Batch batch, double quantity) {
        batch.setCountedQuantity(quantity);
    }

    @Override
    protected double getBatchQuantityInternal(Batch batch) {
        return batch.getCountedQuantity();
    }

    public Location location;
    public boolean isCounted;
    /**
     * Final, so a line's closed state is fixed at construction and decides which branch
     * getCountedQuantity and getUnitCode take.
     */
    public final boolean isClosed;
    public final double originalCountedQuantity; // if isClosed == true
    private final String originalUnitCode; // if isClosed == true
    public int counterId;
    public String counterType;

    public IncLine(IncDoc doc, int lineId) {
        // Creates an empty, open, uncounted line with no item, warehouse or location, and
        // counterId -1.
        this(doc, lineId, null, null, null, null, null, false, false, 0.0d, null, -1, null);
    }

    /**
     * Unlike the longer overload, this leaves counterId at 0 and counterType null; the super call
     * passes quantity 0, a null unit name and unit ratio -1.
     */
    public IncLine(IncDoc doc, int lineId, Item item, String itemName, Warehouse whs, Location location,
                   Unit unit, boolean isCounted, boolean isClosed, double originalCountedQuantity,
                   String originalUnitCode) {
        super(doc, lineId, item, itemName, null, null, 0.0d, unit, null, -1, whs);
        this.location = location;
        this.isCounted = isCounted;
        this.isClosed = isClosed;
        this.originalCountedQuantity = originalCountedQuantity;
        this.originalUnitCode = originalUnitCode;
    }

    public IncLine(IncDoc doc, int lineId, Item item, String itemName, Warehouse whs, Location location,
                   Unit unit, boolean isCounted, boolean isClosed, double originalCountedQuantity,
                   String originalUnitCode, int counterId, String counterType) {
        super(doc, lineId, item, itemName, null, null, 0.0d, unit, null, -1, whs);
        this.location = location;
        this.isCounted = isCounted;
        this.isClosed = isClosed;
        this.originalCountedQuantity = originalCountedQuantity;
        this.originalUnitCode = originalUnitCode;
        this.counterId = counterId;
        this.counterType = counterType;
    }

    /**
     * For serial items each serial counts as one stock unit and is converted to the line unit.
     * Otherwise the batch amounts are converted from each batch's unit and added up; for example,
     * batches of 3 and 2 in the line unit give 5.
     */
    public double getCountedQuantity() {
        if (isClosed) {
            return originalCountedQuantity;
        } else if (useSerials()) {
            return Unit.convert(serials.size(), item.unitStock, unit);
        } else {
            double ret = 0.0d;
            for (Batch batch : batches) {
                ret += Unit.convert(batch.getCountedQuantity(), batch.unit, unit);
            }
            return ret;
        }
    }

    /**
     * Falls back in this order: the stored code if the line is closed, then the line unit, then
     * the item's stock unit, and otherwise null.
     */
    public String getUnitCode() {
        if (isClosed)
            return originalUnitCode;
        else if (unit != null)
            return unit.code;
        else if (item.unitStock != null)
            return item.unitStock.code;
        else
            return null;
    }

    @Override
    public boolean useFakeBatches() {
        // True only when the item uses neither batches nor serials, so plain items still go
        // through the batch summation in getCountedQuantity.
        return !useBatches() && !useSerials();
    }

    @Override
    public boolean useLocations() {
        return false;
    }

    @Override
    public String getLocationInfoString(Context context) {
        // Shows the warehouse when no location is set; otherwise it shows the formatted location
        // code.
        return (location == null) ? warehouse.displayString() : context.getString(R.string.inc_lines_text_location, location.code);
    }

    @Override
    public Object[][] writableNodes() {
        Object[][] baseNodes = super.writableNodes();
        // Computed once and reused, so the written quantity and the isCounted flag always agree.
        final double countedQuantity = getCountedQuantity();
        // isCounted is written as true when the flag is set or the quantity is positive; for
        // example, flag false and quantity 2.5 give true, and a quantity of 0 with the flag false
        // gives false.
        return Util.arrayConcat(Object[].class,
                baseNodes,
                new Object[][]{
                        {"unitCode", getUnitCode()},
                        {"countedQuantity", countedQuantity},
                        {"locationId", (location == null) ? null : location.id},
                        {"isCounted", isCounted || countedQuantity > 0},
                        {"isClosed", isClosed}
                });
    }

    @Override
    public boolean matchesFilter(String filter) {
        // Also matches on the location, so a search by location code finds the line.
        return super.matchesFilter(filter) || (location != null && location.matchesFilter(filter));
    }

    @Override
    public boolean isReleaseTransaction() {
        return false;
    }
}
