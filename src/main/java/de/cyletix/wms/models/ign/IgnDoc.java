/*
 * Binds this Document subtype to object id 59, table OIGN, API entity InventoryGenEntries and type
 * key "ign", and adds one optional document reference.
 */
package de.cyletix.wms.models.ign;

import de.cyletix.wms.models.base.Document;

public class IgnDoc extends Document {
    /**
     * A boxed Integer, so it stays null until a document id is assigned.
     */
    public Integer carbonRdrDocId;

    @Override
    public int sapObjId() {
        return 59;
    }

    @Override
    public String sapTableName() {
        return "OIGN";
    }

    @Override
    protected String slApiName() { return "InventoryGenEntries"; }

    @Override
    public String type() {
        return "ign";
    }
}
