/*
 * Quantity input for transfer lines, where addDestLocation switches to destination use: an
 * internal-entry transaction that does not reuse existing items. Behaviour per profile is layered
 * on top. KLEIN locks the location inputs. COATING fills quantities from a batch number across its
 * three fixed warehouse codes and preselects a target warehouse. ACRE can limit the target
 * warehouses to three configured ones. Once the warehouse list arrives, both warehouse change
 * handlers run so dependent fields follow the final selection.
 */
package de.cyletix.wms.ui.wtr;

import android.view.View;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.TransactionType;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.ui.generic.QuantityInputActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.gs1.GS1;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.ArrayList;
import java.util.List;

public class WtrQuantityInputActivity extends QuantityInputActivity<WtrLine> {
	
	/**
	 * Warehouse codes used only under COATING, for batch lookups and the default target.
	 */
	private static final String CoatingGenWarehouse = "01";
	private static final String CoatingPdnWarehouse = "02";
	private static final String CoatingBinWarehouse = "03";

	/**
	 * Batch number from the intent, read only under COATING; it may be absent.
	 */
	private String batchNumber;
	
	@Override
	protected boolean useExistingItems() {
		return !addDestLocation;
	}
	
	@Override
	protected TransactionType getTransactionType() {
		return addDestLocation ? TransactionType.InternalEntry : TransactionType.InternalExit;
	}
	
	@Override
	protected void onCreate(IntentDecoder i) {
		super.onCreate(i);
		
		if (Profile.prof == Profile.COATING) {
			batchNumber = i.getString("batch number");
		}
		
		// KLEIN disables typing location codes and hides the picker buttons on both sides.
		if (Profile.prof == Profile.KLEIN) {
			views.locationCodeEditText.setEnabled(false);
			views.locationButton.setVisibility(View.GONE);
			views.destLocationCodeEditText.setEnabled(false);
			views.destLocationButton.setVisibility(View.GONE);
		}

	}

	@Override
	protected void handleWarehouses(List<Warehouse> warehouses) {
		super.handleWarehouses(warehouses);
		
		if (Profile.prof == Profile.COATING) {
			if (Str.nonempty(batchNumber)) {
				// The lookups are chained, each next one passed as the callback of the one before:
				// CoatingPdnWarehouse, then CoatingBinWarehouse with location, then
				// CoatingGenWarehouse.
				autoFillQtyForBatch(batchNumber, CoatingPdnWarehouse, () -> {
					autoFillQtyAndLocForBatch(batchNumber, CoatingBinWarehouse, () -> {
						autoFillQtyForBatch(batchNumber, CoatingGenWarehouse, null);
					});
				});
			}
			
			// The warehouse with code CoatingBinWarehouse is selected as target only once the
			// spinner holds items.
			Warehouse tgtWarehouse = Fn.find(warehouses, whs -> whs.code.equals(CoatingBinWarehouse));
			if (views.toWarehouseSpinner.getItems() != null) {
				views.toWarehouseSpinner.setSelectedItem(tgtWarehouse);	
			}
		}
		
		// The target list holds at most three warehouses: the default from options, LOG-TRAN, and
		// the one coded in wtrAcreShopWhsCode. Each one not found shows a warning and is left out,
		// so the list can end up empty.
		if (Profile.prof == Profile.ACRE && Options.opts.wtrAcreLimitToWhs) {
			List<Warehouse> warehouseList = new ArrayList<>(3);
			Warehouse defaultWarehouse = Options.opts.getWarehouse();
			Warehouse transitWarehouse = B1IO.in().getWarehouse("LOG-TRAN");
			Warehouse shopWarehouse = B1IO.in().getWarehouse(Options.opts.wtrAcreShopWhsCode);
			if (defaultWarehouse == null) {
				Alert.show(this, "Warning: Default Warehouse not defined, check Options screen.");
			} else {
				warehouseList.add(defaultWarehouse);
			}
			if (transitWarehouse == null) {
				Alert.show(this, "Warning: LOG Transit Warehouse not found (LOG-TRAN).");
			} else {
				warehouseList.add(transitWarehouse);
			}
			if (shopWarehouse == null) {
				Alert.show(this, "Warning: Duka Warehouse not found, check Options screen.");
			} else {
				warehouseList.add(shopWarehouse);
			}
			
			views.toWarehouseSpinner.setItems(warehouseList);
		}
		
		// Runs after every profile branch so dependent views refresh for the final source and
		// destination selection.
		afterChangeWarehouse();
		afterChangeToWarehouse();
	}
	
	@Override
	public void handleGS1(GS1 gs1) {
		// For a scanned code with a batch number, COATING fills from CoatingPdnWarehouse and then
		// CoatingGenWarehouse, without the bin warehouse used at startup.
		super.handleGS1(gs1);
		
		if (Profile.prof == Profile.COATING) {
			String batchNumber = gs1.getBatchNumber();
			if (Str.nonempty(batchNumber)) {
				autoFillQtyForBatch(batchNumber, CoatingPdnWarehouse, () -> {
					autoFillQtyForBatch(batchNumber, CoatingGenWarehouse, null);
				});
			}
		}
	}
	
	@Override
	protected boolean isTransferModule() {
		return true;
	}
}
