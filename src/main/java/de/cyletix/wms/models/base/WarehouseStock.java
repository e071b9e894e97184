/*
 * Stock figures for one warehouse, together with its default location; filtering is delegated to
 * the warehouse's code and name.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

public class WarehouseStock implements Model, Filterable {
    public final Warehouse warehouse;
    public final Location defaultLocation;
    public final double onHand;
    public final double committed;
    public final double ordered;
    public final double available;

    public WarehouseStock(Warehouse warehouse, Location defaultLocation, double onHand, double committed, double ordered) {
        this.warehouse = warehouse;
        this.defaultLocation = defaultLocation;
        this.onHand = onHand;
        this.committed = committed;
        this.ordered = ordered;
        // Available is computed once, at construction; for example, onHand 10, committed 4 and
        // ordered 3 give 9.
        this.available = onHand - committed + ordered;
    }

    @Override
    public boolean matchesFilter(String filter) {
        return warehouse.matchesFilter(filter);
    }
}
