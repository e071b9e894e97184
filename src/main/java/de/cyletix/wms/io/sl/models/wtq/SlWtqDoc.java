/*
 * Document header with entry, number, partner code and name, due date, comments and source and
 * target warehouses; the WithLines subtype adds a StockTransferLines list.
 */
package de.cyletix.wms.io.sl.models.wtq;

import de.cyletix.wms.util.Model;

import java.util.Date;
import java.util.List;

public class SlWtqDoc implements Model {

    public int DocEntry;
    public String DocNum;
    public String CardCode;
    public String CardName;
    public Date DueDate;
    public String Comments;
    public String FromWarehouse;
    public String ToWarehouse;

    public static class WithLines extends SlWtqDoc {
        public List<SlWtqLine> StockTransferLines;
    }

}
