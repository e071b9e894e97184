package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

/// Object to receive barcodes of items that are translated from SAP.
public class SlBarcode implements Model
{
    /// Entry of the unit of measure.
    public int UoMEntry;

    /// The barcode can be entered manually or scanned by a barcode reader.
    public String Barcode;

    /// Code of the item to which the barcode is assigned.
    public String ItemNo;

    /// Text or description of the barcode.
    public String FreeText;
}
