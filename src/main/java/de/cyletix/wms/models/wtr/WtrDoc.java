/*
 * Models a document of type "wtr", supplying fixed identity values to the base Document and
 * carrying one nullable id, ppcDocId.
 */
package de.cyletix.wms.models.wtr;

import de.cyletix.wms.models.base.Document;

public class WtrDoc extends Document {
    public Integer ppcDocId;

    @Override
    public int sapObjId() {
        return 67;
    }

    @Override
    public String sapTableName() {
        return "OWTR";
    }

    @Override
    protected String slApiName() {
        return "StockTransfers";
    }

    @Override
    public String type() {
        return "wtr";
    }
}
