/*
 * Binds this Document subtype to fixed backend identifiers: object id 60, table OIGE, API entity
 * InventoryGenExits and the type key "ige".
 */
package de.cyletix.wms.models.ige;

import de.cyletix.wms.models.base.Document;

public class IgeDoc extends Document {
    @Override
    public int sapObjId() {
        return 60;
    }

    @Override
    public String sapTableName() {
        return "OIGE";
    }

    @Override
    protected String slApiName() { return "InventoryGenExits"; }

    @Override
    public String type() {
        return "ige";
    }
}
