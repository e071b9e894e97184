/*
 * Reads master data, stock, open and booked documents, production control tables, item images and
 * attachments from the ERP's Service Layer, using the request helpers of SlClient and
 * SlConstructor to turn replies into app models. One SlCache is shared by this client, its
 * constructor and its SQL query client, and is also the B1Cache that getCache hands out, so
 * partners, items, units, resources and route stages read by any of them are reused by all; lazily
 * filled lists stay until the client is replaced. initialize has to run first: it loads warehouses
 * and bins and stores whether the Service Layer runs the app's SQL queries, and every stock method
 * branches on that stored flag. Methods with handlers run their work through Async.run and report
 * through the handlers; the others block and throw IOException.
 */
package de.cyletix.wms.io.sl;

import android.graphics.drawable.Drawable;

import de.cyletix.wms.io.B1Cache;
import de.cyletix.wms.io.B1InputClient;
import de.cyletix.wms.io.rest.HttpStreamResponse;
import de.cyletix.wms.io.sl.models.base.Attachments2;
import de.cyletix.wms.io.sl.models.base.AttachmentEntryResponse;
import de.cyletix.wms.io.sl.models.base.ItemBpCatalogEntry;
import de.cyletix.wms.io.sl.models.base.ListResponse;
import de.cyletix.wms.io.sl.models.base.SlAdminInfo;
import de.cyletix.wms.io.sl.models.base.SlAddress;
import de.cyletix.wms.io.sl.models.base.SlBarcode;
import de.cyletix.wms.io.sl.models.base.SlBatchDetails;
import de.cyletix.wms.io.sl.models.base.SlBusinessPartner;
import de.cyletix.wms.io.sl.models.base.SlDistributionRule;
import de.cyletix.wms.io.sl.models.base.SlDocSpecialLines;
import de.cyletix.wms.io.sl.models.base.SlDocWarehouse;
import de.cyletix.wms.io.sl.models.base.SlInputDoc;
import de.cyletix.wms.io.sl.models.base.SlInputLine;
import de.cyletix.wms.io.sl.models.base.SlItem;
import de.cyletix.wms.io.sl.models.base.SlItemGroup;
import de.cyletix.wms.io.sl.models.base.SlItemPrices;
import de.cyletix.wms.io.sl.models.base.SlItemQuantities;
import de.cyletix.wms.io.sl.models.base.SlItemUnits;
import de.cyletix.wms.io.sl.models.base.SlItemWarehouseInfo;
import de.cyletix.wms.io.sl.models.base.SlLengthUnit;
import de.cyletix.wms.io.sl.models.base.SlLocation;
import de.cyletix.wms.io.sl.models.base.SlPriceList;
import de.cyletix.wms.io.sl.models.base.SlResource;
import de.cyletix.wms.io.sl.models.base.SlResourceGroup;
import de.cyletix.wms.io.sl.models.base.SlRouteStage;
import de.cyletix.wms.io.sl.models.base.SlSerialDetails;
import de.cyletix.wms.io.sl.models.base.SlUnit;
import de.cyletix.wms.io.sl.models.base.SlUnitGroup;
import de.cyletix.wms.io.sl.models.base.SlWarehouse;
import de.cyletix.wms.io.sl.models.base.SlWeightUnit;
import de.cyletix.wms.io.sl.models.dln.SlDlnPackageType;
import de.cyletix.wms.io.sl.models.ign.SlIgnDoc;
import de.cyletix.wms.io.sl.models.ign.SlIgnDocsResponse;
import de.cyletix.wms.io.sl.models.ign.SlIgnLine;
import de.cyletix.wms.io.sl.models.inc.SlIncDoc;
import de.cyletix.wms.io.sl.models.inc.SlIncDocsResponse;
import de.cyletix.wms.io.sl.models.inc.SlTeamCounter;
import de.cyletix.wms.io.sl.models.inv.SlInvDoc;
import de.cyletix.wms.io.sl.models.inv.SlInvDocsResponse;
import de.cyletix.wms.io.sl.models.inv.SlInvLine;
import de.cyletix.wms.io.sl.models.inv.SlInvLinesResponse;
import de.cyletix.wms.io.sl.models.pch.SlPchDoc;
import de.cyletix.wms.io.sl.models.pch.SlPchDocsResponse;
import de.cyletix.wms.io.sl.models.pch.SlPchLinesResponse;
import de.cyletix.wms.io.sl.models.pkl.SlPklDoc;
import de.cyletix.wms.io.sl.models.pkl.SlPklDocsResponse;
import de.cyletix.wms.io.sl.models.pkl.SlPklLinesResponse;
import de.cyletix.wms.io.sl.models.por.SlPorDoc;
import de.cyletix.wms.io.sl.models.por.SlPorDocsResponse;
import de.cyletix.wms.io.sl.models.por.SlPorLine;
import de.cyletix.wms.io.sl.models.por.SlPorLinesResponse;
import de.cyletix.wms.io.sl.models.ppc.SlPpcAttr;
import de.cyletix.wms.io.sl.models.ppc.SlPpcAttrResponse;
import de.cyletix.wms.io.sl.models.ppc.SlPpcButton;
import de.cyletix.wms.io.sl.models.ppc.SlPpcButtonsResponse;
import de.cyletix.wms.io.sl.models.ppc.SlPpcDiscardReason;
import de.cyletix.wms.io.sl.models.ppc.SlPpcDiscardReasonsResponse;
import de.cyletix.wms.io.sl.models.ppc.SlPpcFaultReason;
import de.cyletix.wms.io.sl.models.ppc.SlPpcFaultReasonsResponse;
import de.cyletix.wms.io.sl.models.ppc.SlPpcParam;
import de.cyletix.wms.io.sl.models.ppc.SlPpcParamsResponse;
import de.cyletix.wms.io.sl.models.ppc.SlPpcStatusUpdatesResponse;
import de.cyletix.wms.io.sl.models.ppc.SlPpcStep;
import de.cyletix.wms.io.sl.models.ppc.SlPpcStepsResponse;
import de.cyletix.wms.io.sl.models.ppc.SlPpcVpParam;
import de.cyletix.wms.io.sl.models.ppc.SlPpcVpParamResponse;
import de.cyletix.wms.io.sl.models.ppc.SlPpcWorStatus;
import de.cyletix.wms.io.sl.models.prr.SlPrrDoc;
import de.cyletix.wms.io.sl.models.prr.SlPrrDocsResponse;
import de.cyletix.wms.io.sl.models.prr.SlPrrLinesResponse;
import de.cyletix.wms.io.sl.models.rdr.SlRdrDoc;
import de.cyletix.wms.io.sl.models.rdr.SlRdrDocsResponse;
import de.cyletix.wms.io.sl.models.rdr.SlRdrLine;
import de.cyletix.wms.io.sl.models.rdr.SlRdrLinesResponse;
import de.cyletix.wms.io.sl.models.rrr.SlRrrDoc;
import de.cyletix.wms.io.sl.models.rrr.SlRrrDocsResponse;
import de.cyletix.wms.io.sl.models.rrr.SlRrrLinesResponse;
import de.cyletix.wms.io.sl.models.wor.SlIttDoc;
import de.cyletix.wms.io.sl.models.wor.SlIttDocsResponse;
import de.cyletix.wms.io.sl.models.wor.SlWorDoc;
import de.cyletix.wms.io.sl.models.wor.SlWorDocsResponse;
import de.cyletix.wms.io.sl.models.wor.SlWorLine;
import de.cyletix.wms.io.sl.models.wtq.SlWtqDoc;
import de.cyletix.wms.io.sl.models.wtq.SlWtqDocsResponse;
import de.cyletix.wms.io.sl.models.wtq.SlWtqLinesResponse;
import de.cyletix.wms.io.sl.models.wtr.SlWtrDoc;
import de.cyletix.wms.io.sl.models.wtr.SlWtrDocsResponse;
import de.cyletix.wms.io.sl.util.ErrorResponseException;
import de.cyletix.wms.io.util.VolatileObject;
import de.cyletix.wms.models.base.Address;
import de.cyletix.wms.models.base.AttachmentsMetadata;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.BpType;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.HasAttachments;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.ItemGroup;
import de.cyletix.wms.models.base.ItemPrice;
import de.cyletix.wms.models.base.ItemStock;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.PackageType;
import de.cyletix.wms.models.base.PriceList;
import de.cyletix.wms.models.base.Resource;
import de.cyletix.wms.models.base.ResourceGroup;
import de.cyletix.wms.models.base.RouteStage;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.TextLine;
import de.cyletix.wms.models.base.Unit;
import de.cyletix.wms.models.base.UnitFilter;
import de.cyletix.wms.models.base.UnitGroup;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.inc.IncCounters;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.inv.InvLine;
import de.cyletix.wms.models.itt.IttLine;
import de.cyletix.wms.models.pch.PchDoc;
import de.cyletix.wms.models.pch.PchLine;
import de.cyletix.wms.models.pdn.PdnDoc;
import de.cyletix.wms.models.pdn.PdnLine;
import de.cyletix.wms.models.pkl.PklDoc;
import de.cyletix.wms.models.pkl.PklLine;
import de.cyletix.wms.models.por.PorDoc;
import de.cyletix.wms.models.por.PorLine;
import de.cyletix.wms.models.ppc.AttrConfig;
import de.cyletix.wms.models.ppc.AttrValue;
import de.cyletix.wms.models.ppc.ButtonConfig;
import de.cyletix.wms.models.ppc.NextDocResponse;
import de.cyletix.wms.models.ppc.ParamConfig;
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcLine;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StatusUpdate;
import de.cyletix.wms.models.ppc.StepConfig;
import de.cyletix.wms.models.prr.PrrDoc;
import de.cyletix.wms.models.prr.PrrLine;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.rrr.RrrDoc;
import de.cyletix.wms.models.rrr.RrrLine;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Model;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Str;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.Async;
import de.cyletix.wms.util.async.AsyncHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static de.cyletix.wms.models.settings.Options.opts;
import static de.cyletix.wms.util.async.Async.run;

/**
 * Reads master data, stock and open documents through the Service Layer, for companies without an
 * SQL database. Entities are read with OData GETs and built into app models by SlConstructor.
 * Stock quantities come from the SQL queries that SlSqlQueryClient installs; where the Service
 * Layer does not run them, batches, serials and bins are listed without quantities.
 */
@SuppressWarnings("ConstantConditions")
public class SlInputClient extends SlClient implements B1InputClient {

	/**
	 * Status filter shared by the open document lists, their warehouse reads and the matching of
	 * purchase order lines by partner.
	 */
	private static final String OPEN = eq("DocumentStatus", "bost_Open");
	// Goods are delivered and received against reserve invoices only; other invoices already were.
	private static final String OPEN_RESERVE_INVOICE = and(OPEN, eq("ReserveInvoice", "tYES"));
	/**
	 * Counting documents keep their state in the same field name but with their own value, so OPEN
	 * does not fit them.
	 */
	private static final String OPEN_COUNTING = eq("DocumentStatus", "cdsOpen");
	/**
	 * Every pick list whose status is not ps_Closed is read, whatever its other status.
	 */
	private static final String OPEN_PICK_LIST = ne("Status", "ps_Closed");
	/**
	 * Production orders are offered for issue, receipt, production control and as the next order
	 * only while released.
	 */
	private static final String RELEASED = eq("ProductionOrderStatus", "boposReleased");
	// User tables of the production control configuration.
	private static final String PPC_ATTRS = "U_PPC_ATTRS";
	private static final String PPC_BUTTONS = "U_PPC_BUTTONS";
	private static final String PPC_STEPS = "U_PPC_STEPS";
	private static final String PPC_PARAMS = "U_PPC_PARAMS";
	private static final String PPC_DISCARD_REASONS = "U_PPC_DISCARDREASONS";
	private static final String PPC_FAULT_REASONS = "U_PPC_FAULTREASONS";
	/**
	 * Status updates are read with an order and a row limit in statusUpdates.
	 */
	private static final String PPC_STATUS = "U_PPC_WORSTATUS";
	private static final String PPC_VP_PARAMS = "U_PPC_VPPARAMS";

	/**
	 * Field initializers run in the order written, so cache must stay declared before cons and
	 * sql, which receive it in their constructors; moved below them, both would get null.
	 */
	private final SlCache cache = new SlCache();
	private final SlConstructor cons = new SlConstructor(cache, this);
	private final SlSqlQueryClient sql = new SlSqlQueryClient(this, cache);

	// Master data that only this client reads; each map is loaded once.
	private Map<Integer, SlUnit> units;
	private Map<Integer, UnitGroup> unitGroups;
	private Map<Integer, ItemGroup> itemGroups;
	private Map<Integer, String> lengthUnits;
	private Map<Integer, String> weightUnits;

	/**
	 * The credentials go to SlClient; the maps below stay null until the first lookup that needs
	 * them.
	 */
	public SlInputClient(String apiRoot, String databaseName, String username, String password) {
		super(apiRoot, databaseName, username, password);
	}

	@Override
	public B1Cache getCache() {
		// Returns the SlCache itself, so what B1IO callers see through getCache is the same data
		// this client fills.
		return cache;
	}

	/**
	 * Every list reply is unwrapped to its value list; the response class decides how the JSON
	 * rows are mapped.
	 */
	private <T extends Model> List<T> list(PathBuilder path, Class<? extends ListResponse<T>> cls) throws IOException {
		return get(path, cls, r -> r.value);
	}

	/**
	 * Reads the whole matching list and keeps its first row; an empty reply gives null, which
	 * every caller checks instead of catching an exception.
	 */
	private <T extends Model> T first(PathBuilder path, Class<? extends ListResponse<T>> cls) throws IOException {
		List<T> values = list(path, cls);
		return values.isEmpty() ? null : values.get(0);
	}

	/**
	 * Reads the flag that initialize stores in RuntimeStorage, so a client made after a process
	 * restart uses the stored answer until initialize runs again.
	 */
	private boolean hasSlSql() {
		return RuntimeStorage.get().hasSlSql();
	}

	/**
	 * Bins are sorted by their alternative sort code unless the option says to ignore it; BinCode
	 * then orders bins with equal sort codes, or alone when the option is set.
	 */
	private static String locationOrder() {
		return opts.ignoreLocationSortCode ? "BinCode" : "AlternativeSortCode,BinCode";
	}

	// -----------------------------------------------------------------------------------
	// Initialization and master data
	// -----------------------------------------------------------------------------------

	/**
	 * The SQL queries are installed when asked for or when the test query fails; a Service Layer
	 * that refuses them leaves the app without stock figures.
	 */
	@Override
	public AsyncHandle<Void> initialize(boolean forceReload, Runnable onSuccess, ExceptionHandler onError) {
		// Each step runs on the worker of Async.run; any IOException past the SQL setup ends the
		// whole call through onError.
		return run(() -> {
			RuntimeStorage sto = RuntimeStorage.get();
			// A working setup costs only the test query; the install is tried when forced or when
			// the test fails.
			if (forceReload || !sql.canExecuteQueries()) {
				try {
					// An install that the Service Layer refuses is logged and not thrown, so the
					// login still goes on; the check below then records that queries cannot run.
					sql.initialize();
				} catch (ErrorResponseException e) {
					Util.error(e);
				}
			}
			// Asked again after the install attempt; this stored flag decides in every stock
			// method between the SQL query client and the fallbacks without quantities.
			sto.setHasSlSql(sql.canExecuteQueries());

			// A failure here ends initialize through onError, with the SQL flag already set but
			// warehouses and bins not yet loaded.
			SlAdminInfo adminInfo = post("CompanyService_GetAdminInfo", null, SlAdminInfo.class, r -> {
				checkStatus(r);
				return r.body;
			});
			cache.slAdminInfo = adminInfo;
			cache.globalLocationNumber = adminInfo.ExtendedAdminInfo == null ? null : adminInfo.ExtendedAdminInfo.GlobalLocationNumber;
			// The rounding digits are stored before both formatters are reset, so the new
			// formatters are made after the company's precision is in place.
			sto.setQuantityRoundingDigits(adminInfo.AccuracyofQuantities);
			NF.resetQuantityFormatter();
			NF.resetPriceFormatter();

			// Warehouses must reach the cache before bins, because setLocations makes its
			// per-warehouse lists from the warehouses already in the cache; a default warehouse
			// code that is not among them leaves defaultWarehouse null.
			cache.setWarehouses(Fn.map(list(req("Warehouses", SlWarehouse.class, null, "WarehouseCode"), ListResponse.Warehouses.class), cons::makeWarehouse),
					adminInfo.DefaultWarehouse);
			cache.setLocations(Fn.map(list(req("BinLocations", SlLocation.class, null, locationOrder()), ListResponse.Locations.class), cons::makeLocation));
			// setWarehouses and setLocations put their lists into RuntimeStorage; they are saved
			// once here, after both.
			sto.save();
		}, onSuccess, onError);
	}

	void fetchBusinessPartners() throws IOException {
		// bpList is assigned last, so a read that fails on the way leaves it null and the next
		// call reads all partners again; customers and suppliers come from this same single read.
		if (cache.bpList != null) return;
		List<SlBusinessPartner> slPartners = list(req("BusinessPartners", SlBusinessPartner.class, null, "CardCode"), ListResponse.BusinessPartners.class);
		List<BusinessPartner> partners = new ArrayList<>(slPartners.size());
		for (SlBusinessPartner slPartner : slPartners) {
			BusinessPartner bp = cons.makeBusinessPartner(slPartner);
			partners.add(bp);
			// Documents name their ship-to address by its name.
			Map<String, Address> addresses = new HashMap<>();
			// A partner without addresses still gets an empty map, so addressMap has an entry for
			// every partner read.
			for (SlAddress a : Util.ifNull(slPartner.BPAddresses, Collections.<SlAddress>emptyList())) {
				if (a.AddressType == SlAddress.Type.bo_ShipTo) {
					// Only ship-to addresses are kept; when two have the same name, the one read
					// later replaces the earlier.
					addresses.put(a.AddressName, new Address(bp, a.AddressName, a.Street, a.ZipCode, a.City, a.Country));
				}
			}
			cache.addressMap.put(bp.code, addresses);
		}
		cache.bpMap = Fn.toMap(partners, it -> it.code);
		// A partner of any other type is found in bpMap but is in neither list.
		cache.customerList = Fn.filter(partners, it -> it.type == BpType.Customer);
		cache.supplierList = Fn.filter(partners, it -> it.type == BpType.Supplier);
		cache.bpList = partners;
	}

	@Override
	public AsyncHandle<BusinessPartner> getBusinessPartner(String cardCode, ResultHandler<BusinessPartner> onResult, ExceptionHandler onError) {
		return run(() -> {
			// The first call loads every partner; an unknown or null code then gives null rather
			// than an error.
			fetchBusinessPartners();
			return cache.bpMap.get(cardCode);
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<BusinessPartner>> getCustomers(ResultHandler<List<BusinessPartner>> onResult, ExceptionHandler onError) {
		return run(() -> {
			fetchBusinessPartners();
			return cache.customerList;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<BusinessPartner>> getSuppliers(ResultHandler<List<BusinessPartner>> onResult, ExceptionHandler onError) {
		return run(() -> {
			fetchBusinessPartners();
			return cache.supplierList;
		}, onResult, onError);
	}

	/**
	 * Items are read one by one as documents and barcodes name them, and kept in the cache.
	 */
	Item getItem(String itemCode) throws IOException {
		// A code that the Service Layer does not know gives null and is not cached, so it is asked
		// for again each time.
		if (itemCode == null) return null;
		Item item = cache.itemMap.get(itemCode);
		if (item != null) return item;
		SlItem slItem = first(req("Items", SlItem.class, eq("ItemCode", itemCode)), ListResponse.Items.class);
		return slItem == null ? null : addItem(slItem);
	}

	private Item addItem(SlItem slItem) throws IOException {
		Item item = cons.makeItem(slItem, System.currentTimeMillis());
		// The raw Service Layer row is cached next to the built item under the same code;
		// getAttrValue reads item attributes from that raw row.
		cache.slItemMap.put(slItem.ItemCode, slItem);
		cache.itemMap.put(slItem.ItemCode, item);
		return item;
	}

	/**
	 * Reads every item of the filter; those already in the cache are not built again.
	 */
	private void fetchAllItems(ItemFilter filter) throws IOException {
		for (SlItem slItem : list(req("Items", SlItem.class, filter.toSlFilter(), "ItemCode"), ListResponse.Items.class)) {
			// Items already cached are not built again, so callers holding an earlier Item object
			// keep seeing the same object.
			if (!cache.itemMap.containsKey(slItem.ItemCode)) addItem(slItem);
		}
	}

	@Override
	public AsyncHandle<Item> getItem(String itemCode, ResultHandler<Item> onResult, ExceptionHandler onError) {
		return run(() -> getItem(itemCode), onResult, onError);
	}

	ItemGroup getItemGroup(int number) throws IOException {
		// The whole group table is read on first use and kept until the client is replaced, so
		// group changes made in the ERP meanwhile are not seen.
		if (itemGroups == null) {
			itemGroups = Fn.toMap(Fn.map(list(req("ItemGroups", SlItemGroup.class), ListResponse.ItemGroups.class), cons::makeItemGroup), it -> it.id);
		}
		return itemGroups.get(number);
	}

	UnitGroup getUnitGroup(int absEntry) throws IOException {
		if (unitGroups == null) {
			unitGroups = Fn.toMap(Fn.map(list(req("UnitOfMeasurementGroups", SlUnitGroup.class), ListResponse.UnitGroups.class), cons::makeUnitGroup), it -> it.id);
		}
		return unitGroups.get(absEntry);
	}

	/**
	 * A unit of a unit group, with its quantities in that group. Null when the group has no such
	 * unit.
	 */
	Unit getUnit(int unitGroupId, Integer unitId) throws IOException {
		// A null unit id gives null before anything is read.
		if (unitId == null) return null;
		if (units == null) {
			// The unit table is read once, keyed by AbsEntry; together with the group table it
			// gives code and name from the unit row and the two quantities from the group member.
			units = Fn.toMap(list(req("UnitOfMeasurements", SlUnit.class), ListResponse.Units.class), it -> it.AbsEntry);
		}
		UnitGroup group = getUnitGroup(unitGroupId);
		UnitGroup.Member member = group == null ? null : Fn.find(group.members, m -> m.unitId == unitId);
		SlUnit slUnit = units.get(unitId);
		// Null when the group is unknown, the unit is not a member of it, or the unit row is
		// missing.
		if (member == null || slUnit == null) return null;
		return new Unit(slUnit.AbsEntry, slUnit.Code, slUnit.Name, member.quantity, member.baseQuantity);
	}

	Unit getUnit(Item item, Integer unitId) throws IOException {
		return getUnit(item.unitGroupId, unitId);
	}

	Unit getUnit(Item item, String unitCode) throws IOException {
		// Matches the code within the cached units of the item's group, so after the first
		// getUnits call no request is needed.
		return Fn.find(getUnits(item.unitGroupId), u -> u.code.equals(unitCode));
	}

	@Override
	public List<Unit> getUnits(int unitGroupId) throws IOException {
		// Cached per group even when empty, so an unknown group is not asked for again; members
		// whose unit cannot be built are left out.
		List<Unit> result = cache.unitsByGroup.get(unitGroupId);
		if (result != null) return result;
		UnitGroup group = getUnitGroup(unitGroupId);
		result = new ArrayList<>();
		if (group != null) {
			for (UnitGroup.Member member : group.members) {
				Unit unit = getUnit(unitGroupId, member.unitId);
				if (unit != null) result.add(unit);
			}
		}
		cache.unitsByGroup.put(unitGroupId, result);
		return result;
	}

	@Override
	public List<Integer> getItemUnitIds(Item item, UnitFilter filter) throws IOException {
		// Read fresh on each call; the mapping gives a unit id only for entries whose UoMType
		// equals the filter's Service Layer value and null for the rest.
		SlItemUnits units = first(req("Items", SlItemUnits.class, eq("ItemCode", item.code)), ListResponse.ItemUnits.class);
		if (units == null) return Collections.emptyList();
		return Fn.mapAndFilter(units.ItemUnitOfMeasurementCollection, u -> filter.toSl().equals(u.UoMType) ? u.UoMEntry : null);
	}

	String getLengthUnit(Integer unitCode) throws IOException {
		if (unitCode == null) return null;
		if (lengthUnits == null) {
			// Maps each length unit code to its display text, read once; the weight units below
			// work the same way.
			lengthUnits = Fn.toMap(list(req("LengthMeasures", SlLengthUnit.class), ListResponse.LengthUnits.class), it -> it.UnitCode, it -> it.UnitDisplay);
		}
		return lengthUnits.get(unitCode);
	}

	String getWeightUnit(Integer unitCode) throws IOException {
		if (unitCode == null) return null;
		if (weightUnits == null) {
			weightUnits = Fn.toMap(list(req("WeightMeasures", SlWeightUnit.class), ListResponse.WeightUnits.class), it -> it.UnitCode, it -> it.UnitDisplay);
		}
		return weightUnits.get(unitCode);
	}

	/**
	 * The partner's own name for an item, or "" when it has none.
	 */
	String getItemBpCatalogName(String itemCode, String cardCode, String substitute) throws IOException {
		// A miss is cached as "", so null in the cache means the entry was not asked for yet, and
		// an unknown catalog entry costs only one request.
		ItemBpCatalogEntry key = new ItemBpCatalogEntry(itemCode, cardCode, substitute);
		String name = cache.bpCatalog.get(key);
		if (name == null) {
			ItemBpCatalogEntry entry = first(req("AlternateCatNum", ItemBpCatalogEntry.class,
					and(eq("ItemCode", itemCode), eq("CardCode", cardCode), eq("Substitute", substitute))), ListResponse.ItemBpCatalog.class);
			// A found entry without a description also gives "".
			name = entry == null ? "" : Util.ifNull(entry.Description, "");
			cache.bpCatalog.put(key, name);
		}
		return name;
	}

	/**
	 * Stock quantities of all items by item code, kept for a short time.
	 */
	Map<String, SlItemQuantities> getItemQuantities() throws IOException {
		// A null from the holder means there is no current copy; then the quantities of all items
		// are read again and a new holder replaces the old one.
		Map<String, SlItemQuantities> map = cache.slItemQuantitiesMap.get();
		if (map == null) {
			map = Fn.toMap(list(req("Items", SlItemQuantities.class), ListResponse.ItemQuantities.class), it -> it.ItemCode);
			cache.slItemQuantitiesMap = new VolatileObject<>(map);
		}
		return map;
	}

	@Override
	public ItemPrice getItemPrice(Item item, int priceList) throws IOException {
		// All prices of an item are read in one request and cached per item, so another price list
		// for the same item needs no request.
		SlItemPrices prices = cache.slItemPricesMap.get(item.code);
		if (prices == null) {
			prices = first(req("Items", SlItemPrices.class, eq("ItemCode", item.code)), ListResponse.ItemPrices.class);
			// An item the Service Layer does not return gives null and is not cached.
			if (prices == null) return null;
			cache.slItemPricesMap.put(item.code, prices);
		}
		// A price list the item has no entry for gives null, not a zero price.
		SlItemPrices.Entry entry = Fn.find(prices.ItemPrices, e -> e.PriceList == priceList);
		return entry == null ? null : new ItemPrice(entry.Price, entry.Currency);
	}

	@Override
	public AsyncHandle<List<PriceList>> getPriceLists(ResultHandler<List<PriceList>> onResult, ExceptionHandler onError) {
		// The two lambdas after the loader give Async.run read and write access to
		// cache.priceLists; the same form is used below for barcodes, package types, distribution
		// rules and the production control tables.
		return Async.run(() -> Fn.map(list(req("PriceLists", SlPriceList.class, null, "PriceListNo"), ListResponse.PriceLists.class), cons::makePriceList),
				() -> cache.priceLists, lists -> cache.priceLists = lists, onResult, onError);
	}

	@Override
	public AsyncHandle<List<Barcode>> getBarcodes(String barcode, ResultHandler<List<Barcode>> onResult, ExceptionHandler onError) {
		// The scanned code is matched as it is and in its 12-, 13- and 14-digit GTIN forms.
		List<String> codes = new ArrayList<>(new LinkedHashSet<>(Arrays.asList(barcode,
				Util.gtinOfLength(barcode, 12), Util.gtinOfLength(barcode, 13), Util.gtinOfLength(barcode, 14))));
		// All forms go into one request; the result is cached under the scan as typed, not under
		// its GTIN forms, so the same code typed in another form is read again.
		return Async.run(() -> Fn.map(list(req("BarCodes", SlBarcode.class, in("Barcode", codes)), ListResponse.BarCodes.class), cons::makeBarcode),
				() -> cache.barcodesMap.get(barcode), barcodes -> cache.barcodesMap.put(barcode, barcodes), onResult, onError);
	}

	@Override
	public AsyncHandle<List<PackageType>> preCachePackageTypes(ResultHandler<List<PackageType>> onResult, ExceptionHandler onError) {
		return Async.run(() -> Fn.map(list(req("PackagesTypes", SlDlnPackageType.class), ListResponse.PackageTypes.class), cons::makePackageType),
				() -> cache.packageTypeList, types -> cache.packageTypeList = types, onResult, onError);
	}

	@Override
	public List<PackageType> getPackageTypes() {
		return cache.packageTypeList;
	}

	@Override
	public AsyncHandle<List<String>> getDistributionRules(int dimension, ResultHandler<List<String>> onResult, ExceptionHandler onError) {
		// Rule codes are cached per dimension, sorted by FactorCode.
		return Async.run(() -> Fn.map(list(req("DistributionRules", SlDistributionRule.class, eq("InWhichDimension", dimension), "FactorCode"),
						ListResponse.DistributionRules.class), it -> it.FactorCode),
				() -> cache.distributionRulesMap.get(dimension), rules -> cache.distributionRulesMap.put(dimension, rules), onResult, onError);
	}

	@Override
	public String getNextSscc() {
		// SSCC numbers are drawn from a counter in the company database, which the Service Layer
		// does not offer.
		throw new UnsupportedOperationException();
	}

	// -----------------------------------------------------------------------------------
	// Stock
	// -----------------------------------------------------------------------------------

	private List<SlItemWarehouseInfo.Entry> warehouseInfo(String itemCode) throws IOException {
		// An item the Service Layer does not return gives an empty list, so callers see it like an
		// item stored in no warehouse.
		SlItemWarehouseInfo info = first(req("Items", SlItemWarehouseInfo.class, eq("ItemCode", itemCode)), ListResponse.ItemWarehouses.class);
		return info == null ? Collections.emptyList() : info.ItemWarehouseInfoCollection;
	}

	@Override
	public AsyncHandle<ItemStock> getItemStock(Item item, Warehouse warehouse, ResultHandler<ItemStock> onResult, ExceptionHandler onError) {
		return run(() -> {
			// Read fresh each call; a warehouse the item has no row in gives null, not zero stock.
			SlItemWarehouseInfo.Entry entry = Fn.find(warehouseInfo(item.code), e -> warehouse.code.equals(e.WarehouseCode));
			return entry == null ? null : new ItemStock(item, entry.InStock, entry.Committed, entry.Ordered);
		}, onResult, onError);
	}

	/**
	 * With a warehouse chosen in the options, only its stock is listed.
	 */
	@Override
	public AsyncHandle<List<ItemStock>> getItemStock(ItemFilter filter, ResultHandler<List<ItemStock>> onResult, ExceptionHandler onError) {
		// Delegates only when the option names a warehouse the cache knows; a null or unknown code
		// falls through to the company-wide totals.
		Warehouse warehouse = cache.getWarehouse(opts.warehouseCode);
		if (warehouse != null) return getItemStock(filter, warehouse, onResult, onError);
		return run(() -> {
			// Loads the filter's items first, so the predicate below, run over cache.itemMap, sees
			// every item that matches.
			fetchAllItems(filter);
			Map<String, SlItemQuantities> quantities = getItemQuantities();
			List<ItemStock> result = new ArrayList<>();
			// Items cached by earlier calls but outside the filter are dropped by the predicate;
			// items without a quantities row are left out.
			for (Item item : Fn.filter(cache.itemMap.values(), filter.toPredicate())) {
				SlItemQuantities q = quantities.get(item.code);
				if (q != null) result.add(new ItemStock(item, q.QuantityOnStock, q.QuantityOrderedByCustomers, q.QuantityOrderedFromVendors));
			}
			Collections.sort(result, Fn.comparator(it -> it.item.code));
			return result;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<ItemStock>> getItemStock(ItemFilter filter, Warehouse warehouse, ResultHandler<List<ItemStock>> onResult, ExceptionHandler onError) {
		return run(() -> {
			fetchAllItems(filter);
			List<ItemStock> stock;
			// With SQL the warehouse's stock comes from one query over all items; the predicate at
			// the end then narrows it to the filter.
			if (hasSlSql()) {
				stock = sql.getItemStock(warehouse);
			} else {
				stock = new ArrayList<>();
				// Without SQL each filtered item's warehouse rows are read and only rows of the
				// asked warehouse kept; rows of items not in the cache are skipped.
				for (SlItemWarehouseInfo info : list(req("Items", SlItemWarehouseInfo.class, filter.toSlFilter(), "ItemCode"), ListResponse.ItemWarehouses.class)) {
					for (SlItemWarehouseInfo.Entry e : info.ItemWarehouseInfoCollection) {
						Item item = cache.itemMap.get(e.ItemCode);
						if (item != null && warehouse.code.equals(e.WarehouseCode)) {
							stock.add(new ItemStock(item, e.InStock, e.Committed, e.Ordered));
						}
					}
				}
			}
			// Applied to both branches, since the SQL result covers every item of the warehouse.
			return Fn.filter(stock, it -> filter.toPredicate().query(it.item));
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<ItemStock>> getItemStock(ItemFilter filter, Location location, ResultHandler<List<ItemStock>> onResult, ExceptionHandler onError) {
		return run(() -> {
			// Bin stock needs SQL; without it the answer is an empty list, not bins with quantity
			// 0.
			if (!hasSlSql()) return Collections.<ItemStock>emptyList();
			fetchAllItems(filter);
			return Fn.filter(sql.getItemStock(location), it -> filter.toPredicate().query(it.item));
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<WarehouseStock>> getWarehouseStock(String itemCode, ResultHandler<List<WarehouseStock>> onResult, ExceptionHandler onError) {
		// Without SQL the item's own warehouse rows are used, built by SlConstructor.
		return run(() -> hasSlSql() ? sql.getWarehouseStock(itemCode) : Fn.map(warehouseInfo(itemCode), cons::makeWarehouseStock), onResult, onError);
	}

	/**
	 * Without the SQL queries, the batches of an item are listed without quantities.
	 */
	private List<BatchStock> batchesWithoutStock(String itemCode, String batchNumber, Warehouse warehouse) throws IOException {
		// With a batch number only that batch is asked for; otherwise every batch of the item.
		String filter = batchNumber == null ? eq("ItemCode", itemCode) : and(eq("ItemCode", itemCode), eq("Batch", batchNumber));
		// Both quantities are 0 and the warehouse is the one asked for, or null in the
		// company-wide list; batches are listed whether or not they are in stock anywhere.
		return Fn.map(batchDetails(filter), b -> new BatchStock(cons.makeBatch(b), warehouse, 0, 0));
	}

	private List<SlBatchDetails> batchDetails(String filter) throws IOException {
		return list(req("BatchNumberDetails", SlBatchDetails.class, filter, "Batch"), ListResponse.BatchDetails.class);
	}

	@Override
	public AsyncHandle<List<BatchStock>> getBatchStock(String itemCode, ResultHandler<List<BatchStock>> onResult, ExceptionHandler onError) {
		return run(() -> hasSlSql() ? sql.getBatchStock(itemCode) : batchesWithoutStock(itemCode, null, null), onResult, onError);
	}

	@Override
	public AsyncHandle<List<BatchStock>> getBatchStock(String itemCode, Warehouse warehouse, ResultHandler<List<BatchStock>> onResult, ExceptionHandler onError) {
		return run(() -> hasSlSql() ? sql.getBatchStock(itemCode, warehouse) : batchesWithoutStock(itemCode, null, warehouse), onResult, onError);
	}

	@Override
	public AsyncHandle<List<BatchStock>> getBatchStock(String itemCode, Location location, ResultHandler<List<BatchStock>> onResult, ExceptionHandler onError) {
		// Without SQL the bin is used only for its warehouse.
		return run(() -> hasSlSql() ? sql.getBatchStock(itemCode, location) : batchesWithoutStock(itemCode, null, location.warehouse), onResult, onError);
	}

	@Override
	public AsyncHandle<BatchStock> getBatchStock(String itemCode, String batchNumber, Warehouse warehouse, ResultHandler<BatchStock> onResult, ExceptionHandler onError) {
		return run(() -> {
			if (hasSlSql()) return sql.getBatchStock(itemCode, batchNumber, warehouse);
			List<BatchStock> batches = batchesWithoutStock(itemCode, batchNumber, warehouse);
			// The first batch returned, or null when none matches.
			return batches.isEmpty() ? null : batches.get(0);
		}, onResult, onError);
	}

	/**
	 * Without the SQL queries, serials are listed without their warehouse, bin and stock state.
	 */
	private List<Serial> serialsWithoutStock(String filter) throws IOException {
		return Fn.map(serialDetails(filter), cons::makeSerial);
	}

	private List<SlSerialDetails> serialDetails(String filter) throws IOException {
		return list(req("SerialNumberDetails", SlSerialDetails.class, filter, "SerialNumber"), ListResponse.SerialDetails.class);
	}

	@Override
	public AsyncHandle<List<Serial>> getSerials(String itemCode, ResultHandler<List<Serial>> onResult, ExceptionHandler onError) {
		return run(() -> hasSlSql() ? sql.getSerials(itemCode) : serialsWithoutStock(eq("ItemCode", itemCode)), onResult, onError);
	}

	@Override
	public AsyncHandle<List<Serial>> getSerials(String itemCode, Warehouse warehouse, ResultHandler<List<Serial>> onResult, ExceptionHandler onError) {
		// Without SQL the warehouse is not used and every serial of the item is listed.
		return run(() -> hasSlSql() ? sql.getSerials(itemCode, warehouse) : serialsWithoutStock(eq("ItemCode", itemCode)), onResult, onError);
	}

	@Override
	public AsyncHandle<Serial> getSerial(String itemCode, String serialNumber, ResultHandler<Serial> onResult, ExceptionHandler onError) {
		return run(() -> {
			if (hasSlSql()) return sql.getSerial(itemCode, serialNumber);
			List<Serial> serials = serialsWithoutStock(and(eq("ItemCode", itemCode), eq("SerialNumber", serialNumber)));
			return serials.isEmpty() ? null : serials.get(0);
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<Serial> getGlobalSerial(String serialNumber, ResultHandler<Serial> onResult, ExceptionHandler onError) {
		return run(() -> {
			// The serial is looked up across all items; without SQL the first match by number is
			// returned.
			if (hasSlSql()) return sql.getGlobalSerial(serialNumber);
			List<Serial> serials = serialsWithoutStock(eq("SerialNumber", serialNumber));
			return serials.isEmpty() ? null : serials.get(0);
		}, onResult, onError);
	}

	/**
	 * The bins of an item's serials in a warehouse, by serial system number.
	 */
	public Map<Integer, Location> getSerialLocations(Item item, Warehouse warehouse) throws IOException {
		Map<Integer, Location> result = new HashMap<>();
		// Built from the SQL serial query for the warehouse; when two serials share a system
		// number, the later one's bin is kept.
		for (Serial serial : sql.getSerials(item.code, warehouse)) {
			result.put(serial.systemNumber, serial.location);
		}
		return result;
	}

	/**
	 * Without the SQL queries, bins are listed with quantity 0.
	 */
	private static List<LocationStock> withoutStock(List<Location> locations) {
		// A null list, as for a warehouse that has no entry in locationsByWarehouse, gives an
		// empty result.
		return Fn.map(Util.ifNull(locations, Collections.<Location>emptyList()), l -> new LocationStock(l, 0));
	}

	@Override
	public AsyncHandle<LocationStock> getLocationStock(String itemCode, Location location, ResultHandler<LocationStock> onResult, ExceptionHandler onError) {
		// Without SQL the asked bin comes back with quantity 0, so the handler always gets an
		// object.
		return run(() -> hasSlSql() ? sql.getLocationStock(itemCode, location) : new LocationStock(location, 0), onResult, onError);
	}

	@Override
	public AsyncHandle<List<LocationStock>> getLocationStock(String itemCode, ResultHandler<List<LocationStock>> onResult, ExceptionHandler onError) {
		// Without SQL every bin of the company is listed.
		return run(() -> hasSlSql() ? sql.getLocationStock(itemCode) : withoutStock(cache.locationList), onResult, onError);
	}

	@Override
	public AsyncHandle<List<LocationStock>> getLocationStock(String itemCode, Warehouse warehouse, ResultHandler<List<LocationStock>> onResult, ExceptionHandler onError) {
		return run(() -> hasSlSql() ? sql.getLocationStockInWarehouse(itemCode, warehouse) : withoutStock(cache.locationsByWarehouse.get(warehouse.code)), onResult, onError);
	}

	@Override
	public AsyncHandle<List<LocationStock>> getBatchLocationStock(String itemCode, String batchNumber, ResultHandler<List<LocationStock>> onResult, ExceptionHandler onError) {
		return run(() -> hasSlSql() ? sql.getBatchLocationStock(itemCode, batchNumber) : withoutStock(cache.locationList), onResult, onError);
	}

	@Override
	public AsyncHandle<List<LocationStock>> getBatchLocationStock(String itemCode, String batchNumber, Warehouse warehouse, ResultHandler<List<LocationStock>> onResult, ExceptionHandler onError) {
		return run(() -> hasSlSql() ? sql.getBatchLocationStock(itemCode, batchNumber, warehouse) : withoutStock(cache.locationsByWarehouse.get(warehouse.code)), onResult, onError);
	}

	@Override
	public AsyncHandle<LocationStock> getBatchLocationStock(String itemCode, String batchNumber, Location location, ResultHandler<LocationStock> onResult, ExceptionHandler onError) {
		return run(() -> hasSlSql() ? sql.getBatchLocationStock(itemCode, batchNumber, location) : new LocationStock(location, 0), onResult, onError);
	}

	/**
	 * The item's default bin in the warehouse.
	 */
	@Override
	public AsyncHandle<Location> getPreferredItemLocation(String itemCode, Warehouse warehouse, ResultHandler<Location> onResult, ExceptionHandler onError) {
		return run(() -> {
			SlItemWarehouseInfo.Entry entry = Fn.find(warehouseInfo(itemCode), e -> warehouse.code.equals(e.WarehouseCode));
			// Null when the item has no row in that warehouse, no default bin, or a default bin
			// that is not among the cached bins.
			return entry == null || entry.DefaultBin == null ? null : cache.locationsById.get(entry.DefaultBin);
		}, onResult, onError);
	}

	// -----------------------------------------------------------------------------------
	// Open documents
	// -----------------------------------------------------------------------------------

	/**
	 * Sets each document's warehouse from its U_CWMS_Warehouse field.
	 */
	private void setDocWarehouses(String entity, String filter, List<? extends Document> docs) throws IOException {
		// An empty list returns without a request.
		if (docs.isEmpty()) return;
		Map<Integer, ? extends Document> docMap = Fn.toMap(docs, it -> it.docId);
		// Reads only the warehouse field of documents matching the same filter as the list, then
		// matches them by DocEntry; rows of documents not in the list are ignored and documents
		// without a row keep their warehouse.
		for (SlDocWarehouse w : list(req(entity, SlDocWarehouse.class, filter), ListResponse.DocWarehouses.class)) {
			Document doc = docMap.get(w.DocEntry);
			// A null or unknown code sets the warehouse to null.
			if (doc != null) doc.warehouse = cache.getWarehouse(w.U_CWMS_Warehouse);
		}
	}

	private AsyncHandle<List<TextLine>> getTextLines(String entity, int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return run(() -> {
			SlDocSpecialLines lines = first(req(entity, SlDocSpecialLines.class, eq("DocEntry", docId)), ListResponse.DocSpecialLines.class);
			// An unknown document, or one without special lines, gives an empty list.
			return lines == null || lines.DocumentSpecialLines == null ? Collections.<TextLine>emptyList() : cons.makeTextLines(lines);
		}, onResult, onError);
	}

	@Override
	public List<WtqDoc> getWtqDocsInternal() throws IOException {
		// Sorted by due date, with DocEntry ordering requests due on the same date.
		return Fn.map(list(req("InventoryTransferRequests", SlWtqDoc.class, OPEN, "DueDate,DocEntry"), SlWtqDocsResponse.class), cons::makeWtqDoc);
	}

	/**
	 * getWtqOpenLines passes true and getPklBaseWtqLines false, and the flag goes on to
	 * makeWtqLines.
	 */
	private List<WtqLine> wtqLines(List<Integer> docIds, boolean skipClosed) throws IOException {
		List<WtqLine> lines = new ArrayList<>();
		for (SlWtqDoc.WithLines slDoc : list(req("InventoryTransferRequests", SlWtqDoc.WithLines.class, in("DocEntry", docIds), "DocEntry"), SlWtqLinesResponse.class)) {
			lines.addAll(cons.makeWtqLines(slDoc, skipClosed));
		}
		return lines;
	}

	@Override
	public AsyncHandle<List<WtqLine>> getWtqOpenLines(List<Integer> docIds, ResultHandler<List<WtqLine>> onResult, ExceptionHandler onError) {
		// An empty id list answers on the main loop at once, so no request with an empty id filter
		// is sent.
		if (docIds.isEmpty()) return Async.runOnMainLoop(onResult, Collections.emptyList());
		return run(() -> wtqLines(docIds, true), onResult, onError);
	}

	@Override
	public AsyncHandle<List<WtqLine>> getWtqOpenLines(int docId, ResultHandler<List<WtqLine>> onResult, ExceptionHandler onError) {
		// The single id goes through the list form, so both share the empty check and the request.
		return getWtqOpenLines(Collections.singletonList(docId), onResult, onError);
	}

	@Override
	public List<WtqLine> getPklBaseWtqLines(int docId) throws IOException {
		return wtqLines(Collections.singletonList(docId), false);
	}

	@Override
	public List<PorDoc> getPorDocsInternal() throws IOException {
		return Fn.map(list(req("PurchaseOrders", SlPorDoc.class, OPEN, "DocDueDate,DocEntry"), SlPorDocsResponse.class), cons::makePorDoc);
	}

	@Override
	public void getPorDocWarehouses(List<PorDoc> docs) throws IOException {
		setDocWarehouses("PurchaseOrders", OPEN, docs);
	}

	private List<PorLine> porLines(String filter) throws IOException {
		List<PorLine> lines = new ArrayList<>();
		for (SlPorDoc.WithLines slDoc : list(req("PurchaseOrders", SlPorDoc.WithLines.class, filter, "DocEntry"), SlPorLinesResponse.class)) {
			lines.addAll(cons.makePorLines(slDoc));
		}
		return lines;
	}

	@Override
	public AsyncHandle<List<PorLine>> getPorLines(List<Integer> docIds, ResultHandler<List<PorLine>> onResult, ExceptionHandler onError) {
		if (docIds.isEmpty()) return Async.runOnMainLoop(onResult, Collections.emptyList());
		// All documents and their lines come in one request.
		return run(() -> porLines(in("DocEntry", docIds)), onResult, onError);
	}

	@Override
	public AsyncHandle<List<PorLine>> getPorLines(int docId, ResultHandler<List<PorLine>> onResult, ExceptionHandler onError) {
		return getPorLines(Collections.singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<PorLine>> getMatchingPorLines(String bpCode, String itemCode, ResultHandler<List<PorLine>> onResult, ExceptionHandler onError) {
		// Reads every open order of the partner with all its lines, then keeps the lines of the
		// item on the device.
		return run(() -> Fn.filter(porLines(and(OPEN, eq("CardCode", bpCode))), line -> line.item.code.equals(itemCode)), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getPorTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return getTextLines("PurchaseOrders", docId, onResult, onError);
	}

	@Override
	public List<PchDoc> getPchDocsInternal() throws IOException {
		// Sorted by DocEntry only, unlike the orders, which sort by due date first.
		return Fn.map(list(req("PurchaseInvoices", SlPchDoc.class, OPEN_RESERVE_INVOICE, "DocEntry"), SlPchDocsResponse.class), cons::makePchDoc);
	}

	@Override
	public void getPchDocWarehouses(List<PchDoc> docs) throws IOException {
		// Uses the same filter as the list, so the warehouse rows read match the documents shown.
		setDocWarehouses("PurchaseInvoices", OPEN_RESERVE_INVOICE, docs);
	}

	@Override
	public AsyncHandle<List<PchLine>> getPchLines(List<Integer> docIds, ResultHandler<List<PchLine>> onResult, ExceptionHandler onError) {
		// As for the other line reads, an empty id list is answered without a request.
		if (docIds.isEmpty()) return Async.runOnMainLoop(onResult, Collections.emptyList());
		return run(() -> {
			List<PchLine> lines = new ArrayList<>();
			for (SlPchDoc.WithLines slDoc : list(req("PurchaseInvoices", SlPchDoc.WithLines.class, in("DocEntry", docIds), "DocEntry"), SlPchLinesResponse.class)) {
				lines.addAll(cons.makePchLines(slDoc));
			}
			return lines;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<PchLine>> getPchLines(int docId, ResultHandler<List<PchLine>> onResult, ExceptionHandler onError) {
		return getPchLines(Collections.singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getPchTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return getTextLines("PurchaseInvoices", docId, onResult, onError);
	}

	@Override
	public List<PrrDoc> getPrrDocsInternal() throws IOException {
		// Return requests to suppliers use the same open filter and due date order as purchase
		// orders.
		return Fn.map(list(req("GoodsReturnRequest", SlPrrDoc.class, OPEN, "DocDueDate,DocEntry"), SlPrrDocsResponse.class), cons::makePrrDoc);
	}

	@Override
	public void getPrrDocWarehouses(List<PrrDoc> docs) throws IOException {
		setDocWarehouses("GoodsReturnRequest", OPEN, docs);
	}

	@Override
	public AsyncHandle<List<PrrLine>> getPrrLines(List<Integer> docIds, ResultHandler<List<PrrLine>> onResult, ExceptionHandler onError) {
		if (docIds.isEmpty()) return Async.runOnMainLoop(onResult, Collections.emptyList());
		return run(() -> {
			List<PrrLine> lines = new ArrayList<>();
			for (SlPrrDoc.WithLines slDoc : list(req("GoodsReturnRequest", SlPrrDoc.WithLines.class, in("DocEntry", docIds), "DocEntry"), SlPrrLinesResponse.class)) {
				lines.addAll(cons.makePrrLines(slDoc));
			}
			return lines;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<PrrLine>> getPrrLines(int docId, ResultHandler<List<PrrLine>> onResult, ExceptionHandler onError) {
		return getPrrLines(Collections.singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getPrrTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return getTextLines("GoodsReturnRequest", docId, onResult, onError);
	}

	@Override
	public List<RrrDoc> getRrrDocsInternal() throws IOException {
		// Customer return requests follow the same pattern as the supplier ones above.
		return Fn.map(list(req("ReturnRequest", SlRrrDoc.class, OPEN, "DocDueDate,DocEntry"), SlRrrDocsResponse.class), cons::makeRrrDoc);
	}

	@Override
	public void getRrrDocWarehouses(List<RrrDoc> docs) throws IOException {
		setDocWarehouses("ReturnRequest", OPEN, docs);
	}

	@Override
	public AsyncHandle<List<RrrLine>> getRrrLines(List<Integer> docIds, ResultHandler<List<RrrLine>> onResult, ExceptionHandler onError) {
		if (docIds.isEmpty()) return Async.runOnMainLoop(onResult, Collections.emptyList());
		return run(() -> {
			List<RrrLine> lines = new ArrayList<>();
			for (SlRrrDoc.WithLines slDoc : list(req("ReturnRequest", SlRrrDoc.WithLines.class, in("DocEntry", docIds), "DocEntry"), SlRrrLinesResponse.class)) {
				lines.addAll(cons.makeRrrLines(slDoc));
			}
			return lines;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<RrrLine>> getRrrLines(int docId, ResultHandler<List<RrrLine>> onResult, ExceptionHandler onError) {
		return getRrrLines(Collections.singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getRrrTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return getTextLines("ReturnRequest", docId, onResult, onError);
	}

	@Override
	public List<RdrDoc> getRdrDocsInternal() throws IOException {
		return Fn.map(list(req("Orders", SlRdrDoc.class, OPEN, "DocDueDate,DocEntry"), SlRdrDocsResponse.class), cons::makeRdrDoc);
	}

	@Override
	public void getRdrDocWarehouses(List<RdrDoc> docs) throws IOException {
		setDocWarehouses("Orders", OPEN, docs);
	}

	private List<SlRdrDoc.WithLines> slRdrDocs(String filter) throws IOException {
		// Orders with lines are always sorted by due date, then DocEntry, whatever the filter.
		return list(req("Orders", SlRdrDoc.WithLines.class, filter, "DocDueDate,DocEntry"), SlRdrLinesResponse.class);
	}

	/**
	 * getRdrOpenLines passes true and getPklBaseRdrLines false to makeRdrLines.
	 */
	private List<RdrLine> rdrLines(List<Integer> docIds, boolean skipClosed) throws IOException {
		List<RdrLine> lines = new ArrayList<>();
		for (SlRdrDoc.WithLines slDoc : slRdrDocs(in("DocEntry", docIds))) {
			lines.addAll(cons.makeRdrLines(slDoc, skipClosed));
		}
		return lines;
	}

	@Override
	public AsyncHandle<List<RdrLine>> getRdrOpenLines(List<Integer> docIds, ResultHandler<List<RdrLine>> onResult, ExceptionHandler onError) {
		if (docIds.isEmpty()) return Async.runOnMainLoop(onResult, Collections.emptyList());
		return run(() -> rdrLines(docIds, true), onResult, onError);
	}

	@Override
	public AsyncHandle<List<RdrLine>> getRdrOpenLines(int docId, ResultHandler<List<RdrLine>> onResult, ExceptionHandler onError) {
		return getRdrOpenLines(Collections.singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getRdrTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return getTextLines("Orders", docId, onResult, onError);
	}

	@Override
	public List<RdrLine> getPklBaseRdrLines(int docId) throws IOException {
		return rdrLines(Collections.singletonList(docId), false);
	}

	/**
	 * Open lines with a quantity not yet released to a pick list.
	 */
	private static <L extends SlInputLine> List<L> unreleased(List<L> lines) {
		// Nulls count as 0; remaining 10 and picked 4 keeps the line, remaining 4 and picked 4
		// drops it, and a line whose status is not bost_Open is dropped either way.
		return Fn.filter(lines, l -> "bost_Open".equals(l.LineStatus)
				&& Util.ifNull(l.RemainingOpenQuantity, 0.0) > Util.ifNull(l.PickQuantity, 0.0));
	}

	@Override
	public List<RdrLine> getUnreleasedRdrLines() throws IOException {
		List<RdrLine> lines = new ArrayList<>();
		// Reads every open order with all its lines in one request; only the filtered lines are
		// built, and orders with none add nothing.
		for (SlRdrDoc.WithLines slDoc : slRdrDocs(OPEN)) {
			List<SlRdrLine> slLines = unreleased(slDoc.DocumentLines);
			if (!slLines.isEmpty()) lines.addAll(cons.makeRdrLines(slDoc, slLines, true));
		}
		return lines;
	}

	@Override
	public List<InvDoc> getInvDocsInternal() throws IOException {
		// Invoices, like purchase invoices, are limited to open reserve invoices.
		return Fn.map(list(req("Invoices", SlInvDoc.class, OPEN_RESERVE_INVOICE, "DocEntry"), SlInvDocsResponse.class), cons::makeInvDoc);
	}

	@Override
	public void getInvDocWarehouses(List<InvDoc> docs) throws IOException {
		setDocWarehouses("Invoices", OPEN_RESERVE_INVOICE, docs);
	}

	private List<SlInvDoc.WithLines> slInvDocs(String filter) throws IOException {
		return list(req("Invoices", SlInvDoc.WithLines.class, filter, "DocDueDate,DocEntry"), SlInvLinesResponse.class);
	}

	private List<InvLine> invLines(List<Integer> docIds, boolean skipClosed) throws IOException {
		List<InvLine> lines = new ArrayList<>();
		for (SlInvDoc.WithLines slDoc : slInvDocs(in("DocEntry", docIds))) {
			lines.addAll(cons.makeInvLines(slDoc, skipClosed));
		}
		return lines;
	}

	@Override
	public AsyncHandle<List<InvLine>> getInvOpenLines(List<Integer> docIds, ResultHandler<List<InvLine>> onResult, ExceptionHandler onError) {
		if (docIds.isEmpty()) return Async.runOnMainLoop(onResult, Collections.emptyList());
		return run(() -> invLines(docIds, true), onResult, onError);
	}

	@Override
	public AsyncHandle<List<InvLine>> getInvOpenLines(int docId, ResultHandler<List<InvLine>> onResult, ExceptionHandler onError) {
		return getInvOpenLines(Collections.singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getInvTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return getTextLines("Invoices", docId, onResult, onError);
	}

	@Override
	public List<InvLine> getPklBaseInvLines(int docId) throws IOException {
		return invLines(Collections.singletonList(docId), false);
	}

	@Override
	public List<InvLine> getUnreleasedInvLines() throws IOException {
		List<InvLine> lines = new ArrayList<>();
		// Same as for orders, but over open reserve invoices.
		for (SlInvDoc.WithLines slDoc : slInvDocs(OPEN_RESERVE_INVOICE)) {
			List<SlInvLine> slLines = unreleased(slDoc.DocumentLines);
			if (!slLines.isEmpty()) lines.addAll(cons.makeInvLines(slDoc, slLines, true));
		}
		return lines;
	}

	// -----------------------------------------------------------------------------------
	// Booked documents
	// -----------------------------------------------------------------------------------

	@Override
	public List<PdnDoc> getPdnDocs() throws IOException {
		List<PdnDoc> docs = new ArrayList<>();
		// Booked receipts, newest due date first, then newest document date and entry; no status
		// filter is applied.
		for (SlPorDoc slDoc : list(req("PurchaseDeliveryNotes", SlPorDoc.class, null, "DocDueDate desc,DocDate desc,DocEntry desc"), SlPorDocsResponse.class)) {
			docs.add(makePdnDoc(slDoc));
		}
		return docs;
	}

	private PdnDoc makePdnDoc(SlInputDoc slDoc) throws IOException {
		// Partners are loaded on first use so the document can point at the cached partner; an
		// unknown CardCode gives a null partner.
		fetchBusinessPartners();
		return new PdnDoc(slDoc.DocEntry, slDoc.DocNum, slDoc.NumAtCard, slDoc.DocDate, slDoc.DocDueDate,
				slDoc.Comments, slDoc.Reference2, cache.bpMap.get(slDoc.CardCode));
	}

	@Override
	public AsyncHandle<List<PdnLine>> getPdnLines(int docId, ResultHandler<List<PdnLine>> onResult, ExceptionHandler onError) {
		return run(() -> {
			List<PdnLine> lines = new ArrayList<>();
			for (SlPorDoc.WithLines slDoc : list(req("PurchaseDeliveryNotes", SlPorDoc.WithLines.class, eq("DocEntry", docId)), SlPorLinesResponse.class)) {
				PdnDoc doc = makePdnDoc(slDoc);
				for (SlPorLine slLine : slDoc.DocumentLines) {
					// Items come through the cache, so many lines of one item read it only once.
					Item item = getItem(slLine.ItemCode);
					String bpItemNo = Util.ifNull(slLine.SupplierCatNum, "");
					// The partner's catalog name is looked up only when the line has a supplier
					// catalog number; otherwise both stay "".
					String bpItemName = Str.empty(bpItemNo) ? "" : getItemBpCatalogName(item.code, slDoc.CardCode, bpItemNo);
					PdnLine line = new PdnLine(doc, slLine.LineNum, item, slLine.ItemDescription, bpItemNo, bpItemName,
							slLine.Quantity, getUnit(item, slLine.UoMEntry), slLine.MeasureUnit,
							Util.ifNull(slLine.UnitsOfMeasurment, 1.0), cache.getWarehouse(slLine.WarehouseCode));
					// Batches and serials of each line are built from the line's own number lists.
					line.batches.addAll(cons.makeLineBatches(line, slLine.BatchNumbers));
					line.serials.addAll(cons.makeLineSerials(line, slLine.SerialNumbers));
					lines.add(line);
				}
			}
			return lines;
		}, onResult, onError);
	}

	@Override
	public List<DlnDoc> getDlnDocs() throws IOException {
		List<DlnDoc> docs = new ArrayList<>();
		// Booked deliveries are listed in the same newest-first order as receipts.
		for (SlRdrDoc slDoc : list(req("DeliveryNotes", SlRdrDoc.class, null, "DocDueDate desc,DocDate desc,DocEntry desc"), SlRdrDocsResponse.class)) {
			docs.add(makeDlnDoc(slDoc));
		}
		return docs;
	}

	private DlnDoc makeDlnDoc(SlInputDoc slDoc) throws IOException {
		fetchBusinessPartners();
		return new DlnDoc(slDoc.DocEntry, slDoc.DocNum, slDoc.NumAtCard, slDoc.DocDate, slDoc.DocDueDate,
				slDoc.Comments, null, cache.bpMap.get(slDoc.CardCode));
	}

	@Override
	public AsyncHandle<List<DlnLine>> getDlnLines(int docId, ResultHandler<List<DlnLine>> onResult, ExceptionHandler onError) {
		return run(() -> {
			List<DlnLine> lines = new ArrayList<>();
			for (SlRdrDoc.WithLines slDoc : list(req("DeliveryNotes", SlRdrDoc.WithLines.class, eq("DocEntry", docId)), SlRdrLinesResponse.class)) {
				DlnDoc doc = makeDlnDoc(slDoc);
				for (SlRdrLine slLine : slDoc.DocumentLines) {
					Item item = getItem(slLine.ItemCode);
					// Delivery lines are built without a description, catalog number, catalog name
					// or unit text; those arguments are null.
					DlnLine line = new DlnLine(doc, slLine.LineNum, item, null, null, null, slLine.Quantity,
							getUnit(item, slLine.UoMEntry), null, Util.ifNull(slLine.UnitsOfMeasurment, 1.0),
							cache.getWarehouse(slLine.WarehouseCode));
					line.batches.addAll(cons.makeLineBatches(line, slLine.BatchNumbers));
					line.serials.addAll(cons.makeLineSerials(line, slLine.SerialNumbers));
					lines.add(line);
				}
			}
			return lines;
		}, onResult, onError);
	}

	// -----------------------------------------------------------------------------------
	// Inventory counting
	// -----------------------------------------------------------------------------------

	private SlIncDoc slIncDoc(int docId) throws IOException {
		// Counting documents are keyed by DocumentEntry, not DocEntry as the other documents are.
		return first(req("InventoryCountings", SlIncDoc.class, eq("DocumentEntry", docId)), SlIncDocsResponse.class);
	}

	@Override
	public AsyncHandle<List<IncDoc>> getIncDocs(ResultHandler<List<IncDoc>> onResult, ExceptionHandler onError) {
		// Only counting documents in the open status, sorted by DocumentEntry.
		return run(() -> Fn.map(list(req("InventoryCountings", SlIncDoc.class, OPEN_COUNTING, "DocumentEntry"), SlIncDocsResponse.class), cons::makeIncDoc), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncCounters>> getCounterNames(int docId, ResultHandler<List<IncCounters>> onResult, ExceptionHandler onError) {
		return run(() -> counters(slIncDoc(docId), true), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncCounters>> getCounterNamesIndv(int docId, ResultHandler<List<IncCounters>> onResult, ExceptionHandler onError) {
		return run(() -> counters(slIncDoc(docId), false), onResult, onError);
	}

	private List<IncCounters> counters(SlIncDoc slDoc, boolean team) {
		// An unknown document gives an empty list.
		if (slDoc == null) return Collections.emptyList();
		IncDoc doc = cons.makeIncDoc(slDoc);
		// team chooses both the counter list and the builder: TeamCounters with
		// makeIncCounterTeam, IndividualCounters with makeIncCounterIndv.
		List<SlTeamCounter> counters = team ? slDoc.TeamCounters : slDoc.IndividualCounters;
		return Fn.map(counters, c -> team ? cons.makeIncCounterTeam(doc, c) : cons.makeIncCounterIndv(doc, c));
	}

	@Override
	public List<IncLine> getIncLines(int docId) throws IOException {
		SlIncDoc slDoc = slIncDoc(docId);
		if (slDoc == null) return Collections.emptyList();
		IncDoc doc = cons.makeIncDoc(slDoc);
		// Every counting line of the document, built against a document made from the same reply.
		return Fn.map(slDoc.InventoryCountingLines, l -> cons.makeIncLine(doc, l));
	}

	/**
	 * The lines counted by the document's counter, or with all set, by every other counter.
	 */
	private List<IncLine> counterLines(IncDoc doc, boolean all) throws IOException {
		// The document is read again in full on each call; the lines are built against the IncDoc
		// passed in, not one made from the reply.
		SlIncDoc slDoc = slIncDoc(doc.docId);
		if (slDoc == null) return Collections.emptyList();
		return all ? cons.makeIncLinesAll(doc, slDoc.InventoryCountingLines) : cons.makeIncLines(doc, slDoc.InventoryCountingLines);
	}

	/**
	 * The four blocking variants differ only in the all flag passed to counterLines: false for the
	 * two plain ones, true for the two All ones.
	 */
	@Override
	public List<IncLine> getIncLinesTeam(IncDoc doc) throws IOException {
		return counterLines(doc, false);
	}

	@Override
	public List<IncLine> getIncLinesIndv(IncDoc doc) throws IOException {
		return counterLines(doc, false);
	}

	@Override
	public List<IncLine> getIncLinesTeamAll(IncDoc doc) throws IOException {
		return counterLines(doc, true);
	}

	@Override
	public List<IncLine> getIncLinesIndvAll(IncDoc doc) throws IOException {
		return counterLines(doc, true);
	}

	/**
	 * Each asynchronous variant runs its blocking counterpart through run.
	 */
	@Override
	public AsyncHandle<List<IncLine>> getIncLinesTeam(IncDoc doc, ResultHandler<List<IncLine>> onResult, ExceptionHandler onError) {
		return run(() -> getIncLinesTeam(doc), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncLine>> getIncLinesIndv(IncDoc doc, ResultHandler<List<IncLine>> onResult, ExceptionHandler onError) {
		return run(() -> getIncLinesIndv(doc), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncLine>> getIncLinesTeamAll(IncDoc doc, ResultHandler<List<IncLine>> onResult, ExceptionHandler onError) {
		return run(() -> getIncLinesTeamAll(doc), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncLine>> getIncLinesIndvAll(IncDoc doc, ResultHandler<List<IncLine>> onResult, ExceptionHandler onError) {
		return run(() -> getIncLinesIndvAll(doc), onResult, onError);
	}

	// -----------------------------------------------------------------------------------
	// Pick lists
	// -----------------------------------------------------------------------------------

	@Override
	public AsyncHandle<List<PklDoc>> getPklDocs(ResultHandler<List<PklDoc>> onResult, ExceptionHandler onError) {
		// The builder takes the whole response rather than its value list.
		return run(() -> get(req("PickLists", SlPklDoc.class, OPEN_PICK_LIST, "PickDate,Absoluteentry"), SlPklDocsResponse.class, cons::makePklDocs), onResult, onError);
	}

	@Override
	public List<PklLine> getPklLinesOverview() throws IOException {
		// Every open pick list with all its lines in one request.
		return get(req("PickLists", SlPklDoc.WithLines.class, OPEN_PICK_LIST, "Absoluteentry"), SlPklLinesResponse.class, cons::makePklLines);
	}

	@Override
	public List<PklLine> getFullPklLines(int pickId) throws IOException {
		SlPklDoc.WithLines slList = first(req("PickLists", SlPklDoc.WithLines.class, eq("Absoluteentry", pickId)), SlPklLinesResponse.class);
		// An unknown pick list gives an empty list; this read has no status filter, so a closed
		// list is found too.
		return slList == null ? Collections.emptyList() : cons.makePklLines(slList, null);
	}

	// -----------------------------------------------------------------------------------
	// Production orders
	// -----------------------------------------------------------------------------------

	private List<SlWorDoc> slWorDocs(String filter, String orderBy) throws IOException {
		return list(req("ProductionOrders", SlWorDoc.class, filter, orderBy), SlWorDocsResponse.class);
	}

	@Override
	public List<WorDoc> getWorDocsForIge() throws IOException {
		// Reads every released order and keeps, on the device, those whose built document has a
		// manually issued line.
		List<WorDoc> docs = Fn.map(slWorDocs(RELEASED, "DueDate,AbsoluteEntry"), cons::makeWorDoc);
		return Fn.filter(docs, doc -> doc.hasManualIssueLine);
	}

	@Override
	public List<WorDoc> getWorDocsForIgn() throws IOException {
		List<WorDoc> docs = Fn.map(slWorDocs(RELEASED, "DueDate,AbsoluteEntry"), cons::makeWorDoc);
		// An order with nothing left to receive is left out.
		return Fn.filter(docs, doc -> doc.openQuantity > 0);
	}

	@Override
	public AsyncHandle<List<WorLine>> getWorLines(int docId, boolean onlyTextOrManual, ResultHandler<List<WorLine>> onResult, ExceptionHandler onError) {
		return run(() -> {
			// Filtered to released orders, so an order that is no longer released gives an empty
			// list.
			List<SlWorDoc> slDocs = slWorDocs(and(RELEASED, eq("AbsoluteEntry", docId)), null);
			return slDocs.isEmpty() ? Collections.<WorLine>emptyList() : cons.makeWorLines(slDocs.get(0), onlyTextOrManual);
		}, onResult, onError);
	}

	@Override
	public List<WorLine> getPklBaseWorLines(int docId) throws IOException {
		// No status filter here, unlike getWorLines, and lines without an item are dropped.
		List<SlWorDoc> slDocs = slWorDocs(eq("AbsoluteEntry", docId), null);
		return slDocs.isEmpty() ? Collections.emptyList() : Fn.filter(cons.makeWorLines(slDocs.get(0), false), line -> line.item != null);
	}

	/**
	 * Manually issued item lines with a quantity still to issue.
	 */
	@Override
	public List<WorLine> getUnreleasedWorLines() throws IOException {
		List<WorLine> lines = new ArrayList<>();
		for (SlWorDoc slDoc : slWorDocs(RELEASED, "AbsoluteEntry")) {
			WorDoc doc = null;
			for (SlWorLine slLine : slDoc.ProductionOrderLines) {
				// Skips lines that are not items, are not manually issued, or have nothing left;
				// planned 10 and issued 10 gives 0 and is skipped, issued 7 leaves 3 and is kept.
				if (!slLine.isItem() || !slLine.isManualIssue() || slLine.PlannedQuantity - slLine.IssuedQuantity <= 0) continue;
				// The document is built only for orders with at least one such line, and then
				// shared by all of its lines.
				if (doc == null) doc = cons.makeWorDoc(slDoc);
				lines.add(cons.makeWorLine(doc, slLine));
			}
		}
		return lines;
	}

	@Override
	public AsyncHandle<List<IttLine>> getIttLines(String code, ResultHandler<List<IttLine>> onResult, ExceptionHandler onError) {
		return run(() -> {
			SlIttDoc tree = first(req("ProductTrees", SlIttDoc.class, eq("TreeCode", code)), SlIttDocsResponse.class);
			// An unknown tree code gives an empty list.
			return tree == null ? Collections.<IttLine>emptyList() : Fn.map(tree.ProductTreeLines, cons::makeIttLine);
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<BatchStock>> getIgeBatchesForWorDoc(WorDoc doc, ResultHandler<List<BatchStock>> onResult, ExceptionHandler onError) {
		// As with SQL, no batch selection is offered: returns pick from all batches.
		return Async.runOnMainLoop(onResult, null);
	}

	// -----------------------------------------------------------------------------------
	// Production control
	// -----------------------------------------------------------------------------------

	private void fetchResourceGroups() throws IOException {
		// The list is assigned after the map, so a failed read leaves it null and is tried again.
		if (cache.resourceGroupList != null) return;
		List<ResourceGroup> groups = Fn.map(list(req("ResourceGroups", SlResourceGroup.class), ListResponse.ResourceGroups.class), cons::makeResourceGroup);
		cache.resourceGroupMap = Fn.toMap(groups, it -> it.code);
		cache.resourceGroupList = groups;
	}

	ResourceGroup getResourceGroup(Integer code) throws IOException {
		fetchResourceGroups();
		// The groups are loaded even for a null code, which then gives null.
		return code == null ? null : cache.resourceGroupMap.get(code);
	}

	@Override
	public AsyncHandle<List<ResourceGroup>> getResourceGroups(ResultHandler<List<ResourceGroup>> onResult, ExceptionHandler onError) {
		return run(() -> {
			fetchResourceGroups();
			return cache.resourceGroupList;
		}, onResult, onError);
	}

	@Override
	public List<Resource> getResources() throws IOException {
		// Resources are read once, sorted by code; the map is set before the list for the same
		// reason as the groups.
		if (cache.resourceList == null) {
			List<Resource> resources = Fn.map(list(req("Resources", SlResource.class, null, "Code"), ListResponse.Resources.class), cons::makeResource);
			cache.resourceMap = Fn.toMap(resources, it -> it.code);
			cache.resourceList = resources;
		}
		return cache.resourceList;
	}

	Resource getResource(String code) throws IOException {
		getResources();
		// An unknown code gives null.
		return cache.resourceMap.get(code);
	}

	void fetchRouteStages() throws IOException {
		if (cache.routeStageList != null) return;
		List<RouteStage> stages = Fn.map(list(req("RouteStages", SlRouteStage.class, null, "Code"), ListResponse.RouteStages.class), cons::makeRouteStage);
		// Stages are keyed by globalId; the same list is also stored as the production control
		// stages.
		cache.routeStageMap = Fn.toMap(stages, it -> it.globalId);
		cache.routeStageList = stages;
		cache.ppcRouteStages = stages;
	}

	@Override
	public List<RouteStage> getPpcRouteStages() throws IOException {
		fetchRouteStages();
		return cache.routeStageList;
	}

	/**
	 * The configured attributes that apply at the route stage; those without a stage apply at
	 * every stage, and without a stage all apply.
	 */
	List<SlPpcAttr> getPpcAttrs(RouteStage stage) throws IOException {
		if (cache.ppcAttrs == null) {
			cache.ppcAttrs = list(req(PPC_ATTRS, SlPpcAttr.class), SlPpcAttrResponse.class);
		}
		return filterAttrs(cache.ppcAttrs, stage);
	}

	private static List<SlPpcAttr> filterAttrs(List<SlPpcAttr> attrs, RouteStage stage) {
		// With stage A, attributes of stage A and those without a stage are kept and those of any
		// other stage dropped.
		return stage == null ? attrs : Fn.filter(attrs, a -> Str.empty(a.U_RouteStage) || a.U_RouteStage.equals(stage.code));
	}

	/**
	 * Reads the attribute's field from the production order, its item, its sales order or the
	 * sales order line of its item. Dates are shown formatted; unknown fields give null.
	 */
	AttrValue getAttrValue(SlWorDoc slDoc, SlPpcAttr attr) throws IOException {
		// An attribute without an origin has no value.
		if (attr.U_Origin == null) return null;
		Object source;
		switch (attr.U_Origin) {
			case WOR:
				source = slDoc;
				break;
			case ITM:
				// Called for its side effect: getItem puts the raw Service Layer row into
				// slItemMap, which the field is read from.
				getItem(slDoc.ItemNo);
				source = cache.slItemMap.get(slDoc.ItemNo);
				break;
			case RDR:
				source = getOriginRdrDoc(slDoc);
				break;
			case RDR_LINE:
				SlRdrDoc.WithLines rdr = getOriginRdrDoc(slDoc);
				// The first sales order line with the production order's product item.
				source = rdr == null ? null : Fn.find(rdr.DocumentLines, l -> slDoc.ItemNo.equals(l.ItemCode));
				break;
			case CUSTOM:
				// __QUANTITY is the only custom field; it gives a getter instead of a fixed text,
				// and any other custom name gives null.
				return "__QUANTITY".equals(attr.U_FieldName) ? new AttrValue(AttrValue.Getter.Quantity) : null;
			default:
				return null;
		}
		if (source == null || attr.U_FieldName == null) return null;
		try {
			// Found by reflection, so U_FieldName must equal a public field of the Service Layer
			// model, case included; with origin RDR, the name Comments reads the sales order's
			// Comments.
			Object value = source.getClass().getField(attr.U_FieldName).get(source);
			return new AttrValue(value == null ? null : value instanceof Date ? DF.format((Date) value) : value.toString());
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// A name the model lacks gives null instead of an error, so a wrong table entry just
			// shows no value.
			return null;
		}
	}

	private SlRdrDoc.WithLines getOriginRdrDoc(SlWorDoc slDoc) throws IOException {
		Integer docEntry = slDoc.ProductionOrderOriginEntry;
		if (docEntry == null) return null;
		// Sales orders read for attributes are cached by DocEntry, so all attributes of one order,
		// and orders sharing a sales order, need one read.
		SlRdrDoc.WithLines rdr = cache.rdrDocs.get(docEntry);
		if (rdr == null) {
			List<SlRdrDoc.WithLines> docs = slRdrDocs(eq("DocEntry", docEntry));
			if (docs.isEmpty()) return null;
			rdr = docs.get(0);
			cache.rdrDocs.put(docEntry, rdr);
		}
		return rdr;
	}

	@Override
	public List<AttrConfig> getPpcAttrConfig(RouteStage stage) throws IOException {
		// Each attribute row read is turned into its configuration.
		return Fn.map(getPpcAttrs(stage), SlPpcAttr::toAttrConfig);
	}

	@Override
	public AsyncHandle<List<AttrConfig>> getPpcAttrConfig(RouteStage stage, ResultHandler<List<AttrConfig>> onResult, ExceptionHandler onError) {
		return run(() -> getPpcAttrConfig(stage), onResult, onError);
	}

	/**
	 * Only what getPpcAttrConfig has loaded; nothing is read here.
	 */
	@Override
	public List<AttrConfig> getCachedPpcAttrConfig(RouteStage stage) {
		return cache.ppcAttrs == null ? Collections.emptyList() : Fn.map(filterAttrs(cache.ppcAttrs, stage), SlPpcAttr::toAttrConfig);
	}

	/**
	 * The buttons and steps of the department chosen in the options.
	 */
	@Override
	public AsyncHandle<List<ButtonConfig>> getPpcButtonConfig(ResultHandler<List<ButtonConfig>> onResult, ExceptionHandler onError) {
		// Filtered by the department in the options at the time of reading; the step configuration
		// below is read the same way.
		return Async.run(() -> Fn.map(list(req(PPC_BUTTONS, SlPpcButton.class, eq("U_Department", opts.ppcDepartment)), SlPpcButtonsResponse.class), SlPpcButton::toButtonConfig),
				() -> cache.ppcButtonConfig, config -> cache.ppcButtonConfig = config, onResult, onError);
	}

	@Override
	public AsyncHandle<List<StepConfig>> getPpcStepConfig(ResultHandler<List<StepConfig>> onResult, ExceptionHandler onError) {
		return Async.run(() -> Fn.map(list(req(PPC_STEPS, SlPpcStep.class, eq("U_Department", opts.ppcDepartment)), SlPpcStepsResponse.class), SlPpcStep::toStepConfig),
				() -> cache.ppcStepConfig, config -> cache.ppcStepConfig = config, onResult, onError);
	}

	@Override
	public AsyncHandle<List<ParamConfig>> getPpcParamConfig(ResultHandler<List<ParamConfig>> onResult, ExceptionHandler onError) {
		return Async.run(() -> Fn.map(list(req(PPC_PARAMS, SlPpcParam.class), SlPpcParamsResponse.class), SlPpcParam::toParamConfig),
				() -> cache.ppcParams, config -> cache.ppcParams = config, onResult, onError);
	}

	@Override
	public AsyncHandle<List<String>> getPpcDiscardReasons(ResultHandler<List<String>> onResult, ExceptionHandler onError) {
		return Async.run(() -> Fn.map(list(req(PPC_DISCARD_REASONS, SlPpcDiscardReason.class), SlPpcDiscardReasonsResponse.class), r -> r.U_Reason),
				() -> cache.ppcDiscardReasons, reasons -> cache.ppcDiscardReasons = reasons, onResult, onError);
	}

	@Override
	public AsyncHandle<List<String>> getPpcFaultReasons(ResultHandler<List<String>> onResult, ExceptionHandler onError) {
		// Tables name the column U_Reason or U_FaultReason, so none is selected.
		return Async.run(() -> Fn.map(list(req(PPC_FAULT_REASONS, null), SlPpcFaultReasonsResponse.class), SlPpcFaultReason::reason),
				() -> cache.ppcFaultReasons, reasons -> cache.ppcFaultReasons = reasons, onResult, onError);
	}

	/**
	 * Released production orders with a resource of the configured department, as in SQL.
	 */
	@Override
	public List<PpcDoc> getPpcDocs(RouteStage routeStage) throws IOException {
		fetchBusinessPartners();
		fetchRouteStages();
		List<PpcDoc> docs = new ArrayList<>();
		// Sorted by start date or due date as the option says, with AbsoluteEntry ordering orders
		// of the same date.
		for (SlWorDoc slDoc : slWorDocs(RELEASED, (opts.ppcSortByStartDate ? "StartDate" : "DueDate") + ",AbsoluteEntry")) {
			boolean inDepartment = false;
			for (SlWorLine line : slDoc.ProductionOrderLines) {
				Resource resource = line.isResource() ? getResource(line.ItemNo) : null;
				// An order counts when any resource line's resource belongs to a group whose name
				// equals the configured department; resources without a group never count.
				if (resource != null && resource.group != null && resource.group.name.equals(opts.ppcDepartment)) inDepartment = true;
			}
			if (inDepartment) docs.add(cons.makePpcDoc(slDoc, routeStage));
		}
		return docs;
	}

	private PpcDoc ppcDoc(int docId, RouteStage routeStage) throws IOException {
		// Partners are loaded before building, as in getPpcDocs; unlike that list, this read has
		// no status filter.
		fetchBusinessPartners();
		List<SlWorDoc> slDocs = slWorDocs(eq("AbsoluteEntry", docId), null);
		return slDocs.isEmpty() ? null : cons.makePpcDoc(slDocs.get(0), routeStage);
	}

	@Override
	public AsyncHandle<PpcDoc> getPpcDoc(int docId, RouteStage routeStage, ResultHandler<PpcDoc> onResult, ExceptionHandler onError) {
		return run(() -> ppcDoc(docId, routeStage), onResult, onError);
	}

	@Override
	public AsyncHandle<List<PpcLine>> getPpcLines(int docId, ResultHandler<List<PpcLine>> onResult, ExceptionHandler onError) {
		return run(() -> {
			PpcDoc doc = ppcDoc(docId, null);
			// An unknown order gives null rather than an empty list; the lines come from a
			// document built without a route stage.
			return doc == null ? null : doc.lines;
		}, onResult, onError);
	}

	private List<StatusUpdate> statusUpdates(String filter, String orderBy, int limit) throws IOException {
		return Fn.map(list(req(PPC_STATUS, SlPpcWorStatus.class, filter, orderBy, limit), SlPpcStatusUpdatesResponse.class), SlPpcWorStatus::toStatusUpdate);
	}

	/**
	 * IZW matches by document and resource line, every other profile by document, route stage and
	 * resource.
	 */
	@Override
	public AsyncHandle<List<StatusUpdate>> getPpcStatusUpdates(PpcTask task, ResultHandler<List<StatusUpdate>> onResult, ExceptionHandler onError) {
		String filter = Profile.prof == Profile.IZW
				? and(eq("U_WORDocEntry", task.docId), eq("U_WORDocLine", task.resourceLine.lineId))
				: and(eq("U_WORDocEntry", task.docId), eq("U_RouteStage", task.stage == null ? null : task.stage.code),
						eq("U_Resource", task.resource.code));
		return run(() -> statusUpdates(filter, "Code", 0), onResult, onError);
	}

	@Override
	public List<StatusUpdate> getPpcStatusUpdates(String resourceGroupName) throws IOException {
		// Sorted by Code descending and limited to 1000 rows.
		return statusUpdates(eq("U_ResourceGroup", resourceGroupName), "Code desc", 1000);
	}

	@Override
	public AsyncHandle<StatusUpdate> getPpcUserStatus(String userInfo, ResultHandler<StatusUpdate> onResult, ExceptionHandler onError) {
		return run(() -> {
			// The row with the highest Code for the user, or null when there is none.
			List<StatusUpdate> updates = statusUpdates(eq("U_UserInfo", userInfo), "Code desc", 1);
			return updates.isEmpty() ? null : updates.get(0);
		}, onResult, onError);
	}

	private List<SlWtrDoc> relatedWtrDocs(int docId) throws IOException {
		// Transfers are linked to the production order through their U_PPC_WORDocId field.
		return list(req("StockTransfers", SlWtrDoc.class, eq("U_PPC_WORDocId", docId)), SlWtrDocsResponse.class);
	}

	/**
	 * Transfers booked for the production order.
	 */
	@Override
	public AsyncHandle<List<SlWtrDoc>> getRelatedWtrDocs(int docId, ResultHandler<List<SlWtrDoc>> onResult, ExceptionHandler onError) {
		return run(() -> relatedWtrDocs(docId), onResult, onError);
	}

	/**
	 * The product that the production order has completed, less what its transfers have moved;
	 * never below 0.
	 */
	@Override
	public AsyncHandle<Double> getOpenProdWtrQuantity(PpcDoc doc, ResultHandler<Double> onResult, ExceptionHandler onError) {
		return run(() -> {
			List<SlWorDoc> slDocs = slWorDocs(eq("AbsoluteEntry", doc.docId), null);
			// An unknown order starts from 0.
			double open = slDocs.isEmpty() ? 0 : slDocs.get(0).CompletedQuantity;
			for (SlWtrDoc wtr : relatedWtrDocs(doc.docId)) {
				for (SlWtrDoc.Line line : wtr.StockTransferLines) {
					// Only lines of the order's product are subtracted; completed 100 with
					// transfers moving 60 and 50 gives -10, reported as 0.
					if (doc.item.code.equals(line.ItemCode)) open -= line.Quantity;
				}
			}
			return Math.max(0, open);
		}, onResult, onError);
	}

	/**
	 * The serials that the receipt step numbered for the base document (details
	 * "autogenerated/blade; id;") and that no transfer has taken on yet.
	 */
	@Override
	public AsyncHandle<List<Serial>> getSerialsForProdWtr(int docId, ResultHandler<List<Serial>> onResult, ExceptionHandler onError) {
		return run(() -> serialsWithoutStock(eq("Details", "autogenerated/blade; " + docId + ";")), onResult, onError);
	}

	/**
	 * The batches that the receipt step numbered for the base document (details
	 * "autogenerated/wire; id;") and that no transfer has taken on yet, each in the warehouse where
	 * it is in stock and in the item's stock unit.
	 */
	@Override
	public AsyncHandle<List<Batch>> getBatchesForProdWtr(int docId, ResultHandler<List<Batch>> onResult, ExceptionHandler onError) {
		return run(() -> {
			List<SlBatchDetails> details = batchDetails(eq("Details", "autogenerated/wire; " + docId + ";"));
			List<Batch> batches = new ArrayList<>();
			// Without SQL every batch with the details text is returned.
			if (!hasSlSql()) batches.addAll(Fn.map(details, cons::makeBatch));
			// One stock read per item serves all of its batches.
			else for (String itemCode : new LinkedHashSet<>(Fn.map(details, b -> b.ItemCode))) {
				for (BatchStock stock : sql.getBatchStock(itemCode)) {
					// With SQL only batches that the item's stock query returns are kept, matched
					// by batch id to the DocEntry of the details rows, so each comes with the
					// warehouse from the stock read.
					if (Fn.exists(details, b -> b.DocEntry == stock.batch.id)) batches.add(stock.batch);
				}
			}
			// The unit is set to the item's stock unit in both branches.
			for (Batch batch : batches) batch.unit = batch.item.unitStock;
			return batches;
		}, onResult, onError);
	}

	/**
	 * The released production order that takes the order's product as a component, with that
	 * component line; null when there is none.
	 */
	@Override
	public AsyncHandle<NextDocResponse> getNextPpcDoc(PpcDoc doc, ResultHandler<NextDocResponse> onResult, ExceptionHandler onError) {
		return run(() -> {
			fetchBusinessPartners();
			// Released orders are scanned by ascending AbsoluteEntry and the first with the
			// product among its item lines is returned, so with several such orders the lowest
			// entry wins.
			for (SlWorDoc slDoc : slWorDocs(RELEASED, "AbsoluteEntry")) {
				if (Fn.exists(slDoc.ProductionOrderLines, l -> l.isItem() && doc.item.code.equals(l.ItemNo))) {
					NextDocResponse next = new NextDocResponse();
					next.ppcDoc = cons.makePpcDoc(slDoc, null);
					// Null when the built document has no line of that item.
					next.componentLine = Fn.find(next.ppcDoc.lines, l -> l.item != null && l.item.code.equals(doc.item.code));
					return next;
				}
			}
			return null;
		}, onResult, onError);
	}

	/**
	 * The value of the pre-press parameters (user table PPC_VPPARAMS) for the press and its tool.
	 */
	@Override
	public AsyncHandle<String> getPrePressParam(String resourceCode, String toolItemCode, ResultHandler<String> onResult, ExceptionHandler onError) {
		return run(() -> {
			// An unknown press and tool pair gives null.
			SlPpcVpParam param = first(req(PPC_VP_PARAMS, SlPpcVpParam.class, and(eq("U_Resource", resourceCode), eq("U_Tool", toolItemCode))), SlPpcVpParamResponse.class);
			return param == null ? null : param.U_Param;
		}, onResult, onError);
	}

	/**
	 * The highest of the numbers among the texts, compared as numbers; null when none is a number.
	 */
	private static String maxNumber(List<String> texts) {
		Long max = null;
		for (String text : texts) {
			// Only texts of 1 to 18 digits count, so parseLong cannot overflow; "0042", "7" and
			// "A12" give "42", and leading zeros are not kept.
			if (text == null || !text.matches("\\d{1,18}")) continue;
			long number = Long.parseLong(text);
			if (max == null || number > max) max = number;
		}
		return max == null ? null : max.toString();
	}

	private String maxBatch(String filter) throws IOException {
		return maxNumber(Fn.map(batchDetails(filter), b -> b.Batch));
	}

	private String maxSerial(String filter) throws IOException {
		return maxNumber(Fn.map(serialDetails(filter), s -> s.SerialNumber));
	}

	@Override
	public AsyncHandle<String> getMaxSerialForItem(String itemCode, ResultHandler<String> onResult, ExceptionHandler onError) {
		// Every serial of the item counts, not only those numbered by production.
		return run(() -> maxSerial(eq("ItemCode", itemCode)), onResult, onError);
	}

	/**
	 * The highest of the batches that the mix steps numbered (details "autogenerated/mix").
	 */
	@Override
	public AsyncHandle<String> getMaxBatchForDiamondMix(ResultHandler<String> onResult, ExceptionHandler onError) {
		// Matches the details text exactly.
		return run(() -> maxBatch(eq("Details", "autogenerated/mix")), onResult, onError);
	}

	/**
	 * The highest of the serials that the receipt step numbered as blades, transferred or not.
	 */
	@Override
	public AsyncHandle<String> getMaxSerialForDiamondBlades(ResultHandler<String> onResult, ExceptionHandler onError) {
		// startsWith matches the blades of every order, so numbering goes on across orders.
		return run(() -> maxSerial(startsWith("Details", "autogenerated/blade")), onResult, onError);
	}

	/**
	 * The highest of the batches that the receipt step numbered as wires, transferred or not.
	 */
	@Override
	public AsyncHandle<String> getMaxBatchForDiamondWires(ResultHandler<String> onResult, ExceptionHandler onError) {
		return run(() -> maxBatch(startsWith("Details", "autogenerated/wire")), onResult, onError);
	}

	/**
	 * The batch of the receipts already booked for the production order, so that all its output
	 * goes into one batch. Before its first receipt, the batch runs on through the production
	 * chain: the batch in which one of its batch-managed, manually issued components was last
	 * received from a production order; null when there is neither.
	 */
	@Override
	public AsyncHandle<String> getSuggestedBatchNumber(PpcDoc doc, ResultHandler<String> onResult, ExceptionHandler onError) {
		return run(() -> {
			// All receipts are read once, newest first, so the first match in each search below is
			// the latest; both searches use this one list.
			List<SlIgnDoc> receipts = list(req("InventoryGenEntries", SlIgnDoc.class, null, "DocEntry desc"), SlIgnDocsResponse.class);
			// First search: receipt lines based on this production order.
			String batch = receivedBatch(receipts, doc, line -> line.BaseEntry != null && line.BaseEntry == doc.docId);
			if (batch != null) return batch;
			List<SlWorDoc> slDocs = slWorDocs(eq("AbsoluteEntry", doc.docId), null);
			List<String> components = new ArrayList<>();
			for (SlWorLine line : slDocs.isEmpty() ? Collections.<SlWorLine>emptyList() : slDocs.get(0).ProductionOrderLines) {
				// Candidate components are manually issued item lines whose item is batch-managed;
				// an item the Service Layer does not know is skipped.
				Item item = line.isItem() && line.isManualIssue() ? getItem(line.ItemNo) : null;
				if (item != null && item.hasBatches) components.add(item.code);
			}
			// Second search: any production receipt line of one of those components; its first
			// batch is suggested.
			return receivedBatch(receipts, doc, line -> components.contains(line.ItemCode));
		}, onResult, onError);
	}

	/**
	 * The first batch of the latest receipt line from a production order that matches; null when
	 * there is none.
	 */
	private static String receivedBatch(List<SlIgnDoc> receipts, PpcDoc doc, Fn.Predicate<SlIgnLine, RuntimeException> match) {
		for (SlIgnDoc receipt : receipts) {
			for (SlIgnLine line : receipt.DocumentLines) {
				// BaseType is compared as a number with the order's object type, so lines based on
				// other documents are skipped and a BaseType that is not a number never matches.
				boolean fromOrder = line.BaseType instanceof Number && ((Number) line.BaseType).intValue() == doc.sapObjId();
				if (fromOrder && match.query(line) && line.BatchNumbers != null && !line.BatchNumbers.isEmpty()) {
					// Only the first batch of the line is taken.
					return line.BatchNumbers.get(0).BatchNumber();
				}
			}
		}
		return null;
	}

	/**
	 * The quantity of the item per unit of the production order's product.
	 */
	@Override
	public AsyncHandle<Double> getComponentBaseQuantity(PpcDoc doc, Item item, ResultHandler<Double> onResult, ExceptionHandler onError) {
		return run(() -> {
			List<SlWorDoc> slDocs = slWorDocs(eq("AbsoluteEntry", doc.docId), null);
			// The first item line of that item counts; null when the order or the line is missing.
			SlWorLine line = slDocs.isEmpty() ? null : Fn.find(slDocs.get(0).ProductionOrderLines, l -> l.isItem() && item.code.equals(l.ItemNo));
			return line == null ? null : line.BaseQuantity;
		}, onResult, onError);
	}

	// -----------------------------------------------------------------------------------
	// Images and attachments
	// -----------------------------------------------------------------------------------

	/**
	 * Saves the response to the file; false when the Service Layer has nothing under the path.
	 */
	private boolean download(String path, File file) throws IOException {
		HttpStreamResponse response = startSlRequest(GET, path, null, null, null);
		// Only 404 counts as absent; any other status from 400 up is an error.
		if (response.statusCode == 404) return false;
		if (response.statusCode >= 400) throw new IOException("Service Layer returned HTTP status: " + response.statusCode);
		// The folder is made first, and FileOutputStream replaces any older copy of the file.
		file.getParentFile().mkdirs();
		// Both streams are closed even when the copy fails.
		try (InputStream in = response.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			Util.transferStream(in, out);
		}
		return true;
	}

	private File itemImage(String itemCode) throws IOException {
		// A '/' in the code is replaced with '%' so it does not make a subfolder; in the OData key
		// a quote is doubled, so A'B becomes 'A''B'.
		File file = new File(new File(App.app.getCacheDir(), "item-images"), itemCode.replace('/', '%'));
		return download("ItemImages('" + itemCode.replace("'", "''") + "')/$value", file) ? file : null;
	}

	@Override
	public AsyncHandle<File> getItemImageOnDisk(String itemCode, ResultHandler<File> onResult, ExceptionHandler onError) {
		return run(() -> itemImage(itemCode), onResult, onError);
	}

	@Override
	public AsyncHandle<Drawable> getItemImageThumbnail(String itemCode, ResultHandler<Drawable> onResult, ExceptionHandler onError) {
		return run(() -> {
			File file = itemImage(itemCode);
			// Null when the Service Layer has no image for the item.
			return file == null ? null : Drawable.createFromPath(file.getPath());
		}, onResult, onError);
	}

	@Override
	public List<AttachmentsMetadata> getAttachments(HasAttachments obj) throws IOException {
		// The object's attachment entry is read first; no entry means no attachments and no second
		// request.
		Integer entry = get(obj::attachmentsApiPath, AttachmentEntryResponse.class, it -> it.value);
		if (entry == null) return Collections.emptyList();
		Attachments2 attachments = get(() -> "Attachments2(" + entry + ")", Attachments2.class, it -> it);
		return Fn.map(attachments.Attachments2_Lines, line -> {
			AttachmentsMetadata meta = new AttachmentsMetadata();
			// Every file of one object gets the same entry number as id; the file name tells them
			// apart.
			meta.id = entry;
			// Name and extension are joined with a dot, so report and pdf give report.pdf, while
			// an empty extension leaves report.
			meta.fileName = Str.empty(line.FileExtension) ? line.FileName : line.FileName + "." + line.FileExtension;
			return meta;
		});
	}

	@Override
	public File getAttachmentOnDisk(AttachmentsMetadata meta) throws IOException {
		// Kept in a folder per entry, with '/' in the name replaced as for item images.
		File file = new File(new File(new File(App.app.getCacheDir(), "attachments"), String.valueOf(meta.id)), meta.fileName.replace('/', '%'));
		// The file is chosen by name within the entry, with quotes doubled for OData.
		String path = "Attachments2(" + meta.id + ")/$value?filename='" + meta.fileName.replace("'", "''") + "'";
		// A missing file is an error here, while a missing item image gives null.
		if (!download(path, file)) throw new IOException("Attachment not found: " + meta.fileName);
		return file;
	}
}
