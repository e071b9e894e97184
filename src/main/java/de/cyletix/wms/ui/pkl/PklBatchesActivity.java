/*
 * Assigns stock batches to one picking-list line, extending the generic line-batches screen with
 * behaviour that depends on the active profile. Under CHEESE, each added batch is tagged with a
 * selected place and pallet. Both selections are clamped to 1..max+1, and the maxima are
 * recomputed from the listed batches after every add, remove or replace, so the default pallet
 * moves on to the next unused one. A batch larger than one sales pack can be split into per-pallet
 * batches after a yes/no prompt. Under EURO, the first creation prefills the batch number with the
 * earliest-expiring stock batch, and under POOL the location picker is disabled.
 */
package de.cyletix.wms.ui.pkl;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.LineBatchesActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Collection;
import java.util.List;

public class PklBatchesActivity extends LineBatchesActivity<PklBatchesActivity.State> {

    /**
     * Intent keys under which the maxima are passed to PklEditBatchActivity, which declares
     * constants with the same values.
     */
    public static final String MAX_PLACE = "max place";
    public static final String MAX_PALLET = "max pallet";

    /**
     * Saved and restored by the base class; maxPlace and maxPallet are the highest place and
     * pallet among the listed batches, and the selections always lie in 1..max+1.
     */
    static class State extends LineBatchesActivity.State {
        int maxPlace;
        int maxPallet;
        int selectedPlace;
        int selectedPallet;
    }

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    @Override
    protected void onCreate(IntentDecoder i) {
        super.onCreate(i);
        // Place and pallet controls and the order line's cheese allocation text appear only under
        // CHEESE; the cast requires the base line to be an RdrLine under this profile.
        if (Profile.prof == Profile.CHEESE) {
            header.placeAndPalletLayout.setVisibility(View.VISIBLE);
            RdrLine rdrLine = (RdrLine) line.baseLine;
            if (Str.nonempty(rdrLine.cheeseAllocBatch)) {
                header.cheeseAllocBatchesTextView.setVisibility(View.VISIBLE);
                header.cheeseAllocBatchesTextView.setText(rdrLine.cheeseAllocBatch);
            }
        }
        if (Profile.prof == Profile.POOL) {
            header.locationButton.setVisibility(View.GONE);
            header.locationCodeEditText.setEnabled(false);
        }
    }

    @Override
    protected void onFirstCreate(IntentDecoder i) {
        super.onFirstCreate(i);
        if (Profile.prof == Profile.CHEESE) {
            // Both bounds default to 1 when the caller sends none; the pallet selection starts one
            // past the highest, e.g. maxPallet 3 selects pallet 4.
            state.maxPlace = i.getInt(MAX_PLACE, 1);
            state.maxPallet = i.getInt(MAX_PALLET, 1);
            setSelectedPlace(state.maxPlace);
            setSelectedPallet(state.maxPallet + 1);
        }
        if (Profile.prof == Profile.EURO) {
            if (line.useBatches()) {
                showProgressDialog();
                String itemCode = line.item.code;
                // The progress dialog is dismissed on both the success and the error callback, and
                // the batch number is filled only when an earliest-expiry batch is found.
                B1IO.in().getBatchStock(itemCode, line.warehouse, list -> {
                    dismissProgressDialog();
                    Batch earliest = BatchStock.findEarliestExpiry(list);
                    if (earliest != null) {
                        header.batchNumberEditText.setText(earliest.batchNumber);
                    }
                }, this::dismissProgressDialog);
            }
        }
    }

    @Override
    protected void onRestoreState(Bundle b) {
        super.onRestoreState(b);
        if (Profile.prof == Profile.CHEESE) {
            // Re-applying the saved selections rewrites the place and pallet texts and the button
            // enabled states, which are not restored with the state fields.
            setSelectedPlace(state.selectedPlace);
            setSelectedPallet(state.selectedPallet);
        }
    }

    @Override
    protected void setBatchQuantity(Batch batch, double quantity, Unit baseUnit) {
        // The quantity already assigned is converted from the batch's own unit into baseUnit and
        // forced before the base class applies the new quantity, so both are in the same unit.
        batch.setAssignedQuantityForced(Unit.convert(batch.getAssignedQuantity(), batch.unit, baseUnit));
        super.setBatchQuantity(batch, quantity, baseUnit);
    }

    @Override
    protected void prepareView(ListItemView<LineViews, Batch> v) {
        super.prepareView(v);

        LineViews views = v.views;
        Batch b = v.item;
        if (Profile.prof == Profile.CHEESE) {
            views.detailsTextView.setVisibility(View.VISIBLE);
            Util.setTextSize(views.detailsTextView, R.dimen.text_medium);
            views.detailsTextView.setTypeface(null, Typeface.NORMAL);
            views.detailsTextView.setText(getString(R.string.pkl_batches_text_details, b.place, b.pallet));
        }
    }

    @Override
    protected Class<?> getAddLocationsActivity() {
        return PklLocationsActivity.class;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return PklEditBatchActivity.class;
    }

    @Override
    protected void fillListItemActivityIntent(Batch item, IntentEncoder intent) {
        super.fillListItemActivityIntent(item, intent);
        // The edit screen gets the current maxima, so it clamps to the same 1..max+1 range as this
        // screen.
        intent.put(MAX_PLACE, state.maxPlace);
        intent.put(MAX_PALLET, state.maxPallet);
    }

    public void onClickPlaceDecButton(View v) {
        setSelectedPlace(state.selectedPlace - 1);
    }

    public void onClickPlaceIncButton(View v) {
        setSelectedPlace(state.selectedPlace + 1);
    }

    public void onClickPalletDecButton(View v) {
        setSelectedPallet(state.selectedPallet - 1);
    }

    public void onClickPalletIncButton(View v) {
        setSelectedPallet(state.selectedPallet + 1);
    }

    private void setSelectedPlace(int place) {
        // Example: with maxPlace 2, a request of 0 gives 1 and a request of 5 gives 3; allowing
        // one past the highest lets a new place be started.
        state.selectedPlace = Util.limit(1, state.maxPlace + 1, place);
        header.placeTextView.setText(NF.format(state.selectedPlace));
        refreshPlaceButtonsEnabled();
    }

    private void setSelectedPallet(int pallet) {
        state.selectedPallet = Util.limit(1, state.maxPallet + 1, pallet);
        header.palletTextView.setText(NF.format(state.selectedPallet));
        refreshPalletButtonsEnabled();
    }

    private void refreshPlaceButtonsEnabled() {
        // Disabling at the clamp limits keeps a click from asking for a value that would only be
        // clamped back.
        header.placeDecButton.setEnabled(state.selectedPlace > 1);
        header.placeIncButton.setEnabled(state.selectedPlace < state.maxPlace + 1);
    }

    private void refreshPalletButtonsEnabled() {
        header.palletDecButton.setEnabled(state.selectedPallet > 1);
        header.palletIncButton.setEnabled(state.selectedPallet < state.maxPallet + 1);
    }

    @Override
    protected void addBatch(Batch b, Runnable onCancel) {
        if (Profile.prof != Profile.CHEESE) {
            super.addBatch(b, onCancel);
            return;
        }

        // The batch takes the current header selections before any split, so every split part
        // starts from them.
        b.place = state.selectedPlace;
        b.pallet = state.selectedPallet;

        double qty = b.getAssignedStockQuantity();
        // Above one sales pack, the prompt offers ceil(qty / loadQty) pallets, e.g. 250 over a
        // pack of 100 gives 3; every path, split or not, runs onCancel after adding.
        double loadQty = b.item.salesPackQty;
        if (qty > loadQty) {
            int newPallets = (int) Math.ceil(qty / loadQty);
            Alert.promptYesNo(
                    this,
                    getString(R.string.pkl_batches_prompt_msg_split_qty, newPallets),
                    () -> {
                        List<Batch> split = b.splitForPkl(qty, loadQty);
                        addItems(split);
                        Util.run(onCancel);
                    },
                    () -> {
                        addItem(b);
                        Util.run(onCancel);
                    }
            );
        } else {
            addItem(b);
            Util.run(onCancel);
        }
    }

    @Override
    protected void addItem(Batch item) {
        // Each list mutation below recalculates the maxima, so the selections follow the list
        // contents.
        super.addItem(item);
        refreshMaxPlaceAndPallet();
    }

    @Override
    protected void addItems(Collection<? extends Batch> items) {
        super.addItems(items);
        refreshMaxPlaceAndPallet();
    }

    @Override
    protected void removeItem(int index) {
        super.removeItem(index);
        refreshMaxPlaceAndPallet();
    }

    @Override
    protected void replaceItem(int index, Batch newItem) {
        super.replaceItem(index, newItem);
        refreshMaxPlaceAndPallet();
    }

    /**
     * Empty list leaves both maxima at 0, so the selections clamp to place 1 and pallet 1;
     * otherwise the highest place is kept and the pallet moves one past the highest.
     */
    private void refreshMaxPlaceAndPallet() {
        if (Profile.prof != Profile.CHEESE) return;
        int place = 0;
        int pallet = 0;
        for (Batch b : getItems()) {
            if (b.place > place) {
                place = b.place;
            }
            if (b.pallet > pallet) {
                pallet = b.pallet;
            }
        }
        state.maxPlace = place;
        state.maxPallet = pallet;
        setSelectedPlace(place);
        setSelectedPallet(pallet + 1);
    }

    @Override
    protected void finishWithItems(List<Batch> batches) {
        // Finishing is refused with an alert while the remaining quantity is negative, that is,
        // while more is assigned than the line expects.
        if (getRemainingQuantity() < 0) {
            Alert.show(this, R.string.error_input_over_qty_expected);
        } else {
            super.finishWithItems(batches);
        }
    }

    @Override
    protected TransactionType getTransactionType() {
        // Picking takes stock out of batches already held, hence an exit transaction and existing
        // batches only.
        return TransactionType.Exit;
    }

    @Override
    protected boolean useExistingBatches() {
        return true;
    }

}
