/*
 * Supplier picker that starts a new purchase order: choosing a supplier opens the purchase order
 * line screen with that supplier. Scanned text is first matched against the loaded supplier codes;
 * if none matches, it is looked up as a barcode in the backend, as is the item barcode of a GS1
 * scan. A barcode tied to a supplier selects that supplier directly. Otherwise the item's default
 * supplier is searched for among the loaded suppliers.
 */
package de.cyletix.wms.ui.por;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.ui.base.SuppliersActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentEncoder;

public class PorSuppliersActivity extends SuppliersActivity {

    @Override
    protected void onSelectBusinessPartner(BusinessPartner bp) {
        startActivity(new IntentEncoder(this, PorLinesActivity.class)
                .put("business partner", bp)
                .finish());
    }

    @Override
    public void handleRawTextBarcode(String code) {
        // first, check if code is directly a supplier code
        BusinessPartner supplier = Fn.find(getItems(), bp -> bp.code.equals(code));
        if (supplier != null) {
            onSelectBusinessPartner(supplier);
        }
        else {
            // look up supplier by barcode
            handleItemScan(code);
        }
    }

    @Override
    public void handleGS1(GS1 gs1) {
        // GS1 scans without an item barcode are silently ignored.
        String itemCode = gs1.getItemBarcode();
        if (itemCode != null) {
            handleItemScan(itemCode);
        }
    }

    private void handleItemScan(String code) {
        showProgressDialog();
        B1IO.in().getBarcodes(code, barcodes -> {
            dismissProgressDialog();

            // An empty result shows a not-found alert; otherwise only the first barcode returned
            // is used.
            if (barcodes.isEmpty()) {
                Alert.show(this, R.string.error_not_found_barcode);
                return;
            }

            Barcode barcode = barcodes.get(0);
            // A supplier recorded on the barcode takes precedence over the item's default
            // supplier.
            if (barcode.supplier != null) {
                onSelectBusinessPartner(barcode.supplier);
            }
            else {
                handleScannedItem(barcode.item);
            }

        }, this::dismissProgressDialog);
    }

    private void handleScannedItem(Item item) {
        // The default supplier must be one of the listed suppliers. If it isn't, or the item's
        // default supplier code is null, an error alert is shown instead.
        BusinessPartner supplier = Fn.find(getItems(), bp -> bp.code.equals(item.defaultSupplierCode));
        if (supplier == null) {
            Alert.show(this, R.string.error_not_found_business_partner);
        }
        else {
            onSelectBusinessPartner(supplier);
        }
    }

}
