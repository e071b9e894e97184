/*
 * Quantity input for IGN lines, booked as Entry and never offering existing items. For COATING
 * powder items the batch number field is hidden and filled with fixed text, because
 * IgnLinesActivity generates their batches afterwards.
 */
package de.cyletix.wms.ui.ign;

import android.view.View;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.QuantityInputActivity;
import de.cyletix.wms.util.intents.IntentDecoder;

public class IgnQuantityInputActivity extends QuantityInputActivity<IgnLine> {
	@Override
	protected TransactionType getTransactionType() {
		return TransactionType.Entry;
	}

	@Override
	protected void onFirstCreate(IntentDecoder i) {
		super.onFirstCreate(i);

		if (Profile.prof == Profile.COATING && generateCoatingBatches()) {
			if (state.line.item.isCoatingPowder) {
				views.batchNumberLayout.setVisibility(View.GONE);
				views.batchNumberEditText.setText("dummy");
			}
		}
	}

	@Override
	protected boolean unitPriceInputEnabled(IgnLine line) {
		// Unit price entry requires the ACRE profile, the acreIgnUnitPrice option and a line
		// without a base line.
		return Profile.prof == Profile.ACRE
				&& Options.opts.acreIgnUnitPrice
				&& line.baseLine == null;
	}

	@Override
	protected boolean acreCostCentersEnabled() {
		return true;
	}

	protected boolean generateCoatingBatches() {
		return true;
	}

	@Override
	protected boolean useExistingItems() {
		return false;
	}
}
