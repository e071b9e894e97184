-- What only the Integration Framework stand-in (stubs/b1if) needs in a company database: the
-- document columns it writes (added where the tables of 02/03 lack them), the batch, serial and bin
-- transactions, attachments, the cheese tables that no other file holds, and its own stores of log
-- messages and uploaded files.

create procedure B1IF_TABLE (p_table varchar(64), p_create text, p_columns text)
begin
	execute immediate concat('create table if not exists "', p_table, '" (', p_create, ')');
	execute immediate concat('alter table "', p_table, '" ', p_columns);
end;

set @header = 'add column if not exists "DocNum" int, add column if not exists "ObjType" nvarchar(20), add column if not exists "DocDate" date,
	add column if not exists "CardCode" nvarchar(15), add column if not exists "CardName" nvarchar(100), add column if not exists "Ref2" nvarchar(254),
	add column if not exists "Comments" nvarchar(254), add column if not exists "OwnerCode" int, add column if not exists "DocStatus" char(1) default ''O'',
	add column if not exists "AtcEntry" int';
set @lines = 'add column if not exists "ObjType" nvarchar(20), add column if not exists "ItemCode" nvarchar(50), add column if not exists "Dscription" nvarchar(200),
	add column if not exists "Quantity" decimal(19,6), add column if not exists "OpenQty" decimal(19,6), add column if not exists "WhsCode" nvarchar(8),
	add column if not exists "FromWhsCod" nvarchar(8), add column if not exists "BaseType" int, add column if not exists "BaseEntry" int,
	add column if not exists "BaseLine" int, add column if not exists "UomEntry" int, add column if not exists "TranType" char(1),
	add column if not exists "LineStatus" char(1) default ''O''';
set @transfer = concat(@header, ', add column if not exists "Filler" nvarchar(8), add column if not exists "ToWhsCode" nvarchar(8)');
set @headerKey = '"DocEntry" int primary key';
set @linesKey = '"DocEntry" int, "LineNum" int, primary key ("DocEntry", "LineNum")';

call B1IF_TABLE('OIGN', @headerKey, @header);
call B1IF_TABLE('IGN1', @linesKey, @lines);
call B1IF_TABLE('OIGE', @headerKey, @header);
call B1IF_TABLE('IGE1', @linesKey, @lines);
call B1IF_TABLE('OWTR', @headerKey, @transfer);
call B1IF_TABLE('WTR1', @linesKey, @lines);
call B1IF_TABLE('OWTQ', @headerKey, @transfer);
call B1IF_TABLE('WTQ1', @linesKey, @lines);
call B1IF_TABLE('ODLN', @headerKey, @header);
call B1IF_TABLE('DLN1', @linesKey, @lines);
call B1IF_TABLE('OPDN', @headerKey, @header);
call B1IF_TABLE('PDN1', @linesKey, @lines);
call B1IF_TABLE('OPOR', @headerKey, @header);
call B1IF_TABLE('POR1', @linesKey, @lines);
call B1IF_TABLE('OPRQ', @headerKey, @header);
call B1IF_TABLE('PRQ1', @linesKey, @lines);
call B1IF_TABLE('ORDN', @headerKey, @header);
call B1IF_TABLE('RDN1', @linesKey, @lines);
call B1IF_TABLE('ORPD', @headerKey, @header);
call B1IF_TABLE('RPD1', @linesKey, @lines);
call B1IF_TABLE('ORDR', @headerKey, @header);
call B1IF_TABLE('RDR1', @linesKey, @lines);
call B1IF_TABLE('OINV', @headerKey, @header);
call B1IF_TABLE('INV1', @linesKey, @lines);
call B1IF_TABLE('OPCH', @headerKey, @header);
call B1IF_TABLE('PCH1', @linesKey, @lines);
call B1IF_TABLE('ORRR', @headerKey, @header);
call B1IF_TABLE('RRR1', @linesKey, @lines);
call B1IF_TABLE('OPRR', @headerKey, @header);
call B1IF_TABLE('PRR1', @linesKey, @lines);

-- Batch, serial and bin transactions: one OITL row per document line and warehouse ("ManagedBy"
-- 10000044 batches, 10000045 serials), one ITL1 row per batch or serial ("MdAbsEntry":
-- OBTN/OSRN."AbsEntry"), one OBTL row per bin ("SnBMDAbs" its batch or serial, "ActionType" 1 into,
-- 2 out of the bin).
call B1IF_TABLE('OITL', '"LogEntry" int primary key', 'add column if not exists "ItemCode" nvarchar(50), add column if not exists "DocEntry" int,
	add column if not exists "DocLine" int, add column if not exists "DocType" int, add column if not exists "DocNum" int, add column if not exists "DocDate" date,
	add column if not exists "LocType" int, add column if not exists "LocCode" nvarchar(8), add column if not exists "DocQty" decimal(19,6),
	add column if not exists "StockEff" int, add column if not exists "ManagedBy" int');
call B1IF_TABLE('ITL1', '"LogEntry" int, "MdAbsEntry" int, primary key ("LogEntry", "MdAbsEntry")', 'add column if not exists "ItemCode" nvarchar(50),
	add column if not exists "SysNumber" int, add column if not exists "Quantity" decimal(19,6)');
call B1IF_TABLE('OBTL', '"AbsEntry" int primary key', 'add column if not exists "ITLEntry" int, add column if not exists "BinAbs" int,
	add column if not exists "SnBMDAbs" int, add column if not exists "Quantity" decimal(19,6), add column if not exists "ActionType" int');

-- Attachments of documents ("AtcEntry"), one ATC1 row per file.
call B1IF_TABLE('OATC', '"AbsEntry" int primary key', 'add column if not exists "AbsEntry" int');
call B1IF_TABLE('ATC1', '"AbsEntry" int, "Line" int, primary key ("AbsEntry", "Line")', 'add column if not exists "FileName" nvarchar(254),
	add column if not exists "FileExt" nvarchar(30), add column if not exists "Date" date');

drop procedure B1IF_TABLE;

create table B1IF_LOG (
	"Id" int primary key,
	"SysId" nvarchar(100),
	"UserId" nvarchar(100),
	"DeviceId" nvarchar(100),
	"AppVersion" nvarchar(100),
	"Profile" nvarchar(50),
	"Message" longtext,
	"Received" timestamp not null default current_timestamp
);

-- The attachment folder: files uploaded before an attachment names them.
create table B1IF_FILES (
	"Id" int primary key,
	"FileName" nvarchar(254) not null,
	"Data" longblob,
	"Received" timestamp not null default current_timestamp
);

-- CHEESE profile: cheese bookings of a machine (read back by their DocNum) and weighings of formed
-- cheese per item group ("U_Time" HHmm).
create table if not exists "@CMP_OCNB" (
	"DocEntry" int primary key,
	"DocNum" int not null,
	"U_Date" date,
	"U_ItemCode" nvarchar(50),
	"U_Quantity" decimal(19,6),
	"U_MachineNo" nvarchar(50),
	"U_OrderNo" nvarchar(50),
	"U_BatchNum" nvarchar(36),
	"U_Employee" nvarchar(50)
);
create table if not exists "@CMP_WEIGHT" (
	"DocEntry" int primary key,
	"U_GroupCode" int,
	"U_GroupName" nvarchar(100),
	"U_Date" date,
	"U_Time" int,
	"U_Weight" decimal(19,6)
);
