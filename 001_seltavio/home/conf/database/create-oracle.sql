-- The Mail Express schema at the required version, for Oracle: NUMBER and VARCHAR2 types.
CREATE TABLE AbstractSingleton (
    identifier NUMBER(19) NOT NULL PRIMARY KEY,
    kind VARCHAR2(31) NOT NULL,
    createdDate TIMESTAMP NULL,
    modifiedDate TIMESTAMP NULL,
    version INTEGER NOT NULL,
    crux VARCHAR2(255)
);
CREATE TABLE GeneralConfig (
    identifier NUMBER(19) NOT NULL PRIMARY KEY,
    fileSystemRoot VARCHAR2(255)
);
CREATE TABLE GeneralConfig_bindingStrings (
    GeneralConfig_identifier NUMBER(19) NOT NULL,
    bindingStrings VARCHAR2(255)
);
CREATE TABLE License (
    identifier NUMBER(19) NOT NULL PRIMARY KEY,
    createdDate TIMESTAMP NULL,
    modifiedDate TIMESTAMP NULL,
    version INTEGER NOT NULL,
    licenseModuleType VARCHAR2(50),
    crux VARCHAR2(255),
    systemGUID VARCHAR2(255),
    systemSerial VARCHAR2(255),
    licenseType VARCHAR2(50),
    licenseState VARCHAR2(50)
);
CREATE TABLE UserAccount (
    identifier NUMBER(19) NOT NULL PRIMARY KEY,
    createdDate TIMESTAMP NULL,
    modifiedDate TIMESTAMP NULL,
    version INTEGER NOT NULL,
    username VARCHAR2(255) NOT NULL,
    passwordHash VARCHAR2(255),
    crux VARCHAR2(255),
    email VARCHAR2(255),
    personalName VARCHAR2(255),
    administrator INTEGER NOT NULL
);
CREATE TABLE EftConfig (
    identifier NUMBER(19) NOT NULL PRIMARY KEY,
    permitted INTEGER NOT NULL,
    enabled INTEGER NOT NULL,
    host VARCHAR2(255),
    port INTEGER,
    adminUsername VARCHAR2(255),
    adminPassword VARCHAR2(255),
    site VARCHAR2(255),
    autoSyncEnabled INTEGER NOT NULL
);
CREATE TABLE EftSyncConfig (
    identifier NUMBER(19) NOT NULL PRIMARY KEY,
    itemName VARCHAR2(50) NOT NULL,
    enabled INTEGER NOT NULL
);
