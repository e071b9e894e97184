/*
 * Lists documents loaded in the background through getDocuments, reloading on resume, on swipe and
 * after a fixed interval following each load. Two handles track the load in flight and the pending
 * auto refresh; both are cancelled on pause, and a new load starts only when both could be
 * cancelled. Each row shows number, date and partner, plus warehouse, foreign number and comments,
 * which are hidden when absent.
 */
package de.cyletix.wms.ui.generic;

import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public abstract class DocumentsActivity<S extends ListActivity.State<D>, D extends Document, V extends ViewsDeclarator> extends ListActivity<S, D, V> {

    protected abstract List<D> getDocuments() throws IOException;

    /**
     * prepareView calls this for every row, so subclasses keeping the default row layout must
     * override it.
     */
    protected Date getDocumentDate(D document) {
        throw new UnsupportedOperationException();
    }

    protected abstract int docDateTextViewStringRes();

    protected abstract int docNumTextViewStringRes();

    /**
     * Non-null while a load is in flight; both callbacks clear it.
     */
    private AsyncHandle<List<D>> docsAsyncHandle;

    /**
     * Non-null while an auto refresh is waiting.
     */
    private AsyncHandle<Void> autoRefreshHandle;

    @Override
    protected int listHeaderLayout() { return R.layout.list_header_docs; }

    @Override
    protected boolean canSwipeToRefresh() { return true; }

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);
        // Header labels are set only for the default header layout.
        if (listHeaderLayout() == R.layout.list_header_docs) {
            ListHeader listHeader = new ListHeader().init(views.listHeaderFrame);
            listHeader.docNumTextView.setText(docNumTextViewStringRes());
            listHeader.dateTextView.setText(docDateTextViewStringRes());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        reloadDocuments();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (autoRefreshHandle != null) {
            autoRefreshHandle.tryCancel();
            autoRefreshHandle = null;
        }

        if (docsAsyncHandle != null) {
            docsAsyncHandle.tryCancel();
            docsAsyncHandle = null;
        }
    }

    @Override
    protected void onSwipeToRefresh(Runnable onFinishCallback, ExceptionHandler exceptionHandler) {
        reloadDocuments(onFinishCallback, exceptionHandler);
    }

    protected void reloadDocuments() {
        startFetchProgressDisplay();
        reloadDocuments(this::endFetchProgressDisplay, this::endFetchProgressDisplay);
    }

    protected void reloadDocuments(Runnable onFinishCallback,
        ExceptionHandler exceptionHandler) {
        // If a running load or a pending refresh cannot be cancelled, no second load starts and
        // the finish callback runs at once, so the swipe or progress indicator still ends.
        if (docsAsyncHandle != null) {
            if (!docsAsyncHandle.tryCancel()) {
                Util.run(onFinishCallback);
                return;
            }
        }

        if (autoRefreshHandle != null) {
            if (!autoRefreshHandle.tryCancel()) {
                Util.run(onFinishCallback);
                return;
            }
        }

        // Success replaces the list and runs the finish callback; failure runs exceptionHandler
        // instead. Both paths schedule the next auto refresh, so a failed load is retried.
        docsAsyncHandle = Async.run(
                this::getDocuments,
                (documents) -> {
                    docsAsyncHandle = null;
                    handleDocuments(documents);
                    Util.run(onFinishCallback);
                    scheduleAutoRefresh();
                },
                (e) -> {
                    docsAsyncHandle = null;
                    exceptionHandler.run(e);
                    scheduleAutoRefresh();
                }
        );
    }

    private void scheduleAutoRefresh() {
        // The handle is cleared before reloading so reloadDocuments does not try to cancel the
        // refresh that is running it.
        autoRefreshHandle = Async.runOnMainLoop(AUTO_REFRESH_INTERVAL, () -> {
            autoRefreshHandle = null;
            reloadDocuments();
        });
    }

    protected void handleDocuments(List<D> documents) {
        clearItems();
        addItems(documents);
    }

    @Override
    protected int listItemLayout() { return R.layout.list_item_document; }

    /**
     * Unchecked cast: subclasses keeping the default row layout must use LineViews as V, because
     * prepareView casts back to it.
     */
    @Override
    protected V makeListItemViews() { return (V)new LineViews(); }

    @Override
    protected void prepareView(ListItemView<V, D> listItemView) {
        LineViews views = (LineViews)listItemView.views;
        Document document = listItemView.item;

        views.docNumTextView.setText(document.docNum);
        views.dateTextView.setText(DF.format(getDocumentDate((D)document)));
        // A document with no warehouse hides the warehouse row.
        if (document.warehouse == null) {
            views.warehouseTextView.setVisibility(View.GONE);
        } else {
            views.warehouseTextView.setVisibility(View.VISIBLE);
            views.warehouseTextView.setText(document.warehouse.displayString());

        }

        if (Str.nonempty(document.foreignDocNum)) {
            views.foreignDocNumTextView.setVisibility(View.VISIBLE);
            views.foreignDocNumTextView.setText(
                getString(R.string.docs_text_foreign_doc_num, document.foreignDocNum));
        } else {
            views.foreignDocNumTextView.setVisibility(View.GONE);
        }

        if (document.businessPartner != null) {
            views.bpNameTextView.setText(document.businessPartner.name);
        } else {
            views.bpNameTextView.setText(R.string.docs_text_no_business_partner);
        }

        if (Str.nonempty(document.comments)) {
            views.commentsTextView.setVisibility(View.VISIBLE);
            views.commentsTextView.setText(document.comments);
        } else {
            views.commentsTextView.setVisibility(View.GONE);
        }
    }

    public static class LineViews extends ViewsDeclarator {
        public TextView docNumTextView;
        public TextView dateTextView;
        public TextView warehouseTextView;
        public TextView foreignDocNumTextView;
        public TextView bpNameTextView;
        public TextView commentsTextView;
    }

    protected static class ListHeader extends ViewsDeclarator {
        TextView docNumTextView;
        TextView dateTextView;
    }

    /**
     * Delay passed to Async.runOnMainLoop between the end of one load and the next auto refresh.
     */
    private static final int AUTO_REFRESH_INTERVAL = 60000;
}
