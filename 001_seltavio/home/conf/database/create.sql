-- The Mail Express schema at the required version, for every database type.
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
    fileSystemRoot VARCHAR(255)
);
CREATE TABLE GeneralConfig_bindingStrings (
    GeneralConfig_identifier BIGINT NOT NULL,
    bindingStrings VARCHAR(255)
);
CREATE TABLE License (
    identifier BIGINT NOT NULL PRIMARY KEY,
    createdDate TIMESTAMP NULL,
    modifiedDate TIMESTAMP NULL,
    version INTEGER NOT NULL,
    licenseModuleType VARCHAR(50),
    crux VARCHAR(255),
    systemGUID VARCHAR(255),
    systemSerial VARCHAR(255),
    licenseType VARCHAR(50),
    licenseState VARCHAR(50)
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
    personalName VARCHAR(255),
    administrator INTEGER NOT NULL
);
CREATE TABLE EftConfig (
    identifier BIGINT NOT NULL PRIMARY KEY,
    permitted INTEGER NOT NULL,
    enabled INTEGER NOT NULL,
    host VARCHAR(255),
    port INTEGER,
    adminUsername VARCHAR(255),
    adminPassword VARCHAR(255),
    site VARCHAR(255),
    autoSyncEnabled INTEGER NOT NULL
);
CREATE TABLE EftSyncConfig (
    identifier BIGINT NOT NULL PRIMARY KEY,
    itemName VARCHAR(50) NOT NULL,
    enabled INTEGER NOT NULL
);
