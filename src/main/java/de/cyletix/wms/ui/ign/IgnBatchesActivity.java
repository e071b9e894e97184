/*
 * Configures the generic line batch screen for IGN: batches are entered as new ones rather than
 * picked from stock, booked as an Entry transaction, with the location and edit screens from this
 * package.
 */
package de.cyletix.wms.ui.ign;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.ui.generic.LineBatchesActivity;

public class IgnBatchesActivity extends LineBatchesActivity<LineBatchesActivity.State> {
    @Override
    protected boolean useExistingBatches() {
        return false;
    }

    @Override
    protected Class<?> getAddLocationsActivity() {
        return IgnLocationsActivity.class;
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Entry;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return IgnEditBatchActivity.class;
    }
}
