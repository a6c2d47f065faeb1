package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Upgrader is used when resources and the like need to modified upstream,
 * but do not impact storage items (through JPA or through getServerConfig()
 * persistence).
 */
public class NoOpUpgrader extends AbstractUpgrader {
    private static final Logger LOGGER = LoggerFactory.getLogger(NoOpUpgrader.class);

    /**
     * Versions given as strings; the overload below takes PersistentStorageVersion values.
     */
    public NoOpUpgrader(String pDescription, String pUpgradesFrom, String pUpgradesTo) {
        super(pDescription, pUpgradesFrom, pUpgradesTo);
    }

    public NoOpUpgrader(String pDescription, PersistentStorageVersion pUpgradesFrom, PersistentStorageVersion pUpgradesTo) {
        super(pDescription, pUpgradesFrom, pUpgradesTo);
    }

    /**
     * That's really all there is to this one...
     *
     * @see AbstractUpgrader#upgrade(IUpgradeEnvironment)
     */
    @Override
    public boolean upgrade(IUpgradeEnvironment pUpgradeEnvironment) {
        // Only logs; nothing in storage changes, and the upgrade always reports success.
        LOGGER.debug("NoOpUpgrader \"" + getDescription() + "\" upgrading from version: " + getUpgradesFrom() + " to " + getUpgradesTo());
        return true;
    }
}
