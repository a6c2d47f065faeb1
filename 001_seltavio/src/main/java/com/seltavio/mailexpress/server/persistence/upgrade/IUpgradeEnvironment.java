/*
 * Contract for the context handed to IUpgrader.upgrade: read access to the connection, DB handler,
 * storage properties, versions and working directories. Its single mutator,
 * setIntermediateVersion, lets an upgrade record a version other than the starting one.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;

import java.io.File;
import java.sql.Connection;

public interface IUpgradeEnvironment {

    Connection getConnection();

    IPersistentStorageProperties getPersistentStorageParameters();

    IDBHandler getDBHandler();

    PersistentStorageVersion getStartingVersion();

    PersistentStorageVersion getEndingVersion();

    PersistentStorageVersion getIntermediateVersion();

    File getInstallationDirectory();

    File getTempDirectory();

    File getMailExpressWebAppDirectory();

    File getBackupDirectory();

    void setIntermediateVersion(PersistentStorageVersion pIntermediateVersion);
}
