-- The company of profile CARBON (its goods receipts are tied to sales orders), read over SQL and
-- written through the Service Layer on company DB SBO_SL.
insert into COMPANIES values
	('CARBON', 'localhost', '3306', 'SBO_SL', 'demo', 'demo', null, 'HANA', 'localhost', '8090', 'SL',
		'http://{host}:50000/b1s/v2', 'SBO_SL', '', '', 'CARBON', null);
