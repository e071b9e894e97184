/*
 * Batch list for a PDN line, working as an Entry transaction that does not offer existing batches.
 * Edits go to PdnEditBatchActivity and location assignment goes to PdnLocationsActivity. Under the
 * CHEESE profile, the expiry date is filled in from the batch number.
 */
package de.cyletix.wms.ui.pdn;

import android.view.View;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.LineBatchesActivity;
import de.cyletix.wms.util.Cheese;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.gs1.GS1;

import java.util.Date;

public class PdnBatchesActivity extends LineBatchesActivity<LineBatchesActivity.State> {

    @Override
    protected Class<?> getAddLocationsActivity() {
        return PdnLocationsActivity.class;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return PdnEditBatchActivity.class;
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Entry;
    }

    @Override
    protected boolean useExistingBatches() {
        return false;
    }

    @Override
    public void onEditTextFocusChange(View view, boolean gainFocus) {
        super.onEditTextFocusChange(view, gainFocus);
        // Only when focus leaves the batch field and the partner code is "80034". super runs
        // first, so its own focus handling is already done.
        if (Profile.prof == Profile.CHEESE && !gainFocus && view == header.batchNumberEditText && businessPartner.code.equals("80034")) {
            readExpiryDateFromBatchNumber();
        }
    }

    @Override
    public void handleGS1(GS1 gs1) {
        super.handleGS1(gs1);
        // A GS1 scan may fill the batch field through super. Here there is no partner check, only
        // a check that the field is not empty.
        if (Profile.prof == Profile.CHEESE && header.batchNumberEditText.length() > 0) {
            readExpiryDateFromBatchNumber();
        }
    }

    private void readExpiryDateFromBatchNumber() {
        Date date = Cheese.expiryDateFromBatchNumber(header.batchNumberEditText.getText().toString());
        // A null result means no date could be derived, and the expiry field keeps its current
        // text.
        if (date != null) {
            header.expiryDateEditText.setText(DF.format(date));
        }
    }

}
