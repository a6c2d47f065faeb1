/*
 * Common state for upgrade steps: a description and the versions an upgrade goes from and to.
 * These are given directly, parsed from strings, or read from a resource bundle under the
 * Description, UpgradesFrom and UpgradesTo keys. No constructor sets the environment, so it must
 * be supplied before a subclass uses it.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;

import java.util.ResourceBundle;

public abstract class AbstractUpgrader implements IUpgrader
{
  public static final String DESCRIPTION_KEY = "Description";
  public static final String UPGRADES_FROM_KEY = "UpgradesFrom";
  public static final String UPGRADES_TO_KEY = "UpgradesTo";

  protected String description;
  protected PersistentStorageVersion upgradesFrom;
  protected PersistentStorageVersion upgradesTo;
  /**
   * Null until setUpgradeEnvironment or a subclass's upgrade method assigns it.
   */
  protected IUpgradeEnvironment environment;

  public AbstractUpgrader(String pDescription, String pUpgradesFrom, String pUpgradesTo)
  {
    description = pDescription;
    upgradesFrom = new PersistentStorageVersion(pUpgradesFrom);
    upgradesTo = new PersistentStorageVersion(pUpgradesTo);
  }

  public AbstractUpgrader(String pDescription, PersistentStorageVersion pUpgradesFrom, PersistentStorageVersion pUpgradesTo)
  {
    description = pDescription;
    upgradesFrom = pUpgradesFrom;
    upgradesTo = pUpgradesTo;
  }

  /**
   * Each of the three keys must be present, since ResourceBundle.getString throws
   * MissingResourceException for a missing key and the constructor then fails.
   */
  public AbstractUpgrader(ResourceBundle pBundle)
  {
    description = pBundle.getString(DESCRIPTION_KEY);
    upgradesFrom = new PersistentStorageVersion(pBundle.getString(UPGRADES_FROM_KEY));
    upgradesTo = new PersistentStorageVersion(pBundle.getString(UPGRADES_TO_KEY));
  }

  public void setUpgradeEnvironment(IUpgradeEnvironment pEnvironment)
  {
    environment = pEnvironment;
  }

  @Override
  public String getDescription()
  {
    return description;
  }

  @Override
  public PersistentStorageVersion getUpgradesFrom()
  {
    return upgradesFrom;
  }

  @Override
  public PersistentStorageVersion getUpgradesTo()
  {
    return upgradesTo;
  }
}
