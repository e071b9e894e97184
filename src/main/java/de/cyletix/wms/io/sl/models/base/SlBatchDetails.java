package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.Date;

/// Object to receive BatchNumberDetails that are translated from SAP.
public class SlBatchDetails implements Model
{
    /// Internal ID for this item
    public int SystemNumber;

    /// Code of the batch.
    public String Batch;

    /// Additional details about the batch.
    public String Details;

    /// Additional attribute of the batch.
    public String BatchAttribute1;

    /// Additional attribute of the batch.
    public String BatchAttribute2;

    /// Date of manufacture.
    public Date ManufacturingDate;

    /// Expiration date.
    public Date ExpirationDate;

    /// Batch Status. Determines whether a requested batch is usable in SAP.
    public SlBatchStatus Status;

    /// Code of item in which this batch is managed in stock.
    public String ItemCode;

    /// Internal document entry.
    public int DocEntry;
}
