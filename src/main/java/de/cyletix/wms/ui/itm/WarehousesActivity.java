/*
 * Lists all warehouses and opens ItemsActivity for the one chosen. The list is loaded once in
 * onCreate from B1IO and is not reloaded on resume. A tap passes the tapped warehouse. Scanned
 * text is tried as a warehouse code and as a location code, and ItemsActivity opens with whichever
 * matched.
 */
package de.cyletix.wms.ui.itm;

import android.view.View;
import android.widget.TextView;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.ui.generic.ListActivity;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

/**
 * An activity for picking a warehouse from a list or by scanning a warehouse
 * or location barcode.
 */
public class WarehousesActivity extends ListActivity<ListActivity.State<Warehouse>, Warehouse, WarehousesActivity.LineViews> {

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);

        clearItems();
        addItems(B1IO.in().getWarehouses());
    }

    @Override
    protected int listItemLayout() {
        return R.layout.list_item_warehouse;
    }

    @Override
    protected LineViews makeListItemViews() {
        return new LineViews();
    }

    @Override
    protected void prepareView(ListItemView<LineViews, Warehouse> view) {
        LineViews lineViews = view.views;
        Warehouse warehouse = view.item;

        lineViews.codeTextView.setText(warehouse.code);
        lineViews.nameTextView.setText(warehouse.name);
    }

    @Override
    public void onItemClick(int position, View view, int id, Warehouse warehouse) {
        // The tapped warehouse goes to ItemsActivity under the "warehouse" extra, the same key the
        // scan path uses.
        startActivity(new IntentEncoder(this, ItemsActivity.class)
            .put("warehouse", warehouse)
            .finish());
    }

    /**
     * Both lookups run on every scan. A warehouse match wins over a location with the same code,
     * and text that matches neither does nothing, with no alert.
     */
    @Override
    public void handleRawTextBarcode(String text) {
        // Look for a warehouse.
        Warehouse warehouse = B1IO.in().getWarehouse(text);

        // Look for a location.
        Location location = B1IO.in().getLocation(text);

        if (warehouse != null) {
            // If it is a warehouse, continue to ItemsActivity.
            startActivity(new IntentEncoder(this, ItemsActivity.class)
                .put("warehouse", warehouse)
                .finish());

        } else if (location != null) {
            // If it is a location, continue to ItemsActivity for the location.
            startActivity(new IntentEncoder(this, ItemsActivity.class)
                .put("location", location)
                .finish());
        }
    }

    static class LineViews extends ViewsDeclarator {
        TextView codeTextView;
        TextView nameTextView;
    }
}
