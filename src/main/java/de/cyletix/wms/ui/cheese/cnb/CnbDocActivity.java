/*
 * Form screen for booking a CnbDoc from a date, an item, an optional quantity, and machine number,
 * order number, batch number and employee fields. When a quantity was sent, it then books a
 * one-line IgeDoc for the same item. The item can be typed and looked up when its field loses
 * focus, picked in ItemsActivity, or scanned as a GS1 barcode. The batch number can be picked in
 * BatchesActivity, scanned, or typed. setItem keeps state.item, the item fields and the quantity
 * field's visibility in step. That visibility later decides whether a quantity is read and whether
 * the IgeDoc is booked. The commit button stays disabled from the first booking until the last
 * alert in the chain is dismissed.
 */
package de.cyletix.wms.ui.cheese.cnb;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.cheese.cnb.CnbDoc;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.ui.itm.BatchesActivity;
import de.cyletix.wms.ui.itm.ItemsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CnbDocActivity extends BaseActivity<CnbDocActivity.State> {

    /**
     * Each instance generates its own request codes, so onActivityResult can tell item-picker
     * results from batch-picker results.
     */
    private final int REQUEST_ITEM = genInt();
    private final int REQUEST_BATCH = genInt();

    /**
     * state.item is the last item found or picked. A failed lookup leaves it unchanged, so it can
     * differ from the typed code until commit checks them against each other.
     */
    static class State extends BaseActivity.State {

        private Item item;

    }

    private static class Views extends ViewsDeclarator {

        EditText dateEditText;
        EditText itemCodeEditText;
        TextView itemNameEditText;
        ViewGroup quantityInputLayout;
        EditText quantityEditText;
        EditText machineNumberEditText;
        EditText orderNumberEditText;
        EditText batchNumberEditText;
        EditText employeeEditText;
        Button commitButton;
        ProgressBar commitProgressBar;

    }

    private Views views;

    @Override protected Class<?> getStateClass() {
        return State.class;
    }

    @Override protected EditText firstActiveEditText() {
        return views.dateEditText;
    }

    @Override protected void onCreate(IntentDecoder decoder) {
        super.onCreate(decoder);

        setContentView(R.layout.activity_cnb_doc);

        views = new Views().init(this);
        setAllEditTexts(views.dateEditText, views.itemCodeEditText, views.quantityEditText, views.machineNumberEditText, views.orderNumberEditText, views.batchNumberEditText, views.employeeEditText);
        // The date is prefilled with today in DF's format. Commit parses it back with DF.parse, so
        // a hand-edited date must match that format.
        views.dateEditText.setText(DF.format(new Date()));
        // The quantity field stays hidden until setItem shows it for an item of a matching group.
        views.quantityInputLayout.setVisibility(View.GONE);

    }

    @Override public void onEditTextFocusChange(View view, boolean hasFocus) {
        super.onEditTextFocusChange(view, hasFocus);
        // The lookup runs only when focus leaves the item code field. An empty field clears the
        // item instead of querying.
        if (view == views.itemCodeEditText && !hasFocus) {
            if (views.itemCodeEditText.length() == 0)
                setItem(null);
            else
                B1IO.in().getItem(views.itemCodeEditText.getText().toString(),
                        item -> {
                            // Unknown code: the previous state.item is kept and focus returns, so
                            // the user must correct the code before moving on.
                            if (item == null) {
                                Alert.show(this, R.string.error_not_found_item);
                                focusEditText(views.itemCodeEditText);
                            } else {
                                setItem(item);
                                // If setItem has just revealed the quantity field, focus goes
                                // there; otherwise it skips to the machine number.
                                if (views.quantityInputLayout.isShown())
                                    focusEditText(views.quantityEditText);
                                else
                                    focusEditText(views.machineNumberEditText);
                            }
                        },
                        this::reportException
                );
        }
    }

    private void setItem(Item item) {
        state.item = item;
        if (item == null) {
            views.itemCodeEditText.setText("");
            views.itemNameEditText.setText("");
            views.quantityInputLayout.setVisibility(View.GONE);
        } else {
            views.itemCodeEditText.setText(item.code);
            views.itemNameEditText.setText(item.name);
            // Only these two group ids reveal the quantity input. Any other group, or no item,
            // hides it again, so a quantity typed for an earlier item is not read at commit.
            if(item.groupId == 119 || item.groupId == 123) {
                views.quantityInputLayout.setVisibility(View.VISIBLE);
            } else {
                views.quantityInputLayout.setVisibility(View.GONE);
            }
        }
    }

    public void onClickItemCodeButton(View view) {
        // The item picker is limited by ItemFilter.CHEESE_CNB. The picked item comes back under
        // the "item" key.
        Intent intent = new IntentEncoder(this, ItemsActivity.class).put("filter", ItemFilter.CHEESE_CNB).finish();
        startActivityForResult(intent, REQUEST_ITEM);
    }

    public void onClickBatchNumberButton(View view) {
        // The batch picker needs an item, since it receives the item and the item's default
        // warehouse.
        if (state.item == null) {
            Alert.show(this, R.string.error_input_item_code);
            focusEditText(views.itemCodeEditText);
        } else {
            Intent intent = new IntentEncoder(this, BatchesActivity.class)
                    .put("item", state.item)
                    .put("warehouse", state.item.defaultWarehouse)
            .finish();
            startActivityForResult(intent, REQUEST_BATCH);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, IntentDecoder data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves every field as it was.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == REQUEST_ITEM) {
            Item item = data.getModel("item");
            if (item != null)
                setItem(item);
        } else {
            Batch batch = data.getModel("batch");
            views.batchNumberEditText.setText(batch.batchNumber);
        }
    }

    public void onClickCommitButton(View view) {
        Date date = DF.parse(views.dateEditText);
        if (date == null) {
            Alert.show(this, R.string.error_inputs);
            focusEditText(views.dateEditText);
        } else {
            // Required fields are checked in screen order and the first empty one gets focus.
            // Quantity is not among them.
            for (EditText editText : new EditText[]{views.itemCodeEditText, views.machineNumberEditText, views.orderNumberEditText, views.batchNumberEditText, views.employeeEditText}) {
                if (editText.length() == 0) {
                    Alert.show(this, R.string.error_inputs);
                    focusEditText(editText);
                    return;
                }
            }
            String itemCode = views.itemCodeEditText.getText().toString();
            Double quantity = null;
            // When a quantity is shown, the typed code must match state.item, because bookIge uses
            // state.item rather than the typed code. For example, item A is found and reveals the
            // quantity, then code B is typed and not found: state.item is still A, the codes
            // differ, and commit stops here.
            if (views.quantityEditText.isShown()) {
                if (state.item == null || !itemCode.equals(state.item.code)) {
                    Alert.show(this, R.string.error_input_item_code);
                    focusEditText(views.itemCodeEditText);
                    return;
                }
                quantity = NF.parseDouble(views.quantityEditText);
            }
            String machineNumber = views.machineNumberEditText.getText().toString();
            String orderNumber = views.orderNumberEditText.getText().toString();
            String batchNumber = views.batchNumberEditText.getText().toString();
            String employee = views.employeeEditText.getText().toString();

            CnbDoc doc = new CnbDoc(date, itemCode, quantity, machineNumber, orderNumber, batchNumber, employee);
            startCommitProgressDisplay();

            // Effectively final copy of quantity so the success callback can read it.
            Double finalQuantity = quantity;
            // After the success alert is dismissed, the flow either ends and clears the form (no
            // quantity) or chains into bookIge with progress still shown. On failure, the fields
            // are kept and the button is re-enabled once the alert is dismissed.
            B1IO.out().createDocument(doc, null,
                    () -> Alert.show(this, R.string.cnb_alert_booking_cnb_done, () -> {
                        if(finalQuantity == null) {
                            endCommitProgressDisplay(null);
                            resetViews();
                            return;
                        }
                        bookIge(finalQuantity, batchNumber);
                    }),
                    e -> Alert.show(this, R.string.cnb_alert_booking_cnb_fail, () -> endCommitProgressDisplay(e))
            );
        }
    }

    /**
     * Builds an IgeDoc with one line for state.item in its default warehouse and stock unit. If
     * the item uses batches, the quantity goes onto a single batch carrying the entered batch
     * number instead of onto the line itself.
     */
    private void bookIge(double quantity,  String batchNumber) {
        IgeDoc igeDoc = new IgeDoc();
        igeDoc.comments = "Verbrauchsbeginn";

        IgeLine igeLine = new IgeLine();
        igeLine.item = state.item;
        igeLine.warehouse = igeLine.item.defaultWarehouse;
        igeLine.setUnit(igeLine.item.unitStock);

        if (!igeLine.useBatches()) {
            igeLine.setQuantity(quantity);
        } else {
            Batch igeBatch = new Batch();
            igeBatch.item = igeLine.item;
            igeBatch.warehouse = igeLine.warehouse;
            igeBatch.unit = igeLine.unit;
            igeBatch.batchNumber = batchNumber;
            igeBatch.setAssignedQuantity(quantity);
            igeLine.batches.add(igeBatch);
        }

        // Both outcomes end the progress display after the alert is dismissed. Only success clears
        // the fields.
        B1IO.out().createDocument(
                igeDoc,
                Collections.singletonList(igeLine),
                () -> Alert.show(this, R.string.cnb_alert_booking_ige_done, () -> {
                    endCommitProgressDisplay(null);
                    resetViews();
                }),
                e -> Alert.show(this, R.string.cnb_alert_booking_ige_fail, () -> endCommitProgressDisplay(e))
        );
    }

    private void startCommitProgressDisplay() {
        setTransactionInProgress(true);

        views.commitButton.setEnabled(false);
        views.commitProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Called with null after a completed chain and with the exception after a failed booking. Both
     * paths re-enable the commit button.
     */
    private void endCommitProgressDisplay(Exception exception) {
        setTransactionInProgress(false);

        views.commitButton.setEnabled(true);
        views.commitProgressBar.setVisibility(View.GONE);
        reportException(exception);
    }

    /**
     * The date field is left alone, so consecutive bookings keep the same date. state.item and the
     * quantity field's visibility stay as they were until the next setItem.
     */
    private void resetViews() {
        for (EditText editText : new EditText[]{views.itemCodeEditText, views.quantityEditText, views.machineNumberEditText, views.orderNumberEditText, views.batchNumberEditText, views.employeeEditText}) {
            editText.setText("");
        }
        focusEditText(views.itemCodeEditText);
    }

    /**
     * A GS1 code may carry a GTIN, a batch number, or both. The batch is filled in at once, while
     * the item is resolved asynchronously through the barcode lookup.
     */
    @Override public void handleGS1(GS1 gs1) {
        String gtin = gs1.getItemBarcode();
        if (gtin != null)
            B1IO.in().getBarcodes(gtin, this::handleBarcodes, this::reportException);
        String batchNumber = gs1.getBatchNumber();
        if (batchNumber != null)
            views.batchNumberEditText.setText(batchNumber);
    }

    /**
     * A plain-text barcode is taken as a batch number only.
     */
    @Override public void handleRawTextBarcode(String text) {
        views.batchNumberEditText.setText(text);
    }

    /**
     * When several barcodes match, the first one's item is used. Focus advances only if the user
     * is still in the item code field.
     */
    private void handleBarcodes(List<Barcode> barcodes) {
        if (barcodes.isEmpty()) {
            Alert.show(this, R.string.error_not_found_barcode);
        } else {
            setItem(barcodes.get(0).item);
            if (views.itemCodeEditText.hasFocus())
                focusEditText(views.machineNumberEditText);
        }
    }

    /**
     * Puts the caret at the end so further typing appends to the existing text.
     */
    private void focusEditText(EditText editText) {
        editText.requestFocus();
        editText.setSelection(editText.length());
    }

}
