/*
 * Reads warehouse, stock, document and production data from SQL views and procedures of a company
 * database and turns each row into model objects through B1SqlConstructor. Most reads exist twice:
 * a synchronous form that throws QueryException, and an asynchronous form that goes through run or
 * the query overloads and reports to a ResultHandler or an ExceptionHandler. initialize stores the
 * database version, rounding digits, currency symbol, warehouses and locations; later version
 * checks and warehouse lookups read these. Business partners, resource groups, route stages,
 * resources and attribute configs are loaded once into the shared B1Cache. Document lines are
 * fetched for lists of document ids, and additional expenses are then attached to both the lines
 * and their documents.
 */
package de.cyletix.wms.io.sql;

import android.util.Pair;

import de.cyletix.wms.R;
import de.cyletix.wms.io.B1Cache;
import de.cyletix.wms.io.B1InputClient;
import de.cyletix.wms.io.sql.util.QueryException;
import de.cyletix.wms.io.sql.util.ResultBuilder;
import de.cyletix.wms.io.sql.util.SqlLib;
import de.cyletix.wms.models.acre.AcreDamageType;
import de.cyletix.wms.models.base.AdditionalExpense;
import de.cyletix.wms.models.base.Barcode;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.BpType;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.models.base.Document;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.ItemPrice;
import de.cyletix.wms.models.base.ItemStock;
import de.cyletix.wms.models.base.Line;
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
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.models.cheese.evts.Event;
import de.cyletix.wms.models.cheese.form.FormQuantity;
import de.cyletix.wms.models.cheese.plan.Day;
import de.cyletix.wms.models.cheese.plan.PlanQuantity;
import de.cyletix.wms.models.cheese.rcp.RcpDoc;
import de.cyletix.wms.models.cheese.rcp.RcpLine;
import de.cyletix.wms.models.dln.DlnDoc;
import de.cyletix.wms.models.dln.DlnLine;
import de.cyletix.wms.models.inc.IncCounters;
import de.cyletix.wms.models.inc.IncDoc;
import de.cyletix.wms.models.inc.IncLine;
import de.cyletix.wms.models.inv.InvDoc;
import de.cyletix.wms.models.inv.InvLine;
import de.cyletix.wms.models.itt.IttDoc;
import de.cyletix.wms.models.itt.IttLine;
import de.cyletix.wms.models.mtpn.Execution;
import de.cyletix.wms.models.mtpn.LineType;
import de.cyletix.wms.models.mtpn.MTObject;
import de.cyletix.wms.models.mtpn.Task;
import de.cyletix.wms.models.mtpn.TaskLine;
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
import de.cyletix.wms.models.ppc.PpcDoc;
import de.cyletix.wms.models.ppc.PpcLine;
import de.cyletix.wms.models.ppc.PpcTask;
import de.cyletix.wms.models.ppc.StatusUpdate;
import de.cyletix.wms.models.prr.PrrDoc;
import de.cyletix.wms.models.prr.PrrLine;
import de.cyletix.wms.models.rdr.RdrDoc;
import de.cyletix.wms.models.rdr.RdrLine;
import de.cyletix.wms.models.rrr.RrrDoc;
import de.cyletix.wms.models.rrr.RrrLine;
import de.cyletix.wms.models.settings.Database;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.models.wor.WorDoc;
import de.cyletix.wms.models.wor.WorLine;
import de.cyletix.wms.models.wtq.WtqDoc;
import de.cyletix.wms.models.wtq.WtqLine;
import de.cyletix.wms.receivers.NotificationActionReceiver;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.util.App;
import de.cyletix.wms.util.DF;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.NF;
import de.cyletix.wms.util.ResultHandler;
import de.cyletix.wms.util.Util;
import de.cyletix.wms.util.async.AsyncHandle;
import de.cyletix.wms.util.async.CacheSetter;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static de.cyletix.wms.models.settings.Options.opts;
import static de.cyletix.wms.models.settings.Profile.prof;
import static de.cyletix.wms.storage.RuntimeStorage.get;
import static de.cyletix.wms.util.Fn.filter;
import static de.cyletix.wms.util.Fn.group;
import static de.cyletix.wms.util.Fn.map;
import static de.cyletix.wms.util.Fn.mapAndFilter;
import static de.cyletix.wms.util.Fn.toMap;
import static de.cyletix.wms.util.Sscc.generate;
import static de.cyletix.wms.util.Str.empty;
import static de.cyletix.wms.util.Util.drainStream;
import static de.cyletix.wms.util.async.Async.run;
import static de.cyletix.wms.util.async.Async.runOnMainLoop;
import static java.lang.Integer.parseInt;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.FRIDAY;
import static java.util.Calendar.MONDAY;
import static java.util.Calendar.WEEK_OF_YEAR;
import static java.util.Collections.singletonList;

/**
 * Gets every row through the query and iterate helpers inherited from SqlClient; this class only
 * chooses the SQL, its parameters, the row builder and, for some reads, where the result is
 * cached.
 */
public class B1SqlInputClient extends SqlClient implements B1InputClient {
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance holds its lock:
	 * formatDate here and the packDay parsing further down. The fixed US locale keeps the digits
	 * the same whatever the device locale is.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);

	/**
	 * Gives the eight-digit yyyyMMdd text that the date-range queries bind as a parameter. The
	 * time of day is dropped, so two dates on the same calendar day give the same string.
	 */
	private static String formatDate(java.util.Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}

	/**
	 * Shared state for every cached list and map this client fills. The same instance is passed to
	 * cons and is returned by getCache.
	 */
	private final B1Cache cache;
	/**
	 * Row-to-model builder. Nearly all result rows pass through one of its make or get methods.
	 */
	private final B1SqlConstructor cons;

	public B1SqlInputClient(Database database, B1Cache cache) {
		super(database);
		this.cache = cache;
		cons = new B1SqlConstructor(cache);
	}

	public String describeConnection() {
		return database.description();
	}

	/**
	 * Builds the comma-separated list of JDBC placeholders for an "in (...)" clause. It must match
	 * the number of bound values exactly. Lengths 0 to 9 come from fixed strings. Longer lists
	 * start from the nine-placeholder text and add ", ?" once for each index from 9 up to length
	 * minus one. For length 12 that adds three, which gives twelve placeholders. Length 0 gives an
	 * empty string, so callers check for empty id lists before they get here.
	 */
	private static String paramList(int length) {
		switch (length) {
		case 0:
			return "";
		case 1:
			return "?";
		case 2:
			return "?, ?";
		case 3:
			return "?, ?, ?";
		case 4:
			return "?, ?, ?, ?";
		case 5:
			return "?, ?, ?, ?, ?";
		case 6:
			return "?, ?, ?, ?, ?, ?";
		case 7:
			return "?, ?, ?, ?, ?, ?, ?";
		case 8:
			return "?, ?, ?, ?, ?, ?, ?, ?";
		case 9:
			return "?, ?, ?, ?, ?, ?, ?, ?, ?";
		}
		// Recursion here is always one level deep, because paramList(9) hits the switch.
		StringBuilder sb = new StringBuilder(paramList(9));
		for (int i = 9; i < length; ++i) {
			sb.append(", ?");
		}
		return sb.toString();
	}

	/**
	 * Startup sequence, run in the background by run. Callers should wait for onSuccess before
	 * using reads that depend on the stored version, the rounding settings or the warehouse cache.
	 * Any exception thrown inside skips the remaining steps, including the final save.
	 */
	@Override
	public AsyncHandle<Void> initialize(boolean deleteSql, Runnable onSuccess, ExceptionHandler onError) {
		return run(() -> {
			RuntimeStorage sto = get();
			// A stored version of 0 means it was never read. Once stored and saved, later starts
			// skip the query against cinf.
			if (sto.getSboVersion() == 0) {
				sto.setSboVersion(getSboVersion());
			}
			// The SqlLib built from the companydb_lib raw resource runs initOrUpdate with the
			// caller's deleteSql flag only when the demo system is not configured.
			if (!Settings.get().useDemoSystem) {
				(new SqlLib(this, R.raw.companydb_lib)).initOrUpdate(deleteSql);
				if (Settings.get().useDemoSystem) {
					grantDemoSystemPermissions();
				}
			}
			// The new digit counts are stored before the NF formatters are reset, so the reset
			// comes after the values are in place.
			sto.setQuantityRoundingDigits(getQuantityRoundingDigits());
			sto.setPriceRoundingDigits(getPriceRoundingDigits());
			NF.resetQuantityFormatter();
			NF.resetPriceFormatter();
			// The system currency code from the admin settings is turned into a display symbol by
			// ItemPrice.currencyCodeToSymbol before it is stored.
			sto.setCurrencySymbol(ItemPrice.currencyCodeToSymbol(getSystemCurrency()));
			// Warehouses are set together with the default warehouse code. cache.getWarehouse,
			// which getDocWarehouses calls, looks up entries from this list.
			cache.setWarehouses(fetchWarehouses(), getDefaultWarehouseCode());
			cache.setLocations(fetchLocations());
			// Notifications are scheduled, and storage is saved last, so a failure in any earlier
			// query leaves the stored settings unsaved.
			NotificationActionReceiver.scheduleNotifications(App.app);
			sto.save();
		}, onSuccess, onError);
	}

	/**
	 * Reads the first value of the cinf "Version" column. Casting through Number accepts whatever
	 * numeric type the driver returns.
	 */
	private int getSboVersion() throws QueryException {
		return ((Number) query("select \"Version\" from cinf")).intValue();
	}

	/**
	 * Reads the whole raw SQL script into a string and executes it in one exec call.
	 * try-with-resources closes the stream even when exec throws.
	 */
	private void grantDemoSystemPermissions() throws IOException {
		try (InputStream is = App.app.getResources().openRawResource(R.raw.grant_demo_system_permissions)) {
			exec(drainStream(is));
		}
	}

	/**
	 * Reads a single setting value from cw40_adminSettings. Like the next three helpers, it relies
	 * on that view giving one row.
	 */
	private int getQuantityRoundingDigits() throws QueryException {
		return ((Number) query("select roundingDigits from cw40_adminSettings")).intValue();
	}

	private int getPriceRoundingDigits() throws QueryException {
		return ((Number) query("select priceRoundingDigits from cw40_adminSettings")).intValue();
	}

	private String getSystemCurrency() throws QueryException {
		return query("select systemCurrency from cw40_adminSettings");
	}

	private String getDefaultWarehouseCode() throws QueryException {
		return query("select defaultWarehouseCode from cw40_adminSettings");
	}

	/**
	 * Reads the global location number through the cache getter and setter on
	 * cache.globalLocationNumber. makeObjectOrNull yields null when the view has no row, and
	 * getNextSscc then refuses to build an SSCC.
	 */
	private String getGlobalLocationNumber() throws QueryException {
		return query("select gln from cw40_globalLocationNumber", null, r -> makeObjectOrNull(r, row -> row.getString("gln")), () -> cache.globalLocationNumber,
				(CacheSetter<String>) glnr -> cache.globalLocationNumber = glnr);
	}

	/**
	 * Chooses the ORDER BY columns for location lists. When the option ignoreLocationSortCode is
	 * set, only locationCode is used; otherwise locationSortCode is used first and locationCode
	 * breaks ties.
	 */
	private static String locationOrder() {
		return opts.ignoreLocationSortCode ? "locationCode" : "locationSortCode, locationCode";
	}

	private List<Warehouse> fetchWarehouses() throws QueryException {
		return query("select * from cw40_warehouses order by code", null, r -> makeObjectList(r, cons::makeWarehouse));
	}

	/**
	 * Location order follows locationOrder, so a change to the sort option affects this list and
	 * every location stock query below.
	 */
	private List<Location> fetchLocations() throws QueryException {
		return query("select * from cw40_locations order by " + locationOrder(), null, r -> makeObjectList(r, cons::makeLocation));
	}

	/**
	 * Loads every business partner once and derives the code map, the customer list and the
	 * supplier list from it. cache.bpList is the "loaded" marker checked here and by the async
	 * getters, so it is set last; a caller that sees it non-null therefore also sees the map and
	 * both filtered lists.
	 */
	void fetchBusinessPartners() throws QueryException {
		if (cache.bpList != null) {
			return;
		}

		// Partners are ordered by bpCode, so customerList and supplierList keep that order after
		// filtering.
		List<BusinessPartner> bpList = query("select * from cw40_businessPartners order by bpCode", null, r -> makeObjectList(r, cons::getBusinessPartner));
		// Built with toMap keyed by code, so getBusinessPartner can look a partner up by its code
		// without running a query.
		cache.bpMap = toMap(bpList, it -> it.code);
		cache.customerList = filter(bpList, it -> it.type == BpType.Customer);
		cache.supplierList = filter(bpList, it -> it.type == BpType.Supplier);
		cache.bpList = bpList;
	}

	@Override
	public AsyncHandle<BusinessPartner> getBusinessPartner(String bpCode, ResultHandler<BusinessPartner> onResult, ExceptionHandler onError) {
		if (cache.bpList != null) {
			return runOnMainLoop(onResult, cache.bpMap.get(bpCode));
		}
		return run(() -> {
			fetchBusinessPartners();
			return cache.bpMap.get(bpCode);
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<BusinessPartner>> getCustomers(ResultHandler<List<BusinessPartner>> onResult, ExceptionHandler onError) {
		if (cache.bpList != null) {
			return runOnMainLoop(onResult, cache.customerList);
		}
		return run(() -> {
			fetchBusinessPartners();
			return cache.customerList;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<BusinessPartner>> getSuppliers(ResultHandler<List<BusinessPartner>> onResult, ExceptionHandler onError) {
		if (cache.bpList != null) {
			return runOnMainLoop(onResult, cache.supplierList);
		}
		return run(() -> {
			fetchBusinessPartners();
			return cache.supplierList;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<String>> getDistributionRules(int type, ResultHandler<List<String>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_distributionRules where level = ?", params(type),
				r -> makeObjectList(r, row -> row.getString("code")),
				() -> cache.distributionRulesMap.get(type), rules -> cache.distributionRulesMap.put(type, rules),
				onResult, onError);
	}

	@Override
	public List<Unit> getUnits(int unitGroupId) throws QueryException {
		return query("select * from cw40_units where unitGroupId = ?", params(unitGroupId), r -> makeObjectList(r, cons::makeUnit),
				() -> cache.unitsByGroup.get(unitGroupId), (CacheSetter<List<Unit>>) units -> cache.unitsByGroup.put(unitGroupId, units));
	}

	@Override
	public List<Integer> getItemUnitIds(Item item, UnitFilter unitFilter) throws QueryException {
		return query("select * from cw40_itemUnits where itemCode = ? and unitType = ?", params(item.code, unitFilter.toSql()), r -> makeObjectList(r, row -> row.getInt("unitId")));
	}

	@Override
	public AsyncHandle<Item> getItem(String itemCode, ResultHandler<Item> onResult, ExceptionHandler onError) {
		return query("select * from cw40_items where itemCode = ?", params(itemCode), r -> makeObjectOrNull(r, cons::getItem),
				() -> cache.itemMap.get(itemCode),
				it -> {},
				onResult, onError);
	}

	@Override
	public ItemPrice getItemPrice(Item item, int priceList) throws QueryException {
		return query("select * from cw40_itemPrices where itemCode = ? and priceListId = ?", params(item.code, priceList), r -> makeObjectOrNull(r, cons::makeItemPrice));
	}

	@Override
	public AsyncHandle<List<Barcode>> getBarcodes(String barcode, ResultHandler<List<Barcode>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_barcodes where barcode in (?, ?, ?, ?)",
				params(barcode, Util.gtinOfLength(barcode, 12), Util.gtinOfLength(barcode, 13), Util.gtinOfLength(barcode, 14)),
				r -> makeObjectList(r, cons::makeBarcode),
				() -> cache.barcodesMap.get(barcode), itemCodes -> cache.barcodesMap.put(barcode, itemCodes),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<PackageType>> preCachePackageTypes(ResultHandler<List<PackageType>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_packageTypes",
				null,
				r -> makeObjectList(r, cons::makePackageType),
				() -> cache.packageTypeList, packageTypes -> cache.packageTypeList = packageTypes,
				onResult, onError);
	}

	@Override
	public List<PackageType> getPackageTypes() {
		return cache.packageTypeList;
	}

	@Override
	public AsyncHandle<List<ResourceGroup>> getResourceGroups(ResultHandler<List<ResourceGroup>> onResult, ExceptionHandler onError) {
		if (cache.resourceGroupList != null) {
			return runOnMainLoop(onResult, cache.resourceGroupList);
		}
		return run(() -> {
			fetchResourceGroups();
			return cache.resourceGroupList;
		}, onResult, onError);
	}

	/**
	 * The code map is filled before the list, because the list being non-null is what marks both
	 * as loaded.
	 */
	void fetchResourceGroups() throws QueryException {
		if (cache.resourceGroupList == null) {
			List<ResourceGroup> resourceGroupList = query("select * from cw40_resourceGroups", null, r -> makeObjectList(r, cons::getResourceGroup));
			cache.resourceGroupMap = toMap(resourceGroupList, it -> it.code);
			cache.resourceGroupList = resourceGroupList;
		}
	}

	@Override
	public AsyncHandle<List<PriceList>> getPriceLists(ResultHandler<List<PriceList>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_priceLists order by priceListId", null, r -> {
			List<PriceList> priceLists = makeObjectList(r, cons::makePriceList);
			String lastDeliveryName = App.app.getString(R.string.price_list_last_purchase);
			String lastEvaluationName = App.app.getString(R.string.price_list_last_eval);
			// Inserting at index 0 and then at index 1 puts -1 first and -2 second, ahead of every
			// database list.
			priceLists.add(0, new PriceList(-1, lastDeliveryName));
			priceLists.add(1, new PriceList(-2, lastEvaluationName));
			return priceLists;
		},
		() -> cache.priceLists, priceLists -> cache.priceLists = priceLists,
		onResult, onError);
	}

	/**
	 * Loads only items newer than cache.maxItemCreateTime, so repeated calls run an incremental
	 * query instead of reloading all items. For example, with a maximum of 100 and rows created at
	 * 120 and 150, this call reads both and the next call only asks for times above 150.
	 */
	private void fetchAllItems() throws QueryException {
		// The maximum is a long placed straight into the SQL text; it is the only part of the
		// where clause not bound as a parameter.
		String where = "itemCreateTime > " + cache.maxItemCreateTime;

		// In the COATING profile, only items flagged as coating powder or coating packaging are
		// read.
		if (prof == Profile.COATING) {
			where += " and (itemIsCoatingPowder = 1 or itemIsCoatingPackaging = 1)";
		}

		String query;
		Object[] args;
		String wc = opts.warehouseCode;
		// With no warehouse code in the options, all items are read. Otherwise the query reads the
		// per-warehouse view restricted to that code, with the code bound as a parameter.
		if (empty(wc)) {
			query = "select * from cw40_items where " + where;
			args = null;
		} else {
			query = "select * from cw40_itemsByEnabledWarehouse where warehouseCode = ? and " + where;
			args = params(wc);
		}

		// Each row goes through cons.getItem, and its return value is not used here.
		iterate(query, args, r -> {
			cons.getItem(r);
			long itemCreateTime = r.getLong("itemCreateTime");
			// Keeps the highest create time seen across the rows, whatever their order, so the
			// next call starts after the newest item read.
			if (itemCreateTime > cache.maxItemCreateTime) {
				cache.maxItemCreateTime = itemCreateTime;
			}
		});
	}

	@Override
	public AsyncHandle<List<ItemStock>> getItemStock(ItemFilter filter, ResultHandler<List<ItemStock>> onResult, ExceptionHandler onError) {
		return run(() -> {
			fetchAllItems();
			List<ItemStock> execution = new ArrayList<>();
			String query;
			Object[] args;
			String wc = opts.warehouseCode;
			// Without a configured warehouse, stock comes from the all-warehouse view. With one,
			// only that warehouse is read and locked warehouses ('N' required) are left out.
			if (empty(wc)) {
				query = "select * from cw40_itemStock where " + filter.toSqlFilter() + " order by itemCode";
				args = null;
			} else {
				query = "select * from cw40_warehouseItemStock where warehouseCode = ?  and warehouseLocked = 'N'  and " + filter.toSqlFilter() + " order by itemCode";
				args = params(wc);
			}
			// Rows whose itemCode is not in cache.itemMap are skipped, so the result can be
			// shorter than the row count.
			iterate(query, args, r -> {
				Item item = cache.itemMap.get(r.getString("itemCode"));
				if (item == null) {
					return;
				}
				execution.add(cons.makeItemStock(item, r));
			});
			return execution;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<ItemStock> getItemStock(Item item, Warehouse warehouse, ResultHandler<ItemStock> onResult, ExceptionHandler onError) {
		return query("select * from cw40_warehouseItemStock where itemCode = ? and warehouseCode = ? order by itemCode",
				params(item.code, warehouse.code),
				r -> makeObjectOrNull(r, row -> cons.makeItemStock(item, row)),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<ItemStock>> getItemStock(ItemFilter filter, Warehouse warehouse, ResultHandler<List<ItemStock>> onResult, ExceptionHandler onError) {
		return run(() -> {
			fetchAllItems();
			List<ItemStock> execution = new ArrayList<>();
			iterate("select * from cw40_warehouseItemStock where warehouseCode = ? and " + filter.toSqlFilter() + " order by itemCode", params(warehouse.code), r -> {
				Item item = cache.itemMap.get(r.getString("itemCode"));
				if (item == null) {
					return;
				}
				execution.add(cons.makeItemStock(item, r));
			});
			return execution;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<ItemStock>> getItemStock(ItemFilter filter, Location location, ResultHandler<List<ItemStock>> onResult, ExceptionHandler onError) {
		return run(() -> {
			fetchAllItems();
			List<ItemStock> execution = new ArrayList<>();
			iterate("select * from cw40_locationItemStock where locationId = ? and " + filter.toSqlFilter() + " order by itemCode", params(location.id), r -> {
				Item item = cache.itemMap.get(r.getString("itemCode"));
				if (item == null) {
					return;
				}
				execution.add(cons.makeItemStock(item, r));
			});
			return execution;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<WarehouseStock>> getWarehouseStock(String itemCode, ResultHandler<List<WarehouseStock>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_warehouseStock where itemCode = ? order by warehouseCode",
				params(itemCode),
				r -> makeObjectList(r, cons::makeWarehouseStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<BatchStock>> getBatchStock(String itemCode, ResultHandler<List<BatchStock>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_batches\n" +
				"where itemCode = ? and batchQtyOnHand > 0\n" +
				"order by batchNumber",
				params(itemCode),
				r -> makeObjectList(r, cons::makeBatchStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<BatchStock>> getBatchStock(String itemCode, Warehouse warehouse, ResultHandler<List<BatchStock>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_batchesPerWhs\n" +
				"where itemCode = ? and warehouseCode = ?\n" +
				"order by batchNumber",
				params(itemCode, warehouse.code),
				r -> makeObjectList(r, cons::makeBatchStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<BatchStock>> getBatchStock(String itemCode, Location location, ResultHandler<List<BatchStock>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_batchLocations\n" +
				"where itemCode = ? and locationId = ? and batchQtyOnHand > 0\n" +
				"order by batchNumber",
				params(itemCode, location.id),
				r -> makeObjectList(r, cons::makeLocationBatchStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<BatchStock> getBatchStock(String itemCode, String batchNumber, Warehouse warehouse, ResultHandler<BatchStock> onResult, ExceptionHandler onError) {
		return query("select * from cw40_batchesPerWhs\n" +
						"where itemCode = ? and batchNumber = ? and warehouseCode = ?",
				params(itemCode, batchNumber, warehouse.code),
				r -> makeObjectOrNull(r, cons::makeBatchStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<BatchStock> getBioLabBatch(Warehouse warehouse, String batchNumber, ResultHandler<BatchStock> onResult, ExceptionHandler onError) {
		return query("select * from cw40_batchesPerWhs\n" +
						"where batchNumber = ? and warehouseCode = ?",
				params(batchNumber, warehouse.code),
				r -> makeObjectOrNull(r, cons::makeBatchStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<Serial>> getSerials(String itemCode, ResultHandler<List<Serial>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_serials\n" +
				"where itemCode = ? and serialOnHand = 1\n" +
				"order by serialNumber",
				params(itemCode),
				r -> makeObjectList(r, cons::makeSerial),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<Serial>> getSerials(String itemCode, Warehouse warehouse, ResultHandler<List<Serial>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_serials\n" +
				"where itemCode = ? and serialWhsCode = ? and serialOnHand = 1\n" +
				"order by serialNumber",
				params(itemCode, warehouse.code),
				r -> makeObjectList(r, cons::makeSerial),
				onResult, onError);
	}

	@Override
	public AsyncHandle<Serial> getSerial(String itemCode, String serialNumber, ResultHandler<Serial> onResult, ExceptionHandler onError) {
		return query("select * from cw40_serials where itemCode = ? and serialNumber = ?", params(itemCode, serialNumber), r -> makeObjectOrNull(r, cons::makeSerial),
				onResult, onError);
	}

	@Override
	public AsyncHandle<Serial> getGlobalSerial(String serialNumber, ResultHandler<Serial> onResult, ExceptionHandler onError) {
		return query("select * from cw40_serials where serialNumber = ?", params(serialNumber), r -> makeObjectOrNull(r, cons::makeSerial),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<Serial>> getHecSerialGroup(String locationText, ResultHandler<List<Serial>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_serials where serialLocationText = ?", params(locationText), r -> makeObjectList(r, cons::makeSerial),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<LocationStock>> getLocationStock(String itemCode, ResultHandler<List<LocationStock>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_itemLocations\n" +
						"where itemCode = ?\n" +
						"order by " + locationOrder(),
				params(itemCode),
				r -> makeObjectList(r, cons::makeLocationStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<LocationStock>> getLocationStock(String itemCode, Warehouse warehouse, ResultHandler<List<LocationStock>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_itemLocations\n" +
						"where itemCode = ? and warehouseCode = ?\n" +
						"order by " + locationOrder(),
				params(itemCode, warehouse.code),
				r -> makeObjectList(r, cons::makeLocationStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<LocationStock> getLocationStock(String itemCode, Location location, ResultHandler<LocationStock> onResult, ExceptionHandler onError) {
		return query("select * from cw40_itemLocations\n" +
						"where itemCode = ? and locationId = ?",
				params(itemCode, location.id),
				r -> makeObjectOrNull(r, cons::makeLocationStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<LocationStock>> getBatchLocationStock(String itemCode, String batchNumber, ResultHandler<List<LocationStock>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_batchLocations\n" +
						"where itemCode = ? and batchNumber = ?\n" +
						"order by " + locationOrder(),
				params(itemCode, batchNumber),
				r -> makeObjectList(r, cons::makeLocationStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<LocationStock>> getBatchLocationStock(String itemCode, String batchNumber, Warehouse warehouse, ResultHandler<List<LocationStock>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_batchLocations\n" +
						"where itemCode = ? and batchNumber = ? and warehouseCode = ?\n" +
						"order by " + locationOrder(),
				params(itemCode, batchNumber, warehouse.code),
				r -> makeObjectList(r, cons::makeLocationStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<LocationStock> getBatchLocationStock(String itemCode, String batchNumber, Location location, ResultHandler<LocationStock> onResult, ExceptionHandler onError) {
		return query("select * from cw40_batchLocations\n" +
						"where itemCode = ? and batchNumber = ? and locationId = ?",
				params(itemCode, batchNumber, location.id),
				r -> makeObjectOrNull(r, cons::makeLocationStock),
				onResult, onError);
	}

	@Override
	public AsyncHandle<Location> getPreferredItemLocation(String itemCode, Warehouse warehouse, ResultHandler<Location> onResult, ExceptionHandler onError) {
		return run(() -> {
			Location location = query("select * from cw40_topItemLocations\n" +
							"where itemCode = ? and warehouseCode = ?",
					params(itemCode, warehouse.code),
					r -> makeObjectOrNull(r, cons::getLocation));
			if (location != null) {
				return location;
			}
			return query("select * from cw40_lastItemLocations\n" +
							"where itemCode = ? and warehouseCode = ?",
					params(itemCode, warehouse.code),
					r -> makeObjectOrNull(r, cons::getLocation));
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<AcreDamageType>> getAcreDamageTypes(ResultHandler<List<AcreDamageType>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_acreDamageTypes",
				null, r -> makeObjectList(r, row -> new AcreDamageType(row.getString("code"), row.getString("name"))),
				() -> cache.acreDamageTypes, dt -> cache.acreDamageTypes = dt,
				onResult, onError);
	}

	/**
	 * Reads the document number from the table named by doc.sapTableName(), matched on the docId.
	 * A missing row gives the literal "???" instead of null, so display code always gets a string.
	 */
	public String getDocNum(Document doc) throws QueryException {
		String docNum = query("select \"DocNum\" from \"" + doc.sapTableName() + "\" where \"DocEntry\" = ?",
				params(doc.docId), r -> makeObjectOrNull(r, row -> row.getString("DocNum")));
		return docNum != null ? docNum : "???";
	}

	/**
	 * Runs the document query and, when an expense query is given, a second query for all
	 * document-level expenses, which are then attached by docId. Both queries run without
	 * parameters.
	 */
	private <T extends Document> List<T> getDocs(String query, String docExpenseQuery, ResultBuilder<T> resultBuilder) throws QueryException {
		List<T> docs = query(query, null, r -> makeObjectList(r, resultBuilder));
		if (docExpenseQuery != null) {
			setDocExpenses(docs, query(docExpenseQuery, null, r -> makeObjectList(r, cons::makeDocExpense)));
		}
		return docs;
	}

	/**
	 * Sets each document's warehouse from a query that returns docId and whsCode pairs. An empty
	 * list returns early without querying.
	 */
	private void getDocWarehouses(List<? extends Document> docs, String query) throws QueryException {
		if (docs.isEmpty()) {
			return;
		}
		Map<Integer, ? extends Document> docMap = toMap(docs, it -> it.docId);
		// Rows for documents that are not in the list are ignored. If a document has several rows,
		// the last row read sets its warehouse.
		iterate(query, null, r -> {
			Document doc = docMap.get(r.getInt("docId"));
			if (doc == null) {
				return;
			}
			doc.warehouse = cache.getWarehouse(r.getString("whsCode"));
		});
	}

	/**
	 * Runs the line query in the background. When docExpenseQuery is non-null, lineExpenseQuery
	 * must be given too, because both are run. The three queries run in the order lines, document
	 * expenses, line expenses, before the expenses are attached to the built lines.
	 */
	private <T extends Line<?>> AsyncHandle<List<T>> getLines(String query, Object[] queryParams,
			String docExpenseQuery, Object[] docExpenseQueryParams,
			String lineExpenseQuery, Object[] lineExpenseQueryParams,
			ResultBuilder<List<T>> resultBuilder, ResultHandler<List<T>> onResult, ExceptionHandler onError) {
		return run(() -> {
			List<T> items = query(query, queryParams, resultBuilder);
			if (docExpenseQuery != null) {
				setLineExpenses(items,
						query(docExpenseQuery, docExpenseQueryParams, r -> makeObjectList(r, cons::makeDocExpense)),
						query(lineExpenseQuery, lineExpenseQueryParams, r -> makeObjectList(r, cons::makeLineExpense)));
			}
			return items;
		}, onResult, onError);
	}

	/**
	 * Groups expenses by docId, points each one back at its document, and adds them to that
	 * document's list. It appends, so calling it twice for the same document adds the expenses
	 * twice. Documents with no expenses are left unchanged.
	 */
	private void setDocExpenses(Collection<? extends Document> docs, Collection<AdditionalExpense> rawDocExpenses) {
		Map<Integer, List<AdditionalExpense>> expenseMap = group(rawDocExpenses, expense -> expense.docId);
		for (Document it : docs) {
			List<AdditionalExpense> expenses = expenseMap.get(it.docId);
			if (expenses == null) {
				continue;
			}
			for (AdditionalExpense ae : expenses) {
				ae.originDoc = it;
			}
			it.additionalExpenses.addAll(expenses);
		}
	}

	/**
	 * Attaches line expenses to each line by the (docId, lineId) pair, then attaches document
	 * expenses once per distinct document of those lines.
	 */
	private void setLineExpenses(Collection<? extends Line<?>> items, Collection<AdditionalExpense> rawDocExpenses, Collection<AdditionalExpense> rawLineExpenses) {
		// android.util.Pair compares both members in equals and hashCode, so a new Pair built from
		// the same docId and lineId finds the grouped list.
		Map<Pair<Integer, Integer>, List<AdditionalExpense>> expenseMap = group(rawLineExpenses, expense -> new Pair<>(expense.docId, expense.lineId));
		// Collecting the documents in a set means a document shared by ten lines gets its expenses
		// added once, not ten times, as far as Document's equals treats those references as the
		// same.
		Set<Document> docs = new HashSet<>();
		for (Line<?> it : items) {
			docs.add(it.document);
			List<AdditionalExpense> expenses = expenseMap.get(new Pair<>(it.document.docId, it.lineId));
			if (expenses != null) {
				it.additionalExpenses.addAll(expenses);
			}
		}
		setDocExpenses(docs, rawDocExpenses);
	}

	/**
	 * Text lines for one document from the given table. The table name is joined into the SQL
	 * text, while docId is bound as a parameter.
	 */
	private AsyncHandle<List<TextLine>> getTextLines(String table, int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return query("select * from " + table + " where docId = ?", params(docId), r -> makeObjectList(r, cons::makeTextLine), onResult, onError);
	}

	@Override
	public List<WtqDoc> getWtqDocsInternal() throws QueryException {
		return getDocs("select * from cw40_wtqDocs order by wtqDocDueDate, wtqDocId", null, cons::makeWtqDoc);
	}

	@Override
	public AsyncHandle<List<WtqLine>> getWtqOpenLines(List<Integer> docIds, ResultHandler<List<WtqLine>> onResult, ExceptionHandler onError) {
		// An empty id list is answered at once, because paramList(0) would give "in ()", which is
		// not valid SQL.
		if (docIds.isEmpty()) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		// Transfer-request lines get no expenses, so all four expense arguments are null.
		return getLines("select * from cw40_wtqLines\n" +
						"where wtqLineStatus = 'O' and wtqDocId in (" + paramList(docIds.size()) + ")\n" +
						"order by wtqDocId, wtqLineId",
				docIds.toArray(), null, null, null, null, cons::makeWtqLines, onResult, onError);
	}

	@Override
	public AsyncHandle<List<WtqLine>> getWtqOpenLines(int docId, ResultHandler<List<WtqLine>> onResult, ExceptionHandler onError) {
		return getWtqOpenLines(singletonList(docId), onResult, onError);
	}

	@Override
	public List<PorDoc> getPorDocsInternal() throws QueryException {
		return getDocs("select * from cw40_porDocs order by porDocDueDate, porDocId",
				"select * from cw40_porDocExpenses", cons::makePorDoc);
	}

	@Override
	public void getPorDocWarehouses(List<PorDoc> docs) throws QueryException {
		getDocWarehouses(docs, "select * from cw40_porDocWarehouses");
    }

	@Override
	public AsyncHandle<List<PorLine>> getPorLines(List<Integer> docIds, ResultHandler<List<PorLine>> onResult, ExceptionHandler onError) {
		if (docIds.isEmpty()) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		String paramList = paramList(docIds.size());
		return getLines("select * from cw40_porLines\n" +
						"where porDocId in (" + paramList + ")\n" +
						"order by porDocId, porLineId",
				docIds.toArray(),
				"select * from cw40_porDocExpenses where docId in (" + paramList + ")", docIds.toArray(),
				"select * from cw40_porLineExpenses where docId in (" + paramList + ")", docIds.toArray(),
				cons::makePorLines, onResult, onError);
	}

	@Override
	public AsyncHandle<List<PorLine>> getPorLines(int docId, ResultHandler<List<PorLine>> onResult, ExceptionHandler onError) {
		return getPorLines(singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getPorTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return getTextLines("cw40_porTextLines", docId, onResult, onError);
	}

	@Override
	public AsyncHandle<List<PorLine>> getMatchingPorLines(String bpCode, String itemCode, ResultHandler<List<PorLine>> onResult, ExceptionHandler onError) {
		return getLines("select * from cw40_porLines\n" +
						"where bpCode = ? and itemCode = ?\n" +
						"order by porDocId, porLineId",
				params(bpCode, itemCode),
				"select * from cw40_porDocExpenses", null,
				"select * from cw40_porLineExpenses", null,
				cons::makePorLines, onResult, onError);
	}

	@Override
	public AsyncHandle<List<AcreShortCode>> getAcreShortCodes(String itemCode, ResultHandler<List<AcreShortCode>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_acreShortCodes where itemCode = ?",
				params(itemCode), r -> makeObjectList(r, cons::makeAcreShortCode), onResult, onError);
	}

	@Override
	public List<PchDoc> getPchDocsInternal() throws QueryException {
		return getDocs("select * from cw40_pchDocs order by pchDocId",
				"select * from cw40_pchDocExpenses", cons::makePchDoc);
	}

	@Override
	public void getPchDocWarehouses(List<PchDoc> docs) throws QueryException {
		getDocWarehouses(docs, "select * from cw40_pchDocWarehouses");
	}

	@Override
	public AsyncHandle<List<PchLine>> getPchLines(List<Integer> docIds, ResultHandler<List<PchLine>> onResult, ExceptionHandler onError) {
		if (docIds.isEmpty()) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		String paramList = paramList(docIds.size());
		return getLines("select * from cw40_pchLines\n" +
						"where pchDocId in (" + paramList + ")\n" +
						"order by pchDocId, pchLineId",
				docIds.toArray(),
				"select * from cw40_pchDocExpenses where docId in (" + paramList + ")", docIds.toArray(),
				"select * from cw40_pchLineExpenses where docId in (" + paramList + ")", docIds.toArray(),
				cons::makePchLines, onResult, onError);
	}

	@Override
	public AsyncHandle<List<PchLine>> getPchLines(int docId, ResultHandler<List<PchLine>> onResult, ExceptionHandler onError) {
		return getPchLines(singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getPchTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return getTextLines("cw40_pchTextLines", docId, onResult, onError);
	}

	@Override
	public List<PdnDoc> getPdnDocs() throws QueryException {
		return query("select * from cw40_pdnDocs\n" +
				"order by pdnDocDueDate desc, pdnDocDate desc, pdnDocId desc",
				null, r -> makeObjectList(r, cons::makePdnDoc));
	}

	@Override
	public AsyncHandle<List<PdnLine>> getPdnLines(int docId, ResultHandler<List<PdnLine>> onResult, ExceptionHandler onError) {
		// Lines are ordered by line, batch, serial and location, so the rows that make up one line
		// arrive together for cons.makePdnLines.
		return query("select * from cw40_pdnLines where pdnDocId = ? order by pdnLineId, batchId, serialId, locationId",
				params(docId), cons::makePdnLines, onResult, onError);
	}

	@Override
	public List<PrrDoc> getPrrDocsInternal() throws QueryException {
		if (get().getSboVersion() < 920000) {
			return Collections.emptyList();
		}
		return getDocs("select * from cw40_prrDocs order by prrDocDueDate, prrDocId",
				"select * from cw40_prrDocExpenses", cons::makePrrDoc);
	}

	@Override
	public void getPrrDocWarehouses(List<PrrDoc> docs) throws QueryException {
		if (get().getSboVersion() < 920000) {
			return;
		}
		getDocWarehouses(docs, "select * from cw40_prrDocWarehouses");
	}

	@Override
	public AsyncHandle<List<PrrLine>> getPrrLines(List<Integer> docIds, ResultHandler<List<PrrLine>> onResult, ExceptionHandler onError) {
		if (get().getSboVersion() < 920000) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		if (docIds.isEmpty()) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		String paramList = paramList(docIds.size());
		return getLines("select * from cw40_prrLines\n" +
						"where prrDocId in (" + paramList + ")\n" +
						"order by prrDocId, prrLineId",
				docIds.toArray(),
				"select * from cw40_prrDocExpenses where docId in (" + paramList + ")", docIds.toArray(),
				"select * from cw40_prrLineExpenses where docId in (" + paramList + ")", docIds.toArray(),
				cons::makePrrLines, onResult, onError);
	}

	@Override
	public AsyncHandle<List<PrrLine>> getPrrLines(int docId, ResultHandler<List<PrrLine>> onResult, ExceptionHandler onError) {
		return getPrrLines(singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getPrrTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		if (get().getSboVersion() < 920000) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		return getTextLines("cw40_prrTextLines", docId, onResult, onError);
	}

	@Override
	public List<RdrDoc> getRdrDocsInternal() throws QueryException {
		return getDocs("select * from cw40_rdrDocs order by rdrDocDueDate, rdrDocId",
				"select * from cw40_rdrDocExpenses", cons::makeRdrDoc);
	}

	@Override
	public void getRdrDocWarehouses(List<RdrDoc> docs) throws QueryException {
		getDocWarehouses(docs, "select * from cw40_rdrDocWarehouses");
	}

	@Override
	public AsyncHandle<List<RdrLine>> getRdrOpenLines(List<Integer> docIds,
			ResultHandler<List<RdrLine>> onResult, ExceptionHandler onError) {
		if (docIds.isEmpty()) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		String paramList = paramList(docIds.size());
		return getLines("select * from cw40_rdrLines\n" +
						"where rdrLineStatus = 'O' and rdrDocId in (" + paramList + ")\n" +
						"order by rdrDocId, rdrLineId, batchId, serialId",
				docIds.toArray(),
				"select * from cw40_rdrDocExpenses where docId in (" + paramList + ")", docIds.toArray(),
				"select * from cw40_rdrLineExpenses where docId in (" + paramList + ")", docIds.toArray(),
				cons::makeRdrLines, onResult, onError);
	}

	@Override
	public AsyncHandle<List<RdrLine>> getRdrOpenLines(int docId, ResultHandler<List<RdrLine>> onResult, ExceptionHandler onError) {
		return getRdrOpenLines(singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getRdrTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return getTextLines("cw40_rdrTextLines", docId, onResult, onError);
	}

	@Override
	public List<InvDoc> getInvDocsInternal() throws QueryException {
		return getDocs("select * from cw40_invDocs order by invDocId", "select * from cw40_invDocExpenses", cons::makeInvDoc);
	}

	@Override
	public void getInvDocWarehouses(List<InvDoc> docs) throws QueryException {
		getDocWarehouses(docs, "select * from cw40_invDocWarehouses");
	}

	@Override
	public AsyncHandle<List<InvLine>> getInvOpenLines(List<Integer> docIds, ResultHandler<List<InvLine>> onResult, ExceptionHandler onError) {
		if (docIds.isEmpty()) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		String paramList = paramList(docIds.size());
		return getLines("select * from cw40_invLines\n" +
						"where invLineStatus = 'O' and invDocId in (" + paramList + ")\n" +
						"order by invDocId, invLineId, batchId, serialId",
				docIds.toArray(),
				"select * from cw40_invDocExpenses where docId in (" + paramList + ")", docIds.toArray(),
				"select * from cw40_invLineExpenses where docId in (" + paramList + ")", docIds.toArray(),
				cons::makeInvLines, onResult, onError);
	}

	@Override
	public AsyncHandle<List<InvLine>> getInvOpenLines(int docId, ResultHandler<List<InvLine>> onResult, ExceptionHandler onError) {
		return getInvOpenLines(singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getInvTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		return getTextLines("cw40_invTextLines", docId, onResult, onError);
	}

	@Override
	public List<DlnDoc> getDlnDocs() throws QueryException {
		return query("select * from cw40_dlnDocs\n" +
				"order by dlnDocDueDate desc, dlnDocDate desc, dlnDocId desc",
				null, r -> makeObjectList(r, cons::makeDlnDoc));
	}

	@Override
	public AsyncHandle<List<DlnLine>> getDlnLines(int docId, ResultHandler<List<DlnLine>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_dlnLines where dlnDocId = ? order by dlnLineId, batchId, serialId, locationId",
				params(docId), cons::makeDlnLines, onResult, onError);
	}

	@Override
	public List<RrrDoc> getRrrDocsInternal() throws QueryException {
		if (get().getSboVersion() < 920000) {
			return Collections.emptyList();
		}
		return getDocs("select * from cw40_rrrDocs order by rrrDocDueDate, rrrDocId",
				"select * from cw40_rrrDocExpenses", cons::makeRrrDoc);
	}

	@Override
	public void getRrrDocWarehouses(List<RrrDoc> docs) throws QueryException {
		if (get().getSboVersion() < 920000) {
			return;
		}
		getDocWarehouses(docs, "select * from cw40_rrrDocWarehouses");
	}

	@Override
	public AsyncHandle<List<RrrLine>> getRrrLines(List<Integer> docIds, ResultHandler<List<RrrLine>> onResult, ExceptionHandler onError) {
		if (get().getSboVersion() < 920000) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		if (docIds.isEmpty()) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		String paramList = paramList(docIds.size());
		return getLines("select * from cw40_rrrLines\n" +
						"where rrrDocId in (" + paramList + ")\n" +
						"order by rrrDocId, rrrLineId",
				docIds.toArray(),
				"select * from cw40_rrrDocExpenses where docId in (" + paramList + ")", docIds.toArray(),
				"select * from cw40_rrrLineExpenses where docId in (" + paramList + ")", docIds.toArray(),
				cons::makeRrrLines, onResult, onError);
	}

	@Override
	public AsyncHandle<List<RrrLine>> getRrrLines(int docId, ResultHandler<List<RrrLine>> onResult, ExceptionHandler onError) {
		return getRrrLines(singletonList(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TextLine>> getRrrTextLines(int docId, ResultHandler<List<TextLine>> onResult, ExceptionHandler onError) {
		if (get().getSboVersion() < 920000) {
			return runOnMainLoop(onResult, Collections.emptyList());
		}
		return getTextLines("cw40_rrrTextLines", docId, onResult, onError);
	}

	@Override
	public AsyncHandle<List<PklDoc>> getPklDocs(ResultHandler<List<PklDoc>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_pklDocs order by pklDocMinDueDate, pklDocId",
				null, r -> makeObjectList(r, cons::makePklDoc), onResult, onError);
	}

	@Override
	public List<RdrLine> getUnreleasedRdrLines() throws QueryException {
		return query("select * from cw40_unreleasedRdrLines\n" +
						"order by minDueDate, rdrDocId, rdrLineDueDate, rdrLineId",
				null, cons::makeRdrLines);
	}

	@Override
	public List<InvLine> getUnreleasedInvLines() throws QueryException {
		return query("select * from cw40_unreleasedInvLines\n" +
						"order by minDueDate, invDocId, invLineDueDate, invLineId",
				null, cons::makeInvLines);
	}

	@Override
	public List<WorLine> getUnreleasedWorLines() throws QueryException {
		return query("select * from cw40_unreleasedWorLines\n" +
				"where worLineQuantity-worLineIssuedQty > 0\n" +
				"order by worDocId, worLineId",
				null, cons::makeWorLines);
	}

	@Override
	public List<PklLine> getPklLinesOverview() throws QueryException {
		Object[] args;
		String wc = opts.filterPklByWarehouse ? opts.warehouseCode : null;
		String query;
		if (empty(wc)) {
			query = "%exec% cw40_getPklLinesOverview %pb% null %pe%";
			args = null;
		} else {
			query = "%exec% cw40_getPklLinesOverview %pb% ? %pe%";
			args = params(wc);
		}
		return query(query, args, cons::makePklLines);
	}

	@Override
	public List<PklLine> getFullPklLines(int docId) throws QueryException {
		List<PklLine> lines = query("%exec% cw40_getFullPklLines %pb% ? %pe%",
				params(docId), cons::makePklLines);
		// mapAndFilter keeps the base lines whose mapping result is not null, so each call gets
		// only base lines of one type; other base lines get no expenses here.
		setPklBaseLinesExpenses(mapAndFilter(lines, it -> it.baseLine instanceof RdrLine ? it.baseLine : null),
				"cw40_rdrDocExpenses", "cw40_rdrLineExpenses");
		setPklBaseLinesExpenses(mapAndFilter(lines, it -> it.baseLine instanceof InvLine ? it.baseLine : null),
				"cw40_invDocExpenses", "cw40_invLineExpenses");
		return lines;
	}

	/**
	 * Does nothing for an empty list. Otherwise it queries expenses only for the documents the
	 * base lines belong to and hands them to setLineExpenses.
	 */
	private void setPklBaseLinesExpenses(List<Line<?>> baseLines, String docExpensesTable, String lineExpensesTable) throws QueryException {
		if (baseLines.isEmpty()) {
			return;
		}
		// Duplicate ids are removed first; base lines from documents 3, 3 and 7 give [3, 7] and
		// "in (?, ?)". HashSet order is not fixed, which does not matter for an IN list.
		Integer[] docIds = new HashSet<>(map(baseLines, it -> it.document.docId)).toArray(new Integer[0]);
		String paramList = paramList(docIds.length);
		setLineExpenses(baseLines,
				query("select * from " + docExpensesTable + " where docId in (" + paramList + ")", docIds,
						r -> makeObjectList(r, cons::makeDocExpense)),
				query("select * from " + lineExpensesTable + " where docId in (" + paramList + ")", docIds,
						r -> makeObjectList(r, cons::makeLineExpense)));
	}

	@Override
	public List<RdrLine> getPklBaseRdrLines(int docId) throws QueryException {
		return query("select * from cw40_rdrLines where rdrDocId = ? order by rdrLineId, batchId, serialId", params(docId), cons::makeRdrLines);
	}

	@Override
	public List<InvLine> getPklBaseInvLines(int docId) throws QueryException {
		return query("select * from cw40_invLines where invDocId = ? order by invLineId, batchId, serialId", params(docId), cons::makeInvLines);
	}

	@Override
	public List<WtqLine> getPklBaseWtqLines(int docId) throws QueryException {
		return query("select * from cw40_wtqLines where wtqDocId = ? order by wtqLineId", params(docId), cons::makeWtqLines);
	}

	@Override
	public List<WorLine> getPklBaseWorLines(int docId) throws QueryException {
		return query("select * from cw40_worLines where worDocId = ? and itemCode is not null order by worLineId", params(docId), cons::makeWorLines);
	}

	@Override
	public String getNextSscc() throws QueryException {
		// A new UUID string is passed to the procedure with each call.
		String randomKey = UUID.randomUUID().toString();
		String gln = getGlobalLocationNumber();
		if (gln == null) {
			throw new RuntimeException("Missing GLN number in SAP Business One settings.");
		}
		Object sequence = query("%exec% cw40_getNextSscc %pb% ? %pe%", randomKey);
		// The driver may return the sequence as a Number or as a String, and both are turned into
		// an int. A String that is not an integer makes parseInt throw NumberFormatException.
		return generate(gln, sequence instanceof Number ? ((Number) sequence).intValue() : parseInt((String) sequence));
	}

	@Override
	public List<WorDoc> getWorDocsForIge() throws QueryException {
		return query("select * from cw40_worDocsForIge order by worDocDueDate, worDocId", null, r -> makeObjectList(r, cons::makeWorDoc));
	}

	@Override
	public List<WorDoc> getWorDocsForIgn() throws QueryException {
		return query("select * from cw40_worDocsForIgn order by worDocDueDate, worDocId", null, r -> makeObjectList(r, cons::makeWorDoc));
	}

	@Override
	public AsyncHandle<List<WorLine>> getWorLines(int docId, boolean onlyTextOrManual, ResultHandler<List<WorLine>> onResult, ExceptionHandler onError) {
		return run(() -> {
			WorDoc worDoc = query("select * from cw40_worDocs where worDocStatus = 'R' and worDocId = ?",
					params(docId), r -> makeObjectOrNull(r, cons::makeWorDoc));
			if (worDoc == null) {
				return Collections.emptyList();
			}
			List<WorLine> lines = query("select * from cw40_worLines where worDocStatus = 'R' and worDocId = ? order by worLineOrder",
					params(docId), r -> makeObjectList(r, row -> cons.makeWorLine(worDoc, row)));
			// With onlyTextOrManual set, only text lines and manual-issue lines are kept.
			return onlyTextOrManual ? filter(lines, it -> it.isTextLine() || it.isManualIssue()) : lines;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<WorLine>> getWorGroupLines(String docGroup, ResultHandler<List<WorLine>> onResult, ExceptionHandler onError) {
		return run(() ->{
			Map<Integer, WorDoc> docMap = new HashMap<>();
			iterate("select * from cw40_worDocs where worDocStatus = 'R' and worDocCoatingGroup = ? order by worDocId",
					params(docGroup), r -> {
						WorDoc doc = cons.makeWorDoc(r);
						docMap.put(doc.docId, doc);
					});
			List<WorLine> lines = new ArrayList<>();
			iterate("select * from cw40_worLines where worDocStatus = 'R' and worDocCoatingGroup = ? order by itemCode",
					params(docGroup), r -> {
						WorDoc doc = docMap.get(r.getInt("worDocId"));
						lines.add(cons.makeWorLine(doc, r));
					});
			return lines;
		}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<BatchStock>> getIgeBatchesForWorDoc(WorDoc doc, ResultHandler<List<BatchStock>> onResult, ExceptionHandler onError) {
		return runOnMainLoop(onResult, null);
	}

	@Override
	public AsyncHandle<List<IncDoc>> getIncDocs(ResultHandler<List<IncDoc>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_incDocs", null, r -> makeObjectList(r, cons::makeIncDoc), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncCounters>> getCounterNames(int docEntry, ResultHandler<List<IncCounters>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_incCounters where DocEntry = ?", params(docEntry), r -> makeObjectList(r, cons::makeIncCounters), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncCounters>> getCounterNamesIndv(int docEntry, ResultHandler<List<IncCounters>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_incCountersIndv where DocEntry = ?", params(docEntry), r -> makeObjectList(r, cons::makeIncCounters), onResult, onError);
	}

	@Override
	public List<IncLine> getIncLines(int docId) throws QueryException {
		return query("select * from cw40_incLines where incDocId = ? order by incLineId", params(docId), cons::makeIncLines);
	}

	@Override
	public List<IncLine> getIncLinesTeam(IncDoc incDoc) throws QueryException {
		return query("select * from cw40_incLines_Team where incDocId = ? and incCounterNum = ? order by incLineId", params(incDoc.docId, incDoc.counterNum), cons::makeIncLinesTeam);
	}

	@Override
	public List<IncLine> getIncLinesIndv(IncDoc incDoc) throws QueryException {
		return query("select * from cw40_incLines_Indv where incDocId = ? and incCounterNum = ? order by incLineId", params(incDoc.docId, incDoc.counterNum), cons::makeIncLinesTeam);
	}

	@Override
	public List<IncLine> getIncLinesTeamAll(IncDoc incDoc) throws QueryException {
		return query("select * from cw40_incLines_Team where incDocId = ? and incCounterNum != ? order by incCounterNum", params(incDoc.docId, incDoc.counterNum), cons::makeIncLinesTeam);
	}

	@Override
	public List<IncLine> getIncLinesIndvAll(IncDoc incDoc) throws QueryException {
		return query("select * from cw40_incLines_Indv where incDocId = ? and incCounterNum != ? order by incCounterNum", params(incDoc.docId, incDoc.counterNum), cons::makeIncLinesTeam);
	}

	@Override
	public AsyncHandle<List<IncLine>> getIncLines(int docId, ResultHandler<List<IncLine>> onResult, ExceptionHandler onError) {
		return run(() -> getIncLines(docId), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncLine>> getIncLinesTeam(IncDoc incDoc, ResultHandler<List<IncLine>> onResult, ExceptionHandler onError) {
		return run(() -> getIncLinesTeam(incDoc), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncLine>> getIncLinesIndv(IncDoc incDoc, ResultHandler<List<IncLine>> onResult, ExceptionHandler onError) {
		return run(() -> getIncLinesIndv(incDoc), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncLine>> getIncLinesTeamAll(IncDoc incDoc, ResultHandler<List<IncLine>> onResult, ExceptionHandler onError) {
		return run(() -> getIncLinesTeamAll(incDoc), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IncLine>> getIncLinesIndvAll(IncDoc incDoc, ResultHandler<List<IncLine>> onResult, ExceptionHandler onError) {
		return run(() -> getIncLinesIndvAll(incDoc), onResult, onError);
	}

	@Override
	public AsyncHandle<List<Item>> getMtpnItems(ResultHandler<List<Item>> onResult, ExceptionHandler onError) {
		// Items from the mtpn view, built with cons.getItem.
		return query("select * from cw40_mtpnItems", null, r -> makeObjectList(r, cons::getItem), onResult, onError);
	}

	@Override
	public AsyncHandle<List<Resource>> getMtpnResources(ResultHandler<List<Resource>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_mtpnResources", null, r -> makeObjectList(r, cons::makeMtpnResource), onResult, onError);
	}

	@Override
	public AsyncHandle<Resource> getMtpnResource(String barcode, ResultHandler<Resource> onResult, ExceptionHandler onError) {
		return query("select * from cw40_mtpnResources where resourceBarcode = ?", params(barcode),
				r -> makeObjectOrNull(r, cons::makeMtpnResource), onResult, onError);
	}

	@Override
	public AsyncHandle<List<Task>> getMtpnTasks(MTObject object, ResultHandler<List<Task>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_mtpnTasks\n" +
				"where taskObjectType = ? and taskObjectCode = ?",
				params(object.getMTObjectType().name(), object.getMTObjectCode()), r -> makeObjectList(r, cons::makeMtpnTask), onResult, onError);
	}

	@Override
	public AsyncHandle<List<Task>> getMtpnTasks(ResultHandler<List<Task>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_mtpnTasks", null, r -> makeObjectList(r, cons::makeMtpnTask), onResult, onError);
	}

	@Override
	public AsyncHandle<List<Execution>> getMtpnExecutions(MTObject object, Date startDate, Date endDate, ResultHandler<List<Execution>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_mtpnExecutions\n" +
				"where taskObjectType = ? and taskObjectCode = ?\n" +
				"  and executionDate >= ? and executionDate < ?",
				params(object.getMTObjectType().name(), object.getMTObjectCode(), formatDate(startDate), formatDate(endDate)),
				r -> makeObjectList(r, cons::makeMtpnExecution), onResult, onError);
	}

	@Override
	public AsyncHandle<List<Execution>> getMtpnExecutions(Date startDate, Date endDate, ResultHandler<List<Execution>> onResult, ExceptionHandler onError) {
		// Same half-open date range over all objects.
		return query("select * from cw40_mtpnExecutions where executionDate >= ? and executionDate < ?", params(formatDate(startDate), formatDate(endDate)),
				r -> makeObjectList(r, cons::makeMtpnExecution), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TaskLine>> getMtpnTaskLines(Task task, ResultHandler<List<TaskLine>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_mtpnTaskLines where taskCode = ?", params(task.code),
				r -> makeObjectList(r, row -> new TaskLine(row.getString("taskLineName"), null)), onResult, onError);
	}

	@Override
	public AsyncHandle<List<String>> getMtpnTaskLineValues(TaskType type, ResultHandler<List<String>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_mtpnTaskLineValues where taskTypeCode = ?", params(type.code),
				r -> makeObjectList(r, row -> row.getString("taskTypeLineValue")), onResult, onError);
	}

	@Override
	public AsyncHandle<List<TaskLine>> getMtpnExecutionLines(Execution execution, ResultHandler<List<TaskLine>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_mtpnExecLines where executionId = ? order by execLineId", params(execution.id),
				r -> makeObjectList(r, row -> {
					String name = row.getString("execLineName");
					String value = row.getString("execLineValue");
					// checkbox values are stored as "Y"/"N"
					Object convertedValue = execution.type.lineType == LineType.Checkbox ? value.equals("Y") : value;
					return new TaskLine(name, convertedValue);
				}), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IttDoc>> getRcpIttDocs(ResultHandler<List<IttDoc>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_rcpIttDocs", null, r -> makeObjectList(r, row -> {
			String code = row.getString("ittDocCode");
			String name = row.getString("ittDocName");
			double quantity = row.getDouble("ittDocQty");
			return new IttDoc(code, name, quantity);
		}), onResult, onError);
	}

	@Override
	public AsyncHandle<List<IttLine>> getRcpIttLines(IttDoc ittDoc, ResultHandler<List<IttLine>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_rcpIttLines where ittDocCode = ?", params(ittDoc.code), r -> makeObjectList(r, cons::makeIttLine), onResult, onError);
	}

	@Override
	public AsyncHandle<List<RcpDoc>> getRcpDocsForToday(ResultHandler<List<RcpDoc>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_rcpDocsForToday\n" +
				"order by rcpDocCode asc, rcpDocTime desc",
				null, r -> makeObjectList(r, row -> {
				int documentId = row.getInt("rcpDocId");
				String code = row.getString("rcpDocCode");
				String name = row.getString("rcpDocName");
				double quantity = row.getDouble("rcpDocQuantity");
				java.sql.Date date = row.getDate("rcpDocDate");
				java.util.Date time = DF.parseSapTime(row.getInt("rcpDocTime"));
				return new RcpDoc(documentId, code, name, quantity, date, time);
			}), onResult, onError);
	}

	@Override
	public AsyncHandle<List<RcpLine>> getRcpLines(int documentId, ResultHandler<List<RcpLine>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_rcpLines where rcpDocId = ?", params(documentId), r -> makeObjectList(r, cons::makeRcpLine), onResult, onError);
	}

	@Override
	public AsyncHandle<List<Event>> getEvents(ResultHandler<List<Event>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_evtsEvents order by dateFrom, dateTo",
				null, r -> makeObjectList(r, row -> {
					String code = row.getString("name");
					java.sql.Date dateFrom = row.getDate("dateFrom");
					java.sql.Date dateTo = row.getDate("dateTo");
					return new Event(code, dateFrom, dateTo);
				}), onResult, onError);
	}

	@Override
	public AsyncHandle<LinkedHashMap<Item, Double>> getCheeseProductionSuggestions(ResultHandler<LinkedHashMap<Item, Double>> onResult, ExceptionHandler onError) {
		return query("exec cmp_cheeseProductionSuggestions",
				null, r -> {
					LinkedHashMap<Item, Double> map = new LinkedHashMap<>();
					while (r.next()) {
						Item item = cons.getItem(r);
						Number qty = r.getDouble("suggestedQuantity");
						map.put(item, qty.doubleValue());
					}
					return map;
				}, onResult, onError);
	}

	@Override
	public AsyncHandle<LinkedHashMap<Item, Double>> getCheeseProductionLastWeek(ResultHandler<LinkedHashMap<Item, Double>> onResult, ExceptionHandler onError) {
		return query("exec cmp_cheeseProductionLastWeek",
				null, r -> {
					LinkedHashMap<Item, Double> map = new LinkedHashMap<>();
					while (r.next()) {
						Item item = cons.getItem(r);
						Number qty = r.getDouble("producedQuantity");
						map.put(item, qty.doubleValue());
					}
					return map;
				}, onResult, onError);
	}

	@Override
	public AsyncHandle<LinkedHashMap<Item, Double>> getCheeseProductionAverages(int weekday, ResultHandler<LinkedHashMap<Item, Double>> onResult, ExceptionHandler onError) {
		return query("exec cmp_cheeseProductionAveragesForWeekday ?",
				params(weekday), r -> {
					LinkedHashMap<Item, Double> map = new LinkedHashMap<>();
					while (r.next()) {
						Item item = cons.getItem(r);
						Number qty = r.getDouble("averageQuantity");
						map.put(item, qty.doubleValue());
					}
					return map;
				}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<PlanQuantity>> getCheeseProductionPlan(java.util.Date from, java.util.Date to, ResultHandler<List<PlanQuantity>> onResult, ExceptionHandler onError) {
		Calendar cal = Calendar.getInstance();
		return query("select * from cmp_cheeseProductionPlan\n" +
				"where planDate between ? and ?\n" +
				"order by planDate, itemCode",
				params(formatDate(from), formatDate(to)), r -> makeObjectList(r, row -> {
					PlanQuantity planQuantity = new PlanQuantity();
					planQuantity.item = cons.getItem(row);
					cal.setTime(row.getDate("planDate"));
					planQuantity.day = new Day(cal);
					planQuantity.quantity = row.getDouble("planQuantity");
					// planPackOnly is "Y" for true; any other text means false.
					planQuantity.packOnly = row.getString("planPackOnly").equals("Y");
					planQuantity.priority = row.getInt("planPriority");
					return planQuantity;
				}), onResult, onError);
	}

	@Override
	public AsyncHandle<List<PlanQuantity>> getCheeseProductionPlan(int week, ResultHandler<List<PlanQuantity>> onResult, ExceptionHandler onError) {
		Calendar cal = Calendar.getInstance();
		cal.set(WEEK_OF_YEAR, week);
		cal.set(DAY_OF_WEEK, MONDAY);
		java.util.Date from = cal.getTime();
		// Setting the day again on the same calendar stays in the same week, so from and to are
		// four days apart.
		cal.set(DAY_OF_WEEK, FRIDAY);
		java.util.Date to = cal.getTime();
		return getCheeseProductionPlan(from, to, onResult, onError);
	}

	@Override
	public AsyncHandle<List<PlanQuantity>> getCheeseProductionPlan(Day day, ResultHandler<List<PlanQuantity>> onResult, ExceptionHandler onError) {
		return getCheeseProductionPlan(day.date, day.date, onResult, onError);
	}

	@Override
	public AsyncHandle<List<FormQuantity>> getCheeseProductions(java.util.Date from, java.util.Date to, ResultHandler<List<FormQuantity>> onResult, ExceptionHandler onError) {
		Calendar cal = Calendar.getInstance();
		return query("select * from cmp_cheeseProductions\n" +
				"where producedDate between ? and ?\n" +
				"order by producedDate, itemGroupId",
				params(formatDate(from), formatDate(to)), r -> makeObjectList(r, row -> {
					FormQuantity formQuantity = new FormQuantity();
					formQuantity.itemGroupId = row.getInt("itemGroupId");
					formQuantity.itemGroupName = row.getString("itemGroupName");
					cal.setTime(row.getDate("producedDate"));
					formQuantity.day = new Day(cal);
					formQuantity.time = DF.parseSapTime(row.getInt("producedTime"));
					formQuantity.quantity = row.getDouble("producedQuantity");
					formQuantity.expiryAddition = row.getInt("expiryAddition");
					return formQuantity;
				}), onResult, onError);
	}

	@Override
	public AsyncHandle<Item> getRecipeItemForGroup(int itemGroupId, ResultHandler<Item> onResult, ExceptionHandler onError) {
		return query("select * from cw40_items where itemCode = (select u_cmp_recipeItem from oitb where itmsGrpCod = ?)",
				params(itemGroupId),
				r -> makeObjectOrNull(r, cons::getItem),
				onResult, onError);
	}

	@Override
	public AsyncHandle<List<PlanQuantity>> getCheesePackagingPlan(java.util.Date from, java.util.Date to, ResultHandler<List<PlanQuantity>> onResult, ExceptionHandler onError) {
		Calendar cal = Calendar.getInstance();
		return query("select * from cmp_cheesePackagingPlan\n" +
				"where planDate between ? and ?\n" +
				"order by planDate, planPriority, itemCode",
				params(formatDate(from), formatDate(to)), r -> makeObjectList(r, row -> {
					PlanQuantity planQuantity = new PlanQuantity();
					cal.setTime(row.getDate("planDate"));
					planQuantity.day = new Day(cal);
					planQuantity.item = cons.getItem(row);
					planQuantity.quantity = row.getDouble("planQuantity");
					planQuantity.priority = row.getInt("planPriority");
					return planQuantity;
				}), onResult, onError);
	}

	@Override
	public AsyncHandle<List<PlanQuantity>> getCheesePackagingProductions(java.util.Date from, java.util.Date to, ResultHandler<List<PlanQuantity>> onResult, ExceptionHandler onError) {
		Calendar cal = Calendar.getInstance();
		return query("select * from cmp_cheesePackagingProductions\n" +
				"where packDay between ? and ?\n" +
				"order by packDay, itemCode",
				params(formatDate(from), formatDate(to)), r -> makeObjectList(r, row -> {
					PlanQuantity planQuantity = new PlanQuantity();
					try {
						String dateStr = row.getString("packDay");
						java.util.Date date;
						synchronized (DATE_FORMAT) {
							date = DATE_FORMAT.parse(dateStr);
						}
						// A null parse result is turned into an exception that carries the raw
						// text.
						if (date == null) {
							throw new RuntimeException("Invalid date: " + dateStr);
						}
						cal.setTime(date);
					} catch (ParseException e) {
						throw new RuntimeException(e);
					}
					planQuantity.day = new Day(cal);
					planQuantity.item = cons.getItem(row);
					planQuantity.quantity = row.getDouble("quantity");
					return planQuantity;
				}), onResult, onError);
	}

	/**
	 * Route stages for the department in opts.ppcDepartment, loaded once. The map is keyed by
	 * globalId and filled before the list, which marks both as loaded.
	 */
	private void fetchRouteStages() throws QueryException {
		if (cache.routeStageList == null) {
			List<RouteStage> routeStageList = query("select * from cw40_ppcRouteStages where department = ?",
					params(opts.ppcDepartment), r -> makeObjectList(r, cons::makeRouteStage));
			cache.routeStageMap = toMap(routeStageList, it -> it.globalId);
			cache.routeStageList = routeStageList;
		}
	}

	/**
	 * Loads every resource once; the code map is set before the list that marks it as loaded.
	 */
	private void fetchResources() throws QueryException {
		if (cache.resourceList != null) {
			return;
		}

		List<Resource> resources = query("select * from cw40_resources", null, r -> makeObjectList(r, cons::getResource));
		cache.resourceMap = toMap(resources, it -> it.code);
		cache.resourceList = resources;
	}

	@Override
	public List<Resource> getResources() throws QueryException {
		fetchResources();
		return cache.resourceList;
	}

	@Override
	public List<RouteStage> getPpcRouteStages() throws QueryException {
		fetchRouteStages();
		return cache.routeStageList;
	}

	/**
	 * The attribute config list is read once and then kept in the cache.
	 */
	private void fetchPpcAttrConfig() throws QueryException {
		if (cache.ppcAttrConfig == null) {
			cache.ppcAttrConfig = query("select * from cw40_ppcAttrConfig", null, r -> makeObjectList(r, cons::makePpcAttrConfig));
		}
	}

	@Override
	public List<AttrConfig> getPpcAttrConfig(RouteStage stage) throws QueryException {
		fetchPpcAttrConfig();
		return getCachedPpcAttrConfig(stage);
	}

	@Override
	public AsyncHandle<List<AttrConfig>> getPpcAttrConfig(RouteStage stage, ResultHandler<List<AttrConfig>> onResult, ExceptionHandler onError) {
		return run(() -> getPpcAttrConfig(stage), onResult, onError);
	}

	/**
	 * Only what getPpcAttrConfig or getPpcDocs has loaded; an attribute without a route stage
	 * shows on every stage.
	 */
	@Override
	public List<AttrConfig> getCachedPpcAttrConfig(RouteStage stage) {
		List<AttrConfig> configs = cache.ppcAttrConfig == null ? Collections.emptyList() : cache.ppcAttrConfig;
		// A null stage returns every config unfiltered. Otherwise a config with an empty
		// routeStage passes, and so does one whose routeStage equals the stage's code.
		return stage == null ? configs : filter(configs, c -> empty(c.routeStage) || c.routeStage.equals(stage.code));
	}

	@Override
	public List<PpcDoc> getPpcDocs(RouteStage stageFilter) throws QueryException {
		fetchBusinessPartners();
		fetchAllItems();
		fetchRouteStages();
		fetchResourceGroups();
		fetchResources();
		fetchPpcAttrConfig();
		// Released orders sorted by descending priority, then by start or due date depending on
		// the option ppcSortByStartDate, then by id and line order, so each document's lines
		// arrive together.
		return query("select * from cw40_ppcDocs where worDocStatus = 'R' order by worDocPriority desc, " + (opts.ppcSortByStartDate ? "worDocStartDate" : "worDocDueDate") + ", worDocId, worLineOrder",
				null, r -> cons.makePpcDocs(stageFilter, r));
	}

	@Override
	public AsyncHandle<PpcDoc> getPpcDoc(int docId, RouteStage stageFilter, ResultHandler<PpcDoc> onResult, ExceptionHandler onError) {
		return query("select * from cw40_ppcDocs where worDocId = ? order by worLineOrder",
				params(docId), r -> {
					List<PpcDoc> docs = cons.makePpcDocs(stageFilter, r);
					return docs.isEmpty() ? null : docs.get(0);
				}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<PpcLine>> getPpcLines(int docId, ResultHandler<List<PpcLine>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_ppcDocs where worDocId = ? order by worLineOrder",
				params(docId), r -> {
					List<PpcDoc> docs = cons.makePpcDocs(null, r);
					return docs.isEmpty() ? null : docs.get(0).lines;
				}, onResult, onError);
	}

	@Override
	public AsyncHandle<List<IttLine>> getIttLines(String bundleCode, ResultHandler<List<IttLine>> onResult, ExceptionHandler onError) {
		return query("select * from cw40_ittLines where itemCode = ?", params(bundleCode), r -> makeObjectList(r, cons::makeIttLine), onResult, onError);
	}

	@Override
	public AsyncHandle<List<StatusUpdate>> getPpcStatusUpdates(PpcTask task, ResultHandler<List<StatusUpdate>> onResult, ExceptionHandler onError) {
		if (prof == Profile.IZW) {
			return query("select * from cw40_ppcStatusUpdates\n" +
					"where worDocId = ?\n" +
					"  and worDocLine = ?\n" +
					"order by code",
					params(task.docId, task.resourceLine.lineId),
					r -> makeObjectList(r, cons::makePpcStatusUpdate), onResult, onError);
		}
		// A task without a stage is matched with an empty route stage code.
		String routeStageCode = task.stage == null ? "" : task.stage.code;
		return query("select * from cw40_ppcStatusUpdates where worDocId = ? and " +
						"      routeStageCode = ? and " +
						"      resourceCode = ? order by code",
				params(task.docId, routeStageCode, task.resource.code), r -> makeObjectList(r, cons::makePpcStatusUpdate), onResult, onError);
	}

	@Override
	public AsyncHandle<StatusUpdate> getPpcUserStatus(String userInfo, ResultHandler<StatusUpdate> onResult, ExceptionHandler onError) {
		return query("select top 1 * from cw40_ppcStatusUpdates where userInfo = ? order by code desc", params(userInfo), r -> makeObjectOrNull(r, cons::makePpcStatusUpdate), onResult, onError);
	}

	@Override
	public List<StatusUpdate> getPpcStatusUpdates(String resourceGroupName) throws IOException {
		return query("select top 1000 * from cw40_ppcStatusUpdates where resourceGroupName = ? order by code desc", params(resourceGroupName), r -> makeObjectList(r, cons::makePpcStatusUpdate));
	}

	/**
	 * Turns arguments into the Object[] that the query helpers bind. Primitive arguments are
	 * boxed, and the array Java builds for the varargs is returned as it is.
	 */
	private static Object[] params(Object... params) {
		return params;
	}

	@Override
	public B1Cache getCache() {
		return cache;
	}
}
