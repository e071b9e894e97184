-- Production control (PPC): the Service Layer's user tables of its configuration (buttons of the
-- execution screen, the steps each button starts or stops, parameters, discard and fault reasons),
-- seeded for the Assembly department, and three more released production orders for A1000 on the
-- assembly bench.
create table "@PPC_BUTTONS" (
	"Code" nvarchar(50) primary key,
	"Name" nvarchar(100),
	"U_Id" nvarchar(50),
	"U_TimeType" nvarchar(20),
	"U_StartTitle" nvarchar(50),
	"U_StopTitle" nvarchar(50),
	"U_Department" nvarchar(30),
	"U_RouteStage" nvarchar(30)
);
create table "@PPC_STEPS" (
	"Code" nvarchar(50) primary key,
	"Name" nvarchar(100),
	"U_Department" nvarchar(30),
	"U_RouteStage" nvarchar(30),
	"U_ButtonId" nvarchar(50),
	"U_ButtonState" nvarchar(10),
	"U_ShowAttrs" char(1),
	"U_Title" nvarchar(100),
	"U_ActionType" nvarchar(20),
	"U_ActionParam" nvarchar(254),
	"U_FirstStageOnly" char(1),
	"U_LastStageOnly" char(1)
);
create table "@PPC_PARAMS" (
	"Code" nvarchar(50) primary key,
	"Name" nvarchar(100),
	"U_Id" nvarchar(50),
	"U_Name" nvarchar(100),
	"U_DataType" nvarchar(10),
	"U_ValidValues" nvarchar(254),
	"U_DefaultValue" nvarchar(254),
	"U_Mandatory" nvarchar(4),
	"U_MultiValue" nvarchar(4)
);
create table "@PPC_DISCARDREASONS" ("Code" nvarchar(50) primary key, "Name" nvarchar(100), "U_Reason" nvarchar(100));
create table "@PPC_FAULTREASONS" ("Code" nvarchar(50) primary key, "Name" nvarchar(100), "U_Reason" nvarchar(100), "U_FaultReason" nvarchar(100));

insert into "@PPC_BUTTONS" values
	('1', '1', 'WORK', 'Normal', 'Start', 'Stop', 'Assembly', null),
	('2', '2', 'FAULT', 'Fault', 'Fault', 'Fault over', 'Assembly', null);
insert into "@PPC_STEPS" values
	('1', '1', 'Assembly', null, 'WORK', 'Start', 'Y', 'Issue components', 'Ige', '', 'N', 'N'),
	('2', '2', 'Assembly', null, 'WORK', 'Start', 'N', 'Machine parameters', 'FillParams', 'TEMP, SPEED', 'N', 'N'),
	('3', '3', 'Assembly', null, 'WORK', 'Stop', 'N', 'Completed quantity', 'CompletedQty', '', 'N', 'N'),
	('4', '4', 'Assembly', null, 'WORK', 'Stop', 'N', 'Receive product', 'SimpleIgn', '', 'N', 'N');
insert into "@PPC_PARAMS" values
	('1', '1', 'TEMP', 'Temperature', 'Number', null, '20', 'tYES', 'tNO'),
	('2', '2', 'SPEED', 'Speed', 'Text', 'slow, fast', 'slow', 'tNO', 'tNO');
insert into "@PPC_DISCARDREASONS" values ('1', '1', 'Scratched'), ('2', '2', 'Broken');
insert into "@PPC_FAULTREASONS" values ('1', '1', 'Machine jammed', null), ('2', '2', null, 'No material');

insert into OWOR ("DocEntry", "DocNum", "Type", "Status", "PostDate", "StartDate", "DueDate", "ItemCode", "ProdName", "Warehouse", "PlannedQty", "Comments") values
	(2, 8002, 'S', 'R', '2024-06-10', '2024-06-13', '2024-06-22', 'A1000', 'Plain item', '01', 5, 'Second lot'),
	(3, 8003, 'S', 'R', '2024-06-10', '2024-06-14', '2024-06-23', 'A1000', 'Plain item', '01', 5, 'Third lot'),
	(4, 8004, 'S', 'R', '2024-06-10', '2024-06-15', '2024-06-24', 'A1000', 'Plain item', '01', 5, 'Fourth lot');
insert into WOR1 ("DocEntry", "LineNum", "ItemCode", "ItemName", "ItemType", "PlannedQty", "BaseQty", "wareHouse", "IssueType", "VisOrder", "StageId") values
	(2, 0, 'B2000', 'Batch item', 4, 10, 2, '01', 'M', 0, 1), (2, 1, 'RES-01', 'Assembly bench', 290, 30, 6, '01', 'B', 1, 1),
	(3, 0, 'B2000', 'Batch item', 4, 10, 2, '01', 'M', 0, 1), (3, 1, 'RES-01', 'Assembly bench', 290, 30, 6, '01', 'B', 1, 1),
	(4, 0, 'RES-01', 'Assembly bench', 290, 30, 6, '01', 'B', 0, 1);
insert into WOR4 ("DocEntry", "StageId", "StgEntry", "SeqNum", "Name") values (2, 1, 1, 1, 'Assembly'), (3, 1, 1, 1, 'Assembly'), (4, 1, 1, 1, 'Assembly');
