/*
 * Part of the Integration Framework stand-in (B1If): books one <cobiwms> message in the stand-in ERP
 * tables of a company database, as the ERP would. A document (body type ign, ige, wtr, wtq, dln,
 * pdn, por, prq, rdn, rpd, rdr, inv, pch, rrr, prr) gets its header and lines, DocEntry and DocNum
 * the next of its table; its lines take their quantity off their base lines; where it moves stock,
 * the stock of its items, batches, serials and bins changes, logged in OITL/ITL1/OBTL. Updates of
 * a pick list (pkl) or counting (inc) change their lines; a recipe production (rcp) also books the
 * goods issue of its ingredients; the cheese and maintenance messages (cnb, mtpn, updRdrDelDat,
 * cheesePlan, cheeseProd, cheeseWeight, cheeseAlloc) go to their user tables. A log message goes to
 * B1IF_LOG, uploaded files to B1IF_FILES, an attachment (atc) to OATC/ATC1 and the document's
 * "AtcEntry". What the ERP would refuse (an unknown item, warehouse, bin, partner, batch or document,
 * missing batches or serials, stock below zero) is refused with its reason.
 */
package stubs.b1if;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

class Posting
{
	/**
	 * A document type: its tables, object type and stock effect (+1 in, -1 out, 0 none, 2 transfer).
	 */
	private record Kind(String header, String lines, int objType, int stock)
	{
	}

	private static final Map<String, Kind> KINDS = Map.ofEntries(
			Map.entry("ign", new Kind("OIGN", "IGN1", 59, 1)),
			Map.entry("ige", new Kind("OIGE", "IGE1", 60, -1)),
			Map.entry("wtr", new Kind("OWTR", "WTR1", 67, 2)),
			Map.entry("wtq", new Kind("OWTQ", "WTQ1", 1250000001, 0)),
			Map.entry("dln", new Kind("ODLN", "DLN1", 15, -1)),
			Map.entry("pdn", new Kind("OPDN", "PDN1", 20, 1)),
			Map.entry("por", new Kind("OPOR", "POR1", 22, 0)),
			Map.entry("prq", new Kind("OPRQ", "PRQ1", 1470000113, 0)),
			Map.entry("rdn", new Kind("ORDN", "RDN1", 16, 1)),
			Map.entry("rpd", new Kind("ORPD", "RPD1", 21, -1)),
			Map.entry("rdr", new Kind("ORDR", "RDR1", 17, 0)),
			Map.entry("inv", new Kind("OINV", "INV1", 13, 0)),
			Map.entry("pch", new Kind("OPCH", "PCH1", 18, 0)),
			Map.entry("rrr", new Kind("ORRR", "RRR1", 234000031, 0)),
			Map.entry("prr", new Kind("OPRR", "PRR1", 234000032, 0)));

	private static final Integer BATCHES = 10000044, SERIALS = 10000045;
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

	private final Connection c;
	private final Element head;

	Posting(Connection c, Element head)
	{
		this.c = c;
		this.head = head;
	}

	/**
	 * Returns the key of what was created, or null.
	 */
	String post(String type, Element body) throws SQLException, B1If.Refusal
	{
		switch (type)
		{
			case "log":
				return insert("B1IF_LOG", "Id", new String[] {"SysId", "UserId", "DeviceId", "AppVersion", "Profile", "Message"},
						text(head, "sysId"), text(head, "userId"), text(head, "deviceId"), text(head, "appVersion"), text(head, "profile"), required(body, "message").getTextContent());
			case "file":
				return files(required(body, "files"));
			case "atc":
				return attachment(body);
			case "pkl":
				return pick(required(body, "document"), child(body, "lines"));
			case "inc":
				return count(child(body, "lines"));
			case "rcp":
				return recipe(required(body, "document"), child(body, "lines"));
			case "cnb":
				Element cnb = required(body, "document");
				return insert("@CMP_OCNB", "DocEntry", new String[] {"DocNum", "U_Date", "U_ItemCode", "U_Quantity", "U_MachineNo", "U_OrderNo", "U_BatchNum", "U_Employee"},
						next("@CMP_OCNB", "DocNum"), date(text(cnb, "date")), item(text(cnb, "itemCode")).get(4), number(text(cnb, "quantity"), 0), text(cnb, "machineNumber"),
						text(cnb, "orderNumber"), text(cnb, "batchNumber"), text(cnb, "employee"));
			case "mtpn":
				return execution(required(body, "execution"));
			case "updRdrDelDat":
				found(update("update ORDR set \"U_CMP_DelDate\" = ? where \"DocEntry\" = ?", date(text(body, "date")), integer(text(body, "rdrDocId"))),
						"Sales order " + text(body, "rdrDocId"));
				return null;
			case "cheesePlan":
				return plan(body);
			case "cheeseProd":
				String key = null;
				for (Element e : children(required(body, "entries"), "entry"))
					key = insert("@CMP_PROD", "Code", new String[] {"U_GroupCode", "U_Date", "U_Time", "U_Quantity", "U_ExpiryAdd"}, integer(text(e, "itemGroupId")),
							date(text(e, "producedDate")), integer(text(e, "producedTime")), number(text(e, "producedQuantity"), 0), integer(text(e, "expiryAddition")));
				return key;
			case "cheeseWeight":
				Element w = required(body, "weighting");
				return insert("@CMP_WEIGHT", "DocEntry", new String[] {"U_GroupCode", "U_GroupName", "U_Date", "U_Time", "U_Weight"}, integer(text(w, "itemGroupId")),
						text(w, "itemGroupName"), date(text(w, "weightingDate")), integer(text(w, "weightingTime")), number(text(w, "weight"), 0));
			case "cheeseAlloc":
				for (Element line : children(child(body, "lines"), "line"))
					found(update("update RDR1 set \"U_CMP_AllocBatch\" = ?, \"U_CMP_AllocExpiry\" = ?, \"U_CMP_AllocEmp\" = ? where \"DocEntry\" = ? and \"LineNum\" = ?",
							text(line, "batch"), optionalDate(text(line, "expiry")), text(line, "employee"), integer(text(body, "docId")), integer(text(line, "lineNumber"))),
							"Line " + text(line, "lineNumber") + " of sales order " + text(body, "docId"));
				return null;
			default:
				Kind kind = KINDS.get(type);
				if (kind == null)
					throw new B1If.Refusal("COBI", "Unknown message type '" + type + "'");
				return String.valueOf(document(kind, required(body, "document"), child(body, "lines")));
		}
	}

	private int document(Kind kind, Element doc, Element lines) throws SQLException, B1If.Refusal
	{
		int docEntry = next(kind.header, "DocEntry");
		int docNum = next(kind.header, "DocNum");
		String cardCode = text(doc, "businessPartner");
		String cardName = null;
		if (cardCode != null && (cardName = value("select \"CardName\" from OCRD where \"CardCode\" = ?", cardCode)) == null)
			throw new B1If.Refusal("DI", "Business partner '" + cardCode + "' not found");
		LocalDate date = date(text(doc, "date"));
		String owner = text(doc, "employeeId");
		update("insert into " + kind.header + " (\"DocEntry\", \"DocNum\", \"ObjType\", \"DocDate\", \"CardCode\", \"CardName\", \"Ref2\", \"Comments\", \"OwnerCode\","
						+ " \"DocStatus\") values (?, ?, ?, ?, ?, ?, ?, ?, ?, 'O')",
				docEntry, docNum, String.valueOf(kind.objType), date, cardCode, cardName, text(doc, "reference"), text(doc, "comments"),
				owner == null || owner.equals("-1") ? null : Integer.valueOf(owner));
		boolean transfer = kind.stock == 2 || kind.objType == 1250000001;
		int lineNum = 0;
		for (Element line : children(lines, "line"))
		{
			String itemCode = text(line, "itemCode");
			List<String> item = item(itemCode);
			String whs = warehouse(text(line, "warehouseCode"));
			String toWhs = transfer ? warehouse(text(line, "warehouseToCode")) : null;
			double quantity = number(text(line, "quantity"), 0);
			String unit = text(line, "unitId");
			Integer baseType = integer(text(line, "baseDocType")), baseEntry = integer(text(line, "baseDocId")), baseLine = integer(text(line, "baseDocLine"));
			boolean reject = "true".equals(text(line, "discarded"));
			update("insert into " + kind.lines + " (\"DocEntry\", \"LineNum\", \"ObjType\", \"ItemCode\", \"Dscription\", \"Quantity\", \"OpenQty\", \"WhsCode\", \"FromWhsCod\","
							+ " \"BaseType\", \"BaseEntry\", \"BaseLine\", \"UomEntry\", \"TranType\", \"LineStatus\") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'O')",
					docEntry, lineNum, String.valueOf(kind.objType), itemCode, orElse(text(line, "itemName"), item.get(0)), quantity, quantity,
					toWhs != null ? toWhs : whs, toWhs != null ? whs : null, baseType, baseEntry, baseLine, unit == null ? null : Integer.valueOf(unit), reject ? "R" : null);
			if (baseType != null && baseEntry != null)
				takeFromBase(kind, baseType, baseEntry, baseLine, quantity, reject);
			if (kind.stock != 0)
			{
				String ratio = unit == null ? null : value("select \"BaseQty\" / \"AltQty\" from UGP1 where \"UgpEntry\" = ? and \"UomEntry\" = ?", item.get(3), unit);
				Stock stock = new Stock(kind, docEntry, docNum, date, lineNum, itemCode, item.get(1).equals("Y"), item.get(2).equals("Y"));
				double stockQuantity = quantity * number(ratio, 1);
				if (transfer)
				{
					stock.move(line, whs, -1, stockQuantity, "locations");
					stock.move(line, toWhs, 1, stockQuantity, "locationsTo");
				}
				else
					stock.move(line, whs, kind.stock, stockQuantity, "locations");
			}
			if (lineNum++ == 0 && transfer)
				update("update " + kind.header + " set \"Filler\" = ?, \"ToWhsCode\" = ? where \"DocEntry\" = ?", whs, toWhs, docEntry);
		}
		if (lineNum == 0)
			throw new B1If.Refusal("DI", "The document has no lines");
		return docEntry;
	}

	/**
	 * Books the line against its base: a production order's completed (or rejected) quantity for a
	 * receipt, its component line's issued quantity for an issue; else the base line's open
	 * quantity, which closes the line at zero and its document with its last open line.
	 */
	private void takeFromBase(Kind kind, int baseType, int baseEntry, Integer baseLine, double quantity, boolean reject) throws SQLException, B1If.Refusal
	{
		String base = "Base document " + baseType + "/" + baseEntry + (baseLine == null ? "" : " line " + baseLine);
		if (baseType == 202 && kind.stock > 0)
			found(update("update OWOR set " + (reject ? "\"RjctQty\" = \"RjctQty\"" : "\"CmpltQty\" = \"CmpltQty\"") + " + ? where \"DocEntry\" = ?", quantity, baseEntry), base);
		else if (baseType == 202)
			found(update("update WOR1 set \"IssuedQty\" = \"IssuedQty\" + ? where \"DocEntry\" = ? and \"LineNum\" = ?", quantity, baseEntry, baseLine), base);
		else
			for (Kind k : KINDS.values())
			{
				if (k.objType != baseType)
					continue;
				found(update("update " + k.lines + " set \"LineStatus\" = case when \"OpenQty\" - ? <= 0 then 'C' else \"LineStatus\" end, \"OpenQty\" = greatest(\"OpenQty\" - ?, 0)"
						+ " where \"DocEntry\" = ? and \"LineNum\" = ?", quantity, quantity, baseEntry, baseLine), base);
				update("update " + k.header + " set \"DocStatus\" = 'C' where \"DocEntry\" = ? and not exists (select 1 from " + k.lines
						+ " where \"DocEntry\" = ? and \"LineStatus\" = 'O')", baseEntry, baseEntry);
			}
	}

	/**
	 * The stock movements of one document line.
	 */
	private class Stock
	{
		final Kind kind;
		final int docEntry, docNum, lineNum;
		final LocalDate date;
		final String itemCode;
		final boolean batches, serials;

		Stock(Kind kind, int docEntry, int docNum, LocalDate date, int lineNum, String itemCode, boolean batches, boolean serials)
		{
			this.kind = kind;
			this.docEntry = docEntry;
			this.docNum = docNum;
			this.date = date;
			this.lineNum = lineNum;
			this.itemCode = itemCode;
			this.batches = batches;
			this.serials = serials;
		}

		/**
		 * Moves the line's quantity (in stock units) into (sign 1) or out of (-1) the warehouse,
		 * with its batches or serials and the bins of the given locations element.
		 */
		void move(Element line, String whs, int sign, double quantity, String locations) throws SQLException, B1If.Refusal
		{
			List<Element> batchList = children(child(line, "batches"), "batch");
			List<Element> serialList = children(child(line, "serials"), "serial");
			List<Element> bins = children(child(line, locations), "location");
			batchList.removeIf(b -> number(text(b, "assignedQuantity"), 0) == 0);
			if (batches && batchList.isEmpty() || serials && serialList.isEmpty())
				throw new B1If.Refusal("DI", "Item '" + itemCode + "' needs " + (batches ? "batches" : "serial numbers") + " in line " + lineNum);
			if (batches)
				quantity = 0;
			for (Element batch : batchList)
				quantity += number(text(batch, "assignedQuantity"), 0);
			if (serials)
				quantity = serialList.size();
			add("OITW", "OnHand", sign * quantity, itemCode + " in warehouse " + whs, "ItemCode", itemCode, "WhsCode", whs);
			if (!batches && !serials && bins.isEmpty())
				return;
			int logEntry = next("OITL", "LogEntry");
			update("insert into OITL (\"LogEntry\", \"ItemCode\", \"DocEntry\", \"DocLine\", \"DocType\", \"DocNum\", \"DocDate\", \"LocType\", \"LocCode\", \"DocQty\", \"StockEff\","
					+ " \"ManagedBy\") values (?, ?, ?, ?, ?, ?, ?, 64, ?, ?, 1, ?)", logEntry, itemCode, docEntry, lineNum, kind.objType, docNum, date, whs, sign * quantity,
					batches ? BATCHES : serials ? SERIALS : null);
			if (!batches && !serials)
				for (Element bin : bins)
					bin(logEntry, bin, whs, sign, null, null);
			for (Element batch : batchList)
			{
				String number = text(batch, "batchNumber");
				double batchQuantity = number(text(batch, "assignedQuantity"), 0);
				int abs = master("OBTN", number, sign, optionalDate(text(batch, "productionDate")), optionalDate(text(batch, "expiryDate")),
						text(batch, "attribute1"), text(batch, "attribute2"), text(batch, "details"));
				String sysNumber = transaction(logEntry, abs, "OBTN", sign * batchQuantity);
				add("OBTQ", "Quantity", sign * batchQuantity, "batch " + number + " of " + itemCode + " in warehouse " + whs,
						"ItemCode", itemCode, "SysNumber", sysNumber, "WhsCode", whs, "MdAbsEntry", abs);
				for (Element bin : children(child(batch, locations), "location"))
					bin(logEntry, bin, whs, sign, "OBBQ", abs);
			}
			for (Element serial : serialList)
			{
				String number = text(serial, "serialNumber");
				int abs = master("OSRN", number, sign, null, null, text(serial, "manufacturerNumber"), text(serial, "lotNumber"), text(serial, "details"));
				String sysNumber = transaction(logEntry, abs, "OSRN", sign);
				add("OSRQ", "Quantity", sign, "serial " + number + " of " + itemCode + " in warehouse " + whs,
						"ItemCode", itemCode, "SysNumber", sysNumber, "WhsCode", whs, "MdAbsEntry", abs);
				Element bin = child(serial, locations.equals("locations") ? "location" : "locationTo");
				if (bin != null)
					bin(logEntry, bin, whs, sign, "OSBQ", abs);
			}
		}

		/**
		 * The AbsEntry of the item's batch (OBTN) or serial (OSRN) of that number; a receipt
		 * creates a missing one.
		 */
		private int master(String table, String number, int sign, LocalDate made, LocalDate expires, String mnfSerial, String lot, String notes)
				throws SQLException, B1If.Refusal
		{
			String abs = value("select \"AbsEntry\" from " + table + " where \"ItemCode\" = ? and \"DistNumber\" = ?", itemCode, number);
			if (abs != null)
				return Integer.parseInt(abs);
			if (sign < 0 || number == null)
				throw new B1If.Refusal("DI", (table.equals("OBTN") ? "Batch '" : "Serial number '") + number + "' of item '" + itemCode + "' not found");
			int entry = next(table, "AbsEntry");
			String sysNumber = value("select coalesce(max(\"SysNumber\"), 0) + 1 from " + table + " where \"ItemCode\" = ?", itemCode);
			if (table.equals("OBTN"))
				update("insert into OBTN (\"AbsEntry\", \"ItemCode\", \"SysNumber\", \"DistNumber\", \"MnfDate\", \"ExpDate\", \"MnfSerial\", \"LotNumber\", \"Notes\", \"InDate\")"
						+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", entry, itemCode, sysNumber, number, made, expires, mnfSerial, lot, notes, date);
			else
				update("insert into OSRN (\"AbsEntry\", \"ItemCode\", \"SysNumber\", \"DistNumber\", \"MnfSerial\", \"LotNumber\", \"Notes\", \"InDate\")"
						+ " values (?, ?, ?, ?, ?, ?, ?, ?)", entry, itemCode, sysNumber, number, mnfSerial, lot, notes, date);
			return entry;
		}

		/**
		 * Logs the batch or serial in ITL1; returns its SysNumber.
		 */
		private String transaction(int logEntry, int abs, String table, double quantity) throws SQLException
		{
			String sysNumber = value("select \"SysNumber\" from " + table + " where \"AbsEntry\" = ?", abs);
			update("insert into ITL1 (\"LogEntry\", \"ItemCode\", \"SysNumber\", \"Quantity\", \"MdAbsEntry\") values (?, ?, ?, ?, ?)", logEntry, itemCode, sysNumber, quantity, abs);
			return sysNumber;
		}

		/**
		 * Moves the quantity of a location element into or out of its bin, which must be one of
		 * the warehouse, for the item and for its batch (OBBQ) or serial (OSBQ) if any; logs it in
		 * OBTL.
		 */
		private void bin(int logEntry, Element location, String whs, int sign, String table, Integer abs) throws SQLException, B1If.Refusal
		{
			String binAbs = value("select \"AbsEntry\" from OBIN where \"AbsEntry\" = ? and \"WhsCode\" = ?", text(location, "id"), whs);
			if (binAbs == null)
				throw new B1If.Refusal("DI", "Bin '" + text(location, "code") + "' not found in warehouse " + whs);
			double quantity = sign * (abs != null && table.equals("OSBQ") ? 1 : number(text(location, "assignedQuantity"), 0));
			update("insert into OBTL (\"AbsEntry\", \"ITLEntry\", \"BinAbs\", \"SnBMDAbs\", \"Quantity\", \"ActionType\") values (?, ?, ?, ?, ?, ?)",
					next("OBTL", "AbsEntry"), logEntry, binAbs, abs, quantity, sign > 0 ? 1 : 2);
			String what = itemCode + " in bin " + text(location, "code");
			add("OIBQ", "OnHandQty", quantity, what, "ItemCode", itemCode, "BinAbs", binAbs, "WhsCode", whs);
			if (table != null)
				add(table, "OnHandQty", quantity, what, "ItemCode", itemCode, "SnBMDAbs", abs, "BinAbs", binAbs, "WhsCode", whs);
		}
	}

	/**
	 * Adds delta to the quantity of the row with the given key (name, value, ...), made where
	 * missing; refuses stock below zero.
	 */
	private void add(String table, String quantity, double delta, String what, Object... key) throws SQLException, B1If.Refusal
	{
		List<String> names = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < key.length; i += 2)
		{
			names.add("\"" + key[i] + "\"");
			values.add(key[i + 1]);
		}
		String where = String.join(" = ? and ", names) + " = ?";
		List<Object> change = new ArrayList<>(values);
		change.add(0, delta);
		if (update("update " + table + " set \"" + quantity + "\" = \"" + quantity + "\" + ? where " + where, change.toArray()) == 0)
		{
			List<Object> row = new ArrayList<>(values);
			names.add("\"" + quantity + "\"");
			row.add(delta);
			if (!table.equals("OITW"))
			{
				names.add("\"AbsEntry\"");
				row.add(next(table, "AbsEntry"));
			}
			update("insert into " + table + " (" + String.join(", ", names) + ") values (?" + ", ?".repeat(row.size() - 1) + ")", row.toArray());
		}
		if (number(value("select \"" + quantity + "\" from " + table + " where " + where, values.toArray()), 0) < 0)
			throw new B1If.Refusal("DI", "Not enough stock of " + what);
	}

	/**
	 * A pick list's picked quantities: a line is picked (Y) at its released quantity, partly (P)
	 * below; the list is picked with all its lines.
	 */
	private String pick(Element doc, Element lines) throws SQLException, B1If.Refusal
	{
		Integer absEntry = integer(text(doc, "docId"));
		for (Element line : children(lines, "line"))
		{
			double picked = number(text(line, "pickedQuantity"), 0);
			found(update("update PKL1 set \"PickQtty\" = ?, \"PickStatus\" = case when ? >= \"RelQtty\" then 'Y' when ? > 0 then 'P' else \"PickStatus\" end"
					+ " where \"AbsEntry\" = ? and \"PickEntry\" = ?", picked, picked, picked, absEntry, integer(text(line, "docLine"))), "Line " + text(line, "docLine") + " of pick list " + absEntry);
		}
		found(update("update OPKL set \"Status\" = case when exists (select 1 from PKL1 where \"AbsEntry\" = ? and \"PickStatus\" in ('R', 'P')) then 'P' else 'Y' end"
				+ " where \"AbsEntry\" = ?", absEntry, absEntry), "Pick list " + absEntry);
		return String.valueOf(absEntry);
	}

	/**
	 * A counting's counted lines with their counted batches (INC2) and serials (INC3).
	 */
	private String count(Element lines) throws SQLException, B1If.Refusal
	{
		String docEntry = null;
		for (Element line : children(lines, "line"))
		{
			docEntry = text(line, "docId");
			Integer lineNum = integer(text(line, "docLine"));
			found(update("update INC1 set \"CountQty\" = ?, \"Counted\" = ?, \"LineStatus\" = ? where \"DocEntry\" = ? and \"LineNum\" = ?", number(text(line, "countedQuantity"), 0),
					"true".equals(text(line, "isCounted")) ? "Y" : "N", "true".equals(text(line, "isClosed")) ? "C" : "O", integer(docEntry), lineNum),
					"Line " + lineNum + " of counting " + docEntry);
			update("delete from INC2 where \"DocEntry\" = ? and \"LineNum\" = ?", integer(docEntry), lineNum);
			update("delete from INC3 where \"DocEntry\" = ? and \"LineNum\" = ?", integer(docEntry), lineNum);
			for (Element b : children(child(line, "batches"), "batch"))
				update("insert into INC2 (\"DocEntry\", \"LineNum\", \"DistNumber\", \"Quantity\", \"MnfDate\", \"ExpDate\", \"MnfSerial\", \"LotNumber\", \"Notes\") values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
						integer(docEntry), lineNum, text(b, "batchNumber"), number(text(b, "countedQuantity"), 0), optionalDate(text(b, "productionDate")),
						optionalDate(text(b, "expiryDate")), text(b, "attribute1"), text(b, "attribute2"), text(b, "details"));
			for (Element s : children(child(line, "serials"), "serial"))
				update("insert into INC3 (\"DocEntry\", \"LineNum\", \"DistNumber\", \"SysNumber\", \"MnfSerial\", \"LotNumber\", \"Notes\") values (?, ?, ?, ?, ?, ?, ?)",
						integer(docEntry), lineNum, text(s, "serialNumber"), integer(text(s, "systemNumber")), text(s, "manufacturerNumber"), text(s, "lotNumber"), text(s, "details"));
		}
		return docEntry;
	}

	/**
	 * A recipe production: its header and lines, and the goods issue of the lines.
	 */
	private String recipe(Element doc, Element lines) throws SQLException, B1If.Refusal
	{
		String docEntry = insert("@CMP_ORCP", "DocEntry", new String[] {"DocNum", "U_Code", "U_Name", "U_Quantity", "U_Date", "U_Time"}, next("@CMP_ORCP", "DocNum"),
				item(text(doc, "code")).get(4), text(doc, "name"), number(text(doc, "quantity"), 0), date(text(doc, "date")), time(text(doc, "time")));
		int lineId = 1;
		for (Element line : children(lines, "line"))
			update("insert into \"@CMP_RCP1\" (\"DocEntry\", \"LineId\", \"U_ItemCode\", \"U_Quantity\", \"U_WhsCode\", \"U_BatchNum\") values (?, ?, ?, ?, ?, ?)", Integer.valueOf(docEntry),
					lineId++, text(line, "itemCode"), number(text(line, "quantity"), 0), text(line, "warehouseCode"), text(line, "batchNumber"));
		if ("true".equals(text(doc, "bookIGE")))
			document(KINDS.get("ige"), doc, lines);
		return docEntry;
	}

	/**
	 * A maintenance task's execution with its values, and the task's next execution.
	 */
	private String execution(Element execution) throws SQLException, B1If.Refusal
	{
		Element task = required(execution, "task");
		found(update("update \"@CMP_MTPN_TASKS\" set \"U_NextDate\" = ?, \"U_NextTime\" = ? where \"Code\" = ?", optionalDate(text(task, "nextExecutionDate")),
				time(text(task, "nextExecutionTime")), text(task, "code")), "Task " + text(task, "code"));
		String docEntry = insert("@CMP_MTPN_EXEC", "DocEntry", new String[] {"U_TaskCode", "U_Date", "U_Time", "U_Emp", "U_Emp2", "U_Remarks"}, text(task, "code"),
				date(text(execution, "date")), time(text(execution, "time")), text(execution, "employee"), text(execution, "employee2"), text(execution, "remarks"));
		int lineId = 1;
		for (Element line : children(child(execution, "lines"), "line"))
			update("insert into \"@CMP_MTPN_EXEC1\" (\"DocEntry\", \"LineId\", \"U_LineName\", \"U_Value\") values (?, ?, ?, ?)", Integer.valueOf(docEntry), lineId++,
					text(line, "name"), text(line, "value"));
		return docEntry;
	}

	/**
	 * The cheese production plan: entries set the planned quantity of an item and day, or, in a
	 * close element, mark it packed.
	 */
	private String plan(Element body) throws SQLException, B1If.Refusal
	{
		for (Element e : children(child(body, "close"), "entry"))
			update("update \"@CMP_PLAN\" set \"U_Closed\" = 'Y' where \"U_ItemCode\" = ? and \"U_Date\" = ?", text(e, "itemCode"), date(text(e, "date")));
		for (Element e : children(child(body, "entries"), "entry"))
		{
			String itemCode = item(text(e, "itemCode")).get(4);
			LocalDate day = date(text(e, "date"));
			String packOnly = "true".equals(text(e, "packOnly")) ? "Y" : "N";
			Object[] values = {number(text(e, "quantity"), 0), integer(text(e, "priority")), itemCode, day, packOnly};
			if (update("update \"@CMP_PLAN\" set \"U_Quantity\" = ?, \"U_Priority\" = ? where \"U_ItemCode\" = ? and \"U_Date\" = ? and \"U_PackOnly\" = ? and \"U_Closed\" = 'N'", values) == 0)
				update("insert into \"@CMP_PLAN\" (\"U_Quantity\", \"U_Priority\", \"U_ItemCode\", \"U_Date\", \"U_PackOnly\", \"Code\") values (?, ?, ?, ?, ?, ?)",
						values[0], values[1], itemCode, day, packOnly, itemCode + "-" + day.format(DATE) + (packOnly.equals("Y") ? "-P" : "") + "-" + next("@CMP_PLAN", "Code"));
		}
		return null;
	}

	private String files(Element files) throws SQLException, B1If.Refusal
	{
		String key = null;
		for (Element file : children(files, "file"))
		{
			byte[] data;
			try
			{
				data = Base64.getMimeDecoder().decode(orElse(text(file, "data"), ""));
			}
			catch (IllegalArgumentException e)
			{
				throw new B1If.Refusal("COBI", "File '" + text(file, "name") + "' is not base64: " + e.getMessage());
			}
			key = insert("B1IF_FILES", "Id", new String[] {"FileName", "Data"}, required(file, "name").getTextContent(), data);
		}
		return key;
	}

	/**
	 * Attaches uploaded files to a document: OATC/ATC1 and the document's AtcEntry.
	 */
	private String attachment(Element body) throws SQLException, B1If.Refusal
	{
		Kind kind = KINDS.get(orElse(text(body, "docType"), ""));
		if (kind == null)
			throw new B1If.Refusal("COBI", "Unknown document type '" + text(body, "docType") + "'");
		int absEntry = next("OATC", "AbsEntry");
		update("insert into OATC (\"AbsEntry\") values (?)", absEntry);
		int line = 1;
		for (Element name : children(child(body, "fileNames"), "fileName"))
		{
			String fileName = name.getTextContent();
			if (value("select max(\"Id\") from B1IF_FILES where \"FileName\" = ?", fileName) == null)
				throw new B1If.Refusal("DI", "File '" + fileName + "' was not uploaded");
			int dot = fileName.lastIndexOf('.');
			update("insert into ATC1 (\"AbsEntry\", \"Line\", \"FileName\", \"FileExt\", \"Date\") values (?, ?, ?, ?, current_date)",
					absEntry, line++, dot < 0 ? fileName : fileName.substring(0, dot), dot < 0 ? "" : fileName.substring(dot + 1));
		}
		found(update("update " + kind.header + " set \"AtcEntry\" = ? where \"DocEntry\" = ?", absEntry, integer(text(body, "docId"))),
				"Document " + text(body, "docId") + " of type " + text(body, "docType"));
		return String.valueOf(absEntry);
	}

	/**
	 * The item's name, batch and serial management, unit group and code.
	 */
	private List<String> item(String itemCode) throws SQLException, B1If.Refusal
	{
		List<String> item = row("select \"ItemName\", \"ManBtchNum\", \"ManSerNum\", \"UgpEntry\", \"ItemCode\" from OITM where \"ItemCode\" = ?", itemCode);
		if (item == null)
			throw new B1If.Refusal("DI", "Item '" + itemCode + "' not found");
		return item;
	}

	private String warehouse(String code) throws SQLException, B1If.Refusal
	{
		if (value("select \"WhsCode\" from OWHS where \"WhsCode\" = ?", code) == null)
			throw new B1If.Refusal("DI", "Warehouse '" + code + "' not found");
		return code;
	}

	private static void found(int rows, String what) throws B1If.Refusal
	{
		if (rows == 0)
			throw new B1If.Refusal("DI", what + " not found");
	}

	/**
	 * The next number of the column of a table (for a text column: of its numbers).
	 */
	private int next(String table, String column) throws SQLException
	{
		return Integer.parseInt(value("select coalesce(max(cast(\"" + column + "\" as signed)), 0) + 1 from \"" + table + "\""));
	}

	private String insert(String table, String key, String[] columns, Object... values) throws SQLException
	{
		int id = next(table, key);
		Object[] row = new Object[values.length + 1];
		row[0] = id;
		System.arraycopy(values, 0, row, 1, values.length);
		update("insert into \"" + table + "\" (\"" + key + "\", \"" + String.join("\", \"", columns) + "\") values (?" + ", ?".repeat(values.length) + ")", row);
		return String.valueOf(id);
	}

	private int update(String sql, Object... values) throws SQLException
	{
		try (PreparedStatement ps = prepare(sql, values))
		{
			return ps.executeUpdate();
		}
	}

	private String value(String sql, Object... values) throws SQLException
	{
		List<String> row = row(sql, values);
		return row == null ? null : row.get(0);
	}

	private List<String> row(String sql, Object... values) throws SQLException
	{
		try (PreparedStatement ps = prepare(sql, values); ResultSet rs = ps.executeQuery())
		{
			if (!rs.next())
				return null;
			List<String> row = new ArrayList<>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				row.add(rs.getString(i));
			return row;
		}
	}

	private PreparedStatement prepare(String sql, Object... values) throws SQLException
	{
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}

	/**
	 * A date yyyyMMdd; today when missing.
	 */
	private static LocalDate date(String text) throws B1If.Refusal
	{
		try
		{
			return text == null ? LocalDate.now() : LocalDate.parse(text, DATE);
		}
		catch (RuntimeException e)
		{
			throw new B1If.Refusal("COBI", "Bad date '" + text + "'");
		}
	}

	private static LocalDate optionalDate(String text) throws B1If.Refusal
	{
		return text == null ? null : date(text);
	}

	/**
	 * A time HH:mm as the ERP keeps it, HHmm.
	 */
	private static Integer time(String text)
	{
		return text == null ? null : Integer.valueOf(text.replace(":", ""));
	}

	private static double number(String text, double otherwise)
	{
		return text == null ? otherwise : Double.parseDouble(text);
	}

	private static Integer integer(String text)
	{
		return text == null ? null : Integer.valueOf(text);
	}

	private static String orElse(String text, String other)
	{
		return text != null ? text : other;
	}

	static Element required(Element parent, String name) throws B1If.Refusal
	{
		Element e = child(parent, name);
		if (e == null)
			throw new B1If.Refusal("COBI", "<" + parent.getTagName() + "> has no <" + name + ">");
		return e;
	}

	static Element child(Element parent, String name)
	{
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	static List<Element> children(Element parent, String name)
	{
		List<Element> list = new ArrayList<>();
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				list.add((Element) n);
		return list;
	}

	/**
	 * The trimmed text of the child element, null when it is missing or empty.
	 */
	static String text(Element parent, String name)
	{
		Element e = child(parent, name);
		String text = e == null ? null : e.getTextContent().trim();
		return text == null || text.isEmpty() ? null : text;
	}
}
