-- A company whose profile (PPC) licenses production control: SQL + Service Layer on its own
-- company database.
insert into COMPANIES values
	('PPC', 'localhost', '3306', 'SBO_PPC', 'demo', 'demo', null, 'HANA', 'localhost', '8090', 'SL',
		'http://{host}:50000/b1s/v2', 'SBO_PPC', '', '', 'PPC', null);
