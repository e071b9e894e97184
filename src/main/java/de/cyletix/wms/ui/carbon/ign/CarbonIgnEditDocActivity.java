/*
 * Creates the IgnDoc as the parent editor does, then links it to the RdrDoc received under RDR_DOC
 * by copying that document's docId into carbonRdrDocId.
 */
package de.cyletix.wms.ui.carbon.ign;

import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.ui.ign.IgnEditDocActivity;

public class CarbonIgnEditDocActivity extends IgnEditDocActivity {

    public static final String RDR_DOC = "rdr doc";

    @Override
    protected IgnDoc createDocument() {
        IgnDoc doc = super.createDocument();
        doc.carbonRdrDocId = ((RdrDoc) intentDecoder().getModel(RDR_DOC)).docId;
        return doc;
    }
}
