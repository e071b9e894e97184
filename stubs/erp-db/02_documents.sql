-- Stand-in for the ERP's purchasing and sales document tables (SAP Business One naming) of a
-- company database: only the columns that the SQL library (res/raw/companydb_lib_02_*, _03_*)
-- reads and that a booked document needs, with open seed documents on the items and partners of
-- 01_master.sql. Run by stubs/standins (MariaDB, sql_mode with ANSI_QUOTES,PIPES_AS_CONCAT)
-- against each company database.
--
-- Every document type has the same header (ORDR) and line (RDR1) layout. "DocStatus" and
-- "LineStatus" are 'O' open or 'C' closed; "OpenQty" is what is left to copy to a target document,
-- so a stand-in that books a target document with "BaseType"/"BaseEntry"/"BaseLine" lowers the
-- base line's "OpenQty" and closes it at zero. Reserve invoices are invoices with "isIns" 'Y'.
-- "U_CWMS_Warehouse" is the warehouse that the app files a document under. The batches, serial
-- numbers and bins of booked lines are read from OITL/ITL1/OBTL ("DocType" = "ObjType"), released
-- and picked quantities of order and invoice lines from PKL1 (both 03_inventory_production.sql).

create table ORDR (
	"DocEntry" int primary key,
	"DocNum" int not null,
	"ObjType" nvarchar(20),
	"DocStatus" char(1) default 'O',
	"DocDate" date,
	"DocDueDate" date,
	"CardCode" nvarchar(15),
	"CardName" nvarchar(100),
	"NumAtCard" nvarchar(100),
	"Ref2" nvarchar(254),
	"Comments" nvarchar(254),
	"ShipToCode" nvarchar(50),
	"TrnspCode" int,
	"isIns" char(1) default 'N',
	"DocTotal" decimal(19,6) default 0,
	"PaidToDate" decimal(19,6) default 0,
	"U_CWMS_Warehouse" nvarchar(8)
);

create table RDR1 (
	"DocEntry" int not null,
	"LineNum" int not null,
	"ObjType" nvarchar(20),
	"LineStatus" char(1) default 'O',
	"ItemCode" nvarchar(50),
	"Dscription" nvarchar(200),
	"SubCatNum" nvarchar(50),
	"Quantity" decimal(19,6) default 0,
	"OpenQty" decimal(19,6) default 0,
	"Price" decimal(19,6),
	"WhsCode" nvarchar(8),
	"UomEntry" int default -1,
	"UomCode" nvarchar(20),
	"unitMsr" nvarchar(100),
	"NumPerMsr" decimal(19,6) default 1,
	"ShipDate" date,
	"ShipToCode" nvarchar(50),
	"ShipToDesc" nvarchar(254),
	"FreeTxt" nvarchar(100),
	"BaseType" int default -1,
	"BaseEntry" int,
	"BaseLine" int,
	primary key ("DocEntry", "LineNum")
);

-- Document expenses (freight, "LineNum" is the expense's number in the document) and line expenses
-- ("GroupNum" is the expense's number in the line); what is open is "LineTotal" - "PaidToDate".
create table RDR3 (
	"DocEntry" int not null,
	"LineNum" int not null,
	"ExpnsCode" int not null,
	"LineTotal" decimal(19,6) not null default 0,
	"PaidToDate" decimal(19,6) not null default 0,
	primary key ("DocEntry", "LineNum")
);

create table RDR2 (
	"DocEntry" int not null,
	"LineNum" int not null,
	"GroupNum" int not null,
	"ExpnsCode" int not null,
	"LineTotal" decimal(19,6) not null default 0,
	"PaidToDate" decimal(19,6) not null default 0,
	primary key ("DocEntry", "LineNum", "GroupNum")
);

-- Text lines ("LineType" 'T' text, 'S' subtotal) after line "AftLineNum", ordered by "OrderNum".
create table RDR10 (
	"DocEntry" int not null,
	"LineSeq" int not null,
	"AftLineNum" int not null,
	"OrderNum" int not null,
	"LineType" char(1) not null default 'T',
	"LineText" nvarchar(4000),
	primary key ("DocEntry", "LineSeq")
);

-- Open documents: purchase orders, A/P (reserve) invoices, goods return requests, A/R (reserve)
-- invoices, return requests.
create table OPOR like ORDR;
create table POR1 like RDR1;
create table POR2 like RDR2;
create table POR3 like RDR3;
create table POR10 like RDR10;
create table OPCH like ORDR;
create table PCH1 like RDR1;
create table PCH2 like RDR2;
create table PCH3 like RDR3;
create table PCH10 like RDR10;
create table OPRR like ORDR;
create table PRR1 like RDR1;
create table PRR2 like RDR2;
create table PRR3 like RDR3;
create table PRR10 like RDR10;
create table OINV like ORDR;
create table INV1 like RDR1;
create table INV2 like RDR2;
create table INV3 like RDR3;
create table INV10 like RDR10;
create table ORRR like ORDR;
create table RRR1 like RDR1;
create table RRR2 like RDR2;
create table RRR3 like RDR3;
create table RRR10 like RDR10;
-- Booked documents: goods receipts, goods returns, deliveries, returns, purchase requests.
create table OPDN like ORDR;
create table PDN1 like RDR1;
create table ORPD like ORDR;
create table RPD1 like RDR1;
create table ODLN like ORDR;
create table DLN1 like RDR1;
create table ORDN like ORDR;
create table RDN1 like RDR1;
create table OPRQ like ORDR;
create table PRQ1 like RDR1;

alter table ORDR alter "ObjType" set default '17';
alter table OPOR alter "ObjType" set default '22';
alter table OPCH alter "ObjType" set default '18';
alter table OPRR alter "ObjType" set default '234000032';
alter table OINV alter "ObjType" set default '13';
alter table ORRR alter "ObjType" set default '234000031';
alter table OPDN alter "ObjType" set default '20';
alter table ORPD alter "ObjType" set default '21';
alter table ODLN alter "ObjType" set default '15';
alter table ORDN alter "ObjType" set default '16';
alter table OPRQ alter "ObjType" set default '1470000113';

-- CHEESE profile: a sales order's delivery date, and the batch, expiry date and employee allocated
-- to its lines.
alter table ORDR add "U_CMP_DelDate" date;
alter table RDR1 add "U_CMP_AllocBatch" nvarchar(36), add "U_CMP_AllocExpiry" date, add "U_CMP_AllocEmp" nvarchar(50);

-- Packages of deliveries and their contents; pallet groups and batch/serial contents per package.
create table DLN7 (
	"DocEntry" int not null,
	"PackageNum" int not null,
	"PackageTyp" nvarchar(30),
	"Weight" decimal(19,6),
	"U_CWMS_Stack" int,
	"U_CWMS_SSCC" nvarchar(20),
	"U_CWMS_Weight" int,
	primary key ("DocEntry", "PackageNum")
);
create table DLN8 (
	"DocEntry" int not null,
	"PackageNum" int not null,
	"ItemCode" nvarchar(50) not null,
	"Quantity" decimal(19,6) not null,
	"UomEntry" int default -1
);
create table "@CWMS_PACK_GROUPS" (
	"Code" nvarchar(50) primary key,
	"Name" nvarchar(100),
	"U_DocEntry" int,
	"U_GroupNum" int,
	"U_MasterSSCC" nvarchar(20),
	"U_Width" int,
	"U_Height" int,
	"U_Length" int
);
create table "@CWMS_PACK_BSN" (
	"Code" nvarchar(50) primary key,
	"Name" nvarchar(100),
	"U_DocEntry" int,
	"U_LineNum" int,
	"U_PackageNum" int,
	"U_ItemCode" nvarchar(50),
	"U_SerialNumber" nvarchar(36),
	"U_BatchNumber" nvarchar(36),
	"U_Quantity" decimal(19,6),
	"U_UomEntry" int
);

-- Shipping types ("TrnspCode" of a document) and the partners' catalog numbers of items.
create table if not exists OSHP ("TrnspCode" int primary key, "TrnspName" nvarchar(40) not null);
insert into OSHP values (1, 'Parcel service'), (2, 'Own truck');
create table if not exists OSCN ("ItemCode" nvarchar(50) not null, "CardCode" nvarchar(15) not null, "Substitute" nvarchar(50) not null, "Description" nvarchar(100), primary key ("ItemCode", "CardCode", "Substitute"));
insert into OSCN values ('A1000', 'V10000', 'GS-100', 'Plain part'), ('A1000', 'C20000', 'CS-A1', 'Shop article A');

-- Seeds: an open sales order, an A/R reserve invoice, a purchase order, an A/P reserve invoice, a
-- goods return request and a return request.
insert into ORDR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "ShipToCode", "TrnspCode", "DocTotal", "U_CWMS_Warehouse") values
	(1, 1001, '2024-06-10', '2024-06-20', 'C20000', 'Corner Shop', 'CS-4711', 'Deliver in the morning', 'Shop', 1, 211.5, '01');
insert into RDR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "SubCatNum", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate", "ShipToCode") values
	(1, 0, 'A1000', 'Plain item', 'CS-A1', 10, 10, 9.9, '01', 'Manual', 'Stk', '2024-06-20', 'Shop'),
	(1, 1, 'B2000', 'Batch item', null, 5, 5, 19.9, '01', 'Manual', 'Stk', '2024-06-20', 'Shop');
insert into RDR10 values (1, 0, 1, 1, 'T', 'Handle with care');
insert into RDR3 values (1, 0, 1, 12.5, 0);
insert into RDR2 values (1, 1, 0, 1, 2, 0);

insert into OINV ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "ShipToCode", "TrnspCode", "isIns", "DocTotal", "PaidToDate", "U_CWMS_Warehouse") values
	(1, 2001, '2024-06-11', '2024-06-21', 'C20000', 'Corner Shop', 'CS-4712', 'Prepaid', 'Shop', 2, 'Y', 118.8, 118.8, '01');
insert into INV1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate", "ShipToCode") values
	(1, 0, 'S3000', 'Serial item', 1, 1, 99, '01', 'Manual', 'Stk', '2024-06-21', 'Shop'),
	(1, 1, 'A1000', 'Plain item', 2, 2, 9.9, '01', 'Manual', 'Stk', '2024-06-21', 'Shop');
insert into INV10 values (1, 0, 0, 1, 'T', 'Paid in advance');

insert into OPOR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Ref2", "Comments", "DocTotal", "U_CWMS_Warehouse") values
	(1, 3001, '2024-06-05', '2024-06-18', 'V10000', 'Good Supplies', 'GS-0815', 'REF-1', 'Weekly order', 330, '01');
insert into POR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "SubCatNum", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate", "FreeTxt") values
	(1, 0, 'A1000', 'Plain item', 'GS-100', 20, 20, 5.5, '01', 'Manual', 'Stk', '2024-06-18', null),
	(1, 1, 'B2000', 'Batch item', null, 10, 10, 11, '01', 'Manual', 'Stk', '2024-06-18', 'Best before 2026'),
	(1, 2, 'S3000', 'Serial item', null, 2, 2, 60, '01', 'Manual', 'Stk', '2024-06-18', null);
insert into POR10 values (1, 0, 2, 1, 'T', 'Check the serial labels');
insert into POR3 values (1, 0, 1, 15, 0);

insert into OPCH ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "isIns", "DocTotal", "U_CWMS_Warehouse") values
	(1, 4001, '2024-06-06', '2024-06-19', 'V10000', 'Good Supplies', 'GS-INV-77', 'Paid before receipt', 'Y', 27.5, '01');
insert into PCH1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate") values
	(1, 0, 'A1000', 'Plain item', 5, 5, 5.5, '01', 'Manual', 'Stk', '2024-06-19');

insert into OPRR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "DocTotal", "U_CWMS_Warehouse") values
	(1, 5001, '2024-06-07', '2024-06-14', 'V10000', 'Good Supplies', 'RMA-12', 'Damaged in transit', 11, '01');
insert into PRR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate") values
	(1, 0, 'A1000', 'Plain item', 2, 2, 5.5, '01', 'Manual', 'Stk', '2024-06-14');

insert into ORRR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "ShipToCode", "DocTotal", "U_CWMS_Warehouse") values
	(1, 6001, '2024-06-08', '2024-06-15', 'C20000', 'Corner Shop', 'CS-RET-3', 'Wrong items', 'Shop', 29.8, '01');
insert into RRR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate") values
	(1, 0, 'A1000', 'Plain item', 1, 1, 9.9, '01', 'Manual', 'Stk', '2024-06-15'),
	(1, 1, 'B2000', 'Batch item', 1, 1, 19.9, '01', 'Manual', 'Stk', '2024-06-15');
