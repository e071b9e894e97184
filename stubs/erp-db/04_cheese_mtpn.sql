-- Stand-in for the ERP's user tables (SAP Business One user tables "@NAME") of the cheese,
-- maintenance-plan (MTPN) and recipe (RCP) modules, and for the bills of materials (OITT/ITT1) that
-- the recipes are: only the columns that the sub-libraries res/raw/companydb_lib_50_0*.xml read,
-- with seed rows (cheese items with their recipe items, recipes, a production plan around this
-- week, formed and packed quantities, a maintenance object with tasks, and events). Dates are
-- relative to the day of the setup. Run by stubs/standins (MariaDB, sql_mode with
-- ANSI_QUOTES,PIPES_AS_CONCAT) against each company database, after 01-03.

-- HANA's built-in ADD_DAYS(date, days), which the HANA bodies of the library call and MariaDB lacks.
create function if not exists ADD_DAYS(p_date date, p_days int) returns date deterministic return p_date + interval p_days day;

-- Item groups of cheese (the app knows the pile quantities of 101 and 102) with the recipe item that
-- their forming books, and the group of the recipe items (curd) themselves.
alter table OITB add column if not exists "U_CMP_RecipeItem" nvarchar(50);
insert into OITB ("ItmsGrpCod", "ItmsGrpNam", "U_CMP_RecipeItem") values
	(101, 'Soft cheese', 'R101'), (102, 'Hard cheese', 'R102'), (200, 'Curd', null), (201, 'Ingredients', null);

-- Cheese is stocked in boxes.
insert into OUOM ("UomEntry", "UomCode", "UomName") values (10, 'Kis', 'Box');
insert into OUGP ("UgpEntry", "UgpCode", "UgpName", "BaseUom") values (10, 'Kis', 'Boxes', 10);
insert into UGP1 ("UgpEntry", "UomEntry", "AltQty", "BaseQty") values (10, 10, 1, 1);

-- Cheese items ("SWW": days to expiry; "U_CMP_PackDay" Y: batches named by the packaging day),
-- their recipe items (pieces of curd) and the ingredients of the recipes.
insert into OITM ("ItemCode", "ItemName", "SWW", "ItmsGrpCod", "ManBtchNum", "UgpEntry", "PUoMEntry", "SUoMEntry", "IUoMEntry",
	"BuyUnitMsr", "SalUnitMsr", "InvntryUom", "DfltWH", "PrchseItem", "LeadTime", "CreateDate", "CreateTS",
	"U_CMP_PackDay", "U_CMP_ProdDays", "U_CMP_PiecesPerUnit", "U_CMP_PackMachine", "U_CMP_Ingredient", "U_CMP_ExpiryRemainder") values
	('K1010', 'Camembert 200g', '28', 101, 'Y', 10, 10, 10, 10, 'Kis', 'Kis', 'Kis', '01', 'N', 2, '2024-01-03', 80000, 'N', 'Mo, Mi, Fr', 12, 'M1', 'N', 10),
	('K1011', 'Brie 250g', '35', 101, 'Y', 10, 10, 10, 10, 'Kis', 'Kis', 'Kis', '01', 'N', 2, '2024-01-03', 80100, 'N', 'Di, Do', 12, 'M2', 'N', 10),
	('K1020', 'Mountain cheese 400g', '90', 102, 'Y', 10, 10, 10, 10, 'Kis', 'Kis', 'Kis', '01', 'N', 1, '2024-01-03', 80200, 'Y', 'Mo, Di, Mi, Do, Fr', 10, 'M1', 'N', 30),
	('R101', 'Soft cheese curd', null, 200, 'Y', 1, 1, 1, 1, 'Stk', 'Stk', 'Stk', '01', 'N', 0, '2024-01-03', 80300, 'N', null, null, null, 'N', null),
	('R102', 'Hard cheese curd', null, 200, 'Y', 1, 1, 1, 1, 'Stk', 'Stk', 'Stk', '01', 'N', 0, '2024-01-03', 80400, 'N', null, null, null, 'N', null),
	('Z5001', 'Milk', null, 201, 'N', -1, null, null, null, 'l', 'l', 'l', '01', 'Y', 0, '2024-01-03', 80500, 'N', null, null, null, 'Y', null),
	('Z5002', 'Cultures', null, 201, 'Y', -1, null, null, null, 'Stk', 'Stk', 'Stk', '01', 'Y', 0, '2024-01-03', 80600, 'N', null, null, null, 'Y', null);

insert into OITW ("ItemCode", "WhsCode", "OnHand") values
	('K1010', '01', 30), ('K1010', '02', 0), ('K1011', '01', 12), ('K1011', '02', 0), ('K1020', '01', 8), ('K1020', '02', 0),
	('R101', '01', 7200), ('R101', '02', 0), ('R102', '01', 3600), ('R102', '02', 0),
	('Z5001', '01', 5000), ('Z5001', '02', 0), ('Z5002', '01', 40), ('Z5002', '02', 0);

-- The cheese batches are named by their expiry date (yyyyMMdd) or by their packaging day (yyyyDDD).
insert into OBTN ("AbsEntry", "ItemCode", "SysNumber", "DistNumber", "MnfDate", "ExpDate", "InDate", "U_CMP_ItemGroup", "U_CMP_ExpiryAddition") values
	(101, 'K1010', 1, date_format(current_date + interval 21 day, '%Y%m%d'), current_date - interval 7 day, current_date + interval 21 day, current_date - interval 7 day, null, null),
	(102, 'K1011', 1, date_format(current_date + interval 28 day, '%Y%m%d'), current_date - interval 7 day, current_date + interval 28 day, current_date - interval 7 day, null, null),
	(103, 'K1020', 1, date_format(current_date - interval 7 day, '%Y%j'), current_date - interval 7 day, null, current_date - interval 7 day, null, null),
	(104, 'R101', 1, 'F-101-1', current_date - interval 2 day, null, current_date - interval 2 day, 101, 0),
	(105, 'R102', 1, 'F-102-1', current_date - interval 2 day, null, current_date - interval 2 day, 102, 0),
	(106, 'Z5002', 1, 'C-001', '2024-06-01', '2031-06-30', '2024-06-02', null, null),
	(107, 'Z5002', 2, 'C-002', '2024-07-01', '2031-07-31', '2024-07-02', null, null);
insert into OBTQ ("AbsEntry", "ItemCode", "SysNumber", "WhsCode", "Quantity", "CommitQty", "MdAbsEntry") values
	(101, 'K1010', 1, '01', 30, 0, 101), (102, 'K1011', 1, '01', 12, 0, 102), (103, 'K1020', 1, '01', 8, 0, 103),
	(104, 'R101', 1, '01', 7200, 0, 104), (105, 'R102', 1, '01', 3600, 0, 105),
	(106, 'Z5002', 1, '01', 25, 0, 106), (107, 'Z5002', 2, '01', 15, 0, 107);

-- Bills of materials ("TreeType" P: production; "Qauntity", the quantity they make, is the ERP's own
-- spelling) and their components ("Type" 4 item, 290 resource, -18 text); a component without a
-- warehouse is taken from the item's default warehouse. The recipes of the curd, and the tree of the
-- production order of 03_inventory_production.sql.
create table OITT ("Code" nvarchar(50) primary key, "TreeType" char(1) not null default 'P', "Qauntity" decimal(19,6) not null default 1);
create table ITT1 (
	"Father" nvarchar(50) not null,
	"ChildNum" int not null,
	"Type" int not null default 4,
	"Code" nvarchar(50) not null,
	"Quantity" decimal(19,6) not null,
	"Warehouse" nvarchar(8),
	primary key ("Father", "ChildNum")
);
insert into OITT ("Code", "TreeType", "Qauntity") values ('R101', 'P', 1200), ('R102', 'P', 900), ('A1000', 'P', 1);
insert into ITT1 ("Father", "ChildNum", "Code", "Quantity", "Warehouse") values
	('R101', 0, 'Z5001', 600, '01'), ('R101', 1, 'Z5002', 2, null), ('R102', 0, 'Z5001', 1000, '01'), ('R102', 1, 'Z5002', 3, '01'),
	('A1000', 0, 'B2000', 2, '01'), ('A1000', 1, 'S3000', 0.2, '01');

-- Recipe productions, booked with their code, name and quantity, and their component lines.
create table "@CMP_ORCP" (
	"DocEntry" int primary key,
	"DocNum" int not null,
	"U_Code" nvarchar(50) not null,
	"U_Name" nvarchar(200),
	"U_Quantity" decimal(19,6) not null,
	"U_Date" date not null,
	"U_Time" int not null
);
create table "@CMP_RCP1" (
	"DocEntry" int not null,
	"LineId" int not null,
	"U_ItemCode" nvarchar(50) not null,
	"U_Quantity" decimal(19,6) not null,
	"U_WhsCode" nvarchar(8),
	"U_BatchNum" nvarchar(36),
	primary key ("DocEntry", "LineId")
);
insert into "@CMP_ORCP" values
	(1, 1, 'R101', 'Soft cheese curd', 1200, current_date - interval 1 day, 1500),
	(2, 2, 'R101', 'Soft cheese curd', 1200, current_date, 700);
insert into "@CMP_RCP1" values
	(1, 1, 'Z5001', 600, '01', null), (1, 2, 'Z5002', 2, '01', 'C-001'),
	(2, 1, 'Z5001', 600, '01', null), (2, 2, 'Z5002', 2, '01', 'C-001');

-- Maintenance plan. Task types: "U_LineType" Text, Checkbox or Selection (with its choices).
create table "@CMP_MTPN_TYPES" ("Code" nvarchar(50) primary key, "Name" nvarchar(100) not null, "U_LineType" nvarchar(20) not null);
create table "@CMP_MTPN_VALUES" ("Code" nvarchar(50) primary key, "Name" nvarchar(100) not null, "U_TypeCode" nvarchar(50) not null);
-- Tasks on an object ("U_ObjType" Item or Resource); "U_IntType" TimeOfDay (values HH:mm), DayOfWeek
-- (0 Monday ... 6 Sunday), DayOfMonth, WeekOfYear or MonthOfYear (1-12), values comma-separated;
-- "U_NextTime" HHmm; "U_Resp" the responsible users, comma-separated.
create table "@CMP_MTPN_TASKS" (
	"Code" nvarchar(50) primary key,
	"Name" nvarchar(100),
	"U_Descr" nvarchar(254),
	"U_TypeCode" nvarchar(50) not null,
	"U_ObjType" nvarchar(20) not null,
	"U_ObjCode" nvarchar(50) not null,
	"U_IntType" nvarchar(20) not null,
	"U_IntValue" nvarchar(100) not null,
	"U_NextDate" date,
	"U_NextTime" int not null default 0,
	"U_Resp" nvarchar(254),
	"U_TwoEmps" char(1) not null default 'N'
);
create table "@CMP_MTPN_LINES" ("Code" nvarchar(50) primary key, "Name" nvarchar(100) not null, "U_TaskCode" nvarchar(50) not null, "U_LineNum" int not null);
create table "@CMP_MTPN_EXEC" (
	"DocEntry" int primary key,
	"U_TaskCode" nvarchar(50) not null,
	"U_Date" date not null,
	"U_Time" int not null,
	"U_Emp" nvarchar(50),
	"U_Emp2" nvarchar(50),
	"U_Remarks" nvarchar(254)
);
create table "@CMP_MTPN_EXEC1" ("DocEntry" int not null, "LineId" int not null, "U_LineName" nvarchar(100), "U_Value" nvarchar(254), primary key ("DocEntry", "LineId"));

-- The maintained objects: the packing table RES-02 of 03_inventory_production.sql and the item A1000.
insert into "@CMP_MTPN_TYPES" values ('CHECK', 'Checklist', 'Checkbox'), ('READ', 'Reading', 'Text'), ('STATE', 'Condition', 'Selection');
insert into "@CMP_MTPN_VALUES" values ('STATE-1', 'OK', 'STATE'), ('STATE-2', 'Worn', 'STATE'), ('STATE-3', 'Defect', 'STATE');
insert into "@CMP_MTPN_TASKS" values
	('T1', 'Weekly cleaning', 'Clean the table and the scale', 'CHECK', 'Resource', 'RES-02', 'DayOfWeek', '0',
		current_date + interval (7 - weekday(current_date)) day, 600, 'worker, manager', 'N'),
	('T2', 'Scale check', null, 'READ', 'Resource', 'RES-02', 'TimeOfDay', '08:00, 14:00', current_date, 1400, 'worker', 'N'),
	('T3', 'Blade condition', 'Inspect the cutting blade', 'STATE', 'Resource', 'RES-02', 'DayOfMonth', '1',
		last_day(current_date) + interval 1 day, 900, 'worker, manager', 'Y'),
	('T4', 'Stock check', 'Count the plain items on the shelf', 'CHECK', 'Item', 'A1000', 'DayOfWeek', '4',
		current_date + interval ((11 - weekday(current_date)) % 7) day, 1000, 'worker', 'N');
insert into "@CMP_MTPN_LINES" values
	('T1-1', 'Table cleaned', 'T1', 1), ('T1-2', 'Scale cleaned', 'T1', 2), ('T1-3', 'Tools in place', 'T1', 3),
	('T2-1', 'Test weight 1 kg (g)', 'T2', 1), ('T2-2', 'Test weight 5 kg (g)', 'T2', 2),
	('T3-1', 'Cutting blade', 'T3', 1),
	('T4-1', 'Shelf labelled', 'T4', 1), ('T4-2', 'Quantity matches', 'T4', 2);
insert into "@CMP_MTPN_EXEC" values
	(1, 'T1', current_date - interval weekday(current_date) day, 615, 'worker', null, 'Knife missing'),
	(2, 'T2', current_date, 805, 'worker', null, null),
	(3, 'T3', current_date - interval (dayofmonth(current_date) - 1) day, 910, 'worker', 'manager', 'Slight wear');
insert into "@CMP_MTPN_EXEC1" values
	(1, 1, 'Table cleaned', 'Y'), (1, 2, 'Scale cleaned', 'Y'), (1, 3, 'Tools in place', 'N'),
	(2, 1, 'Test weight 1 kg (g)', '1000'), (2, 2, 'Test weight 5 kg (g)', '4995'),
	(3, 1, 'Cutting blade', 'Worn');

-- Cheese production plan: quantity (stock unit) of an item per day; a pack-only entry plans packaging
-- on its day only; "U_Priority" orders the packaging; a closed entry is packed.
create table "@CMP_PLAN" (
	"Code" nvarchar(50) primary key,
	"Name" nvarchar(100),
	"U_ItemCode" nvarchar(50) not null,
	"U_Date" date not null,
	"U_Quantity" decimal(19,6) not null,
	"U_PackOnly" char(1) not null default 'N',
	"U_Priority" int not null default 0,
	"U_Closed" char(1) not null default 'N'
);
-- Each production day (weekday "wd", 0 Monday) of the cheese items in the last two weeks and this
-- week; the weeks before the last one are packed.
insert into "@CMP_PLAN" ("Code", "U_ItemCode", "U_Date", "U_Quantity", "U_Closed")
select concat(D.item, '-', date_format(D.day, '%Y%m%d')), D.item, D.day, D.qty, case when D.week < -1 then 'Y' else 'N' end
from (
	select P.item, P.qty, W.week, current_date - interval weekday(current_date) day + interval (W.week * 7 + P.wd) day as day
	from (
		select 'K1010' as item, 0 as wd, 20 as qty union all select 'K1010', 2, 20 union all select 'K1010', 4, 20
		union all select 'K1011', 1, 15 union all select 'K1011', 3, 15
		union all select 'K1020', 0, 8 union all select 'K1020', 1, 8 union all select 'K1020', 2, 8 union all select 'K1020', 3, 8
		union all select 'K1020', 4, 8
	) P cross join (select -2 as week union all select -1 union all select 0) W
) D;
insert into "@CMP_PLAN" ("Code", "U_ItemCode", "U_Date", "U_Quantity", "U_PackOnly", "U_Priority") values
	('K1011-P', 'K1011', current_date, 5, 'Y', 50);

-- Formed piles per item group: one row per booking of +1 or -1 ("U_Time" HHmm, "U_ExpiryAdd" extra
-- days to expiry).
create table "@CMP_PROD" (
	"Code" nvarchar(50) primary key,
	"Name" nvarchar(100),
	"U_GroupCode" int not null,
	"U_Date" date not null,
	"U_Time" int not null,
	"U_Quantity" decimal(19,6) not null,
	"U_ExpiryAdd" int not null default 0
);
insert into "@CMP_PROD" values
	('F1', null, 101, current_date - interval weekday(current_date) day, 710, 1, 0),
	('F2', null, 101, current_date - interval weekday(current_date) day, 740, 1, 0),
	('F3', null, 102, current_date - interval weekday(current_date) day, 800, 1, 2);

-- Packaging: goods receipts of cheese items with the packaging day (yyyyMMdd) in "Ref2"; this
-- Monday's packaging so far.
insert into OIGN ("DocEntry", "DocNum", "DocDate", "Ref2", "Comments") values
	(1, 1, current_date - interval weekday(current_date) day, date_format(current_date - interval weekday(current_date) day, '%Y%m%d'), 'Verpackung');
insert into IGN1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "WhsCode", "UomEntry", "UomCode", "unitMsr") values
	(1, 0, 'K1010', 'Camembert 200g', 20, '01', 10, 'Kis', 'Kis'),
	(1, 1, 'K1020', 'Mountain cheese 400g', 6, '01', 10, 'Kis', 'Kis');

create table "@CMP_EVTS" ("Code" nvarchar(50) primary key, "Name" nvarchar(100) not null, "U_DateFrom" date not null, "U_DateTo" date not null);
insert into "@CMP_EVTS" values
	('E1', 'Cheese fair', current_date - interval 1 day, current_date + interval 2 day),
	('E2', 'Dairy inspection', current_date + interval 14 day, current_date + interval 14 day),
	('E3', 'Summer festival', current_date - interval 60 day, current_date - interval 58 day);
