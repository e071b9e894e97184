-- Stock information (ITM) and label printing: warehouse 16 with two bins, holding the plain, batch
-- and serial items of 01_master.sql, by bin, batch and serial.
insert into OWHS values ('16', 'Stock info warehouse', 'N', 'Y', 'N', 1601);
insert into OBIN ("AbsEntry", "BinCode", "WhsCode", "AltSortCod", "BarCode") values
	(1601, '16-A-01', '16', 'A01', '16-A-01'),
	(1602, '16-A-02', '16', 'A02', '16-A-02');
insert into OITW ("ItemCode", "WhsCode", "OnHand") values ('A1000', '16', 40), ('B2000', '16', 12), ('S3000', '16', 2);
insert into OIBQ ("AbsEntry", "ItemCode", "BinAbs", "WhsCode", "OnHandQty") values
	(1601, 'A1000', 1601, '16', 25), (1602, 'A1000', 1602, '16', 15),
	(1603, 'B2000', 1601, '16', 5), (1604, 'B2000', 1602, '16', 7),
	(1605, 'S3000', 1601, '16', 1), (1606, 'S3000', 1602, '16', 1);
insert into OBTQ values (1601, 'B2000', 1, '16', 5, 0, 1), (1602, 'B2000', 2, '16', 7, 0, 2);
insert into OBBQ values (1601, 'B2000', 1, 1601, '16', 5), (1602, 'B2000', 2, 1602, '16', 7);
insert into OSRN ("AbsEntry", "ItemCode", "SysNumber", "DistNumber", "InDate") values
	(1601, 'S3000', 1601, 'SN-1601', '2024-07-01'), (1602, 'S3000', 1602, 'SN-1602', '2024-07-01');
insert into OSRQ values (1601, 'S3000', 1601, '16', 1, 0, 1601), (1602, 'S3000', 1602, '16', 1, 0, 1602);
insert into OSBQ values (1601, 'S3000', 1601, 1601, '16', 1), (1602, 'S3000', 1602, 1602, '16', 1);
