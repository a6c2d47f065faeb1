-- A Mail Express database at version 19.0, with the tables as they stood then: the license
-- settings still in GeneralConfig, addresses stored as one RFC 822 string, no EFT tables.
-- Admin password "password"; systemGUID 3f2504e0-4f89-11d3-9a0c-0305e82c3301, encrypted under
-- the GeneralConfig crux.
CREATE TABLE DatabaseVersion (versionNumber VARCHAR(50) NOT NULL);
INSERT INTO DatabaseVersion (versionNumber) VALUES ('19.0');
CREATE TABLE AbstractSingleton (
    identifier BIGINT NOT NULL PRIMARY KEY,
    kind VARCHAR(31) NOT NULL,
    createdDate TIMESTAMP NULL,
    modifiedDate TIMESTAMP NULL,
    version INTEGER NOT NULL,
    crux VARCHAR(255)
);
CREATE TABLE GeneralConfig (
    identifier BIGINT NOT NULL PRIMARY KEY,
    fileSystemRoot VARCHAR(255),
    systemGUID VARCHAR(255),
    licenseType INTEGER,
    licenseState INTEGER
);
CREATE TABLE UserAccount (
    identifier BIGINT NOT NULL PRIMARY KEY,
    createdDate TIMESTAMP NULL,
    modifiedDate TIMESTAMP NULL,
    version INTEGER NOT NULL,
    username VARCHAR(255) NOT NULL,
    passwordHash VARCHAR(255),
    crux VARCHAR(255),
    email VARCHAR(255),
    administrator INTEGER NOT NULL
);
INSERT INTO AbstractSingleton (identifier, kind, createdDate, modifiedDate, version, crux) VALUES (-1, 'GeneralConfig', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 3, 'H20ogxoaIMkpG7tDD/M/hg==');
INSERT INTO GeneralConfig (identifier, fileSystemRoot, systemGUID, licenseType, licenseState) VALUES (-1, 'MailExpressData', '1fGUBGiUQGWfq5qzAR394KOS0S+vywH56Log/u3KWqTahNbEH8vtPQPtSsss9JiPxkOtW2T5QfxCmHdizM6tmA==', 3, 4);
INSERT INTO UserAccount (identifier, createdDate, modifiedDate, version, username, passwordHash, crux, email, administrator) VALUES (1, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 0, 'admin', 'IqBiZyHDp7uHFyvf84v32acKfDHUps/GzQo/kAHaUtw=', 'ypmNy5vBKP8pwrb8S2J8WQ==', 'Site Admin <admin@example.com>', 1);
INSERT INTO UserAccount (identifier, createdDate, modifiedDate, version, username, passwordHash, crux, email, administrator) VALUES (2, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 0, 'jo', NULL, NULL, 'jo@example.com', 0);
INSERT INTO UserAccount (identifier, createdDate, modifiedDate, version, username, passwordHash, crux, email, administrator) VALUES (3, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 0, 'old', NULL, NULL, 'Old Contact <no at sign', 0);
