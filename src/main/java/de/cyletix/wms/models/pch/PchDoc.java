/*
 * Document model that keeps every field and constructor rule of PorDoc and overrides only the four
 * identifiers used toward the backend: object id 18, table "OPCH", endpoint name
 * "PurchaseInvoices" and type key "pch".
 */
package de.cyletix.wms.models.pch;

import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.por.PorDoc;

import java.util.Date;

public class PchDoc extends PorDoc {
    public PchDoc(int docId, String docNum, String foreignDocNum, Date dueDate, String comments, String reference, BusinessPartner businessPartner) {
        super(docId, docNum, foreignDocNum, dueDate, comments, reference, businessPartner);
    }

    @Override
    public int sapObjId() {
        return 18;
    }

    @Override
    public String sapTableName() {
        return "OPCH";
    }

    @Override
    protected String slApiName() { return "PurchaseInvoices"; }

    @Override
    public String type() {
        return "pch";
    }
}
