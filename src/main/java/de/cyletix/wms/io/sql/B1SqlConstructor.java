/*
 * Turns rows of JDBC result sets into the app's model objects: partners, items, units, stock
 * figures, batches, serials and header-and-line documents of each kind. Master data goes through
 * the shared B1Cache, so getItem, getBusinessPartner and similar helpers build an object on first
 * sight and return the cached instance for later rows with the same key. Document queries deliver
 * flattened rows; makeLines, makePklLines, makeIncLines and makePpcDocs walk them in order and
 * start a new document or line only when id columns change. Profile.prof decides which extra
 * columns are read.
 */
package de.cyletix.wms.io.sql;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1Cache;
import de.cyletix.wms.io.sql.util.SqlUtil;
import de.cyletix.wms.models.base.AdditionalExpense;
import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchOrSerialMethod;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.BpType;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemPrice;
import de.cyletix.wms.models.base.ItemStock;
import de.cyletix.wms.models.base.Line;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.PackageType;
import de.cyletix.wms.models.base.PickIssueMethod;
import de.cyletix.wms.models.base.PriceList;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.ResourceGroup;
import de.cyletix.wms.models.base.RouteStage;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.cheese.rcp.RcpLine;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.inc.IncCounters;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.inv.InvLine;
import de.cyletix.wms.models.itt.IttLine;
import de.cyletix.wms.models.mtpn.Execution;
import de.cyletix.wms.models.mtpn.IntervalType;
import de.cyletix.wms.models.mtpn.LineType;
import de.cyletix.wms.models.mtpn.MTObject;
import de.cyletix.wms.models.mtpn.ObjectType;
import de.cyletix.wms.models.mtpn.Task;
import de.cyletix.wms.models.mtpn.TaskType;
import de.cyletix.wms.models.pch.PchDoc;
import de.cyletix.wms.models.pch.PchLine;
import de.cyletix.wms.models.pdn.PdnDoc;
import de.cyletix.wms.models.pdn.PdnLine;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.por.AcreShortCode;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.ExecutionStatus;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcDocStage;
import de.cyletix.wms.models.ppc.PpcLine;
import de.cyletix.wms.models.ppc.StatusUpdate;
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
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Package-private, so only classes in this package build objects through it; every method depends
 * on the column aliases chosen by the query that produced the result set it is given.
 */
@SuppressWarnings({"unchecked", "BooleanMethodIsAlwaysInverted", "ProtectedMemberInNonFinalClass"})
class B1SqlConstructor {
	// Parses status-update timestamps written as two-digit year, month, day, hour, minute and
	// second. SimpleDateFormat keeps mutable state while parsing, and this instance is static and
	// shared, so makePpcStatusUpdate locks on it around every parse.
	private static final DateFormat PpcTSFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);

	// Holds the lookup maps for partners, items, addresses, resources, resource groups, locations,
	// warehouses and route stages; the get methods here both read and fill them, so objects they
	// return are the same instances other holders of the cache see.
	private final B1Cache cache;

	B1SqlConstructor(B1Cache cache) {
		this.cache = cache;
	}

	//region util

	interface DocMaker<D> extends Fn.Mapper<ResultSet, D, SQLException> {}

	// Builds one line from the current row; it receives the document already built for that row,
	// so the line can refer back to its header and all lines of one document share it.
	interface LineMaker<L, D> {
		L apply(D doc, ResultSet rs) throws SQLException;
	}

	//endregion

	//region db utility objects
	BusinessPartner getBusinessPartner(ResultSet rs) throws SQLException {
		// Returns null when the row has no partner code, the cached partner when one exists, and
		// otherwise builds one from bpName and bpType and stores it. The first row seen for a code
		// therefore fixes that partner's name and type; later rows with different values change
		// nothing.
		String code = rs.getString("bpCode");
		if (code == null) return null;
		//noinspection SuspiciousMethodCalls
		BusinessPartner bp = cache.bpMap.get(code);
		if (bp != null) return bp;
		String name = rs.getString("bpName");
		String type = rs.getString("bpType");
		bp = new BusinessPartner(code, name, BpType.fromSqlValue(type));
		// Read only under the CHEESE profile and only when the query selected the column, so
		// queries without it still work and the field keeps its default.
		if (Profile.prof == Profile.CHEESE) {
			if (SqlUtil.hasColumn(rs, "bpCheeseMinExpiryDays")) {
				bp.cheeseMinExpiryDays = rs.getInt("bpCheeseMinExpiryDays");
			}
		}
		cache.bpMap.put(code, bp);
		return bp;
	}

	// Addresses are cached first by partner code and then by address name, so two partners may use
	// the same name without clashing. bp must not be null because its code is the outer key; a
	// null addressName returns null before the cache is touched.
	Address getAddress(BusinessPartner bp, ResultSet rs) throws SQLException {
		String addressName = rs.getString("addressName");
		if (addressName == null) return null;
		//noinspection SuspiciousMethodCalls
		Map<String, Address> bpAddresses = cache.addressMap.get(bp.code);
		if (bpAddresses == null) {
			cache.addressMap.put(bp.code, bpAddresses = new HashMap<>());
		}
		Address address = bpAddresses.get(addressName);
		// Built only on the first row for this partner and name; later rows with other street,
		// zip, city or country values leave the cached address as it was.
		if (address == null) {
			bpAddresses.put(addressName, address = new Address(
					bp,
					addressName,
					rs.getString("addressStreet"),
					rs.getString("addressZipCode"),
					rs.getString("addressCity"),
					rs.getString("addressCountry")
			));
		}
		return address;
	}

	Warehouse makeWarehouse(ResultSet rs) throws SQLException {
		String code = rs.getString("code");
		String name = rs.getString("name");
		// Flags are true only for the value 1; 0, a SQL NULL (which getInt reads as 0) or any
		// other number gives false.
		boolean active = rs.getInt("active") == 1;
		boolean hasLocations = rs.getInt("hasLocations") == 1;
		boolean isDropShip = rs.getInt("isDropShip") == 1;
		return new Warehouse(code, name, active, hasLocations, isDropShip);
	}

	// Falls back to the item's stock unit when the row names no unit, so lines built with this
	// overload get a unit whenever the item has one; it needs a non-null item in that case.
	Unit makeUnit(Item item, ResultSet rs) throws SQLException {
		Unit unit = makeUnit(rs);
		if (unit == null) return item.unitStock;
		return unit;
	}

	Unit makeUnit(ResultSet rs) throws SQLException { return makeUnit(rs, "unitId", "unitCode", "unitName", "unitAltQty", "unitBaseQty"); }

	// A unit id of 0 (what getInt returns for SQL NULL) or -1 means no unit and returns null
	// before any other column is read. Passing null for altCol or baseCol sets that factor to 1
	// without reading a column, which getItem uses for the base unit.
	Unit makeUnit(ResultSet rs, String idCol, String codeCol, String nameCol, String altCol, String baseCol) throws SQLException {
		int id = rs.getInt(idCol);
		if (id == -1 || id == 0) return null;
		String code = rs.getString(codeCol);
		String name = rs.getString(nameCol);
		double altQty = altCol == null? 1 : rs.getDouble(altCol);
		double baseQty = baseCol== null? 1 : rs.getDouble(baseCol);
		return new Unit(id, code, name, altQty, baseQty);
	}

	// Cache-first like getBusinessPartner: an item already in itemMap comes back unchanged, so the
	// many columns below are read only the first time a code appears, and every query that can
	// introduce a new item must select all of them.
	Item getItem(ResultSet rs) throws SQLException {
		String code = rs.getString("itemCode");
		if (code == null) return null;
		//noinspection SuspiciousMethodCalls
		Item item = cache.itemMap.get(code);
		if (item != null) return item;

		// Both names fall back to an empty string through Util.ifNull, so the Item is never built
		// with a null name or foreign name from a NULL column.
		String name = Util.ifNull(rs.getString("itemName"), "");
		String foreignName = Util.ifNull(rs.getString("itemForeignName"), "");
		String barcode = rs.getString("itemBarcode");
		String additionalIdentifier = rs.getString("itemAdditionalIdentifier");
		String supplierCatalogCode = rs.getString("itemSupplierCatalogCode");
		int groupCode = rs.getInt("itemGroupId");
		String groupName = rs.getString("itemGroupName");
		boolean hasBatches = rs.getInt("itemHasBatches") == 1;
		boolean hasSerials = rs.getInt("itemHasSerials") == 1;
		BatchOrSerialMethod batchOrSerialMethod = BatchOrSerialMethod.fromSql(rs.getString("itemBatchOrSerialMethod"));
		PickIssueMethod pickIssueMethod = PickIssueMethod.fromSql(rs.getInt("itemPickIssueMethod"));
		// Each property flag is true only when the column text is exactly "Y"; any other text
		// gives false.
		boolean property1 = rs.getString("itemProperty1").equals("Y");
		boolean property2 = rs.getString("itemProperty2").equals("Y");
		boolean property3 = rs.getString("itemProperty3").equals("Y");
		boolean property4 = rs.getString("itemProperty4").equals("Y");
		int unitGroupCode = rs.getInt("itemUnitGroupId");
		// A unit group id of -1 leaves all four units null. Otherwise the base unit passes null
		// factor columns, so its alt and base quantities are both 1, while the purchase, sales and
		// inventory units read their own factors.
		Unit stockUnit = unitGroupCode == -1? null : makeUnit(rs, "itemBaseUnitId", "itemBaseUnitCode", "itemBaseUnitName", null, null);
		Unit purUnit = unitGroupCode == -1? null : makeUnit(rs, "itemPurUnitId", "itemPurUnitCode", "itemPurUnitName", "itemPurAltQty", "itemPurBaseQty");
		Unit salUnit = unitGroupCode == -1? null : makeUnit(rs, "itemSalUnitId", "itemSalUnitCode", "itemSalUnitName", "itemSalAltQty", "itemSalBaseQty");
		Unit invUnit = unitGroupCode == -1? null : makeUnit(rs, "itemInvUnitId", "itemInvUnitCode", "itemInvUnitName", "itemInvAltQty", "itemInvBaseQty");
		String purUnitDisplay = rs.getString("itemPurUnitDisplay");
		String salUnitDisplay = rs.getString("itemSalUnitDisplay");
		String invUnitDisplay = rs.getString("itemInvUnitDisplay");
		double purQty = rs.getDouble("itemPurUnitQty");
		double salQty = rs.getDouble("itemSalUnitQty");
		double purPackQty = rs.getDouble("itemPurPackQty");
		double salPackQty = rs.getDouble("itemSalPackQty");
		double purLen = rs.getDouble("itemPurLength");
		String purLenUnit = rs.getString("itemPurLengthUnit");
		double purWid = rs.getDouble("itemPurWidth");
		String purWidUnit = rs.getString("itemPurWidthUnit");
		double purHei = rs.getDouble("itemPurHeight");
		String purHeiUnit = rs.getString("itemPurHeightUnit");
		double purWei = rs.getDouble("itemPurWeight");
		String purWeiUnit = rs.getString("itemPurWeightUnit");
		double salLen = rs.getDouble("itemSalLength");
		String salLenUnit = rs.getString("itemSalLengthUnit");
		double salWid = rs.getDouble("itemSalWidth");
		String salWidUnit = rs.getString("itemSalWidthUnit");
		double salHei = rs.getDouble("itemSalHeight");
		String salHeiUnit = rs.getString("itemSalHeightUnit");
		double salWei = rs.getDouble("itemSalWeight");
		String salWeiUnit = rs.getString("itemSalWeightUnit");
		// Under the FOOD profile every item's default warehouse is the cached warehouse with code
		// "01". Other profiles look up the item's own default code and use cache.defaultWarehouse
		// when that lookup yields null.
		Warehouse defWhs = Profile.prof == Profile.FOOD ? cache.getWarehouse("01") : Util.ifNull(cache.getWarehouse(rs.getString("itemDefWhsCode")), cache.defaultWarehouse);
		String defSupp = rs.getString("itemDefSuppCode");
		boolean isSalItem = rs.getInt("itemIsSalItem") == 1;
		boolean isSalesList = rs.getInt("itemIsSalesList") == 1;
		boolean isPurItem = rs.getInt("itemIsPurItem") == 1;
		boolean isInvItem = rs.getInt("itemIsInvItem") == 1;
		// Only the KETTNER profile reads an active flag from the row; under every other profile
		// items count as active and the column need not exist.
		boolean isActive = Profile.prof == Profile.KETTNER ? rs.getInt("itemIsActive") == 1 : true;
		int leadTime = rs.getInt("itemLeadTime");


		String picture = rs.getString("itemPicture");
		String userText = rs.getString("itemUserText");

		item = new Item(
			code, name, foreignName,
			barcode, additionalIdentifier, supplierCatalogCode,
			groupCode, groupName,
			hasBatches, hasSerials,
			batchOrSerialMethod,
			pickIssueMethod,
			unitGroupCode,
			stockUnit, purUnit, salUnit, invUnit,
			purUnitDisplay, salUnitDisplay, invUnitDisplay,
			purQty, purPackQty, salQty, salPackQty,
			purLen, purWid, purHei, purWei,
			salLen, salWid, salHei, salWei,
			purLenUnit, purWidUnit, purHeiUnit, purWeiUnit,
			salLenUnit, salWidUnit, salHeiUnit, salWeiUnit,
			defWhs, defSupp,
			property1, property2, property3, property4,
			isSalItem, isSalesList, isPurItem, isInvItem,
			leadTime, isActive,
			null,
			picture,
			userText
		);
		// Profile-specific fields are set after construction, and only the branch for the active
		// profile runs, so a query needs these columns only for that profile; profiles without a
		// case read nothing extra.
		switch (Profile.prof) {
		case CHEESE:
			item.usesPackagingDay = rs.getInt("itemUsesCheesePackDay") == 1;
			item.cheeseProdDays = rs.getString("itemCheeseProdDays");
			item.cheesePiecesPerUnit = rs.getInt("itemCheesePiecesPerUnit");
			item.cheeseGroupDescription = rs.getString("itemCheeseGroupDescription");
			item.cheesePackagingMachine = rs.getString("itemCheesePackagingMachine");
			item.isCheeseCnbItem = rs.getInt("itemIsCheeseCnbItem") == 1;
			item.isCheeseIngredient = rs.getInt("itemIsCheeseIngredient") == 1;
			item.cheeseExpiryRemainder = rs.getInt("itemCheeseExpiryRemainder");
			break;
		case COATING:
			item.coatingBPCode = rs.getString("itemCoatingBPCode");
			item.isCoatingPowder = rs.getInt("itemIsCoatingPowder") == 1;
			item.isCoatingPackaging = rs.getInt("itemIsCoatingPackaging") == 1;
			break;
		case FOX:
			item.foxContentQty = rs.getDouble("itemFoxContentQty");
			item.foxUnitName = rs.getString("itemFoxUnitName");
			item.foxUnitFactor = rs.getDouble("itemFoxUnitFactor");
			break;
		case HSB:
			item.hsbPpcProductionText = rs.getString("itemHsbPpcProductionText");
			break;
		case ALFA:
			item.alfaQCNeeded = "Y".equals(rs.getString("itemAlfaQCNeeded"));
			break;
		default:
			break;
		}
		// Stored under its code so later rows, and any other reader of the cache, get this same
		// instance instead of a new one.
		cache.itemMap.put(code, item);
		return item;
	}

	// Cached by resource code like items. The group is resolved through getResourceGroup from the
	// same row, so a query introducing a new resource must also select resourceGroupId and
	// resourceGroupName.
	Resource getResource(ResultSet rs) throws SQLException {
		String code = rs.getString("resourceCode");
		if (code == null) return null;
		Resource resource = cache.resourceMap.get(code);
		if (resource != null) return resource;
		String displayCode = rs.getString("resourceDisplayCode");
		String name = rs.getString("resourceName");
		String barcode = rs.getString("resourceBarcode");
		ResourceGroup resourceGroup = getResourceGroup(rs);
		String unitName = rs.getString("resourceUnitName");
		int unitSeconds = rs.getInt("resourceUnitSeconds");
		String routeStage = rs.getString("resourceRouteStage");
		resource = new Resource(code, displayCode, name, barcode, resourceGroup, unitName, unitSeconds, routeStage);
		cache.resourceMap.put(code, resource);
		return resource;
	}

	ItemPrice makeItemPrice(ResultSet rs) throws SQLException {
		// Built fresh for every row and never cached; the price is taken as stored, in the
		// currency the row names.
		double value = rs.getDouble("priceValue");
		String curr = rs.getString("priceCurrency");
		return new ItemPrice(value, curr);
	}

	// Item, unit and partner all come from the same row. When the row carries no unit id the unit
	// falls back to the item's stock unit, which needs the row to name an item; a barcode without
	// a partner gets a null partner.
	Barcode makeBarcode(ResultSet rs) throws SQLException {
		String code = rs.getString("barcode");
		String name = rs.getString("barcodeName");
		Item item = getItem(rs);
		Unit unit = makeUnit(item, rs);
		BusinessPartner bp = getBusinessPartner(rs);
		return new Barcode(code, name, item, unit, bp);
	}

	// Builds a new Location without consulting the cache. Each restriction column holds the
	// ordinal of the matching enum constant, so values()[i] picks the constant by position and a
	// value outside the enum's range throws ArrayIndexOutOfBoundsException.
	Location makeLocation(ResultSet rs) throws SQLException {
		int id = rs.getInt("locationId");
		String code = rs.getString("locationCode");
		String sortCode = rs.getString("locationSortCode");
		String barcode = rs.getString("locationBarcode");
		int transIndex = rs.getInt("locationTransactionRestriction");
		Location.TransactionRestriction transactionRestriction = Location.TransactionRestriction.values()[transIndex];
		int itemsIndex = rs.getInt("locationItemRestriction");
		Location.ItemRestriction itemRestriction = Location.ItemRestriction.values()[itemsIndex];
		String items = rs.getString("locationItemCode");
		int itemGroupCode = rs.getInt("locationItemGroupId");
		int unitsIndex = rs.getInt("locationUnitRestriction");
		Location.UnitRestriction unitRestriction = Location.UnitRestriction.values()[unitsIndex];
		int unitId = rs.getInt("locationUnitId");
		int unitGroupId = rs.getInt("locationUnitGroupId");
		boolean singleBatch = rs.getInt("locationSingleBatch") == 1;
		String batchNumber = rs.getString("locationBatchNumber");
		Warehouse warehouse = cache.getWarehouse(rs.getString("locationWarehouseCode"));
		return new Location(
			id,
			warehouse,
			code, sortCode, barcode,
			transactionRestriction, itemRestriction, items, itemGroupCode,
			unitRestriction, unitId, unitGroupId, singleBatch, batchNumber
		);
	}

	// Looks the row's locationId up in cache.locationsById and returns whatever is stored there,
	// or null when nothing is. Callers that attach an item or quantities set them on a new
	// Location built from the result, not on the cached object.
	Location getLocation(ResultSet rs) throws SQLException {
		int id = rs.getInt("locationId");
		return getLocation(id);
	}

	private Location getLocation(int id) {
		//noinspection SuspiciousMethodCalls
		return cache.locationsById.get(id);
	}

	PackageType makePackageType(ResultSet rs) throws SQLException {
		PackageType type = new PackageType();
		type.name = rs.getString("packageTypeName");
		type.needsSscc = rs.getInt("packageTypeNeedsSscc") == 1;
		return type;
	}

	// Cached by numeric id. A NULL resourceGroupId reads as 0 and is cached under 0 like any other
	// id, with whatever name the first such row carries.
	ResourceGroup getResourceGroup(ResultSet rs) throws SQLException {
		int id = rs.getInt("resourceGroupId");
		//noinspection SuspiciousMethodCalls
		ResourceGroup rg = cache.resourceGroupMap.get(id);
		if (rg == null) {
			String name = rs.getString("resourceGroupName");
			cache.resourceGroupMap.put(id, rg = new ResourceGroup(id, name));
		}
		return rg;
	}

	PriceList makePriceList(ResultSet rs) throws SQLException {
		// Built fresh for each row; price lists are not kept in the cache here.
		int id = rs.getInt("priceListId");
		String name = rs.getString("priceListName");
		return new PriceList(id, name);
	}
	//endregion

	//region Document utility objects
	Batch makeBatch(ResultSet rs) throws SQLException {
		// Builds a batch from the batch columns and the row's item. The warehouse column is
		// optional; without it the batch has no warehouse, and makeLines and makePklLines replace
		// it with the line's warehouse in any case.
		int id = rs.getInt("batchId");
		int systemNumber = rs.getInt("batchSystemNumber");
		String batchNumber = rs.getString("batchNumber");
		Item batchItem = getItem(rs);
		Warehouse warehouse = SqlUtil.hasColumn(rs, "warehouseCode")? cache.getWarehouse(rs.getString("warehouseCode")) : null;
		Batch.Status status = batchStatus(rs.getInt("batchStatus"));
		Date prodDate = rs.getDate("batchProdDate");
		Date expiryDate = rs.getDate("batchExpiryDate");
		String attr1 = rs.getString("batchAttr1");
		String attr2 = rs.getString("batchAttr2");
		String details = rs.getString("batchDetails");
		Batch batch = new Batch(id, systemNumber, batchNumber, batchItem, warehouse, status, prodDate, expiryDate, attr1, attr2, details);
		// Cheese-only batch fields; the query must select both columns whenever the CHEESE profile
		// is active.
		if (Profile.prof == Profile.CHEESE) {
			batch.cheeseItemGroup = rs.getInt("batchCheeseItemGroupId");
			batch.cheeseExpiryAddition = rs.getInt("batchCheeseExpiryAddition");
		}
		return batch;
	}

	// Maps the stored code to the enum: 0 Released, 1 NotAccessible, 2 Locked. Any other code is
	// reported through Util.error and then treated as Locked instead of throwing, so reading a
	// result set carries on.
	private static Batch.Status batchStatus(int code) {
		switch (code) {
		case 0:
			return Batch.Status.Released;
		case 1:
			return Batch.Status.NotAccessible;
		case 2:
			return Batch.Status.Locked;
		}
		Util.error("Unrecognized batch status: " + code);
		return Batch.Status.Locked;
	}

	// Warehouse and location come from the serial's own columns; when the location id is not in
	// the cache the serial simply gets a null location.
	Serial makeSerial(ResultSet rs) throws SQLException {
		Item serialItem = getItem(rs);
		int id = rs.getInt("serialId");
		int systemNumber = rs.getInt("serialSystemNumber");
		String serialNumber = rs.getString("serialNumber");
		String mfgSerialNumber = rs.getString("serialManufacturerNumber");
		String lotNumber = rs.getString("serialLotNumber");
		String details = rs.getString("serialDetails");
		Warehouse warehouse = cache.getWarehouse(rs.getString("serialWhsCode"));
		Location location = getLocation(rs.getInt("serialLocationId"));
		int serialOnHand = rs.getInt("serialOnHand");
		boolean onHand = serialOnHand == 1;
		boolean committed = rs.getInt("serialCommitted") == 1;
		Serial serial = new Serial(id, systemNumber, serialNumber, mfgSerialNumber, lotNumber, details, serialItem, warehouse, location, onHand, committed);
		//noinspection deprecation
		if (SqlUtil.hasColumn(rs, "serialIsPicked")) {
			serial.isPicked = rs.getInt("serialIsPicked") == 1;
		} else {
			// without the column the serial counts as picked
			serial.isPicked = true;
		}
		// Film dimensions are read as text and only under the FILM profile.
		if (Profile.prof == Profile.FILM) {
			serial.filmWidth = rs.getString("serialFilmWidth");
			serial.filmLength = rs.getString("serialFilmLength");
			serial.filmHeight = rs.getString("serialFilmHeight");
		}
		return serial;
	}

	// All three figures are taken as stored; nothing here subtracts committed from on-hand
	// quantity.
	ItemStock makeItemStock(Item item, ResultSet rs) throws SQLException {
		double onHand = rs.getDouble("itemQtyOnHand");
		double committed = rs.getDouble("itemQtyCommitted");
		double ordered = rs.getDouble("itemQtyOrdered");
		return new ItemStock(item, onHand, committed, ordered);
	}

	WarehouseStock makeWarehouseStock(ResultSet rs) throws SQLException {
		// A default location id missing from the cache, including a NULL read as 0, leaves the
		// warehouse stock with a null location.
		Warehouse warehouse = cache.getWarehouse(rs.getString("warehouseCode"));
		Location location = getLocation(rs.getInt("warehouseDefaultLocationId"));
		double onHand = rs.getDouble("warehouseQuantityOnHand");
		double committed = rs.getDouble("warehouseQuantityCommitted");
		double ordered = rs.getDouble("warehouseQuantityOrdered");
		return new WarehouseStock(warehouse, location, onHand, committed, ordered);
	}

	// The stock takes its warehouse from the batch, which stays null when the row has no
	// warehouseCode column.
	BatchStock makeBatchStock(ResultSet rs) throws SQLException {
		Batch batch = makeBatch(rs);
		double onHand = rs.getDouble("batchQtyOnHand");
		double committed = rs.getDouble("batchQtyCommitted");
		return new BatchStock(batch, batch.warehouse, onHand, committed);
	}

	// Replaces the batch's warehouse with the warehouse of the row's location. The location id
	// must be in the cache, since a null location would make reading its warehouse throw.
	BatchStock makeLocationBatchStock(ResultSet rs) throws SQLException {
		BatchStock bs = makeBatchStock(rs);
		Location loc = getLocation(rs);
		bs.batch.warehouse = loc.warehouse;
		return bs;
	}

	LocationStock makeLocationStock(ResultSet rs) throws SQLException {
		Location location = getLocation(rs);
		double qty = rs.getDouble("locationQuantity");
		return new LocationStock(location, qty);
	}
	//endregion

	//region Document-s
	<L extends Line<?>, D extends Document> List<L> makeLines(ResultSet rs, String docIdKey, String lineIdKey, DocMaker<D> makeDoc, LineMaker<L, D> makeLine) throws SQLException {
		// Generic reader for header-and-line documents. Rows must come sorted by document id, then
		// line id, then batch id: a document is built only when docIdKey changes, and a line only
		// when the document or lineIdKey changes, so a line whose rows are not adjacent becomes
		// two lines. The returned list holds the lines; each points to its document.
		boolean isBatches  = SqlUtil.hasColumn(rs, "batchId");
		// Column presence is checked once, because every row has the same columns. Batch, serial
		// and location sub-rows are read only when a batchId column exists; the location flag only
		// decides whether location detail is read within that.
		boolean isLocation = SqlUtil.hasColumn(rs, "locationId");
		List<L> lineList = new ArrayList<>();

		D doc = null;
		L line = null;
		Batch batch = null;
		int docId,                                 lineId, batchId;
		// The -1 starting values together with the null checks below make the first row always
		// build a document and a line, whatever its ids are.
		int lastDocId = -1, lastLineId = -1, lastBatchId = -1;
		while (rs.next()) {
			docId = rs.getInt(docIdKey);
			lineId = rs.getInt(lineIdKey);
			if (doc == null || docId != lastDocId) {
				doc = makeDoc.apply(rs);
			}
			if (line == null || docId != lastDocId || lineId != lastLineId) {
				line = makeLine.apply(doc, rs);
				lineList.add(line);
			}

			if (isBatches) {
				// A non-null batchId on a line that manages batches marks a batch sub-row;
				// otherwise the row is tried as a serial row and then as a plain location row.
				if (line.useBatches() && rs.getObject("batchId") != null) {
					batchId = rs.getInt("batchId");
					// A new batch is made when the document, line or batch id changes; further
					// rows for the same batch only add locations to it. Item, warehouse and unit
					// are taken from the line, overriding what makeBatch read.
					if (batch == null || docId != lastDocId || lineId != lastLineId || batchId != lastBatchId) {
						batch = makeBatch(rs);
						batch.item = line.item;
						batch.warehouse = line.warehouse;
						batch.unit = line.unit;
						line.batches.add(batch);
						// The assigned quantity is stored in the item's stock unit and converted
						// to the line's unit before being set.
						batch.setAssignedQuantityForced(Unit.convert(rs.getDouble("batchAssignedQuantity"), line.item.unitStock, line.unit));
					}
					// Location rows under a batch add to that batch's locations, each built as a
					// new Location from the cached one with the line's item and unit and its
					// quantity converted to the line's unit.
					if (isLocation && rs.getObject("locationId") != null) {
						Location loc = new Location(getLocation(rs));
						loc.item = line.item;
						loc.unit = line.unit;
						loc.assignedQuantity = Unit.convert(rs.getDouble("batchLocationQuantity"), line.item.unitStock, line.unit);
						batch.locations.add(loc);
					}
					// lastBatchId moves only on batch rows, so serial or plain location rows do
					// not disturb it; a change of document or line already forces a new batch
					// regardless.
					lastBatchId = batchId;
				} else if (line.useSerials() && rs.getObject("serialId") != null) {
					Serial serial = makeSerial(rs);
					serial.item = line.item;
					serial.warehouse = line.warehouse;
					line.serials.add(serial);
				} else if (isLocation && rs.getObject("locationId") != null) {
					Location loc = new Location(getLocation(rs));
					loc.item = line.item;
					loc.unit = line.unit;
					loc.assignedQuantity = Unit.convert(rs.getDouble("locationAssignedQuantity"), line.item.unitStock, line.unit);
					line.locations.add(loc);
				}
			}

			// Updated at the end of each row so the next row's comparisons see this row's ids.
			lastDocId = docId;
			lastLineId = lineId;
		}
		return lineList;
	}

	TextLine makeTextLine(ResultSet rs) throws SQLException {
		int id = rs.getInt("textLineId");
		int afterLineId = rs.getInt("textLineAfterLineId");
		int order = rs.getInt("textLineOrder");
		String text = rs.getString("textLineText");
		return new TextLine(
			id, afterLineId,
			order,
			text
		);
	}

	// A document-level expense is marked with lineId -1. Its price is the amount still open:
	// expensePrice 100 with expensePaidPrice 30 gives 70, and a fully paid expense gives 0.
	AdditionalExpense makeDocExpense(ResultSet rs) throws SQLException {
		AdditionalExpense ex = new AdditionalExpense();
		ex.docId = rs.getInt("docId");
		ex.lineId = -1;
		ex.id = rs.getInt("expenseId");
		ex.price = rs.getDouble("expensePrice") - rs.getDouble("expensePaidPrice");
		return ex;
	}

	// Same open-amount rule as makeDocExpense, but tied to the row's lineId, so callers can tell
	// line expenses from document expenses by lineId.
	AdditionalExpense makeLineExpense(ResultSet rs) throws SQLException {
		AdditionalExpense ex = new AdditionalExpense();
		ex.docId = rs.getInt("docId");
		ex.lineId = rs.getInt("lineId");
		ex.id = rs.getInt("expenseId");
		ex.price = rs.getDouble("expensePrice") - rs.getDouble("expensePaidPrice");
		return ex;
	}
	//endregion

	//region WTQ
	List<WtqLine> makeWtqLines(ResultSet rs) throws SQLException { return makeLines(rs, "wtqDocId", "wtqLineId", this::makeWtqDoc, this::makeWtqLine); }

	// Both source and target warehouse are looked up through the cache; the partner comes from
	// getBusinessPartner, so a row without bpCode gives a document with no partner.
	WtqDoc makeWtqDoc(ResultSet rs) throws SQLException {
		return new WtqDoc(
				rs.getInt("wtqDocId"),
				rs.getString("wtqDocNum"),
				rs.getDate("wtqDocDueDate"),
				rs.getString("wtqDocComments"),
				cache.getWarehouse(rs.getString("wtqDocWarehouseFrom")),
				cache.getWarehouse(rs.getString("wtqDocWarehouseTo")),
				getBusinessPartner(rs)
		);
	}

	@SuppressWarnings("SameReturnValue")
	private WtqLine makeWtqLine(WtqDoc doc, ResultSet rs) throws SQLException {
		// The unit falls back to the item's stock unit, and each quantity figure is taken as
		// stored on the row without being recalculated.
		int id = rs.getInt("wtqLineId");
		Item item = getItem(rs);
		String itemName = rs.getString("wtqLineItemName");
		double qty = rs.getDouble("wtqLineQuantity");
		double openQty = rs.getDouble("wtqLineOpenQty");
		double releasedQty = rs.getDouble("wtqLineReleasedQty");
		double pickedQty = rs.getDouble("wtqLinePickedQty");
		Unit unit = makeUnit(item, rs);
		String unitDisplay = rs.getString("wtqLineUnitDisplay");
		double unitRatio = rs.getDouble("wtqLineUnitRatio");
		Warehouse warehouse = cache.getWarehouse(rs.getString("wtqLineWhsCode"));
		Warehouse whsTo = cache.getWarehouse(rs.getString("wtqLineWhsToCode"));
		Date dueDate = rs.getDate("wtqLineDueDate");
		String freeText = rs.getString("wtqLineFreeText");
		return new WtqLine(doc, id, item, itemName, qty, unit, unitDisplay, unitRatio, warehouse, whsTo, openQty, releasedQty, pickedQty, dueDate, freeText);
	}
	//endregion

	//region POR

	List<PorLine> makePorLines(ResultSet rs) throws SQLException { return makeLines(rs, "porDocId", "porLineId", this::makePorDoc, this::makePorLine); }

	// Header for POR lines; the partner comes from getBusinessPartner and is therefore cached
	// across documents sharing a code.
	PorDoc makePorDoc(ResultSet rs) throws SQLException {
		return new PorDoc(
				rs.getInt("porDocId"),
				rs.getString("porDocNum"),
				rs.getString("porDocBpRef"),
				rs.getDate("porDocDueDate"),
				rs.getString("porDocComments"),
				rs.getString("porDocReference"),
				getBusinessPartner(rs)
		);
	}

	private PorLine makePorLine(PorDoc doc, ResultSet rs) throws SQLException {
		// Builds a POR line; after construction it adds item-info fields and, for ACRE, cost
		// codes.
		int id = rs.getInt("porLineId");
		Item item = getItem(rs);
		String itemName = rs.getString("porLineItemName");
		String bpCatalogCode = rs.getString("porLineBpCatalogCode");
		String bpCatalogName = rs.getString("porLineBpCatalogName");
		double qty = rs.getDouble("porLineQuantity");
		double openQty = rs.getDouble("porLineOpenQty");
		Unit unit = makeUnit(item, rs);
		String unitDisplay = rs.getString("porLineUnitDisplay");
		double unitRatio = rs.getDouble("porLineUnitRatio");
		Warehouse warehouse = cache.getWarehouse(rs.getString("porLineWhsCode"));
		String freeText = rs.getString("porLineFreeText");
		Date dueDate = rs.getDate("porLineDueDate");
		PorLine line = new PorLine(
			doc, id,
			item, itemName,
			bpCatalogCode, bpCatalogName,
			qty, openQty,
			unit, unitDisplay, unitRatio,
			warehouse,
			dueDate, freeText
		);
		// These two item-info columns are read under every profile, so each query passed to
		// makePorLines must select them.
		line.itemIsNew = rs.getInt("porItemInfoIsNew") == 1;
		line.itemCommittedQty = rs.getDouble("porItemInfoCommittedQty");
		if (Profile.prof == Profile.ACRE) {
			line.acreCostCodeDept = rs.getString("porLineAcreCostCodeDept");
			line.acreCostCodeLoc = rs.getString("porLineAcreCostCodeLoc");
		}
		return line;
	}

	// Maps a plain result row with unprefixed column names; nothing here touches the cache.
	AcreShortCode makeAcreShortCode(ResultSet rs) throws SQLException {
		AcreShortCode shortCode = new AcreShortCode();
		shortCode.supplierLot = rs.getString("supplierLot");
		shortCode.shortCode = rs.getString("shortCode");
		shortCode.expiryDate = rs.getDate("expiryDate");
		return shortCode;
	}
	//endregion

	//region PCH
	List<PchLine> makePchLines(ResultSet rs) throws SQLException { return makeLines(rs, "pchDocId", "pchLineId", this::makePchDoc, this::makePchLine); }

	// Same field layout as makePorDoc, with pch-prefixed columns.
	PchDoc makePchDoc(ResultSet rs) throws SQLException {
		return new PchDoc(
				rs.getInt("pchDocId"),
				rs.getString("pchDocNum"),
				rs.getString("pchDocBpRef"),
				rs.getDate("pchDocDueDate"),
				rs.getString("pchDocComments"),
				rs.getString("pchDocReference"),
				getBusinessPartner(rs)
		);
	}
	private PchLine makePchLine(PchDoc doc, ResultSet rs) throws SQLException {
		// Unlike POR and PDN lines, the unit is read without the item fallback, so it is null when
		// the row carries no unit id.
		int id = rs.getInt("pchLineId");
		Item item = getItem(rs);
		String itemName = rs.getString("pchLineItemName");
		String bpCatalogCode = rs.getString("pchLineBpCatalogCode");
		String bpCatalogName = rs.getString("pchLineBpCatalogName");
		double qty = rs.getDouble("pchLineQuantity");
		double openQty = rs.getDouble("pchLineOpenQty");
		Unit unit = makeUnit(rs);
		String unitDisplay = rs.getString("pchLineUnitDisplay");
		double unitRatio = rs.getDouble("pchLineUnitRatio");
		Warehouse warehouse = cache.getWarehouse(rs.getString("pchLineWhsCode"));
		Date dueDate = rs.getDate("pchLineDueDate");
		String freeText = rs.getString("pchLineFreeText");
		return new PchLine(
				doc, id,
				item, itemName,
				bpCatalogCode, bpCatalogName,
				qty, openQty,
				unit, unitDisplay, unitRatio,
				warehouse,
				dueDate, freeText
		);
	}
	//endregion

	//region PDN
	PdnDoc makePdnDoc(ResultSet rs) throws SQLException {
		// Carries both the document date and the due date, unlike the POR and PCH headers.
		return new PdnDoc(
				rs.getInt("pdnDocId"),
				rs.getString("pdnDocNum"),
				rs.getString("pdnDocBpRef"),
				rs.getDate("pdnDocDate"),
				rs.getDate("pdnDocDueDate"),
				rs.getString("pdnDocComments"),
				rs.getString("pdnDocReference"),
				getBusinessPartner(rs)
		);
	}

	List<PdnLine> makePdnLines(ResultSet rs) throws SQLException { return makeLines(rs, "pdnDocId", "pdnLineId", this::makePdnDoc, this::makePdnLine); }

	private PdnLine makePdnLine(PdnDoc doc, ResultSet rs) throws SQLException {
		// PDN lines hold no open quantity; quantity, unit and warehouse are read as for the other
		// purchase lines, with the unit falling back to the item's stock unit.
		int id = rs.getInt("pdnLineId");
		Item item = getItem(rs);
		String itemName = rs.getString("pdnLineItemName");
		String bpCatalogCode = rs.getString("pdnLineBpCatalogCode");
		String bpCatalogName = rs.getString("pdnLineBpCatalogName");
		double qty = rs.getDouble("pdnLineQuantity");
		Unit unit = makeUnit(item, rs);
		String unitDisplay = rs.getString("pdnLineUnitDisplay");
		double unitRatio = rs.getDouble("pdnLineUnitRatio");
		Warehouse warehouse = cache.getWarehouse(rs.getString("pdnLineWhsCode"));
		return new PdnLine(
				doc, id,
				item, itemName,
				bpCatalogCode, bpCatalogName,
				qty,
				unit, unitDisplay, unitRatio,
				warehouse
		);
	}
	//endregion

	//region PRR
	List<PrrLine> makePrrLines(ResultSet rs) throws SQLException { return makeLines(rs, "prrDocId", "prrLineId", this::makePrrDoc, this::makePrrLine); }

	PrrDoc makePrrDoc(ResultSet rs) throws SQLException {
		// The reference column goes before the due date here, matching this constructor's argument
		// order rather than makePorDoc's.
		return new PrrDoc(
				rs.getInt("prrDocId"),
				rs.getString("prrDocNum"),
				rs.getString("prrDocBpRef"),
				rs.getString("prrDocReference"),
				rs.getDate("prrDocDueDate"),
				getBusinessPartner(rs)
		);
	}

	private PrrLine makePrrLine(PrrDoc doc, ResultSet rs) throws SQLException {
		// The open quantity is read last and passed as the constructor's final argument.
		int id = rs.getInt("prrLineId");
		Item item = getItem(rs);
		String itemName = rs.getString("prrLineItemName");
		String bpCatalogCode = rs.getString("prrLineBpCatalogCode");
		String bpCatalogName = rs.getString("prrLineBpCatalogName");
		double qty = rs.getDouble("prrLineQuantity");
		Unit unit = makeUnit(item, rs);
		String unitDisplay = rs.getString("prrLineUnitDisplay");
		double unitRatio = rs.getDouble("prrLineUnitRatio");
		Warehouse warehouse = cache.getWarehouse(rs.getString("prrLineWhsCode"));
		double openQuantity = rs.getDouble("prrLineOpenQuantity");
		return new PrrLine(
				doc, id,
				item, itemName,
				bpCatalogCode, bpCatalogName,
				qty,
				unit, unitDisplay, unitRatio,
				warehouse,
				openQuantity
		);
	}
	//endregion

	//region RDR
	List<RdrLine> makeRdrLines(ResultSet rs) throws SQLException {
		// Groups sales-order rows into RdrLine objects through makeLines, keyed on rdrDocId and
		// rdrLineId.
		return makeLines(rs, "rdrDocId", "rdrLineId", this::makeRdrDoc, this::makeRdrLine);
	}
	RdrDoc makeRdrDoc(ResultSet rs) throws SQLException {
		// Looks the partner up by rdrDocBpCode first, so a cached partner is found without reading
		// the bp columns; only on a miss does getBusinessPartner read bpCode, bpName and bpType.
		BusinessPartner bp = cache.bpMap.get(rs.getString("rdrDocBpCode"));
		if (bp == null) bp = getBusinessPartner(rs);
		// A destination address is read only when the query selected address columns; otherwise
		// the document has none.
		Address dest = SqlUtil.hasColumn(rs, "addressName")? getAddress(bp, rs) : null;
		RdrDoc doc = new RdrDoc(
			rs.getInt("rdrDocId"),
			rs.getString("rdrDocNum"),
			rs.getString("rdrDocBpRef"),
			rs.getDate("rdrDocDate"),
			rs.getDate("rdrDocDueDate"),
			rs.getString("rdrDocComments"),
			rs.getString("rdrDocReference"),
			bp,
			dest,
			rs.getString("rdrDocTransportType")
		);
		// Each profile reads its own header field; the checks are independent, but only one
		// profile is active at a time.
		if (Profile.prof == Profile.CHEESE) {
			doc.cheeseDeliveryDate = rs.getDate("rdrDocCheeseDeliveryDate");
		}
		if (Profile.prof == Profile.WOOL) {
			doc.woolWab = rs.getString("rdrDocWoolWab");
		}
		if (Profile.prof == Profile.WP01) {
			doc.wp01Order = rs.getInt("rdrDocWp01Order");
		}
		return doc;
	}
	private RdrLine makeRdrLine(RdrDoc doc, ResultSet rs) throws SQLException {
		int id = rs.getInt("rdrLineId");

		// Cache-first lookup by the line's own item code; getItem runs only on a miss and then
		// reads the itemCode column.
		Item item = cache.itemMap.get(rs.getString("rdrLineItemCode"));
		if (item ==  null) item = getItem(rs);
		String itemName = rs.getString("rdrLineItemName");
		String bpCatalogCode = rs.getString("rdrLineBpCatalogCode");
		String bpCatalogName = rs.getString("rdrLineBpCatalogName");
		double qty = rs.getDouble("rdrLineQuantity");
		double openQty = rs.getDouble("rdrLineOpenQty");
		double releasedQty = rs.getDouble("rdrLineReleasedQty");
		double pickedQty = rs.getDouble("rdrLinePickedQty");
		Unit unit = makeUnit(item, rs);
		String unitDisplay = rs.getString("rdrLineUnitDisplay");
		Warehouse warehouse = cache.getWarehouse(rs.getString("rdrLineWhsCode"));
		double unitRatio = rs.getDouble("rdrLineUnitRatio");
		Date dueDate = rs.getDate("rdrLineDueDate");
		// Without address columns, or with a NULL address name, the line gets a description-only
		// address from rdrLineAddressDesc, so every RDR line has an address object.
		Address address = SqlUtil.hasColumn(rs, "addressName")? getAddress(doc.businessPartner, rs) : null;
		if (address == null) {
			address = new Address(doc.businessPartner, rs.getString("rdrLineAddressDesc"));
		}
		String freeText = rs.getString("rdrLineFreeText");
		RdrLine line = new RdrLine(
			doc, id,
			item, itemName,
			bpCatalogCode, bpCatalogName,
			qty, openQty,
			releasedQty, pickedQty,
			unit, unitDisplay,
			unitRatio, warehouse,
			dueDate,
			address,
			freeText
		);
		// Profile-specific line fields, read only for the active profile.
		if (Profile.prof == Profile.CHEESE) {
			line.cheeseAllocBatch = rs.getString("rdrLineCheeseAllocBatch");
			line.cheeseAllocExpiry = rs.getDate("rdrLineCheeseAllocExpiry");
			line.cheeseAllocEmployee = rs.getString("rdrLineCheeseAllocEmployee");
		}
		if (Profile.prof == Profile.FOOD) {
			line.foodPackageType = rs.getString("rdrLineFoodPackageType");
		}
		if (Profile.prof == Profile.ACRE) {
			line.acreCostCodeDept = rs.getString("rdrLineAcreCostCodeDept");
			line.acreCostCodeLoc = rs.getString("rdrLineAcreCostCodeLoc");
		}
		return line;
	}
	//endregion

	//region INV
	List<InvLine> makeInvLines(ResultSet rs) throws SQLException { return makeLines(rs, "invDocId", "invLineId", this::makeInvDoc, this::makeInvLine); }

	InvDoc makeInvDoc(ResultSet rs) throws SQLException {
		// Unlike makeRdrDoc, the address columns are required here because getAddress is called
		// without checking for them.
		BusinessPartner bp = getBusinessPartner(rs);
		Address dest = getAddress(bp, rs);
		double totalPrice = rs.getDouble("invDocTotalPrice"), totalPricePaid = rs.getDouble("invDocTotalPricePaid");
		// Paid when the paid amount reaches the total: 250 paid on 250 counts as paid, 249.99 does
		// not, and a document with total 0 always counts as paid.
		boolean paid = totalPricePaid >= totalPrice;
		return new InvDoc(
			rs.getInt("invDocId"),
			rs.getString("invDocNum"),
			rs.getString("invDocBpRef"),
			rs.getDate("invDocDate"),
			rs.getDate("invDocDueDate"),
			rs.getString("invDocComments"),
			rs.getString("invDocReference"),
			bp,
			dest,
			rs.getString("invDocTransportType"),
			paid
		);
	}
	private InvLine makeInvLine(InvDoc doc, ResultSet rs) throws SQLException {
		// Invoice lines read the unit without the item fallback and, like the header, need the
		// address columns; a NULL address name falls back to invLineAddressDesc.
		int id = rs.getInt("invLineId");
		Item item = getItem(rs);
		String itemName = rs.getString("invLineItemName");
		String bpCatalogCode = rs.getString("invLineBpCatalogCode");
		String bpCatalogName = rs.getString("invLineBpCatalogName");
		double qty = rs.getDouble("invLineQuantity");
		double openQty = rs.getDouble("invLineOpenQty");
		double pickedQty = rs.getDouble("invLinePickedQty");
		double releasedQty = rs.getDouble("invLineReleasedQty");
		Unit unit = makeUnit(rs);
		String unitDisplay = rs.getString("invLineUnitDisplay");
		double unitRatio = rs.getDouble("invLineUnitRatio");
		Warehouse warehouse = cache.getWarehouse(rs.getString("invLineWhsCode"));
		Date dueDate = rs.getDate("invLineDueDate");
		Address address = getAddress(doc.businessPartner, rs);
		if (address == null) {
			address = new Address(doc.businessPartner, rs.getString("invLineAddressDesc"));
		}
		String freeText = rs.getString("invLineFreeText");
		return new InvLine(
			doc, id,
			item, itemName,
			bpCatalogCode, bpCatalogName,
			qty, openQty,
			releasedQty, pickedQty,
			unit, unitDisplay,
			unitRatio, warehouse,
			dueDate,
			address,
			freeText
		);
	}
	//endregion

	//region DLN
	List<DlnLine> makeDlnLines(ResultSet rs) throws SQLException { return makeLines(rs, "dlnDocId", "dlnLineId", this::makeDlnDoc, this::makeDlnLine); }

	DlnDoc makeDlnDoc(ResultSet rs) throws SQLException {
		// Delivery headers carry a transport type that becomes an empty string when the column is
		// NULL.
		DlnDoc doc = new DlnDoc(rs.getInt("dlnDocId"),
				rs.getString("dlnDocNum"),
				rs.getString("dlnDocBpRef"),
				rs.getDate("dlnDocDate"),
				rs.getDate("dlnDocDueDate"),
				rs.getString("dlnDocComments"),
				rs.getString("dlnDocReference"),
				getBusinessPartner(rs));
		doc.transportType = Util.ifNull(rs.getString("dlnDocTransportType"), "");
		return doc;
	}

	private DlnLine makeDlnLine(DlnDoc doc, ResultSet rs) throws SQLException {
		// Delivery lines carry no open, released or picked quantity; the unit falls back to the
		// item's stock unit.
		int id = rs.getInt("dlnLineId");
		Item item = getItem(rs);
		String itemName = rs.getString("dlnLineItemName");
		String bpCatalogCode = rs.getString("dlnLineBpCatalogCode");
		String bpCatalogName = rs.getString("dlnLineBpCatalogName");
		double qty = rs.getDouble("dlnLineQuantity");
		Unit unit = makeUnit(item, rs);
		String unitDisplay = rs.getString("dlnLineUnitDisplay");
		double unitRatio = rs.getDouble("dlnLineUnitRatio");
		Warehouse warehouse = cache.getWarehouse(rs.getString("dlnLineWhsCode"));
		return new DlnLine(
				doc, id, item, itemName, bpCatalogCode, bpCatalogName,
				qty, unit, unitDisplay,
				unitRatio, warehouse
		);
	}
	//endregion

	//region RRR
	List<RrrLine> makeRrrLines(ResultSet rs) throws SQLException { return makeLines(rs, "rrrDocId", "rrrLineId", this::makeRrrDoc, this::makeRrrLine); }

	RrrDoc makeRrrDoc(ResultSet rs) throws SQLException {
		// Same layout as makePrrDoc, with rrr-prefixed columns.
		return new RrrDoc(
			rs.getInt("rrrDocId"),
			rs.getString("rrrDocNum"),
			rs.getString("rrrDocBpRef"),
			rs.getString("rrrDocReference"),
			rs.getDate("rrrDocDueDate"),
			getBusinessPartner(rs)
		);
	}

	private RrrLine makeRrrLine(RrrDoc doc, ResultSet rs) throws SQLException {
		// Same layout as makePrrLine, with rrr-prefixed columns and the open quantity passed last.
		int id = rs.getInt("rrrLineId");
		Item item = getItem(rs);
		String itemName = rs.getString("rrrLineItemName");
		String bpCatalogCode = rs.getString("rrrLineBpCatalogCode");
		String bpCatalogName = rs.getString("rrrLineBpCatalogName");
		double qty = rs.getDouble("rrrLineQuantity");
		Unit unit = makeUnit(item, rs);
		String unitDisplay = rs.getString("rrrLineUnitDisplay");
		double unitRatio = rs.getDouble("rrrLineUnitRatio");
		Warehouse warehouse = cache.getWarehouse(rs.getString("rrrLineWhsCode"));
		double openQuantity = rs.getDouble("rrrLineOpenQuantity");
		return new RrrLine(
				doc, id,
				item, itemName,
				bpCatalogCode, bpCatalogName,
				qty, unit, unitDisplay,
				unitRatio,
				warehouse,
				openQuantity
		);
	}
	//endregion

	//region PKL
	private enum PklBaseType { RDR, INV, WTQ, WOR}

	// Reads picking-list rows. Each row names one base document; its type comes from the first
	// nonzero id among rdrDocId, invDocId, wtqDocId and worDocId, in that order, so all four
	// columns must be selected and a row with none throws RuntimeException. Rows must be grouped
	// by base document, picking list and picking-list line.
	@SuppressWarnings("TypeMayBeWeakened")
	List<PklLine> makePklLines(ResultSet rs) throws SQLException {
		List<PklLine> lines = new ArrayList<>();

		PklBaseType baseDocType = null;
		Document baseDoc = null;
		PklDoc doc = null;
		PklLine line = null;
		Batch batch = null;
		int pklDocId,                                         pklLineId;
		int lastBaseDocId = -1, lastPklDocId = -1, lastPklLineId = -1;
		PklBaseType baseDocType_; int baseDocId_;
		while (rs.next()) {
			if (rs.getInt("rdrDocId") != 0) {
				baseDocId_ = rs.getInt("rdrDocId");
				baseDocType_ = PklBaseType.RDR;
			} else if (rs.getInt("invDocId") != 0) {
				baseDocId_ = rs.getInt("invDocId");
				baseDocType_ = PklBaseType.INV;
			} else if (rs.getInt("wtqDocId") != 0) {
				baseDocId_ = rs.getInt("wtqDocId");
				baseDocType_ = PklBaseType.WTQ;
			} else if (rs.getInt("worDocId") != 0) {
				baseDocId_ = rs.getInt("worDocId");
				baseDocType_ = PklBaseType.WOR;
			} else throw new RuntimeException();

			// The base document is rebuilt when its type or id changes; comparing the type as well
			// keeps, for example, RDR 5 and INV 5 apart.
			if (baseDoc == null || baseDocType_ != baseDocType || baseDocId_ != lastBaseDocId) {
				if (baseDocType_ == PklBaseType.RDR) {
					baseDoc = makeRdrDoc(rs);
				} else if (baseDocType_ == PklBaseType.INV) {
					baseDoc = makeInvDoc(rs);
				} else if (baseDocType_ == PklBaseType.WTQ) {
					baseDoc = makeWtqDoc(rs);
				} else {
					baseDoc = makeWorDoc(rs);
				}
			}

			pklDocId = rs.getInt("pklDocId");
			// Picking-list documents are grouped by pklDocId alone, so one picking list may span
			// several base documents.
			if (doc == null || pklDocId != lastPklDocId) {
				doc = makePklDoc(rs);
			}

			pklLineId = rs.getInt("pklLineId");
			if (line == null || pklDocId != lastPklDocId || pklLineId != lastPklLineId) {
				// makePklLine builds the base line and the picking line together from this row, so
				// every new picking line also has its own base line.
				line = makePklLine(baseDoc, doc, rs);
				lines.add(line);
			}
			// Batch, serial and location detail is skipped entirely under the CHEESE profile, and
			// otherwise read only when the query has a batchId column.
			if (Profile.prof != Profile.CHEESE && SqlUtil.hasColumn(rs, "batchId")) {
				if (line.useBatches() && rs.getObject("batchId") != null) {
					int batchId = rs.getInt("batchId");
					int fBatchId = batchId;
					// Unlike makeLines, an existing batch is found by id within the line's
					// batches, so rows for one batch need not be adjacent and never yield
					// duplicate batches.
					batch = Fn.find(line.batches, b -> b.id == fBatchId);
					if (batch == null) {
						batch = makeBatch(rs);
						batch.item = line.item;
						batch.warehouse = line.warehouse;
						batch.unit = line.unit;
						line.batches.add(batch);
						batch.setAssignedQuantityForced(Unit.convert(rs.getDouble("batchAssignedQuantity"), line.item.unitStock, line.unit));
					}
					// Location rows under a batch carry assigned and picked quantities in the
					// stock unit; both are converted to the line's unit.
					if (line.useLocations() && rs.getObject("locationId") != null) {
						Location loc = new Location(getLocation(rs));
						loc.item = line.item;
						loc.unit = line.unit;

						double assignedQty_ = rs.getDouble("locationAssignedQuantity");
						double pickedQty_ = rs.getDouble("locationPickedQuantity");
						loc.assignedQuantity = Unit.convert(assignedQty_, line.item.unitStock, line.unit);
						loc.pickedQuantity = Unit.convert(pickedQty_, line.item.unitStock, line.unit);

						batch.locations.add(loc);
					} else {
						// A batch row without a location sets the batch's picked quantity directly
						// from batchPickedQuantity, converted to the line's unit; this runs again
						// for each such row of the same batch.
						double pickedQty_ = rs.getDouble("batchPickedQuantity");
						batch.setPickedQuantity(Unit.convert(pickedQty_, line.item.unitStock, line.unit));
					}
				} else if (line.useSerials() && rs.getObject("serialId") != null) {
					Serial serial = makeSerial(rs);
					serial.item = line.item;
					serial.warehouse = line.warehouse;
					line.serials.add(serial);
				} else if (line.useLocations() && rs.getObject("locationId") != null) {
					Location loc = new Location(getLocation(rs));
					loc.item = line.item;
					loc.unit = line.unit;

					double assignedQty_ = rs.getDouble("locationAssignedQuantity");
					double pickedQty_ = rs.getDouble("locationPickedQuantity");
					loc.assignedQuantity = Unit.convert(assignedQty_, line.item.unitStock, line.unit);
					loc.pickedQuantity = Unit.convert(pickedQty_, line.item.unitStock, line.unit);

					line.locations.add(loc);
				}
			}
			// Base type and id are saved together, so the next row's comparison sees both.
			lastBaseDocId = baseDocId_;
			baseDocType = baseDocType_;
			lastPklDocId = pklDocId;
			lastPklLineId = pklLineId;
		}

		// After all rows are read, lines are grouped by their PklDoc and each document derives its
		// status from its own lines; this needs the complete set, hence it runs after the loop.
		Map<PklDoc, List<PklLine>> linesGroupedByDoc = Fn.group(lines, line_ -> line_.document);
		for (Map.Entry<PklDoc, List<PklLine>> kvp : linesGroupedByDoc.entrySet()) {
			PklDoc pklDoc = kvp.getKey();
			List<PklLine> pklLines = kvp.getValue();
			pklDoc.setStatusFromLines(pklLines);
		}
		return lines;
	}

	PklDoc makePklDoc(ResultSet rs) throws SQLException {
		// maxPlace and maxPallet stay 0 unless the CHEESE profile is active, so other profiles
		// need not select those columns.
		int id = rs.getInt("pklDocId");
		Date minDueDate = rs.getDate("pklDocMinDueDate");
		String picker = rs.getString("pklDocPicker");
		String remarks = rs.getString("pklDocRemarks");
		int maxPlace = 0;
		int maxPallet = 0;
		if (Profile.prof == Profile.CHEESE) {
			maxPlace = rs.getInt("pklDocMaxPlace");
			maxPallet = rs.getInt("pklDocMaxPallet");
		}
		return new PklDoc(
			id,
			minDueDate,
			picker,
			remarks,
			maxPlace, maxPallet
		);
	}

	private PklLine makePklLine(Document baseDoc, PklDoc doc, ResultSet rs) throws SQLException {
		// The base line type follows the runtime class of baseDoc; any other class throws
		// RuntimeException. Released and picked quantities are divided by the base line's
		// unitRatio: released 24 with ratio 12 gives 2. The division is in double, so a ratio of 0
		// gives Infinity or NaN instead of throwing.
		int id = rs.getInt("pklLineId");
		Line<?> baseLine;
		if (baseDoc instanceof InvDoc) {
			baseLine = makeInvLine((InvDoc)baseDoc, rs);
		} else if (baseDoc instanceof RdrDoc) {
			baseLine = makeRdrLine((RdrDoc)baseDoc, rs);
		} else if (baseDoc instanceof WtqDoc) {
			baseLine = makeWtqLine((WtqDoc)baseDoc, rs);
		} else if (baseDoc instanceof WorDoc) {
			baseLine = makeWorLine((WorDoc)baseDoc, rs);
		} else throw new RuntimeException();

		double releasedQty = rs.getDouble("pklLineReleasedQty");
		double pickedQty = rs.getDouble("pklLinePickedQty");
		double quantity_ = releasedQty / baseLine.unitRatio;
		double pickedQuantity_ = pickedQty / baseLine.unitRatio;
		PklLine line = new PklLine(
			doc, id,
			baseLine,
			quantity_,
			pickedQuantity_
		);
		// The first-location columns are optional; without them both fields keep their defaults.
		if (SqlUtil.hasColumn(rs, "pklLineItemFirstLocationCode")) {
			line.itemFirstLocationCode = rs.getString("pklLineItemFirstLocationCode");
			line.itemFirstLocationSortCode = rs.getString("pklLineItemFirstLocationSortCode");
		}
		// Under CHEESE the base line is cast to RdrLine, so picking lists there must be based on
		// RDR documents or the cast throws ClassCastException. Allocation values from the picking
		// line are copied only when the base line has no batch of its own.
		if (Profile.prof == Profile.CHEESE) {
			RdrLine rdrLine = ((RdrLine)baseLine);
			if (Str.empty(rdrLine.cheeseAllocBatch)) {
				rdrLine.cheeseAllocBatch = rs.getString("pklLineCheeseAllocBatch");
				rdrLine.cheeseAllocEmployee = rs.getString("pklLineCheeseAllocEmployee");
			}
		}
		return line;
	}

	//endregion

	//region WOR
	List<WorLine> makeWorLines(ResultSet rs) throws SQLException { return makeLines(rs, "worDocId", "worLineId", this::makeWorDoc, this::makeWorLine); }

	// The partner and the produced item are resolved through the cache helpers; the document type
	// goes through worDocType, which throws on unknown codes.
	WorDoc makeWorDoc(ResultSet rs) throws SQLException {
		WorDoc doc = new WorDoc(
				rs.getInt("worDocId"),
				rs.getString("worDocNum"),
				worDocType(rs.getString("worDocType")),
				rs.getDate("worDocStartDate"),
				rs.getDate("worDocDueDate"),
				getBusinessPartner(rs),
				rs.getString("worDocComments"),
				getItem(rs),
				cache.getWarehouse(rs.getString("worDocWarehouse")),
				rs.getDouble("worDocQuantity"),
				rs.getDouble("worDocCompletedQty")
		);

		// Only the active profile's extra header columns are read.
		switch (Profile.prof) {
			case COATING:
				doc.coatingGroupCode = rs.getString("worDocCoatingGroup");
				break;
			case GSVT:
				doc.gsvtDepartment = rs.getString("worDocGsvtDepartment");
				break;
			case ACRE:
				doc.acreCostCodeDept = rs.getString("worDocAcreCostCodeDept");
				doc.acreCostCodeLoc = rs.getString("worDocAcreCostCodeLoc");
				break;
			default:
				break;
		}
		return doc;
	}

	private WorDoc.Type worDocType(String s) {
		// "S" and "P" both map to Standard and "D" to Disassembly; any other code throws
		// IllegalArgumentException, and a null code throws NullPointerException because a switch
		// on a null String does so.
		switch (s) {
			case "S":
			case "P":
				return WorDoc.Type.Standard;
			case "D":
				return WorDoc.Type.Disassembly;
			default:
				throw new IllegalArgumentException("Unknown production order type: " + s);
		}
	}

	WorLine makeWorLine(WorDoc doc, ResultSet rs) throws SQLException {
		// The line becomes an item line when the row names an item, otherwise a resource line when
		// it names a resource, otherwise a text line built from worLineText alone.
		int id = rs.getInt("worLineId");
		double qty = rs.getDouble("worLineQuantity");
		double qtyIssued = rs.getDouble("worLineIssuedQty");
		Warehouse warehouse = cache.getWarehouse(rs.getString("worLineWhsCode"));
		IssueMethod issueMethod = IssueMethod.fromSql(rs.getString("worLineIssueType"));

		WorLine line;
		Item objItem = getItem(rs);
		if (objItem != null) {
			Unit unit = makeUnit(objItem, rs);
			line = new WorLine(
					doc, id,
					objItem, qty, unit,
					warehouse, qtyIssued, issueMethod
			);
		} else {
			Resource resource = getResource(rs);
			if (resource != null) {
				line = new WorLine(
						doc, id,
						resource, qty,
						warehouse, qtyIssued, issueMethod
				);
			} else {
				line = new WorLine(
						doc, id,
						rs.getString("worLineText")
				);
			}
		}

		// ACRE cost codes are set on every kind of line, text lines included.
		if (Profile.prof == Profile.ACRE) {
			line.acreCostCodeDept = rs.getString("worLineAcreCostCodeDept");
			line.acreCostCodeLoc = rs.getString("worLineAcreCostCodeLoc");
		}

		// Set after construction for all three kinds of line, replacing any itemName the
		// constructor set with the row's object name.
		line.itemName = rs.getString("worLineObjName");
		return line;
	}
	//endregion

	//region INC
	IncDoc makeIncDoc(ResultSet rs) throws SQLException {
		// Builds the counting document header straight from the row; it is not cached, so
		// makeIncLines builds one per document change.
		int id = rs.getInt("incDocId");
		String num = rs.getString("incDocNum");
		Date countDate = rs.getDate("incDocCountDate");
		String reference = rs.getString("incDocReference");
		String remarks = rs.getString("incDocRemarks");
		String countType = rs.getString("incDocCountType");
		int teamCount = rs.getInt("incDocTeamCount");
		int indvCount = rs.getInt("incDocIndvCount");
		return new IncDoc(
			id, num,
			countDate,
			reference, remarks,
			countType, teamCount, indvCount
		);
	}

	IncCounters makeIncCounters(ResultSet rs) throws SQLException {
		// Built fresh per row; nothing is cached.
		int id = rs.getInt("incCounterId");
		String num = rs.getString("incCounterNum");
		String name = rs.getString("incCounterName");
		String type = rs.getString("incCounterType");
		return new IncCounters(id, num, name, type);
	}

	List<IncLine> makeIncLines(ResultSet rs) throws SQLException {
		// Reads counting rows grouped by document id and then line id; for open lines each row
		// contributes either a batch, a serial or a placeholder batch that holds the counted
		// quantity.
		List<IncLine> docs = new ArrayList<>();

		int lastIncDocId = -1;
		IncDoc doc = null;
		IncLine line = null;
		Batch batch = null;
		int lastIncLineId = -1;
		while (rs.next()) {
			int incDocId = rs.getInt("incDocId");
			if (doc == null || incDocId != lastIncDocId) {
				doc = makeIncDoc(rs);
			}

			int incLineId = rs.getInt("incLineId");
			if (line == null || incDocId != lastIncDocId || incLineId != lastIncLineId) {
				line = makeIncLine(doc, rs);
				docs.add(line);

				// Updated only when a new line is built; on every other row the ids already equal
				// these values, so the result is the same.
				lastIncDocId = incDocId;
				lastIncLineId = incLineId;
			}

			// Closed lines keep whatever makeIncLine gave them; their batch, serial and quantity
			// rows are ignored.
			if (line.isClosed) continue;

			if (line.useBatches()) {
				// A batch found under batchNumber takes precedence over one under
				// draftBatchNumber; a row with neither adds nothing.
				if (rs.getObject("batchNumber") != null) {
					batch = makeIncBatch(rs);
				} else if (rs.getObject("draftBatchNumber") != null) {
					batch = makeDraftBatch(rs);
				} else batch = null;
				if (batch != null) {
					batch.item = line.item;
					batch.unit = line.unit;
					batch.warehouse = line.warehouse;
					// The counted batch quantity is converted from the stock unit to the line's
					// unit before being set.
					batch.setCountedQuantity(Unit.convert(rs.getDouble("batchCountedQuantity"), line.item.unitStock, line.unit));
					batch.reverseUniquifiedBatchNumber();
					line.batches.add(batch);
				}
			} else if (line.useSerials()) {
				Serial serial;
				// Serials follow the same precedence, and take the line's location as well as its
				// item and warehouse.
				if (rs.getObject("serialNumber") != null) {
					serial = makeIncSerial(rs);
				} else if (rs.getObject("draftSerialNumber") != null) {
					serial = makeDraftSerial(rs);
				} else serial = null;
				if (serial != null) {
					serial.item = line.item;
					serial.warehouse = line.warehouse;
					serial.location = line.location;
					line.serials.add(serial);
				}
			} else {
				// Items without batches or serials get a placeholder batch labelled with a
				// localized text and holding the line's counted quantity, which is not converted;
				// each row of such a line adds one.
				batch = new Batch();
				batch.batchNumber = App.app.getString(R.string.inc_batches_text_counted_qty); //for proper display
				batch.item = line.item;
				batch.unit = line.unit;
				batch.warehouse = line.warehouse;
				batch.setCountedQuantity(rs.getDouble("incLineCountedQuantity"));
				line.batches.add(batch);
			}
		}
		return docs;
	}

	List<IncLine> makeIncLinesTeam(ResultSet rs) throws SQLException {
		// Team counting variant. A line is keyed by incLineId and incCounterId, so one counting
		// line counted by two counters yields two IncLine objects; a document is rebuilt when its
		// id changes, but a line only when one of those two ids differs.
		List<IncLine> docs = new ArrayList<>();

		IncDoc doc = null;
		IncLine line = null;
		Batch batch = null;
		int lastIncCounterId = -1;
		int lastIncLineId = -1;
		int lastIncDocId = -1;
		while (rs.next()) {
			int incDocId = rs.getInt("incDocId");
			if (doc == null || incDocId != lastIncDocId) {
				doc = makeIncDoc(rs);
				lastIncDocId = incDocId;
			}

			int incLineId = rs.getInt("incLineId");
			int incCounterId = rs.getInt("incCounterId");
			if (line == null || incLineId != lastIncLineId || incCounterId != lastIncCounterId) {
				line = makeIncLineTeam(doc, rs);
				docs.add(line);

				lastIncLineId = incLineId;
				lastIncCounterId = incCounterId;
			}

			if (line.isClosed) continue;

			if (line.useBatches()) {
				// Batch and serial rows count only when this counter's quantity is above 0; a
				// counter that counted nothing adds no batch or serial.
				if (rs.getObject("batchNumber") != null && rs.getDouble("incCounterQty") > 0) {
					batch = makeIncBatch(rs);
				} else if (rs.getObject("draftBatchNumber") != null && rs.getDouble("incCounterQty") > 0) {
					batch = makeDraftBatch(rs);
				} else batch = null;
				if (batch != null) {
					batch.item = line.item;
					batch.unit = line.unit;
					batch.warehouse = line.warehouse;
					batch.setCountedQuantity(Unit.convert(rs.getDouble("batchCountedQuantity"), line.item.unitStock, line.unit));
					batch.reverseUniquifiedBatchNumber();
					line.batches.add(batch);
				}
			} else if (line.useSerials()) {
				Serial serial;
				if (rs.getObject("serialNumber") != null && rs.getDouble("incCounterQty") > 0) {
					serial = makeIncSerial(rs);
				} else if (rs.getObject("draftSerialNumber") != null && rs.getDouble("incCounterQty") > 0) {
					serial = makeDraftSerial(rs);
				} else serial = null;
				if (serial != null) {
					serial.item = line.item;
					serial.warehouse = line.warehouse;
					serial.location = line.location;
					line.serials.add(serial);
				}
			} else {
				batch = new Batch();
				batch.batchNumber = App.app.getString(R.string.inc_batches_text_counted_qty); //for proper display
				batch.item = line.item;
				batch.unit = line.unit;
				batch.warehouse = line.warehouse;
				// The placeholder holds this counter's quantity instead of the line's total
				// counted quantity.
				batch.setCountedQuantity(rs.getDouble("incCounterQty"));
				line.batches.add(batch);
			}
		}
		return docs;
	}

	private IncLine makeIncLine(IncDoc doc, ResultSet rs) throws SQLException {
		// A location, when cached, is wrapped in a new Location carrying the item and its stock
		// unit; that path needs a non-null item.
		int id = rs.getInt("incLineId");
		Item item = getItem(rs);
		String itemName = rs.getString("incLineItemName");
		Warehouse warehouse = cache.getWarehouse(rs.getString("incLineWhsCode"));
		Location location = getLocation(rs.getInt("incLineLocationId"));
		if (location != null) {
			location = new Location(location);
			location.item = item;
			location.unit = item.unitStock;
		}
		boolean isCounted = rs.getInt("incLineIsCounted") == 1;
		boolean isClosed = rs.getInt("incLineIsClosed") == 1;
		double countedQuantity = rs.getDouble("incLineCountedQuantity");
		Unit unit = makeUnit(item, rs);
		// The unit code is passed separately and is null when the unit is null.
		return new IncLine(
			doc, id,
			item, itemName,
			warehouse, location,
			unit,
			isCounted, isClosed,
			countedQuantity, unit != null ? unit.code : null
		);
	}

	private IncLine makeIncLineTeam(IncDoc doc, ResultSet rs) throws SQLException {
		// Same as makeIncLine, but the counted quantity is this counter's own and the counter's id
		// and type are passed on.
		int id = rs.getInt("incLineId");
		Item item = getItem(rs);
		String itemName = rs.getString("incLineItemName");
		Warehouse warehouse = cache.getWarehouse(rs.getString("incLineWhsCode"));
		Location location = getLocation(rs.getInt("incLineLocationId"));
		if (location != null) {
			location = new Location(location);
			location.item = item;
			location.unit = item.unitStock;
		}
		boolean isCounted = rs.getInt("incLineIsCounted") == 1;
		boolean isClosed = rs.getInt("incLineIsClosed") == 1;
		double countedQuantity = rs.getDouble("incCounterQty");
		Unit unit = makeUnit(item, rs);
		int counterId = rs.getInt("incCounterId");
		String counterType = rs.getString("incCounterType");
		return new IncLine(
				doc, id,
				item, itemName,
				warehouse, location,
				unit,
				isCounted, isClosed,
				countedQuantity, unit != null ? unit.code : null,
				counterId, counterType
		);
	}

	private Batch makeIncBatch(ResultSet rs) throws SQLException {
		// Unlike makeBatch this reads no item or warehouse; the callers set item, unit and
		// warehouse afterwards.
		int id = rs.getInt("batchId");
		int systemNumber = rs.getInt("batchSystemNumber");
		String batchNumber = rs.getString("batchNumber");
		Batch.Status status = batchStatus(rs.getInt("batchStatus"));
		Date prodDate = rs.getDate("batchProdDate");
		Date expiryDate = rs.getDate("batchExpiryDate");
		String attr1 = rs.getString("batchAttr1");
		String attr2 = rs.getString("batchAttr2");
		String details = rs.getString("batchDetails");
		return new Batch(id, systemNumber, batchNumber, status, prodDate, expiryDate, attr1, attr2, details);
	}

	private Batch makeDraftBatch(ResultSet rs) throws SQLException {
		// Id, number, status and dates come from the draft columns; attributes and details are
		// read from the batch columns.
		int id = rs.getInt("draftBatchId");
		int systemNumber = rs.getInt("draftBatchSystemNumber");
		String batchNumber = rs.getString("draftBatchNumber");
		Batch.Status status = batchStatus(rs.getInt("draftBatchStatus"));
		Date prodDate = rs.getDate("draftBatchProdDate");
		Date expiryDate = rs.getDate("draftBatchExpiryDate");
		String attr1 = rs.getString("batchAttr1");
		String attr2 = rs.getString("batchAttr2");
		String details = rs.getString("batchDetails");
		return new Batch(id, systemNumber, batchNumber, status, prodDate, expiryDate, attr1, attr2, details);
	}

	private Serial makeIncSerial(ResultSet rs) throws SQLException {
		// Builds a bare serial without item, warehouse or stock flags; the callers set item,
		// warehouse and location.
		int id = rs.getInt("serialId");
		int systemNumber = rs.getInt("serialSystemNumber");
		String serialNumber = rs.getString("serialNumber");
		String mfgSerialNumber = rs.getString("serialManufacturerNumber");
		String lotNumber = rs.getString("serialLotNumber");
		String details = rs.getString("serialDetails");
		Serial serial = new Serial(id, systemNumber, serialNumber, mfgSerialNumber, lotNumber, details);
		if (Profile.prof == Profile.FILM) {
			serial.filmWidth = rs.getString("serialFilmWidth");
			serial.filmLength = rs.getString("serialFilmLength");
			serial.filmHeight = rs.getString("serialFilmHeight");
		}
		return serial;
	}

	private Serial makeDraftSerial(ResultSet rs) throws SQLException {
		// Same as makeIncSerial but from the draft columns, including the film dimensions.
		int id = rs.getInt("draftSerialId");
		int systemNumber = rs.getInt("draftSerialSystemNumber");
		String serialNumber = rs.getString("draftSerialNumber");
		String mfgSerialNumber = rs.getString("draftSerialManufacturerNumber");
		String lotNumber = rs.getString("draftSerialLotNumber");
		String details = rs.getString("draftSerialDetails");
		Serial serial = new Serial(id, systemNumber, serialNumber, mfgSerialNumber, lotNumber, details);
		if (Profile.prof == Profile.FILM) {
			serial.filmWidth = rs.getString("draftSerialFilmWidth");
			serial.filmLength = rs.getString("draftSerialFilmLength");
			serial.filmHeight = rs.getString("draftSerialFilmHeight");
		}
		return serial;
	}

	//endregion

	//region MTPN
	Resource makeMtpnResource(ResultSet rs) throws SQLException {
		// Builds a new resource for maintenance tasks without going through the cache, with no
		// group, no unit name, -1 seconds and no route stage.
		String code = rs.getString("resourceCode");
		String displayCode = rs.getString("resourceDisplayCode");
		String name = rs.getString("resourceName");
		String barcode = rs.getString("resourceBarcode");
		return new Resource(
				code, displayCode, name, barcode,
				null, //group
				null, -1, null //unit name, seconds, route stage
		);
	}

	// Line type, object type and interval type are parsed with enum valueOf, so an unknown name
	// throws IllegalArgumentException. Item objects come through getItem and resources through
	// makeMtpnResource; the next execution time is an integer converted by DF.parseSapTime.
	Task makeMtpnTask(ResultSet rs) throws SQLException {
		String code = rs.getString("taskCode");
		String name = rs.getString("taskName");
		String description = rs.getString("taskDescription");
		TaskType type = new TaskType(
				rs.getString("taskTypeCode"),
				rs.getString("taskTypeName"),
				LineType.valueOf(rs.getString("taskTypeLineType"))
		);
		ObjectType objectType = ObjectType.valueOf(rs.getString("taskObjectType"));
		MTObject object;
		if (objectType == ObjectType.Item) {
			object = getItem(rs);
		} else if (objectType == ObjectType.Resource) {
			object = makeMtpnResource(rs);
		} else throw new RuntimeException("Unknown ObjectType: " + objectType);
		IntervalType interval = IntervalType.valueOf(rs.getString("taskIntervalType"));
		String intervalValue = rs.getString("taskIntervalValue");
		Date date = rs.getDate("taskNextExecutionDate");
		java.util.Date time = DF.parseSapTime(rs.getInt("taskNextExecutionTime"));
		String responsible = rs.getString("taskResponsible");
		// Only the exact text "Y" requires two employees.
		boolean twoEmps = rs.getString("taskNeedsTwoEmployees").equals("Y");
		return new Task(
				code, name, description,
				type,
				object,
				interval, intervalValue,
				date, time,
				responsible,
				twoEmps
		);
	}

	Execution makeMtpnExecution(ResultSet rs) throws SQLException {
		// The task is built from the same row, so execution queries must select all task columns
		// too.
		Task task = makeMtpnTask(rs);
		int id = rs.getInt("executionId");
		Date date = rs.getDate("executionDate");
		java.util.Date time = DF.parseSapTime(rs.getInt("executionTime"));
		String emp = rs.getString("executionEmployee");
		String emp2 = rs.getString("executionEmployee2");
		String remarks = rs.getString("executionRemarks");
		return new Execution(id, task, date, time, emp, emp2, remarks);
	}
	//endregion

	//region ITT
	IttLine makeIttLine(ResultSet rs) throws SQLException {
		// The last used batch number becomes an empty string when NULL.
		Item item = getItem(rs);
		double qty = rs.getDouble("ittLineQuantity");
		Warehouse whs = cache.getWarehouse(rs.getString("ittLineWhsCode"));
		String lastUsedBatchNr = rs.getString("ittLineLastUsedBatchNr");
		return new IttLine(
			item, qty, whs, Util.ifNull(lastUsedBatchNr, "")
		);
	}
	//endregion

	//region RCP
	RcpLine makeRcpLine(ResultSet rs) throws SQLException {
		// Both batch numbers default to empty strings when NULL.
		Item item = getItem(rs);
		double qty = rs.getDouble("rcpLineQty");
		Warehouse whs = cache.getWarehouse(rs.getString("rcpLineWhsCode"));
		String batchNr = rs.getString("rcpLineBatchNr");
		String lastUsedBatchNr = rs.getString("rcpLineLastUsedBatchNr");
		return new RcpLine(
			item, qty, whs, Util.ifNull(batchNr, ""), Util.ifNull(lastUsedBatchNr, "")
		);
	}
	//endregion

	//region PPC

	AttrConfig makePpcAttrConfig(ResultSet rs) throws SQLException {
		// Plain mapping of an attribute configuration row; the three positions are read as
		// integers, with a NULL read as 0.
		AttrConfig c = new AttrConfig();
		c.routeStage = rs.getString("routeStage");
		c.title = rs.getString("title");
		c.origin = rs.getString("origin");
		c.field = rs.getString("field");
		c.positionInOverview = rs.getInt("positionInOverview");
		c.positionInDetails = rs.getInt("positionInDetails");
		c.positionInSteps = rs.getInt("positionInSteps");
		return c;
	}

	RouteStage makeRouteStage(ResultSet rs) throws SQLException {
		return new RouteStage(rs.getInt("routeStageId"), rs.getString("routeStageCode"));
	}

	List<PpcDoc> makePpcDocs(RouteStage routeStage, ResultSet rs) throws SQLException {
		// Reads production order rows grouped by document id, stage and line. Each finished
		// document is kept only if one of its resource lines belongs to the configured department,
		// and is then finalized for routeStage.
		List<PpcDoc> docs;
		int ppcDepartmentCode;
		ppcDepartmentCode = ppcDepartmentCode();
		// Without a matching department no rows are read and an empty list comes back.
		if (ppcDepartmentCode == -1) return Collections.emptyList();
		docs = new ArrayList<>();

		PpcDoc doc = null;
		PpcDocStage docStage = null;
		int docId,                   stageId;
		int lastDocId = -1, lastStageId = -1;
		while (rs.next()) {
			docId = rs.getInt("worDocId");
			stageId = rs.getInt("worStageLocalId");
			if (doc == null || docId != lastDocId) {
				// The previous document is complete once the id changes, so it is checked and
				// added before the next one starts; the stage is reset for the new document.
				maybeAddPpcDoc(docs, doc, ppcDepartmentCode, routeStage);
				doc = makePpcDoc(rs);
				doc.lines = new ArrayList<>();
				doc.stages = new ArrayList<>();
				docStage = null;
				lastDocId = docId;
				lastStageId = -1;
			}
			// A stage id of 0 means the row names no stage. The current stage carries on to
			// following rows until another stage id appears, so lines are assigned to the last
			// stage seen in their document.
			if (stageId != 0 && stageId != lastStageId) {
				docStage = makePpcStage(rs);
				// When the stage's global id is not in the cache the stage is not added and
				// following lines get a null stage until the next stage id.
				if (docStage != null) doc.stages.add(docStage);
				lastStageId = stageId;
			}
			// Every row adds one line, so the query must deliver exactly one row per production
			// order line.
			doc.lines.add(makePpcLine(doc, docStage, rs));
		}
		// The last document has no following id change, so it is checked and added here.
		maybeAddPpcDoc(docs, doc, ppcDepartmentCode, routeStage);
		return docs;
	}

	private void maybeAddPpcDoc(List<PpcDoc> docs, PpcDoc doc, int ppcDepartmentCode, RouteStage routeStage) {
		// A null document (no rows at all) or one outside the department is dropped without being
		// finalized.
		if (doc == null || !correctDepartment(doc, ppcDepartmentCode)) return;
		finalizePpcDoc(routeStage, doc);
		docs.add(doc);
	}

	private int ppcDepartmentCode() {
		// Matches the configured department against resource group names exactly and returns that
		// group's code, or -1 when no group matches.
		String dep = Options.opts.ppcDepartment;
		ResourceGroup rg = Fn.find(cache.resourceGroupList, group -> group.name.equals(dep));
		return rg == null ? -1 : rg.code;
	}

	private boolean correctDepartment(PpcDoc doc, int ppcDepartmentCode) {
		// True as soon as any resource line's group code equals the department code; documents
		// with only item or text lines are never kept.
		for (PpcLine l : doc.lines) {
			if (l.resource != null && l.resource.group.code == ppcDepartmentCode) return true;
		}
		return false;
	}

	private void finalizePpcDoc(RouteStage routeStage, PpcDoc doc) {
		// Keeps the resource lines in their own list and then applies the cached attribute
		// configuration for the route stage.
		doc.resourceLines = Fn.filter(doc.lines, line -> line.resource != null);
		PpcUtil.setPpcDocAttrs(doc, cache.ppcAttrConfig, routeStage);
	}

	private PpcDoc makePpcDoc(ResultSet rs) throws SQLException {
		// Partner and item are taken only from the cache, so they are null when not cached yet;
		// the customer code is kept separately as text for that case.
		PpcDoc doc = new PpcDoc(
				rs.getInt("worDocId"),
				rs.getString("worDocNum"),
				worDocType(rs.getString("worDocType")),
				rs.getDate("worDocStartDate"),
				rs.getDate("worDocDueDate"),
				cache.bpMap.get(rs.getString("worDocBpCode")),
				rs.getString("worDocComments"),
				cache.itemMap.get(rs.getString("worDocItemCode")),
				cache.getWarehouse(rs.getString("worDocWarehouse")),
				rs.getDouble("worDocQuantity"),
				rs.getDouble("worDocCompletedQty"),
				ppcDocStatus(rs.getString("worDocStatus")),
				rs.getInt("worDocBaseDocId")
		);
		doc.customerCode = rs.getString("worDocBpCode");
		doc.baseDocNum = rs.getString("worDocBaseDocNum");
		// A nonzero rdrLineId means the order is based on a sales order line, which is then built
		// from the same row together with its document.
		if (rs.getInt("rdrLineId") != 0) {
			doc.baseDoc = makeRdrDoc(rs);
			doc.baseLine = makeRdrLine(doc.baseDoc, rs);
		}
		return doc;
	}

	private PpcDocStage makePpcStage(ResultSet rs) throws SQLException {
		// Returns null when the stage's global id is not in routeStageMap; otherwise the stage
		// takes its code from the cached route stage and is closed only for the text "Y".
		int id = rs.getInt("worStageGlobalId");
		RouteStage globalStage = cache.routeStageMap.get(id);
		if (globalStage == null) return null;
		return new PpcDocStage(
				globalStage,
				globalStage.code,
				id,
				rs.getInt("worStageLocalId"),
				rs.getDouble("worStageCompletedQty"),
				rs.getDouble("worStageDiscardedQty"),
				rs.getString("worStageUserInfo"),
				rs.getString("worStageDiscardInfo"),
				"Y".equals(rs.getString("worStageIsClosed"))
		);
	}

	private PpcLine makePpcLine(PpcDoc doc, PpcDocStage docStage, ResultSet rs) throws SQLException {
		// Line type 4 builds an item line, type 290 a resource line, and every other type a text
		// line. Item and resource are taken only from the cache, and the unit is read without item
		// fallback.
		int id = rs.getInt("worLineId");
		double qty = rs.getDouble("worLineQuantity");
		double qtyIssued = rs.getDouble("worLineIssuedQty");
		IssueMethod issueMethod = IssueMethod.fromSql(rs.getString("worLineIssueType"));
		int lineType = rs.getInt("worLineType");
		if (lineType == 4) {
			Item item = cache.itemMap.get(rs.getString("worLineObjCode"));
			Unit unit = makeUnit(rs);
			Warehouse warehouse = cache.getWarehouse(rs.getString("worLineWhsCode"));
			return new PpcLine(
					doc, id,
					item,
					qty, unit,
					warehouse, qtyIssued,
					issueMethod,
					docStage
			);
		} else if (lineType == 290) {
			Resource resource = cache.resourceMap.get(rs.getString("worLineObjCode"));
			Warehouse warehouse = cache.getWarehouse(rs.getString("worLineWhsCode"));
			return new PpcLine(
					doc, id,
					resource,
					qty,
					warehouse, qtyIssued,
					issueMethod,
					docStage
			);
		} else {
			return new PpcLine(
					doc, id,
					rs.getString("worLineText"),
					docStage
			);
		}
	}

	private PpcDoc.Status ppcDocStatus(String status) {
		// "P", "R", "L" and "C" map to Planned, Released, Closed and Cancelled; any other status
		// throws IllegalArgumentException.
		switch (status) {
			case "P": return PpcDoc.Status.Planned;
			case "R": return PpcDoc.Status.Released;
			case "L": return PpcDoc.Status.Closed;
			case "C": return PpcDoc.Status.Cancelled;
			default: throw new IllegalArgumentException("Unknown production order status: " + status);
		}
	}

	//region status updates
	public StatusUpdate makePpcStatusUpdate(ResultSet rs) throws SQLException {
		// The timestamp text must match PpcTSFormat or the ParseException is rethrown wrapped in a
		// RuntimeException. Old and new status are parsed with ExecutionStatus.valueOf, so unknown
		// names throw IllegalArgumentException.
		StatusUpdate update = new StatusUpdate();
		try { synchronized (PpcTSFormat) { update.timestamp = PpcTSFormat.parse(rs.getString("timestamp")); } }
		catch (ParseException e) { throw new RuntimeException(e); }
		update.employeeId = rs.getInt("employeeId");
		update.resourceGroup = rs.getString("resourceGroupName");
		update.routeStage = rs.getString("routeStageCode");
		update.resourceCode = rs.getString("resourceCode");
		update.ppcDocId = rs.getInt("worDocId");
		update.ppcLineId = rs.getInt("worDocLine");
		update.rdrDocId = rs.getInt("rdrDocId");
		update.oldStatus = ExecutionStatus.valueOf(rs.getString("prevStatus"));
		update.status = ExecutionStatus.valueOf(rs.getString("status"));
		update.buttonId = rs.getString("buttonId");
		update.userInfo = rs.getString("userInfo");
		update.comment = rs.getString("comment");
		return update;
	}
	//endregion
	//endregion
}
