/*
 * Part of the Service Layer stand-in (see ServiceLayer): reads and writes the entities of
 * Entities in one company database on MariaDB. A posted document gets the next DocEntry and
 * DocNum of its table; its lines copy item, warehouse and unit from their base line, whose open
 * quantity they reduce (a production order counts issued and completed quantities instead);
 * batches, serials and bins of a line are logged in OITL/ITL1/OBTL, new batches and serials of a
 * receipt go to OBTN/OSRN, and issues, receipts and transfers change the stock in OITW, OBTQ,
 * OSRQ, OIBQ, OBBQ and OSBQ.
 */
package stubs.servicelayer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import stubs.servicelayer.Entities.Child;
import stubs.servicelayer.Entities.Entity;
import stubs.servicelayer.Entities.Field;
import stubs.servicelayer.Entities.Kind;

public final class Store implements AutoCloseable
{
	private static final int BATCH = 10000044, SERIAL = 10000045;
	/** Columns of each table by database, found on first use; an empty set: no such table. */
	private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();

	final Connection con;
	private final String db;

	public Store(Connection con, String db)
	{
		this.con = con;
		this.db = db;
	}

	@Override
	public void close() throws SQLException
	{
		con.close();
	}

	// ---------------------------------------------------------------- plain SQL

	List<Map<String, Object>> rows(String sql, List<?> params) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < params.size(); i++)
				ps.setObject(i + 1, params.get(i));
			List<Map<String, Object>> rows = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next())
				{
					Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					for (int i = 1; i <= meta.getColumnCount(); i++)
						row.put(meta.getColumnLabel(i), rs.getObject(i));
					rows.add(row);
				}
			}
			return rows;
		}
	}

	Map<String, Object> row(String sql, Object... params) throws SQLException
	{
		List<Map<String, Object>> rows = rows(sql, Arrays.asList(params));
		return rows.isEmpty() ? null : rows.get(0);
	}

	int update(String sql, Object... params) throws SQLException
	{
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}

	Set<String> columns(String table) throws SQLException
	{
		Set<String> cols = COLUMNS.get(db + "." + table);
		if (cols == null)
		{
			cols = new HashSet<>();
			try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(
					"select lower(COLUMN_NAME) from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = database() and TABLE_NAME = '" + table.replace("'", "''") + "'"))
			{
				while (rs.next())
					cols.add(rs.getString(1));
			}
			COLUMNS.put(db + "." + table, cols);
		}
		return cols;
	}

	boolean has(String table, String column) throws SQLException
	{
		return columns(table).contains(column.toLowerCase());
	}

	/** Inserts the values whose column the table has. */
	void insert(String table, Map<String, Object> values) throws SQLException
	{
		List<String> cols = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, Object> v : values.entrySet())
			if (has(table, v.getKey()))
			{
				cols.add(q(v.getKey()));
				params.add(v.getValue());
			}
		update("insert into " + q(table) + " (" + String.join(", ", cols) + ") values (" + "?, ".repeat(cols.size()).replaceAll(", $", "") + ")", params.toArray());
	}

	/** Updates the values whose column the table has in the rows where all of the keys match. */
	void update(String table, Map<String, Object> values, Map<String, Object> keys) throws SQLException
	{
		List<String> sets = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, Object> v : values.entrySet())
			if (has(table, v.getKey()) && !keys.containsKey(v.getKey()))
			{
				sets.add(q(v.getKey()) + " = ?");
				params.add(v.getValue());
			}
		if (sets.isEmpty())
			return;
		params.addAll(keys.values());
		update("update " + q(table) + " set " + String.join(", ", sets) + " where " + where(keys.keySet(), ""), params.toArray());
	}

	/** Adds delta to a number column of the row with the keys, or inserts the row (its AbsEntry next). */
	void add(String table, String column, double delta, Map<String, Object> keys, Map<String, Object> extra) throws SQLException
	{
		if (columns(table).isEmpty() || delta == 0)
			return;
		List<Object> params = new ArrayList<>(List.of(delta));
		params.addAll(keys.values());
		if (update("update " + q(table) + " set " + q(column) + " = " + q(column) + " + ? where " + where(keys.keySet(), ""), params.toArray()) == 0)
		{
			Map<String, Object> values = new LinkedHashMap<>(keys);
			values.putAll(extra);
			if (has(table, "AbsEntry"))
				values.put("AbsEntry", next(table, "AbsEntry", Map.of()));
			values.put(column, delta);
			insert(table, values);
		}
	}

	int next(String table, String column, Map<String, Object> keys) throws SQLException
	{
		Map<String, Object> r = row("select coalesce(max(" + q(column) + "), 0) + 1 as N from " + q(table)
				+ (keys.isEmpty() ? "" : " where " + where(keys.keySet(), "")), keys.values().toArray());
		return ((Number) r.get("N")).intValue();
	}

	static String q(String name)
	{
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static String where(Set<String> columns, String alias)
	{
		List<String> parts = new ArrayList<>();
		for (String c : columns)
			parts.add(alias + q(c) + " = ?");
		return parts.isEmpty() ? "1 = 1" : String.join(" and ", parts);
	}

	// ---------------------------------------------------------------- JSON <-> columns

	static JsonElement toJson(Object v, Field f)
	{
		if (f != null && (!f.toJson.isEmpty()))
		{
			String mapped = f.toJson.get(v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString());
			if (mapped != null || v == null)
				return mapped == null ? JsonNull.INSTANCE : new JsonPrimitive(mapped);
		}
		if (v == null)
			return JsonNull.INSTANCE;
		if (v instanceof BigDecimal)
		{
			BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
			return new JsonPrimitive(d.scale() <= 0 ? (Number) d.longValue() : (Number) d.doubleValue());
		}
		if (v instanceof Number)
			return new JsonPrimitive((Number) v);
		if (v instanceof java.sql.Timestamp)
			return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(v));
		if (v instanceof Date)
			return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd").format(v));
		if (v instanceof byte[])
			return JsonNull.INSTANCE;
		return new JsonPrimitive(v.toString());
	}

	static Object fromJson(JsonElement v, Field f)
	{
		if (v == null || v.isJsonNull())
			return null;
		JsonPrimitive p = v.getAsJsonPrimitive();
		if (p.isNumber())
			return p.getAsBigDecimal();
		if (p.isBoolean())
			return p.getAsBoolean() ? "Y" : "N";
		return f == null ? p.getAsString() : f.toDb.getOrDefault(p.getAsString(), p.getAsString());
	}

	/** The columns of the fields that the JSON object sets (not its collections). */
	static Map<String, Object> values(Entity e, JsonObject json)
	{
		Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, JsonElement> m : json.entrySet())
		{
			Field f = e.field(m.getKey());
			if (f != null && !m.getValue().isJsonArray() && !m.getValue().isJsonObject())
				values.put(f.column, fromJson(m.getValue(), f));
		}
		return values;
	}

	// ---------------------------------------------------------------- reading

	/** The entity's rows as JSON, with the selected fields (all when select is null). */
	JsonArray list(Entity e, String where, List<Object> params, String orderBy, int top, int skip, Set<String> select) throws SQLException
	{
		JsonArray result = new JsonArray();
		if (columns(e.table).isEmpty())
			return result;
		StringBuilder sql = new StringBuilder("select T0.*" + e.computed + " from " + q(e.table) + " T0");
		if (where != null)
			sql.append(" where ").append(where);
		if (orderBy != null)
			sql.append(" order by ").append(orderBy);
		if (top > 0 || skip > 0)
			sql.append(" limit ").append(top > 0 ? top : Integer.MAX_VALUE).append(" offset ").append(skip);
		for (Map<String, Object> r : rows(sql.toString(), params))
			result.add(object(e, r, select, e.objType));
		return result;
	}

	JsonObject one(Entity e, Object key) throws SQLException
	{
		JsonArray found = list(e, "T0." + q(e.fields.get(e.key).column) + " = ?", new ArrayList<>(List.of(key)), null, 0, 0, null);
		if (found.isEmpty())
			throw new SlException(404, "-2028", "No matching records found (ODBC -2028)");
		return found.get(0).getAsJsonObject();
	}

	private JsonObject object(Entity e, Map<String, Object> r, Set<String> select, String docType) throws SQLException
	{
		JsonObject o = new JsonObject();
		for (Field f : e.fields.values())
			if (r.containsKey(f.column) && (select == null || select.contains(f.json)))
				o.add(f.json, toJson(r.get(f.column), f));
		for (Map.Entry<String, Object> c : r.entrySet())
			if ((e.userTable || c.getKey().startsWith("U_")) && !o.has(c.getKey()) && (select == null || select.contains(c.getKey())))
				o.add(c.getKey(), toJson(c.getValue(), null));
		for (Child c : e.children.values())
		{
			if (select != null && !select.contains(c.json))
				continue;
			JsonArray items = new JsonArray();
			if (c.kind == Kind.ROWS)
			{
				if (columns(c.entity.table).isEmpty())
					continue;
				List<Object> params = new ArrayList<>();
				List<String> cond = new ArrayList<>();
				for (String[] l : c.link)
				{
					cond.add("T0." + q(l[1]) + " = ?");
					params.add(r.get(l[0]));
				}
				String keyCol = c.entity.fields.get(c.entity.key).column;
				String order = has(c.entity.table, keyCol) ? "T0." + q(keyCol) : null;
				for (Map<String, Object> cr : rows("select T0.* from " + q(c.entity.table) + " T0 where " + String.join(" and ", cond)
						+ (order == null ? "" : " order by " + order), params))
					items.add(object(c.entity, cr, null, docType));
			}
			else if (docType != null)
			{
				Entity doc = Entities.BY_OBJTYPE.get(docType);
				Object docEntry = r.containsKey("DocEntry") ? r.get("DocEntry") : r.get("AbsEntry");
				Object line = r.get(e.fields.get(e.key).column);
				for (Map<String, Object> ar : allocations(c.kind, docType, docEntry, line, doc != null && doc.stock == 2))
					items.add(object(c.entity, ar, null, null));
			}
			o.add(c.json, items);
		}
		return o;
	}

	/** The batch, serial or bin records of a document line. */
	private List<Map<String, Object>> allocations(Kind kind, String docType, Object docEntry, Object line, boolean transfer) throws SQLException
	{
		if (columns("OITL").isEmpty())
			return Collections.emptyList();
		String cond = " where T.\"DocType\" = ? and T.\"DocEntry\" = ? and T.\"DocLine\" = ?" + (transfer ? " and T.\"DocQty\" > 0" : "");
		if (kind == Kind.BINS)
			return rows("select L.\"BinAbs\", abs(L.\"Quantity\") as \"Quantity\", L.\"ActionType\", T.\"DocLine\" as \"BaseLineNumber\""
					+ " from \"OBTL\" L join \"OITL\" T on T.\"LogEntry\" = L.\"ITLEntry\"" + cond + " order by L.\"AbsEntry\"", List.of(docType, docEntry, line));
		String master = kind == Kind.BATCHES ? "OBTN" : "OSRN";
		return rows("select M.*, abs(I.\"Quantity\") as \"Quantity\", T.\"DocLine\" as \"BaseLineNumber\" from \"OITL\" T"
				+ " join \"ITL1\" I on I.\"LogEntry\" = T.\"LogEntry\" join " + q(master) + " M on M.\"AbsEntry\" = I.\"MdAbsEntry\""
				+ cond + " and T.\"ManagedBy\" = ? order by I.\"LogEntry\", M.\"AbsEntry\"",
				List.of(docType, docEntry, line, kind == Kind.BATCHES ? BATCH : SERIAL));
	}

	// ---------------------------------------------------------------- writing

	/** Adds a row of a plain entity (a user table, a stored query): key given, else the next number. */
	JsonObject addRow(Entity e, JsonObject json) throws SQLException
	{
		if (columns(e.table).isEmpty())
			throw new SlException(404, "-1000", "Table " + e.table + " of " + e.name + " is missing in " + db);
		Map<String, Object> values = values(e, json);
		String keyCol = e.fields.get(e.key).column;
		if (values.get(keyCol) == null)
			values.put(keyCol, e.userTable ? String.valueOf(nextCode(e.table)) : next(e.table, keyCol, Map.of()));
		if (e.userTable && values.get("Name") == null)
			values.put("Name", values.get("Code"));
		if (e.name.equals("SQLQueries") && values.get("SqlName") == null)
			values.put("SqlName", values.get("SqlCode"));
		if (row("select 1 as X from " + q(e.table) + " where " + q(keyCol) + " = ?", values.get(keyCol)) != null)
			throw new SlException(400, "-2035", "This entry already exists in the following tables (ODBC -2035): " + e.table);
		insert(e.table, values);
		return e.userTable ? json(e, values.get(keyCol)) : one(e, values.get(keyCol));
	}

	private JsonObject json(Entity e, Object key) throws SQLException
	{
		return list(e, "T0.\"Code\" = ?", new ArrayList<>(List.of(key)), null, 0, 0, null).get(0).getAsJsonObject();
	}

	private int nextCode(String table) throws SQLException
	{
		Map<String, Object> r = row("select coalesce(max(cast(\"Code\" as signed)), 0) + 1 as N from " + q(table) + " where \"Code\" regexp '^[0-9]+$'");
		return ((Number) r.get("N")).intValue();
	}

	/** Adds a document with its lines and their batches, serials and bins; returns it as read back. */
	public JsonObject addDocument(Entity e, JsonObject json) throws SQLException
	{
		String keyCol = e.fields.get(e.key).column, numCol = e.fields.get(e.number).column;
		// DocEntry and DocNum are each the table's highest value plus one here, and any Series in
		// the JSON does not affect them; the Service Layer instead takes DocNum from the numbering
		// series that the document names.
		int docEntry = next(e.table, keyCol, Map.of());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		Map<String, Object> head = values(e, json);
		head.put(keyCol, docEntry);
		head.put(numCol, next(e.table, numCol, Map.of()));
		head.putIfAbsent("DocDate", today);
		head.putIfAbsent("DocDueDate", head.get("DocDate"));
		head.put("DocStatus", e.closed ? "C" : "O");
		head.put("CANCELED", "N");
		head.put("CreateDate", today);
		if (e.name.equals("Drafts"))
			head.put("ObjType", json.has("DocObjectCode") ? fromJson(json.get("DocObjectCode"), null) : null);
		else if (e.objType != null)
			head.put("ObjType", e.objType);
		if (head.get("CardCode") != null && head.get("CardName") == null)
		{
			Map<String, Object> bp = row("select \"CardName\" from \"OCRD\" where \"CardCode\" = ?", head.get("CardCode"));
			if (bp == null)
				throw new SlException(400, "-10", "Business partner " + head.get("CardCode") + " doesn't exist");
			head.put("CardName", bp.get("CardName"));
		}
		insert(e.table, head);
		for (Child c : e.children.values())
		{
			if (!json.has(c.json) || !json.get(c.json).isJsonArray() || c.kind != Kind.ROWS)
				continue;
			JsonArray items = json.getAsJsonArray(c.json);
			boolean lines = c.entity.children.containsKey("BatchNumbers");
			for (int i = 0; i < items.size(); i++)
				if (lines)
					addLine(e, c, items.get(i).getAsJsonObject(), i, head);
				else
					addRows(c, items.get(i).getAsJsonObject(), i, head);
		}
		return one(e, docEntry);
	}

	/** Adds a child row (an expense, a text line, a package with its items). */
	private void addRows(Child c, JsonObject json, int index, Map<String, Object> parent) throws SQLException
	{
		Map<String, Object> values = values(c.entity, json);
		for (String[] l : c.link)
			values.put(l[1], parent.get(l[0]));
		values.putIfAbsent(c.entity.fields.get(c.entity.key).column, index);
		if (columns(c.entity.table).isEmpty())
			return;
		insert(c.entity.table, values);
		for (Child cc : c.entity.children.values())
			if (json.has(cc.json) && json.get(cc.json).isJsonArray())
			{
				JsonArray items = json.getAsJsonArray(cc.json);
				for (int i = 0; i < items.size(); i++)
					addRows(cc, items.get(i).getAsJsonObject(), i, values);
			}
	}

	private void addLine(Entity doc, Child c, JsonObject json, int index, Map<String, Object> head) throws SQLException
	{
		Entity e = c.entity;
		Map<String, Object> line = values(e, json);
		String lineCol = e.fields.get(e.key).column;
		line.putIfAbsent(lineCol, index);
		line.put("DocEntry", head.get(doc.fields.get(doc.key).column));
		line.put("ObjType", head.get("ObjType"));
		line.put("DocDate", head.get("DocDate"));
		boolean draft = doc.name.equals("Drafts");
		Object baseType = line.get("BaseType"), baseEntry = line.get("BaseEntry"), baseLine = line.get("BaseLine");
		if (baseType != null && baseEntry != null)
			copyBase(line, baseType.toString(), baseEntry, baseLine, draft);
		if (line.get("ItemCode") == null)
			throw new SlException(400, "-5002", "Line " + index + ": no item");
		Map<String, Object> item = row("select * from \"OITM\" where \"ItemCode\" = ?", line.get("ItemCode"));
		if (item == null)
			throw new SlException(400, "-10", "Item " + line.get("ItemCode") + " doesn't exist");
		line.putIfAbsent("Dscription", item.get("ItemName"));
		if (line.get("WhsCode") == null)
			line.put("WhsCode", head.get("ToWhsCode") != null ? head.get("ToWhsCode") : item.get("DfltWH"));
		if (line.get("FromWhsCod") == null && doc.stock == 2)
			line.put("FromWhsCod", head.get("Filler"));
		double qty = number(line.get("Quantity"));
		double perUnit = 1;
		if (line.get("UomEntry") != null)
		{
			Map<String, Object> unit = row("select G.\"AltQty\", G.\"BaseQty\", U.\"UomCode\" from \"UGP1\" G join \"OUOM\" U on U.\"UomEntry\" = G.\"UomEntry\""
					+ " where G.\"UgpEntry\" = ? and G.\"UomEntry\" = ?", item.get("UgpEntry"), line.get("UomEntry"));
			if (unit != null)
			{
				perUnit = number(unit.get("BaseQty")) / number(unit.get("AltQty"));
				line.putIfAbsent("unitMsr", unit.get("UomCode"));
			}
		}
		line.putIfAbsent("NumPerMsr", perUnit);
		line.put("InvQty", qty * perUnit);
		line.put("OpenQty", doc.closed ? 0 : qty);
		line.put("LineStatus", doc.closed ? "C" : "O");
		if (columns(e.table).isEmpty())
			throw new SlException(404, "-1000", "Table " + e.table + " is missing in " + db);
		insert(e.table, line);

		// A transfer takes from one warehouse and adds to the other (or moves between bins of one).
		List<Move> moves = doc.stock == 2 ? List.of(new Move((String) line.get("FromWhsCod"), -1), new Move((String) line.get("WhsCode"), 1))
				: List.of(new Move((String) line.get("WhsCode"), doc.stock));
		for (Move m : moves)
			add("OITW", "OnHand", m.sign * qty * perUnit, keys("ItemCode", line.get("ItemCode"), "WhsCode", m.whs), Map.of());
		allocate(doc, line.get("DocEntry"), line.get(lineCol), line, json, moves, item, draft);
	}

	/** Logs the batches, serials and bins of a line and moves their stock. */
	private void allocate(Entity doc, Object docEntry, Object lineNum, Map<String, Object> line, JsonObject json, List<Move> moves,
			Map<String, Object> item, boolean draft) throws SQLException
	{
		String itemCode = (String) line.get("ItemCode");
		String docType = doc.objType;
		JsonArray batches = array(json, "BatchNumbers"), serials = array(json, "SerialNumbers");
		JsonArray bins = array(json, "DocumentLinesBinAllocations");
		bins.addAll(array(json, "StockTransferLinesBinAllocations"));
		// Here a line of a batch- or serial-managed item may come with no batches or serials at
		// all, and it is still booked, without any such records. The Service Layer refuses a stock
		// line like that unless the batch or serial quantities sent make up the line's quantity.
		if (batches.isEmpty() && serials.isEmpty() && bins.isEmpty() || columns("OITL").isEmpty())
			return;
		boolean stock = moves.get(0).sign != 0;
		boolean create = doc.stock > 0 || draft;
		int managedBy = "Y".equals(item.get("ManBtchNum")) ? BATCH : "Y".equals(item.get("ManSerNum")) ? SERIAL : 0;
		double qty = number(line.get("Quantity")) * number(line.get("NumPerMsr"));
		// One log entry per move of the line; the masters (OBTN/OSRN AbsEntry) by position.
		List<Integer> logs = new ArrayList<>();
		for (Move m : moves)
		{
			int log = next("OITL", "LogEntry", Map.of());
			Map<String, Object> v = keys("LogEntry", log, "DocEntry", docEntry, "DocLine", lineNum, "DocType", docType, "ItemCode", itemCode);
			v.putAll(keys("LocCode", m.whs, "DocQty", m.logSign() * qty, "StockEff", stock ? 1 : 2, "ManagedBy", managedBy, "DocDate", line.get("DocDate")));
			insert("OITL", v);
			logs.add(log);
		}
		List<Integer> masters = new ArrayList<>();
		for (JsonElement b : batches)
			masters.add(bsn(true, b.getAsJsonObject(), itemCode, doc.stock, moves, logs, stock, create));
		for (JsonElement s : serials)
			masters.add(bsn(false, s.getAsJsonObject(), itemCode, doc.stock, moves, logs, stock, create));
		for (JsonElement b : bins)
		{
			JsonObject bin = b.getAsJsonObject();
			Map<String, Object> v = values(Entities.BIN, bin);
			Map<String, Object> obin = row("select \"WhsCode\" from \"OBIN\" where \"AbsEntry\" = ?", v.get("BinAbs"));
			if (obin == null)
				throw new SlException(400, "-10", "Bin location " + v.get("BinAbs") + " doesn't exist");
			String whs = (String) obin.get("WhsCode");
			// A bin's direction is its action (1 into, 2 out of it), else that of its warehouse's move.
			Object action = v.get("ActionType");
			int log = 0;
			for (int i = moves.size() - 1; i > 0; i--)
				if (action == null ? whs.equals(moves.get(i).whs) : moves.get(i).logSign() == ("1".equals(action) ? 1 : -1))
					log = i;
			int sign = action == null ? moves.get(log).logSign() : "1".equals(action) ? 1 : -1;
			double binQty = number(v.get("Quantity"));
			Object base = v.get("SerialAndBatchNumbersBaseLine");
			Integer master = base == null || ((Number) base).intValue() < 0 || ((Number) base).intValue() >= masters.size() ? null : masters.get(((Number) base).intValue());
			Map<String, Object> o = keys("AbsEntry", next("OBTL", "AbsEntry", Map.of()), "ITLEntry", logs.get(log),
					"BinAbs", v.get("BinAbs"), "SnBMDAbs", master, "Quantity", sign * binQty);
			o.put("ActionType", sign > 0 ? 1 : 2);
			insert("OBTL", o);
			if (!stock)
				continue;
			add("OIBQ", "OnHandQty", sign * binQty, keys("ItemCode", itemCode, "BinAbs", v.get("BinAbs")), Map.of("WhsCode", whs));
			if (master != null)
				add(managedBy == SERIAL ? "OSBQ" : "OBBQ", "OnHandQty", sign * binQty, keys("ItemCode", itemCode, "SnBMDAbs", master, "BinAbs", v.get("BinAbs")), Map.of("WhsCode", whs));
		}
	}

	/** Finds (or for a receipt creates) the batch or serial, logs it and moves its stock; returns its AbsEntry. */
	private int bsn(boolean batch, JsonObject json, String itemCode, int docStock, List<Move> moves, List<Integer> logs,
			boolean stock, boolean create) throws SQLException
	{
		Entity e = batch ? Entities.BATCH : Entities.SERIAL;
		String master = batch ? "OBTN" : "OSRN";
		Map<String, Object> v = values(e, json);
		Object number = v.get("DistNumber");
		Map<String, Object> m = number != null ? row("select * from " + q(master) + " where \"ItemCode\" = ? and \"DistNumber\" = ?", itemCode, number)
				: v.get("SysNumber") != null ? row("select * from " + q(master) + " where \"ItemCode\" = ? and \"SysNumber\" = ?", itemCode, v.get("SysNumber")) : null;
		int abs;
		if (m != null)
			abs = ((Number) m.get("AbsEntry")).intValue();
		else if (create && (number != null || !batch))
		{
			abs = next(master, "AbsEntry", Map.of());
			Map<String, Object> nv = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			nv.putAll(v);
			nv.remove("Quantity");
			nv.remove("BaseLineNumber");
			nv.putAll(keys("AbsEntry", abs, "ItemCode", itemCode, "SysNumber", next(master, "SysNumber", Map.of("ItemCode", itemCode))));
			if (number == null)
				nv.put("DistNumber", itemCode + "-" + nv.get("SysNumber"));
			nv.put("InDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			insert(master, nv);
			m = row("select * from " + q(master) + " where \"AbsEntry\" = ?", abs);
		}
		else
			throw new SlException(400, "-10", (batch ? "Batch " : "Serial number ") + (number != null ? number : v.get("SysNumber")) + " of item " + itemCode + " doesn't exist");
		double qty = batch ? number(v.get("Quantity")) : 1;
		for (int i = 0; i < moves.size(); i++)
		{
			Move mv = moves.get(i);
			insert("ITL1", keys("LogEntry", logs.get(i), "ItemCode", itemCode, "SysNumber", m.get("SysNumber"), "Quantity", mv.logSign() * qty, "MdAbsEntry", abs));
			// The batch and serial quantities in OBTQ and OSRQ may go below zero here. The Service
			// Layer refuses to issue more of a batch or serial number than the warehouse holds.
			if (stock)
				add(batch ? "OBTQ" : "OSRQ", "Quantity", mv.sign * qty, keys("ItemCode", itemCode, "SysNumber", m.get("SysNumber"), "WhsCode", mv.whs), Map.of("MdAbsEntry", abs));
		}
		return abs;
	}

	/** Fills the line from its base line and books it against that line. */
	private void copyBase(Map<String, Object> line, String baseType, Object baseEntry, Object baseLine, boolean draft) throws SQLException
	{
		Entity base = Entities.BY_OBJTYPE.get(baseType);
		if (base == null)
			return;
		Child lines = base.children.values().iterator().next();
		double qty = number(line.get("Quantity"));
		String docCol = base.fields.get(base.key).column;
		Map<String, Object> head = row("select * from " + q(base.table) + " where " + q(docCol) + " = ?", baseEntry);
		if (head == null)
			throw new SlException(400, "-10", "Base document " + baseType + "/" + baseEntry + " doesn't exist");
		line.putIfAbsent("BaseRef", head.get(base.number == null ? docCol : base.fields.get(base.number).column));
		if (baseType.equals("202"))
		{
			// Production order: an issue counts against the component line, a receipt against the product.
			if (baseLine == null)
			{
				line.putIfAbsent("ItemCode", head.get("ItemCode"));
				line.putIfAbsent("WhsCode", head.get("Warehouse"));
				String col = "R".equals(line.get("TranType")) ? "RjctQty" : "CmpltQty";
				if (!draft && has("OWOR", col))
					update("update \"OWOR\" set " + q(col) + " = " + q(col) + " + ? where \"DocEntry\" = ?", qty, baseEntry);
			}
			else
			{
				Map<String, Object> bl = row("select * from \"WOR1\" where \"DocEntry\" = ? and \"LineNum\" = ?", baseEntry, baseLine);
				if (bl == null)
					throw new SlException(400, "-10", "Base line " + baseLine + " of production order " + baseEntry + " doesn't exist");
				line.putIfAbsent("ItemCode", bl.get("ItemCode"));
				line.putIfAbsent("WhsCode", bl.get("wareHouse"));
				// A receipt on a component line returns it.
				if (!draft)
					update("update \"WOR1\" set \"IssuedQty\" = \"IssuedQty\" + ? where \"DocEntry\" = ? and \"LineNum\" = ?",
							"59".equals(String.valueOf(line.get("ObjType"))) ? -qty : qty, baseEntry, baseLine);
			}
			return;
		}
		if (baseLine == null)
			return;
		String table = lines.entity.table;
		Map<String, Object> bl = row("select * from " + q(table) + " where \"DocEntry\" = ? and \"LineNum\" = ?", baseEntry, baseLine);
		if (bl == null)
			throw new SlException(400, "-10", "Base line " + baseLine + " of " + base.name + " " + baseEntry + " doesn't exist");
		for (String col : new String[] {"ItemCode", "Dscription", "WhsCode", "UomEntry", "unitMsr", "Price", "FromWhsCod"})
			if (bl.get(col) != null)
				line.putIfAbsent(col, bl.get(col));
		if (draft)
			return;
		double open = number(bl.get("OpenQty")) - qty;
		update("update " + q(table) + " set \"OpenQty\" = ?, \"LineStatus\" = ? where \"DocEntry\" = ? and \"LineNum\" = ?",
				Math.max(open, 0), open > 0 ? "O" : "C", baseEntry, baseLine);
		// The picked pick list lines of the base line are delivered: closed with it, else partly.
		update("update \"PKL1\" set \"PickStatus\" = ? where \"BaseObject\" = ? and \"OrderEntry\" = ? and \"OrderLine\" = ? and \"PickQtty\" > 0",
				open > 0 ? "D" : "C", baseType, baseEntry, baseLine);
		for (Map<String, Object> list : rows("select distinct \"AbsEntry\" from \"PKL1\" where \"BaseObject\" = ? and \"OrderEntry\" = ? and \"OrderLine\" = ?", List.of(baseType, baseEntry, baseLine)))
			pickStatus(list.get("AbsEntry"));
		if (row("select 1 as X from " + q(table) + " where \"DocEntry\" = ? and \"LineStatus\" = 'O'", baseEntry) == null)
			update("update " + q(base.table) + " set \"DocStatus\" = 'C' where \"DocEntry\" = ?", baseEntry);
	}

	/** Sets the status of a pick list's lines from their picked quantities, and the list's from its lines. */
	void pickStatus(Object absEntry) throws SQLException
	{
		update("update \"PKL1\" set \"PickStatus\" = case when \"PickQtty\" <= 0 then 'R' when \"PickQtty\" < \"RelQtty\" then 'P' else 'Y' end"
				+ " where \"AbsEntry\" = ? and \"PickStatus\" not in ('D', 'C')", absEntry);
		String lines = "(select 1 from \"PKL1\" where \"AbsEntry\" = ? and \"PickStatus\" ";
		update("update \"OPKL\" set \"Status\" = case when not exists " + lines + "<> 'C') then 'C' when exists " + lines + "= 'D') then 'D'"
				+ " when not exists " + lines + "in ('R', 'P')) then 'Y' when exists " + lines + "<> 'R') then 'P' else 'R' end where \"AbsEntry\" = ?",
				absEntry, absEntry, absEntry, absEntry, absEntry);
	}

	void patch(Entity e, Object key, JsonObject json) throws SQLException
	{
		patch(e, key, json, false);
	}

	/**
	 * Updates the row of the key with the fields of the JSON object, and its lines by their key;
	 * with replace (header B1S-ReplaceCollectionsOnPatch) the lines not sent are removed too.
	 */
	void patch(Entity e, Object key, JsonObject json, boolean replace) throws SQLException
	{
		String keyCol = e.fields.get(e.key).column;
		Map<String, Object> head = row("select * from " + q(e.table) + " where " + q(keyCol) + " = ?", key);
		if (head == null)
			throw new SlException(404, "-2028", "No matching records found (ODBC -2028)");
		update(e.table, values(e, json), keys(keyCol, key));
		for (Child c : e.children.values())
		{
			if (c.kind != Kind.ROWS || !json.has(c.json) || !json.get(c.json).isJsonArray() || columns(c.entity.table).isEmpty())
				continue;
			String lineCol = c.entity.fields.get(c.entity.key).column;
			Set<String> sent = new HashSet<>();
			for (JsonElement item : json.getAsJsonArray(c.json))
			{
				JsonObject o = item.getAsJsonObject();
				Map<String, Object> link = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (String[] l : c.link)
					link.put(l[1], head.get(l[0]));
				Map<String, Object> values = values(c.entity, o);
				Object lineKey = values.get(lineCol);
				Map<String, Object> where = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				where.putAll(link);
				where.put(lineCol, lineKey);
				if (lineKey == null || row("select 1 as X from " + q(c.entity.table) + " where " + where(where.keySet(), ""), where.values().toArray()) == null)
				{
					values.putAll(link);
					values.put(lineCol, lineKey == null ? next(c.entity.table, lineCol, link) : lineKey);
					where.put(lineCol, values.get(lineCol));
					insert(c.entity.table, values);
				}
				else
					update(c.entity.table, values, where);
				sent.add(lineKey(where.get(lineCol)));
				if (c.entity.children.containsKey("BatchNumbers"))
					reallocate(e, c.entity, values.get(lineCol), where, o);
				// The rows of a line's own collections are replaced by those sent.
				for (Child cc : c.entity.children.values())
					if (cc.kind == Kind.ROWS && o.has(cc.json) && o.get(cc.json).isJsonArray() && !columns(cc.entity.table).isEmpty())
					{
						Map<String, Object> ccLink = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
						for (String[] l : cc.link)
							ccLink.put(l[1], where.get(l[0]));
						update("delete from " + q(cc.entity.table) + " where " + where(ccLink.keySet(), ""), ccLink.values().toArray());
						JsonArray items = o.getAsJsonArray(cc.json);
						for (int i = 0; i < items.size(); i++)
							addRows(cc, items.get(i).getAsJsonObject(), i, where);
					}
			}
			if (replace)
				removeLines(e, head, c, lineCol, sent);
		}
	}

	private static String lineKey(Object v)
	{
		return v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : String.valueOf(v);
	}

	/** Removes the lines of the child that weren't sent, with their own rows. */
	private void removeLines(Entity e, Map<String, Object> head, Child c, String lineCol, Set<String> sent) throws SQLException
	{
		Map<String, Object> link = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String[] l : c.link)
			link.put(l[1], head.get(l[0]));
		for (Map<String, Object> old : rows("select * from " + q(c.entity.table) + " where " + where(link.keySet(), ""), new ArrayList<>(link.values())))
		{
			if (sent.contains(lineKey(old.get(lineCol))))
				continue;
			for (Child cc : c.entity.children.values())
				if (cc.kind == Kind.ROWS && !columns(cc.entity.table).isEmpty())
				{
					Map<String, Object> ccLink = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
					for (String[] l : cc.link)
						ccLink.put(l[1], old.get(l[0]));
					update("delete from " + q(cc.entity.table) + " where " + where(ccLink.keySet(), ""), ccLink.values().toArray());
				}
			Map<String, Object> where = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			where.putAll(link);
			where.put(lineCol, old.get(lineCol));
			update("delete from " + q(c.entity.table) + " where " + where(where.keySet(), ""), where.values().toArray());
		}
	}

	/** Replaces the batch, serial and bin records of a patched line (no stock moves). */
	private void reallocate(Entity doc, Entity lineEntity, Object lineNum, Map<String, Object> where, JsonObject json) throws SQLException
	{
		if (!json.has("BatchNumbers") && !json.has("SerialNumbers") && !json.has("DocumentLinesBinAllocations") || columns("OITL").isEmpty())
			return;
		Object docEntry = where.containsKey("DocEntry") ? where.get("DocEntry") : where.get("AbsEntry");
		String logs = "(select \"LogEntry\" from \"OITL\" where \"DocType\" = ? and \"DocEntry\" = ? and \"DocLine\" = ? and \"StockEff\" <> 1)";
		update("delete from \"ITL1\" where \"LogEntry\" in " + logs, doc.objType, docEntry, lineNum);
		update("delete from \"OBTL\" where \"ITLEntry\" in " + logs, doc.objType, docEntry, lineNum);
		update("delete from \"OITL\" where \"DocType\" = ? and \"DocEntry\" = ? and \"DocLine\" = ? and \"StockEff\" <> 1", doc.objType, docEntry, lineNum);
		Map<String, Object> line = row("select * from " + q(lineEntity.table) + " where " + where(where.keySet(), ""), where.values().toArray());
		line.putIfAbsent("Quantity", line.get("PickQtty"));
		line.putIfAbsent("NumPerMsr", 1);
		line.putIfAbsent("DocDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		Map<String, Object> item = row("select * from \"OITM\" where \"ItemCode\" = ?", line.get("ItemCode"));
		if (item == null && line.get("OrderEntry") != null)
		{
			// A pick list line names its item through the line it picks.
			Entity base = Entities.BY_OBJTYPE.get(String.valueOf(line.get("BaseObject")));
			Map<String, Object> bl = base == null ? null : row("select * from " + q(base.children.values().iterator().next().entity.table)
					+ " where \"DocEntry\" = ? and \"LineNum\" = ?", line.get("OrderEntry"), line.get("OrderLine"));
			if (bl != null)
			{
				line.put("ItemCode", bl.get("ItemCode"));
				line.put("WhsCode", bl.get("WhsCode") != null ? bl.get("WhsCode") : bl.get("wareHouse"));
				item = row("select * from \"OITM\" where \"ItemCode\" = ?", bl.get("ItemCode"));
			}
		}
		if (item == null)
			return;
		allocate(doc, docEntry, lineNum, line, json, List.of(new Move((String) line.get("WhsCode"), 0)), item, false);
	}

	// ---------------------------------------------------------------- helpers

	/** A warehouse whose stock a line changes, and the sign of the change (0: none, logged as 1). */
	private record Move(String whs, int sign)
	{
		int logSign()
		{
			return sign == 0 ? 1 : sign;
		}
	}

	static double number(Object v)
	{
		return v == null ? 0 : v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString());
	}

	static Map<String, Object> keys(Object... pairs)
	{
		Map<String, Object> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < pairs.length; i += 2)
			m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}

	private static JsonArray array(JsonObject json, String name)
	{
		return json.has(name) && json.get(name).isJsonArray() ? json.getAsJsonArray(name).deepCopy() : new JsonArray();
	}
}
