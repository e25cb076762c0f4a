-- Stand-in for the server's database (used by the stand-in of the server's client API). Offline upload and tracking: work order numbers of new records come from an autokey, as on the server,
-- and work orders that only the offline sync tests change.
ALTER TABLE MAXATTRIBUTE ADD COLUMN AUTOKEYNAME VARCHAR(40);
UPDATE MAXATTRIBUTE SET AUTOKEYNAME = 'WORKORDERNUM' WHERE OBJECTNAME = 'WORKORDER' AND ATTRIBUTENAME = 'WONUM';
CREATE TABLE AUTOKEY (AUTOKEYID BIGINT PRIMARY KEY, AUTOKEYNAME VARCHAR(40), PREFIX VARCHAR(10), SEED BIGINT, ORGID VARCHAR(8), SITEID VARCHAR(8));
INSERT INTO AUTOKEY VALUES (1, 'WORKORDERNUM', NULL, 9001, NULL, NULL);
INSERT INTO WORKORDER (WORKORDERID, WONUM, DESCRIPTION, STATUS, SITEID, ORGID, LOCATION, WORKTYPE, ISTASK, HASCHILDREN, HISTORYFLAG, WOCLASS, REPORTEDBY) VALUES
  (81, '8101', 'Check relief valve', 'WAPPR', 'BEDFORD', 'MAINORG', 'BR300', 'CM', 0, 0, 0, 'WORKORDER', 'ALEX'),
  (82, '8102', 'Clean cooling tower', 'WAPPR', 'BEDFORD', 'MAINORG', 'BR400', 'PM', 0, 0, 0, 'WORKORDER', 'ALEX'),
  (83, '8103', 'Grease dock hinges', 'WAPPR', 'BEDFORD', 'MAINORG', 'BR400', 'PM', 0, 0, 0, 'WORKORDER', 'ALEX');
-- the document type of files that devices attach offline
INSERT INTO DOCTYPES (DOCTYPESID, DOCTYPE, DESCRIPTION, DEFAULTFILEPATH) VALUES (801, 'OFFSYNC', 'Offline photos', 'target/doclinks/offsync');
