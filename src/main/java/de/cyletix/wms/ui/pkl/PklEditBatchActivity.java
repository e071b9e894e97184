/*
 * Edits one batch of a picking-list line, reading and writing the picked quantity rather than the
 * assigned one. Under CHEESE it shows place and pallet steppers clamped to 1..max+1, with the
 * bounds taken from the intent keys that PklBatchesActivity fills. The selection starts from the
 * batch's own place and pallet and is copied back onto the batch just before the base class
 * updates it. The dates layout is always hidden.
 */
package de.cyletix.wms.ui.pkl;

import android.os.Bundle;
import android.view.View;

import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.generic.EditBatchActivity;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.intents.IntentDecoder;

public class PklEditBatchActivity extends EditBatchActivity<PklEditBatchActivity.State> {

    public static final String MAX_PLACE = "max place";
    public static final String MAX_PALLET = "max pallet";

    private int maxPlace;
    private int maxPallet;

    /**
     * Only the selections are saved; the bounds are reread from the intent in onCreate.
     */
    static class State extends EditBatchActivity.State {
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
        views.datesLayout.setVisibility(View.GONE);
        if (Profile.prof == Profile.CHEESE) {
            views.placeAndPalletLayout.setVisibility(View.VISIBLE);
            // Bounds come from the list screen's intent and default to 1. They are read here, so
            // that a restored screen has them too.
            maxPlace = i.getInt(MAX_PLACE, 1);
            maxPallet = i.getInt(MAX_PALLET, 1);
        }
    }

    @Override
    protected void onFirstCreate(IntentDecoder i) {
        super.onFirstCreate(i);
        if (Profile.prof == Profile.CHEESE) {
            // The initial selection is the batch's current place and pallet, clamped to the bounds
            // that onCreate read.
            setSelectedPlace(state.batch.place);
            setSelectedPallet(state.batch.pallet);
        }
    }

    @Override
    protected void onRestoreState(Bundle b) {
        super.onRestoreState(b);
        // Unlike onFirstCreate, this runs under every profile; re-applying the selections rewrites
        // the texts and the button enabled states.
        setSelectedPlace(state.selectedPlace);
        setSelectedPallet(state.selectedPallet);
    }

    @Override
    protected double getBatchQuantity(Batch b) {
        // Quantity reads and writes go to the picked quantity, so the base editor works on what
        // has been picked, not what was assigned.
        return b.getPickedQuantity();
    }

    @Override
    protected void setBatchQuantity(Batch b, double qty) {
        b.setPickedQuantity(qty);
    }

    @Override
    protected double getBatchStockQuantity(Batch b) {
        return b.getPickedStockQuantity();
    }

    @Override
    protected Class<?> getAddLocationsActivity() {
        return PklLocationsActivity.class;
    }

    @Override
    protected boolean useExistingBatches() {
        return true;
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
        // Example: with maxPlace 3 the range is 1..4, so place 4 disables the increment button and
        // place 1 disables the decrement button.
        state.selectedPlace = Util.limit(1, maxPlace + 1, place);
        views.placeTextView.setText(NF.format(state.selectedPlace));
        views.placeDecButton.setEnabled(state.selectedPlace > 1);
        views.placeIncButton.setEnabled(state.selectedPlace < maxPlace + 1);
    }

    private void setSelectedPallet(int pallet) {
        state.selectedPallet = Util.limit(1, maxPallet + 1, pallet);
        views.palletTextView.setText(NF.format(state.selectedPallet));
        views.palletDecButton.setEnabled(state.selectedPallet > 1);
        views.palletIncButton.setEnabled(state.selectedPallet < maxPallet + 1);
    }

    @Override
    protected void updateBatch(EditHandler handler) {
        // Selections are copied onto the batch before the base update so the updated batch carries
        // them; this happens under every profile.
        state.batch.pallet = state.selectedPallet;
        state.batch.place = state.selectedPlace;
        super.updateBatch(handler);
    }

}
