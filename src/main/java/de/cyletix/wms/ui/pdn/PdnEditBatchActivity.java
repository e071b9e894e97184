/*
 * Batch editor for PDN lines that only creates new batches. After the base validation passes,
 * items that need a uniquified batch number must also have a production date and a supplier code.
 */
package de.cyletix.wms.ui.pdn;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.generic.EditBatchActivity;
import de.cyletix.wms.ui.util.Alert;

public class PdnEditBatchActivity extends EditBatchActivity<EditBatchActivity.State> {

    @Override
    protected Class<?> getAddLocationsActivity() {
        return PdnLocationsActivity.class;
    }

    @Override
    protected boolean useExistingBatches() {
        return false;
    }

    @Override
    protected void updateBatch(EditBatchActivity.EditHandler handler) {
        // Wraps the caller's handler so the base check runs first. Every branch calls editFinished
        // exactly once, and each false result after the base check is preceded by an alert.
        super.updateBatch(success -> {
            if (!success) {
                handler.editFinished(false);
            } else if (state.batch.item.needsUniquifiedBatchNumber()) {
                if (state.batch.productionDate == null) {
                    Alert.show(this, R.string.error_input_production_date);
                    handler.editFinished(false);
                } else if (state.batch.supplierCode == null) {
                    Alert.show(this, R.string.error_input_business_partner);
                    handler.editFinished(false);
                } else {
                    handler.editFinished(true);
                }
            } else {
                handler.editFinished(true);
            }
        });
    }

}
