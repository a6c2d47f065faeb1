package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;

/**
 * Upgraders form a chain when each one's getUpgradesTo equals the next one's getUpgradesFrom.
 */
public interface IUpgrader {

    String getDescription();

    /**
     * The starting version of the upgrader. An upgrader should be run when the version of the persistent storage
     * is equal to this version. In addition, every upgrader that is run is responsible for advancing the version to
     * the version returned by the getUpgradesTo() method.
     */
    PersistentStorageVersion getUpgradesFrom();

    /**
     * The version that this upgrader will advance the version of the persistent storage to.
     */
    PersistentStorageVersion getUpgradesTo();

    /**
     * Run the upgrade process.
     */
    boolean upgrade(IUpgradeEnvironment pEnvironment);

}
