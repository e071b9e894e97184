/*
 * Shared row-rendering helpers for production order line lists: resetLineView returns a reused row
 * to its default look, and prepareNonItemLineView then fills it for text or resource lines.
 * Callers must reset first, because prepareNonItemLineView hides views for text lines but never
 * shows them again.
 */
package de.cyletix.wms.ui.wor;

import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.wor.AbstractWorLine;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.util.NF;

public class UiUtil {

    /**
     * Undoes whatever an earlier binding of this reused row changed: the background becomes
     * transparent, quantity and item name are shown, and barcode, batch or serial info and
     * location info are hidden.
     */
    public static void resetLineView(View view, LinesActivity.LineViews views) {
        view.setBackgroundResource(R.color.transparent);
        views.quantityTextView.setVisibility(View.VISIBLE);
        views.itemNameTextView.setVisibility(View.VISIBLE);
        views.barcodeTextView.setVisibility(View.GONE);
        views.batchOrSerialInfoTextView.setVisibility(View.GONE);
        views.locationInfoTextView.setVisibility(View.GONE);
    }

    /**
     * Text lines get a gray row with only their text in the item-code view. Resource lines show
     * code, name and the quantity formatted from quantity, open quantity and unit name. Any other
     * line type throws a RuntimeException.
     */
    public static void prepareNonItemLineView(View view, LinesActivity.LineViews views, AbstractWorLine<?> line) {
        switch (line.type) {
            case Text:
                view.setBackgroundResource(R.color.gray);
                views.itemCodeTextView.setText(line.text);
                views.quantityTextView.setVisibility(View.GONE);
                views.itemNameTextView.setVisibility(View.GONE);
                break;
            case Resource:
                Resource resource = line.resource;
                views.itemCodeTextView.setText(resource.displayCode);
                views.itemNameTextView.setText(resource.name);
                views.quantityTextView.setText(NF.format(line.quantity, line.openQuantity, resource.unitName));
                break;
            default:
                throw new RuntimeException("Invalid production order line type.");
        }
    }
}
