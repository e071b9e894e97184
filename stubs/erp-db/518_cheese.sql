-- Seeds of company CHEESE only (database SBO_CHEESE; the other company DBs delete them again at the
-- end): an ingredient of item group 119, whose CNB record is followed by a goods issue (rennet, batch
-- L-001), and the cheese 0231 that the allocation takes part in, with two batches and sales order
-- 5180, due in three days and not released to a pick list yet.
insert into OITB ("ItmsGrpCod", "ItmsGrpNam", "U_CMP_RecipeItem") values (119, 'Rennet', null);

insert into OITM ("ItemCode", "ItemName", "SWW", "ItmsGrpCod", "ManBtchNum", "UgpEntry", "PUoMEntry", "SUoMEntry", "IUoMEntry",
	"BuyUnitMsr", "SalUnitMsr", "InvntryUom", "DfltWH", "PrchseItem", "LeadTime", "CreateDate", "CreateTS",
	"U_CMP_PackDay", "U_CMP_ProdDays", "U_CMP_PiecesPerUnit", "U_CMP_PackMachine", "U_CMP_Ingredient", "U_CMP_ExpiryRemainder") values
	('Z5003', 'Rennet', null, 119, 'Y', -1, null, null, null, 'l', 'l', 'l', '01', 'Y', 0, '2024-01-03', 80700, 'N', null, null, null, 'Y', null),
	('0231', 'Camembert 1kg', '28', 101, 'Y', 10, 10, 10, 10, 'Kis', 'Kis', 'Kis', '01', 'N', 2, '2024-01-03', 80800, 'N', 'Mo, Mi, Fr', 60, 'M1', 'N', 12);
insert into OITW ("ItemCode", "WhsCode", "OnHand") values ('Z5003', '01', 10), ('Z5003', '02', 0), ('0231', '01', 9), ('0231', '02', 0);

insert into OBTN ("AbsEntry", "ItemCode", "SysNumber", "DistNumber", "MnfDate", "ExpDate", "InDate", "U_CMP_ItemGroup", "U_CMP_ExpiryAddition") values
	(518, 'Z5003', 1, 'L-001', '2024-05-01', '2031-05-31', '2024-05-02', null, null),
	(519, '0231', 1, date_format(current_date + interval 20 day, '%Y%m%d'), current_date - interval 8 day, current_date + interval 20 day, current_date - interval 8 day, null, null),
	(520, '0231', 2, date_format(current_date + interval 27 day, '%Y%m%d'), current_date - interval 1 day, current_date + interval 27 day, current_date - interval 1 day, null, null);
insert into OBTQ ("AbsEntry", "ItemCode", "SysNumber", "WhsCode", "Quantity", "CommitQty", "MdAbsEntry") values
	(518, 'Z5003', 1, '01', 10, 0, 518), (519, '0231', 1, '01', 5, 0, 519), (520, '0231', 2, '01', 4, 0, 520);

insert into ORDR ("DocEntry", "DocNum", "DocDate", "DocDueDate", "CardCode", "CardName", "NumAtCard", "Comments", "ShipToCode", "DocTotal", "U_CWMS_Warehouse") values
	(518, 5180, current_date, current_date + interval 3 day, 'C20000', 'Corner Shop', 'CS-5180', 'Tour E', 'Shop', 95.6, '01');
insert into RDR1 ("DocEntry", "LineNum", "ItemCode", "Dscription", "Quantity", "OpenQty", "Price", "WhsCode", "UomCode", "unitMsr", "ShipDate", "ShipToCode") values
	(518, 0, '0231', 'Camembert 1kg', 4, 4, 23.9, '01', 'Kis', 'Kis', current_date + interval 3 day, 'Shop');

delete from RDR1 where "DocEntry" = 518 and database() != 'SBO_CHEESE';
delete from ORDR where "DocEntry" = 518 and database() != 'SBO_CHEESE';
delete from OBTQ where "AbsEntry" between 518 and 520 and database() != 'SBO_CHEESE';
delete from OBTN where "AbsEntry" between 518 and 520 and database() != 'SBO_CHEESE';
delete from OITW where "ItemCode" in ('Z5003', '0231') and database() != 'SBO_CHEESE';
delete from OITM where "ItemCode" in ('Z5003', '0231') and database() != 'SBO_CHEESE';
delete from OITB where "ItmsGrpCod" = 119 and database() != 'SBO_CHEESE';
