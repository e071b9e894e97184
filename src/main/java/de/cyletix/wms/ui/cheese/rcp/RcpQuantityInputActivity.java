/*
 * Batch entry screen for one RcpLine, opened from RcpLinesActivity with the line under "line". It
 * prefills the quantity and a batch number, which comes from the line's batch or, when that batch
 * has no number, from lastUsedBatch. The last-batch button and GS1 scans refill the fields, and
 * the transaction type reported is Exit.
 */
package de.cyletix.wms.ui.cheese.rcp;

import android.view.View;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.cheese.rcp.RcpLine;
import de.cyletix.wms.ui.generic.QuantityInputActivity;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;

public class RcpQuantityInputActivity extends QuantityInputActivity<RcpLine> {

	@Override
	protected void onCreate(IntentDecoder intent) {
		super.onCreate(intent);
		views.batchNumberButton.setVisibility(View.VISIBLE);
		views.lastBatchButton.setVisibility(View.VISIBLE);
		views.batchDatesLayout.setVisibility(View.GONE);
		views.cheeseSupplierCodeInputLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onFirstCreate(IntentDecoder intent) {
		super.onFirstCreate(intent);

		RcpLine line = intent.getModel("line");

		// quantity
		views.quantityEditText.setText(NF.format(line.getQuantity()));
		Batch batch = line.getBatch();
		// The line's batches are cleared after the current batch has been read into batch, so its
		// number survives only in the edit text.
		line.batches.clear();
		if (batch == null || batch.batchNumber == null || batch.batchNumber.isEmpty()) {
			batch = line.lastUsedBatch;
		}
		if (batch != null) {
			views.batchNumberEditText.setText(batch.batchNumber);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		views.batchNumberEditText.requestFocus();
	}

	@Override
	protected TransactionType getTransactionType() {
		return TransactionType.Exit;
	}

	@Override
	protected boolean useExistingItems() {
		// items 5001 and 5002 and lines with fake batches do not use existing items
		return state != null && state.line != null && state.line.item != null && !state.line.item.code.equals("5001") && !state.line.item.code.equals("5002") && !state.line.fakeRcpBatches();
	}

	@Override
	public void onClickLastBatchButton(View view) {
		if (state.line.lastUsedBatch != null) {
			Batch batch = state.line.lastUsedBatch;
			views.batchNumberEditText.setText(batch.batchNumber);
			// The production date is written only when present, while the supplier code is set
			// even when it is null.
			if (state.line.lastUsedBatch.productionDate != null) {
				views.productionDateEditText.setText(DF.format(batch.productionDate));
			}
			views.cheeseSupplierCodeEditText.setText(batch.supplierCode);
		}
	}

	@Override
	public void handleGS1(GS1 data) {
		String batchNumber = data.getBatchNumber();
		// A scan replaces only the batch number; the quantity and other fields keep what was
		// typed.
		views.batchNumberEditText.setText(batchNumber);
	}

}
