-- Master database of the stand-in (CWMS_DEMO and CWMS_MASTER): the companies, users, licences,
-- devices and disabled modules that io/sql/MasterDbClient and masterdb_lib read. MariaDB SQL,
-- run with ANSI_QUOTES,PIPES_AS_CONCAT.

create table COMPANIES (
	companyId nvarchar(50) primary key,
	sqlHost nvarchar(100),
	sqlPort nvarchar(10),
	sqlDb nvarchar(100),
	sqlUser nvarchar(100),
	sqlPass nvarchar(200),
	sqlDomain nvarchar(100),
	dbType nvarchar(10),
	hanaProxyHost nvarchar(100),
	hanaProxyPort nvarchar(10),
	apiType nvarchar(10),
	apiUrl nvarchar(400),
	apiId nvarchar(100),
	apiUsername nvarchar(100),
	apiPassword nvarchar(200),
	profile nvarchar(20),
	printService nvarchar(200)
);

insert into COMPANIES values
	('SL', 'localhost', '3306', 'SBO_SL', 'demo', 'demo', null, 'HANA', 'localhost', '8090', 'SL',
		'http://{host}:50000/b1s/v2', 'SBO_SL', '', '', null, null),
	('IF', 'localhost', '3306', 'SBO_IF', 'demo', 'demo', null, 'HANA', 'localhost', '8090', 'IF',
		'http://{host}:8091/B1iXcellerator/exec/ipo/vP.0010000100.in_HCSX/com.sap.b1i.vplatform.runtime/INB_HT_CALL_SYNC_XPT/INB_HT_CALL_SYNC_XPT.ipo/proc',
		'SBO_IF', '', '', null, null),
	('NOSQL', 'localhost', '3306', '', 'demo', 'demo', null, 'HANA', 'localhost', '8090', 'SL',
		'http://{host}:50000/b1s/v2', 'SBO_NOSQL', '', '', null, null);

-- Users whose id starts with '_' are device users (one per registered device, empty password).
create table USERS (
	userId nvarchar(50) primary key,
	password nvarchar(100) binary not null,
	name nvarchar(100),
	sapCompId nvarchar(100),
	sapEmpId int,
	apiUser nvarchar(100),
	apiPass nvarchar(200)
);

insert into USERS values ('worker', 'secret', 'Warehouse Worker', 'SL', 1, 'manager', 'manager');

-- Licences for a device or a user; none here.
create table LICENSES (
	license nvarchar(1000) not null,
	deviceId int,
	userId nvarchar(50)
);

create table DEVICES (
	deviceId int auto_increment primary key,
	deviceUuid nvarchar(100) not null unique,
	model nvarchar(200),
	deviceUserId nvarchar(50)
);

create table DISABLEDMODULES (
	moduleId nvarchar(50) not null,
	deviceId int,
	userId nvarchar(50)
);
