/*
 * Batch entry screen for this step that pre-fills the quantity with the open quantity and hides
 * the batch dates. Under the DIAMOND profile it limits the batch number field to decimal number
 * input.
 */
package de.cyletix.wms.ui.ppc.steps;

import android.text.InputType;
import android.view.View;

import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.ige.IgeBatchesActivity;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;

public class PpcIgeBatchesActivity extends IgeBatchesActivity {
	
	@Override
	protected void onCreate(IntentDecoder intentDecoder) {
		super.onCreate(intentDecoder);
		header.quantityEditText.setText(NF.format(openQuantity));
		header.batchDatesLayout.setVisibility(View.GONE);
		if (Profile.prof == Profile.DIAMOND) {
			header.batchNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
	}

}
