/*
 * Lists the lines of a warehouse transfer, taken from the open lines of a base document or added
 * by hand, and adds destination-location handling on top of the generic add-lines screen. Lines
 * that use destination locations get their own action menu. That menu starts child activities for
 * quantity input, a list of destination locations or a single destination location. The chosen
 * line's index waits in state.selectedLineIndex until onActivityResult writes the result back to
 * that line. Row colours and the bottom button both compare a line's stock quantity with the sum
 * of its destination locations. Under the HEC profile, source and destination warehouses are asked
 * for once and reused for new lines and default warehouses.
 */
package de.cyletix.wms.ui.wtr;

import android.app.Activity;
import android.view.View;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wtr.WtrDoc;
import de.cyletix.wms.models.wtr.WtrLine;
import de.cyletix.wms.ui.generic.AddLinesActivity;
import de.cyletix.wms.ui.generic.LinesActivity;
import de.cyletix.wms.ui.itm.LocationsActivity;
import de.cyletix.wms.ui.util.Alert;
import de.cyletix.wms.ui.util.ListDialog;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.intents.IntentDecoder;
import de.cyletix.wms.util.intents.IntentEncoder;

import java.util.Collections;
import java.util.List;

public class WtrLinesActivity<S extends WtrLinesActivity.State> extends AddLinesActivity<S, WtrDoc, WtrLine, LinesActivity.LineViews> {

	/**
	 * Intent key under which the caller may pass a list of PklLine models; onCreate reads it so
	 * createLineBasedOnLine can pair base lines with them.
	 */
	public static final String PKL_LINES = "pkl lines";
	
	/**
	 * Can be null, which createLineBasedOnLine checks before searching it.
	 */
	private List<PklLine> pklLines;
	
	/**
	 * Request codes from genInt for the three child activities this screen starts itself;
	 * onActivityResult tells their results apart by these values and hands every other code to the
	 * superclass.
	 */
	private final int REQUEST_ADD_TARGET_LOCATION = genInt();
	private final int REQUEST_TARGET_LOCATIONS = genInt();
	private final int REQUEST_SET_TARGET_LOCATION = genInt();

	@Override
	protected Class<?> getStateClass() {
		return State.class;
	}
	
	@Override
	protected void onCreate(IntentDecoder i) {
		super.onCreate(i);
		// Read on every creation, not only the first, since this field lives outside state.
		pklLines = i.getModelList(PKL_LINES);
	}
	
	@Override
	protected void onFirstCreate(IntentDecoder i) {
		super.onFirstCreate(i);
		
		// Runs only on first creation; afterwards the chosen warehouses are read from state.
		if (Profile.prof == Profile.HEC) {
			hecPromptForWarehouses();
		}
	}
	
	/**
	 * Shows two dialogs in a row over the same warehouse list, source first, and opens the
	 * destination dialog only after a source is picked. The other callback passed to each dialog
	 * navigates back.
	 */
	private void hecPromptForWarehouses() {
		List<Warehouse> warehouses = B1IO.in().getWarehouses();
		ListDialog<Warehouse> warehouseListDialog = new ListDialog<>(this, Warehouse::displayString);
		warehouseListDialog.show(R.string.warehouse_from, warehouses, hecFromWarehouse -> {
			state.hecFromWarehouse = hecFromWarehouse;
			warehouseListDialog.show(R.string.warehouse_to, warehouses, hecToWarehouse -> {
				state.hecToWarehouse = hecToWarehouse;
			}, this::navigateBack);
		}, this::navigateBack);
	}

	@Override
	protected String getBaseDocNumText(Document baseDoc) {
		return getString(R.string.wtr_text_base_doc_num, baseDoc.docNum);
	}

	@Override
	protected String getDocNumText(Document baseDoc) {
		return getString(R.string.wtr_text_doc_num, baseDoc.docNum);
	}

	@Override
	protected void getBaseDocLines(Document baseDoc, ResultHandler<List<? extends Line<?>>> res, ExceptionHandler exh) {
		// Open lines are fetched by the base document's id, and res::run adapts the result to the
		// handler type.
		B1IO.in().getWtqOpenLines(baseDoc.docId, res::run, exh);
	}
	
	@Override
	protected WtrLine createLineBasedOnLine(Line<?> baseLine) {
		// Pairs the new line with the PklLine whose baseLine equals this base line; with no list
		// or no match the WtrLine is built with null.
		PklLine pklLine = pklLines == null ? null : Fn.find(pklLines, ppl -> ppl.baseLine.equals(baseLine));
		return new WtrLine(baseLine, pklLine);
	}
	
	@Override
	protected void getBaseDocTextLines(Document baseDoc, ResultHandler<List<TextLine>> res, ExceptionHandler exh) {
		// No text lines are used here; the empty list is posted to the main loop, so the handler
		// runs after this method returns rather than inside it.
		Async.runOnMainLoop(() -> res.run(Collections.emptyList()));
	}

	@Override
	protected WtrLine createNewListItem() {
		WtrLine line = new WtrLine();
		// Under HEC, new lines start with the warehouses picked in the startup dialogs.
		if (Profile.prof == Profile.HEC) {
			line.warehouse = state.hecFromWarehouse;
			line.warehouseTo = state.hecToWarehouse;
		}
		return line;
	}
	
	@Override
	protected Warehouse getDefaultWarehouse(Item item, boolean destination) {
		if (Profile.prof == Profile.HEC) {
			return destination ? state.hecToWarehouse : state.hecFromWarehouse;
		} else {
			return super.getDefaultWarehouse(item, destination);
		}
	}

	@Override
	protected void setLineBackground(View view, WtrLine item) {
		// Lines with destination locations are coloured by how much of their quantity has been
		// placed; other lines keep the generic colouring.
		if (item.useLocationsTo()) {
			setLineBgBasedOnDestLocations(view, item);
		} else {
			super.setLineBackground(view, item);
		}
	}

	private void setLineBgBasedOnDestLocations(View view, WtrLine item) {
		// A line with zero quantity keeps its background untouched.
		if (item.getQuantity() == 0.0) {
			return;
		}
		
		// For a line built from a base document, the base line's stock quantity is the target;
		// otherwise the line's own is.
		double sourceQuantity = item.baseLine != null ? item.baseLine.getStockQuantity() : item.getStockQuantity();
		double destQuantity = item.getLocationsToStockQuantity();
		
		// Green when the values are equal or NF.format gives both the same text; less than the
		// source is yellow, and more falls through to red.
		if (destQuantity == sourceQuantity || NF.format(destQuantity).equals(NF.format(sourceQuantity))) {
			view.setBackgroundResource(R.color.green);
		} else if (destQuantity < sourceQuantity) {
			view.setBackgroundResource(R.color.yellow);
		} else {
			Util.error("To quantity exceeds from quantity, should never happen!");
			view.setBackgroundResource(R.color.red);
		}
	}
	
	@Override
	protected Alert.Options getItemOptions(int position, View view, int index, WtrLine item) {
		
		// Lines without destination locations get the generic menu unchanged.
		if (!item.useLocationsTo()) {
			return super.getItemOptions(position, view, index, item);
		}
		
		Alert.Options opts = Alert.options(this, R.string.prompt_action);

		opts.add(R.string.add_lines_dialog_opt_line_add_qty, () -> {
			showQuantityInputActivity(index, item);
		});
		
		// Only one source-side option is offered, checked in the order batches, serials,
		// locations, plain quantity; the last two also offer editing the whole destination
		// location list.
		if (item.useBatches()) {
			opts.add(R.string.add_lines_dialog_opt_line_batches, () -> {
				startBatchesActivity(index, item);
			});
		} else if (item.useSerials()) {
			opts.add(R.string.add_lines_dialog_opt_line_serials, () -> {
				startSerialsActivity(index, item);
			});
		} else if (item.useLocations()) {
			opts.add(R.string.add_lines_dialog_opt_line_locations, () -> {
				startLocationsActivity(index, item);
			});
			opts.add(R.string.add_lines_dialog_opt_line_to_locations, () -> {
				startAddLocationsToActivity(index, item);
			});
		} else {
			opts.add(R.string.add_lines_dialog_opt_line_set_qty, () -> {
				showQuantityDialog(item);
			});
			opts.add(R.string.add_lines_dialog_opt_line_to_locations, () -> {
				startAddLocationsToActivity(index, item);
			});
		}
		
		// Every destination-location line can add quantity for a target location through
		// WtrQuantityInputActivity.
		opts.add(R.string.add_lines_dialog_opt_line_add_to_location, () -> {
			showQuantityInputActivityForTargetLocation(index, item);
		});

		// Batch and serial lines can also pick one destination location, which onActivityResult
		// applies to all of their batches and serials.
		if (item.useBatches() || item.useSerials()) {
			opts.add(R.string.add_lines_dialog_opt_line_set_to_location, () -> {
				startLocationSelection(index, item);
			});
		}
		
		addPrintLineOption(opts, item);
		addImageAndAttachmentsLineOptions(opts, item);
		addDeleteLineOption(opts, index, item);
		
		return opts;
	}

	private void showQuantityInputActivityForTargetLocation(int index, WtrLine item) {
		// Each starter below stores the line index first; onActivityResult reads it to find the
		// line and then resets it to -1.
		state.selectedLineIndex = index;
		// The child gets the line under the key "line" and returns an edited line under the same
		// key, which replaces the entry at the stored index.
		startActivityForResult(new IntentEncoder(this, WtrQuantityInputActivity.class)
				.put("add dest location", true)
				.put("line", item)
				.finish(), REQUEST_ADD_TARGET_LOCATION);
	}
	

	private void startAddLocationsToActivity(int index, WtrLine item) {
		state.selectedLineIndex = index;
		// Sends the dest locations flag along with the line's quantity and unit;
		// WtrLocationsActivity uses the flag for its title and transaction type.
		startActivityForResult(new IntentEncoder(this, WtrLocationsActivity.class)
			.put("dest locations", true)
			.put("line", item)
			.put("quantity", item.getQuantity())
			.put("unit", item.unit)
			.finish(), REQUEST_TARGET_LOCATIONS);
	}
	
	private void startLocationSelection(int index, WtrLine item) {
		state.selectedLineIndex = index;		
		// The location picker is limited to the line's destination warehouse.
		startActivityForResult(new IntentEncoder(this, LocationsActivity.class)
				.put("warehouse", item.warehouseTo)
				.finish(), REQUEST_SET_TARGET_LOCATION);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, IntentDecoder i) {
		// Results that are not OK go to the superclass, even for this class's request codes, and
		// selectedLineIndex is left as it was.
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, i);
		} else if (requestCode == REQUEST_ADD_TARGET_LOCATION) {
			WtrLine item = i.getModel("line");
			replaceItem(state.selectedLineIndex, item);
			state.selectedLineIndex = -1;
		} else if (requestCode == REQUEST_TARGET_LOCATIONS) {
			WtrLine item = getItem(state.selectedLineIndex);
			state.selectedLineIndex = -1;
			List<Location> locations = i.getModelList("locations");
			// Util.ensure reports a null list, and the check below keeps a null result from wiping
			// the line's existing destinations.
			Util.ensure(locations != null, "Locations activity returned null.");
			if (locations != null) {
				// The returned list replaces the old destination locations rather than adding to
				// them.
				item.locationsTo.clear();
				item.locationsTo.addAll(locations);
			}
		} else if (requestCode == REQUEST_SET_TARGET_LOCATION) {
			WtrLine item = getItem(state.selectedLineIndex);
			state.selectedLineIndex = -1;
			LocationStock location = i.getModel("location");
			Util.ensure(location != null, "LocationsActivity returned null.");
			if (location != null) {
				
				// Each batch gets one destination entry at the chosen location, carrying its full
				// assigned quantity in the line unit and replacing any earlier split.
				for (Batch batch : item.batches) {
					Location locationTo = new Location(location.location);
					locationTo.item = item.item;
					locationTo.unit = item.unit;
					locationTo.assignedQuantity = batch.getAssignedQuantity();
					batch.locationsTo.clear();
					batch.locationsTo.add(locationTo);
				}
				// A serial is one piece in the item's stock unit, so its destination carries
				// quantity 1.
				for (Serial serial : item.serials) {
					Location locationTo = new Location(location.location);
					locationTo.item = item.item;
					locationTo.unit = item.item.unitStock;
					locationTo.assignedQuantity = 1;
					serial.locationTo = locationTo;
				}

			}
		} else {
			super.onActivityResult(requestCode, resultCode, i);
		}
	}
	
	@Override
	protected void applyQuantityInputActivityResults(WtrLine target, WtrLine source) {
		// After the generic merge, destination locations are merged as well, but only when the
		// destination warehouse has locations.
		super.applyQuantityInputActivityResults(target, source);
		
		if (!target.warehouseTo.hasLocations) {
			return;
		}
		
		if (target.useBatches()) {
			// A batch's source destinations are merged only when its assigned quantity differs
			// from its destination sum converted to the batch unit. For example, assigned 5 with
			// destinations already adding up to 5 leaves the batch alone.
			for (Batch sourceBatch : source.batches) {
				Batch targetBatch = Fn.find(target.batches, b -> b.equals(sourceBatch));
				if (targetBatch.getAssignedQuantity() != Fn.sum(targetBatch.locationsTo, l -> Unit.convert(l.assignedQuantity, l.unit, targetBatch.unit))) {
					mergeLocationQuantities(targetBatch.locationsTo, sourceBatch.locationsTo);
				}
			}
		} else if (!target.useSerials()) {
			mergeLocationQuantities(target.locationsTo, source.locationsTo);
		}
	}

	/**
	 * Each source location is appended to the target list, unless an equal location is already
	 * there, in which case its quantity is converted into that entry's unit and added. Example: a
	 * target entry of 2 plus an equal source of 3 in the same unit ends at 5.
	 */
	private void mergeLocationQuantities(List<Location> targetLocations, List<Location> sourceLocations) {
		for (Location sourceLocation : sourceLocations) {
			Location targetLocation = Fn.find(targetLocations, targetLoc -> targetLoc.equals(sourceLocation));
			if (targetLocation == null) {
				targetLocations.add(sourceLocation);
			} else {
				targetLocation.assignedQuantity += Unit.convert(sourceLocation.assignedQuantity, sourceLocation.unit, targetLocation.unit);
			}
		}
	}
	
	@Override
	public void onClickBottomButton(View view) {
		// Saving is blocked while any line's destination quantity doesn't match its stock
		// quantity.
		if (hasUnfinishedAllocation()) {
			Alert.show(this, R.string.wtr_lines_alert_unfinished_allocation);
			return;
		}
		
		// When skipEditDocActivity returns true, the document is posted directly; if every line
		// has zero quantity the user is asked first, and confirming just closes the screen.
		if (skipEditDocActivity()) {
			if (Fn.all(getItems(), line -> line.getQuantity() == 0)) {
				Alert.prompt(this, R.string.ppc_mats_wtr_prompt_empty_booking, this::finish);
			} else {
				startBottomButtonProgressDisplay();				
				// The progress display is ended on success and on failure, and the failure hands
				// the error to endBottomButtonProgressDisplay.
				B1IO.out().createDocument(makeWtrDoc(), getItems(), () -> {
					endBottomButtonProgressDisplay();
					Alert.show(this, R.string.alert_transfer_done, this::finish);
				}, e -> endBottomButtonProgressDisplay(e));
			}
		} else {
			super.onClickBottomButton(view);
		}
	}

	private boolean hasUnfinishedAllocation() {
		// Uses the same match rule as the row colouring, but compares the line's own stock
		// quantity, not the base line's.
		for (WtrLine line : getItems()) {
			if (line.useLocationsTo() && line.getStockQuantity() != line.getLocationsToStockQuantity()
					&& !NF.format(line.getStockQuantity()).equals(NF.format(line.getLocationsToStockQuantity()))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Overridable so direct posting in subclasses can supply another WtrDoc.
	 */
	protected WtrDoc makeWtrDoc() {
		return new WtrDoc();
	}
	
	@Override
	protected Class<?> getQuantityInputActivityClass() {
		return WtrQuantityInputActivity.class;
	}
	
	@Override
	protected Class<?> getListItemEditorActivityClass() {
		return WtrEditLineActivity.class;
	}
	
	@Override
	protected Class<?> getBatchesActivityClass() {
		return WtrBatchesActivity.class;
	}
	
	@Override
	protected Class<?> getSerialsActivityClass() {
		return WtrSerialsActivity.class;
	}
	
	@Override
	protected Class<?> getLocationsActivityClass() {
		return WtrLocationsActivity.class;
	}
	
	@Override
	protected Class<?> getDocEditorActivityClass() {
		return WtrEditDocActivity.class;
	}
	
	@Override
	protected Unit getDefaultUnit(Item item) {
		// ICE defaults to the item's sales unit; every other profile uses the stock unit.
		return Profile.prof == Profile.ICE ? item.getSalesUnit() : item.unitStock;
	}	

	/**
	 * Returning true makes onClickBottomButton post the document itself instead of calling the
	 * superclass handler.
	 */
	protected boolean skipEditDocActivity() {
		return false;
	}
	
	@Override
	protected boolean useExistingItems() {
		return true;
	}

	/**
	 * Holds the warehouses picked under HEC so createNewListItem and getDefaultWarehouse can read
	 * them.
	 */
	public static class State extends AddLinesActivity.State<WtrLine> {
		Warehouse hecFromWarehouse;
		Warehouse hecToWarehouse;
	}
}
