/*
 * Immutable pair of a weight unit's numeric id and its name.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

public class WeightUnit implements Model {
    public final int id;
    public final String name;

    public WeightUnit(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
