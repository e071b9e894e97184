/*
 * Shows the lines of a booked document, with an OK button that closes it. In history mode the
 * lines are fetched by doc id at creation; otherwise the lines already in the list are used, and
 * on first creation the document may be printed and the screen closed when the skip option is set.
 * For release transactions outside history mode, item stock is fetched on resume and each line
 * shows its remaining on-hand quantity. That fetch is cancelled on pause. Tapping a line offers a
 * label print.
 */
package de.cyletix.wms.ui.generic;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.ItemStock;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.PrintSettings;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.ui.base.AttachmentsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.Toast;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.async.RunnableWithoutResult;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class BookedDocActivity<D extends Document, L extends Line<D>> extends LinesActivity<ListActivity.State<L>, D, L, LinesActivity.LineViews> {
    /**
     * Boolean intent extra; it defaults to false when absent.
     */
    public static final String HISTORY_MODE = "history mode";

    /**
     * Stock keyed by item code. It stays null until the fetch completes, and while it is null the
     * on-hand views are hidden.
     */
    private Map<String, ItemStock> stockMap;
    private boolean historyMode;
    /**
     * Kept so onPause can cancel a stock fetch still in flight.
     */
    private AsyncHandle<?> itemStockAsyncHandle;

    protected abstract void fetchLines(int docId, ResultHandler<List<L>> linesResultHandler,
            ExceptionHandler exceptionHandler);

    protected abstract boolean shouldPrintDoc();

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);
        historyMode = intentDecoder.getBoolean(HISTORY_MODE, false);
        views.bottomButton.setVisibility(View.VISIBLE);
        views.bottomButton.setText(R.string.ok);
        if (historyMode) {
            startFetchProgressDisplay();
            // History lines are fetched by docId and appended with addItems.
            fetchLines(document.docId,
                    lines -> {
                        endFetchProgressDisplay();
                        addItems(lines);
                    },
                    this::endFetchProgressDisplay);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The null check limits the stock fetch to one success per instance; a pause before it
        // completes cancels it, and the next resume retries. Only the first line decides whether
        // this is a release transaction.
        if (!historyMode && stockMap == null) {
            List<L> items = getItems();
            if (items.size() > 0 && items.get(0).isReleaseTransaction()) {
                itemStockAsyncHandle = B1IO.in().getItemStock(ItemFilter.ALL,
                        (items2) -> {
                            stockMap = Fn.toMap(items2, item -> item.item.code);
                            // Redraws the rows so prepareView can show the on-hand quantities.
                            refreshList();
                        },
                        this::reportException);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (itemStockAsyncHandle != null) {
            itemStockAsyncHandle.tryCancel();
            itemStockAsyncHandle = null;
        }
    }

    @Override
    protected void onFirstCreate(IntentDecoder intentDecoder) {
        super.onFirstCreate(intentDecoder);
        // Prints only on first creation, not on recreation, and never in history mode.
        if (!historyMode) triggerPrint();
    }

    @Override protected void prepareView(ListItemView<LineViews, L> lineItemView) {
        super.prepareView(lineItemView);
        LineViews views = lineItemView.views;
        L line = lineItemView.item;
        if (stockMap == null) {
            views.onHandQtyTextView.setVisibility(View.GONE);
        } else {
            views.onHandQtyTextView.setVisibility(View.VISIBLE);
            if (Profile.prof == Profile.BIOLAB) {
                Util.setTextSize(views.onHandQtyTextView, R.dimen.text_medium);
                views.onHandQtyTextView.setTypeface(null, Typeface.BOLD);
            }
            ItemStock stock = stockMap.get(line.item.code);
            // An item missing from the stock map shows an on-hand quantity of 0.
            double onHand = (stock == null) ? 0 : stock.onHand;
            String onHandStr = getString(R.string.booked_doc_text_remaining_on_hand,
                NF.format(onHand));
            views.onHandQtyTextView.setText(onHandStr);
        }
    }

    @Override protected void onItemClick(int position, View view, int index, final L line) {
        Alert.options(this, R.string.prompt_action).add(R.string.booked_doc_dialog_opt_line_print, () -> {
            printLabelForLine(line);
        }).finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_booked_doc, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.option_print) {
            triggerPrint();
            return true;
        } else if (id == R.id.option_attachments) {
            startAttachmentsActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void triggerPrint() {
        // Printing needs a non-empty print API host and shouldPrintDoc. printDoc runs through
        // Async.run; on failure the dialog is only dismissed and the screen stays open. Example:
        // with the skip option on and no host, the activity finishes right after first creation.
        if (!Str.empty(PrintSettings.get().getDocPrintApiHost()) && shouldPrintDoc()) {
            showProgressDialog();
            Async.run(
                (RunnableWithoutResult<?>) BookedDocActivity.this::printDoc,
                () -> {
                    dismissProgressDialog();
                    Toast.showShort(
                        BookedDocActivity.this, R.string.toast_print_command_sent);
                    finishIfSkip();
                },
                BookedDocActivity.this::dismissProgressDialog
            );
        } else {
            finishIfSkip();
        }
    }

    private void startAttachmentsActivity() {
        Intent intent = new IntentEncoder(this, AttachmentsActivity.class)
            .put("object with attachments", document).finish();
        startActivity(intent);
    }

    private void finishIfSkip() {
        if (Options.opts.skipBookedDocActivity) {
            finish();
        }
    }

    private void printDoc() throws IOException {
        printDoc(document, baseDoc, getItems());
    }

    /**
     * The default does nothing; subclasses supply the actual print.
     */
    protected void printDoc(D document, Document baseDoc, List<L> lines) throws IOException {}

    @Override
    public void onClickBottomButton(View view) {
        finish();
    }

    @Override
    public void finish() {
        // Every finish, from the OK button or finishIfSkip, reports RESULT_OK.
        setResult(RESULT_OK);
        super.finish();
    }
}
