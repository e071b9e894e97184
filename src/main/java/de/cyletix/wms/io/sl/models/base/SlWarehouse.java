/*
 * Holds a warehouse's code and name, with its drop-ship, inactive and bin-location flags as
 * SlBoolean values.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlWarehouse implements Model {
    public SlBoolean DropShip;
    public String WarehouseCode;
    public String WarehouseName;
    public SlBoolean Inactive;
    public SlBoolean EnableBinLocations;
}
