/*
 * Document model for por documents; the full constructor copies the given header fields, and the
 * empty one leaves them at Document's defaults. The overrides supply the backend identifiers,
 * object id 22, table "OPOR", endpoint "PurchaseOrders" and type key "por", which subclasses such
 * as PchDoc replace.
 */
package de.cyletix.wms.models.por;

import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.util.Util;

import java.util.Date;

public class PorDoc extends Document {
    public PorDoc(int docId, String number, String foreignDocNum, Date dueDate, String comments, String reference, BusinessPartner businessPartner) {
        this.docId = docId;
        this.docNum = Util.notNull(number, "");
        this.foreignDocNum = foreignDocNum;
        this.dueDate = dueDate;
        this.comments = comments;
        this.reference = reference;
        this.businessPartner = businessPartner;
    }

    public PorDoc() {
    }

    @Override
    public int sapObjId() {
        return 22;
    }

    @Override
    public String sapTableName() {
        return "OPOR";
    }

    @Override
    protected String slApiName() { return "PurchaseOrders"; }

    @Override
    public String type() {
        return "por";
    }
}
