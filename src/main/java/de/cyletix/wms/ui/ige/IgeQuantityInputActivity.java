/*
 * Configures the generic quantity input for an IGE line as an exit transaction over existing
 * items, with ACRE cost centers enabled. Under the COATING profile a batch number triggers
 * automatic filling of quantity and location for that batch in CoatingWarehouse. The batch number
 * can come from the intent key "batch number" or from a scanned GS1 code.
 */
package de.cyletix.wms.ui.ige;

import android.widget.EditText;

import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.QuantityInputActivity;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;

/**
 * Enter batch and bin locations for a single IGE line.
 */
public class IgeQuantityInputActivity extends QuantityInputActivity<IgeLine> {

    /**
     * Warehouse code used for every COATING auto-fill, both from the intent and from GS1 scans.
     */
    private static final String CoatingWarehouse = "03";

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Exit;
    }

    @Override
    protected boolean useExistingItems() {
        return true;
    }

    @Override
    protected EditText firstActiveEditText() {
        // For COATING, any non-null intent batch number, even an empty one, leaves no edit text as
        // first active. onFirstCreate auto-fills only for a non-empty number, so an empty string
        // gets neither focus nor fill.
        if (Profile.prof == Profile.COATING) {
            String batchCode = intentDecoder().getString("batch number");
            if (batchCode != null) {
                return null;
            }
        }
        return super.firstActiveEditText();
    }

    @Override
    protected boolean acreCostCentersEnabled() {
        return true;
    }

    @Override
    protected void onFirstCreate(IntentDecoder id) {
        super.onFirstCreate(id);
        if (Profile.prof == Profile.COATING) {
            String intentBatchNumber = id.getString("batch number");
            if (Str.nonempty(intentBatchNumber)) {
                autoFillQtyAndLocForBatch(intentBatchNumber, CoatingWarehouse, null);
            }
        }
    }

    /**
     * Here the batch, quantity and warehouse and location are filled in automatically.
     */
    @Override
    public void handleGS1(GS1 gs1) {
        // The base GS1 handling runs before the COATING auto-fill, so the auto-fill is applied
        // after whatever the base sets.
        super.handleGS1(gs1);
        if (Profile.prof == Profile.COATING) {
            String batchNumber = gs1.getBatchNumber();
            if (Str.nonempty(batchNumber)) {
                autoFillQtyAndLocForBatch(batchNumber, CoatingWarehouse, null);
            }
        }
    }

}
