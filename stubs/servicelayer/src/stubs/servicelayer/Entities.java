/*
 * Part of the Service Layer stand-in (see ServiceLayer): the table that maps each entity of
 * /b1s/v2 to its ERP table, each field to its column (with the Service Layer's enum names for the
 * column's codes) and each collection to its child table. Fields whose column a company database
 * lacks are left out of answers and writes; "U_" fields map to the column of the same name.
 */
package stubs.servicelayer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Entities
{
	/** Collections that are not rows of a child table but batch, serial and bin records of a line. */
	enum Kind
	{
		ROWS, BATCHES, SERIALS, BINS
	}

	static final class Field
	{
		final String json, column;
		final Map<String, String> toJson = new HashMap<>(), toDb = new HashMap<>();

		Field(String json, String column, String map)
		{
			this.json = json;
			this.column = column;
			if (map == null)
				return;
			for (String pair : MAPS.getOrDefault(map, map).split("\\|"))
			{
				String[] kv = pair.split("=", 2);
				toJson.put(kv[0], kv[1]);
				if (!kv[0].isEmpty())
					toDb.putIfAbsent(kv[1], kv[0]);
			}
		}
	}

	static final class Child
	{
		final String json;
		final Kind kind;
		final Entity entity;
		/** Pairs of parent column and child column that join the child rows. */
		final String[][] link;

		Child(String json, Kind kind, Entity entity, String link)
		{
			this.json = json;
			this.kind = kind;
			this.entity = entity;
			String[] pairs = link == null ? new String[0] : link.split(",");
			this.link = new String[pairs.length][];
			for (int i = 0; i < pairs.length; i++)
				this.link[i] = (pairs[i].contains("=") ? pairs[i] : pairs[i] + "=" + pairs[i]).split("=");
		}
	}

	public static final class Entity
	{
		public final String name, table;
		/** JSON name of the key field (first in the field list); number: of the document number. */
		final String key;
		String number;
		final Map<String, Field> fields = new LinkedHashMap<>();
		final Map<String, Child> children = new LinkedHashMap<>();
		/** Object type of a document, its stock effect (-1 issue, 1 receipt, 2 transfer), closed when added. */
		String objType;
		public int stock;
		boolean closed;
		boolean userTable;
		/** Computed columns added to the table's own in answers. */
		String computed = "";

		/**
		 * Each entity answers and accepts only the fields named in its spec, a small share of the
		 * properties the Service Layer exposes for the same entity; a $filter or $orderby on any
		 * other field, except U_ fields and any field of a user table, answers 400.
		 */
		Entity(String name, String table, String fields)
		{
			this.name = name;
			this.table = table;
			String first = null;
			for (String spec : fields.trim().split("\\s+"))
			{
				String[] parts = spec.split(":", 3);
				Field f = new Field(parts[0], parts.length > 1 && !parts[1].isEmpty() ? parts[1] : parts[0], parts.length > 2 ? parts[2] : null);
				this.fields.put(f.json, f);
				if (first == null)
					first = f.json;
			}
			this.key = first;
		}

		Field field(String json)
		{
			Field f = fields.get(json);
			if (f == null && (json.startsWith("U_") || userTable) && json.matches("\\w+"))
				f = new Field(json, json, null);
			return f;
		}

		Entity computed(String columns)
		{
			computed = columns;
			return this;
		}

		Entity child(String json, Kind kind, Entity entity, String link)
		{
			children.put(json, new Child(json, kind, entity, link));
			return this;
		}
	}

	private static final Map<String, String> MAPS = Map.of(
			"YN", "Y=tYES|N=tNO|=tNO",
			"STATUS", "O=bost_Open|C=bost_Close|=bost_Open",
			"RESTRICT", "1=%1None|2=%1Specific%2|3=%1Single%2Only|4=%1Specific%2Group|5=%1Specific%2GroupOnly|=%1None");

	static final Map<String, Entity> BY_NAME = new HashMap<>();
	static final Map<String, Entity> BY_OBJTYPE = new HashMap<>();

	private static Entity add(Entity e)
	{
		BY_NAME.put(e.name, e);
		return e;
	}

	private static String restrict(String prefix, String noun)
	{
		return MAPS.get("RESTRICT").replace("%1", prefix).replace("%2", noun);
	}

	// Fields of the documents' header, line, batch, serial and bin records.
	private static final String DOC = "DocEntry DocNum DocObjectCode:ObjType DocDate DocDueDate DueDate:DocDueDate RequriedDate:ReqDate"
			+ " CardCode CardName NumAtCard Reference2:Ref2 Comments ShipToCode TransportationCode:TrnspCode"
			+ " DocumentStatus:DocStatus:STATUS ReserveInvoice:isIns:YN DocTotal PaidToDate DocumentsOwner:OwnerCode"
			+ " AttachmentEntry:AtcEntry PaymentGroupCode:GroupNum FromWarehouse:Filler ToWarehouse:ToWhsCode";
	private static final String LINE = "LineNum ItemCode ItemDescription:Dscription Quantity WarehouseCode:WhsCode FromWarehouseCode:FromWhsCod"
			+ " RemainingOpenQuantity:OpenQty PickQuantity:PickOty LineStatus:LineStatus:STATUS BaseType BaseEntry BaseLine:BaseLine"
			+ " UoMEntry:UomEntry MeasureUnit:unitMsr UnitsOfMeasurment:NumPerMsr ShipDate SupplierCatNum:SubCatNum Text"
			+ " ShipToCode ShipToDescription:ShipToDesc Price AccountCode:AcctCode COGSAccountCode:CogsAcct"
			+ " CostingCode:OcrCode CostingCode2:OcrCode2 CostingCode3:OcrCode3 CostingCode4:OcrCode4 CostingCode5:OcrCode5"
			+ " TransactionType:TranType:C=botrntComplete|R=botrntReject";
	static final Entity BATCH = new Entity("BatchNumbers", "OBTN", "BatchNumber:DistNumber Quantity ManufacturingDate:MnfDate"
			+ " ExpiryDate:ExpDate ManufacturerSerialNumber:MnfSerial InternalSerialNumber:LotNumber Notes BaseLineNumber");
	static final Entity SERIAL = new Entity("SerialNumbers", "OSRN", "InternalSerialNumber:DistNumber SystemSerialNumber:SysNumber"
			+ " ManufacturerSerialNumber:MnfSerial BatchID:LotNumber Notes Quantity BaseLineNumber");
	static final Entity BIN = new Entity("BinAllocations", "OBTL", "BinAbsEntry:BinAbs Quantity SerialAndBatchNumbersBaseLine"
			+ " BinActionType:ActionType:1=batToWarehouse|2=batFromWarehouse BaseLineNumber");

	/**
	 * A document entity on tables O{code} (header), {code}1 (lines), {code}2 and {code}3 (line
	 * and document expenses), {code}10 (text lines), {code}7 and {code}8 (packages).
	 */
	private static Entity document(String name, String code, String objType, int stock, String linesName)
	{
		Entity line = new Entity(linesName, code + "1", LINE)
				.child("BatchNumbers", Kind.BATCHES, BATCH, null)
				.child("SerialNumbers", Kind.SERIALS, SERIAL, null)
				.child(linesName.equals("StockTransferLines") ? "StockTransferLinesBinAllocations" : "DocumentLinesBinAllocations", Kind.BINS, BIN, null)
				.child("DocumentLineAdditionalExpenses", Kind.ROWS, new Entity("", code + "2", "GroupCode:ExpnsCode LineTotal PaidToDate BaseGroup"), "DocEntry,LineNum");
		Entity doc = add(new Entity(name, "O" + code, DOC))
				.child(linesName, Kind.ROWS, line, "DocEntry")
				.child("DocumentAdditionalExpenses", Kind.ROWS, new Entity("", code + "3", "LineNum BaseDocType:BaseMthd BaseDocEntry:BaseAbsEnt BaseDocLine:BaseLnNum LineTotal PaidToDate"), "DocEntry")
				.child("DocumentSpecialLines", Kind.ROWS, new Entity("", code + "10", "LineNum:LineSeq AfterLineNumber:AftLineNum OrderNumber:OrderNum LineType:LineType:T=dslt_Text|S=dslt_Subtotal LineText"), "DocEntry")
				.child("DocumentPackages", Kind.ROWS, new Entity("", code + "7", "Number:PackageNum Type:PackageTyp TotalWeight:Weight")
						.child("DocumentPackageItems", Kind.ROWS, new Entity("", code + "8", "LineNum PackageNumber:PackageNum ItemCode Quantity UoMEntry:UomEntry"), "DocEntry,PackageNum"), "DocEntry");
		doc.number = "DocNum";
		doc.objType = objType;
		doc.stock = stock;
		BY_OBJTYPE.put(objType, doc);
		return doc;
	}

	static
	{
		document("InventoryGenExits", "IGE", "60", -1, "DocumentLines").closed = true;
		document("InventoryGenEntries", "IGN", "59", 1, "DocumentLines").closed = true;
		document("StockTransfers", "WTR", "67", 2, "StockTransferLines").closed = true;
		document("InventoryTransferRequests", "WTQ", "1250000001", 0, "StockTransferLines");
		document("DeliveryNotes", "DLN", "15", -1, "DocumentLines");
		document("Returns", "RDN", "16", 1, "DocumentLines");
		document("Orders", "RDR", "17", 0, "DocumentLines");
		document("Invoices", "INV", "13", 0, "DocumentLines");
		document("PurchaseDeliveryNotes", "PDN", "20", 1, "DocumentLines");
		document("PurchaseReturns", "RPD", "21", -1, "DocumentLines");
		document("PurchaseOrders", "POR", "22", 0, "DocumentLines");
		document("PurchaseInvoices", "PCH", "18", 0, "DocumentLines");
		document("PurchaseRequests", "PRQ", "1470000113", 0, "DocumentLines");
		document("GoodsReturnRequest", "PRR", "234000032", 0, "DocumentLines");
		document("ReturnRequest", "RRR", "234000031", 0, "DocumentLines");
		// Drafts keep the object type of the document they stand for.
		document("Drafts", "DRF", "112", 0, "DocumentLines");

		Entity wor = add(new Entity("ProductionOrders", "OWOR", "AbsoluteEntry:DocEntry DocumentNumber:DocNum ItemNo:ItemCode"
				+ " PlannedQuantity:PlannedQty CompletedQuantity:CmpltQty DueDate StartDate Remarks:Comments Warehouse:Warehouse"
				+ " ProductionOrderType:Type:S=bopotStandard|P=bopotSpecial|D=bopotDisassembly|=bopotStandard CustomerCode:CardCode"
				+ " ProductionOrderStatus:Status:P=boposPlanned|R=boposReleased|L=boposClosed|C=boposCancelled"
				+ " ProductionOrderOriginEntry:OriginAbs ProductionOrderOriginNumber:OriginNum AttachmentEntry:AtcEntry"))
				.child("ProductionOrderLines", Kind.ROWS, new Entity("", "WOR1", "LineNumber:LineNum ItemNo:ItemCode ItemName"
						+ " PlannedQuantity:PlannedQty IssuedQuantity:IssuedQty BaseQuantity:BaseQty VisualOrder:VisOrder"
						+ " UoMEntry:UomEntry Warehouse:wareHouse LineText ItemType:ItemType:4=pit_Item|290=pit_Resource|-18=pit_Text|=pit_Item"
						+ " ProductionOrderIssueType:IssueType:M=im_Manual|B=im_Backflush StageID:StageId"), "DocEntry")
				.child("ProductionOrdersStages", Kind.ROWS, new Entity("", "WOR4", "StageID:StageId StageEntry:StgEntry SequenceNumber:SeqNum"), "DocEntry");
		wor.number = "DocumentNumber";
		wor.objType = "202";
		BY_OBJTYPE.put("202", wor);

		Entity pkl = add(new Entity("PickLists", "OPKL", "Absoluteentry:AbsEntry Name PickDate Remarks Status:Status:R=ps_Released|Y=ps_Picked|P=ps_PartiallyPicked|D=ps_PartiallyDelivered|C=ps_Closed"))
				.child("PickListsLines", Kind.ROWS, new Entity("", "PKL1", "LineNumber:PickEntry AbsoluteEntry:AbsEntry BaseObjectType:BaseObject"
						+ " OrderEntry:OrderEntry OrderRowID:OrderLine PickedQuantity:PickQtty ReleasedQuantity:RelQtty"
						+ " PickStatus:PickStatus:R=ps_Released|Y=ps_Picked|P=ps_PartiallyPicked|D=ps_PartiallyDelivered|C=ps_Closed")
						.child("BatchNumbers", Kind.BATCHES, BATCH, null)
						.child("SerialNumbers", Kind.SERIALS, SERIAL, null)
						.child("DocumentLinesBinAllocations", Kind.BINS, BIN, null), "AbsEntry");
		pkl.objType = "156";
		BY_OBJTYPE.put("156", pkl);

		Entity inc = add(new Entity("InventoryCountings", "OINC", "DocumentEntry:DocEntry DocumentNumber:DocNum CountDate Remarks"
				+ " Reference2:Ref2 CountingType:CountType:1=ctSingleCounter|2=ctMultipleCounters DocumentStatus:Status:O=cdsOpen|C=cdsClosed"
				+ " AttachmentEntry:AtcEntry"))
				.child("InventoryCountingLines", Kind.ROWS, new Entity("", "INC1", "LineNumber:LineNum ItemCode ItemDescription:ItemDesc"
						+ " WarehouseCode:WhsCode BinEntry:BinEntry UoMCode:UomCode UoMCountedQuantity:UomCntQty CountedQuantity:CountQty"
						+ " LineStatus:LineStatus:O=clsOpen|C=clsClosed Counted:Counted:YN CounterType:CounterTyp CounterID:CounterID"
						+ " MultipleCounterRole:MultCntRol InWarehouseQuantity:InWhsQty")
						.child("InventoryCountingBatchNumbers", Kind.ROWS, new Entity("", "INC2", "BatchNumber:DistNumber Quantity"
								+ " ManufactureDate:MnfDate ExpiryDate:ExpDate ManufacturerSerialNumber:MnfSerial InternalSerialNumber:LotNumber"
								+ " Notes BaseLineNumber:LineNum"), "DocEntry,LineNum")
						.child("InventoryCountingSerialNumbers", Kind.ROWS, new Entity("", "INC3", "InternalSerialNumber:DistNumber"
								+ " SystemSerialNumber:SysNumber ManufacturerSerialNumber:MnfSerial BatchID:LotNumber Notes Quantity"
								+ " BaseLineNumber:LineNum"), "DocEntry,LineNum"), "DocEntry")
				.child("IndividualCounters", Kind.ROWS, new Entity("", "INC8", "CounterID CounterNumber:CounterNum CounterName CounterType:CounterTyp"), "DocEntry")
				.child("TeamCounters", Kind.ROWS, new Entity("", "INC9", "CounterID CounterNumber:CounterNum CounterName CounterType:CounterTyp"), "DocEntry");
		inc.number = "DocumentNumber";
		inc.objType = "1470000065";

		add(new Entity("ProductTrees", "OITT", "TreeCode:Code Quantity:Qauntity"))
				.child("ProductTreeLines", Kind.ROWS, new Entity("", "ITT1", "ChildNum ItemCode:Code ItemType:Type:4=pit_Item|290=pit_Resource|-18=pit_Text|=pit_Item Warehouse Quantity"), "Code=Father");

		add(new Entity("Warehouses", "OWHS", "WarehouseCode:WhsCode WarehouseName:WhsName Inactive:Inactive:YN EnableBinLocations:BinActivat:YN DropShip:DropShip:YN"));
		add(new Entity("BinLocations", "OBIN", "AbsEntry Warehouse:WhsCode BinCode AlternativeSortCode:AltSortCod BarCode"
				+ " RestrictedItemType:ItmRtrictT:" + restrict("bri", "Item") + " SpecificItem:SpcItmCode SpecificItemGroup:SpcItmGrpC"
				+ " RestrictedUoMType:UoMRtrictT:" + restrict("bru", "UoM") + " SpecificUoM:SpcUoMCode SpecificUoMGroup:SpcUGPCode"
				+ " BatchRestrictions:SngBatch:Y=brbSingleBatch|N=brbNoRestrictions|=brbNoRestrictions"
				+ " RestrictedTransType:RtrictType:0=brtNoRestrictions|1=brtAllTrans|2=brtInboundTrans|3=brtOutboundTrans|4=brtAllExceptInventoryTrans|=brtNoRestrictions"));
		add(new Entity("Items", "OITM", "ItemCode ItemName ForeignName:FrgnName ItemsGroupCode:ItmsGrpCod BarCode:CodeBars SWW"
				+ " SupplierCatalogNo:SuppCatNum Mainsupplier:CardCode ManageBatchNumbers:ManBtchNum:YN ManageSerialNumbers:ManSerNum:YN"
				+ " SRIAndBatchManageMethod:MngMethod:A=bomm_OnEveryTransaction|R=bomm_OnReleaseOnly|=bomm_OnEveryTransaction"
				+ " IssuePrimarilyBy:IssuePriBy:0=ipbSerialAndBatchNumbers|1=ipbBinLocations|=ipbSerialAndBatchNumbers"
				+ " Properties1:QryGroup1:YN Properties2:QryGroup2:YN Properties3:QryGroup3:YN Properties4:QryGroup4:YN"
				+ " UoMGroupEntry:UgpEntry DefaultPurchasingUoMEntry:PUoMEntry DefaultSalesUoMEntry:SUoMEntry InventoryUoMEntry:IUoMEntry"
				+ " PurchaseUnit:BuyUnitMsr SalesUnit:SalUnitMsr InventoryUOM:InvntryUom PurchaseItemsPerUnit:NumInBuy SalesItemsPerUnit:NumInSale"
				+ " PurchaseQtyPerPackUnit:PurPackUn SalesQtyPerPackUnit:SalPackUn"
				+ " PurchaseUnitLength:BLength1 PurchaseLengthUnit:BLen1Unit PurchaseUnitWidth:BWidth1 PurchaseWidthUnit:BWdth1Unit"
				+ " PurchaseUnitHeight:BHeight1 PurchaseHeightUnit:BHght1Unit PurchaseUnitWeight:BWeight1 PurchaseWeightUnit:BWght1Unit"
				+ " SalesUnitLength:SLength1 SalesLengthUnit:SLen1Unit SalesUnitWidth:SWidth1 SalesWidthUnit:SWdth1Unit"
				+ " SalesUnitHeight:SHeight1 SalesHeightUnit:SHght1Unit SalesUnitWeight:SWeight1 SalesWeightUnit:SWght1Unit"
				+ " DefaultWarehouse:DfltWH SalesItem:SellItem:YN PurchaseItem:PrchseItem:YN InventoryItem:InvntItem:YN"
				+ " TreeType:TreeType:N=iNotATree|S=iSalesTree|P=iProductionTree|A=iAssemblyTree|T=iTemplateTree|=iNotATree"
				+ " Valid:validFor:YN Frozen:frozenFor:YN ValidFrom:validFrom ValidTo:validTo FrozenFrom:frozenFrom FrozenTo:frozenTo"
				+ " LeadTime Picture:PicturName User_Text:UserText AttachmentEntry:AtcEntry"
				+ " QuantityOnStock:OnHand QuantityOrderedByCustomers:IsCommited QuantityOrderedFromVendors:OnOrder"))
				.computed(", (select sum(W.\"OnHand\") from \"OITW\" W where W.\"ItemCode\" = T0.\"ItemCode\") as \"OnHand\""
						+ ", (select sum(W.\"IsCommited\") from \"OITW\" W where W.\"ItemCode\" = T0.\"ItemCode\") as \"IsCommited\""
						+ ", (select sum(W.\"OnOrder\") from \"OITW\" W where W.\"ItemCode\" = T0.\"ItemCode\") as \"OnOrder\"")
				.child("ItemWarehouseInfoCollection", Kind.ROWS, new Entity("", "OITW", "WarehouseCode:WhsCode ItemCode InStock:OnHand"
						+ " Committed:IsCommited Ordered:OnOrder DefaultBin:DftBinAbs"), "ItemCode")
				.child("ItemPrices", Kind.ROWS, new Entity("", "ITM1", "PriceList Price Currency"), "ItemCode")
				.child("ItemUnitOfMeasurementCollection", Kind.ROWS, new Entity("", "ITM12", "UoMEntry:UomEntry UoMType:UomType:P=iutPurchasing|S=iutSales|I=iutInventory"), "ItemCode");
		add(new Entity("ItemGroups", "OITB", "Number:ItmsGrpCod GroupName:ItmsGrpNam"));
		add(new Entity("UnitOfMeasurements", "OUOM", "AbsEntry:UomEntry Code:UomCode Name:UomName"));
		add(new Entity("UnitOfMeasurementGroups", "OUGP", "AbsEntry:UgpEntry Code:UgpCode Name:UgpName BaseUoM:BaseUom"))
				.child("UoMGroupDefinitionCollection", Kind.ROWS, new Entity("", "UGP1", "AlternateUoM:UomEntry AlternateQuantity:AltQty BaseQuantity:BaseQty"), "UgpEntry");
		add(new Entity("LengthMeasures", "OLGT", "UnitCode UnitDisplay:UnitDisply"));
		add(new Entity("WeightMeasures", "OWGT", "UnitCode UnitDisplay:UnitDisply"));
		add(new Entity("BarCodes", "OBCD", "AbsEntry:BcdEntry Barcode:BcdCode FreeText:BcdName ItemNo:ItemCode UoMEntry:UomEntry"));
		add(new Entity("BatchNumberDetails", "OBTN", "DocEntry:AbsEntry ItemCode SystemNumber:SysNumber Batch:DistNumber"
				+ " BatchAttribute1:MnfSerial BatchAttribute2:LotNumber ManufacturingDate:MnfDate ExpirationDate:ExpDate Details:Notes"
				+ " Status:Status:0=bdsStatus_Released|1=bdsStatus_NotAccessible|2=bdsStatus_Locked|=bdsStatus_Released"));
		add(new Entity("SerialNumberDetails", "OSRN", "DocEntry:AbsEntry ItemCode SystemNumber:SysNumber SerialNumber:DistNumber"
				+ " MfrSerialNo:MnfSerial LotNumber Details:Notes"));
		add(new Entity("BusinessPartners", "OCRD", "CardCode CardName CardType:CardType:C=cCustomer|S=cSupplier|L=cLid"))
				.child("BPAddresses", Kind.ROWS, new Entity("", "CRD1", "AddressName:Address AddressType:AdresType:S=bo_ShipTo|B=bo_BillTo"
						+ " Street ZipCode City Country"), "CardCode");
		add(new Entity("PriceLists", "OPLN", "PriceListNo:ListNum PriceListName:ListName"));
		add(new Entity("AlternateCatNum", "OSCN", "Substitute ItemCode CardCode Description"));
		add(new Entity("PackagesTypes", "OPKG", "Code:PkgCode Type:PkgType"));
		add(new Entity("DistributionRules", "OOCR", "FactorCode:OcrCode FactorDescription:OcrName InWhichDimension:DimCode"));
		add(new Entity("Resources", "ORSC", "Code:ResCode Name:ResName Group:ResGrpCod UnitOfMeasure:UnitOfMsr CodeBar:CodeBar VisCode:VisResCode TimePerUnits:TimePerUnit"));
		add(new Entity("ResourceGroups", "ORSB", "Code:ResGrpCod Name:ResGrpNam Type:ResType"));
		add(new Entity("RouteStages", "ORST", "InternalNumber:AbsEntry Code Description:Desc"));
		add(new Entity("CompanyService_GetAdminInfo", "OADM", "DefaultWarehouse:DfltWhs AccuracyofQuantities:QtyDec CompanyName:CompnyName"
				+ " SystemCurrency:SysCurrncy LocalCurrency:MainCurncy"));
		add(new Entity("SQLQueries", "SL_SQLQUERIES", "SqlCode SqlName SqlText"));
		add(new Entity("Attachments2", "OATC", "AbsoluteEntry:AbsEntry"))
				.child("Attachments2_Lines", Kind.ROWS, new Entity("", "ATC1", "LineNum:Line FileName FileExtension:FileExt"
						+ " AttachmentsDate:Date FreeText SourcePath:srcPath Override"), "AbsEntry");
	}

	/** A user table U_X is the table @X with its own column names. */
	static Entity userTable(String name)
	{
		Entity e = new Entity(name, "@" + name.substring(2), "Code Name");
		e.userTable = true;
		return e;
	}

	public static Entity get(String name)
	{
		return name.startsWith("U_") ? userTable(name) : BY_NAME.get(name);
	}
}
