/*
 * Holds the shared context for a persistent-storage upgrade: the JDBC connection, the DB handler,
 * the starting and ending versions, and the installation, temp, web-app and backup directories.
 * Most values are fixed in the constructor and only read back through getters. Only the
 * intermediate version and the backup directory can change afterwards. The intermediate version
 * starts as a new object built from the starting version, and setIntermediateVersion replaces it.
 * The backup directory is filled in lazily on first read when the constructor was given null.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;

import java.io.File;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.builder.ToStringBuilder;

public class DefaultUpgradeEnvironment implements IUpgradeEnvironment {

    private final Connection connection;
    private final IDBHandler dbHandler;
    private final PersistentStorageVersion startingVersion;
    private final PersistentStorageVersion endingVersion;
    /**
     * Not final because setIntermediateVersion replaces it after construction.
     */
    private PersistentStorageVersion intermediateVersion;
    private final File installationDirectory;
    private final File tempDirectory;
    private final File mailExpressWebAppDirectory;
    /**
     * Not final: a null passed to the constructor is replaced the first time getBackupDirectory is
     * called.
     */
    private File backupDirectory;

    public DefaultUpgradeEnvironment(Connection pConnection,
            IDBHandler pDBHandler,
            PersistentStorageVersion pStartingVersion,
            PersistentStorageVersion pEndingVersion,
            File pInstallationDirectory,
            File pTempDirectory,
            File pMailExpressWebAppDirectory,
            File pBackupDirectory) {
        connection = pConnection;
        dbHandler = pDBHandler;
        startingVersion = pStartingVersion;
        endingVersion = pEndingVersion;
        installationDirectory = pInstallationDirectory;
        tempDirectory = pTempDirectory;
        mailExpressWebAppDirectory = pMailExpressWebAppDirectory;
        backupDirectory = pBackupDirectory;
        // A separate PersistentStorageVersion object from startingVersion, so until
        // setIntermediateVersion is called the intermediate version reflects the starting version
        // without being the same reference.
        intermediateVersion = new PersistentStorageVersion(pStartingVersion);
    }

    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#getConnection()
     */
    public Connection getConnection() {
        return connection;
    }

    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#getPersistentStorageParameters()
     */
    public IPersistentStorageProperties getPersistentStorageParameters() {
        // Not cached: each call asks dbHandler again, so a null handler from the constructor
        // surfaces here as a NullPointerException.
        return dbHandler.getPersistentStorageParameters();
    }

    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#getDBHandler()
     */
    public IDBHandler getDBHandler() {
        return dbHandler;
    }

    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#getStartingVersion()
     */
    public PersistentStorageVersion getStartingVersion() {
        return startingVersion;
    }

    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#getEndingVersion()
     */
    public PersistentStorageVersion getEndingVersion() {
        return endingVersion;
    }

    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#getIntermediateVersion()
     */
    public PersistentStorageVersion getIntermediateVersion() {
        return intermediateVersion;
    }

    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#getInstallationDirectory()
     */
    public File getInstallationDirectory() {
        return installationDirectory;
    }

    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#getTempDirectory()
     */
    public File getTempDirectory() {
        return tempDirectory;
    }

    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#getMailExpressWebAppDirectory()
     */
    public File getMailExpressWebAppDirectory() {
        return mailExpressWebAppDirectory;
    }

    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#getBackupDirectory()
     */
    public File getBackupDirectory() {
        // Only a null field triggers the timestamped default; once set, later calls return the
        // same File even if the clock has moved on.
        if (backupDirectory == null) {
            // The pattern month-day-year_hour-minute-second avoids colons and slashes, so the
            // formatted time is usable as a single directory name.
            SimpleDateFormat _dateFormat = new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss", Locale.getDefault());
            // A relative path, resolved against the process working directory rather than
            // installationDirectory; only the File object is built here and nothing is created on
            // disk.
            backupDirectory = new File("backup/" + _dateFormat.format(new Date()));
        }
        return backupDirectory;
    }




    /* (non-Javadoc)
     * @see com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment#setIntermediateVersion(com.seltavio.mailexpress.server.persistence.PersistentStorageVersion)
     */
    public void setIntermediateVersion(PersistentStorageVersion pIntermediateVersion) {
        // Stores the given reference as is; a null is accepted and getIntermediateVersion will
        // then return null.
        intermediateVersion = pIntermediateVersion;
    }

    @Override
    public String toString() {
        // Reads the backupDirectory field directly rather than the getter, so it prints null when
        // the constructor got null and getBackupDirectory has not run yet.
        return new ToStringBuilder(this).
                append("connection", connection).
                append("dbHandler", dbHandler).
                append("startingVersion", startingVersion).
                append("endingVersion", endingVersion).
                append("intermediateVersion", intermediateVersion).
                append("installationDirectory", installationDirectory).
                append("tempDirectory", tempDirectory).
                append("mailExpressWebAppDirectory", mailExpressWebAppDirectory).
                append("backupDirectory", backupDirectory).
                toString();
    }

}
