-- Seeds of the returns flows (RPD goods returns to suppliers, RDN returns from customers): an open
-- goods return request of the supplier and an open return request of the customer, each with a
-- plain line and a line of the batch item B2000 (tables of 02_documents.sql).

insert into OPRR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "DocTotal", "U_CWMS_Warehouse") values
	(2, 5002, '2024-06-09', '2024-06-16', 'V10000', 'Good Supplies', 'RMA-13', 'Wrong batch delivered', 55, '01');
insert into PRR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate") values
	(2, 0, 'A1000', 'Plain item', 4, 4, 5.5, '01', 'Manual', 'Stk', '2024-06-16'),
	(2, 1, 'B2000', 'Batch item', 3, 3, 11, '01', 'Manual', 'Stk', '2024-06-16');

insert into ORRR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "ShipToCode", "DocTotal", "U_CWMS_Warehouse") values
	(2, 6002, '2024-06-10', '2024-06-17', 'C20000', 'Corner Shop', 'CS-RET-4', 'Ordered too many', 'Shop', 59.7, '01');
insert into RRR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate") values
	(2, 0, 'A1000', 'Plain item', 1, 1, 9.9, '01', 'Manual', 'Stk', '2024-06-17'),
	(2, 1, 'B2000', 'Batch item', 2, 2, 19.9, '01', 'Manual', 'Stk', '2024-06-17');
