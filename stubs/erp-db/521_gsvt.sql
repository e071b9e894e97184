-- Seeds of company GSVT (database SBO_SL, shared with SL and CARBON; the other company DBs delete
-- them again at the end): the serial item S5000 with numbered serials up to 100.
insert into OITM ("ItemCode", "ItemName", "CodeBars", "ManBtchNum", "ManSerNum", "BuyUnitMsr", "SalUnitMsr", "InvntryUom", "DfltWH", "CreateDate", "CreateTS") values
	('S5000', 'Numbered serial item', '4000000000055', 'N', 'Y', 'Stk', 'Stk', 'Stk', '01', '2024-01-02', 92000);
insert into OBCD values (5211, '4000000000055', null, 'S5000', -1);
insert into OITW ("ItemCode", "WhsCode", "OnHand") values ('S5000', '01', 2);
insert into OSRN ("AbsEntry", "ItemCode", "SysNumber", "DistNumber", "InDate") values (5211, 'S5000', 1, '99', '2024-06-01'), (5212, 'S5000', 2, '100', '2024-06-02');
insert into OSRQ values (5211, 'S5000', 1, '01', 1, 0, 5211), (5212, 'S5000', 2, '01', 1, 0, 5212);

delete from OSRQ where "AbsEntry" between 5211 and 5212 and database() != 'SBO_SL';
delete from OSRN where "AbsEntry" between 5211 and 5212 and database() != 'SBO_SL';
delete from OITW where "ItemCode" = 'S5000' and database() != 'SBO_SL';
delete from OBCD where "ItemCode" = 'S5000' and database() != 'SBO_SL';
delete from OITM where "ItemCode" = 'S5000' and database() != 'SBO_SL';
