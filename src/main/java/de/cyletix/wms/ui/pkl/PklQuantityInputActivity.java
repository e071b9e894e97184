/*
 * Quantity entry for a picking line, booked as a stock exit against existing items. Under the EURO
 * profile, a batch-managed line fetches the warehouse's batch stock in the background once the
 * base screen is set up, and fills the batch field with the batch that expires first. Under POOL
 * the location fields are locked.
 */
package de.cyletix.wms.ui.pkl;

import android.view.View;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.QuantityInputActivity;

public class PklQuantityInputActivity extends QuantityInputActivity<PklLine> {

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // The lookup runs only for batch-managed lines under EURO. The progress dialog shown here
        // is dismissed in both the success and the error callback.
        if (Profile.prof == Profile.EURO && ((PklLine) ((QuantityInputActivity.State) state).line).useBatches()) {
            showProgressDialog();

            String itemCode = ((PklLine) ((QuantityInputActivity.State) state).line).item.code;
            Warehouse warehouse = ((PklLine) ((QuantityInputActivity.State) state).line).warehouse;

            // preselect the batch that expires first
            B1IO.in().getBatchStock(itemCode, warehouse, batches -> {
                dismissProgressDialog();
                // If no earliest batch is found (null), the batch field is left as it was and the
                // user enters the batch by hand.
                Batch earliest = BatchStock.findEarliestExpiry(batches);
                if (earliest != null) {
                    views.batchNumberEditText.setText(earliest.batchNumber);
                }
            }, this::dismissProgressDialog);
        }

        // Under POOL the location comes only from the line: the code field is disabled and the
        // picker button is hidden.
        if (Profile.prof == Profile.POOL) {
            views.locationCodeEditText.setEnabled(false);
            views.locationButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

    @Override
    protected boolean useExistingItems() {
        return true;
    }

}
