-- Seeds of the stock transfers (WTR) and transfer requests (WTQ), on the tables of 01_master.sql:
-- a second warehouse with bins (13), and stock of the batch item B2000 (batch B-001) and of the
-- serial item S3000 (serials SN-1301, SN-1302) in bin 02-A-01 of the bin warehouse 02, so that both can be
-- moved from a bin to a bin of another warehouse.

insert into OWHS values ('13', 'Transfer warehouse', 'N', 'Y', 'N', 1301);
insert into OBIN ("AbsEntry", "BinCode", "WhsCode", "AltSortCod", "BarCode") values
	(1301, '13-A-01', '13', 'A01', '13-A-01'),
	(1302, '13-A-02', '13', 'A02', '13-A-02');
insert into OITW ("ItemCode", "WhsCode", "OnHand") values ('A1000', '13', 0), ('B2000', '13', 0), ('S3000', '13', 0);
update OITW set "OnHand" = "OnHand" + 10 where "ItemCode" = 'B2000' and "WhsCode" = '02';
update OITW set "OnHand" = "OnHand" + 2 where "ItemCode" = 'S3000' and "WhsCode" = '02';

insert into OBTQ values (1301, 'B2000', 1, '02', 10, 0, 1);
insert into OSRN ("AbsEntry", "ItemCode", "SysNumber", "DistNumber", "InDate") values
	(1301, 'S3000', 1301, 'SN-1301', '2024-05-02'), (1302, 'S3000', 1302, 'SN-1302', '2024-05-02');
insert into OSRQ values (1301, 'S3000', 1301, '02', 1, 0, 1301), (1302, 'S3000', 1302, '02', 1, 0, 1302);
insert into OIBQ ("AbsEntry", "ItemCode", "BinAbs", "WhsCode", "OnHandQty") values (1301, 'B2000', 1, '02', 10), (1302, 'S3000', 1, '02', 2);
insert into OBBQ values (1301, 'B2000', 1, 1, '02', 10);
insert into OSBQ values (1301, 'S3000', 1301, 1, '02', 1), (1302, 'S3000', 1302, 1, '02', 1);
