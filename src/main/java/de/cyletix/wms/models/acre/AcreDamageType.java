/*
 * Immutable damage type made of a code and a name, both set only by the constructor.
 */
package de.cyletix.wms.models.acre;

import de.cyletix.wms.util.Model;

public class AcreDamageType implements Model {

    public final String code;
    public final String name;

    public AcreDamageType(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
