/*
 * Stock of one batch in a warehouse, with available computed once as onHand minus committed.
 * findEarliestExpiry picks a batch to use first.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

import java.util.List;

public class BatchStock implements Model, Filterable {

    public final Batch batch;
    public final Warehouse warehouse;
    public final double onHand;
    public final double committed;
    public final double available;

    public BatchStock(Batch batch, Warehouse warehouse, double onHand, double committed) {
        this.batch = batch;
        this.warehouse = warehouse;
        this.onHand = onHand;
        this.committed = committed;
        // Fixed at construction, e.g. 10 on hand and 3 committed give 7.
        this.available = onHand - committed;
    }

    @Override
    public boolean matchesFilter(String filter) {
        // Delegates to the batch, so the warehouse is not matched here.
        return batch.matchesFilter(filter);
    }

    public static Batch findEarliestExpiry(List<BatchStock> l) {
        Batch r = null;
        for (BatchStock b : l) {
            // The first batch is taken, a null-expiry choice is replaced by the next batch, and
            // otherwise only an earlier date replaces it; an empty list returns null.
            if (r == null || r.expiryDate == null
                    || (b.batch.expiryDate != null && b.batch.expiryDate.compareTo(r.expiryDate) < 0))
                r = b.batch;
        }
        return r;
    }

    @Override
    public String toString() {
        return "BatchStock{" +
                "batch=" + batch +
                "warehouse=" + warehouse +
                '}';
    }
}
