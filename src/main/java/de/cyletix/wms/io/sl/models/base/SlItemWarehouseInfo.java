/*
 * Stock of an item per warehouse: in stock, ordered and committed amounts, warehouse code and a
 * nullable default bin entry.
 */
package de.cyletix.wms.io.sl.models.base;

import de.cyletix.wms.util.Model;

import java.util.List;

public class SlItemWarehouseInfo implements Model
{
    public List<Entry> ItemWarehouseInfoCollection;

    public static class Entry
    {
        public String ItemCode;
        public double InStock;
        public double Ordered;
        public double Committed;
        public String WarehouseCode;
        public Integer DefaultBin;
    }
}
