/*
 * Shows a single-choice list dialog. show copies the items and builds an AlertDialog whose inner
 * Adapter renders each item through the stringifier; tapping a row passes that item to the
 * ResultHandler. choose lets code pick an item for the user on a dialog that is already shown.
 */
package de.cyletix.wms.ui.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.generic.BaseActivity;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListDialog<T> {

    public interface Stringifier<T> {

        String toString(T item);
    }

    private AlertDialog dialog;
    private List<T> items;
    private ResultHandler<T> resultHandler;
    private final BaseActivity<?> context;
    private final Stringifier<T> stringifier;

    public ListDialog(final BaseActivity<?> context) {
        this.context = context;
        // Without a stringifier, rows show each item's toString.
        this.stringifier = Object::toString;
    }

    public ListDialog(final BaseActivity<?> context, final Stringifier<T> stringifier) {
        this.context = context;
        this.stringifier = stringifier;
    }

    public void show(final int titleId, final Collection<T> items, final ResultHandler<T> resultHandler) {
        show(titleId, items, resultHandler, null);
    }

    public void show(final int titleId, final Collection<T> items, final ResultHandler<T> resultHandler, final Runnable cancelHandler) {
        // The copy fixes the rows, so later changes to the caller's collection do not show up.
        this.items = new ArrayList<>(items);

        dialog = new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setAdapter(new Adapter(), new OnClickListener())
                .setOnCancelListener(dialog -> Util.run(cancelHandler))
                .create();
        // Assigned before show, which is the earliest point a tap can arrive.
        this.resultHandler = resultHandler;

        final ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(2);

        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Runs the handler itself and then dismisses. It needs a prior show, which is where dialog and
     * resultHandler are set.
     */
    public void choose(final T item) {
        resultHandler.run(item);
        dialog.dismiss();
    }

    private class OnClickListener implements DialogInterface.OnClickListener {

        /**
         * which is the tapped row's position, and so its index in the copied list. AlertDialog
         * closes itself after an adapter item click.
         */
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            resultHandler.run(items.get(which));
        }
    }

    /**
     * Reads the items field directly. Observers are ignored and ids are stable because items is
     * replaced only by the next show.
     */
    private class Adapter implements android.widget.ListAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(final int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getItemViewType(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A given row view is reused, and only its text is rebound.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.list_item_dialog_choice, null);
            }

            final TextView textView = convertView.findViewById(R.id.textView);
            textView.setText(stringifier.toString(items.get(position)));
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public boolean isEnabled(final int i) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public void registerDataSetObserver(final DataSetObserver dataSetObserver) {}

        @Override
        public void unregisterDataSetObserver(final DataSetObserver dataSetObserver) {}
    }
}
