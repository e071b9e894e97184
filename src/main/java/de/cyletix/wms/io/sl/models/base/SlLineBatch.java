/*
 * Holds one batch assignment on a document line; the Batch constructor fills it for output, while
 * the empty constructor leaves every field null for filling from received data.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.Util;

import java.util.Date;

public class SlLineBatch implements Model {
    public Integer BaseLineNumber;
    public String BatchNumber;
    public Double Quantity;
    public Date ManufacturingDate;
    public Date ExpiryDate;
    public String ManufacturerSerialNumber;
    public String InternalSerialNumber;
    public String Notes;

    public String BatchNumberProperty;

    /**
     * Picks between BatchNumber and BatchNumberProperty through Util.ifNull, so callers read one
     * number whichever of the two fields the data filled.
     */
    public String BatchNumber() {
        return Util.ifNull(BatchNumber, BatchNumberProperty);
    }

    public SlLineBatch() { }

    public SlLineBatch(Batch batch) {
        BatchNumber = batch.batchNumber;
        // Quantity comes from the stock quantity assigned to this batch rather than from a stored
        // batch field.
        Quantity = batch.getAssignedStockQuantity();
        ManufacturingDate = batch.productionDate;
        ExpiryDate = batch.expiryDate;
        ManufacturerSerialNumber = batch.attr1;
        InternalSerialNumber = batch.attr2;
        Notes = batch.details;
    }
}
