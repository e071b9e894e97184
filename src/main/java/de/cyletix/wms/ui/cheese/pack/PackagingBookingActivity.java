/*
 * Lets the user book one packaging run for a sales item from a chosen recipe batch, entering the
 * packed quantity and a production date prefilled from that batch. For items that do not use the
 * packaging day, it also shows the plain and the adjusted expiry date. That preview is recomputed
 * whenever the production date text or the extra expiry days change, and the extra days live in
 * State. Commit validates the inputs and calls Helper.bookPackaging; on success it returns the
 * packed quantity to the caller under PACK_QTY.
 */
package de.cyletix.wms.ui.cheese.pack;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Cheese;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Date;

public class PackagingBookingActivity extends BaseActivity<PackagingBookingActivity.State> {

    public static final String SALES_ITEM = "sales item";
    public static final String DAY = "day";
    public static final String PLAN_QTY = "plan qty";
    public static final String PACK_QTY = "pack qty";
    public static final String RECIPE_ITEM = "recipe item";
    public static final String RECIPE_BATCH_STOCK = "recipe batch";

    private Day day;
    private BatchStock recipeBatch;
    private Item recipeItem;
    private Item salesItem;
    private Views views;

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    @Override
    protected void onCreate(IntentDecoder i) {
        super.onCreate(i);
        setContentView(R.layout.activity_cheese_pack_packaging);
        setAllEditTexts();

        views = new Views().init(this);

        day = i.getModel(DAY);
        recipeItem = i.getModel(RECIPE_ITEM);
        recipeBatch = i.getModel(RECIPE_BATCH_STOCK);
        salesItem = i.getModel(SALES_ITEM);
        String plannedQuantity = NF.format(i.getDouble(PLAN_QTY, 0.0));
        String packagedQuantity = NF.format(i.getDouble(PACK_QTY, 0.0));

        views.dateTextView.setText(getString(R.string.cheese_pack_booking_text_date, day.weekOfYear, day.name));
        views.itemTextView.setText(getString(R.string.cheese_pack_booking_text_item, salesItem.code, salesItem.displayName()));
        views.batchTextView.setText(getString(R.string.cheese_pack_booking_text_batch, recipeBatch.batch.batchNumber));
        views.packagedQtyTextView.setText(getString(R.string.cheese_pack_booking_text_quantity, packagedQuantity, plannedQuantity));
        // The production date defaults to the recipe batch's own production date and can be
        // edited.
        views.productionDateEditText.setText(DF.format(recipeBatch.batch.productionDate));

        // Items that use the packaging day hide the expiry section and get no date watcher, so no
        // expiry preview is computed for them.
        if (salesItem.usesPackagingDay) {
            views.expiryDateLayout.setVisibility(View.GONE);
        } else {
            views.productionDateEditText.addTextChangedListener(new ProductionDateTextWatcher());
        }
    }

    @Override
    protected void onFirstCreate(IntentDecoder i) {
        super.onFirstCreate(i);
        // Seeds the extra expiry days from the recipe batch's stored addition; the minus and plus
        // buttons then change this state value.
        state.additionalExpiryDays = recipeBatch.batch.cheeseExpiryAddition;
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // The preview is filled here for the prefilled date, because the watcher reacts only to
        // later edits.
        if (! salesItem.usesPackagingDay) {
            refreshExpiryTextViews();
        }
    }

    public void onClickExpiryMinusButton(View v) {
        // Never goes below zero: pressing minus at 0 keeps 0.
        state.additionalExpiryDays = Math.max(0, state.additionalExpiryDays - 1);
        refreshExpiryTextViews();
    }

    public void onClickExpiryPlusButton(View v) {
        // The extra days have no upper limit.
        state.additionalExpiryDays++;
        refreshExpiryTextViews();
    }

    private void refreshExpiryTextViews() {
        Date productionDate = DF.parse(views.productionDateEditText);
        // An unparsable date leaves the previous preview texts in place.
        if (productionDate == null) return;

        // Computed without the extra days this is the base expiry date; with them it is the date
        // the IgnDoc batch will receive.
        Date originalExpiryDate = Cheese.expiryDate(salesItem, productionDate);
        Date newExpiryDate = Cheese.expiryDate(salesItem, productionDate, state.additionalExpiryDays);

        views.originalExpiryDateTextView.setText(getString(R.string.cheese_pack_booking_text_expiry_orig, DF.format(originalExpiryDate)));
        views.expiryAdditionTextView.setText(getString(R.string.cheese_pack_booking_text_expiry_add, state.additionalExpiryDays));
        views.calculatedExpiryDateTextView.setText(getString(R.string.cheese_pack_booking_text_expiry_calc, DF.format(newExpiryDate)));
    }

    public void onClickCommitButton(View v) {
        double packedQuantity = NF.parseDouble(views.quantityEditText);
        // Zero and negative quantities are rejected before any booking starts.
        if (packedQuantity <= 0.0) {
            Alert.show(this, R.string.error_input_quantity);
            return;
        }

        Date productionDate = DF.parse(views.productionDateEditText);
        if (productionDate == null) {
            Alert.show(this, R.string.error_input_production_date);
            return;
        }

        hideKeyboard();
        showProgressDialog();

        // The extra expiry days are passed even when the expiry section is hidden; in that case
        // they still hold the value seeded from the batch.
        Helper.bookPackaging(
                day, salesItem, recipeItem, recipeBatch,
                packedQuantity, productionDate, state.additionalExpiryDays,
                () -> {
                    // Success closes the dialog and finishes with the quantity. An error only
                    // closes the dialog, leaving the inputs in place for another try.
                    dismissProgressDialog();
                    finishWithPackedQuantity(packedQuantity);
                },
                this::dismissProgressDialog);
    }

    private void finishWithPackedQuantity(double packedQuantity) {
        // PackagingBatchesActivity adds this value to its running packed total.
        setResult(RESULT_OK, new IntentEncoder().put(PACK_QTY, packedQuantity).finish());
        finish();
    }

    static class State extends BaseActivity.State {
        /**
         * Extra days added to the sales item's expiry date, shown in the preview and used for the
         * new batch.
         */
        private int additionalExpiryDays;
    }

    private static class Views extends ViewsDeclarator {
        private TextView dateTextView;
        private TextView itemTextView;
        private TextView batchTextView;
        private TextView packagedQtyTextView;

        private ConstraintLayout expiryDateLayout;
        private Button expiryMinusButton;
        private EditText productionDateEditText;
        private TextView originalExpiryDateTextView;
        private TextView expiryAdditionTextView;
        private TextView calculatedExpiryDateTextView;
        private Button expiryPlusButton;
        private EditText quantityEditText;
    }

    /**
     * Normalizes the production date text as it is typed and refreshes the expiry preview.
     */
    private class ProductionDateTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {

            String userInput = editable.toString();
            Date date = DF.parse(userInput);
            // Incomplete or invalid input is left alone until it parses.
            if (date == null) return;
            String filteredUserInput = DF.format(date);
            if (filteredUserInput.equals(userInput)) {
                refreshExpiryTextViews();
                return;
            }

            // Replacing the text fires this watcher again with the formatted value, so the preview
            // can be refreshed twice for one edit.
            views.productionDateEditText.setText(filteredUserInput);
            refreshExpiryTextViews();
        }
    }
}
