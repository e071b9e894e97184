-- Inventory counting: the attachment entry of a counting, and a counting with individual
-- counters (the seeded ERP user manager and employee Max Worker, as in the team counting 9002).
alter table OINC add "AtcEntry" int;

insert into OINC ("DocEntry", "DocNum", "CountDate", "Ref2", "Remarks", "CountType") values
	(3, 9003, '2024-06-16', 'Q2-I', 'Individual count', '2');
insert into INC1 ("DocEntry", "LineNum", "ItemCode", "ItemDesc", "WhsCode", "BinEntry", "InWhsQty", "CountQty", "CounterTyp", "CounterID", "MultCntRol") values
	(3, 0, 'B2000', 'Batch item', '01', null, 50, 0, 'ctUser', 1, 'mcrIndividualCounter'),
	(3, 1, 'B2000', 'Batch item', '01', null, 50, 0, 'ctEmployee', 1, 'mcrIndividualCounter');
insert into INC8 values (3, 1, 'Counter_1', 'manager', 'ctUser'), (3, 1, 'Counter_2', 'Max Worker', 'ctEmployee');
