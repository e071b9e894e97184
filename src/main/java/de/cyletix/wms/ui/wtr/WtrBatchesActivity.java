/*
 * Batch selection for stock transfer lines: batches come from existing ones under the InternalExit
 * transaction type, are edited in WtrEditBatchActivity, and get locations through
 * WtrLocationsActivity.
 */
package de.cyletix.wms.ui.wtr;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineBatchesActivity;

public class WtrBatchesActivity
    extends LineBatchesActivity<LineBatchesActivity.State> {

    @Override
    protected Class<?> getAddLocationsActivity() {
        return WtrLocationsActivity.class;
    }

    @Override protected Class<?> getListItemEditorActivityClass() {
        return WtrEditBatchActivity.class;
    }

    @Override protected TransactionType getTransactionType() { return TransactionType.InternalExit; }

    @Override protected boolean useExistingBatches() { return true; }
}
