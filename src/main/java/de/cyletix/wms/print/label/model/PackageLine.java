/*
 * Copies one delivery-note package line into a label model, flattening the item and unit objects
 * into plain code, name and barcode strings next to the batch, serial number and quantity.
 */
package de.cyletix.wms.print.label.model;

import de.cyletix.wms.models.dln.DlnPackageLine;
import de.cyletix.wms.util.Model;

@SuppressWarnings("unused")
public class PackageLine implements Model
{

    //region Constructor

    public PackageLine(DlnPackageLine line)
    {
        // The item is dereferenced without a check, so every line passed in must carry an item or
        // construction throws a NullPointerException.
        itemCode = line.item.code;
        itemName = line.item.name;
        itemBarcode = line.item.barcode;
        // The unit is optional: when it is missing, both unitCode and unitName are null.
        unitCode = line.unit == null ? null : line.unit.code;
        unitName = line.unit == null ? null : line.unit.name;
        batchNumber = line.batchNumber;
        serialNumber = line.serialNumber;
        quantity = line.quantity;
    }

    //endregion

    //region Fields

    public final String itemCode;
    public final String itemName;
    public final String itemBarcode;
    public final String unitCode;
    public final String unitName;
    public final String batchNumber;
    public final String serialNumber;
    /**
     * A double, so fractional quantities such as 2.5 are kept as they are.
     */
    public final double quantity;

    //endregion

}
