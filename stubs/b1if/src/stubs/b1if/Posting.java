/*
 * Part of the Integration Framework stand-in (B1If): books one <cobiwms> message in the stand-in ERP
 * tables of a company database, as the ERP would. A document (body type ign, ige, wtr, wtq, dln,
 * pdn, por, prq, rdn, rpd, rdr, inv, pch, rrr, prr) is handed, in the JSON shape of its entity, to
 * the Service Layer stand-in's engine (stubs.servicelayer.Store), which books it as it books the
 * Service Layer's documents: base lines, batches, serials, bins and stock. Updates of
 * a pick list (pkl) or counting (inc) change their lines; the ingredient batches of a receipt's lines
 * go to @CMP_IGN_INGR; a recipe production (rcp) also books the
 * goods issue of its ingredients; the cheese and maintenance messages (cnb, mtpn, updRdrDelDat,
 * cheesePlan, cheeseProd, cheeseWeight, cheeseAlloc) go to their user tables. A log message goes to
 * B1IF_LOG, uploaded files to B1IF_FILES, an attachment (atc) to OATC/ATC1 and the document's
 * "AtcEntry". What the ERP would refuse (an unknown item, warehouse, bin, partner, batch or document,
 * missing batches or serials, stock below zero) is refused with its reason.
 */
package stubs.b1if;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.servicelayer.Entities;
import stubs.servicelayer.Entities.Entity;
import stubs.servicelayer.SlException;
import stubs.servicelayer.Store;

class Posting
{
	/**
	 * The entity of each document message type.
	 */
	private static final Map<String, String> DOCUMENTS = Map.ofEntries(
			Map.entry("ign", "InventoryGenEntries"), Map.entry("ige", "InventoryGenExits"), Map.entry("wtr", "StockTransfers"),
			Map.entry("wtq", "InventoryTransferRequests"), Map.entry("dln", "DeliveryNotes"), Map.entry("pdn", "PurchaseDeliveryNotes"),
			Map.entry("por", "PurchaseOrders"), Map.entry("prq", "PurchaseRequests"), Map.entry("rdn", "Returns"), Map.entry("rpd", "PurchaseReturns"),
			Map.entry("rdr", "Orders"), Map.entry("inv", "Invoices"), Map.entry("pch", "PurchaseInvoices"), Map.entry("rrr", "ReturnRequest"),
			Map.entry("prr", "GoodsReturnRequest"), Map.entry("inc", "InventoryCountings"));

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
				if (!DOCUMENTS.containsKey(type))
					throw new B1If.Refusal("COBI", "Unknown message type '" + type + "'");
				return document(type, required(body, "document"), child(body, "lines"));
		}
	}

	/**
	 * Books a document through the Service Layer stand-in's engine (Store): the message in the
	 * JSON shape of the entity, as the Service Layer takes it. The message's checks that the engine
	 * lacks stay here: a known warehouse and bin, batches or serials where the item needs them, no
	 * stock below zero.
	 */
	private String document(String type, Element doc, Element lines) throws SQLException, B1If.Refusal
	{
		Entity entity = Entities.get(DOCUMENTS.get(type));
		boolean transfer = type.equals("wtr") || type.equals("wtq");
		String owner = text(doc, "employeeId");
		JsonObject json = new JsonObject();
		json.addProperty("DocDate", date(text(doc, "date")).toString());
		json.addProperty("CardCode", text(doc, "businessPartner"));
		json.addProperty("Reference2", text(doc, "reference"));
		json.addProperty("Comments", text(doc, "comments"));
		json.addProperty("DocumentsOwner", owner == null || owner.equals("-1") ? null : Integer.valueOf(owner));
		JsonArray jsonLines = new JsonArray();
		Set<String> items = new HashSet<>();
		for (Element line : children(lines, "line"))
		{
			String itemCode = text(line, "itemCode");
			List<String> item = item(itemCode);
			String whs = warehouse(text(line, "warehouseCode"));
			String toWhs = transfer ? warehouse(text(line, "warehouseToCode")) : null;
			Integer baseType = integer(text(line, "baseDocType")), baseLine = integer(text(line, "baseDocLine"));
			JsonObject l = new JsonObject();
			l.addProperty("ItemCode", itemCode);
			l.addProperty("ItemDescription", orElse(text(line, "itemName"), item.get(0)));
			l.addProperty("Quantity", number(text(line, "quantity"), 0));
			l.addProperty("WarehouseCode", toWhs != null ? toWhs : whs);
			l.addProperty("FromWarehouseCode", toWhs != null ? whs : null);
			l.addProperty("BaseType", baseType);
			l.addProperty("BaseEntry", integer(text(line, "baseDocId")));
			// A receipt from a production order counts against the order, not one of its lines.
			l.addProperty("BaseLine", baseLine == null || baseLine < 0 || entity.stock > 0 && Integer.valueOf(202).equals(baseType) ? null : baseLine);
			l.addProperty("UoMEntry", integer(text(line, "unitId")));
			l.addProperty("TransactionType", "true".equals(text(line, "discarded")) ? "botrntReject" : null);
			List<Element> batchList = children(child(line, "batches"), "batch");
			List<Element> serialList = children(child(line, "serials"), "serial");
			batchList.removeIf(b -> number(text(b, "assignedQuantity"), 0) == 0);
			boolean batches = item.get(1).equals("Y"), serials = item.get(2).equals("Y");
			if (entity.stock != 0 && (batches && batchList.isEmpty() || serials && serialList.isEmpty()))
				throw new B1If.Refusal("DI", "Item '" + itemCode + "' needs " + (batches ? "batches" : "serial numbers") + " in line " + jsonLines.size());
			boolean into = entity.stock > 0 && !transfer;
			JsonArray batchArray = new JsonArray(), serialArray = new JsonArray(), bins = new JsonArray();
			for (Element b : batchList)
			{
				JsonObject o = new JsonObject();
				o.addProperty("BatchNumber", text(b, "batchNumber"));
				o.addProperty("Quantity", number(text(b, "assignedQuantity"), 0));
				o.addProperty("ManufacturingDate", isoDate(text(b, "productionDate")));
				o.addProperty("ExpiryDate", isoDate(text(b, "expiryDate")));
				o.addProperty("ManufacturerSerialNumber", text(b, "attribute1"));
				o.addProperty("InternalSerialNumber", text(b, "attribute2"));
				o.addProperty("Notes", text(b, "details"));
				for (Element bin : children(child(b, "locations"), "location"))
					bins.add(bin(bin, whs, batchArray.size(), null, into));
				for (Element bin : children(child(b, "locationsTo"), "location"))
					bins.add(bin(bin, toWhs, batchArray.size(), null, true));
				batchArray.add(o);
			}
			for (Element s : serialList)
			{
				JsonObject o = new JsonObject();
				o.addProperty("InternalSerialNumber", text(s, "serialNumber"));
				o.addProperty("ManufacturerSerialNumber", text(s, "manufacturerNumber"));
				o.addProperty("BatchID", text(s, "lotNumber"));
				o.addProperty("Notes", text(s, "details"));
				o.addProperty("Quantity", 1);
				if (child(s, "location") != null)
					bins.add(bin(child(s, "location"), whs, serialArray.size(), 1.0, into));
				if (transfer && child(s, "locationTo") != null)
					bins.add(bin(child(s, "locationTo"), toWhs, serialArray.size(), 1.0, true));
				serialArray.add(o);
			}
			if (!batches && !serials)
			{
				for (Element bin : children(child(line, "locations"), "location"))
					bins.add(bin(bin, whs, null, null, into));
				for (Element bin : transfer ? children(child(line, "locationsTo"), "location") : List.<Element>of())
					bins.add(bin(bin, toWhs, null, null, true));
			}
			l.add("BatchNumbers", batchArray);
			l.add("SerialNumbers", serialArray);
			l.add(transfer ? "StockTransferLinesBinAllocations" : "DocumentLinesBinAllocations", bins);
			if (jsonLines.isEmpty() && transfer)
			{
				json.addProperty("FromWarehouse", whs);
				json.addProperty("ToWarehouse", toWhs);
			}
			jsonLines.add(l);
			items.add(item.get(4));
		}
		if (jsonLines.isEmpty())
			throw new B1If.Refusal("DI", "The document has no lines");
		json.add(transfer ? "StockTransferLines" : "DocumentLines", jsonLines);
		String docEntry;
		try
		{
			docEntry = new Store(c, c.getCatalog()).addDocument(entity, json).get("DocEntry").getAsString();
		}
		catch (SlException e)
		{
			throw new B1If.Refusal("DI", e.getMessage());
		}
		// The ingredient batches of a receipt's lines (cheese) are kept with the line.
		List<Element> lineList = children(lines, "line");
		for (int i = 0; i < lineList.size(); i++)
		{
			int lineId = 0;
			for (Element batch : children(child(lineList.get(i), "ingredientBatches"), "line"))
			{
				String itemCode = value("select \"ItemCode\" from OBTN where \"DistNumber\" = ?", text(batch, "batchNumber"));
				if (itemCode == null)
					throw new B1If.Refusal("DI", "Ingredient batch '" + text(batch, "batchNumber") + "' not found");
				update("insert into \"@CMP_IGN_INGR\" (\"DocEntry\", \"LineNum\", \"LineId\", \"U_ItemCode\", \"U_BatchNum\") values (?, ?, ?, ?, ?)",
						Integer.valueOf(docEntry), i, lineId++, itemCode, text(batch, "batchNumber"));
			}
		}
		String whs = "'warehouse ' || \"WhsCode\"", bin = "'bin ' || (select \"BinCode\" from OBIN where \"AbsEntry\" = \"BinAbs\")";
		for (String itemCode : entity.stock == 0 ? Set.<String>of() : items)
			for (String[] t : new String[][] {{"OITW", "OnHand", whs}, {"OBTQ", "Quantity", whs}, {"OSRQ", "Quantity", whs}, {"OIBQ", "OnHandQty", bin},
					{"OBBQ", "OnHandQty", bin}, {"OSBQ", "OnHandQty", bin}})
			{
				String where = value("select " + t[2] + " from " + t[0] + " where \"ItemCode\" = ? and \"" + t[1] + "\" < 0", itemCode);
				if (where != null)
					throw new B1If.Refusal("DI", "Not enough stock of " + itemCode + " in " + where);
			}
		return docEntry;
	}

	/**
	 * The bin allocation of a location element, which must be a bin of the warehouse: its quantity
	 * (or the given one) into or out of the bin, for the batch or serial of that index if any.
	 */
	private JsonObject bin(Element location, String whs, Integer index, Double quantity, boolean into) throws SQLException, B1If.Refusal
	{
		if (value("select \"AbsEntry\" from OBIN where \"AbsEntry\" = ? and \"WhsCode\" = ?", text(location, "id"), whs) == null)
			throw new B1If.Refusal("DI", "Bin '" + text(location, "code") + "' not found in warehouse " + whs);
		JsonObject o = new JsonObject();
		o.addProperty("BinAbsEntry", integer(text(location, "id")));
		o.addProperty("Quantity", quantity != null ? quantity : number(text(location, "assignedQuantity"), 0));
		o.addProperty("SerialAndBatchNumbersBaseLine", index);
		o.addProperty("BinActionType", into ? "batToWarehouse" : "batFromWarehouse");
		return o;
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
			document("ige", doc, lines);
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
		String docType = orElse(text(body, "docType"), "");
		if (!DOCUMENTS.containsKey(docType))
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
			// Only the name, extension and date go into ATC1 in this stub. The file is not copied
			// and no path is kept, unlike the ERP, which copies an attachment into its attachments
			// folder and records its path.
			update("insert into ATC1 (\"AbsEntry\", \"Line\", \"FileName\", \"FileExt\", \"Date\") values (?, ?, ?, ?, current_date)",
					absEntry, line++, dot < 0 ? fileName : fileName.substring(0, dot), dot < 0 ? "" : fileName.substring(dot + 1));
		}
		found(update("update " + Entities.get(DOCUMENTS.get(docType)).table + " set \"AtcEntry\" = ? where \"DocEntry\" = ?", absEntry, integer(text(body, "docId"))),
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
		// In this stub every key and number comes from the highest value already in the table plus
		// one, with text keys cast to numbers and 1 for an empty table. The ERP instead draws
		// document keys and numbers from its numbering series.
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
	 * A date yyyyMMdd as the Service Layer takes it, yyyy-MM-dd; null when missing.
	 */
	private static String isoDate(String text) throws B1If.Refusal
	{
		return text == null ? null : date(text).toString();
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
