-- Seeds for picking (PKL) on the stand-in ERP tables of 01-03: sales orders and the pick lists that
-- release their lines. Pick list 510 is released: A1000 from warehouse 01 and B2000, batch B-001
-- allocated in bin 02-A-01 of warehouse 02. Pick list 511 is picked in full, pick list 512 released.
-- Order 5130 isn't released yet.

update OITW set "OnHand" = 10 where "ItemCode" = 'B2000' and "WhsCode" = '02';
insert into OBTQ values (510, 'B2000', 1, '02', 10, 0, 1);
insert into OBBQ values (510, 'B2000', 1, 1, '02', 10);
insert into OIBQ ("AbsEntry", "ItemCode", "BinAbs", "WhsCode", "OnHandQty") values (510, 'B2000', 1, '02', 10);

insert into ORDR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "ShipToCode", "DocTotal", "U_CWMS_Warehouse") values
	(510, 5100, '2024-06-12', '2024-06-22', 'C20000', 'Corner Shop', 'CS-5100', 'Tour A', 'Shop', 99.3, '01'),
	(511, 5110, '2024-06-12', '2024-06-22', 'C20000', 'Corner Shop', 'CS-5110', 'Tour B', 'Shop', 19.8, '01'),
	(512, 5120, '2024-06-12', '2024-06-23', 'C20000', 'Corner Shop', 'CS-5120', 'Tour C', 'Shop', 29.7, '01'),
	(513, 5130, '2024-06-12', '2024-06-24', 'C20000', 'Corner Shop', 'CS-5130', 'Tour D', 'Shop', 49.5, '01');
insert into RDR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate", "ShipToCode") values
	(510, 0, 'A1000', 'Plain item', 4, 4, 9.9, '01', 'Manual', 'Stk', '2024-06-22', 'Shop'),
	(510, 1, 'B2000', 'Batch item', 3, 3, 19.9, '02', 'Manual', 'Stk', '2024-06-22', 'Shop'),
	(511, 0, 'A1000', 'Plain item', 2, 2, 9.9, '01', 'Manual', 'Stk', '2024-06-22', 'Shop'),
	(512, 0, 'A1000', 'Plain item', 3, 3, 9.9, '01', 'Manual', 'Stk', '2024-06-23', 'Shop'),
	(513, 0, 'A1000', 'Plain item', 5, 5, 9.9, '01', 'Manual', 'Stk', '2024-06-24', 'Shop');

insert into OPKL ("AbsEntry", "Name", "PickDate", "Remarks", "Status") values
	(510, 'worker', '2024-06-13', 'Tour A', 'R'), (511, 'worker', '2024-06-13', 'Tour B', 'Y'), (512, 'worker', '2024-06-14', 'Tour C', 'R');
insert into PKL1 ("AbsEntry", "PickEntry", "BaseObject", "OrderEntry", "OrderLine", "RelQtty", "PickQtty", "PickStatus") values
	(510, 0, 17, 510, 0, 4, 0, 'R'), (510, 1, 17, 510, 1, 3, 0, 'R'),
	(511, 0, 17, 511, 0, 2, 2, 'Y'),
	(512, 0, 17, 512, 0, 3, 0, 'R');
insert into OITL ("LogEntry", "ItemCode", "DocEntry", "DocLine", "DocType", "DocDate", "LocCode", "DocQty", "StockEff", "ManagedBy") values
	(510, 'B2000', 510, 1, 156, '2024-06-13', '02', 3, 2, 10000044);
insert into ITL1 values (510, 1, 'B2000', 1, 3);
insert into OBTL values (510, 510, 1, 1, 3, 2);
