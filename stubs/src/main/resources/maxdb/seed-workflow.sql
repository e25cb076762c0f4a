-- Stand-in for the server's database (used by the stand-in of the server's client API). Workflow: processes, their nodes and actions, running instances and the work orders the workflow tests use.
-- WFNODE.ASSIGNCODE/DISPLAYONE (task node: who gets the assignment, show a single action), DIRECTIONS*/AUTOCOMPLETE
-- (interaction node) and WFASSIGNMENT.DISPLAYONE are the stand-in's own columns. Node types: START, TASK, INPUT,
-- INTERACTION, STOP. WFCALLSTACK holds the node an instance stands at. An action's CONDITION is a where clause on the record's row.
CREATE TABLE WFPROCESS (WFPROCESSID BIGINT PRIMARY KEY, PROCESSNAME VARCHAR(20), PROCESSREV INTEGER, PROCESSDESC VARCHAR(100), OBJECTNAME VARCHAR(30),
  ACTIVE INTEGER, ENABLED INTEGER, AUTOINITIATE INTEGER);
INSERT INTO WFPROCESS VALUES (601, 'WOAPPR', 1, 'Work order approval', 'WORKORDER', 1, 1, 0), (602, 'WOCHECK', 1, 'Site check', 'WORKORDER', 1, 1, 0),
  (603, 'WOSAFETY', 1, 'Safety review', 'WORKORDER', 1, 1, 0), (604, 'WOOLD', 1, 'Retired approval', 'WORKORDER', 0, 1, 0);

CREATE TABLE WFNODE (WFNODEID BIGINT PRIMARY KEY, PROCESSNAME VARCHAR(20), PROCESSREV INTEGER, NODEID BIGINT, NODETYPE VARCHAR(12), TITLE VARCHAR(50),
  ASSIGNCODE VARCHAR(30), DISPLAYONE INTEGER, DIRECTIONS VARCHAR(100), DIRECTIONS_LONGDESCRIPTION VARCHAR(1000), AUTOCOMPLETE INTEGER);
INSERT INTO WFNODE VALUES
  (601, 'WOAPPR', 1, 1, 'START', 'Start', NULL, 0, NULL, NULL, 0),
  (602, 'WOAPPR', 1, 2, 'TASK', 'Approve the work order', 'ALEX', 0, NULL, NULL, 0),
  (603, 'WOAPPR', 1, 3, 'INPUT', 'Rejected: what next?', NULL, 0, NULL, NULL, 0),
  (604, 'WOAPPR', 1, 4, 'TASK', 'Supervisor review', 'SAM', 0, NULL, NULL, 0),
  (605, 'WOAPPR', 1, 5, 'STOP', 'Stop', NULL, 0, NULL, NULL, 0),
  (606, 'WOCHECK', 1, 1, 'START', 'Start', NULL, 0, NULL, NULL, 0),
  (607, 'WOCHECK', 1, 2, 'TASK', 'Check the work order', 'ALEX', 0, NULL, NULL, 0),
  (608, 'WOCHECK', 1, 3, 'INTERACTION', 'Inspect the site', NULL, 0, 'Inspect the site', 'Walk the area and note any hazard.', 0),
  (609, 'WOCHECK', 1, 4, 'TASK', 'Confirm the check', 'ALEX', 0, NULL, NULL, 0),
  (610, 'WOCHECK', 1, 5, 'STOP', 'Stop', NULL, 0, NULL, NULL, 0),
  (611, 'WOSAFETY', 1, 1, 'START', 'Start', NULL, 0, NULL, NULL, 0),
  (612, 'WOSAFETY', 1, 2, 'TASK', 'Review safety', 'ALEX', 1, NULL, NULL, 0),
  (613, 'WOSAFETY', 1, 3, 'STOP', 'Stop', NULL, 0, NULL, NULL, 0),
  (614, 'WOOLD', 1, 1, 'START', 'Start', NULL, 0, NULL, NULL, 0),
  (615, 'WOOLD', 1, 2, 'STOP', 'Stop', NULL, 0, NULL, NULL, 0);

CREATE TABLE WFACTION (WFACTIONID BIGINT PRIMARY KEY, PROCESSNAME VARCHAR(20), PROCESSREV INTEGER, ACTIONID BIGINT, OWNERNODEID BIGINT, MEMBERNODEID BIGINT,
  ISPOSITIVE INTEGER, SEQUENCE INTEGER, INSTRUCTION VARCHAR(100), CONDITION VARCHAR(1000));
INSERT INTO WFACTION VALUES
  (601, 'WOAPPR', 1, 1, 1, 2, 1, 1, 'Start', NULL),
  (602, 'WOAPPR', 1, 2, 2, 5, 1, 1, 'Approve', NULL),
  (603, 'WOAPPR', 1, 3, 2, 3, 0, 2, 'Reject', NULL),
  (604, 'WOAPPR', 1, 4, 2, 4, 0, 3, 'Escalate to the supervisor (high priority)', 'WOPRIORITY = 1'),
  (605, 'WOAPPR', 1, 5, 3, 2, 1, 1, 'Send back for approval', NULL),
  (606, 'WOAPPR', 1, 6, 3, 5, 0, 2, 'Cancel the approval', NULL),
  (607, 'WOAPPR', 1, 7, 3, 4, 0, 3, 'Hand over to the supervisor (Bedford)', 'SITEID = ''BEDFORD'''),
  (608, 'WOAPPR', 1, 8, 4, 5, 1, 1, 'Reviewed', NULL),
  (609, 'WOCHECK', 1, 1, 1, 2, 1, 1, 'Start', NULL),
  (610, 'WOCHECK', 1, 2, 2, 3, 1, 1, 'Checked', NULL),
  (611, 'WOCHECK', 1, 3, 3, 4, 1, 1, 'Inspected', NULL),
  (612, 'WOCHECK', 1, 4, 4, 5, 1, 1, 'Confirmed', NULL),
  (613, 'WOSAFETY', 1, 1, 1, 2, 1, 1, 'Start', NULL),
  (614, 'WOSAFETY', 1, 2, 2, 3, 1, 1, 'Safe', NULL),
  (615, 'WOOLD', 1, 1, 1, 2, 1, 1, 'Start', NULL);

CREATE TABLE WFINSTANCE (WFID BIGINT PRIMARY KEY, PROCESSNAME VARCHAR(20), PROCESSREV INTEGER, OWNERTABLE VARCHAR(30), OWNERID BIGINT, STARTTIME TIMESTAMP,
  ACTIVE INTEGER, ORIGINATOR VARCHAR(30));
CREATE TABLE WFCALLSTACK (WFCALLSTACKID BIGINT PRIMARY KEY, WFID BIGINT, NODEID BIGINT, ACTIVE INTEGER);
CREATE TABLE WFTRANSACTION (WFTRANSACTIONID BIGINT PRIMARY KEY, WFID BIGINT, NODEID BIGINT, ACTIONID BIGINT, ASSIGNID BIGINT, TRANSTYPE VARCHAR(20),
  MEMO VARCHAR(254), PERSONID VARCHAR(30), TRANSDATE TIMESTAMP);
ALTER TABLE WFASSIGNMENT ADD DISPLAYONE INTEGER;

INSERT INTO MAXTABLE VALUES (601, 'WFINSTANCE', 'WFID');
INSERT INTO MAXRELATIONSHIP VALUES
  (601, 'WORKORDER', 'WFASSIGNMENT', 'WFASSIGNMENT', 'ownertable = :&ownername& and ownerid = :workorderid', 'Workflow assignments of the work order'),
  (602, 'WFASSIGNMENT', 'WFINSTANCE', 'WFINSTANCE', 'wfid = :wfid', 'Instance of the assignment'),
  (603, 'WFINSTANCE', 'WFPROCESS', 'WFPROCESS', 'processname = :processname and processrev = :processrev', 'Process of the instance'),
  (604, 'WFINSTANCE', 'ACTIONS', 'WFACTION', 'processname = :processname and processrev = :processrev and ownernodeid = (select nodeid from wfcallstack where wfid = :wfid and active = 1)', 'Actions out of the node the instance stands at'),
  (605, 'WFINSTANCE', 'ACTIVEASSIGNMENTS', 'WFASSIGNMENT', 'wfid = :wfid and assignstatus in (select value from synonymdomain where domainid = ''WFASGNSTATUS'' and maxvalue = ''ACTIVE'')', 'Active assignments of the instance');
INSERT INTO MAXMESSAGES VALUES
  (601, 'workflow', 'NothingToDo', 'There is no workflow assignment for you on this record.', 'MSGBOX', 'W0601'),
  (602, 'workflow', 'SpecificNothing', 'Process {0} has no assignment for you on this record.', 'MSGBOX', 'W0602'),
  (603, 'workflow', 'ProcessStopped', 'Process {0} has been stopped.', 'STATUS', 'I0603'),
  (604, 'workflow', 'noprocess', 'Process {0} cannot be started on this record.', 'MSGBOX', 'E0604'),
  (605, 'workflow', 'alreadyactive', 'Process {0} is already active on this record.', 'MSGBOX', 'E0605'),
  (606, 'workflow', 'noaction', 'Action {0} cannot be taken at this point of the process.', 'MSGBOX', 'E0606'),
  (607, 'workflow', 'noassignment', 'Assignment {0} is not active.', 'MSGBOX', 'E0607'),
  (608, 'workflow', 'notactive', 'The process is not active.', 'MSGBOX', 'E0608');

-- work orders that only the workflow tests route
INSERT INTO WORKORDER (WORKORDERID, WONUM, DESCRIPTION, STATUS, STATUSDATE, SITEID, ORGID, WORKTYPE, WOPRIORITY, REPORTDATE, REPORTEDBY, ISTASK, HASCHILDREN, HISTORYFLAG, WOCLASS) VALUES
  (61, '6101', 'Workflow: service the boiler', 'WAPPR', TIMESTAMP '2026-11-10 08:00:00', 'BEDFORD', 'MAINORG', 'PM', 2, TIMESTAMP '2026-11-10 08:00:00', 'ALEX', 0, 0, 0, 'WORKORDER'),
  (62, '6102', 'Workflow: fix the leaking valve', 'WAPPR', TIMESTAMP '2026-11-10 08:00:00', 'BEDFORD', 'MAINORG', 'CM', 1, TIMESTAMP '2026-11-10 08:00:00', 'ALEX', 0, 0, 0, 'WORKORDER'),
  (63, '6103', 'Workflow: paint the railing', 'WAPPR', TIMESTAMP '2026-11-10 08:00:00', 'HILLTOP', 'MAINORG', 'PM', 3, TIMESTAMP '2026-11-10 08:00:00', 'ALEX', 0, 0, 0, 'WORKORDER'),
  (64, '6104', 'Workflow: check the fire doors', 'WAPPR', TIMESTAMP '2026-11-10 08:00:00', 'BEDFORD', 'MAINORG', 'PM', 2, TIMESTAMP '2026-11-10 08:00:00', 'ALEX', 0, 0, 0, 'WORKORDER'),
  (65, '6105', 'Workflow: trim the hedge', 'WAPPR', TIMESTAMP '2026-11-10 08:00:00', 'HILLTOP', 'MAINORG', 'PM', 3, TIMESTAMP '2026-11-10 08:00:00', 'ALEX', 0, 0, 0, 'WORKORDER'),
  (66, '6106', 'Workflow: replace the broken pump', 'WAPPR', TIMESTAMP '2026-11-10 08:00:00', 'BEDFORD', 'MAINORG', 'EM', 1, TIMESTAMP '2026-11-10 08:00:00', 'ALEX', 0, 0, 0, 'WORKORDER');
