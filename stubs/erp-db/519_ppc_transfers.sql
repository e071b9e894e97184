-- Seeds of company PPC only (database SBO_PPC; the other company DBs delete them again at the end):
-- three more buttons of the Assembly department, each starting a transfer step between the main
-- warehouse and the plain warehouse 19 (the last one misconfigured with a single warehouse), and a
-- released production order for each: 8005 with its component B2000, of which a transfer has
-- already moved 4, 8006 whose product B2000 a receipt has put into batch P-8006 (7 in stock), and
-- 8007.
insert into OWHS values ('19', 'Production output', 'N', 'N', 'N', null);
insert into OITW ("ItemCode", "WhsCode", "OnHand") values ('B2000', '19', 4);
update OITW set "OnHand" = "OnHand" + 7 where "ItemCode" = 'B2000' and "WhsCode" = '01';

insert into "@PPC_BUTTONS" values
	('3', '3', 'MATS', 'Preparation', 'Materials', 'Materials done', 'Assembly', null),
	('4', '4', 'PROD', 'Normal', 'Product', 'Product done', 'Assembly', null),
	('5', '5', 'MOVE', 'Normal', 'Move', 'Move done', 'Assembly', null);
insert into "@PPC_STEPS" values
	('5', '5', 'Assembly', null, 'MATS', 'Start', 'N', 'Transfer materials', 'MatsWtr', '01, 19', 'N', 'N'),
	('6', '6', 'Assembly', null, 'PROD', 'Start', 'N', 'Transfer product', 'ProdWtr', '01, 19', 'N', 'N'),
	('7', '7', 'Assembly', null, 'MOVE', 'Start', 'N', 'Move product', 'ProdWtr', '19', 'N', 'N');

insert into OWOR ("DocEntry", "DocNum", "Type", "Status", "PostDate", "StartDate", "DueDate", "ItemCode", "ProdName", "Warehouse", "PlannedQty", "CmpltQty", "Comments") values
	(5, 8005, 'S', 'R', '2024-06-10', '2024-06-16', '2024-06-25', 'A1000', 'Plain item', '01', 5, 0, 'Fifth lot'),
	(6, 8006, 'S', 'R', '2024-06-10', '2024-06-17', '2024-06-26', 'B2000', 'Batch item', '01', 6, 4, 'Batch lot'),
	(7, 8007, 'S', 'R', '2024-06-10', '2024-06-18', '2024-06-27', 'A1000', 'Plain item', '01', 5, 0, 'Seventh lot');
insert into WOR1 ("DocEntry", "LineNum", "ItemCode", "ItemName", "ItemType", "PlannedQty", "BaseQty", "wareHouse", "IssueType", "VisOrder", "StageId") values
	(5, 0, 'B2000', 'Batch item', 4, 10, 2, '01', 'M', 0, 1), (5, 1, 'RES-01', 'Assembly bench', 290, 30, 6, '01', 'B', 1, 1),
	(6, 0, 'RES-01', 'Assembly bench', 290, 30, 6, '01', 'B', 0, 1),
	(7, 0, 'RES-01', 'Assembly bench', 290, 30, 6, '01', 'B', 0, 1);
insert into WOR4 ("DocEntry", "StageId", "StgEntry", "SeqNum", "Name") values (5, 1, 1, 1, 'Assembly'), (6, 1, 1, 1, 'Assembly'), (7, 1, 1, 1, 'Assembly');

insert into OBTN ("AbsEntry", "ItemCode", "SysNumber", "DistNumber", "MnfDate", "InDate") values (5191, 'B2000', 5191, 'P-8006', '2024-06-17', '2024-06-17');
insert into OBTQ values (5191, 'B2000', 5191, '01', 7, 0, 5191);
insert into OIGN ("DocEntry", "DocNum", "DocDate", "Comments") values (5191, 5191, '2024-06-17', 'Product of 8006');
insert into IGN1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "WhsCode", "BaseType", "BaseEntry") values
	(5191, 0, 'B2000', 'Batch item', 4, '01', 202, 6);
insert into OITL ("LogEntry", "ItemCode", "DocEntry", "DocLine", "DocType", "DocDate", "LocCode", "DocQty", "StockEff", "ManagedBy") values
	(5191, 'B2000', 5191, 0, 59, '2024-06-17', '01', 4, 1, 10000044);
insert into ITL1 values (5191, 5191, 'B2000', 5191, 4);

alter table OWTR add column if not exists "U_PPC_WORDocId" int;
insert into OWTR ("DocEntry", "DocNum", "DocStatus", "DocDate", "Comments", "Filler", "ToWhsCode", "U_PPC_WORDocId") values
	(5190, 5190, 'C', '2024-06-16', 'Materials for 8005', '01', '19', 5);
insert into WTR1 ("DocEntry", "LineNum", "LineStatus", "ItemCode", "Dscription", "Quantity", "WhsCode", "FromWhsCod") values
	(5190, 0, 'C', 'B2000', 'Batch item', 4, '19', '01');

delete from WTR1 where "DocEntry" = 5190 and database() != 'SBO_PPC';
delete from OWTR where "DocEntry" = 5190 and database() != 'SBO_PPC';
delete from ITL1 where "LogEntry" = 5191 and database() != 'SBO_PPC';
delete from OITL where "LogEntry" = 5191 and database() != 'SBO_PPC';
delete from IGN1 where "DocEntry" = 5191 and database() != 'SBO_PPC';
delete from OIGN where "DocEntry" = 5191 and database() != 'SBO_PPC';
delete from OBTQ where "AbsEntry" = 5191 and database() != 'SBO_PPC';
delete from OBTN where "AbsEntry" = 5191 and database() != 'SBO_PPC';
delete from WOR4 where "DocEntry" between 5 and 7 and database() != 'SBO_PPC';
delete from WOR1 where "DocEntry" between 5 and 7 and database() != 'SBO_PPC';
delete from OWOR where "DocEntry" between 5 and 7 and database() != 'SBO_PPC';
delete from "@PPC_STEPS" where "Code" between '5' and '7' and database() != 'SBO_PPC';
delete from "@PPC_BUTTONS" where "Code" between '3' and '5' and database() != 'SBO_PPC';
update OITW set "OnHand" = "OnHand" - 7 where "ItemCode" = 'B2000' and "WhsCode" = '01' and database() != 'SBO_PPC';
delete from OITW where "WhsCode" = '19' and database() != 'SBO_PPC';
delete from OWHS where "WhsCode" = '19' and database() != 'SBO_PPC';
