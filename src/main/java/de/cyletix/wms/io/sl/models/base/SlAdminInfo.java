package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

/// Information about the company
public class SlAdminInfo extends SlResponseBody
{
    /// Extended admin information.
    public Extension ExtendedAdminInfo;

    /// Number of decimal places used for quantities.
    public int AccuracyofQuantities;

    /// Default warehouse.
    public String DefaultWarehouse;

    /**
     * Nested object, so ExtendedAdminInfo can be null while the primitive AccuracyofQuantities
     * defaults to 0.
     */
    public static class Extension implements Model
    {
        /// The GLN (global location number) of the company.
        public String GlobalLocationNumber;
    }
}
