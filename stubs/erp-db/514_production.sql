-- Seeds of the production jobs (issue for production, receipt from production, goods receipt with
-- ingredients, carbon goods receipt) on each company database, after 01-04: a product item P1400,
-- released production orders for it with components A1000 (plain) and B2000 (batches), issued in
-- part on order 8015, a sales order for the carbon receipt, the column that ties a receipt to its
-- sales order, and the ingredient batches of receipt lines that the Integration Framework stores.

insert into OITM ("ItemCode", "ItemName", "CodeBars", "ManBtchNum", "ManSerNum", "BuyUnitMsr", "SalUnitMsr", "InvntryUom", "DfltWH", "TreeType", "CreateDate", "CreateTS") values
	('P1400', 'Assembled product', '4000000014007', 'N', 'N', 'Stk', 'Stk', 'Stk', '01', 'P', '2024-01-02', 90300);
insert into OITW ("ItemCode", "WhsCode", "OnHand") values ('P1400', '01', 0), ('P1400', '02', 0);
insert into OBCD values (14, '4000000014007', null, 'P1400', -1);

-- 8014: components to issue; 8015: components issued, product to receive; 8016: to close from the list.
insert into OWOR ("DocEntry", "DocNum", "Type", "Status", "PostDate", "StartDate", "DueDate", "ItemCode", "ProdName", "Warehouse", "PlannedQty", "Comments") values
	(14, 8014, 'S', 'R', '2024-06-10', '2024-06-12', '2024-06-22', 'P1400', 'Assembled product', '01', 5, 'Issue the parts'),
	(15, 8015, 'S', 'R', '2024-06-10', '2024-06-12', '2024-06-23', 'P1400', 'Assembled product', '01', 4, 'Receive the products'),
	(16, 8016, 'S', 'R', '2024-06-10', '2024-06-12', '2024-06-24', 'P1400', 'Assembled product', '01', 2, 'Cancelled by sales');
insert into WOR1 ("DocEntry", "LineNum", "ItemCode", "ItemName", "ItemType", "PlannedQty", "IssuedQty", "BaseQty", "wareHouse", "IssueType", "VisOrder") values
	(14, 0, 'A1000', 'Plain item', 4, 10, 0, 2, '01', 'M', 0),
	(14, 1, 'B2000', 'Batch item', 4, 5, 0, 1, '01', 'M', 1),
	(15, 0, 'A1000', 'Plain item', 4, 8, 8, 2, '01', 'M', 0),
	(15, 1, 'B2000', 'Batch item', 4, 4, 4, 1, '01', 'M', 1),
	(16, 0, 'A1000', 'Plain item', 4, 4, 0, 2, '01', 'M', 0);

insert into ORDR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "DocTotal", "U_CWMS_Warehouse") values
	(14, 1014, '2024-06-11', '2024-06-25', 'C20000', 'Corner Shop', 'CS-CARBON', 'Coated parts', 99, '01');
insert into RDR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate") values
	(14, 0, 'A1000', 'Plain item', 10, 10, 9.9, '01', 'Manual', 'Stk', '2024-06-25');

alter table OIGN add column "U_CMP_RDRDocEntry" int;

create table "@CMP_IGN_INGR" (
	"DocEntry" int not null,
	"LineNum" int not null,
	"LineId" int not null,
	"U_ItemCode" nvarchar(50),
	"U_BatchNum" nvarchar(36),
	primary key ("DocEntry", "LineNum", "LineId")
);
