-- The cheese dairy's company CHEESE (profile CHEESE): its database SBO_CHEESE is MSSQL reached
-- through the HANA proxy (dbType HP_MSSQL; the proxy stand-in rewrites its dialect for MariaDB),
-- written through the Integration Framework stand-in.
insert into COMPANIES values
	('CHEESE', 'localhost', '3306', 'SBO_CHEESE', 'demo', 'demo', null, 'HP_MSSQL', 'localhost', '8090', 'IF',
		'http://{host}:8091/B1iXcellerator/exec/ipo/vP.0010000100.in_HCSX/com.sap.b1i.vplatform.runtime/INB_HT_CALL_SYNC_XPT/INB_HT_CALL_SYNC_XPT.ipo/proc',
		'SBO_CHEESE', '', '', 'CHEESE', null);
