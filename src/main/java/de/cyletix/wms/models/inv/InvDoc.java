/*
 * An invoice header that reuses the RdrDoc structure unchanged. It passes all header data to the
 * parent, adds a final paid flag, and overrides the backend identifiers with object id 13, table
 * OINV, entity Invoices and type key "inv".
 */
package de.cyletix.wms.models.inv;

import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.rdr.RdrDoc;

import java.util.Date;

public class InvDoc extends RdrDoc {
    /**
     * Final and set only in the constructor, so the paid state of an instance never changes.
     */
    public final boolean paid;

    public InvDoc(int docId, String docNum, String reference, Date date, Date deliveryDate, String comments, String customerRef, BusinessPartner partner, Address deliveryAddress, String deliveryComments, boolean paid) {
        super(docId, docNum, reference, date, deliveryDate, comments, customerRef, partner, deliveryAddress, deliveryComments);
        this.paid = paid;
    }

    @Override
    public int sapObjId() {
        return 13;
    }

    @Override
    public String sapTableName() {
        return "OINV";
    }

    @Override
    protected String slApiName() {
        return "Invoices";
    }

    @Override
    public String type() {
        return "inv";
    }
}
