/*
 * Adapts the generic batch list to counting on an internal-entry transaction. When the line does
 * not use batches, the screen is relabelled to collect quantity notices. Empty batch numbers on
 * fake-batch lines are filled with the current short date and time before the base class adds
 * them. Tapping a row offers edit (batch lines only) and delete, and under the FOOD profile also
 * printing a location label with the counted quantity.
 */
package de.cyletix.wms.ui.inc;

import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.print.label.LabelPrinter;
import de.cyletix.wms.ui.generic.LineBatchesActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.text.DateFormat;
import java.util.Date;

public class IncBatchesActivity extends LineBatchesActivity<LineBatchesActivity.State> {

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);

        // Without real batches, each entry is only a quantity with an optional notice. The date
        // fields are hidden, and the title, hint, button and list heading are swapped for notice
        // wording.
        if (!line.useBatches()) {
            setTitle(R.string.inc_batches_alt_title);
            header.batchNumberInputLayout.setHint(R.string.inc_batches_hint_notice);

            header.batchDatesLayout.setVisibility(View.GONE);
            views.topButton.setText(R.string.inc_batches_button_add_qty);

            ListHeader listHeader = new ListHeader().init(views.listHeaderFrame);
            listHeader.batchNumberListTitleTextView.setText(R.string.inc_batches_text_notice);
        }
    }

    @Override
    protected int listHeaderLayout() {
        return R.layout.list_header_inc_batches;
    }

    private static class ListHeader extends ViewsDeclarator {
        TextView batchNumberListTitleTextView;
    }

    @Override
    protected Class<?> getListItemEditorActivityClass() {
        return IncEditBatchActivity.class;
    }

    @Override
    protected TransactionType getTransactionType() {
        return TransactionType.InternalEntry;
    }

    private static final DateFormat DateTimeDF = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    @Override
    protected void addBatch(Batch batch, Runnable andThen) {
        // Gives each fake batch a non-empty label. A batch added at 14:05 gets the locale's short
        // date and time, such as that day's date plus 14:05, as its number. Typed numbers are
        // kept.
        if (line.useFakeBatches() && Str.empty(batch.batchNumber)) {
            batch.batchNumber = DateTimeDF.format(new Date());
        }

        super.addBatch(batch, andThen);
    }

    @Override
    protected void onItemClick(int position, View view, int index, Batch batch) {
        Alert.Options options = Alert.options(this, R.string.prompt_action);

        if (line.useBatches()) {
            options.add(R.string.line_batches_dialog_opt_edit_batch, () -> editListItem(index, batch));
        }

        options.add(R.string.list_dialog_opt_line_delete, () -> deleteListItemPrompt(index));

        if (Profile.prof == Profile.FOOD) {
            options.add(R.string.inc_batches_opts_text_print, () -> this.printFoodLocationLabel(batch));
        }

        options.finish();
    }

    private void printFoodLocationLabel(Batch batch) {
        showProgressDialog();
        LabelPrinter labelPrinter = new LabelPrinter(this, this::dismissProgressDialog);
        IncLine incLine = (IncLine) line;
        // The counted quantity is truncated to a whole number for the label, so 2.7 prints as 2.
        int count = (int) batch.getCountedQuantity();
        // Batch lines put the batch on the label; other lines print only the item, location and
        // count.
        if (line.useBatches()) {
            labelPrinter.printFoodLocationLabel(line.item, batch, incLine.location, count);
        } else {
            labelPrinter.printFoodLocationLabel(line.item, incLine.location, count);
        }
    }

    @Override
    protected boolean useExistingBatches() {
        return false;
    }

    @Override
    protected Class<?> getAddLocationsActivity() {
        return null;
    }
}
