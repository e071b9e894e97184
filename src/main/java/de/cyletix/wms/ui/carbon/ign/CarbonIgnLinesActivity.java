/*
 * Shows the inherited IGN lines but sends document editing to CarbonIgnEditDocActivity. It
 * forwards the RdrDoc it received under RDR_DOC into the editor's intent so the created document
 * can reference it.
 */
package de.cyletix.wms.ui.carbon.ign;

import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.ui.ign.IgnLinesActivity;
import de.cyletix.wms.util.intents.IntentEncoder;

public class CarbonIgnLinesActivity extends IgnLinesActivity<IgnLinesActivity.State> {

    public static final String RDR_DOC = "rdr doc";

    @Override
    protected Class<?> getDocEditorActivityClass() {
        return CarbonIgnEditDocActivity.class;
    }

    @Override
    protected void fillDocEditorIntent(IntentEncoder intentEncoder) {
        super.fillDocEditorIntent(intentEncoder);
        // Without this the editor's createDocument would find no RdrDoc under RDR_DOC; both
        // activities use the same key string.
        intentEncoder.put(RDR_DOC, (RdrDoc) intentDecoder().getModel(RDR_DOC));
    }
}
