/*
 * Builds a list of ingredient batches, each chosen by an item code and a batch number that are
 * typed in or picked from the item and batch screens. The list arrives and is returned under the
 * BATCHES key. tryAddBatch first resolves the typed item code through B1IO, then resolves the
 * batch number in that item's default warehouse. It calls itself again after each lookup until
 * both selections match the text fields, then appends the batch and clears the inputs. State keeps
 * the last resolved item and batch, so lookups that still match are skipped.
 */
package de.cyletix.wms.ui.ign;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.itm.BatchesActivity;
import de.cyletix.wms.ui.itm.ItemsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.List;

public class IgnIngredientsActivity
        extends ListActivity<IgnIngredientsActivity.State, Batch, IgnIngredientsActivity.LineViews> {

    /**
     * One key serves the incoming list, the returned list and the launch from IgnEditLineActivity.
     */
    public static final String BATCHES = "batches";

    private HeaderViews headerViews;

    /**
     * Separate request codes let onActivityResult tell item picks apart from batch picks.
     */
    private final int REQUEST_ITEM = genInt();
    private final int REQUEST_BATCH = genInt();

    @Override
    protected void onCreate(IntentDecoder i) {
        super.onCreate(i);
        headerViews = new HeaderViews().init(views.headerFrame);
        setAllEditTexts(headerViews.getEditTexts());

        views.topButton.setVisibility(View.VISIBLE);

        views.filterLayout.setVisibility(View.GONE);

        views.bottomButton.setVisibility(View.VISIBLE);
        views.bottomButton.setText(R.string.done);
    }

    @Override
    protected void onFirstCreate(IntentDecoder i) {
        super.onFirstCreate(i);
        // The list is seeded from the caller only on first creation; saveAndRestoreListItems below
        // covers later recreations.
        addItems(i.getModelList(BATCHES));
    }

    @Override
    protected Class<?> getStateClass() {
        return State.class;
    }

    @Override
    protected int headerLayout() {
        return R.layout.header_ign_ingredients;
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_ign_ingredients;
    }

    @Override
    protected EditText firstActiveEditText() {
        return headerViews.itemCodeEditText;
    }

    public void onClickItemSelectionButton(View v) {
        Intent intent = new IntentEncoder(this, ItemsActivity.class)
                .put("filter", ItemFilter.CHEESE_INGREDIENT)
                .finish();
        startActivityForResult(intent, REQUEST_ITEM);
    }

    public void onClickBatchSelectionButton(View v) {
        // Batches belong to an item, so an item must be chosen first, and the batch screen is
        // limited to that item's default warehouse.
        if (state.selectedItem == null) {
            Alert.show(this, R.string.error_input_item);
            return;
        }

        Intent intent = new IntentEncoder(this, BatchesActivity.class)
                .put("item", state.selectedItem)
                .put("warehouse", state.selectedItem.defaultWarehouse)
                .finish();
        startActivityForResult(intent, REQUEST_BATCH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, IntentDecoder i) {
        super.onActivityResult(requestCode, resultCode, i);
        // A cancelled pick leaves the current selections and fields unchanged.
        if (resultCode != RESULT_OK) return;

        if (requestCode == REQUEST_ITEM) {
            state.selectedItem = i.getModel("item");
            // Writing the code into the field keeps it equal to state.selectedItem.code, so
            // tryAddBatch does not fetch the item again.
            headerViews.itemCodeEditText.setText(state.selectedItem.code);
        } else if (requestCode == REQUEST_BATCH) {
            state.selectedBatch = i.getModel("batch");
            // The batch field now matches the selected batch, so the stock lookup is skipped
            // unless the item changes.
            headerViews.batchNumberEditText.setText(state.selectedBatch.batchNumber);
        }
    }

    @Override
    public void onClickTopButton(View v) {
        tryAddBatch();
    }

    @Override
    protected void onFieldsDone() {
        super.onFieldsDone();
        tryAddBatch();
    }

    private void tryAddBatch() {
        String code = headerViews.itemCodeEditText.getText().toString();
        String batchNumber = headerViews.batchNumberEditText.getText().toString();
        // Step one fetches the item when none is selected or the typed code differs. For example,
        // a selected A100 with A200 in the field triggers a fetch of A200.
        if (
                state.selectedItem == null
                        || !state.selectedItem.code.equals(code)
        ) {
            if (code.isEmpty()) {
                Alert.show(this, R.string.error_input_item_code);
                return;
            }

            startTopButtonProgressDisplay();
            B1IO.in().getItem(
                    code,
                    item -> {
                        // The progress display ends before either outcome is handled, and the
                        // failure callback below ends it too.
                        endTopButtonProgressDisplay(null);
                        if (item == null) {
                            Alert.show(this, R.string.error_not_found_item);
                            return;
                        }

                        state.selectedItem = item;
                        // The recursive call reruns the checks, and because the item now matches
                        // the typed code, control moves to the batch step.
                        tryAddBatch();
                    },
                    this::endTopButtonProgressDisplay
            );
            return;
        }
        // Step two fetches the batch when none is selected, its number differs from the field, or
        // it belongs to another item, so switching items invalidates the earlier batch.
        if (
                state.selectedBatch == null
                        || !state.selectedBatch.batchNumber.equals(batchNumber)
                        || !state.selectedBatch.item.code.equals(state.selectedItem.code)
        ) {
            if (batchNumber.isEmpty()) {
                Alert.show(this, R.string.error_input_batch_number);
                return;
            }

            startTopButtonProgressDisplay();
            // The stock lookup is limited to the item's default warehouse, and at this point code
            // equals state.selectedItem.code.
            Warehouse dw = state.selectedItem.defaultWarehouse;
            B1IO.in().getBatchStock(
                    code,
                    batchNumber,
                    dw,
                    batchStock -> {
                        endTopButtonProgressDisplay(null);
                        if (batchStock == null) {
                            Alert.show(this, R.string.error_not_found_batch_number);
                            return;
                        }

                        state.selectedBatch = batchStock.batch;
                        // Both selections now match the fields, so the recursive call reaches the
                        // add step.
                        tryAddBatch();
                    },
                    this::endTopButtonProgressDisplay
            );
            return;
        }

        // No duplicate check is made, so the same batch can be appended more than once.
        state.hasUnsavedData = true;
        addItem(state.selectedBatch);
        // Clearing the fields keeps the selections in state, and new text then mismatches them and
        // triggers fresh lookups.
        headerViews.itemCodeEditText.setText("");
        headerViews.batchNumberEditText.setText("");
        headerViews.itemCodeEditText.requestFocus();
        showKeyboard();
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_ign_ingredients;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, Batch> v) {
        LineViews c = v.views;
        Batch b = v.item;
        c.itemCodeTextView.setText(b.item.code);
        c.itemNameTextView.setText(b.item.name);
        c.batchNumberTextView.setText(b.batchNumber);
    }

    @Override
    protected boolean saveAndRestoreListItems() {
        return true;
    }

    /**
     * The collected list goes back under BATCHES, which IgnEditLineActivity reads in
     * onActivityResult.
     */
    @Override
    protected void finishWithItems(List<Batch> items) {
        Intent r = new IntentEncoder()
                .put(BATCHES, items)
                .finish();
        setResult(RESULT_OK, r);
        finish();
    }

    static class State extends ListActivity.State<Batch> {
        Item selectedItem;
        Batch selectedBatch;
    }

    static class LineViews extends ViewsDeclarator {
        TextView itemCodeTextView;
        TextView itemNameTextView;
        TextView batchNumberTextView;
    }

    private static class HeaderViews extends ViewsDeclarator {
        EditText itemCodeEditText;
        EditText batchNumberEditText;
    }
}
