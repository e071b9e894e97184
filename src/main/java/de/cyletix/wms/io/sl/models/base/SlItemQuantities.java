/*
 * Stock figures for one item: on stock, ordered by customers and ordered from vendors.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlItemQuantities implements Model
{
    public String ItemCode;

    public double QuantityOnStock;
    public double QuantityOrderedByCustomers;
    public double QuantityOrderedFromVendors;
}
