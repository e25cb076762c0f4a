-- Stand-in data for the server (issue: outside servers and tools): users of the registry, push and token sign-in tries.
INSERT INTO PERSON VALUES (901, 'RITA', 'Rita Okafor', 'Rita', 'Okafor', 'EN', 'en_US', 'UTC', 'ACTIVE', 'rita@example.com', 'BEDFORD', 'MAINORG');
INSERT INTO PERSON VALUES (902, 'TOM', 'Tom Becker', 'Tom', 'Becker', 'EN', 'en_US', 'UTC', 'ACTIVE', 'tom@example.com', 'BEDFORD', 'MAINORG');
INSERT INTO MAXUSER VALUES (901, 'RITA', 'rita', 'RITA', 'ACTIVE', 'BEDFORD', 'STANDARD', 1, 0, 'rita1234');
INSERT INTO MAXUSER VALUES (902, 'TOM', 'tom', 'TOM', 'ACTIVE', 'BEDFORD', 'STANDARD', 1, 0, 'tom12345');
-- person groups: the push tags of a user (User.applyTags)
CREATE TABLE IF NOT EXISTS PERSONGROUPTEAM (PERSONGROUPTEAMID BIGINT PRIMARY KEY, PERSONGROUP VARCHAR(8), RESPPARTYGROUP VARCHAR(30), RESPPARTYGROUPSEQ INTEGER);
INSERT INTO PERSONGROUPTEAM (PERSONGROUPTEAMID, PERSONGROUP, RESPPARTYGROUP, RESPPARTYGROUPSEQ) VALUES (901, 'PUMPCREW', 'TOM', 1);
