/*
 * Price entries of an item, each giving price, currency and the number of its price list.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.List;

public class SlItemPrices implements Model
{
    public List<Entry> ItemPrices;

    public static class Entry implements Model
    {
        public String Currency;
        public double Price;
        public int PriceList;

    }

}
