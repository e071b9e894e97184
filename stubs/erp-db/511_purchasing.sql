-- Seeds of the purchasing jobs (goods receipt, purchase order, purchase request) beside the
-- purchase order 3001 of 02_documents.sql: a second open purchase order of supplier V10000, which
-- receipts are saved as drafts against and checked for over-receipt.
insert into OPOR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "DocTotal", "U_CWMS_Warehouse") values
	(2, 3002, '2024-06-12', '2024-06-25', 'V10000', 'Good Supplies', 'GS-0816', 'Top-up order', 110, '01');
insert into POR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate") values
	(2, 0, 'A1000', 'Plain item', 10, 10, 5.5, '01', 'Manual', 'Stk', '2024-06-25'),
	(2, 1, 'B2000', 'Batch item', 5, 5, 11, '01', 'Manual', 'Stk', '2024-06-25');
