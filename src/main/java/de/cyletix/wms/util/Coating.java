/*
 * Splits the quantity of a line's first batch into new batches of at most one purchase pack each.
 * generateCoatingBatches takes the quantity from the first location if there is one, otherwise
 * from the batch itself. Each piece is numbered by coatingBatchNumber from one shared timestamp
 * plus a running index.
 */
package de.cyletix.wms.util;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Coating {
    public static final int ITEM_GROUP_PACKAGING = 105;
    private static final DateFormat CoatingBatchFormat = new SimpleDateFormat("yyMMdd-HHmmss", Locale.US);

    /**
     * Requires at least one batch on the line. For example, 25 with a pack quantity of 10 gives
     * batches of 10, 10 and 5 with suffixes -01, -02 and -03. A quantity of zero or less gives an
     * empty list.
     */
    public static List<Batch> generateCoatingBatches(Line<?> line) {
        List<Batch> batches = new ArrayList<>();
        Batch batch = line.batches.get(0);

        Location location = batch.locations.isEmpty() ? null : batch.locations.get(0);
        double quantity = location == null ? batch.getAssignedQuantity() : location.assignedQuantity;
        Date packageDate = new Date();

        int index = 1;
        while (quantity > 0) {
            double deliverQty = Math.min(quantity, line.item.purchasePackQty);
            quantity -= deliverQty;

            String coatingBatchNumber = coatingBatchNumber(packageDate, index++);
            Batch b = new Batch();
            b.batchNumber = coatingBatchNumber;
            b.item = line.item;
            b.unit = line.unit;
            b.warehouse = line.warehouse;

            // Each piece gets a new Location built from the first location and carrying only its
            // own share, so the source location's quantity is left as it was.
            if (location != null) {
                Location l = new Location(location);
                l.assignedQuantity = deliverQty;
                b.locations.add(l);
            } else {
                b.setAssignedQuantity(deliverQty);
            }

            batches.add(b);
        }

        return batches;
    }

    private static String coatingBatchNumber(Date date, int index) {
        String batchNumber = CoatingBatchFormat.format(date);

        // Pads the index to two digits, so the first 99 suffixes sort in order; from 100 on, the
        // suffix has three digits.
        if (index < 10) {
            batchNumber += "-0" + index;
        } else {
            batchNumber += "-" + index;
        }

        return batchNumber;
    }
}
