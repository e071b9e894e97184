-- Seeds of company GSVT (database SBO_GSVT; the other company DBs delete them again at the end):
-- the department (workplace) of each production order, the serial item S5000 with numbered serials
-- up to 100, and the serial product S5100, whose serials 8, 310 and X-1 exist, on released order
-- 5210 of department Montage.
alter table OWOR add column if not exists "U_CMP_Arbeitsplatz" nvarchar(50);
insert into OITM ("ItemCode", "ItemName", "CodeBars", "ManBtchNum", "ManSerNum", "BuyUnitMsr", "SalUnitMsr", "InvntryUom", "DfltWH", "CreateDate", "CreateTS") values
	('S5000', 'Numbered serial item', '4000000000055', 'N', 'Y', 'Stk', 'Stk', 'Stk', '01', '2024-01-02', 92000),
	('S5100', 'Serial pump', null, 'N', 'Y', 'Stk', 'Stk', 'Stk', '01', '2024-01-02', 92100);
insert into OBCD values (5211, '4000000000055', null, 'S5000', -1);
insert into OITW ("ItemCode", "WhsCode", "OnHand") values ('S5000', '01', 2), ('S5100', '01', 0);
insert into OSRN ("AbsEntry", "ItemCode", "SysNumber", "DistNumber", "InDate") values (5211, 'S5000', 1, '99', '2024-06-01'), (5212, 'S5000', 2, '100', '2024-06-02'),
	(5213, 'S5100', 1, '8', '2024-05-01'), (5214, 'S5100', 2, '310', '2024-05-02'), (5215, 'S5100', 3, 'X-1', '2024-05-03');
insert into OSRQ values (5211, 'S5000', 1, '01', 1, 0, 5211), (5212, 'S5000', 2, '01', 1, 0, 5212);
insert into OWOR ("DocEntry", "DocNum", "Type", "Status", "PostDate", "StartDate", "DueDate", "ItemCode", "ProdName", "Warehouse", "PlannedQty", "Comments") values
	(521, 5210, 'S', 'R', '2024-06-10', '2024-06-12', '2024-06-24', 'S5100', 'Serial pump', '01', 2, 'Pumps');
update OWOR set "U_CMP_Arbeitsplatz" = case when "DocEntry" = 16 then 'Lackierung' else 'Montage' end where database() = 'SBO_GSVT';

delete from OWOR where "DocEntry" = 521 and database() != 'SBO_GSVT';
delete from OSRQ where "AbsEntry" between 5211 and 5212 and database() != 'SBO_GSVT';
delete from OSRN where "AbsEntry" between 5211 and 5215 and database() != 'SBO_GSVT';
delete from OITW where "ItemCode" in ('S5000', 'S5100') and database() != 'SBO_GSVT';
delete from OBCD where "ItemCode" = 'S5000' and database() != 'SBO_GSVT';
delete from OITM where "ItemCode" in ('S5000', 'S5100') and database() != 'SBO_GSVT';
