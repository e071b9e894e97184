-- A company of profile DIAMOND (production control of a diamond-tool maker), read and written
-- through the Service Layer only, on company DB SBO_PPC (seeded by 520_diamond.sql), and one of
-- profile GSVT, read over SQL and written through the Service Layer on company DB SBO_GSVT.
insert into COMPANIES values
	('DIAMOND', 'localhost', '3306', '', 'demo', 'demo', null, 'HANA', 'localhost', '8090', 'SL',
		'http://{host}:50000/b1s/v2', 'SBO_PPC', '', '', 'DIAMOND', null),
	('GSVT', 'localhost', '3306', 'SBO_GSVT', 'demo', 'demo', null, 'HANA', 'localhost', '8090', 'SL',
		'http://{host}:50000/b1s/v2', 'SBO_GSVT', '', '', 'GSVT', null);
