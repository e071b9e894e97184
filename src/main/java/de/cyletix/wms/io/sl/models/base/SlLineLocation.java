/*
 * Holds one bin allocation on a document line, built from a Location with the stock quantity
 * assigned there, the parent line id and an optional direction.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.util.Model;

public class SlLineLocation implements Model {
    public Integer BaseLineNumber;
    public Double Quantity;
    public String AllowNegativeQuantity;
    public Integer BinAbsEntry;
    public Integer SerialAndBatchNumbersBaseLine;
    public SlWtrDirection BinActionType;

    public SlLineLocation() { }

    public SlLineLocation(Location location, Integer parentLineId, Boolean sign) {
        BinAbsEntry = location.id;
        Quantity = location.getAssignedStockQuantity();
        // Links this bin allocation to the serial and batch base line of its parent line.
        SerialAndBatchNumbersBaseLine = parentLineId;
        // A null sign leaves BinActionType null; true maps to batToWarehouse and false to
        // batFromWarehouse, so sign=false gives batFromWarehouse.
        BinActionType = sign == null ? null: (sign ? SlWtrDirection.batToWarehouse : SlWtrDirection.batFromWarehouse);
    }
}
