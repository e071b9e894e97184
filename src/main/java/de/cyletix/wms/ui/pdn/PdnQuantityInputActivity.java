/*
 * Quantity input for one PdnLine with TransactionType.Entry, which changes the generic
 * QuantityInputActivity by Profile. HSB adds a label-check spinner whose choice is stored in
 * state.line.hsbLabelCheck and must be set before tryFinish passes. KLEIN fixes the warehouse and
 * location. COATING fixes the warehouse and hides the batch number for coating powder. ACRE can
 * replace the batch inputs with a spinner of short codes loaded for the item, and CHEESE requires
 * an expiry date on batch-managed lines.
 */
package de.cyletix.wms.ui.pdn;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.pdn.PdnLine;
import de.cyletix.wms.models.por.AcreShortCode;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.QuantityInputActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.Arrays;
import java.util.List;

public class PdnQuantityInputActivity extends QuantityInputActivity<PdnLine> {

    @Override
    protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        if (Profile.prof == Profile.HSB) {
            views.hsbLabelCheckTextView.setVisibility(View.VISIBLE);
            views.hsbLabelCheckSpinner.setVisibility(View.VISIBLE);

            // The values 0, 1 and 2 map to null, true and false; 0 is the entry shown while
            // nothing has been chosen.
            views.hsbLabelCheckSpinner.setItems(Arrays.asList(0, 1, 2));

            views.hsbLabelCheckSpinner.setStringifier(not -> {
                switch (not) {
                    case 0: return "(bitte auswählen)";
                    case 1: return "Ja";
                    case 2: return "Nein";
                    // Unreachable while the items are only 0, 1 and 2.
                    default: throw new IllegalStateException();
                }
            });

            views.hsbLabelCheckSpinner.setOnItemSelectedListener(not -> {
                switch (not) {
                    case 0: state.line.hsbLabelCheck = null; break;
                    case 1: state.line.hsbLabelCheck = true; break;
                    case 2: state.line.hsbLabelCheck = false; break;
                    default: throw new IllegalStateException();
                }
            });
        }

        if (Profile.prof == Profile.KLEIN) {
            // The location field is locked for KLEIN; afterChangeWarehouse fills it with a fixed
            // code instead.
            views.locationCodeEditText.setEnabled(false);
            views.locationButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.Entry;
    }

    @Override
    protected void handleWarehouses(List<Warehouse> warehouses) {
        // The fixed warehouse is set on the line before the generic handling of the loaded list.
        if (Profile.prof == Profile.COATING)
            state.line.warehouse = B1IO.in().getWarehouse(CoatingPdnWarehouse);
        if (Profile.prof == Profile.KLEIN)
            state.line.warehouse = B1IO.in().getWarehouse(KleinPdnWarehouse);

        super.handleWarehouses(warehouses);
    }

    @Override
    protected void onFirstCreate(IntentDecoder decoder) {
        super.onFirstCreate(decoder);

        // The batch number is hidden and prefilled, because PdnLinesActivity replaces the batches
        // of such lines with Coating.generateCoatingBatches.
        if (Profile.prof == Profile.COATING && state.line.item.isCoatingPowder) {
            views.batchNumberLayout.setVisibility(View.GONE);
            views.batchNumberEditText.setText("dummy");
        }

        // Preselects the fixed warehouse only once the spinner has items.
        if (Profile.prof == Profile.COATING && views.warehouseSpinner.getItems() != null) {
            Warehouse coatingLoc = B1IO.in().getWarehouse(CoatingPdnWarehouse);
            views.warehouseSpinner.setSelectedItem(coatingLoc);
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // Loaded asynchronously for batch-managed ACRE lines; an empty list keeps the normal batch
        // inputs, and failures go to reportException.
        if (Profile.prof == Profile.ACRE && state.line.useBatches())
            B1IO.in().getAcreShortCodes(state.line.item.code, list -> {
                if (!list.isEmpty())
                    handleAcreShortCodes(list);
            }, this::reportException);

        // Restores a stored choice after the spinner is set up in onCreate: true selects 1, false
        // selects 2.
        if (Profile.prof == Profile.HSB && state.line.hsbLabelCheck != null)
            views.hsbLabelCheckSpinner.setSelection(state.line.hsbLabelCheck ? 1 : 2);
    }

    private void handleAcreShortCodes(List<AcreShortCode> shortCodes) {
        // Hides the manual batch inputs; choosing a short code fills the batch number, first
        // attribute and expiry date, or clears the date if it has none.
        views.batchNumberLayout.setVisibility(View.GONE);
        views.batchDatesLayout.setVisibility(View.GONE);
        views.batchAttr1InputLayout.setVisibility(View.GONE);
        views.batchAttr2InputLayout.setVisibility(View.GONE);
        views.batchDetailsInputLayout.setVisibility(View.GONE);
        views.acreShortCodeTextView.setVisibility(View.VISIBLE);
        views.acreShortCodeSpinner.setVisibility(View.VISIBLE);

        views.acreShortCodeSpinner.setStringifier(code -> code.supplierLot);
        views.acreShortCodeSpinner.setItems(shortCodes);
        views.acreShortCodeSpinner.setOnItemSelectedListener(code -> {
            views.batchNumberEditText.setText(code.shortCode);
            views.batchAttr1EditText.setText(code.supplierLot);
            if (code.expiryDate == null)
                views.expiryDateEditText.setText(null);
            else
                views.expiryDateEditText.setText(DF.format(code.expiryDate));
        });
    }

    @Override
    protected boolean unitPriceInputEnabled(PdnLine line) {
        // Price entry only for ACRE with acrePdnUnitPrice set, and only on lines without a base
        // line.
        return Profile.prof == Profile.ACRE && Options.opts.acrePdnUnitPrice && line.baseLine == null;
    }

    @Override
    protected boolean acreCostCentersEnabled() {
        return true;
    }

    @Override
    protected boolean acreDamageTypesEnabled() {
        return true;
    }

    @Override
    protected void afterChangeWarehouse() {
        super.afterChangeWarehouse();
        // Runs after each warehouse change, so the fixed location code is restored.
        if (Profile.prof == Profile.KLEIN)
            views.locationCodeEditText.setText("100-00-00-00");
    }

    @Override
    protected void getPreferredItemLocation(Warehouse warehouse) {
        // Skipped for KLEIN, so the lookup cannot replace the fixed location code.
        if (Profile.prof == Profile.KLEIN)
            return;

        super.getPreferredItemLocation(warehouse);
    }

    @Override
    protected void tryFinish() {
        // CHEESE and HSB checks run in this order; either one stops with an alert before the
        // generic finish.
        if (Profile.prof == Profile.CHEESE && state.line.useBatches()) {
            if (views.expiryDateEditText.length() == 0) {
                Alert.show(this, R.string.quantity_input_error_expiry);
                return;
            }
        }

        if (Profile.prof == Profile.HSB && state.line.hsbLabelCheck == null) {
            Alert.show(this, "Bitte Etikett überprüfen");
            return;
        }

        super.tryFinish();
    }

    @Override
    protected boolean useExistingItems() {
        return false;
    }

    /**
     * Warehouse codes looked up via B1IO for the COATING and KLEIN profiles.
     */
    private static final String CoatingPdnWarehouse = "02";
    private static final String KleinPdnWarehouse = "100";
}
