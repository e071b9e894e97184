/*
 * Turns the Sl* response models into the app's domain objects: business partners, warehouses,
 * items, units, bin locations, batches, serials, the headers and lines of the document kinds
 * handled here, pick lists, production orders and inventory counts. Referenced entities are looked
 * up through the SlInputClient. Warehouses, bins, route stages and business-partner data are read
 * from the shared SlCache. The document line builders first build their header and then attach
 * every kept line to that one header object. Pick-list lines are resolved back to base document
 * lines, which are fetched per base document and reused through maps passed between the helper
 * methods.
 */
package de.cyletix.wms.io.sl;

import de.cyletix.wms.R;
import de.cyletix.wms.io.sl.models.base.SlBarcode;
import de.cyletix.wms.io.sl.models.base.SlBatchDetails;
import de.cyletix.wms.io.sl.models.base.SlBoolean;
import de.cyletix.wms.io.sl.models.base.SlBusinessPartner;
import de.cyletix.wms.io.sl.models.base.SlDocAdditionalExpense;
import de.cyletix.wms.io.sl.models.base.SlDocSpecialLines;
import de.cyletix.wms.io.sl.models.base.SlItem;
import de.cyletix.wms.io.sl.models.base.SlItemGroup;
import de.cyletix.wms.io.sl.models.base.SlItemQuantities;
import de.cyletix.wms.io.sl.models.base.SlItemWarehouseInfo;
import de.cyletix.wms.io.sl.models.base.SlLengthUnit;
import de.cyletix.wms.io.sl.models.base.SlLineAdditionalExpense;
import de.cyletix.wms.io.sl.models.base.SlLineBatch;
import de.cyletix.wms.io.sl.models.base.SlLineLocation;
import de.cyletix.wms.io.sl.models.base.SlLineSerial;
import de.cyletix.wms.io.sl.models.base.SlLocation;
import de.cyletix.wms.io.sl.models.base.SlPriceList;
import de.cyletix.wms.io.sl.models.base.SlResource;
import de.cyletix.wms.io.sl.models.base.SlResourceGroup;
import de.cyletix.wms.io.sl.models.base.SlRouteStage;
import de.cyletix.wms.io.sl.models.base.SlSerialDetails;
import de.cyletix.wms.io.sl.models.base.SlSpecialLine;
import de.cyletix.wms.io.sl.models.base.SlUnitGroup;
import de.cyletix.wms.io.sl.models.base.SlWarehouse;
import de.cyletix.wms.io.sl.models.base.SlWeightUnit;
import de.cyletix.wms.io.sl.models.dln.SlDlnPackageType;
import de.cyletix.wms.io.sl.models.inc.SlIncDoc;
import de.cyletix.wms.io.sl.models.inc.SlIncLine;
import de.cyletix.wms.io.sl.models.inc.SlTeamCounter;
import de.cyletix.wms.io.sl.models.inv.SlInvDoc;
import de.cyletix.wms.io.sl.models.inv.SlInvLine;
import de.cyletix.wms.io.sl.models.pch.SlPchDoc;
import de.cyletix.wms.io.sl.models.pch.SlPchLine;
import de.cyletix.wms.io.sl.models.pkl.SlPklDoc;
import de.cyletix.wms.io.sl.models.pkl.SlPklDocsResponse;
import de.cyletix.wms.io.sl.models.pkl.SlPklLine;
import de.cyletix.wms.io.sl.models.pkl.SlPklLinesResponse;
import de.cyletix.wms.io.sl.models.por.SlPorDoc;
import de.cyletix.wms.io.sl.models.por.SlPorLine;
import de.cyletix.wms.io.sl.models.ppc.SlPpcAttr;
import de.cyletix.wms.io.sl.models.prr.SlPrrDoc;
import de.cyletix.wms.io.sl.models.prr.SlPrrLine;
import de.cyletix.wms.io.sl.models.rdr.SlRdrDoc;
import de.cyletix.wms.io.sl.models.rdr.SlRdrLine;
import de.cyletix.wms.io.sl.models.rrr.SlRrrDoc;
import de.cyletix.wms.io.sl.models.rrr.SlRrrLine;
import de.cyletix.wms.io.sl.models.wor.SlIttLine;
import de.cyletix.wms.io.sl.models.wor.SlWorDoc;
import de.cyletix.wms.io.sl.models.wor.SlWorLine;
import de.cyletix.wms.io.sl.models.wor.SlWorStage;
import de.cyletix.wms.io.sl.models.wtq.SlWtqDoc;
import de.cyletix.wms.io.sl.models.wtq.SlWtqLine;
import de.cyletix.wms.models.base.AdditionalExpense;
import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchOrSerialMethod;
import de.cyletix.wms.models.base.BpType;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemGroup;
import de.cyletix.wms.models.base.LengthUnit;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.PackageType;
import de.cyletix.wms.models.base.PickIssueMethod;
import de.cyletix.wms.models.base.PriceList;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.ResourceGroup;
import de.cyletix.wms.models.base.RouteStage;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitGroup;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.base.WeightUnit;
import de.cyletix.wms.models.inc.IncCounters;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.inv.InvLine;
import de.cyletix.wms.models.itt.IttLine;
import de.cyletix.wms.models.pch.PchDoc;
import de.cyletix.wms.models.pch.PchLine;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.models.ppc.AttrValue;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcDocStage;
import de.cyletix.wms.models.ppc.PpcLine;
import de.cyletix.wms.models.prr.PrrDoc;
import de.cyletix.wms.models.prr.PrrLine;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.rrr.RrrDoc;
import de.cyletix.wms.models.rrr.RrrLine;
import de.cyletix.wms.models.settings.Options;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wor.IssueMethod;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds only the cache and client passed in, so every builder's output depends on what those two
 * return at call time. The class-level suppressions cover the whole body.
 */
@SuppressWarnings({
		"ConstantConditions",
		"OptionalGetWithoutIsPresent"
})
class SlConstructor {
	// Shared lookup store, read here for warehouses by code, bins by absolute entry, business
	// partners, their shipping addresses (keyed by partner code, then ship-to code) and route
	// stages by entry.
	private final SlCache cache;
	// Source of item, unit, group, resource and base-line lookups; its calls can throw
	// IOException, which the builders pass on to their callers.
	private final SlInputClient client;

	public SlConstructor(SlCache cache, SlInputClient client) {
		this.cache = cache;
		this.client = client;
	}

	// The partner's type comes from BpType.fromSlValue on the raw card type; code and name are
	// copied as they are.
	BusinessPartner makeBusinessPartner(SlBusinessPartner bp) {
		return new BusinessPartner(bp.CardCode, bp.CardName, BpType.fromSlValue(bp.CardType));
	}

	// An empty code returns null before any client call, so documents without a card code get a
	// null partner. Otherwise fetchBusinessPartners is called ahead of reading cache.bpMap, which
	// this method reads but never writes.
	private BusinessPartner getBusinessPartner(String code) throws IOException {
		if (Str.empty(code)) return null;
		client.fetchBusinessPartners();
		return cache.bpMap.get(code);
	}

	// Looks up the partner's address map by partner code, then the ship-to code inside it. An
	// empty ship-to code or a partner with no map gives null, which the Rdr and Inv line builders
	// replace with a description-only Address.
	private Address getShippingAddress(BusinessPartner bp, String slCode) throws IOException {
		if (Str.empty(slCode)) return null;
		client.fetchBusinessPartners();
		Map<String, Address> map = cache.addressMap.get(bp.code);
		return map == null ? null : map.get(slCode);
	}

	// The inactive flag is inverted into an active flag, so a warehouse flagged inactive becomes
	// inactive here too. The bin-location and drop-ship flags pass through SlBoolean.value
	// unchanged.
	Warehouse makeWarehouse(SlWarehouse warehouse) {
		return new Warehouse(warehouse.WarehouseCode
				, warehouse.WarehouseName
				, !SlBoolean.value(warehouse.Inactive)
				, SlBoolean.value(warehouse.EnableBinLocations)
				, SlBoolean.value(warehouse.DropShip));
	}

	ItemGroup makeItemGroup(SlItemGroup itemGroup) {
		return new ItemGroup(itemGroup.Number, itemGroup.GroupName);
	}

	// Each group definition becomes a member holding its alternate unit with the alternate and
	// base quantities, in the order of the definition collection.
	UnitGroup makeUnitGroup(SlUnitGroup group) {
		return new UnitGroup(group.AbsEntry
				, group.BaseUoM
				, Fn.map(group.UoMGroupDefinitionCollection, elem -> new UnitGroup.Member(elem.AlternateUoM, elem.AlternateQuantity, elem.BaseQuantity)));
	}

	// Resolves the item group, the unit group and four units (stock, inventory, sales, purchasing)
	// through the client before building the item, so a failed lookup aborts with IOException and
	// no item is made. The stock unit is the unit group's base unit, not a unit entry of the item
	// itself.
	Item makeItem(SlItem slItem, long dateDaysTimestamp) throws IOException {
		ItemGroup group = client.getItemGroup(slItem.ItemsGroupCode);
		boolean hasBatches = SlBoolean.value(slItem.ManageBatchNumbers);
		boolean hasSerials = SlBoolean.value(slItem.ManageSerialNumbers);
		BatchOrSerialMethod serialMethod = BatchOrSerialMethod.fromSl(slItem.SRIAndBatchManageMethod);
		PickIssueMethod pickMethod = PickIssueMethod.fromSl(slItem.IssuePrimarilyBy);
		UnitGroup unitGroup = client.getUnitGroup(slItem.UoMGroupEntry);
		Unit unitStock = client.getUnit(slItem.UoMGroupEntry, unitGroup.baseUnitId);
		Unit unitInventory = client.getUnit(slItem.UoMGroupEntry, slItem.InventoryUoMEntry);
		Unit unitSales = client.getUnit(slItem.UoMGroupEntry, slItem.DefaultSalesUoMEntry);
		Unit unitPurchase = client.getUnit(slItem.UoMGroupEntry, slItem.DefaultPurchasingUoMEntry);
		// The item's default warehouse code is looked up in the cache; when that yields null, the
		// cache's default warehouse is used instead.
		Warehouse warehouse = Util.ifNull(cache.getWarehouse(slItem.DefaultWarehouse), cache.defaultWarehouse);
		// Only the exact tree type "iSalesTree" marks a sales tree; any other value, including
		// null, gives false.
		boolean isSalesTree = Objects.equals(slItem.TreeType, "iSalesTree");

		// Missing sales and purchase dimensions and weights become 0.0, while their length and
		// weight units are still resolved through the client. Whether the item is active is
		// decided by slItem.isActive against the supplied day-based timestamp.
		Item item = new Item(slItem.ItemCode, slItem.ItemName, slItem.ForeignName, slItem.BarCode
			, slItem.SWW, slItem.SupplierCatalogNo
			, slItem.ItemsGroupCode, group.name, hasBatches, hasSerials, serialMethod, pickMethod
			, slItem.UoMGroupEntry, unitStock, unitPurchase, unitSales, unitInventory
			, slItem.PurchaseUnit, slItem.SalesUnit, slItem.InventoryUOM
			, slItem.PurchaseItemsPerUnit, slItem.PurchaseQtyPerPackUnit
			, slItem.SalesItemsPerUnit, slItem.SalesQtyPerPackUnit
			, Util.ifNull(slItem.SalesUnitLength, 0.0), Util.ifNull(slItem.SalesUnitWidth, 0.0)
			, Util.ifNull(slItem.SalesUnitHeight, 0.0), Util.ifNull(slItem.SalesUnitWeight, 0.0)
			, Util.ifNull(slItem.PurchaseUnitLength, 0.0), Util.ifNull(slItem.PurchaseUnitWidth, 0.0)
			, Util.ifNull(slItem.PurchaseUnitHeight, 0.0), Util.ifNull(slItem.PurchaseUnitWeight, 0.0)
			, client.getLengthUnit(slItem.SalesLengthUnit), client.getLengthUnit(slItem.SalesWidthUnit)
			, client.getLengthUnit(slItem.SalesHeightUnit), client.getWeightUnit(slItem.SalesWeightUnit)
			, client.getLengthUnit(slItem.PurchaseLengthUnit), client.getLengthUnit(slItem.PurchaseWidthUnit)
			, client.getLengthUnit(slItem.PurchaseHeightUnit), client.getWeightUnit(slItem.PurchaseWeightUnit)
			, warehouse, slItem.Mainsupplier
			, SlBoolean.value(slItem.Properties1), SlBoolean.value(slItem.Properties2)
			, SlBoolean.value(slItem.Properties3), SlBoolean.value(slItem.Properties4)
			, SlBoolean.value(slItem.SalesItem), isSalesTree
			, SlBoolean.value(slItem.PurchaseItem), SlBoolean.value(slItem.InventoryItem)
			, slItem.LeadTime, slItem.isActive(dateDaysTimestamp), slItem.U_PPC_ItemType, slItem.Picture
			, slItem.User_Text);
		// Only the GSVT profile copies U_Typ into gsvtType; under any other profile that field
		// keeps whatever the Item constructor set.
		if (Profile.prof == Profile.GSVT)
			item.gsvtType = slItem.U_Typ;
		return item;
	}

	// The item is required: a null result from the client stops the conversion with
	// IllegalStateException instead of producing a barcode without an item.
	Barcode makeBarcode(SlBarcode slBarcode) throws IOException {
		Item item = client.getItem(slBarcode.ItemNo);
		if (item == null) throw new IllegalStateException("Couldn't fetch item of barcode.");
		// The unit is resolved against the item, using the barcode's UoM entry.
		Unit unit = client.getUnit(item, slBarcode.UoMEntry);
		return new Barcode(slBarcode.Barcode, slBarcode.FreeText, item, unit, null);
	}

	LengthUnit makeLengthUnit(SlLengthUnit slLengthUnit) {
		return new LengthUnit(slLengthUnit.UnitCode, slLengthUnit.UnitDisplay);
	}

	WeightUnit makeWeightUnit(SlWeightUnit slWeightUnit) {
		return new WeightUnit(slWeightUnit.UnitCode, slWeightUnit.UnitDisplay);
	}

	// Translates the four restriction enums of a bin one by one. Each switch lists the constants
	// it accepts and throws a RuntimeException naming the value for any other constant, so a bin
	// carrying an unlisted restriction type fails to convert.
	Location makeLocation(SlLocation slLocation) {
		Location.ItemRestriction itemRestriction;
		switch (slLocation.RestrictedItemType) {
			case briNone:
				itemRestriction = Location.ItemRestriction.None;
				break;
			case briSpecificItem:
				itemRestriction = Location.ItemRestriction.SpecificItem;
				break;
			case briSingleItemOnly:
				itemRestriction = Location.ItemRestriction.SingleItem;
				break;
			case briSpecificItemGroup:
				itemRestriction = Location.ItemRestriction.SpecificItemGroup;
				break;
			case briSpecificItemGroupOnly:
				itemRestriction = Location.ItemRestriction.SingleItemGroup;
				break;
			default:
				throw new RuntimeException("Unhandled item restriction type: " + slLocation.RestrictedItemType);
		}
		Location.UnitRestriction unitRestriction;
		switch (slLocation.RestrictedUoMType) {
			case bruNone:
				unitRestriction = Location.UnitRestriction.None;
				break;
			case bruSpecificUoM:
				unitRestriction = Location.UnitRestriction.SpecificUnit;
				break;
			case bruSingleUoMOnly:
				unitRestriction = Location.UnitRestriction.SingleUnit;
				break;
			case bruSpecificUoMGroup:
				unitRestriction = Location.UnitRestriction.SpecificUnitGroup;
				break;
			case bruSpecificUoMGroupOnly:
				unitRestriction = Location.UnitRestriction.SingleUnitGroup;
				break;
			default:
				throw new RuntimeException("Unhandled unit restriction type: " + slLocation.RestrictedUoMType);
		}
		Location.TransactionRestriction transRestriction;
		switch (slLocation.RestrictedTransType) {
			case brtNoRestrictions:
				transRestriction = Location.TransactionRestriction.None;
				break;
			case brtAllTrans:
				transRestriction = Location.TransactionRestriction.All;
				break;
			// The inbound-transaction restriction becomes NoEntry and the outbound one NoExit; the
			// all-except-inventory value becomes InternalOnly.
			case brtInboundTrans:
				transRestriction = Location.TransactionRestriction.NoEntry;
				break;
			case brtOutboundTrans:
				transRestriction = Location.TransactionRestriction.NoExit;
				break;
			case brtAllExceptInventoryTrans:
				transRestriction = Location.TransactionRestriction.InternalOnly;
				break;
			default:
				throw new RuntimeException("Unhandled transaction restriction type: " + slLocation.RestrictedTransType);
		}
		// A bin is single-batch only for brbSingleBatch; brbNoRestrictions gives false.
		boolean singleBatch;
		switch (slLocation.BatchRestrictions) {
			case brbSingleBatch:
				singleBatch = true;
				break;
			case brbNoRestrictions:
				singleBatch = false;
				break;
			default:
				throw new RuntimeException("Unhandled batch restriction type: " + slLocation.BatchRestrictions);
		}
		// The bin's warehouse is read from the cache by code; the client is not consulted here.
		Warehouse warehouse = cache.getWarehouse(slLocation.Warehouse);

		// AbsEntry is the first constructor argument, and the pick-list code later matches
		// locations by comparing their id with BinAbsEntry.
		return new Location(slLocation.AbsEntry, warehouse, slLocation.BinCode, slLocation.AlternativeSortCode
				, slLocation.BarCode, transRestriction, itemRestriction, slLocation.SpecificItem
				, slLocation.SpecificItemGroup, unitRestriction, slLocation.SpecificUoM, slLocation.SpecificUoMGroup
				, singleBatch, null);
	}

	// Reads cache.locationsById only, never the client.
	private Location getLocation(int absEntry) {
		return cache.locationsById.get(absEntry);
	}

	// A null DefaultBin means no default bin; otherwise the bin is taken from cache.locationsById.
	// The in-stock, committed and ordered quantities are copied without conversion.
	WarehouseStock makeWarehouseStock(SlItemWarehouseInfo.Entry entry) {
		Warehouse warehouse = cache.getWarehouse(entry.WarehouseCode);
		Location defLoc = entry.DefaultBin == null ? null : cache.locationsById.get(entry.DefaultBin);
		return new WarehouseStock(warehouse, defLoc, entry.InStock, entry.Committed, entry.Ordered);
	}

	// The item comes from the client by item code, the status is read through get(), and the
	// warehouse argument is left null.
	Batch makeBatch(SlBatchDetails slBatch) throws IOException {
		Item item = client.getItem(slBatch.ItemCode);
		return new Batch(slBatch.DocEntry, slBatch.SystemNumber, slBatch.Batch, item, null
				, slBatch.Status.get(), slBatch.ManufacturingDate, slBatch.ExpirationDate
				, slBatch.BatchAttribute1, slBatch.BatchAttribute2, slBatch.Details);
	}

	// Serials built here start with no warehouse or location, and with both boolean flags false.
	Serial makeSerial(SlSerialDetails serial) throws IOException {
		Item item = client.getItem(serial.ItemCode);
		return new Serial(serial.DocEntry, serial.SystemNumber, serial.SerialNumber
				, serial.MfrSerialNo, serial.LotNumber, serial.Details, item, null, null
				, false, false);
	}

	PriceList makePriceList(SlPriceList list) {
		return new PriceList(list.PriceListNo, list.PriceListName);
	}

	// Both warehouses come from the cache and the partner from getBusinessPartner, so a transfer
	// without a card code gets a null partner.
	WtqDoc makeWtqDoc(SlWtqDoc slDoc) throws IOException {
		return new WtqDoc(slDoc.DocEntry, slDoc.DocNum, slDoc.DueDate, slDoc.Comments
				, cache.getWarehouse(slDoc.FromWarehouse), cache.getWarehouse(slDoc.ToWarehouse)
				, getBusinessPartner(slDoc.CardCode));
	}

	// Builds the header once and shares it among all lines. The list is sized to the raw line
	// count even when closed lines are skipped.
	List<WtqLine> makeWtqLines(SlWtqDoc.WithLines slDoc, boolean skipClosed) throws IOException {
		WtqDoc doc = makeWtqDoc(slDoc);
		List<WtqLine> lines = new ArrayList<>(slDoc.StockTransferLines.size());
		for (SlWtqLine slLine : slDoc.StockTransferLines) {
			// Closed lines ("bost_Close") are dropped only when skipClosed is set.
			if (skipClosed && slLine.LineStatus.equals("bost_Close")) continue;
			Item item = client.getItem(slLine.ItemCode);
			Unit unit = client.getUnit(item, slLine.UoMEntry);
			// Source and target warehouse are taken per line, so the lines of one transfer can
			// differ from the header's warehouses.
			Warehouse fromWarehouse = cache.getWarehouse(slLine.FromWarehouseCode);
			Warehouse toWarehouse = cache.getWarehouse(slLine.WarehouseCode);
			// The two quantities after the remaining open quantity are passed as 0.0; the
			// remaining open quantity comes straight from the Sl line.
			WtqLine line = new WtqLine(doc, slLine.LineNum, item, slLine.ItemDescription
					, slLine.Quantity, unit, slLine.MeasureUnit, slLine.UnitsOfMeasurment
					, fromWarehouse, toWarehouse, slLine.RemainingOpenQuantity
					, 0.0, 0.0, slLine.ShipDate, slLine.Text);
			lines.add(line);
		}
		return lines;
	}

	// Expenses are mapped after the header exists because each one points back to it through
	// originDoc.
	PorDoc makePorDoc(SlPorDoc slDoc) throws IOException {
		PorDoc doc = new PorDoc(slDoc.DocEntry, slDoc.DocNum, slDoc.NumAtCard, slDoc.DocDueDate
				, slDoc.Comments, slDoc.Reference2, getBusinessPartner(slDoc.CardCode));
		doc.additionalExpenses.addAll(Fn.map(slDoc.DocumentAdditionalExpenses, slItem -> docAdditionalExpense(doc, slItem)));
		return doc;
	}

	// Unlike the Wtq and Rdr builders, this one has no skipClosed flag: closed lines are always
	// dropped.
	List<PorLine> makePorLines(SlPorDoc.WithLines slDoc) throws IOException {
		PorDoc doc = makePorDoc(slDoc);
		List<PorLine> lines = new ArrayList<>(slDoc.DocumentLines.size());
		for (SlPorLine slLine : slDoc.DocumentLines) {
			if (slLine.LineStatus.equals("bost_Close")) continue;
			Item item = client.getItem(slLine.ItemCode);
			String bpCode = doc.businessPartner.code;
			// A null supplier catalogue number becomes "". Only a non-empty number triggers the
			// client lookup of the partner's catalogue name; otherwise the name is "" too. This
			// reads doc.businessPartner.code, so the header needs a partner.
			String bpItemNo = Util.ifNull(slLine.SupplierCatNum, "");
			String bpItemName = Str.empty(bpItemNo) ? "" : client.getItemBpCatalogName(item.code, bpCode, bpItemNo);
			Unit unit = client.getUnit(item, slLine.UoMEntry);
			Warehouse warehouse = cache.getWarehouse(slLine.WarehouseCode);
			PorLine line = new PorLine(doc, slLine.LineNum, item, slLine.ItemDescription
					, bpItemNo, bpItemName, slLine.Quantity, slLine.RemainingOpenQuantity
					, unit, slLine.MeasureUnit, slLine.UnitsOfMeasurment, warehouse
					, slLine.ShipDate, slLine.Text);
			lines.add(line);
			line.additionalExpenses.addAll(Fn.map(slLine.DocumentLineAdditionalExpenses, this::lineAdditionalExpense));
		}
		return lines;
	}

	// Same shape as makePorDoc: the partner is resolved first, and the expenses are linked to the
	// finished header.
	PchDoc makePchDoc(SlPchDoc slDoc) throws IOException {
		BusinessPartner bp = getBusinessPartner(slDoc.CardCode);
		PchDoc doc = new PchDoc(slDoc.DocEntry, slDoc.DocNum, slDoc.NumAtCard, slDoc.DocDueDate
				, slDoc.Comments, slDoc.Reference2, bp);
		doc.additionalExpenses.addAll(Fn.map(slDoc.DocumentAdditionalExpenses, slItem -> docAdditionalExpense(doc, slItem)));
		return doc;
	}

	// Delegates with the document's own lines. The two-argument form lets a caller pass a
	// different line list for the same header.
	List<PchLine> makePchLines(SlPchDoc.WithLines slDoc) throws IOException {
		return makePchLines(slDoc, slDoc.DocumentLines);
	}

	List<PchLine> makePchLines(SlPchDoc slDocAny, List<SlPchLine> slLines) throws IOException {
		PchDoc doc = makePchDoc(slDocAny);
		List<PchLine> lines = new ArrayList<>(slLines.size());
		for (SlPchLine slLine : slLines) {
			if (slLine.LineStatus.equals("bost_Close")) continue;
			Item item = client.getItem(slLine.ItemCode);
			String bpCode = doc.businessPartner.code;
			String bpItemNo = Util.ifNull(slLine.SupplierCatNum, "");
			String bpItemName = Str.empty(bpItemNo) ? "" : client.getItemBpCatalogName(item.code, bpCode, bpItemNo);
			// The unit is resolved through the item's unit-group id and the line's UoM entry, not
			// through the item object.
			Unit unit = client.getUnit(item.unitGroupId, slLine.UoMEntry);
			Warehouse warehouse = cache.getWarehouse(slLine.WarehouseCode);
			PchLine line = new PchLine(doc, slLine.LineNum, item, slLine.ItemDescription
					, bpItemNo, bpItemName, slLine.Quantity, slLine.RemainingOpenQuantity
					, unit, slLine.MeasureUnit, slLine.UnitsOfMeasurment, warehouse
					, slLine.ShipDate, slLine.Text);
			lines.add(line);
			line.additionalExpenses.addAll(Fn.map(slLine.DocumentLineAdditionalExpenses, this::lineAdditionalExpense));
		}
		return lines;
	}

	// The partner is resolved before the address because getShippingAddress reads the partner's
	// code. The header's ship-to code picks the document address.
	RdrDoc makeRdrDoc(SlRdrDoc slDoc) throws IOException {
		BusinessPartner bp = getBusinessPartner(slDoc.CardCode);
		Address addr = getShippingAddress(bp, slDoc.ShipToCode);
		RdrDoc doc = new RdrDoc(slDoc.DocEntry, slDoc.DocNum, slDoc.NumAtCard, slDoc.DocDate
				, slDoc.DocDueDate, slDoc.Comments, slDoc.Reference2, bp, addr, null);
		// Only the exact value "Y" sets the prime flag; null or any other string leaves it false.
		doc.isPrimeOrder = "Y".equals(slDoc.U_IsPrime);
		doc.additionalExpenses.addAll(Fn.map(slDoc.DocumentAdditionalExpenses, slItem -> docAdditionalExpense(doc, slItem)));
		// wp01Order is overwritten only when U_WPREIHE is present; otherwise it keeps the value
		// set by the RdrDoc constructor.
		if (slDoc.U_WPREIHE != null) doc.wp01Order = slDoc.U_WPREIHE;
		return doc;
	}

	// The expense carries the Sl line number as id, a link to its document and the still-unpaid
	// amount. For example, a LineTotal of 100.0 with PaidToDate 30.0 gives a price of 70.0.
	private AdditionalExpense docAdditionalExpense(Document doc, SlDocAdditionalExpense slItem) {
		AdditionalExpense e = new AdditionalExpense();
		e.id = slItem.LineNum;
		e.originDoc = doc;
		e.price = slItem.LineTotal - slItem.PaidToDate;
		return e;
	}

	List<RdrLine> makeRdrLines(SlRdrDoc.WithLines slDoc, boolean skipClosed) throws IOException {
		return makeRdrLines(slDoc, slDoc.DocumentLines, skipClosed);
	}

	// Every kept line gets the one shared header, and closed lines are skipped only with
	// skipClosed. Batches, serials and expenses are added after the line exists because they copy
	// its item, warehouse and unit.
	List<RdrLine> makeRdrLines(SlRdrDoc slDocAny, List<SlRdrLine> slLines, boolean skipClosed) throws IOException {
		RdrDoc doc = makeRdrDoc(slDocAny);
		List<RdrLine> lines = new ArrayList<>(slLines.size());
		for (SlRdrLine slLine : slLines) {
			if (skipClosed && slLine.LineStatus.equals("bost_Close")) continue;
			Item item = client.getItem(slLine.ItemCode);
			String bpCode = doc.businessPartner.code;
			String bpItemNo = Util.ifNull(slLine.SupplierCatNum, "");
			String bpItemName = Str.empty(bpItemNo) ? "" : client.getItemBpCatalogName(item.code, bpCode, bpItemNo);
			Unit unit = client.getUnit(item, slLine.UoMEntry);
			Warehouse warehouse = cache.getWarehouse(slLine.WarehouseCode);
			// Each line looks up its own ship-to code. If that code is empty or unknown, the line
			// falls back to an Address holding the partner and the ship-to description text.
			Address addr = getShippingAddress(doc.businessPartner, slLine.ShipToCode);
			if (addr == null) addr = new Address(doc.businessPartner, slLine.ShipToDescription);
			RdrLine line = new RdrLine(doc, slLine.LineNum, item, slLine.ItemDescription
					, bpItemNo, bpItemName, slLine.Quantity, slLine.RemainingOpenQuantity
					, 0.0, slLine.PickQuantity
					, unit, slLine.MeasureUnit, slLine.UnitsOfMeasurment, warehouse
					, slLine.ShipDate, addr, slLine.Text);
			lines.add(line);
			line.batches.addAll(makeLineBatches(line, slLine.BatchNumbers));
			line.serials.addAll(makeLineSerials(line, slLine.SerialNumbers));
			line.additionalExpenses.addAll(Fn.map(slLine.DocumentLineAdditionalExpenses, this::lineAdditionalExpense));
		}
		return lines;
	}

	// Line-level expenses use the group code as id and get no originDoc. Their price is the unpaid
	// remainder, computed as for document expenses.
	private AdditionalExpense lineAdditionalExpense(SlLineAdditionalExpense slItem) {
		AdditionalExpense e = new AdditionalExpense();
		e.id = slItem.GroupCode;
		e.price = slItem.LineTotal - slItem.PaidToDate;
		return e;
	}

	// The partner is resolved through getBusinessPartner, so an empty card code leaves it null.
	PrrDoc makePrrDoc(SlPrrDoc slDoc) throws IOException {
		PrrDoc doc = new PrrDoc(slDoc.DocEntry, slDoc.DocNum, slDoc.NumAtCard, slDoc.Reference2
				, slDoc.DocDueDate, getBusinessPartner(slDoc.CardCode));
		doc.additionalExpenses.addAll(Fn.map(slDoc.DocumentAdditionalExpenses, slItem -> docAdditionalExpense(doc, slItem)));
		return doc;
	}

	// Keeps lines whose BaseType is not a Number (treated as -1) or whose numeric value is 20. A
	// BaseType of 17, for example, drops the line.
	List<PrrLine> makePrrLines(SlPrrDoc.WithLines slDoc) throws IOException {
		List<SlPrrLine> slLines = Fn.filter(slDoc.DocumentLines, slLine -> {
			int baseTypeInt = slLine.BaseType instanceof Number ? ((Number) slLine.BaseType).intValue() : -1;
			return baseTypeInt == -1 || baseTypeInt == 20;
		});
		// With no line left, returns an empty list before the header, partner and expenses are
		// built, so no business-partner fetch happens.
		if (slLines.isEmpty()) return Collections.emptyList();

		PrrDoc doc = makePrrDoc(slDoc);
		List<PrrLine> lines = new ArrayList<>(slLines.size());
		// Unlike the Rrr builder, this loop makes no closed-line check; every line that passed the
		// filter is converted.
		for (SlPrrLine slLine : slLines) {
			Item item = client.getItem(slLine.ItemCode);
			String bpCode = doc.businessPartner.code;
			String bpItemNo = Util.ifNull(slLine.SupplierCatNum, "");
			String bpItemName = Str.empty(bpItemNo) ? "" : client.getItemBpCatalogName(item.code, bpCode, bpItemNo);
			Unit unit = client.getUnit(item, slLine.UoMEntry);
			Warehouse warehouse = cache.getWarehouse(slLine.WarehouseCode);
			PrrLine line = new PrrLine(doc, slLine.LineNum, item, slLine.ItemDescription
					, bpItemNo, bpItemName, slLine.Quantity, unit, slLine.MeasureUnit
					, slLine.UnitsOfMeasurment, warehouse, slLine.RemainingOpenQuantity);
			lines.add(line);
			line.batches.addAll(makeLineBatches(line, slLine.BatchNumbers));
			line.serials.addAll(makeLineSerials(line, slLine.SerialNumbers));
			line.additionalExpenses.addAll(Fn.map(slLine.DocumentLineAdditionalExpenses, this::lineAdditionalExpense));
		}
		return lines;
	}

	// A document counts as paid once PaidToDate reaches DocTotal. For example, 50.0 paid on a 50.0
	// total gives true, and 49.0 gives false.
	InvDoc makeInvDoc(SlInvDoc slDoc) throws IOException {
		BusinessPartner bp = getBusinessPartner(slDoc.CardCode);
		Address addr = getShippingAddress(bp, slDoc.ShipToCode);
		boolean isPaid = slDoc.PaidToDate >= slDoc.DocTotal;
		InvDoc doc = new InvDoc(slDoc.DocEntry, slDoc.DocNum, slDoc.NumAtCard, slDoc.DocDate
				, slDoc.DocDueDate, slDoc.Comments, slDoc.Reference2, bp, addr, null, isPaid);
		doc.additionalExpenses.addAll(Fn.map(slDoc.DocumentAdditionalExpenses, slItem -> docAdditionalExpense(doc, slItem)));
		doc.isPrimeOrder = "Y".equals(slDoc.U_IsPrime);
		return doc;
	}

	List<InvLine> makeInvLines(SlInvDoc.WithLines slDoc, boolean skipClosed) throws IOException {
		return makeInvLines(slDoc, slDoc.DocumentLines, skipClosed);
	}

	// Mirrors makeRdrLines: one shared header, an optional closed-line skip, the per-line address
	// fallback, and batches, serials and expenses attached after the line is built.
	List<InvLine> makeInvLines(SlInvDoc slDocAny, List<SlInvLine> slLines, boolean skipClosed) throws IOException {
		InvDoc doc = makeInvDoc(slDocAny);
		List<InvLine> lines = new ArrayList<>(slLines.size());
		for (SlInvLine slLine : slLines) {
			if (skipClosed && slLine.LineStatus.equals("bost_Close")) continue;
			Item item = client.getItem(slLine.ItemCode);
			String bpCode = doc.businessPartner.code;
			String bpItemNo = Util.ifNull(slLine.SupplierCatNum, "");
			String bpItemName = Str.empty(bpItemNo) ? "" : client.getItemBpCatalogName(item.code, bpCode, bpItemNo);
			// The unit is resolved by unit-group id, as in the Pch builder.
			Unit unit = client.getUnit(item.unitGroupId, slLine.UoMEntry);
			Warehouse warehouse = cache.getWarehouse(slLine.WarehouseCode);
			Address addr = getShippingAddress(doc.businessPartner, slLine.ShipToCode);
			if (addr == null) addr = new Address(doc.businessPartner, slLine.ShipToDescription);
			InvLine line = new InvLine(doc, slLine.LineNum, item, slLine.ItemDescription
					, bpItemNo, bpItemName, slLine.Quantity, slLine.RemainingOpenQuantity
					, 0.0, slLine.PickQuantity
					, unit, slLine.MeasureUnit, slLine.UnitsOfMeasurment, warehouse, slLine.ShipDate
					, addr, slLine.Text);
			lines.add(line);
			line.batches.addAll(makeLineBatches(line, slLine.BatchNumbers));
			line.serials.addAll(makeLineSerials(line, slLine.SerialNumbers));
			line.additionalExpenses.addAll(Fn.map(slLine.DocumentLineAdditionalExpenses, this::lineAdditionalExpense));
		}
		return lines;
	}

	RrrDoc makeRrrDoc(SlRrrDoc slDoc) throws IOException {
		RrrDoc doc = new RrrDoc(slDoc.DocEntry, slDoc.DocNum, slDoc.NumAtCard, slDoc.Reference2
				, slDoc.DocDueDate, getBusinessPartner(slDoc.CardCode));
		doc.additionalExpenses.addAll(Fn.map(slDoc.DocumentAdditionalExpenses, slItem -> docAdditionalExpense(doc, slItem)));
		return doc;
	}

	// Filters as makePrrLines does but keeps numeric BaseType 15 instead of 20. An empty result
	// returns before the header is built.
	List<RrrLine> makeRrrLines(SlRrrDoc.WithLines slDoc) throws IOException {
		List<SlRrrLine> slLines = Fn.filter(slDoc.DocumentLines, slLine -> {
			int baseTypeInt = slLine.BaseType instanceof Number ? ((Number) slLine.BaseType).intValue() : -1;
			return baseTypeInt == -1 || baseTypeInt == 15;
		});
		if (slLines.isEmpty()) return Collections.emptyList();

		RrrDoc doc = makeRrrDoc(slDoc);
		List<RrrLine> lines = new ArrayList<>(slLines.size());
		for (SlRrrLine slLine : slLines) {
			// Closed lines are dropped after the BaseType filter, so the result can be empty even
			// though the header was already built.
			if (slLine.LineStatus.equals("bost_Close")) continue;
			Item item = client.getItem(slLine.ItemCode);
			String bpCode = doc.businessPartner.code;
			String bpItemNo = Util.ifNull(slLine.SupplierCatNum, "");
			String bpItemName = Str.empty(bpItemNo) ? "" : client.getItemBpCatalogName(item.code, bpCode, bpItemNo);
			Unit unit = client.getUnit(item, slLine.UoMEntry);
			Warehouse warehouse = cache.getWarehouse(slLine.WarehouseCode);
			RrrLine line = new RrrLine(doc, slLine.LineNum, item, slLine.ItemDescription
					, bpItemNo, bpItemName, slLine.Quantity, unit, slLine.MeasureUnit
					, slLine.UnitsOfMeasurment, warehouse, slLine.RemainingOpenQuantity);
			lines.add(line);
			line.batches.addAll(makeLineBatches(line, slLine.BatchNumbers));
			line.serials.addAll(makeLineSerials(line, slLine.SerialNumbers));
			line.additionalExpenses.addAll(Fn.map(slLine.DocumentLineAdditionalExpenses, this::lineAdditionalExpense));
		}
		return lines;
	}

	// Builds bare pick-list headers from the response, passing the two trailing zeros for every
	// list; no lines or statuses are set here.
	List<PklDoc> makePklDocs(SlPklDocsResponse lists) {
		return Fn.map(lists.value, slList -> new PklDoc(slList.Absoluteentry, slList.PickDate, slList.Name, slList.Remarks, 0, 0));
	}

	// Converts one pick list with fresh base-line maps, so its base documents are fetched anew for
	// this call. Lines of slListCurrent are matched by LineNumber, and their bin allocations are
	// applied first in makePklLine.
	List<PklLine> makePklLines(SlPklDoc.WithLines slList, SlPklDoc.WithLines slListCurrent) throws IOException {
		return makePklLines(makePklDoc(slList),
				new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), slList, slListCurrent);
	}

	// One set of base-line maps spans every list in the response, so a base document referenced by
	// several pick lists goes through the client once per call.
	List<PklLine> makePklLines(SlPklLinesResponse slResponse) throws IOException {
		List<PklLine> result = new ArrayList<>();
		Map<Integer, List<RdrLine>> orderRdrLines = new HashMap<>();
		Map<Integer, List<InvLine>> invRdrLines = new HashMap<>();
		Map<Integer, List<WorLine>> worRdrLines = new HashMap<>();
		Map<Integer, List<WtqLine>> wtqRdrLines = new HashMap<>();
		for (SlPklDoc.WithLines slList : slResponse.value) {
			PklDoc pklDoc = makePklDoc(slList);
			List<PklLine> pklLines = makePklLines(pklDoc, orderRdrLines, invRdrLines, worRdrLines, wtqRdrLines, slList, null);
			// Lists with no convertible lines are left out. Otherwise the header status is set
			// from its lines before they join the flat result.
			if (pklLines.isEmpty()) continue;
			pklDoc.setStatusFromLines(pklLines);
			result.addAll(pklLines);
		}
		return result;
	}

	private PklDoc makePklDoc(SlPklDoc slList) {
		return new PklDoc(slList.Absoluteentry, slList.PickDate, slList.Name, slList.Remarks, 0, 0);
	}

	// The maps memoize base lines by base document entry and are filled by the getPklBase helpers
	// as lines are resolved. Passing the same maps across calls shares those fetched lines.
	private List<PklLine> makePklLines(PklDoc pklDoc, Map<Integer, List<RdrLine>> orderRdrLines
			, Map<Integer, List<InvLine>> orderInvLines, Map<Integer, List<WorLine>> orderWorLines
			, Map<Integer, List<WtqLine>> orderWtqLines
			, SlPklDoc.WithLines slList, SlPklDoc.WithLines slListCurrent) throws IOException {

		// With warehouse filtering switched on in the options, only base lines in the configured
		// warehouse are kept; otherwise filterWh stays null and no filter applies.
		String filterWh = Options.opts.filterPklByWarehouse ? Options.opts.warehouseCode : null;

		return Fn.mapAndFilter(slList.PickListsLines, slLine -> {
			// Returning null leaves the line out. Closed picks are dropped first, before any base
			// document is fetched.
			if (Objects.equals(slLine.PickStatus, "ps_Closed")) return null;
			Line<?> line;
			// The base object type picks the source of the base line: 17 uses Rdr lines, 13 uses
			// Inv lines and 1250000001 uses Wtq lines. Any other type drops the pick line.
			if (slLine.BaseObjectType.intValue() == 17) {
				line = getPklBaseRdrLine(slLine.OrderEntry, slLine.OrderRowID, orderRdrLines);
			} else if (slLine.BaseObjectType.intValue() == 13) {
				line = getPklBaseInvLine(slLine.OrderEntry, slLine.OrderRowID, orderInvLines);
			} else if (slLine.BaseObjectType.intValue() == 1250000001) {
				line = getPklBaseWtqLine(slLine.OrderEntry, slLine.OrderRowID, orderWtqLines);
			} else {
				return null;
			}
			if (filterWh != null && !Objects.equals(line.warehouse.code, filterWh)) {
				// Skip picks whose base line is not in the targeted warehouse.
				return null;
			}
			// The matching current line is found by equal LineNumber. Without a current list it
			// stays null, and makePklLine skips the allocation pass over it.
			SlPklLine slLineCurrent = slListCurrent == null ? null : Fn.find(slListCurrent.PickListsLines
					, el -> el.LineNumber.equals(slLine.LineNumber));
			return makePklLine(pklDoc, line, slLine, slLineCurrent);
		});
	}

	// Fetches all base lines of a document once and stores them under the order entry, so later
	// pick lines of the same document are resolved from the map. The row is then matched on lineId
	// equal to the order row id.
	private RdrLine getPklBaseRdrLine(int orderEntry, int orderRowId, Map<Integer, List<RdrLine>> orderRdrLines) throws IOException {
		List<RdrLine> lines = orderRdrLines.get(orderEntry);
		if (lines == null) {
			lines = client.getPklBaseRdrLines(orderEntry);
			orderRdrLines.put(orderEntry, lines);
		}
		return Fn.find(lines, line -> line.lineId == orderRowId);
	}

	private InvLine getPklBaseInvLine(int orderEntry, int orderRowId, Map<Integer, List<InvLine>> orderInvLines) throws IOException {
		List<InvLine> lines = orderInvLines.get(orderEntry);
		if (lines == null) {
			lines = client.getPklBaseInvLines(orderEntry);
			orderInvLines.put(orderEntry, lines);
		}
		return Fn.find(lines, line -> line.lineId == orderRowId);
	}

	private WorLine getPklBaseWorLine(int orderEntry, int orderRowId, Map<Integer, List<WorLine>> orderWorLines) throws IOException {
		List<WorLine> lines = orderWorLines.get(orderEntry);
		if (lines == null) {
			lines = client.getPklBaseWorLines(orderEntry);
			orderWorLines.put(orderEntry, lines);
		}
		return Fn.find(lines, line -> line.lineId == orderRowId);
	}

	private WtqLine getPklBaseWtqLine(int orderEntry, int orderRowId, Map<Integer, List<WtqLine>> orderWtqLines) throws IOException {
		List<WtqLine> lines = orderWtqLines.get(orderEntry);
		if (lines == null) {
			lines = client.getPklBaseWtqLines(orderEntry);
			orderWtqLines.put(orderEntry, lines);
		}
		return Fn.find(lines, line -> line.lineId == orderRowId);
	}

	// Released and picked quantities are divided by the base line's unit ratio: 24 released with a
	// ratio of 12 gives 2, and 6 picked gives 0.5. Batch and bin quantities are instead converted
	// from the item's stock unit to the line's unit.
	private PklLine makePklLine(PklDoc pklDoc, Line<?> pickLine, SlPklLine slLine, SlPklLine slLineCurr) {
		Unit unit = pickLine.unit;
		Unit stockUnit = pickLine.item.unitStock;

		PklLine line = new PklLine(pklDoc, slLine.LineNumber, pickLine, slLine.ReleasedQuantity / pickLine.unitRatio, slLine.PickedQuantity / pickLine.unitRatio);
		// The base line's batches and serials are added first so that picked entries can match
		// them by number. The serial reset acts on the same Serial objects the base line holds,
		// leaving only serials named in the pick line marked picked.
		line.batches.addAll(pickLine.batches);
		line.serials.addAll(pickLine.serials);
		for (Serial serial : line.serials) serial.isPicked = false;

		// A batch named in the pick line is matched by batch number or added. Its picked quantity
		// is set from the batch entry only when the line does not use locations; with locations,
		// quantities come from the bin loops below.
		for (SlLineBatch slBatch : slLine.BatchNumbers) {
			Batch batch = getOrAddPklBatch(line, slBatch);
			if (!line.useLocations()) batch.setPickedQuantity(Unit.convert(slBatch.Quantity, stockUnit, unit));
		}
		for (SlLineSerial slSerial : slLine.SerialNumbers) {
			Serial serial = getOrAddPklSerial(line, slSerial);
			serial.isPicked = true;
		}
		// Allocations of the current line run first and set each bin's assigned quantity,
		// converted to the line's unit.
		if (slLineCurr != null) {
			for (SlLineLocation slLocation : slLineCurr.DocumentLinesBinAllocations) {
				Location location = getOrAddPklLocation(line, slLineCurr, slLocation);
				location.assignedQuantity = Unit.convert(slLocation.Quantity, stockUnit, unit);
			}
		}

		// A bin's picked quantity is replaced by this allocation, and its assigned quantity grows
		// by the same amount only when the earlier pass gave it a positive value. For example,
		// assigned 5 and picked 3 end as assigned 8 and picked 3, while a bin with assigned 0
		// stays at 0.
		for (SlLineLocation slLocation : slLine.DocumentLinesBinAllocations) {
			Location location = getOrAddPklLocation(line, slLine, slLocation);
			double qty = Unit.convert(slLocation.Quantity, stockUnit, unit);
			if (location.assignedQuantity > 0) location.assignedQuantity += qty;
			location.pickedQuantity = qty;
		}
		return line;
	}

	// Matches by batch number within the line. A new batch takes its warehouse, item and unit from
	// the pick line and is appended, so later lookups find it.
	private Batch getOrAddPklBatch(PklLine line, SlLineBatch slBatch) {
		Batch batch = Fn.find(line.batches, el -> el.batchNumber.equals(slBatch.BatchNumber));
		if (batch == null) {
			batch = new Batch();
			line.batches.add(batch);
			batch.batchNumber = slBatch.BatchNumber;
			batch.warehouse = line.warehouse;
			batch.item = line.item;
			batch.unit = line.unit;
		}
		return batch;
	}

	// Matches by serial number. A serial not already on the line is added as picked, with its
	// system and internal numbers taken from the pick entry.
	private Serial getOrAddPklSerial(PklLine line, SlLineSerial slSerial) {
		Serial serial = Fn.find(line.serials, el -> el.serialNumber.equals(slSerial.InternalSerialNumber));
		if (serial == null) {
			serial = new Serial();
			line.serials.add(serial);
			serial.systemNumber = slSerial.SystemSerialNumber;
			serial.serialNumber = slSerial.InternalSerialNumber;
			serial.item = line.item;
			serial.warehouse = line.warehouse;
			serial.isPicked = true;
		}
		return serial;
	}

	// SerialAndBatchNumbersBaseLine is an index into the pick line's BatchNumbers or SerialNumbers
	// list, with -1 meaning the allocation is tied to neither. With batches, the bin is kept under
	// the matching batch; with serials, under the serial; otherwise under the line itself. A new
	// Location is built from the cached one for BinAbsEntry.
	private Location getOrAddPklLocation(PklLine line, SlPklLine slLine, SlLineLocation slLocation) {
		Location location;
		int batchSerialBaseLine = slLocation.SerialAndBatchNumbersBaseLine;
		if (line.useBatches() && batchSerialBaseLine != -1) {
			Batch batch = getOrAddPklBatch(line, slLine.BatchNumbers.get(batchSerialBaseLine));
			location = Fn.find(batch.locations, el -> el.id == slLocation.BinAbsEntry);
			if (location == null) {
				location = new Location(getLocation(slLocation.BinAbsEntry));
				batch.locations.add(location);
				location.item = line.item;
				location.unit = batch.unit;
			}
		} else if (line.useSerials() && batchSerialBaseLine != -1) {
			Serial serial = getOrAddPklSerial(line, slLine.SerialNumbers.get(batchSerialBaseLine));
			// A serial holds a single bin, so each call replaces serial.location with a new one
			// holding quantity 1 in the item's stock unit. The two passes of makePklLine therefore
			// do not share this object.
			serial.location = new Location(getLocation(slLocation.BinAbsEntry));
			serial.location.item = serial.item;
			serial.location.unit = serial.item.unitStock;
			serial.location.assignedQuantity = 1;
			location = serial.location;
		} else {
			// Without a batch or serial link, bins are collected on the line and matched by id, so
			// both passes of makePklLine update the same Location.
			location = Fn.find(line.locations, el -> el.id == slLocation.BinAbsEntry);
			if (location == null) {
				location = new Location(getLocation(slLocation.BinAbsEntry));
				line.locations.add(location);
				location.item = line.item;
				location.unit = line.unit;
			}
		}
		return location;
	}

	// Builds the production-order header. The partner comes from the customer code and is null
	// when that code is empty.
	WorDoc makeWorDoc(SlWorDoc slDoc) throws IOException {
		WorDoc.Type type = worDocType(slDoc.ProductionOrderType);
		BusinessPartner bp = getBusinessPartner(slDoc.CustomerCode);
		Item item = client.getItem(slDoc.ItemNo);
		Warehouse warehouse = cache.getWarehouse(slDoc.Warehouse);
		WorDoc doc = new WorDoc(slDoc.AbsoluteEntry, slDoc.DocumentNumber, type, slDoc.DueDate
				, slDoc.StartDate, bp, slDoc.Remarks, item, warehouse, slDoc.PlannedQuantity, slDoc.CompletedQuantity);
		// hasManualIssueLine is true when at least one line reports isManualIssue.
		doc.hasManualIssueLine = Fn.exists(slDoc.ProductionOrderLines, SlWorLine::isManualIssue);
		if (Profile.prof == Profile.GSVT)
			doc.gsvtDepartment = slDoc.U_CMP_Arbeitsplatz;
		return doc;
	}

	// Both bopotSpecial and bopotStandard map to Standard, and bopotDisassembly maps to
	// Disassembly. Any other string throws IllegalArgumentException, and a null type throws
	// NullPointerException in the switch.
	private WorDoc.Type worDocType(String type) {
		switch (type) {
			case "bopotSpecial":
				return WorDoc.Type.Standard;
			case "bopotStandard":
				return WorDoc.Type.Standard;
			case "bopotDisassembly":
				return WorDoc.Type.Disassembly;
			default:
				throw new IllegalArgumentException("Unknown production order type: " + type);
		}
	}

	// With the filter on, only text lines and manual-issue lines remain. The lines are then
	// ordered by VisualOrder and converted against one shared header.
	List<WorLine> makeWorLines(SlWorDoc slDoc, boolean filterOnlyTextAndManualIssue) throws IOException {
		WorDoc doc = makeWorDoc(slDoc);
		List<SlWorLine> lines = slDoc.ProductionOrderLines;
		if (filterOnlyTextAndManualIssue)
			lines = Fn.filter(lines, line -> line.isText() || line.isManualIssue());
		// Without the filter, the sort runs on slDoc.ProductionOrderLines itself, which reorders
		// the input document's list.
		Collections.sort(lines, Fn.intComparator(ln -> ln.VisualOrder));
		return Fn.map(lines, line -> makeWorLine(doc, line));
	}

	// Item lines resolve their item, unit and warehouse; resource lines resolve their resource and
	// warehouse; anything else becomes a text line from LineText. ItemName is copied onto all
	// three kinds.
	WorLine makeWorLine(WorDoc doc, SlWorLine slLine) throws IOException {
		int lineNumber = slLine.LineNumber;
		double plannedQuantity = slLine.PlannedQuantity;
		double issuedQuantity = slLine.IssuedQuantity;
		IssueMethod issueMethod = slLine.issueMethod();
		WorLine line;
		if (slLine.isItem()) {
			Item item = client.getItem(slLine.ItemNo);
			Unit unit = client.getUnit(item, slLine.UoMEntry);
			Warehouse warehouse = cache.getWarehouse(slLine.Warehouse);
			line = new WorLine(doc, lineNumber, item, plannedQuantity, unit, warehouse, issuedQuantity, issueMethod);
		} else if (slLine.isResource()) {
			Resource resource = client.getResource(slLine.ItemNo);
			Warehouse warehouse = cache.getWarehouse(slLine.Warehouse);
			line = new WorLine(doc, lineNumber, resource, plannedQuantity, warehouse, issuedQuantity, issueMethod);
		} else {
			line = new WorLine(doc, slLine.LineNumber, slLine.LineText);
		}
		line.itemName = slLine.ItemName;
		return line;
	}

	// Like makeWorDoc, but it also carries the status and origin entry (-1 when absent), the
	// ordered stages, all lines, the attribute slots for the given stage and the producible
	// quantity.
	PpcDoc makePpcDoc(SlWorDoc slDoc, RouteStage currentStage) throws IOException {
		WorDoc.Type type = worDocType(slDoc.ProductionOrderType);
		BusinessPartner bp = getBusinessPartner(slDoc.CustomerCode);
		Item item = client.getItem(slDoc.ItemNo);
		Warehouse warehouse = cache.getWarehouse(slDoc.Warehouse);
		PpcDoc doc = new PpcDoc(slDoc.AbsoluteEntry, slDoc.DocumentNumber, type, slDoc.DueDate
				, slDoc.StartDate, bp, slDoc.Remarks, item, warehouse, slDoc.PlannedQuantity
				, slDoc.CompletedQuantity, slDoc.ProductionOrderStatus.toWorDocStatus()
				, Util.ifNull(slDoc.ProductionOrderOriginEntry, -1));

		// The stages are copied before sorting by SequenceNumber, so the input list keeps its
		// order. fetchRouteStages runs before the routeStageMap lookups.
		ArrayList<SlWorStage> slStages = new ArrayList<>(slDoc.ProductionOrdersStages);
		Collections.sort(slStages, Fn.intComparator(slStage -> slStage.SequenceNumber));
		client.fetchRouteStages();
		doc.stages = Fn.map(slStages, slStage -> {
			// stage.code is read right away, so every stage entry needs a match in routeStageMap.
			RouteStage stage = cache.routeStageMap.get(slStage.StageEntry);
			boolean isClosed = Objects.equals(slStage.U_PPC_Closed, "Y");
			return new PpcDocStage(stage, stage.code, slStage.StageEntry, slStage.StageID, slStage.U_PPC_CompletedQty
					, slStage.U_PPC_DiscardedQty, slStage.U_PPC_User, slStage.U_PPC_DiscardInfo, isClosed);
		});

		// The lines are sorted by VisualOrder on a copy, and the resource lines are then picked
		// from the converted list in that order.
		ArrayList<SlWorLine> slLines = new ArrayList<>(slDoc.ProductionOrderLines);
		Collections.sort(slLines, Fn.intComparator(slLine -> slLine.VisualOrder));
		doc.lines = Fn.map(slLines, slLine -> makePpcLine(doc, slLine));
		doc.resourceLines = Fn.filter(doc.lines, line -> line.resource != null);

		// Each attribute for the current stage is placed into up to three display arrays according
		// to its position fields.
		for (SlPpcAttr slAttr : client.getPpcAttrs(currentStage)) {
			AttrValue attrValue = client.getAttrValue(slDoc, slAttr);
			// Positions are 1-based: a U_PositionInOverview of 3 writes slot index 2. A null or 0
			// becomes -1 and is skipped, as is any position beyond the array length.
			int positionOverview = Util.ifNull(slAttr.U_PositionInOverview, 0) - 1;
			int positionDetails = Util.ifNull(slAttr.U_PositionInDetails, 0) - 1;
			int positionSteps = Util.ifNull(slAttr.U_PositionInSteps, 0) - 1;
			if (positionOverview >= 0 && positionOverview < doc.overviewAttributes.length) {
				doc.overviewAttributes[positionOverview] = attrValue;
			}
			if (positionDetails >= 0 && positionDetails < doc.detailAttributes.length) {
				doc.detailAttributes[positionDetails] = attrValue;
			}
			if (positionSteps >= 0 && positionSteps < doc.stepAttributes.length) {
				doc.stepAttributes[positionSteps] = attrValue;
			}
		}

		// The producible quantity is the smallest ratio of stock to base quantity across the item
		// lines. For example, stock 10 with base 2 gives 5 and stock 9 with base 3 gives 3, so the
		// result is 3. With no item lines it stays -1, and each item line's code needs an entry in
		// the quantity map.
		Map<String, SlItemQuantities> itemQuantityMap = client.getItemQuantities();
		double minProduceableQty = -1;
		for (SlWorLine line : slDoc.ProductionOrderLines) {
			if (!line.isItem()) continue;
			double possibleQty = itemQuantityMap.get(line.ItemNo).QuantityOnStock / line.BaseQuantity;
			if (minProduceableQty == -1) minProduceableQty = possibleQty;
			else minProduceableQty = Math.min(minProduceableQty, possibleQty);
		}
		doc.producibleQuantity = minProduceableQty;

		return doc;
	}

	// The line's stage is matched by localId against the document's stages, so doc.stages must be
	// set before the lines are made. A null StageID gives no stage.
	PpcLine makePpcLine(PpcDoc doc, SlWorLine slLine) throws IOException {
		int lineNumber = slLine.LineNumber;
		double plannedQuantity = slLine.PlannedQuantity;
		double issuedQuantity = slLine.IssuedQuantity;
		IssueMethod issueMethod = slLine.issueMethod();
		Integer stageId = slLine.StageID;
		PpcDocStage stage = stageId == null ? null : Fn.find(doc.stages, el -> el.localId == stageId);

		if (slLine.isItem()) {
			Item item = client.getItem(slLine.ItemNo);
			Unit unit = client.getUnit(item, slLine.UoMEntry);
			Warehouse warehouse = cache.getWarehouse(slLine.Warehouse);
			return new PpcLine(doc, lineNumber, item, plannedQuantity, unit, warehouse
					, issuedQuantity, issueMethod, stage);
		} else if (slLine.isResource()) {
			Resource resource = client.getResource(slLine.ItemNo);
			Warehouse warehouse = cache.getWarehouse(slLine.Warehouse);
			return new PpcLine(doc, lineNumber, resource, plannedQuantity, warehouse
					, issuedQuantity, issueMethod, stage);
		} else {
			return new PpcLine(doc, lineNumber, slLine.LineText, stage);
		}
	}

	// Each batch takes its item, warehouse and unit from the line. Its quantity is converted from
	// the item's stock unit to the line's unit and then forced in as the assigned quantity.
	List<Batch> makeLineBatches(Line<?> line, List<SlLineBatch> slBatches) {
		return Fn.map(slBatches, slBatch -> {
			Batch batch = new Batch();
			batch.item = line.item;
			batch.warehouse = line.warehouse;
			batch.unit = line.unit;
			batch.batchNumber = slBatch.BatchNumber();
			Unit slUnit = line.item.unitStock;
			batch.setAssignedQuantityForced(Unit.convert(slBatch.Quantity, slUnit, line.unit));
			return batch;
		});
	}

	// Serials named on a document line are marked picked, with their system and internal numbers
	// copied from the Sl entry.
	List<Serial> makeLineSerials(Line<?> line, List<SlLineSerial> slSerials) {
		return Fn.map(slSerials, slSerial -> {
			Serial serial = new Serial();
			serial.item = line.item;
			serial.warehouse = line.warehouse;
			serial.systemNumber = slSerial.SystemSerialNumber;
			serial.serialNumber = slSerial.InternalSerialNumber;
			serial.isPicked = true;
			return serial;
		});
	}

	// Only special lines of type dslt_Text are kept; other special-line types are dropped.
	List<TextLine> makeTextLines(SlDocSpecialLines slSpecialLines) {
		List<SlSpecialLine> slLines = Fn.filter(slSpecialLines.DocumentSpecialLines, el -> el.LineType == SlSpecialLine.Type.dslt_Text);
		return Fn.map(slLines, this::makeTextLine);
	}

	TextLine makeTextLine(SlSpecialLine slLine) {
		return new TextLine(slLine.LineNum, slLine.AfterLineNumber, slLine.OrderNumber, slLine.LineText);
	}

	// Under the FOOD profile, a package type needs an SSCC only when U_CWMS_NeedsSSCC is exactly
	// "Y". Every other profile requires an SSCC for all package types.
	PackageType makePackageType(SlDlnPackageType slPkgType) {
		PackageType pkgType = new PackageType();
		pkgType.name = slPkgType.Type;
		if (Profile.prof == Profile.FOOD) pkgType.needsSscc = "Y".equals(slPkgType.U_CWMS_NeedsSSCC);
		else pkgType.needsSscc = true;
		return pkgType;
	}

	// The resource group is resolved through the client first, and a null TimePerUnits becomes 1.
	Resource makeResource(SlResource slResource) throws IOException {
		ResourceGroup group = client.getResourceGroup(slResource.Group);
		int unitTime = slResource.TimePerUnits == null ? 1 : slResource.TimePerUnits;
		return new Resource(slResource.Code, slResource.VisCode, slResource.Name
				, slResource.CodeBar, group, slResource.UnitOfMeasure, unitTime, slResource.U_PPC_RouteStage);
	}

	ResourceGroup makeResourceGroup(SlResourceGroup slGroup) {
		return new ResourceGroup(slGroup.Code, slGroup.Name);
	}

	RouteStage makeRouteStage(SlRouteStage slStage) {
		return new RouteStage(slStage.InternalNumber, slStage.Code);
	}

	// The item comes from the client and the warehouse from the cache, with null passed as the
	// last IttLine argument.
	IttLine makeIttLine(SlIttLine slLine) throws IOException {
		return new IttLine(client.getItem(slLine.ItemCode), slLine.Quantity, cache.getWarehouse(slLine.Warehouse), null);
	}

	// Regular inventory count
	IncDoc makeIncDoc(SlIncDoc slDoc) {
		// The header records how many team counters and individual counters the count has, taken
		// from the two list sizes.
		return new IncDoc(slDoc.DocumentEntry, slDoc.DocumentNumber, slDoc.CountDate, slDoc.Reference2, slDoc.Remarks, slDoc.CountingType
			, slDoc.TeamCounters.size(), slDoc.IndividualCounters.size());
	}

	// Both counter builders read the same four fields of the counter record; the document argument
	// is not read.
	IncCounters makeIncCounterTeam(IncDoc doc, SlTeamCounter slIttHeader) {
		return new IncCounters(slIttHeader.CounterID, slIttHeader.CounterNumber, slIttHeader.CounterName, slIttHeader.CounterType);
	}

	IncCounters makeIncCounterIndv(IncDoc doc, SlTeamCounter slIttHeader) {
		return new IncCounters(slIttHeader.CounterID, slIttHeader.CounterNumber, slIttHeader.CounterName, slIttHeader.CounterType);
	}

	// The counted quantity prefers UoMCountedQuantity and falls back to CountedQuantity only when
	// it is null. For example, with 12.0 and 24.0 the line gets 12.0; with the first null it gets
	// 24.0.
	IncLine makeIncLine(IncDoc doc, SlIncLine slLine) throws IOException {
		Item item = client.getItem(slLine.ItemCode);
		Warehouse wh = cache.getWarehouse(slLine.WarehouseCode);
		Location location = slLine.BinEntry == null ? null : getLocation(slLine.BinEntry);
		Unit unit = client.getUnit(item, slLine.UoMCode);
		double qty = slLine.UoMCountedQuantity != null ? slLine.UoMCountedQuantity : slLine.CountedQuantity;
		IncLine line = new IncLine(doc, slLine.LineNumber, item, slLine.ItemDescription, wh, location, unit
				, SlBoolean.value(slLine.Counted), slLine.isClosed(), qty, slLine.UoMCode);
		// Batch management is checked first, so an item flagged for both batches and serials is
		// counted through its batches only.
		if (item.hasBatches) {
			for (SlIncLine.Batch slBatch : slLine.InventoryCountingBatchNumbers) {
				Batch batch = new Batch();
				batch.item = item;
				batch.warehouse = wh;
				batch.batchNumber = slBatch.BatchNumber;
				batch.productionDate = slBatch.ManufactureDate;
				batch.expiryDate = slBatch.ExpiryDate;
				batch.unit = item.unitStock;
				// Batch counts are taken as they come and tagged with the item's stock unit.
				batch.setCountedQuantity(slBatch.Quantity);
				line.batches.add(batch);
			}
		} else if (item.hasSerials) {
			for (SlIncLine.Serial slSerial : slLine.InventoryCountingSerialNumbers) {
				Serial serial = new Serial();
				serial.item = item;
				serial.warehouse = wh;
				serial.systemNumber = slSerial.SystemSerialNumber;
				serial.serialNumber = slSerial.InternalSerialNumber;
				serial.lotNumber = slSerial.BatchID;
				line.serials.add(serial);
			}
		} else {
			// Items without either batches or serials use the entire quantity as counted stock.
			Batch batch = new Batch();
			// The placeholder batch takes its number from the localized string resource, and its
			// counted quantity is the line quantity chosen above.
			batch.batchNumber = App.app.getString(R.string.inc_batches_text_counted_qty);
			batch.item = item;
			batch.warehouse = wh;
			batch.setCountedQuantity(qty);
			batch.unit = item.unitStock;
			line.batches.add(batch);
		}
		return line;
	}

	// Converts only the lines of this document's counter: a line is kept when its CounterID equals
	// doc.counterID, and the counter id and type are passed on to each line.
	List<IncLine> makeIncLines(IncDoc doc, List<SlIncLine> slLines) throws IOException {
		List<IncLine> lines = new ArrayList<>();
		for (SlIncLine slLine : slLines) {
			if (slLine.CounterID != doc.counterID) continue;
			Item item = client.getItem(slLine.ItemCode);
			Warehouse wh = cache.getWarehouse(slLine.WarehouseCode);
			Location location = slLine.BinEntry == null ? null : getLocation(slLine.BinEntry);
			Unit unit = client.getUnit(item, slLine.UoMCode);
			double qty = slLine.UoMCountedQuantity != null ? slLine.UoMCountedQuantity : slLine.CountedQuantity;
			IncLine line = new IncLine(doc, slLine.LineNumber, item, slLine.ItemDescription, wh, location, unit
					, SlBoolean.value(slLine.Counted), slLine.isClosed(), qty, slLine.UoMCode
					, slLine.CounterID, slLine.CounterType);
			if (item.hasBatches) {
				for (SlIncLine.Batch slBatch : slLine.InventoryCountingBatchNumbers) {
					Batch batch = new Batch();
					batch.item = item;
					batch.warehouse = wh;
					batch.batchNumber = slBatch.BatchNumber;
					batch.productionDate = slBatch.ManufactureDate;
					batch.expiryDate = slBatch.ExpiryDate;
					batch.unit = item.unitStock;
					batch.setCountedQuantity(slBatch.Quantity);
					line.batches.add(batch);
				}
			} else if (item.hasSerials) {
				for (SlIncLine.Serial slSerial : slLine.InventoryCountingSerialNumbers) {
					Serial serial = new Serial();
					serial.item = item;
					serial.warehouse = wh;
					serial.systemNumber = slSerial.SystemSerialNumber;
					serial.serialNumber = slSerial.InternalSerialNumber;
					serial.lotNumber = slSerial.BatchID;
					line.serials.add(serial);
				}
			} else {
				// Items without either batches or serials use the entire quantity as counted stock.
				Batch batch = new Batch();
				batch.batchNumber = App.app.getString(R.string.inc_batches_text_counted_qty);
				batch.item = item;
				batch.warehouse = wh;
				batch.setCountedQuantity(qty);
				batch.unit = item.unitStock;
				line.batches.add(batch);
			}
			lines.add(line);
		}
		return lines;
	}

	// The complement of makeIncLines: lines of the document's own counter are skipped, and those
	// of every other counter are converted with the same batch, serial and placeholder handling.
	List<IncLine> makeIncLinesAll(IncDoc doc, List<SlIncLine> slLines) throws IOException {
		List<IncLine> lines = new ArrayList<>();
		for (SlIncLine slLine : slLines) {
			if (slLine.CounterID == doc.counterID) continue;
			Item item = client.getItem(slLine.ItemCode);
			Warehouse wh = cache.getWarehouse(slLine.WarehouseCode);
			Location location = slLine.BinEntry == null ? null : getLocation(slLine.BinEntry);
			Unit unit = client.getUnit(item, slLine.UoMCode);
			double qty = slLine.UoMCountedQuantity != null ? slLine.UoMCountedQuantity : slLine.CountedQuantity;
			IncLine line = new IncLine(doc, slLine.LineNumber, item, slLine.ItemDescription, wh, location, unit
					, SlBoolean.value(slLine.Counted), slLine.isClosed(), qty, slLine.UoMCode
					, slLine.CounterID, slLine.CounterType);
			if (item.hasBatches) {
				for (SlIncLine.Batch slBatch : slLine.InventoryCountingBatchNumbers) {
					Batch batch = new Batch();
					batch.item = item;
					batch.warehouse = wh;
					batch.batchNumber = slBatch.BatchNumber;
					batch.productionDate = slBatch.ManufactureDate;
					batch.expiryDate = slBatch.ExpiryDate;
					batch.unit = item.unitStock;
					batch.setCountedQuantity(slBatch.Quantity);
					line.batches.add(batch);
				}
			} else if (item.hasSerials) {
				for (SlIncLine.Serial slSerial : slLine.InventoryCountingSerialNumbers) {
					Serial serial = new Serial();
					serial.item = item;
					serial.warehouse = wh;
					serial.systemNumber = slSerial.SystemSerialNumber;
					serial.serialNumber = slSerial.InternalSerialNumber;
					serial.lotNumber = slSerial.BatchID;
					line.serials.add(serial);
				}
			} else {
				// Items without either batches or serials use the entire quantity as counted stock.
				Batch batch = new Batch();
				batch.batchNumber = App.app.getString(R.string.inc_batches_text_counted_qty);
				batch.item = item;
				batch.warehouse = wh;
				batch.setCountedQuantity(qty);
				batch.unit = item.unitStock;
				line.batches.add(batch);
			}
			lines.add(line);
		}
		return lines;
	}
}
