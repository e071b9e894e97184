/*
 * Batch selection for a delivery line, set up as an exit transaction that uses existing batches
 * only. Batches are edited in DlnEditBatchActivity and locations added through
 * DlnLocationsActivity. When direct packaging is on, the header frame and top button are hidden
 * and firstActiveEditText returns null instead of the base choice.
 */
package de.cyletix.wms.ui.dln;

import android.view.View;
import android.widget.EditText;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.ui.generic.LineBatchesActivity;
import de.cyletix.wms.util.intents.IntentDecoder;

public class DlnBatchesActivity extends LineBatchesActivity<LineBatchesActivity.State> {
    @Override
    protected void onCreate(IntentDecoder d) {
        super.onCreate(d);
        if (Options.opts.dlnPackagingDirect) {
            views.headerFrame.setVisibility(View.GONE);
            views.topButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected EditText firstActiveEditText() {
        return (Options.opts.dlnPackagingDirect) ? null : super.firstActiveEditText();
    }

    @Override
    protected Class<?> getAddLocationsActivity() {
        return DlnLocationsActivity.class;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return DlnEditBatchActivity.class;
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

    @Override
    protected boolean useExistingBatches() {
        return true;
    }
}
