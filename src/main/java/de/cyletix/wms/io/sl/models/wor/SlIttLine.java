package de.cyletix.wms.io.sl.models.wor;

import de.cyletix.wms.util.Model;

/**
 * Master data line of a SL production tree / bill of materials.
 */
public class SlIttLine implements Model {

    public String ItemCode;
    public String ItemType;
    public String Warehouse;
    /**
     * Boxed, so it can be null; unboxing it without a check throws NullPointerException.
     */
    public Double Quantity;

}
