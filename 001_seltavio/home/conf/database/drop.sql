-- Drops the Mail Express schema; the database tool ignores statements that fail.
DROP TABLE EftSyncConfig;
DROP TABLE EftConfig;
DROP TABLE UserAccount;
DROP TABLE License;
DROP TABLE GeneralConfig_bindingStrings;
DROP TABLE GeneralConfig;
DROP TABLE AbstractSingleton;
