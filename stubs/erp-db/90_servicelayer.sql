-- What only the Service Layer stand-in (stubs/servicelayer) needs in a company database: the
-- login password of the ERP users, its stored SQL queries, the document columns it writes (and
-- the tables, where 02/03 lack them), the batch, serial and bin transactions and attachments.

alter table OUSR add column if not exists "PASSWORD" nvarchar(100);
update OUSR set "PASSWORD" = 'manager' where "USER_CODE" = 'manager';

create table SL_SQLQUERIES ("SqlCode" nvarchar(100) primary key, "SqlName" nvarchar(254), "SqlText" longtext);

create procedure SL_TABLE (p_table varchar(64), p_like varchar(64), p_columns text)
begin
	if p_table <> p_like then
		execute immediate concat('create table if not exists "', p_table, '" like "', p_like, '"');
	end if;
	execute immediate concat('alter table "', p_table, '" ', p_columns);
end;

-- Drafts keep the object type of the document they stand for in "ObjType".
set @header = 'add column if not exists "OwnerCode" int, add column if not exists "AtcEntry" int, add column if not exists "ReqDate" date,
	add column if not exists "CANCELED" char(1) default ''N'', add column if not exists "CreateDate" date';
set @lines = 'add column if not exists "FromWhsCod" nvarchar(8), add column if not exists "InvQty" decimal(19,6), add column if not exists "TranType" char(1),
	add column if not exists "ObjType" nvarchar(20), add column if not exists "DocDate" date, add column if not exists "BaseRef" nvarchar(20),
	add column if not exists "PickOty" decimal(19,6)';
call SL_TABLE('ODRF', 'ORDR', @header);
call SL_TABLE('DRF1', 'RDR1', @lines);
call SL_TABLE('OIGE', 'ORDR', @header);
call SL_TABLE('IGE1', 'RDR1', @lines);
call SL_TABLE('OIGN', 'ORDR', @header);
call SL_TABLE('IGN1', 'RDR1', @lines);
call SL_TABLE('OWTR', 'ORDR', concat(@header, ', add column if not exists "Filler" nvarchar(8), add column if not exists "ToWhsCode" nvarchar(8),
	add column if not exists "U_PPC_WORDocId" int'));
call SL_TABLE('WTR1', 'RDR1', @lines);
call SL_TABLE('OWTQ', 'ORDR', concat(@header, ', add column if not exists "Filler" nvarchar(8), add column if not exists "ToWhsCode" nvarchar(8)'));
call SL_TABLE('WTQ1', 'RDR1', @lines);
call SL_TABLE('ODLN', 'ORDR', @header);
call SL_TABLE('DLN1', 'RDR1', @lines);
call SL_TABLE('OPDN', 'ORDR', @header);
call SL_TABLE('PDN1', 'RDR1', @lines);
call SL_TABLE('ORDN', 'ORDR', @header);
call SL_TABLE('RDN1', 'RDR1', @lines);
call SL_TABLE('ORPD', 'ORDR', @header);
call SL_TABLE('RPD1', 'RDR1', @lines);
call SL_TABLE('OPRQ', 'ORDR', @header);
call SL_TABLE('PRQ1', 'RDR1', @lines);
call SL_TABLE('OPOR', 'ORDR', @header);
call SL_TABLE('POR1', 'RDR1', @lines);
call SL_TABLE('ORDR', 'ORDR', @header);
call SL_TABLE('RDR1', 'RDR1', @lines);
alter table OITM add column if not exists "AtcEntry" int;
drop procedure SL_TABLE;

-- Batch, serial and bin transactions: one OITL row per document line and warehouse ("ManagedBy"
-- 10000044 batches, 10000045 serials, "StockEff" 1 moved stock, 2 only allocated), one ITL1 row per
-- batch or serial ("MdAbsEntry": OBTN/OSRN."AbsEntry"), one OBTL row per bin ("ITLEntry": its
-- OITL row, "SnBMDAbs": its batch or serial, "ActionType" 1 into, 2 out of the bin).
create table if not exists OITL ("LogEntry" int primary key, "ItemCode" nvarchar(50), "DocEntry" int, "DocLine" int, "DocType" int,
	"DocDate" date, "LocCode" nvarchar(8), "DocQty" decimal(19,6), "StockEff" int);
alter table OITL add column if not exists "ManagedBy" int;
create table if not exists ITL1 ("LogEntry" int, "MdAbsEntry" int, "ItemCode" nvarchar(50), "SysNumber" int, "Quantity" decimal(19,6),
	primary key ("LogEntry", "MdAbsEntry"));
create table if not exists OBTL ("AbsEntry" int primary key, "ITLEntry" int, "BinAbs" int, "SnBMDAbs" int, "Quantity" decimal(19,6),
	"ActionType" int);

-- Attachment entries ("AtcEntry" of items and documents), one ATC1 row per file with its bytes.
create table if not exists OATC ("AbsEntry" int primary key);
create table if not exists ATC1 ("AbsEntry" int, "Line" int, "FileName" nvarchar(254), "FileExt" nvarchar(30), "Date" date,
	primary key ("AbsEntry", "Line"));
alter table ATC1 add column if not exists "Content" longblob;

-- Parameter inputs of the production control (SlOutputClient posts U_PPC_PARAM_INPUTS).
create table if not exists "@PPC_PARAM_INPUTS" ("Code" nvarchar(50) primary key, "Name" nvarchar(100), "U_ParamId" nvarchar(50),
	"U_ParamValue" nvarchar(254), "U_RDRDocEntry" int, "U_Resource" nvarchar(50), "U_WORDocEntry" int, "U_EmployeeId" int,
	"U_Timestamp" nvarchar(12), "U_UserInfo" nvarchar(254));
