/*
 * Batch picker for a production order line that reuses IgnBatchesActivity. It loads the batch
 * choices for the WorDoc passed in the intent, turns off the over-quantity check and uses existing
 * batches only for return lines. onCreate must run before getBatchSelection so that worDoc is set.
 */
package de.cyletix.wms.ui.ipn;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.ui.ign.IgnBatchesActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.List;

public class IpnBatchesActivity extends IgnBatchesActivity {

	/**
	 * Intent keys that IpnLinesActivity fills in fillBatchesActivityIntent.
	 */
	public static final String WOR_DOC = "wor doc";
	public static final String IS_RETURN = "is return";

	private WorDoc worDoc;
	private boolean isReturn;

	@Override
	protected void onCreate(IntentDecoder in) {
		super.onCreate(in);

		worDoc = in.getModel(WOR_DOC);
		// If the flag is missing it defaults to false, so existing batches are not used.
		isReturn = in.getBoolean(IS_RETURN, false);
	}

	@Override
	protected void getBatchSelection(ResultHandler<List<BatchStock>> rh, ExceptionHandler eh) {
		B1IO.in().getIgeBatchesForWorDoc(worDoc, rh, eh);
	}

	@Override
	protected boolean checkOverQuantity() {
		// Returning false turns off the parent's over-quantity check for every line.
		return false;
	}

	@Override
	protected boolean useExistingBatches() {
		return isReturn;
	}
}
