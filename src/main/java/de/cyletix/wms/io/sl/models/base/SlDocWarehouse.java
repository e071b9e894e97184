package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

/// Object to communicate with SAP Service Layer about the warehouse user field of a document.
/// It contains a DocEntry field to identify the document.
public class SlDocWarehouse implements Model
{
    /// Entry of the document
    public int DocEntry;

    /// Name of Warehouse
    public String U_CWMS_Warehouse;
}
