/*
 * Line of a "wtr" document that counts as a release transaction and reads batch, serial or plain
 * bin assignments on both the source and destination side. One method totals the destination
 * quantity in the item's stock unit. The other builds a from/to text that names a single bin when
 * exactly one is used.
 */
package de.cyletix.wms.models.wtr;

import android.content.Context;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitFilter;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Util;

import java.util.HashSet;
import java.util.Set;

public class WtrLine extends Line<WtrDoc> {
    /**
     * Takes its data from baseLine and pklLine through the inherited initWithBaseLine.
     */
    public WtrLine(Line<?> baseLine, PklLine pklLine) {
        initWithBaseLine(baseLine, pklLine);
    }

    public WtrLine() {
    }

    @Override
    public boolean isReleaseTransaction() {
        return true;
    }

    @Override
    public boolean supportsUnitsInSbo() {
        return false;
    }

    @Override
    public UnitFilter unitFilter() {
        // Under the WOOL profile units are limited to the Sales filter; every other profile keeps
        // the inherited filter.
        if (Profile.prof == Profile.WOOL) {
            return UnitFilter.Sales;
        } else {
            return super.unitFilter();
        }
    }

    /**
     * Sums destination assignments in item.unitStock. Batches use their own locationsTo lists,
     * serials count one each when they have a locationTo (3 serials, 2 placed, gives 2.0), and
     * plain lines use locationsTo. The batch branch wins over the serial one if both flags are
     * true.
     */
    public double getLocationsToStockQuantity() {
        if (!useLocationsTo()) {
            Util.error("called getLocationsToQuantity() when warehouseTo has no locations");
        }

        if (useBatches()) {
            return Fn.sum(batches, batch -> Fn.sum(batch.locationsTo, loc -> Unit.convert(loc.assignedQuantity, loc.unit, item.unitStock)));
        }

        if (useSerials()) {
            return Fn.count(serials, s -> s.locationTo != null);
        }

        return Fn.sum(locationsTo, loc -> Unit.convert(loc.assignedQuantity, loc.unit, item.unitStock));
    }

    @Override
    public String getLocationInfoString(Context ctx) {
        Set<String> fromLocations = new HashSet<>();
        Set<String> toLocations = new HashSet<>();

        if (useBatches()) {
            for (Batch batch : batches) {
                fromLocations.addAll(Fn.map(batch.locations, location -> location.code));
                toLocations.addAll(Fn.map(batch.locationsTo, location -> location.code));
            }
        } else if (useSerials()) {
            for (Serial serial : serials) {
                if (serial.location != null) {
                    fromLocations.add(serial.location.code);
                }
                if (serial.locationTo != null) {
                    toLocations.add(serial.locationTo.code);
                }
            }
        } else {
            fromLocations.addAll(Fn.map(locations, location -> location.code));
            toLocations.addAll(Fn.map(locationsTo, location -> location.code));
        }

        // Exactly one distinct code is shown as the bin, while zero or several fall back to the
        // warehouse display string; e.g. batches all in A1 show A1, but batches in A1 and B2 show
        // the warehouse.
        String warehouseFromDisplayString = fromLocations.size() == 1 ? fromLocations.iterator().next() : warehouse.displayString();
        String warehouseToDisplayString = toLocations.size() == 1 ? toLocations.iterator().next() : warehouseTo.displayString();

        return ctx.getString(R.string.add_lines_text_from_to_warehouse, warehouseFromDisplayString, warehouseToDisplayString);
    }
}
