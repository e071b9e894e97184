/*
 * An IttDoc of type rcp that adds a clock time and writes two extra nodes after the base ones.
 */
package de.cyletix.wms.models.cheese.rcp;

import de.cyletix.wms.models.itt.IttDoc;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Util;

import java.util.Date;

public class RcpDoc extends IttDoc {
    public Date time;

    protected RcpDoc() {
    }

    public RcpDoc(IttDoc doc) {
        // Only code, name and quantity are passed on from the given document; time is left null.
        super(doc.code, doc.name, doc.quantity);
    }

    public RcpDoc(int docId, String code, String name, double quantity, Date date, Date time) {
        super(code, name, quantity);
        this.docId = docId;
        this.date = date;
        this.time = time;
    }

    @Override
    public int sapObjId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String type() {
        return "rcp";
    }

    @Override
    public String sapTableName() {
        return "@CMP_ORCP";
    }

    @Override
    public Object[][] writableNodes() {
        // time is formatted through DF.formatTime, and bookIGE is always written as true.
        return Util.arrayConcat(Object[].class, super.writableNodes(), new Object[][]{
                {"time", DF.formatTime(time)},
                {"bookIGE", true},
        });
    }
}
