/*
 * Immutable warehouse identified by code, with flags for active state, locations and drop
 * shipping. Equals and hashCode both use only code, while filtering looks at both code and name.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Model;

import java.util.Locale;

public class Warehouse implements Model, Filterable {
    public final String code;
    public final String name;
    public final boolean active;
    public final boolean hasLocations;
    public final boolean isDropShip;

    public Warehouse(String code, String name, boolean active, boolean hasLocations, boolean isDropShip) {
        this.code = code;
        this.name = name;
        this.active = active;
        this.hasLocations = hasLocations;
        this.isDropShip = isDropShip;
    }

    @Override
    public String[] getFilterStrings() {
        return new String[]{code, name};
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Warehouse)) return false;
        Warehouse warehouse = (Warehouse) obj;
        return code.equals(warehouse.code);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares code alone; code must not be null.
        return getClass().hashCode() + code.hashCode();
    }

    public String displayString() {
        // Code 01 and name Main, for example, give "01: Main".
        return String.format(Locale.US, "%s: %s", code, name);
    }

    @Override
    public String toString() {
        return "Warehouse{" +
            "code='" + code + '\'' +
            ", name='" + name + '\'' +
            '}';
    }
}
