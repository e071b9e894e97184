/*
 * Holds a resource group's numeric code, its name and its type.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlResourceGroup implements Model {
    public Integer Code;
    public String Name;
    public String Type;
}
