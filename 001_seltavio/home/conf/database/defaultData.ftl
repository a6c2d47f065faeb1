-- The default data of a new Mail Express database, a FreeMarker template.
INSERT INTO AbstractSingleton (identifier, kind, createdDate, modifiedDate, version, crux) VALUES (-1, 'GeneralConfig', ${getProperty("ME_CURRENT_DATETIME")}, ${getProperty("ME_CURRENT_DATETIME")}, 0, '${getProperty("ME_GENERAL_CONFIG_CRUX")}');
INSERT INTO GeneralConfig (identifier, fileSystemRoot) VALUES (-1, '${getProperty("ME_FILESYSTEM_ROOT")}');
INSERT INTO AbstractSingleton (identifier, kind, createdDate, modifiedDate, version, crux) VALUES (-2, 'EftConfig', ${getProperty("ME_CURRENT_DATETIME")}, ${getProperty("ME_CURRENT_DATETIME")}, 0, '${getProperty("EFT_CONFIG_CRUX")}');
INSERT INTO EftConfig (identifier, permitted, enabled, host, port, adminUsername, adminPassword, site, autoSyncEnabled) VALUES (-2, ${getProperty("EFT_PERMITTED")}, ${getProperty("EFT_ENABLED")}, '${getProperty("EFT_HOST")}', ${getProperty("EFT_PORT")}, '${getProperty("EFT_ADMIN_USERNAME")}', '${getProperty("EFT_ADMIN_PASSWORD_HASH")}', '${getProperty("EFT_SITE")}', ${getProperty("EFT_AUTOSYNC_ENABLED")});
INSERT INTO UserAccount (identifier, createdDate, modifiedDate, version, username, passwordHash, crux, email, personalName, administrator) VALUES (1, ${getProperty("ME_CURRENT_DATETIME")}, ${getProperty("ME_CURRENT_DATETIME")}, 0, '${getProperty("ME_ADMIN_USERNAME")}', '${getProperty("ME_ADMIN_PASSWORD_HASH")}', '${getProperty("ME_ADMIN_CRUX")}', '${getProperty("ME_ADMIN_EMAIL")}', NULL, 1);
<#list eftSyncConfigItemNames as itemName>
INSERT INTO EftSyncConfig (identifier, itemName, enabled) VALUES (${itemName?index + 1}, '${itemName}', 1);
</#list>
