/*
 * Models one line of a warehouse document: the item, quantity, unit, warehouses and the batch,
 * serial and location assignments. writableNodes writes the line out as named nodes. Subclasses
 * set the transaction type through isReleaseTransaction, isPurchase and isSales, and these choose
 * the default unit and whether batches, serials or locations carry the quantity. A line derived
 * from another is filled by initWithBaseLine, which copies the base line's data and then either
 * its expected quantities or the picked quantities of a pick list line. getQuantity sums whichever
 * assignment list is in use, converting between stock units and the line unit through unitRatio,
 * and the info-string methods share one static StringBuilder and one static map that each use
 * resets first.
 */
package de.cyletix.wms.models.base;

import android.content.Context;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.util.B1Writable;
import de.cyletix.wms.io.util.B1WritableList;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Filterable;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class Line<D extends Document> implements Model, B1Writable, Filterable {
	public D document = null;
	/**
	 * -1 marks a line without an id; equals, hashCode and writableNodes all test for it, and
	 * writableNodes writes null in its place.
	 */
	public int lineId = -1;
	/**
	 * Set by initWithBaseLine; its document and lineId give baseDocType, baseDocId and baseDocLine
	 * in writableNodes, and baseDocExpenses collects its document.
	 */
	public Line<?> baseLine = null;
	public boolean isReturnItem;
	public Item item;
	public String itemName;
	public String bpCatalogCode, bpCatalogName; // business partner catalog code / name
	/**
	 * Stock units per line unit: toStockQuantity multiplies by it and fromStockQuantity divides by
	 * it, so with a ratio of 12 a quantity of 2 is 24 in stock units.
	 */
	public double quantity, unitRatio = 1; // unitRatio = unit.ratioToUnit(item.unitStock)
	public double openQuantity;
	public double issuedQuantity;
	public double unreleasedQuantity;
	public boolean discarded;
	public String discardReason;
	public Unit unit;
	public String unitName; // = unit.name if unit != null; not written to B1 (unitId is written instead)
	/**
	 * getQuantity reads only one of batches, serials or locations, checked in that order through
	 * useBatches, useSerials and useLocations.
	 */
	public final List<Batch> batches = new ArrayList<>();
	public final List<Serial> serials = new ArrayList<>();
	public Warehouse warehouse;
	public Warehouse warehouseTo;
	public final List<Location> locations = new ArrayList<>();
	public final List<Location> locationsTo = new ArrayList<>();
	public Address address;
	public String freeText;
	public String acreCostCodeDept, acreCostCodeLoc;
	public String acreDamageType;
	public Boolean hsbLabelCheck;
	public Date dueDate;

	public double unitPrice;
	public final List<AdditionalExpense> additionalExpenses = new ArrayList<>();

	/**
	 * Subclasses may override these; useSerialPicking makes getSerialsQuantity count only picked
	 * serials.
	 */
	public boolean useFakeBatches() { return false; }
	public boolean useSerialPicking() { return false; }

	/**
	 * Every line shares this scratch space for its info strings; each user empties it before
	 * writing, so its content only holds until the next info-string call.
	 */
	private static final StringBuilder sharedStringBuilder = new StringBuilder(1024);
	private static final Map<String, Double> locInfoQtyMap = new LinkedHashMap<>(64);

	protected Line() {
	}

	/**
	 * If no unit is given but the item has a unit group, the default unit for the purchase, sales
	 * or stock context is set, which also sets unitName and unitRatio. A positive unitRatio
	 * argument then overrides the ratio; otherwise the ratio comes from the passed unit, or stays
	 * as setUnit or the field default of 1 left it.
	 */
	protected Line(D document, int lineId, Item item, String itemName, String bpCatalogCode, String bpCatalogName, double quantity, Unit unit, String unitName, double unitRatio, Warehouse warehouse) {
		this.document = document;
		this.lineId = lineId;
		this.item = item;
		this.itemName = itemName;
		this.bpCatalogCode = bpCatalogCode;
		this.bpCatalogName = bpCatalogName;
		this.quantity = quantity;
		this.unit = unit;
		this.unitName = unitName;
		this.warehouse = warehouse;
		if(this.item != null && this.unit == null && item.unitGroupId > 0)
			setUnit(getDefaultUnit());
		if(unitRatio > 0)
			this.unitRatio = unitRatio;
		else if(unit != null) {
			// A unit without an item cannot be related to a stock unit, so the ratio falls back to
			// 1 and the error is reported.
			if(this.item == null) {
				this.unitRatio = 1;
				Util.error("Item is null while unit is not null.");
			} else
				this.unitRatio = unit.ratioToUnit(this.item.unitStock);
		}
	}

	/**
	 * Copies the base line's item, unit, warehouses, open quantity and cost codes, but not its
	 * quantity, lineId, document or assignment lists, which the public overloads handle. The
	 * expense objects themselves are shared between both lines.
	 */
	private void initWithBaseLineInternal(Line<?> baseLine) {
		this.baseLine = baseLine;
		this.openQuantity = baseLine.openQuantity;
		this.item = baseLine.item;
		this.itemName = baseLine.itemName;
		this.bpCatalogCode = baseLine.bpCatalogCode;
		this.bpCatalogName = baseLine.bpCatalogName;
		this.unit = baseLine.unit;
		this.unitName = baseLine.unitName;
		this.unitRatio = baseLine.unitRatio;
		this.warehouse = baseLine.warehouse;
		this.warehouseTo = baseLine.warehouseTo;
		this.additionalExpenses.addAll(baseLine.additionalExpenses);

		this.acreCostCodeDept = baseLine.acreCostCodeDept;
		this.acreCostCodeLoc = baseLine.acreCostCodeLoc;
	}

	/**
	 * Copies only the first assignment list in use, batches before serials before locations,
	 * taking the base amounts as expected values in baseDocAssignedQuantity rather than as
	 * assigned amounts.
	 */
	protected void initWithBaseLine(Line<?> baseLine) {
		initWithBaseLineInternal(baseLine);

		if(useBatches()) {
			this.batches.addAll(copyBatches(baseLine.batches, false));
		} else if(useSerials()) {
			this.serials.addAll(copySerials(baseLine.serials, false));
		} else if(useLocations()) {
			this.locations.addAll(copyLocations(baseLine.locations, false));
		}
	}

	/**
	 * Unlike the one-argument overload, having no pick list means locations are not copied. With a
	 * pick list, the picked amounts become the new line's assigned amounts, and an item without
	 * batches, serials or locations takes the system picked quantity as its line quantity.
	 */
	protected void initWithBaseLine(Line<?> baseLine, PklLine pickListAssignment) {
		initWithBaseLineInternal(baseLine);

		if(pickListAssignment == null) {
			// no pick list assigned: copy batches / serials from the base line
			if(useBatches()) {
				batches.addAll(copyBatches(baseLine.batches, false));
			} else if(useSerials()) {
				serials.addAll(copySerials(baseLine.serials, false));
			}
		} else {
			// pick list assigned: take over the picked quantities
			if(useBatches()) {
				batches.addAll(copyBatches(pickListAssignment.batches, true));
			} else if(useSerials()) {
				serials.addAll(copySerials(pickListAssignment.serials, true));
			} else if(useLocations()) {
				locations.addAll(copyLocations(pickListAssignment.locations, true));
			} else {
				this.quantity = pickListAssignment.systemPickedQuantity;
			}
		}
	}

	/**
	 * Builds fresh batch copies; returning null drops an entry. With usePickedQuantity, batches
	 * with nothing picked are dropped and the picked amount becomes the assigned one; otherwise
	 * the source's assigned amount becomes baseDocAssignedQuantity. When locations are in use, the
	 * quantity lives only in the copied batch locations.
	 */
	protected List<Batch> copyBatches(List<Batch> src, boolean usePickedQuantity) {
		return Fn.mapAndFilter(src, batch -> {
			if(usePickedQuantity && batch.getPickedQuantity() == 0)
				return null;

			Batch ret = new Batch();
			ret.batchNumber = batch.batchNumber;
			ret.item = batch.item;
			ret.warehouse = batch.warehouse;
			ret.unit = batch.unit;

			if(useLocations()) {
				ret.locations.addAll(copyLocations(batch.locations, usePickedQuantity));
			} else if(usePickedQuantity) {
				ret.setAssignedQuantity(batch.getPickedQuantity());
			} else {
				ret.baseDocAssignedQuantity = batch.getAssignedQuantity();
			}

			return ret;
		});
	}

	protected List<Serial> copySerials(List<Serial> src, boolean usePickedQuantity) {
		// Read once before mapping, so one rule covers every serial of the call: with a SQL input
		// client, serials not on hand are dropped.
		final boolean sqlAssignment = B1IO.hasSqlInputClient();
		return Fn.mapAndFilter(src, serial -> {
			if(sqlAssignment && !serial.isOnHand)
				return null;
			if(usePickedQuantity && !serial.isPicked)
				return null;
			Serial ret = new Serial(serial.id, serial.systemNumber, serial.serialNumber, serial.manufacturerNumber, serial.lotNumber, serial.details,
					serial.item, serial.warehouse, serial.location, serial.isOnHand, serial.isCommitted);
			// Only copies made from picked quantities keep the picked mark; base-line copies
			// always start unpicked.
			ret.isPicked = usePickedQuantity && serial.isPicked;
			return ret;
		});
	}

	/**
	 * Copies each location with its restrictions. Picked copies skip zero picked quantities and
	 * take the picked amount as assigned; other copies store the source's assigned amount as
	 * baseDocAssignedQuantity.
	 */
	protected List<Location> copyLocations(List<Location> src, boolean usePickedQuantity) {
		return Fn.mapAndFilter(src, location -> {
			if(usePickedQuantity && location.pickedQuantity == 0)
				return null;

			Location ret = new Location(location.id, location.warehouse, location.code, location.sortCode, location.barcode, location.transactionRestriction, location.itemRestriction, location.itemCode, location.itemGroupId, location.unitRestriction, location.unitId, location.unitGroupId,  location.singleBatch, location.batchNumber);
			ret.item = location.item;
			ret.unit = location.unit;
			if(usePickedQuantity)
				ret.assignedQuantity = location.pickedQuantity;
			else
				ret.baseDocAssignedQuantity = location.assignedQuantity;
			return ret;
		});
	}

	public String getItemName() {
		// Prefers the stored name, then the item's name, then null.
		return itemName == null ? item == null ? null : item.name : itemName;
	}

	public String itemDisplayName() {
		return item != null ? item.displayName() : itemName;
	}

	/**
	 * A null unit falls back to the default name and ratio of the purchase, sales or stock
	 * context, and a non-null unit needs a non-null item for its ratio to the stock unit. With no
	 * unit and a purchase line whose purchaseUnitQty is 6, unitRatio becomes 6.
	 */
	public void setUnit(Unit unit) {
		this.unit = unit;
		if(unit == null) {
			this.unitName = getDefaultUnitName();
			this.unitRatio = getDefaultUnitRatio();
		} else {
			this.unitName = unit.name;
			this.unitRatio = unit.ratioToUnit(item.unitStock);
		}
	}

	public String getUnitName() {
		// Tries in order the nonempty stored unitName, the unit's name, the item's default unit
		// name and finally the placeholder resource.
		return Str.nonempty(unitName) ? unitName : unit != null ? unit.name : getItemUnitName() != null ? getItemUnitName() : App.app.getString(R.string.unit_placeholder);
	}

	private String getItemUnitName() {
		if(item == null)
			return null;
		// An empty default name, such as a missing purchase unit name, falls back to the stock
		// unit name.
		return Str.empty(getDefaultUnitName()) ? item.unitNameStock : getDefaultUnitName();
	}

	public Unit getDefaultUnit() {
		// Purchase is tested before sales, so a line answering true to both uses purchase values;
		// the base class answers false to both and so gets stock values.
		return isPurchase() ? item.getPurchaseUnit() : isSales() ? item.getSalesUnit() : item.unitStock;
	}

	private String getDefaultUnitName() {
		return isPurchase() ? item.unitNamePurchase : isSales() ? item.unitNameSales : item.unitNameStock;
	}

	private double getDefaultUnitRatio() {
		return isPurchase() ? item.purchaseUnitQty : isSales() ? item.salesUnitQty : 1;
	}

	public UnitFilter unitFilter() {
		return isPurchase() ? UnitFilter.Purchase : isSales() ? UnitFilter.Sales : UnitFilter.All;
	}

	/**
	 * Only batch items use batches; ReleaseOnly items use them just in release transactions, and
	 * any other method value throws.
	 */
	public boolean useBatches() {
		if(item == null || !item.hasBatches)
			return false;
		switch(item.bsnMethod()) {
			case EveryTransaction:
				return true;
			case ReleaseOnly:
				return isReleaseTransaction();
			default:
				throw new RuntimeException();
		}
	}

	/**
	 * Same rule as useBatches, applied to serial items.
	 */
	public boolean useSerials() {
		if(item == null || !item.hasSerials)
			return false;
		switch(item.bsnMethod()) {
			case EveryTransaction:
				return true;
			case ReleaseOnly:
				return isReleaseTransaction();
			default:
				throw new RuntimeException();
		}
	}

	/** Whether a release-only serial item in a non-release transaction with assigned locations
	 * gets empty serials. */
	public boolean generateEmptySerials() {
		return item != null && item.hasSerials && item.bsnMethod() == BatchOrSerialMethod.ReleaseOnly && !isReleaseTransaction() && locations.size() > 0;
	}

	/**
	 * Needs an inventory item and a source warehouse with locations; useLocationsTo applies the
	 * same test to the target warehouse.
	 */
	public boolean useLocations() {
		return item != null && item.isInventoryItem && warehouse != null && warehouse.hasLocations;
	}

	public boolean useLocationsTo() {
		return item != null && item.isInventoryItem && warehouseTo != null && warehouseTo.hasLocations;
	}

	public abstract boolean isReleaseTransaction();

	public double getQuantity() {
		// Without an item the stored quantity is returned; otherwise the first assignment list in
		// use supplies it, in the order batches, serials, locations, and the stored field is used
		// only when none applies.
		return item == null ? quantity : useBatches() ? getBatchesQuantity() : useSerials() ? getSerialsQuantity() : useLocations() ? getLocationsQuantity() : quantity;
	}

	/**
	 * Sets inventory document quantity in unit selected for the line.
	 */
	public void setQuantity(double quantity) {
		// getQuantity ignores the field in these cases, so callers must set batch, serial or
		// location amounts instead.
		if(useBatches() || useSerials() || useLocations()) {
			throw new IllegalStateException("Can't set quantity when item has batches/serials or locations are enabled.");
		} else {
			this.quantity = quantity;
		}
	}

	/**
	 * Sets batch quantity in unit selected in Batch (which overrides unit selected in Line)
	 */
	public final void setBatchQuantity(Batch batch, double quantity) {
		// With no line unit and unitRatio 6, setting 2 stores 12 stock units, and getBatchQuantity
		// divides that back to 2.
		if (unit == null) {
			// if line has no unit selected, we insert quantity given to us in stock units
			setBatchQuantityInternal(batch, toStockQuantity(quantity));
		} else {
			// if line has an unit, we use inventory document unit
			setBatchQuantityInternal(batch, quantity);
		}
	}

	/**
	 * Gets batch quantity either in stock units and converts it to inventory doc quantity OR gets
	 * batch quantity in its own unit and leaves it as is.
	 */
	public final double getBatchQuantity(Batch batch) {
		if (unit == null) {
			// if line has no unit, we return quantity in stock units
			return fromStockQuantity(getBatchQuantityInternal(batch));
		} else {
			return getBatchQuantityInternal(batch);
		}
	}

	/**
	 * Gets batch quantity converted to the unit selected for the line.
	 */
	public final double getBatchQuantityInLineUnit(Batch batch) {
		// Unlike getBatchQuantity, a line unit here converts the batch's own amount from
		// batch.unit into the line unit.
		if (unit == null) {
			return fromStockQuantity(getBatchQuantityInternal(batch));
		} else {
			return Unit.convert(getBatchQuantityInternal(batch), batch.unit, unit);
		}
	}

	/**
	 * Overrides that store the amount elsewhere must keep getBatchQuantityInternal reading the
	 * same place.
	 */
	protected void setBatchQuantityInternal(Batch batch, double quantity) {
		batch.setAssignedQuantity(quantity);
	}

	/**
	 * Used in {@link #getBatchQuantity(Batch)}
	 */
	protected double getBatchQuantityInternal(Batch batch) {
		return batch.getAssignedQuantity();
	}

	/**
	 * Expected amounts follow the same unit rule as getBatchQuantity: they are divided by
	 * unitRatio when the line has no unit.
	 */
	public final double getBatchExpectedQuantity(Batch batch) {
		return unit == null ? fromStockQuantity(getBatchExpectedQuantityInternal(batch)) : getBatchExpectedQuantityInternal(batch);
	}

	/**
	 * Used in {@link #getBatchExpectedQuantity(Batch)}
	 */
	protected double getBatchExpectedQuantityInternal(Batch batch) {
		return batch.baseDocAssignedQuantity;
	}

	/**
	 * Sets location quantity in unit selected in Location (which overrides unit selected in Line)
	 */
	public final void setLocationQuantity(Location location, double quantity) {
		if (unit == null) {
			// if line has no unit selected, we insert quantity given to us in stock units
			setLocationQuantityInternal(location, toStockQuantity(quantity));
		} else {
			// if line has an unit, we use inventory document unit
			setLocationQuantityInternal(location, quantity);
		}
	}

	/**
	 * Gets location quantity either in stock units and converts it to inventory doc quantity
	 * OR gets location quantity in its own unit and leaves it as is.
	 */
	public final double getLocationQuantity(Location location) {
		if (unit == null) {
			// if line has no unit, we return quantity in stock units
			return fromStockQuantity(getLocationQuantityInternal(location));
		} else {
			return getLocationQuantityInternal(location);
		}
	}

	/**
	 * Gets location quantity converted to the unit selected for the line.
	 */
	public final double getLocationQuantityInLineUnit(Location location) {
		if (unit == null) {
			return fromStockQuantity(getLocationQuantityInternal(location));
		} else {
			return Unit.convert(getLocationQuantityInternal(location), location.unit, unit);
		}
	}

	/**
	 * Overrides must stay paired with getLocationQuantityInternal, which the sums and info strings
	 * read.
	 */
	protected void setLocationQuantityInternal(Location location, double quantity) {
		location.assignedQuantity = quantity;
	}

	protected double getLocationQuantityInternal(Location location) {
		return location.assignedQuantity;
	}

	protected final double getBatchesQuantity() {
		// With a line unit, batches of 2 and 3 in units that convert 1:1 give 5; without one,
		// stock amounts 12 and 6 with unitRatio 6 give 3.
		if(unit != null) {
			// if line has unit, we convert each batch quantity to it
			return Fn.sum(batches, batch -> Unit.convert(getBatchQuantityInternal(batch), batch.unit, unit));
		} else {
			// if line has no unit, batch quantities are in stock units
			return fromStockQuantity(Fn.sum(batches, this::getBatchQuantityInternal));
		}
	}

	protected final double getSerialsQuantity() {
		// Each serial counts as one stock unit, so 4 serials with unitRatio 2 give 2; with serial
		// picking only picked serials count.
		return useSerialPicking() ? fromStockQuantity(Fn.count(serials, serial -> serial.isPicked)) : fromStockQuantity(serials.size());
	}

	protected final double getLocationsQuantity() { // basically duplicate of getBatchesQuantity
		if(unit != null) {
			// if line has unit, we convert each location quantity to it
			return Fn.sum(locations, location -> Unit.convert(getLocationQuantityInternal(location), location.unit, unit));
		} else {
			// if line has no unit, location quantities are in stock units
			return fromStockQuantity(Fn.sum(locations, this::getLocationQuantityInternal));
		}
	}

	/**
	 * Quantity in the line unit times unitRatio, e.g. 2 with a ratio of 12 gives 24 stock units.
	 */
	public final double getStockQuantity() {
		return getQuantity() * unitRatio;
	}

	public double toStockQuantity(double quantityInUnit) {
		return quantityInUnit * unitRatio;
	}

	protected double fromStockQuantity(double quantityInStockUnits) {
		return quantityInStockUnits / unitRatio;
	}

	public Warehouse getWarehouse() {
		// Falls back to the item's default warehouse, so item must be set whenever warehouse is
		// unset.
		return warehouse == null ? item.defaultWarehouse : warehouse;
	}

	private Warehouse getWarehouseTo() {
		return warehouseTo == null ? item.defaultWarehouse : warehouseTo;
	}

	public boolean isPurchase() {
		return false;
	}
	public boolean isSales() {
		return false;
	}
	public boolean supportsUnitsInSbo() {
		return true;
	}

	@Override public boolean matchesFilter(String filter) {
		// Lines without an item never match; otherwise the item's own filter is tried, then
		// itemName and freeText.
		return item != null && (item.matchesFilter(filter) || Filterable.super.matchesFilter(filter));
	}

	@Override public String[] getFilterStrings() {
		return new String[] { itemName, freeText };
	}

	private Integer getBaseDocType() {
		// Null when there is no base line or its line has no document; writableNodes then writes
		// null for the node.
		Document baseDoc = baseLine != null ? baseLine.document : null;
		return baseDoc != null ? baseDoc.sapObjId() : null;
	}

	private Integer getBaseDocId() {
		Document baseDoc = baseLine != null ? baseLine.document : null;
		return baseDoc != null ? baseDoc.docId : null;
	}

	private Integer getBaseLineId() {
		return baseLine != null ? baseLine.lineId : null;
	}

	public String getBatchInfoString(Context context) {
		// One batch shows only its number, while several show one number-and-quantity row each,
		// labelled with the batch's unit code.
		int batchesSize = batches.size();
		if(batchesSize == 0)
			return context.getString(R.string.lines_text_no_batches);
		if(batchesSize == 1) {
			String batchNumber = batches.get(0).getBatchNumber();
			return context.getString(R.string.lines_text_batch, batchNumber);
		}

		StringBuilder sb = sharedStringBuilder;
		sb.setLength(0);
		boolean isFirst = true;
		for(Batch batch : batches) {
			if(!isFirst) sb.append("\n");
			// getBatchQuantity keeps the batch's own unit when the line has a unit, and otherwise
			// gives stock amounts divided by unitRatio.
			double quantity = getBatchQuantity(batch);
			String unitName = batch.unit == null ? null : batch.unit.code;
			sb.append(batch.getBatchNumber()).append(": ").append(NF.format(quantity, unitName));
			if(isFirst) isFirst = false;
		}
		return context.getString(R.string.lines_text_batches, sb);
	}

	public String getSerialInfoString(Context context) {
		int serialsSize = serials.size();
		if(serialsSize == 0) {
			return context.getString(R.string.lines_text_no_serials);
		} if(serialsSize == 1) {
			String serialNumber = serials.get(0).serialNumber;
			return context.getString(R.string.lines_text_serial, serialNumber);
		} else {
			return context.getString(R.string.lines_text_serial_count, serialsSize);
		}
	}

	/**
	 * Adds to the running sum for a location code; the first insertion fixes that code's position
	 * in the output.
	 */
	private static void updateLocInfoQty(String code, double quantity) {
		Double other = locInfoQtyMap.get(code);
		if(other == null) {
			locInfoQtyMap.put(code, quantity);
		} else {
			locInfoQtyMap.put(code, other + quantity);
		}
	}

	/**
	 * Rows come out in first-seen order because the map is a LinkedHashMap, and one unit name
	 * labels them all.
	 */
	private static String locInfoQtyMapToString(String unitName) {
		StringBuilder sb = sharedStringBuilder;
		sb.setLength(0);
		boolean isFirst = true;
		for(Map.Entry<String, Double> entry : locInfoQtyMap.entrySet()) {
			if(!isFirst) sb.append('\n');
			String locationCode = entry.getKey();
			double quantity = entry.getValue();
			sb.append(locationCode).append(": ").append(NF.format(quantity, unitName));
			if(isFirst) isFirst = false;
		}
		return sb.toString();
	}

	public String getLocationInfoString(Context context) {
		// Batches are checked before serials, matching getQuantity.
		if(!useLocations()) {
			return context.getString(R.string.warehouse_x, warehouse.displayString());
		} else if(useBatches()) {
			return getBatchLocationInfoString(context);
		} else if(useSerials()) {
			return getSerialLocationInfoString(context);
		} else {
			return getSimpleLocationInfoString(context);
		}
	}

	/**
	 * For batch A at L1 with 2, and batch B at L1 with 3 and L2 with 1, the map ends as L1: 5 and
	 * L2: 1. A location amount is converted to the line unit when its unit object differs from the
	 * line's.
	 */
	private String getBatchLocationInfoString(Context context) {
		// quantities of all batches are summed up per location code (location: quantity)
		locInfoQtyMap.clear();
		String unitNameDefault = null;
		for(Batch batch : batches) {
			for(Location location : batch.locations) {
				// unitNameDefault ends as the code of the last location seen, and stays null only
				// when no batch has any location.
				unitNameDefault = location.code;
				double quantity = getLocationQuantity(location);
				if(unit != null && location.unit != unit)
					quantity = Unit.convert(quantity, location.unit, unit);
				updateLocInfoQty(unitNameDefault, quantity);
			}
		}

		if(unitNameDefault == null) {
			return context.getString(R.string.lines_text_no_locations);
		} else if(locInfoQtyMap.size() == 1) {
			// A single code is shown without its quantity.
			return context.getString(R.string.lines_text_location, unitNameDefault);
		} else {
			String unitName = getUnitName();
			return context.getString(R.string.lines_text_locations, locInfoQtyMapToString(unitName));
		}
	}

	private String getSerialLocationInfoString(Context context) {
		// same methods as with batch implementation
		locInfoQtyMap.clear();
		String unitStock = null;
		// Serials without a location are skipped, so a line whose serials all lack one reports no
		// locations.
		for(Serial serial : serials) {
			if(serial.location != null) {
				unitStock = serial.location.code;
				updateLocInfoQty(unitStock, 1); // each serial counts as a quantity of 1
			}
		}

		if(unitStock == null) {
			return context.getString(R.string.lines_text_no_locations);
		} else if(locInfoQtyMap.size() == 1) {
			return context.getString(R.string.lines_text_location, unitStock);
		} else {
			// The counts are stock units, so the item's stock unit name labels them.
			unitStock = item.unitNameStock;
			return context.getString(R.string.lines_text_locations, locInfoQtyMapToString(unitStock));
		}
	}

	/**
	 * Used by simple location assignment: location1: quantity...
	 */
	private String getSimpleLocationInfoString(Context context) {
		int locationsSize = locations.size();
		if (locationsSize == 0) {
			return context.getString(R.string.lines_text_no_locations);
		} else if(locationsSize == 1) {
			return context.getString(R.string.lines_text_location, locations.get(0).code);
		}

		StringBuilder sb = sharedStringBuilder;
		sb.setLength(0);
		// Entries are not merged by code, so a repeated code appears on several rows, each
		// labelled with its own location's unit name.
		for(int i = 0; i < locationsSize; i++) {
			if(i != 0) sb.append("\n");
			Location location = locations.get(i);
			double quantity = getLocationQuantity(location);
			final String unitName;
			if (location.unit == null) unitName = null;
			else unitName = location.unit.name;
			sb.append(location.code).append(": ").append(NF.format(quantity, unitName));
		}
		return context.getString(R.string.lines_text_locations, sb);
	}

	public double getTotalPrice() {
		// Price per line unit times getQuantity, so it follows batch, serial or location sums.
		return unitPrice * getQuantity();
	}

	@Override public String toString() {
		return getClass().getSimpleName() + "{" +
				"lineId=" + lineId +
				", item=" + item +
				", itemName='" + itemName + '\'' +
				", quantity=" + quantity +
				", unit=" + unit +
				", unitName='" + unitName + '\'' +
				", warehouse=" + warehouse +
				'}';
	}

	@Override public Object[][] writableNodes() {
		// Null values mark optional nodes: docId without a document, docLine when lineId is -1,
		// and discarded unless it is set. unitId is -1 without a unit, item must be set, and both
		// warehouse codes fall back to the item's default warehouse.
		return new Object[][] {
				new Object[] { "docId", document != null ? document.docId : null },
				new Object[] { "docLine", lineId != -1 ? lineId : null },
				new Object[] { "baseDocType", getBaseDocType() },
				new Object[] { "baseDocId", getBaseDocId() },
				new Object[] { "baseDocLine", getBaseLineId() },
				new Object[] { "itemCode", item.code },
				new Object[] { "itemName", itemName },
				new Object[] { "itemGroupId", item.groupId },
				new Object[] { "quantity", getQuantity() },
				new Object[] { "unitId", unit != null ? unit.id : -1 },
				new Object[] { "warehouseCode", getWarehouse().code },
				new Object[] { "warehouseToCode", getWarehouseTo().code },
				new Object[] { "batches", new B1WritableList("batch", batches) },
				new Object[] { "serials", new B1WritableList("serial", serials) },
				new Object[] { "locations", new B1WritableList("location", locations) },
				new Object[] { "locationsTo", new B1WritableList("location", locationsTo) },
				new Object[] { "discarded", discarded ? true : null },
		};
	}

	@Override public boolean equals(Object o) {
		if(this == o)
			return true;
		if(null == o || o.getClass() != getClass())
			return false;
		Line<?> other = (Line<?>) o;
		// if either line is saved with a document and line id, they are compared by those identifiers,
		// other lines by item, warehouses and discarded flag
		return (document != null && lineId != -1) || (other.document != null && other.lineId != -1) ? Objects.equals(document, other.document) && lineId == other.lineId :
				Objects.equals(item, other.item) &&
				Objects.equals(warehouse, other.warehouse) &&
				Objects.equals(warehouseTo, other.warehouseTo) &&
				discarded == other.discarded;
	}

	/**
	 * The class is part of the unsaved hash; equals already requires matching classes, and two
	 * unsaved lines with equal item, warehouses and flag are equal even when their quantities
	 * differ.
	 */
	@Override public int hashCode() {
		// same identifiers as in equals
		return document != null && lineId != -1 ? Objects.hash(document, lineId) :
				Objects.hash(getClass(), item, warehouse, warehouseTo, discarded);
	}

	/**
	 * Collects the additional expenses of each distinct document behind the given lines' base
	 * lines. Lines without a base line are dropped, and the set merges documents that are equal
	 * under Document.equals, so each document's expenses are added once, in no fixed order.
	 */
	public static List<AdditionalExpense> baseDocExpenses(Collection<? extends Line<?>> lines) {
		// we need two steps to de-duplicate based on equality
		final List<Line<?>> derivedLines = Fn.mapAndFilter(lines, line -> line.baseLine);
		final Set<Document> derivedDocuments = new HashSet<>(derivedLines.size());
		for(Line<?> derivedLine : derivedLines) {
			derivedDocuments.add(derivedLine.document);
		}

		final List<AdditionalExpense> lineAdditionalExpenses = new ArrayList<>();
		for(Document doc : derivedDocuments) {
			lineAdditionalExpenses.addAll(doc.additionalExpenses);
		}
		return lineAdditionalExpenses;
	}
}
