/*
 * Keeps a set of named SQL queries registered on the server through SlInputClient, runs them with
 * parameters, and turns the returned rows into stock, batch, serial and bin-location models.
 * initialize creates or updates every query text by code, and each getter then runs one of those
 * codes through executeQuery, which builds a "SQLQueries('code')/List" path with quoted or numeric
 * parameters. Rows are mapped by private make methods that look up items, warehouses and locations
 * in the shared SlCache. The getters rely on their codes already existing on the server, so
 * initialize has to have run against that server first.
 */
package de.cyletix.wms.io.sl;

import de.cyletix.wms.io.sl.models.base.ListResponse;
import de.cyletix.wms.io.sl.models.base.SlResponseBody;
import de.cyletix.wms.io.sl.models.base.SlSqlQuery;
import de.cyletix.wms.io.sl.util.ErrorResponseException;
import de.cyletix.wms.io.sl.util.SqlRow;
import de.cyletix.wms.io.sl.util.SqlRows;
import de.cyletix.wms.models.base.Batch;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.Item;
import de.cyletix.wms.models.base.ItemStock;
import de.cyletix.wms.models.base.Location;
import de.cyletix.wms.models.base.LocationStock;
import de.cyletix.wms.models.base.Serial;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.base.WarehouseStock;
import de.cyletix.wms.util.Fn;
import de.cyletix.wms.util.Util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every public-facing method is package-private, so only code in this package calls into it; each
 * call is one or more requests through the shared client.
 */
@SuppressWarnings({"ConstantConditions", "unused"})
class SlSqlQueryClient {
	// SimpleDateFormat is not thread-safe, so this shared instance is only used inside a
	// synchronized block in parseDateOrNull.
	private static final DateFormat QueryDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

	// Sends every request; getItem is also used to resolve items for batch and serial rows.
	private final SlInputClient client;
	// Lookups of items, warehouses and locations by code or id; rows whose keys are missing from
	// it give null references or are dropped.
	private final SlCache cache;

	SlSqlQueryClient(SlInputClient client, SlCache cache) {
		this.client = client;
		this.cache = cache;
	}

	// Lists the stored queries on each call and updates the one with a matching SqlCode, or
	// creates a new one, so running it again with the same code replaces the text and adds no
	// duplicate.
	private void postOrPatchQuery(String sqlCode, String sqlText) throws IOException {
		//check if the code exists.
		List<SlSqlQuery> list = client.get(() -> "SQLQueries", QueriesResponse.class, x -> x.value);

		// SqlCode is compared with equals on the argument, so an entry whose SqlCode is null never
		// matches.
		SlSqlQuery existing = Fn.find(list, x -> {
			return sqlCode.equals(x.SqlCode);
		});

		if (existing != null) {
			existing.SqlText = sqlText;
			// The fetched object is sent back whole, with only SqlText replaced, so its other
			// fields keep their server values.
			client.patchRequest("SQLQueries('" + sqlCode + "')", existing, false);

		} else {
			SlSqlQuery query = new SlSqlQuery();
			query.SqlCode = sqlCode;
			query.SqlText = sqlText;

			// The response callback only checks the status and returns null, since creating a
			// query yields nothing that is used afterwards.
			client.post("SQLQueries", query, null, r -> {
				client.checkStatus(r);
				return null;
			});
		}
	}

	// Each code registered here is one that a getter below or canExecuteQueries runs, so renaming
	// a code means changing both places; every call makes its own list request before the update
	// or create.
	void initialize() throws IOException {
		//Create or update all the SQL queries used here.
		postOrPatchQuery("cwms_test", "select top 10 itemCode from oitm");

		// Returns OnHand, IsCommited and OnOrder per item for one warehouse; the join to [OITM] is
		// there only for the validFor filter.
		postOrPatchQuery("cwms_oitw_byWarehouse",
            "select" +
            " w.[ItemCode]" +
            ", w.[OnHand]" +
            ", w.[IsCommited]" +
            ", w.[OnOrder]" +
            " from [OITW] w" +
            " join [OITM] i on i.[ItemCode] = w.[ItemCode]" +
            " where w.[WhsCode] = :warehouseCode" +

			//not frozen
			"   and w.[Locked] != 'Y'" +

			//only items marked as valid
			"   and i.[validFor] = 'Y'" +

			" order by w.[ItemCode]"
		);

		// One row per item in the bin whose id equals :locationId; only ItemCode and OnHandQty are
		// read back.
		postOrPatchQuery("cwms_oibq_byLocation",
            "select [ItemCode], [OnHandQty] from [OIBQ]" +
            " where :locationId = [BinAbs]" +
            " order by [ItemCode]"
		);

		// DftBinAbs is selected so getWarehouseStock can attach the default location of each
		// warehouse.
		postOrPatchQuery("cwms_oitw_byItem",
            "select" +
            " [WhsCode]" +
            ", [DftBinAbs]" +
            ", [OnHand]" +
            ", [IsCommited]" +
            ", [OnOrder]" +
            " from [OITW]" +
            " where [ItemCode] = :itemCode" +

			//not frozen
			"   and [Locked] != 'Y'" +

			" order by [WhsCode]"
		);

		// Selects WhsCode from the quantity table, so makeBatchStock can resolve a warehouse for
		// each row when none is passed in.
		postOrPatchQuery("cwms_obtq_byItem",
            "select" +
            " b.[AbsEntry]" +
            ", b.[SysNumber]" +
            ", b.[DistNumber]" +
            ", q.[WhsCode]" +
            ", b.[Status]" +
            ", b.[MnfDate]" +
            ", b.[ExpDate]" +
            ", b.[MnfSerial]" +
            ", b.[LotNumber]" +
            ", b.[Notes]" +
            ", q.[Quantity]" +
            ", q.[CommitQty]" +
            " from [OBTQ] q" +
            " join [OBTN] b on b.[AbsEntry] = q.[MdAbsEntry]" +
            " where q.[ItemCode] = :itemCode" +

			//batch quantity > 0
			"   and q.[Quantity] > 0" +

			" order by b.[DistNumber]"
		);

		// Same columns as cwms_obtq_byItem, narrowed to one warehouse by :warehouseCode.
		postOrPatchQuery("cwms_obtq_byWarehouse",
            "select" +
            " b.[AbsEntry]" +
            ", b.[SysNumber]" +
            ", b.[DistNumber]" +
            ", b.[Status]" +
            ", b.[MnfDate]" +
            ", b.[ExpDate]" +
            ", b.[MnfSerial]" +
            ", b.[LotNumber]" +
            ", b.[Notes]" +
            ", q.[WhsCode]" +
            ", q.[Quantity]" +
            ", q.[CommitQty]" +
            " from [OBTQ] q" +
            " join [OBTN] b on b.[AbsEntry] = q.[MdAbsEntry]" +
            " where q.[ItemCode] = :itemCode" +
            "   and q.[WhsCode] = :warehouseCode" +

			//batch quantity > 0
			"   and q.[Quantity] > 0" +

			" order by b.[DistNumber]"
		);

		// Selects no WhsCode column, so getBatchStock passes its warehouse argument to
		// makeBatchStock directly.
		postOrPatchQuery("cwms_obtq_byBatch",
            "select" +
            " b.[AbsEntry]" +
            ", b.[SysNumber]" +
            ", b.[DistNumber]" +
            ", b.[Status]" +
            ", b.[MnfDate]" +
            ", b.[ExpDate]" +
            ", b.[MnfSerial]" +
            ", b.[LotNumber]" +
            ", b.[Notes]" +
            ", q.[Quantity]" +
            ", q.[CommitQty]" +
            " from [OBTQ] q" +
            " join [OBTN] b on b.[AbsEntry] = q.[MdAbsEntry]" +
            " where q.[ItemCode] = :itemCode" +
            "   and b.[DistNumber] = :batchNumber" +
            "   and q.[WhsCode] = :warehouseCode" +

			//batch quantity > 0
			"   and q.[Quantity] > 0"
		);

		// [OnHandQty] is aliased to [Quantity] and a fixed 0 stands in for [CommitQty], so
		// makeBatchStock reads the same column names as for the [OBTQ] queries.
		postOrPatchQuery("cwms_obbq_byLocation",
			"select" +
			" b.[AbsEntry]" +
			", b.[SysNumber]" +
			", b.[DistNumber]" +
			", b.[Status]" +
			", b.[MnfDate]" +
			", b.[ExpDate]" +
			", b.[MnfSerial]" +
			", b.[LotNumber]" +
			", b.[Notes]" +
			", q.[OnHandQty] as [Quantity]" +

			//[OBBQ] has no commit qty.
			", 0 as [CommitQty]" +
			" from [OBBQ] q" +
			" join [OBTN] b on b.[AbsEntry] = q.[SnBMDAbs]" +
			" where q.[ItemCode] = :itemCode" +
			"   and q.[BinAbs] = :locationId" +

			//only show positive quantity.
			"   and q.[OnHandQty] > 0" +

			" order by b.[DistNumber]"
		);

		// The left join adds the bin holding the serial with OnHandQty 1; a serial with no such
		// bin row still comes back, with no bin value.
		postOrPatchQuery("cwms_osrq_byItem",
            "select" +
            " s.[AbsEntry]" +
            ", s.[SysNumber]" +
            ", s.[DistNumber]" +
            ", sq.[WhsCode]" +
            ", s.[MnfSerial]" +
            ", s.[LotNumber]" +
            ", s.[Notes]" +
            ", sq.[Quantity]" +
            ", sq.[CommitQty]" +
            ", bq.[BinAbs]" +
            " from [OSRQ] sq" +
            " join [OSRN] s on s.[AbsEntry] = sq.[MdAbsEntry]" +
            " left join [OSBQ] bq on bq.[SnBMDAbs] = sq.[MdAbsEntry]" +
            "                    and bq.[OnHandQty] = 1" +
            " where sq.[ItemCode] = :itemCode" +

			//positive quantity only.
			"   and sq.[Quantity] > 0" +
			" order by s.[DistNumber]"
		);

		// Same shape as cwms_osrq_byItem, narrowed to one warehouse by :warehouseCode.
		postOrPatchQuery("cwms_osrq_byItemAndWarehouse",
            "select" +
            " s.[AbsEntry]" +
            ", s.[SysNumber]" +
            ", s.[DistNumber]" +
            ", sq.[WhsCode]" +
            ", s.[MnfSerial]" +
            ", s.[LotNumber]" +
            ", s.[Notes]" +
            ", sq.[Quantity]" +
            ", sq.[CommitQty]" +
            ", bq.[BinAbs]" +
            " from [OSRQ] sq" +
            " join [OSRN] s on s.[AbsEntry] = sq.[MdAbsEntry]" +
            " left join [OSBQ] bq on bq.[SnBMDAbs] = sq.[MdAbsEntry]" +
            "                    and bq.[OnHandQty] = 1" +
            " where sq.[ItemCode] = :itemCode" +
            "   and sq.[WhsCode] = :warehouseCode" +

			//positive quantity only.
			"   and sq.[Quantity] > 0" +
			" order by s.[DistNumber]"
		);

		// The descending AbsEntry order is what getSerial relies on when it takes only the first
		// row.
		postOrPatchQuery("cwms_osrq_byItemAndSerial",
			"select" +
			" s.[AbsEntry]" +
			", s.[SysNumber]" +
			", s.[DistNumber]" +
			", sq.[WhsCode]" +
			", s.[MnfSerial]" +
			", s.[LotNumber]" +
			", s.[Notes]" +
			", sq.[Quantity]" +
			", sq.[CommitQty]" +
			", bq.[BinAbs]" +
			" from [OSRQ] sq" +
			" join [OSRN] s on s.[AbsEntry] = sq.[MdAbsEntry]" +
			" left join [OSBQ] bq on bq.[SnBMDAbs] = sq.[MdAbsEntry]" +
			"                    and bq.[OnHandQty] = 1" +
			" where sq.[ItemCode] = :itemCode" +
			"   and s.[DistNumber] = :serialNumber" +

			//positive quantity only.
			"   and sq.[Quantity] > 0" +

			//giving priority to the more recently created serial (if there are several).
			" order by s.[AbsEntry] desc"
		);

		// Not filtered by item, so ItemCode is selected and getGlobalSerial resolves the item from
		// the row itself.
		postOrPatchQuery("cwms_osrq_bySerial",
			"select" +
			" sq.[ItemCode]" +
			", s.[AbsEntry]" +
			", s.[SysNumber]" +
			", s.[DistNumber]" +
			", sq.[WhsCode]" +
			", s.[MnfSerial]" +
			", s.[LotNumber]" +
			", s.[Notes]" +
			", sq.[Quantity]" +
			", sq.[CommitQty]" +
			", bq.[BinAbs]" +
			" from [OSRQ] sq" +
			" join [OSRN] s on s.[AbsEntry] = sq.[MdAbsEntry]" +
			" left join [OSBQ] bq on bq.[SnBMDAbs] = sq.[MdAbsEntry]" +
			"                    and bq.[OnHandQty] = 1" +
			" where s.[DistNumber] = :serialNumber" +

			//giving priority to the more recently created serial (if there are several).
			" order by s.[AbsEntry] desc"
		);

		// Starts from [OBIN] with a left join, so every bin appears, and bins holding none of the
		// item come back with no OnHandQty.
		postOrPatchQuery("cwms_oibq_byItem",
			"select" +
			" l.[AbsEntry]" +
			", q.[OnHandQty]" +
			" from [OBIN] l" +
			" left join [OIBQ] q on q.[BinAbs] = l.[AbsEntry]" +
			"                   and q.[ItemCode] = :itemCode" +

			" order by l.[AltSortCod], l.[BinCode]"
		);

		// Same as cwms_oibq_byItem but limited to bins of one warehouse; the item filter stays in
		// the join so empty bins are kept.
		postOrPatchQuery("cwms_oibq_byItemAndWarehouse",
			"select" +
			" l.[AbsEntry]" +
			", q.[OnHandQty]" +
			" from [OBIN] l" +
			" left join [OIBQ] q on q.[BinAbs] = l.[AbsEntry]" +
			"                   and q.[ItemCode] = :itemCode" +

			" where l.[WhsCode] = :warehouseCode" +
			" order by l.[AltSortCod], l.[BinCode]"
		);

		// [BinAbs] is aliased to [AbsEntry] so makeLocationStock can read the location id under
		// the same column name as the [OBIN] queries.
		postOrPatchQuery("cwms_oibq_byItemAndLocation",
			"select" +
			" q.[BinAbs] as [AbsEntry]" +
			", q.[OnHandQty]" +
			" from [OIBQ] q" +
			" where q.[ItemCode] = :itemCode" +
			"   and q.[BinAbs] = :locationId" +
			"   and q.[Freezed] != 'Y'" +
			"   and q.[OnHandQty] > 0"
		);

		// Joins [OBIN] only to sort the bins by AltSortCod and then BinCode; only bins holding a
		// positive quantity of the batch are returned.
		postOrPatchQuery("cwms_obbq_byBatch",
			"select" +
			" l.[AbsEntry]" +
			", q.[OnHandQty]" +
			" from [OBBQ] q" +
			" join [OBTN] b on b.[AbsEntry] = q.[SnBMDAbs]" +
			" join [OBIN] l on l.[AbsEntry] = q.[BinAbs]" +
			" where q.[ItemCode] = :itemCode" +
			"   and b.[DistNumber] = :batchNumber" +

			//[OBBQ] has no freeze flags.
			"   and q.[OnHandQty] > 0" +

			" order by l.[AltSortCod], l.[BinCode]"
		);

		postOrPatchQuery("cwms_obbq_byBatchAndWarehouse",
			"select" +
			" l.[AbsEntry]" +
			", q.[OnHandQty]" +
			" from [OBBQ] q" +
			" join [OBTN] b on b.[AbsEntry] = q.[SnBMDAbs]" +
			" join [OBIN] l on l.[AbsEntry] = q.[BinAbs]" +
			" where q.[ItemCode] = :itemCode" +
			"   and b.[DistNumber] = :batchNumber" +

			//[OBBQ] has WhsCode field.
			"   and q.[WhsCode] = :warehouseCode" +

			//[OBBQ] has no freeze flags.
			"   and q.[OnHandQty] > 0" +

			" order by l.[AltSortCod], l.[BinCode]"
		);

		// Like cwms_oibq_byItemAndLocation, the bin id is aliased to [AbsEntry] for
		// makeLocationStock.
		postOrPatchQuery("cwms_obbq_byBatchAndLocation",
			"select" +
			" q.[BinAbs] as [AbsEntry]" +
			", q.[OnHandQty]" +
			" from [OBBQ] q" +
			" join [OBTN] b on b.[AbsEntry] = q.[SnBMDAbs]" +
			" where q.[ItemCode] = :itemCode" +
			"   and b.[DistNumber] = :batchNumber" +

			//[OBBQ] has BinAbs field.
			"   and q.[BinAbs] = :locationId" +

			//[OBBQ] has no freeze flags.
			"   and q.[OnHandQty] > 0"
		);
	}

	// Parses the query columns in the eight-digit year, month, day form; a null input or text that
	// does not parse gives null instead of an exception.
	private Date parseDateOrNull(String s) {
		if (s == null) return null;
		try {
			synchronized (QueryDateFormat) {
				return QueryDateFormat.parse(s);
			}
		} catch (ParseException e) {
			return null;
		}
	}

	// Each trailing array is one {name, value} pair; for example code "cwms_obtq_byWarehouse" with
	// {"itemCode", "A'1"} and {"warehouseCode", "01"} builds
	// SQLQueries('cwms_obtq_byWarehouse')/List?itemCode='A''1'&warehouseCode='01'.
	private SqlRows executeQuery(String code, Object[]... paramsCodeValue) throws IOException {
		//params are passed in the query string as name=value pairs
		StringBuilder url = new StringBuilder();
		url.append("SQLQueries('" + code + "')/List");

		// A null varargs array, as passed by canExecuteQueries, leaves the path without a query
		// string.
		if (paramsCodeValue != null) {
			for (int i = 0; i < paramsCodeValue.length; i++) {
				Object[] arg = paramsCodeValue[i];
				String k = (String) arg[0];
				Object v = arg[1];

				// The first pair opens the query string with '?' and every later pair is joined
				// with '&'.
				url.append(i == 0 ? '?' : '&');
				appendParam(url, k, v);
			}
		}

		// The response body's value field holds the rows; the url is passed as a supplier, so the
		// string is built when the client asks for it.
		return client.get(url::toString, SqlQueryResponse.class, x -> x.value);
	}

	// Only String and Number values are accepted; any other type throws IllegalArgumentException
	// naming the class, the parameter and the value.
	private void appendParam(StringBuilder url, String k, Object v) {
		url.append(k);
		url.append('=');

		if (v instanceof String) {
			//quotes are doubled inside the string literal
			url.append("'");
			// Doubling each quote keeps the value inside its literal: O'Neil is sent as 'O''Neil'.
			url.append(((String) v).replace("'", "''"));
			url.append("'");

		} else if (v instanceof Number) {
			//todo – FormatNumber
			url.append(v);

		} else {
			// The message is formatted with Locale.ROOT so its text does not change with the
			// default locale.
			String className = v.getClass().getName();
			throw new IllegalArgumentException(String.format(Locale.ROOT, "Invalid type (%s) for SL SQL Query param '%s': %s", className, k, v));
		}
	}

	// Runs the trivial cwms_test query; an error response means false, while other IOExceptions
	// still propagate to the caller.
	boolean canExecuteQueries() throws IOException {
		try {
			executeQuery("cwms_test", (Object[][]) null);
			return true;
		} catch (ErrorResponseException ignored) {
			return false;
		}
	}

	// Rows whose ItemCode has no entry in cache.itemMap map to null instead of an ItemStock, so
	// items unknown to the cache do not become stock entries.
	List<ItemStock> getItemStock(Warehouse warehouse) throws IOException {
		SqlRows r = executeQuery("cwms_oitw_byWarehouse", new Object[]{"warehouseCode", warehouse.code});

		return Fn.mapAndFilter(r, x -> {

			String code = x.getString("ItemCode");
			double onHand = x.getDouble("OnHand");
			double isCommitted = x.getDouble("IsCommited");
			double onOrder = x.getDouble("OnOrder");

			Item item = cache.itemMap.get(code);
			if (item == null) {
				return null;
			} else {
				return new ItemStock(item, onHand, isCommitted, onOrder);
			}
		});
	}

	// Bin quantities carry no committed or ordered figures, so both are set to 0 in each
	// ItemStock.
	List<ItemStock> getItemStock(Location location) throws IOException {
		SqlRows r = executeQuery("cwms_oibq_byLocation", new Object[]{"locationId", location.id});

		return Fn.mapAndFilter(r, x -> {

			String code = x.getString("ItemCode");
			double onHandQty = x.getDouble("OnHandQty");

			Item item = cache.itemMap.get(code);
			if (item == null) {
				return null;
			} else {
				return new ItemStock(item, onHandQty, 0, 0);
			}
		});
	}

	// The list is sized to the row count as an upper bound, because rows for warehouses missing
	// from the cache or not active are skipped.
	List<WarehouseStock> getWarehouseStock(String itemCode) throws IOException {
		SqlRows r = executeQuery("cwms_oitw_byItem", new Object[]{"itemCode", itemCode});
		List<WarehouseStock> out = new ArrayList<>(r.size());

		for (SqlRow x : r) {
			String code = x.getString("WhsCode");
			Warehouse warehouse = cache.getWarehouse(code);
			if (warehouse == null || !warehouse.active) continue;

			// DftBinAbs is looked up in cache.locationsById, so a bin id that is not cached gives
			// a null location in the WarehouseStock.
			Location location = cache.locationsById.get(x.getInt("DftBinAbs"));
			double onHand = x.getDouble("OnHand");
			double isCommitted = x.getDouble("IsCommited");
			double onOrder = x.getDouble("OnOrder");

			out.add(new WarehouseStock(warehouse, location, onHand, isCommitted, onOrder));			
		}
		return out;
	}

	// The item is fetched once and shared by every BatchStock; passing a null warehouse lets
	// makeBatchStock resolve it from each row's WhsCode.
	List<BatchStock> getBatchStock(String itemCode) throws IOException {
		SqlRows r = executeQuery("cwms_obtq_byItem", new Object[]{"itemCode", itemCode});
		Item item = client.getItem(itemCode);
		return Fn.map(r, x -> makeBatchStock(item, null, x));
	}

	List<BatchStock> getBatchStock(String itemCode, Warehouse warehouse) throws IOException {
		SqlRows r = executeQuery("cwms_obtq_byWarehouse", new Object[]{"itemCode", itemCode}, new Object[]{"warehouseCode", warehouse.code});
		Item item = client.getItem(itemCode);
		return Fn.map(r, x -> makeBatchStock(item, null, x));
	}

	// Returns only the first matching row, or null when no batch of that number has positive
	// quantity in the warehouse.
	BatchStock getBatchStock(String itemCode, String batchNumber, Warehouse warehouse) throws IOException {
		SqlRows r = executeQuery("cwms_obtq_byBatch", new Object[]{"itemCode", itemCode}, new Object[]{"batchNumber", batchNumber}, new Object[]{"warehouseCode", warehouse.code});
		if (r.isEmpty()) return null;
		// The warehouse argument is used as is, since cwms_obtq_byBatch selects no WhsCode column.
		return makeBatchStock(client.getItem(itemCode), warehouse, r.get(0));
	}

	// cwms_obbq_byLocation selects no WhsCode and the warehouse passed is null, so the batches
	// built here take whatever warehouse the row's WhsCode lookup gives.
	List<BatchStock> getBatchStock(String itemCode, Location location) throws IOException {
		SqlRows r = executeQuery("cwms_obbq_byLocation", new Object[]{"itemCode", itemCode}, new Object[]{"locationId", location.id});
		Item item = client.getItem(itemCode);
		return Fn.map(r, x -> makeBatchStock(item, null, x));
	}

	// Builds both the Batch description and its stock from one row, and the same resolved
	// warehouse goes into both.
	private BatchStock makeBatchStock(Item item, Warehouse warehouse, SqlRow x) {
		int abs = x.getInt("AbsEntry");
		int sn = x.getInt("SysNumber");
		String m = x.getString("DistNumber");
		String warehouseCode = x.getString("WhsCode");
		Batch.Status status = batchStatus(x.getString("Status"));
		Date manufacturingDate = parseDateOrNull(x.getString("MnfDate"));
		Date expirationDate = parseDateOrNull(x.getString("ExpDate"));
		String mnfSerial = x.getString("MnfSerial");
		String lotNumber = x.getString("LotNumber");
		String notes = x.getString("Notes");
		double quantity = x.getDouble("Quantity");
		double committed = x.getDouble("CommitQty");

		// A caller-supplied warehouse wins over the row's WhsCode; the cache is only consulted
		// when none was given.
		if (warehouse == null && warehouseCode != null) {
			warehouse = cache.getWarehouse(warehouseCode);
		}

		Batch info = new Batch(abs, sn, m, item, warehouse, status, manufacturingDate, expirationDate, mnfSerial, lotNumber, notes);

		return new BatchStock(info, warehouse, quantity, committed);
	}

	// Maps the stored status codes: null or "0" to Released, "1" to NotAccessible, "2" to Locked.
	private static Batch.Status batchStatus(String x) {
		if (x == null) return Batch.Status.Released;

		switch (x) {
			case "0": return Batch.Status.Released;
			case "2": return Batch.Status.Locked;
			case "1": return Batch.Status.NotAccessible;
			// An unknown code is passed to Util.error and then treated as Locked, so an
			// unrecognized batch is never reported as Released.
			default:
				Util.error("Unrecognized batch status: " + x);
				return Batch.Status.Locked;
		}
	}

	// All serials of the item with positive quantity in any warehouse, ordered by DistNumber; the
	// item is fetched once for the whole list.
	List<Serial> getSerials(String itemCode) throws IOException {
		SqlRows r = executeQuery("cwms_osrq_byItem", new Object[]{"itemCode", itemCode});
		Item item = client.getItem(itemCode);
		return Fn.map(r, x -> makeSerial(item, x));
	}

	List<Serial> getSerials(String itemCode, Warehouse warehouse) throws IOException {
		SqlRows r = executeQuery("cwms_osrq_byItemAndWarehouse", new Object[]{"itemCode", itemCode}, new Object[]{"warehouseCode", warehouse.code});
		Item item = client.getItem(itemCode);
		return Fn.map(r, x -> makeSerial(item, x));
	}

	// The query is checked for rows before the item is fetched, so a serial number that is not
	// found costs no item request.
	Serial getSerial(String itemCode, String serialNumber) throws IOException {
		SqlRows r = executeQuery("cwms_osrq_byItemAndSerial", new Object[]{"itemCode", itemCode}, new Object[]{"serialNumber", serialNumber});

		if (r.isEmpty()) {
			return null;
		}

		Item item = client.getItem(itemCode);

		// Rows are ordered by AbsEntry descending, so the first row is the serial with the highest
		// AbsEntry when the number appears more than once.
		return makeSerial(item, r.get(0));
	}

	// Looks a serial up by number alone and takes the item from the first row's ItemCode, so the
	// result can belong to any item.
	Serial getGlobalSerial(String serialNumber) throws IOException {
		SqlRows r = executeQuery("cwms_osrq_bySerial", new Object[]{"serialNumber", serialNumber});

		if (r.isEmpty()) {
			return null;
		}

		SqlRow row = r.get(0);
		String itemCode = row.getString("ItemCode");
		Item item = client.getItem(itemCode);
		return makeSerial(item, row);
	}

	// Warehouse and location are resolved from the row through the cache and may be null when
	// their codes are not cached.
	private Serial makeSerial(Item item, SqlRow x) {
		int abs = x.getInt("AbsEntry");
		int sn = x.getInt("SysNumber");
		String m = x.getString("DistNumber");
		String mnfSerial = x.getString("MnfSerial");
		String lotNumber = x.getString("LotNumber");
		String notes = x.getString("Notes");
		String warehouseCode = x.getString("WhsCode");
		int binAbs = x.getInt("BinAbs");
		double quantity = x.getDouble("Quantity");
		double committed = x.getDouble("CommitQty");

		Warehouse warehouse = cache.getWarehouse(warehouseCode);
		Location location = cache.locationsById.get(binAbs);

		// The two flags are exact comparisons with 1: Quantity 1.0 gives true, while 0.0 or any
		// other amount gives false, and CommitQty is tested the same way.
		return new Serial(abs, sn, m, mnfSerial, lotNumber, notes, item, warehouse, location, quantity == 1, committed == 1);
	}

	// Rows come from the [OBIN] left join, so the list holds every bin, including ones where the
	// item has no recorded quantity.
	List<LocationStock> getLocationStock(String itemCode) throws IOException {
		SqlRows r = executeQuery("cwms_oibq_byItem", new Object[]{"itemCode", itemCode});
		return Fn.map(r, this::makeLocationStock);
	}

	List<LocationStock> getLocationStockInWarehouse(String itemCode, Warehouse warehouse) throws IOException {
		SqlRows r = executeQuery("cwms_oibq_byItemAndWarehouse", new Object[]{"itemCode", itemCode}, new Object[]{"warehouseCode", warehouse.code});
		return Fn.map(r, this::makeLocationStock);
	}

	// Returns null when the item has no positive, unfrozen quantity in that bin.
	LocationStock getLocationStock(String itemCode, Location location) throws IOException {
		SqlRows r = executeQuery("cwms_oibq_byItemAndLocation", new Object[]{"itemCode", itemCode}, new Object[]{"locationId", location.id});
		return r.isEmpty() ? null : makeLocationStock(r.get(0));
	}

	List<LocationStock> getBatchLocationStock(String itemCode, String batchNumber) throws IOException {
		SqlRows r = executeQuery("cwms_obbq_byBatch", new Object[]{"itemCode", itemCode}, new Object[]{"batchNumber", batchNumber});
		return Fn.map(r, this::makeLocationStock);
	}

	List<LocationStock> getBatchLocationStock(String itemCode, String batchNumber, Warehouse warehouse) throws IOException {
		SqlRows r = executeQuery("cwms_obbq_byBatchAndWarehouse", new Object[]{"itemCode", itemCode}, new Object[]{"batchNumber", batchNumber}, new Object[]{"warehouseCode", warehouse.code});
		return Fn.map(r, this::makeLocationStock);
	}

	LocationStock getBatchLocationStock(String itemCode, String batchNumber, Location location) throws IOException {
		SqlRows r = executeQuery("cwms_obbq_byBatchAndLocation", new Object[]{"itemCode", itemCode}, new Object[]{"batchNumber", batchNumber}, new Object[]{"locationId", location.id});
		return r.isEmpty() ? null : makeLocationStock(r.get(0));
	}

	// Every location query exposes the bin id as AbsEntry and the amount as OnHandQty, which lets
	// this single mapper serve all of them.
	private LocationStock makeLocationStock(SqlRow x) {
		int abs = x.getInt("AbsEntry");
		double quantity = x.getDouble("OnHandQty");

		// A bin id missing from cache.locationsById yields a LocationStock whose location is null.
		return new LocationStock(cache.locationsById.get(abs), quantity);
	}

	// Gives the client a concrete type to read the stored query list into, since a generic
	// ListResponse type cannot be named as a class literal.
	private static class QueriesResponse extends ListResponse<SlSqlQuery> {	}

	// Holds the rows returned by a "/List" request in its value field, which executeQuery hands
	// back.
	private static class SqlQueryResponse extends SlResponseBody {
		public SqlRows value;
	}
}
