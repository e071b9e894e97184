-- Stand-in for the ERP's inventory and production tables (SAP Business One naming) of a company
-- database: transfer requests and transfers, goods issues and receipts, production orders with
-- their stages, pick lists, inventory countings, resources and route stages, the
-- batch/serial/bin transaction log, and the PPC user tables. Only the columns that the SQL library
-- (res/raw/companydb_lib_04_* .. _08_*) reads and that a booked document needs, with seed documents
-- on the items of 01_master.sql and the sales order of 02_documents.sql. Run by stubs/standins
-- (MariaDB, sql_mode with ANSI_QUOTES,PIPES_AS_CONCAT) against each company database.
--
-- Documents keep the layout of 02_documents.sql: "DocStatus"/"LineStatus" 'O' open or 'C' closed,
-- "OpenQty" what is left to copy. A goods issue with "BaseType" 202 raises the production order
-- line's "IssuedQty", a goods receipt with "BaseType" 202 (no "BaseLine") its "CmpltQty" (rejects,
-- "TranType" 'R', its "RjctQty"). Pick list lines release ("RelQtty") and pick ("PickQtty") base
-- lines of sales orders (17), A/R invoices (13), transfer requests (1250000001) and production
-- orders (202); "PickStatus" 'C' ends a line.

create table OWTQ (
	"DocEntry" int primary key,
	"DocNum" int not null,
	"ObjType" nvarchar(20) default '1250000001',
	"DocStatus" char(1) default 'O',
	"DocDate" date,
	"DocDueDate" date,
	"CardCode" nvarchar(15),
	"CardName" nvarchar(100),
	"Ref2" nvarchar(254),
	"Comments" nvarchar(254),
	"Filler" nvarchar(8),
	"ToWhsCode" nvarchar(8),
	"OwnerCode" int,
	"AtcEntry" int
);

create table WTQ1 (
	"DocEntry" int not null,
	"LineNum" int not null,
	"ObjType" nvarchar(20),
	"LineStatus" char(1) default 'O',
	"ItemCode" nvarchar(50),
	"Dscription" nvarchar(200),
	"Quantity" decimal(19,6) default 0,
	"OpenQty" decimal(19,6) default 0,
	"WhsCode" nvarchar(8),
	"FromWhsCod" nvarchar(8),
	"UomEntry" int default -1,
	"UomCode" nvarchar(20),
	"unitMsr" nvarchar(100),
	"NumPerMsr" decimal(19,6) default 1,
	"ShipDate" date,
	"FreeTxt" nvarchar(100),
	"BaseType" int default -1,
	"BaseEntry" int,
	"BaseLine" int,
	"TranType" char(1),
	primary key ("DocEntry", "LineNum")
);

-- Booked documents: transfers, goods issues, goods receipts.
create table OWTR like OWTQ;
create table WTR1 like WTQ1;
create table OIGE like OWTQ;
create table IGE1 like WTQ1;
create table OIGN like OWTQ;
create table IGN1 like WTQ1;
alter table OWTR alter "ObjType" set default '67';
alter table OIGE alter "ObjType" set default '60';
alter table OIGN alter "ObjType" set default '59';

-- Production orders ("Type" S standard, P special, D disassembly; "Status" P planned, R released,
-- L closed, C cancelled), their lines ("ItemType" 4 item, 290 resource, -18 text; "IssueType" B
-- backflush, M manual) and stages ("StgEntry": ORST."AbsEntry"; PPC keeps its progress in the
-- U_PPC_ fields).
create table OWOR (
	"DocEntry" int primary key,
	"DocNum" int not null,
	"ObjType" nvarchar(20) default '202',
	"Type" char(1) not null default 'S',
	"Status" char(1) not null default 'P',
	"PostDate" date,
	"StartDate" date,
	"DueDate" date,
	"ItemCode" nvarchar(50),
	"ProdName" nvarchar(200),
	"Warehouse" nvarchar(8),
	"PlannedQty" decimal(19,6) default 0,
	"CmpltQty" decimal(19,6) default 0,
	"RjctQty" decimal(19,6) default 0,
	"CardCode" nvarchar(15),
	"Comments" nvarchar(254),
	"OriginAbs" int,
	"OriginNum" int,
	"Priority" int default 100,
	"AtcEntry" int,
	"OcrCode" nvarchar(8),
	"OcrCode2" nvarchar(8),
	"U_CMP_Arbeitsplatz" nvarchar(50),
	"U_UNIGRUPPENID" nvarchar(50)
);

create table WOR1 (
	"DocEntry" int not null,
	"LineNum" int not null,
	"ItemCode" nvarchar(50),
	"ItemName" nvarchar(200),
	"ItemType" int not null default 4,
	"PlannedQty" decimal(19,6) default 0,
	"IssuedQty" decimal(19,6) default 0,
	"BaseQty" decimal(19,6) default 0,
	"wareHouse" nvarchar(8),
	"IssueType" char(1),
	"VisOrder" int,
	"StageId" int,
	"LineText" nvarchar(4000),
	"UomEntry" int default -1,
	"OcrCode" nvarchar(8),
	"OcrCode2" nvarchar(8),
	primary key ("DocEntry", "LineNum")
);

create table WOR4 (
	"DocEntry" int not null,
	"StageId" int not null,
	"StgEntry" int not null,
	"SeqNum" int not null,
	"Name" nvarchar(100),
	"U_PPC_CompletedQty" decimal(19,6) default 0,
	"U_PPC_DiscardedQty" decimal(19,6) default 0,
	"U_PPC_User" nvarchar(100),
	"U_PPC_DiscardInfo" nvarchar(254),
	"U_PPC_Closed" char(1) default 'N',
	primary key ("DocEntry", "StageId")
);

-- Resources ("VisResCode" the code shown; "TimePerUnit" seconds per unit of measure), resource
-- groups (the PPC departments) and route stages. The product trees (OITT/ITT1) are in
-- 04_cheese_mtpn.sql.
create table ORSB ("ResGrpCod" int primary key, "ResGrpNam" nvarchar(30) not null, "ResType" char(1) default 'M');
create table ORSC (
	"ResCode" nvarchar(50) primary key,
	"VisResCode" nvarchar(50),
	"ResName" nvarchar(100),
	"ResGrpCod" int,
	"UnitOfMsr" nvarchar(20),
	"CodeBar" nvarchar(254),
	"TimePerUnit" int,
	"U_PPC_RouteStage" nvarchar(30)
);
create table ORST ("AbsEntry" int primary key, "Code" nvarchar(30) not null, "Desc" nvarchar(100));

-- Pick lists ("Status" and "PickStatus" R released, P partially picked, Y picked, D partially
-- delivered, C closed).
create table OPKL (
	"AbsEntry" int primary key,
	"Name" nvarchar(155),
	"PickDate" date,
	"Remarks" nvarchar(254),
	"Status" char(1) not null default 'R',
	"U_CMP_MaxPlace" int,
	"U_CMP_MaxPallet" int
);

create table PKL1 (
	"AbsEntry" int not null,
	"PickEntry" int not null,
	"BaseObject" int not null,
	"OrderEntry" int not null,
	"OrderLine" int not null,
	"RelQtty" decimal(19,6) not null default 0,
	"PickQtty" decimal(19,6) not null default 0,
	"PickStatus" char(1) not null default 'R',
	"U_CMP_AllocBatch" nvarchar(36),
	"U_CMP_AllocEmp" nvarchar(50),
	primary key ("AbsEntry", "PickEntry")
);

-- Inventory countings ("CountType" 1 single counter, 2 multiple counters). With multiple counters
-- each counter has its own lines ("CounterID"/"CounterTyp" of its INC8 individual or INC9 team
-- counter entry). Counted batches and serial numbers of a line are INC2 and INC3; a counted batch
-- that isn't in OBTN yet is a new one.
create table OINC (
	"DocEntry" int primary key,
	"DocNum" int not null,
	"ObjType" nvarchar(20) default '1470000065',
	"Status" char(1) not null default 'O',
	"CountDate" date,
	"Ref2" nvarchar(254),
	"Remarks" nvarchar(254),
	"CountType" char(1) not null default '1'
);

create table INC1 (
	"DocEntry" int not null,
	"LineNum" int not null,
	"ItemCode" nvarchar(50) not null,
	"ItemDesc" nvarchar(200),
	"WhsCode" nvarchar(8),
	"BinEntry" int,
	"InWhsQty" decimal(19,6) default 0,
	"Counted" char(1) not null default 'N',
	"CountQty" decimal(19,6) default 0,
	"UomCntQty" decimal(19,6),
	"UomCode" nvarchar(20),
	"LineStatus" char(1) not null default 'O',
	"CounterTyp" nvarchar(20),
	"CounterID" int,
	"MultCntRol" nvarchar(30),
	primary key ("DocEntry", "LineNum")
);

create table INC2 (
	"DocEntry" int not null,
	"LineNum" int not null,
	"DistNumber" nvarchar(36) not null,
	"Quantity" decimal(19,6) default 0,
	"MnfDate" date,
	"ExpDate" date,
	"MnfSerial" nvarchar(36),
	"LotNumber" nvarchar(36),
	"Notes" nvarchar(4000),
	primary key ("DocEntry", "LineNum", "DistNumber")
);

create table INC3 (
	"DocEntry" int not null,
	"LineNum" int not null,
	"DistNumber" nvarchar(36) not null,
	"SysNumber" int,
	"MnfSerial" nvarchar(36),
	"LotNumber" nvarchar(36),
	"Notes" nvarchar(4000),
	"Quantity" decimal(19,6) default 1,
	"U_tr_Breite" nvarchar(20),
	"U_tr_Laenge" nvarchar(20),
	"U_tr_Hoehe" nvarchar(20),
	primary key ("DocEntry", "LineNum", "DistNumber")
);

create table INC8 ("DocEntry" int not null, "CounterID" int not null, "CounterNum" nvarchar(50) not null, "CounterName" nvarchar(155), "CounterTyp" nvarchar(20), primary key ("DocEntry", "CounterNum"));
create table INC9 like INC8;

-- Batch, serial and bin transactions of document lines: one OITL row per line and warehouse
-- ("DocType" the object type, "StockEff" 1 stock moved, 2 allocated only, e.g. on a pick list;
-- "ManagedBy" 10000044 batches, 10000045 serials), one ITL1 row per batch or serial
-- ("MdAbsEntry": OBTN/OSRN."AbsEntry"), one OBTL row per bin ("SnBMDAbs" its batch or serial).
create table OITL (
	"LogEntry" int primary key,
	"ItemCode" nvarchar(50),
	"DocEntry" int,
	"DocLine" int,
	"DocType" int,
	"DocNum" int,
	"DocDate" date,
	"LocType" int default 64,
	"LocCode" nvarchar(8),
	"DocQty" decimal(19,6),
	"StockEff" int,
	"ManagedBy" int
);
create table ITL1 (
	"LogEntry" int not null,
	"MdAbsEntry" int not null,
	"ItemCode" nvarchar(50),
	"SysNumber" int,
	"Quantity" decimal(19,6),
	primary key ("LogEntry", "MdAbsEntry")
);
create table OBTL (
	"AbsEntry" int primary key,
	"ITLEntry" int not null,
	"BinAbs" int not null,
	"SnBMDAbs" int,
	"Quantity" decimal(19,6),
	"ActionType" int
);

-- PPC: status changes of production order tasks ("U_Timestamp" yyMMddHHmmss, statuses named as
-- ExecutionStatus) and the document attributes shown per route stage.
create table "@PPC_WORSTATUS" (
	"Code" nvarchar(50) primary key,
	"Name" nvarchar(100),
	"U_Timestamp" nvarchar(12),
	"U_PrevStatus" nvarchar(20),
	"U_Status" nvarchar(20),
	"U_RDRDocEntry" int,
	"U_WORDocEntry" int,
	"U_WORDocLine" int,
	"U_Resource" nvarchar(50),
	"U_ResourceGroup" nvarchar(30),
	"U_RouteStage" nvarchar(30),
	"U_EmployeeId" int,
	"U_UserInfo" nvarchar(100),
	"U_ButtonId" nvarchar(50),
	"U_Comment" nvarchar(254)
);
create table "@PPC_ATTRS" (
	"Code" nvarchar(50) primary key,
	"Name" nvarchar(100),
	"U_Title" nvarchar(100),
	"U_PositionInOverview" int,
	"U_PositionInDetails" int,
	"U_PositionInSteps" int,
	"U_Origin" nvarchar(20),
	"U_FieldName" nvarchar(50),
	"U_RouteStage" nvarchar(30)
);

-- Seeds: a transfer request from 01 to 02, a released production order for A1000 (components
-- B2000 and S3000, two resources, a text line) in two route stages, a pick list
-- on the sales order (part of A1000, all of B2000 with its batch), an open counting with a single
-- counter and one with a team of two counters.
insert into OWTQ ("DocEntry", "DocNum", "DocDate", "DocDueDate", "Comments", "Filler", "ToWhsCode") values
	(1, 7001, '2024-06-12', '2024-06-19', 'Refill the bin warehouse', '01', '02');
insert into WTQ1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "WhsCode", "FromWhsCod", "UomCode", "unitMsr", "ShipDate") values
	(1, 0, 'A1000', 'Plain item', 10, 10, '02', '01', 'Manual', 'Stk', '2024-06-19'),
	(1, 1, 'B2000', 'Batch item', 5, 5, '02', '01', 'Manual', 'Stk', '2024-06-19');

insert into ORSB values (1, 'Assembly', 'M'), (2, 'Packing', 'M');
insert into ORST values (1, 'ASSEMBLY', 'Assembly'), (2, 'PACKING', 'Packing');
insert into ORSC values
	('RES-01', 'RES-01', 'Assembly bench', 1, 'min', 'RES-01', 60, 'ASSEMBLY'),
	('RES-02', 'RES-02', 'Packing table', 2, 'min', 'RES-02', 60, 'PACKING');

insert into OWOR ("DocEntry", "DocNum", "Type", "Status", "PostDate", "StartDate", "DueDate", "ItemCode", "ProdName", "Warehouse", "PlannedQty", "Comments") values
	(1, 8001, 'S', 'R', '2024-06-10', '2024-06-12', '2024-06-21', 'A1000', 'Plain item', '01', 10, 'Assemble plain items');
insert into WOR1 ("DocEntry", "LineNum", "ItemCode", "ItemName", "ItemType", "PlannedQty", "BaseQty", "wareHouse", "IssueType", "VisOrder", "StageId", "LineText") values
	(1, 0, 'B2000', 'Batch item', 4, 20, 2, '01', 'M', 0, 1, null),
	(1, 1, 'S3000', 'Serial item', 4, 2, 0.2, '01', 'M', 1, 1, null),
	(1, 2, 'RES-01', 'Assembly bench', 290, 60, 6, '01', 'B', 2, 1, null),
	(1, 3, 'RES-02', 'Packing table', 290, 20, 2, '01', 'B', 3, 2, null),
	(1, 4, null, null, -18, 0, 0, null, null, 4, 2, 'Pack in boxes of five');
insert into WOR4 ("DocEntry", "StageId", "StgEntry", "SeqNum", "Name") values (1, 1, 1, 1, 'Assembly'), (1, 2, 2, 2, 'Packing');

insert into "@PPC_ATTRS" values
	('1', '1', 'Item', 1, 1, 1, 'ITM', 'ItemName', null),
	('2', '2', 'Due date', 2, 2, 0, 'WOR', 'DueDate', null);

insert into OPKL ("AbsEntry", "Name", "PickDate", "Remarks", "Status") values (1, 'manager', '2024-06-13', 'Morning tour', 'R');
insert into PKL1 ("AbsEntry", "PickEntry", "BaseObject", "OrderEntry", "OrderLine", "RelQtty") values (1, 0, 17, 1, 0, 6), (1, 1, 17, 1, 1, 5);
insert into OITL ("LogEntry", "ItemCode", "DocEntry", "DocLine", "DocType", "DocDate", "LocCode", "DocQty", "StockEff", "ManagedBy") values
	(1, 'B2000', 1, 1, 156, '2024-06-13', '01', 5, 2, 10000044);
insert into ITL1 values (1, 1, 'B2000', 1, 5);

insert into OINC ("DocEntry", "DocNum", "CountDate", "Ref2", "Remarks", "CountType") values
	(1, 9001, '2024-06-14', 'Q2', 'Quarterly count', '1'),
	(2, 9002, '2024-06-15', 'Q2-T', 'Team count', '2');
insert into INC1 ("DocEntry", "LineNum", "ItemCode", "ItemDesc", "WhsCode", "BinEntry", "InWhsQty", "CountQty", "CounterTyp", "CounterID", "MultCntRol") values
	(1, 0, 'A1000', 'Plain item', '01', null, 100, 0, null, null, null),
	(1, 1, 'B2000', 'Batch item', '01', null, 50, 32, null, null, null),
	(1, 2, 'S3000', 'Serial item', '01', null, 3, 0, null, null, null),
	(1, 3, 'A1000', 'Plain item', '02', 1, 30, 0, null, null, null),
	(2, 0, 'A1000', 'Plain item', '01', null, 100, 0, 'ctUser', 1, 'mcrTeamCounter'),
	(2, 1, 'A1000', 'Plain item', '01', null, 100, 0, 'ctEmployee', 1, 'mcrTeamCounter');
insert into INC2 ("DocEntry", "LineNum", "DistNumber", "Quantity", "MnfDate", "ExpDate") values
	(1, 1, 'B-001', 30, null, null),
	(1, 1, 'B-NEW', 2, '2024-06-14', '2027-06-14');
insert into INC9 values (2, 1, 'Counter_1', 'manager', 'ctUser'), (2, 1, 'Counter_2', 'Max Worker', 'ctEmployee');
