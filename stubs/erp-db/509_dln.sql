-- Seeds of the deliveries (DLN) job on the tables of 01_master.sql and 02_documents.sql: the
-- customer C20000 gets a second open sales order (a plain and a batch item) besides order 1001,
-- and an open A/R reserve invoice of a plain item. Package types (OPKG) and the GLN (OADM) that
-- the packages and their SSCCs need are in 01_master.sql.

insert into ORDR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "ShipToCode", "TrnspCode", "DocTotal", "U_CWMS_Warehouse") values
	(509, 5091, '2024-06-12', '2024-06-24', 'C20000', 'Corner Shop', 'CS-4720', 'Two pallets at most', 'Shop', 2, 158.8, '01');
insert into RDR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate", "ShipToCode") values
	(509, 0, 'A1000', 'Plain item', 8, 8, 9.9, '01', 'Manual', 'Stk', '2024-06-24', 'Shop'),
	(509, 1, 'B2000', 'Batch item', 4, 4, 19.9, '01', 'Manual', 'Stk', '2024-06-24', 'Shop');

insert into OINV ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "ShipToCode", "TrnspCode", "isIns", "DocTotal", "PaidToDate", "U_CWMS_Warehouse") values
	(509, 5092, '2024-06-13', '2024-06-25', 'C20000', 'Corner Shop', 'CS-4721', 'Reserve invoice', 'Shop', 1, 'Y', 29.7, 0, '01');
insert into INV1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate", "ShipToCode") values
	(509, 0, 'A1000', 'Plain item', 3, 3, 9.9, '01', 'Manual', 'Stk', '2024-06-25', 'Shop');
