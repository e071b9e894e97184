/*
 * Edits the header of an IGN document before booking and adapts the generic editor by profile.
 * onCreate shows the profile-specific widgets and handlePriceLists preselects a price list for
 * ACRE. fillDocumentFields adds the ACRE type only after the generic fields pass. A booked
 * document then opens in IgnBookedDocActivity.
 */
package de.cyletix.wms.ui.ign;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.models.acre.AcreIgnType;
import de.cyletix.wms.models.base.PriceList;
import de.cyletix.wms.models.ign.IgnDoc;
import de.cyletix.wms.models.ign.IgnLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.ui.generic.EditDocActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.List;

public class IgnEditDocActivity extends EditDocActivity<IgnDoc, WorDoc, IgnLine> {
	@Override
	protected void onCreate(IntentDecoder i) {
		super.onCreate(i);

		if (Profile.prof == Profile.CHEESE) {
			setTitle(R.string.ign_title_cheese);
			// For CHEESE, printing is opt-in: the checkbox is shown but starts unchecked.
			views.printCheckBox.setChecked(false);
			views.printCheckBox.setVisibility(View.VISIBLE);
		}

		if (Profile.prof == Profile.ACRE) {
			views.acreIgnTypeTextView.setVisibility(View.VISIBLE);
			views.acreIgnTypeSpinner.setVisibility(View.VISIBLE);
			// The spinner offers every AcreIgnType value, including NOT_SELECTED, which
			// fillDocumentFields rejects.
			views.acreIgnTypeSpinner.setItems(List.of(AcreIgnType.values()));
		}

		views.referenceInputLayout.setVisibility(View.VISIBLE);
	};

	@Override
	protected void handlePriceLists(List<PriceList> priceLists) {
		super.handlePriceLists(priceLists);

		if (Profile.prof == Profile.ACRE && supportsPriceList() ) {
			// Runs after the generic handling has filled the spinner, then selects the price list
			// whose id is -2.
			PriceList preselectedPriceList = Fn.find(priceLists, pl -> pl.id == -2);
			views.priceListSpinner.setSelectedItem(preselectedPriceList);
		}
	};

	@Override
	protected IgnDoc createDocument() {
		return new IgnDoc();
	}

	@Override
	protected Class<?> getBookedDocActivityClass() {
		return IgnBookedDocActivity.class;
	}

	@Override
	protected boolean fillDocumentFields(IgnDoc doc) {
		boolean complete = super.fillDocumentFields(doc);
		// Generic validation runs first, so when it fails the ACRE type check and its alert are
		// skipped.
		if (!complete) return false;

		if (Profile.prof == Profile.ACRE) {
			AcreIgnType acreIgnType = views.acreIgnTypeSpinner.getSelectedItem();

			if (acreIgnType == AcreIgnType.NOT_SELECTED) {
				Alert.show(this, "Please select a transaction type");
				return false;
			}

			// The type is stored by its enum constant name, so renaming a constant changes the
			// value written to the document.
			doc.acreIgnType = acreIgnType.name();
		}

		return true;
	}

	@Override
	protected boolean supportsPriceList() {
		return true;
	}
}
