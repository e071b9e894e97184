-- Stand-in for the ERP's master-data tables (SAP Business One naming) of a company database:
-- only the tables and columns that the SQL library (res/raw/companydb_lib*) and the stand-ins
-- read, with the fixed seed rows that every job uses. Run by stubs/standins (MariaDB, sql_mode
-- with ANSI_QUOTES,PIPES_AS_CONCAT) against each company database.

create table CINF ("Version" int not null);
insert into CINF values (1000190);

create table OADM (
	"CompnyName" nvarchar(100),
	"QtyDec" int not null,
	"PriceDec" int not null,
	"SysCurrncy" nvarchar(3),
	"MainCurncy" nvarchar(3),
	"DfltWhs" nvarchar(8),
	"GlblLocNum" nvarchar(50)
);
insert into OADM values ('Demo company', 2, 2, 'EUR', 'EUR', '01', '4000001');

create table OWHS (
	"WhsCode" nvarchar(8) primary key,
	"WhsName" nvarchar(100),
	"Inactive" char(1) not null default 'N',
	"BinActivat" char(1) not null default 'N',
	"DropShip" char(1) not null default 'N',
	"DftBinAbs" int
);
insert into OWHS values ('01', 'Main warehouse', 'N', 'N', 'N', null), ('02', 'Bin warehouse', 'N', 'Y', 'N', 1);

-- Restrictions: "RtrictType" 0 none, 1 all, 2 inbound, 3 outbound, 4 all but inventory transfers;
-- "ItmRtrictT" and "UoMRtrictT" 1 none, 2 specific, 3 single only, 4 specific group, 5 single group only.
create table OBIN (
	"AbsEntry" int primary key,
	"BinCode" nvarchar(228) not null,
	"WhsCode" nvarchar(8) not null,
	"AltSortCod" nvarchar(50),
	"BarCode" nvarchar(254),
	"RtrictType" int not null default 0,
	"ItmRtrictT" int not null default 1,
	"SpcItmCode" nvarchar(50),
	"SpcItmGrpC" int,
	"UoMRtrictT" int not null default 1,
	"SpcUoMCode" int,
	"SpcUGPCode" int,
	"SngBatch" char(1) not null default 'N'
);
insert into OBIN ("AbsEntry", "BinCode", "WhsCode", "AltSortCod", "BarCode") values
	(1, '02-A-01', '02', 'A01', '02-A-01'),
	(2, '02-A-02', '02', 'A02', '02-A-02');

create table OITB (
	"ItmsGrpCod" int primary key,
	"ItmsGrpNam" nvarchar(20) not null,
	"U_CMP_RecipeItem" nvarchar(50)
);
insert into OITB ("ItmsGrpCod", "ItmsGrpNam") values (100, 'Items');

create table OUOM ("UomEntry" int primary key, "UomCode" nvarchar(20) not null, "UomName" nvarchar(100));
insert into OUOM values (-1, 'Manual', 'Manual'), (1, 'Stk', 'Piece'), (2, 'Krt', 'Carton');

create table OUGP ("UgpEntry" int primary key, "UgpCode" nvarchar(20) not null, "UgpName" nvarchar(100), "BaseUom" int not null);
insert into OUGP values (-1, 'Manual', 'Manual', -1), (1, 'Stk', 'Pieces', 1);

create table UGP1 ("UgpEntry" int not null, "UomEntry" int not null, "AltQty" decimal(19,6) not null, "BaseQty" decimal(19,6) not null, primary key ("UgpEntry", "UomEntry"));
insert into UGP1 values (-1, -1, 1, 1), (1, 1, 1, 1), (1, 2, 1, 10);

-- Length and weight units of the item dimensions.
create table OLGT ("UnitCode" int primary key, "UnitDisply" nvarchar(20) not null);
insert into OLGT values (1, 'mm'), (2, 'cm'), (3, 'm');
create table OWGT ("UnitCode" int primary key, "UnitDisply" nvarchar(20) not null);
insert into OWGT values (1, 'g'), (2, 'kg');

create table OITM (
	"ItemCode" nvarchar(50) primary key,
	"ItemName" nvarchar(200),
	"FrgnName" nvarchar(200),
	"CodeBars" nvarchar(254),
	"SWW" nvarchar(16),
	"SuppCatNum" nvarchar(50),
	"ItmsGrpCod" int not null default 100,
	"ManBtchNum" char(1) not null default 'N',
	"ManSerNum" char(1) not null default 'N',
	"MngMethod" char(1) not null default 'A',
	"IssuePriBy" int not null default 0,
	"QryGroup1" char(1) not null default 'N',
	"QryGroup2" char(1) not null default 'N',
	"QryGroup3" char(1) not null default 'N',
	"QryGroup4" char(1) not null default 'N',
	"UgpEntry" int not null default -1,
	"PUoMEntry" int,
	"SUoMEntry" int,
	"IUoMEntry" int,
	"BuyUnitMsr" nvarchar(100),
	"SalUnitMsr" nvarchar(100),
	"InvntryUom" nvarchar(100),
	"NumInBuy" decimal(19,6) not null default 1,
	"NumInSale" decimal(19,6) not null default 1,
	"PurPackUn" decimal(19,6) not null default 1,
	"SalPackUn" decimal(19,6) not null default 1,
	"BLength1" decimal(19,6), "BLen1Unit" int,
	"BWidth1" decimal(19,6), "BWdth1Unit" int,
	"BHeight1" decimal(19,6), "BHght1Unit" int,
	"BWeight1" decimal(19,6), "BWght1Unit" int,
	"SLength1" decimal(19,6), "SLen1Unit" int,
	"SWidth1" decimal(19,6), "SWdth1Unit" int,
	"SHeight1" decimal(19,6), "SHght1Unit" int,
	"SWeight1" decimal(19,6), "SWght1Unit" int,
	"DfltWH" nvarchar(8),
	"CardCode" nvarchar(15),
	"SellItem" char(1) not null default 'Y',
	"PrchseItem" char(1) not null default 'Y',
	"InvntItem" char(1) not null default 'Y',
	"TreeType" char(1) not null default 'N',
	"validFor" char(1) not null default 'Y',
	"frozenFor" char(1) not null default 'N',
	"LeadTime" int,
	"PicturName" nvarchar(200),
	"UserText" nvarchar(4000),
	"LastPurPrc" decimal(19,6),
	"LastPurCur" nvarchar(3),
	"LstEvlPric" decimal(19,6),
	"CreateDate" date,
	"CreateTS" int,
	-- user fields read by profile branches of the library
	"U_CMP_PackDay" char(1) default 'N',
	"U_CMP_ProdDays" nvarchar(50),
	"U_CMP_PiecesPerUnit" int,
	"U_CMP_PackMachine" nvarchar(50),
	"U_CMP_CnbItem" char(1) default 'N',
	"U_CMP_Ingredient" char(1) default 'N',
	"U_CMP_ExpiryRemainder" int,
	"U_CoatingBP" nvarchar(15),
	"U_CoatingPowder" char(1) default 'N',
	"U_CoatingPackaging" char(1) default 'N',
	"U_FoxContentQty" decimal(19,6),
	"U_FoxUnitName" nvarchar(20),
	"U_FoxUnitFactor" decimal(19,6),
	"U_PPC_productionText" nvarchar(254),
	"U_QCNeeded" char(1) default 'N'
);
insert into OITM ("ItemCode", "ItemName", "CodeBars", "ManBtchNum", "ManSerNum", "BuyUnitMsr", "SalUnitMsr", "InvntryUom", "DfltWH", "CardCode", "LastPurPrc", "LastPurCur", "LstEvlPric", "CreateDate", "CreateTS") values
	('A1000', 'Plain item', '4000000000017', 'N', 'N', 'Stk', 'Stk', 'Stk', '01', 'V10000', 5.5, 'EUR', 5.25, '2024-01-02', 90000),
	('B2000', 'Batch item', '4000000000024', 'Y', 'N', 'Stk', 'Stk', 'Stk', '01', 'V10000', 11, 'EUR', 10.5, '2024-01-02', 90100),
	('S3000', 'Serial item', '4000000000031', 'N', 'Y', 'Stk', 'Stk', 'Stk', '01', 'V10000', 60, 'EUR', 58, '2024-01-02', 90200);

-- Item units per type ('P' purchasing, 'S' sales, 'I' inventory) of items with a unit group.
create table ITM12 ("ItemCode" nvarchar(50) not null, "UomType" char(1) not null, "UomEntry" int not null, primary key ("ItemCode", "UomType", "UomEntry"));

-- Stock per item and warehouse; a row means the item is enabled in that warehouse.
create table OITW (
	"ItemCode" nvarchar(50) not null,
	"WhsCode" nvarchar(8) not null,
	"OnHand" decimal(19,6) not null default 0,
	"IsCommited" decimal(19,6) not null default 0,
	"OnOrder" decimal(19,6) not null default 0,
	"Locked" char(1) not null default 'N',
	"DftBinAbs" int,
	primary key ("ItemCode", "WhsCode")
);
insert into OITW ("ItemCode", "WhsCode", "OnHand") values
	('A1000', '01', 100), ('A1000', '02', 50),
	('B2000', '01', 50), ('B2000', '02', 0),
	('S3000', '01', 3), ('S3000', '02', 0);

-- Stock per item and bin.
create table OIBQ (
	"AbsEntry" int primary key,
	"ItemCode" nvarchar(50) not null,
	"BinAbs" int not null,
	"WhsCode" nvarchar(8) not null,
	"OnHandQty" decimal(19,6) not null default 0,
	"Freezed" char(1) not null default 'N'
);
insert into OIBQ ("AbsEntry", "ItemCode", "BinAbs", "WhsCode", "OnHandQty") values
	(1, 'A1000', 1, '02', 30), (2, 'A1000', 2, '02', 20);

-- Batches ("Status" 0 released, 1 not accessible, 2 locked) and their stock per warehouse and bin.
create table OBTN (
	"AbsEntry" int primary key,
	"ItemCode" nvarchar(50) not null,
	"SysNumber" int not null,
	"DistNumber" nvarchar(36) not null,
	"Status" char(1) not null default '0',
	"MnfDate" date,
	"ExpDate" date,
	"MnfSerial" nvarchar(36),
	"LotNumber" nvarchar(36),
	"Notes" nvarchar(4000),
	"InDate" date,
	"U_CMP_ItemGroup" int,
	"U_CMP_ExpiryAddition" int
);
insert into OBTN ("AbsEntry", "ItemCode", "SysNumber", "DistNumber", "MnfDate", "ExpDate", "InDate") values
	(1, 'B2000', 1, 'B-001', '2024-05-01', '2026-12-31', '2024-05-02'),
	(2, 'B2000', 2, 'B-002', '2024-06-01', '2027-06-30', '2024-06-02');

create table OBTQ (
	"AbsEntry" int primary key,
	"ItemCode" nvarchar(50) not null,
	"SysNumber" int not null,
	"WhsCode" nvarchar(8) not null,
	"Quantity" decimal(19,6) not null default 0,
	"CommitQty" decimal(19,6) not null default 0,
	"MdAbsEntry" int not null
);
insert into OBTQ values (1, 'B2000', 1, '01', 30, 0, 1), (2, 'B2000', 2, '01', 20, 0, 2);

create table OBBQ (
	"AbsEntry" int primary key,
	"ItemCode" nvarchar(50) not null,
	"SnBMDAbs" int not null,
	"BinAbs" int not null,
	"WhsCode" nvarchar(8) not null,
	"OnHandQty" decimal(19,6) not null default 0
);

-- Serial numbers and their stock per warehouse ("Quantity" 1 on hand) and bin.
create table OSRN (
	"AbsEntry" int primary key,
	"ItemCode" nvarchar(50) not null,
	"SysNumber" int not null,
	"DistNumber" nvarchar(36) not null,
	"MnfSerial" nvarchar(36),
	"LotNumber" nvarchar(36),
	"Notes" nvarchar(4000),
	"Location" nvarchar(100),
	"InDate" date,
	"U_tr_Breite" nvarchar(20),
	"U_tr_Laenge" nvarchar(20),
	"U_tr_Hoehe" nvarchar(20)
);
insert into OSRN ("AbsEntry", "ItemCode", "SysNumber", "DistNumber", "InDate") values
	(1, 'S3000', 1, 'SN-0001', '2024-05-02'), (2, 'S3000', 2, 'SN-0002', '2024-05-02'), (3, 'S3000', 3, 'SN-0003', '2024-05-02');

create table OSRQ (
	"AbsEntry" int primary key,
	"ItemCode" nvarchar(50) not null,
	"SysNumber" int not null,
	"WhsCode" nvarchar(8) not null,
	"Quantity" decimal(19,6) not null default 0,
	"CommitQty" decimal(19,6) not null default 0,
	"MdAbsEntry" int not null
);
insert into OSRQ values (1, 'S3000', 1, '01', 1, 0, 1), (2, 'S3000', 2, '01', 1, 0, 2), (3, 'S3000', 3, '01', 1, 0, 3);

create table OSBQ like OBBQ;

create table OBCD (
	"BcdEntry" int primary key,
	"BcdCode" nvarchar(254) not null,
	"BcdName" nvarchar(100),
	"ItemCode" nvarchar(50) not null,
	"UomEntry" int not null default -1
);
insert into OBCD values (1, '4000000000017', null, 'A1000', -1), (2, '4000000000024', null, 'B2000', -1), (3, '4000000000031', null, 'S3000', -1);

create table OPLN ("ListNum" int primary key, "ListName" nvarchar(32) not null);
insert into OPLN values (1, 'Base price');

create table ITM1 ("ItemCode" nvarchar(50) not null, "PriceList" int not null, "Price" decimal(19,6), "Currency" nvarchar(3), primary key ("ItemCode", "PriceList"));
insert into ITM1 values ('A1000', 1, 9.9, 'EUR'), ('B2000', 1, 19.9, 'EUR'), ('S3000', 1, 99, 'EUR');

-- Business partners ("CardType" C customer, S supplier, L lead) and their addresses ("AdresType" S ship-to, B bill-to).
create table OCRD (
	"CardCode" nvarchar(15) primary key,
	"CardName" nvarchar(100),
	"CardType" char(1) not null,
	"frozenFor" char(1) not null default 'N'
);
insert into OCRD values ('C20000', 'Corner Shop', 'C', 'N'), ('V10000', 'Good Supplies', 'S', 'N');

create table CRD1 (
	"CardCode" nvarchar(15) not null,
	"Address" nvarchar(50) not null,
	"AdresType" char(1) not null,
	"Street" nvarchar(100),
	"ZipCode" nvarchar(20),
	"City" nvarchar(100),
	"Country" nvarchar(3),
	primary key ("CardCode", "Address", "AdresType")
);
insert into CRD1 values
	('C20000', 'Shop', 'S', 'Market Street 1', '10115', 'Berlin', 'DE'), ('C20000', 'Shop', 'B', 'Market Street 1', '10115', 'Berlin', 'DE'),
	('V10000', 'Depot', 'S', 'Harbour Road 5', '20457', 'Hamburg', 'DE'), ('V10000', 'Depot', 'B', 'Harbour Road 5', '20457', 'Hamburg', 'DE');

create table OUSR ("USERID" int primary key, "USER_CODE" nvarchar(25) not null, "U_NAME" nvarchar(155));
insert into OUSR values (1, 'manager', 'Manager');

create table OHEM ("empID" int primary key, "firstName" nvarchar(50), "lastName" nvarchar(50), "userId" int);
insert into OHEM values (1, 'Max', 'Worker', 1);

-- Package types of deliveries.
create table OPKG ("PkgCode" int primary key, "PkgType" nvarchar(30) not null, "U_CWMS_NeedsSSCC" char(1) not null default 'N');
insert into OPKG values (1, 'Box', 'N'), (2, 'Pallet', 'Y');

-- Distribution rules (cost centres) per dimension.
create table OOCR ("OcrCode" nvarchar(8) primary key, "OcrName" nvarchar(30), "DimCode" int not null, "Active" char(1) not null default 'Y');

-- SSCC sequence numbers handed out by cw40_getNextSscc, one row per request key.
create table "@CWMS_SSCC" ("Code" nvarchar(50) primary key, "U_Seq" int not null unique);

-- ACRE profile: supplier-lot short codes and damage types.
create table "@ACRE_SHORTCODES" ("Code" nvarchar(50) primary key, "U_ItemCode" nvarchar(50), "U_SupplierLot" nvarchar(36), "U_ShortCode" nvarchar(20), "U_ExpiryDate" date);
create table "@ACRE_DAMAGETYPES" ("Code" nvarchar(50) primary key, "Name" nvarchar(100));
