/*
 * Holds a price list's number and its name.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

public class SlPriceList implements Model {
    public int PriceListNo;
    public String PriceListName;
}
