/*
 * Models a document of type "wtq" that adds a destination warehouse to the base Document. It
 * answers the base class's identity queries (object id, table name, API name and type key) with
 * fixed values.
 */
package de.cyletix.wms.models.wtq;

import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Warehouse;

import java.util.Date;

public class WtqDoc extends Document {
    public Warehouse warehouseTo;

    public WtqDoc() {
    }

    /**
     * Fills the inherited header fields and warehouseTo straight from the arguments, with no
     * checks, so nulls are stored as given.
     */
    public WtqDoc(int docId, String docNum, Date dueDate, String comments, Warehouse warehouse, Warehouse warehouseTo, BusinessPartner businessPartner) {
        this.docId = docId;
        this.docNum = docNum;
        this.dueDate = dueDate;
        this.comments = comments;
        this.warehouse = warehouse;
        this.warehouseTo = warehouseTo;
        this.businessPartner = businessPartner;
    }

    @Override
    public int sapObjId() {
        return 1250000001;
    }

    @Override
    public String sapTableName() {
        return "OWTQ";
    }

    @Override
    protected String slApiName() {
        return "InventoryTransferRequests";
    }

    @Override
    public String type() {
        return "wtq";
    }
}
