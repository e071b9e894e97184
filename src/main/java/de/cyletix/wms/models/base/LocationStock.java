/*
 * Pairs a location with a stock quantity held there; filtering is delegated to the location, whose
 * filter strings consist of its code alone.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

public class LocationStock implements Model, Filterable {
    public final Location location;
    public final double quantity;

    public LocationStock(Location location, double quantity) {
        this.location = location;
        this.quantity = quantity;
    }

    @Override
    public boolean matchesFilter(String filter) {
        return location.matchesFilter(filter);
    }

    @Override
    public String toString() {
        return "LocationStock{" +
            "locationCode=" + location.code +
            '}';
    }
}
