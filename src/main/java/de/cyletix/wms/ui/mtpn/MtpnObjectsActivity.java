/*
 * Lists maintenance objects from two sources, item objects first and resource objects after them.
 * Each object leads to MtpnObjectTasksActivity, chosen either by a tap or by a scanned code.
 * Resources are requested only inside the item callback, so the list is replaced once, with both
 * sets. A scanned code is tried first as a barcode and then as a resource code. The options menu
 * opens MtpnCalendarActivity.
 */
package de.cyletix.wms.ui.mtpn;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.mtpn.MTObject;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.intents.IntentEncoder;

public class MtpnObjectsActivity extends ListActivity<ListActivity.State<MTObject>, MTObject, MtpnObjectsActivity.ListItemViews> {

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.options_mtpn_objects, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        startFetchProgressDisplay();
        // If either fetch fails, only the progress display ends, and the previously shown objects
        // remain.
        B1IO.in().getMtpnItems(itemObjects -> B1IO.in().getMtpnResources(
                resourceObjects -> {
                    endFetchProgressDisplay();
                    clearItems();
                    addItems(itemObjects);
                    addItems(resourceObjects);
                }, this::endFetchProgressDisplay), this::endFetchProgressDisplay);
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_mtpn_object;
    }

    @Override
    protected ListItemViews makeListItemViews() {
        return new ListItemViews();
    }

    @Override
    protected void prepareView(final ListItemView<ListItemViews, MTObject> view) {
        final ListItemViews views = view.views;
        final MTObject item = view.item;

        views.codeTextView.setText(item.getMTObjectDisplayCode());
        views.nameTextView.setText(item.getMTObjectName());
    }

    @Override
    protected void onItemClick(final int position, final View view, final int id, final MTObject item) {
        final Intent intent = new IntentEncoder(this, MtpnObjectTasksActivity.class)
                .put(MtpnObjectTasksActivity.MT_OBJECT, item)
                .finish();
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.option_calendar) {
            Intent intent = new Intent(this, MtpnCalendarActivity.class);
            // CLEAR_TOP finishes any activities above an existing calendar instance in the task,
            // instead of stacking another copy on top of them.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void handleRawTextBarcode(final String carrierCode) {
        B1IO.in().getBarcodes(carrierCode, barcodes -> {
            // When several barcodes match, only the first one's item is opened.
            if (barcodes.size() > 0) {
                final Intent intent = new IntentEncoder(this, MtpnObjectTasksActivity.class)
                        .put(MtpnObjectTasksActivity.MT_OBJECT, barcodes.get(0).item)
                        .finish();
                startActivity(intent);
            } else {
                // No barcode matched, so the raw code is looked up as a resource. A null result
                // leaves the screen unchanged without any message, while errors from either lookup
                // go to reportException.
                B1IO.in().getMtpnResource(carrierCode, mtpnResource -> {
                    if (mtpnResource != null) {
                        final Intent intent = new IntentEncoder(this, MtpnObjectTasksActivity.class)
                                .put(MtpnObjectTasksActivity.MT_OBJECT, mtpnResource)
                                .finish();
                        startActivity(intent);
                    }
                }, this::reportException);
            }
        }, this::reportException);
    }

    static class ListItemViews extends ViewsDeclarator {

        TextView codeTextView;
        TextView nameTextView;

    }

}
