/*
 * Immutable model pairing a numeric id with a name; neither is validated.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

public class LengthUnit implements Model {
    public final int id;
    public final String name;

    public LengthUnit(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
