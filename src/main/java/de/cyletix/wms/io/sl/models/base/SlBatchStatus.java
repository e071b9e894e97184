package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.util.Util;

/// SAP Batch Status. Determines whether a requested batch is usable in SAP.
public enum SlBatchStatus
{
    /// Default status
    bdsStatus_Released,
    /// Not accessible to inventory postings.
    bdsStatus_NotAccessible,
    /// When batch is locked, not accessible to sales and inventory postings.
    bdsStatus_Locked;

    /// Translates SAP batch status to cobi status.
    public Batch.Status get()
    {
        switch (this) {
            case bdsStatus_Released:
                return Batch.Status.Released;
            case bdsStatus_NotAccessible:
                return Batch.Status.NotAccessible;
            case bdsStatus_Locked:
                return Batch.Status.Locked;
            // Not reached by the three constants above. A constant added without a case reports an
            // error and falls back to Locked, the most restrictive status.
            default:
                Util.error("Unrecognized batch status: " + this);
                return Batch.Status.Locked;
        }
    }
}
