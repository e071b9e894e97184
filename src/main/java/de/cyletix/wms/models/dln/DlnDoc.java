/*
 * A delivery document built on Document that owns a packing slip, created new for each instance.
 * It writes the slip's packages alongside the base document nodes. The second constructor fills
 * the inherited header fields from loaded values.
 */
package de.cyletix.wms.models.dln;

import de.cyletix.wms.io.util.B1WritableList;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.util.Util;

import java.util.Date;

public class DlnDoc extends Document {

    public DlnPackingSlip packingSlip = new DlnPackingSlip();

    public DlnDoc() {
    }

    public DlnDoc(int docId, String docNum, String foreignDocNum, Date date, Date duoDate, String comment, String transportVehicle, BusinessPartner businessPartner) {
        this.docId = docId;
        // docNum is passed through Util.notNull before it is stored. transportVehicle is kept in
        // the inherited reference field and comment in comments.
        this.docNum = Util.notNull(docNum, "");
        this.foreignDocNum = foreignDocNum;
        this.date = date;
        this.dueDate = duoDate;
        this.comments = comment;
        this.reference = transportVehicle;
        this.businessPartner = businessPartner;
    }

    @Override
    public Object[][] writableNodes() {
        // Each package becomes a package element inside a packages node, written after the base
        // nodes.
        return Util.arrayConcat(
                Object[].class,
                super.writableNodes(),
                new Object[][]{
                        {"packages", new B1WritableList("package", packingSlip.packages)},
                }
        );
    }

    @Override
    public int sapObjId() {
        return 15;
    }

    @Override
    public String type() {
        return "dln";
    }

    @Override
    public String sapTableName() {
        return "ODLN";
    }

    @Override
    protected String slApiName() {
        return "DeliveryNotes";
    }
}
