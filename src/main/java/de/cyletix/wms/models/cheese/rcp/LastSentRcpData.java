/*
 * Pairs an RcpDoc with its lines as they were last sent; both references are stored as given,
 * without copying.
 */
package de.cyletix.wms.models.cheese.rcp;

import de.cyletix.wms.util.Model;

import java.util.ArrayList;

public class LastSentRcpData implements Model {
    public final RcpDoc rcpDoc;
    public final ArrayList<RcpLine> rcpLines;

    public LastSentRcpData(RcpDoc rcpDoc, ArrayList<RcpLine> rcpLines) {
        this.rcpDoc = rcpDoc;
        this.rcpLines = rcpLines;
    }
}
