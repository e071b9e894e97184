/*
 * Document model for pdn documents that adds a temperature reading to the fields of Document and
 * hands it to writableNodes under the key "temperature". The one-argument constructor sets only
 * the business partner and leaves every other field at its default. The full constructor fills the
 * header from the given values and resets the temperature to 0.
 */
package de.cyletix.wms.models.pdn;

import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.util.Util;

import java.util.Date;

public class PdnDoc extends Document {
    public double cheeseTemp;

    public PdnDoc(BusinessPartner businessPartner) {
        this.businessPartner = businessPartner;
    }

    public PdnDoc(int docId, String number, String foreignDocNum, Date date, Date dueDate, String comments, String reference, BusinessPartner businessPartner) {
        this.docId = docId;
        this.docNum = Util.notNull(number, "");
        this.foreignDocNum = foreignDocNum;
        this.date = date;
        this.dueDate = dueDate;
        this.comments = comments;
        this.reference = reference;
        this.businessPartner = businessPartner;
        this.cheeseTemp = 0.0D;
    }

    @Override
    public Object[][] writableNodes() {
        Object[][] nodes = super.writableNodes();
        // Appends one pair after the parent's node pairs, so the base nodes keep their order and
        // the temperature comes last.
        return Util.arrayConcat(Object[].class, nodes,
                new Object[][]{
                        {"temperature", cheeseTemp},
                });
    }

    @Override
    public int sapObjId() {
        return 20;
    }

    @Override
    public String sapTableName() {
        return "OPDN";
    }

    @Override
    protected String slApiName() { return "PurchaseDeliveryNotes"; }

    @Override
    public String type() {
        return "pdn";
    }
}
