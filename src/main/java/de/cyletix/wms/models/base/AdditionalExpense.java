/*
 * Plain mutable holder of an additional expense's id, price, origin document, line and document
 * ids.
 */
package de.cyletix.wms.models.base;

import de.cyletix.wms.util.Model;

public class AdditionalExpense implements Model {

    public int id;
    public Document originDoc;
    public int lineId;
    public int docId;
    public double price;

}
