-- Stand-in for the server's database (used by the stand-in of the server's client API): rows for the record jobs
-- (status, e-signature, images, password, communication log, insert site). Ids 3001 and up.

-- users of their own for the jobs that change a user (default insert site, password)
INSERT INTO PERSON (PERSONUID, PERSONID, DISPLAYNAME, FIRSTNAME, LASTNAME, LANGUAGE, LOCALE, TIMEZONE, STATUS, PRIMARYEMAIL, LOCATIONSITE, LOCATIONORG) VALUES
  (3001, 'KIM', 'Kim Lee', 'Kim', 'Lee', 'EN', 'en_US', 'UTC', 'ACTIVE', 'kim@example.com', 'BEDFORD', 'MAINORG'),
  (3002, 'PAT', 'Pat Quinn', 'Pat', 'Quinn', 'EN', 'en_US', 'UTC', 'ACTIVE', 'pat@example.com', 'BEDFORD', 'MAINORG');
INSERT INTO MAXUSER (MAXUSERID, USERID, LOGINID, PERSONID, STATUS, DEFSITE, TYPE, QUERYWITHSITE, SYSUSER, PASSWORD) VALUES
  (3001, 'KIM', 'kim', 'KIM', 'ACTIVE', 'BEDFORD', 'STANDARD', 1, 0, 'kim12345'),
  (3002, 'PAT', 'pat', 'PAT', 'ACTIVE', 'BEDFORD', 'STANDARD', 1, 0, 'pat12345');
INSERT INTO GROUPUSER (GROUPUSERID, GROUPNAME, USERID) VALUES (3001, 'EZMAXMOBILE', 'KIM'), (3002, 'EZMAXMOBILE', 'PAT');

-- work orders of the record jobs
INSERT INTO WORKORDER (WORKORDERID, WONUM, DESCRIPTION, STATUS, STATUSDATE, SITEID, ORGID, LOCATION, WORKTYPE, WOPRIORITY, REPORTDATE, REPORTEDBY,
  ISTASK, HASCHILDREN, HISTORYFLAG, WOCLASS, LEAD, HASLD) VALUES
  (3001, '3001', 'Calibrate pressure gauge', 'WAPPR', TIMESTAMP '2026-11-10 08:00:00', 'BEDFORD', 'MAINORG', 'BR300', 'CM', 2, TIMESTAMP '2026-11-10 08:00:00', 'ALEX', 0, 0, 0, 'WORKORDER', 'ALEX', 0),
  (3002, '3002', 'Check fire extinguishers', 'APPR', TIMESTAMP '2026-11-11 08:00:00', 'BEDFORD', 'MAINORG', 'BR400', 'PM', 1, TIMESTAMP '2026-11-11 08:00:00', 'ALEX', 0, 0, 0, 'WORKORDER', 'ALEX', 0),
  (3003, '3003', 'Survey old boiler', 'CLOSE', TIMESTAMP '2026-11-12 08:00:00', 'BEDFORD', 'MAINORG', 'BR300', 'CM', 3, TIMESTAMP '2026-11-12 08:00:00', 'ALEX', 0, 0, 1, 'WORKORDER', 'ALEX', 0),
  (3004, '3004', 'Paint stairwell', 'INPRG', TIMESTAMP '2026-11-13 08:00:00', 'BEDFORD', 'MAINORG', 'BR400', 'CM', 3, TIMESTAMP '2026-11-13 08:00:00', 'ALEX', 0, 0, 0, 'WORKORDER', 'ALEX', 0);
INSERT INTO WOSTATUS (WOSTATUSID, WONUM, STATUS, CHANGEDATE, CHANGEBY, SITEID, ORGID) VALUES
  (3001, '3001', 'WAPPR', TIMESTAMP '2026-11-10 08:00:00', 'ALEX', 'BEDFORD', 'MAINORG'),
  (3002, '3002', 'APPR', TIMESTAMP '2026-11-11 08:00:00', 'ALEX', 'BEDFORD', 'MAINORG'),
  (3003, '3003', 'CLOSE', TIMESTAMP '2026-11-12 08:00:00', 'ALEX', 'BEDFORD', 'MAINORG'),
  (3004, '3004', 'INPRG', TIMESTAMP '2026-11-13 08:00:00', 'ALEX', 'BEDFORD', 'MAINORG');

-- image library (signatures, photos) of any record
CREATE TABLE IMGLIB (IMGLIBID BIGINT PRIMARY KEY, REFOBJECT VARCHAR(30), REFOBJECTID BIGINT, IMAGENAME VARCHAR(254), IMAGE BLOB, MIMETYPE VARCHAR(100));

-- communication logs of work orders
CREATE TABLE COMMLOG (COMMLOGID BIGINT PRIMARY KEY, OWNERTABLE VARCHAR(30), OWNERID BIGINT, SENDTO VARCHAR(1000), CC VARCHAR(1000), SENDFROM VARCHAR(100),
  SUBJECT VARCHAR(254), MESSAGE VARCHAR(4000), CREATEBY VARCHAR(30), CREATEDATE TIMESTAMP, INBOUND INTEGER, SITEID VARCHAR(8), ORGID VARCHAR(8));

-- signature options of applications: ESIGENABLED = an e-signature is needed for that option (a status change passes the new status)
CREATE TABLE SIGOPTION (SIGOPTIONID BIGINT PRIMARY KEY, APP VARCHAR(10), OPTIONNAME VARCHAR(25), DESCRIPTION VARCHAR(100), ESIGENABLED INTEGER);
INSERT INTO SIGOPTION VALUES (3001, 'WOTRACK', 'STATUS', 'Change Status', 0), (3002, 'WOTRACK', 'CLOSE', 'Close Work Order', 1);

INSERT INTO MAXOBJECT (MAXOBJECTID, OBJECTNAME, DESCRIPTION, ISVIEW, PERSISTENT, ENTITYNAME) VALUES
  (3001, 'IMGLIB', 'Image library', 0, 1, 'IMGLIB'), (3002, 'COMMLOG', 'Communication logs', 0, 1, 'COMMLOG'),
  (3003, 'SIGOPTION', 'Signature options', 0, 1, 'SIGOPTION'), (3004, 'CHANGEPASSWORD', 'Change of the own password', 0, 0, NULL);
INSERT INTO MAXTABLE VALUES (3001, 'IMGLIB', 'IMGLIBID'), (3002, 'COMMLOG', 'COMMLOGID'), (3003, 'SIGOPTION', 'SIGOPTIONID');

INSERT INTO MAXATTRIBUTE VALUES
  (3001, 'ESIGLOGIN', 'REASON', 'Reason for Change', 'ALN', 50, NULL, 1, 0, 0, NULL, 1),
  (3002, 'CHANGEPASSWORD', 'PASSWORDOLD', 'Current Password', 'ALN', 128, NULL, 1, 0, 0, NULL, 0),
  (3003, 'CHANGEPASSWORD', 'PASSWORD', 'New Password', 'ALN', 128, NULL, 1, 0, 0, NULL, 0),
  (3004, 'CHANGEPASSWORD', 'PASSWORDCHECK', 'Confirm New Password', 'ALN', 128, NULL, 1, 0, 0, NULL, 0);

INSERT INTO MAXRELATIONSHIP VALUES
  (3001, 'WORKORDER', 'IMGLIB', 'IMGLIB', 'refobject = :&ownername& and refobjectid = :workorderid', 'Images of the work order'),
  (3002, 'MAXUSER', 'IMGLIB', 'IMGLIB', 'refobject = :&ownername& and refobjectid = :maxuserid', 'Photo of the user'),
  (3003, 'WORKORDER', 'COMMLOG', 'COMMLOG', 'ownertable = :&ownername& and ownerid = :workorderid', 'Communication logs'),
  (3004, 'MAXUSER', 'MYPROFILECHANGEPASSWORDS', 'CHANGEPASSWORD', 'userid = :userid', 'Change of the own password (non-persistent)');

INSERT INTO MAXMESSAGES VALUES
  (3001, 'access', 'invalidoldpassword', 'The current password is not correct.', 'MSGBOX', 'E3001'),
  (3002, 'access', 'passwordmismatch', 'Enter the new password twice, the same both times.', 'MSGBOX', 'E3002'),
  (3003, 'commlog', 'nosendto', 'Enter at least one recipient.', 'MSGBOX', 'E3003');
