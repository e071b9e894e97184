/*
 * Shows the inherited base-document list with the top button hidden. A tapped RdrDoc opens
 * CarbonIgnLinesActivity with that document passed under its RDR_DOC key.
 */
package de.cyletix.wms.ui.carbon.ign;

import android.view.View;

import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.ui.dln.DlnBaseDocsActivity;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

public class CarbonIgnBaseDocsActivity extends DlnBaseDocsActivity {

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);
        views.topButton.setVisibility(View.GONE);
    }

    @Override
    protected void onItemClick(int position, View view, int id, RdrDoc doc) {
        startActivity(new IntentEncoder(this, CarbonIgnLinesActivity.class)
                .put(CarbonIgnLinesActivity.RDR_DOC, doc)
                .finish());
    }

    /**
     * Deliberately empty, so a long press on a document has no effect here.
     */
    @Override
    protected void onItemLongClick(int position, View view, int id, RdrDoc baseDoc) {
    }
}
