/*
 * Document that holds only StockTransferLines, each reduced to an item code and a nullable
 * quantity.
 */
package de.cyletix.wms.io.sl.models.wtr;

import de.cyletix.wms.util.Model;

import java.util.List;

public class SlWtrDoc implements Model {

    public List<Line> StockTransferLines;

    public static class Line implements Model {
        public String ItemCode;
        public Double Quantity;
    }

}
