/*
 * Base for upgrade steps that run SQL through an upgrade environment's connection. upgrade stores
 * the environment, then calls the subclass's performUpgrade, and any SQLException it throws is
 * logged and turned into a false result, so callers see only success or failure. The helpers read
 * statements from a resource bundle as a single key, as a key resolved per database type through
 * DatabaseUtils, or as a numbered series key.0, key.1, … run in order.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.common.Kit;
import com.seltavio.mailexpress.server.persistence.DBTypeEnum;
import com.seltavio.mailexpress.server.persistence.DatabaseUtils;
import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDatabaseUpgrader extends AbstractUpgrader
{
  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDatabaseUpgrader.class);

  public AbstractDatabaseUpgrader(String pDescription, String pUpgradesFrom, String pUpgradesTo)
  {
    super(pDescription, pUpgradesFrom, pUpgradesTo);
  }

  public AbstractDatabaseUpgrader(String pDescription, PersistentStorageVersion pUpgradesFrom, PersistentStorageVersion pUpgradesTo)
  {
    super(pDescription, pUpgradesFrom, pUpgradesTo);
  }

  public AbstractDatabaseUpgrader(ResourceBundle pBundle)
  {
    super(pBundle);
  }

  /**
   * Runs with environment already set; returning false or throwing SQLException both make upgrade
   * report failure.
   */
  abstract boolean performUpgrade() throws SQLException;

  public final boolean upgrade(IUpgradeEnvironment pUpgradeEnvironment)
  {
    // Assigned before performUpgrade because every helper reaches the connection and handler
    // through this field.
    this.environment = pUpgradeEnvironment;

    try
    {
      return performUpgrade();
    }
    catch (SQLException pSQLE)
    {
      LOGGER.error("The following SQL Exception occurred while executing upgrade: ", pSQLE);
      return false;
    }
  }

  protected Connection getConnection()
  {
    return environment.getConnection();
  }

  protected IDBHandler getDBHandler()
  {
    return environment.getDBHandler();
  }

  protected DBTypeEnum getDBType()
  {
    return environment.getDBHandler().getDBType();
  }

  protected void executeStatement(String pStatement, boolean pCommit) throws SQLException
  {
    DatabaseUtils.executeStatement(getConnection(), pStatement, pCommit);
  }

  protected void executeStatement(ResourceBundle pBundle, String pKey, boolean pCommit) throws SQLException
  {
    executeStatement(pBundle.getString(pKey), pCommit);
  }

  /**
   * Resolves the key with the current database type, so one bundle can hold a variant of the
   * statement for each database.
   */
  protected void executeTypedStatement(ResourceBundle pBundle, String pKey, boolean pCommit) throws SQLException
  {
    executeStatement(DatabaseUtils.getTypedResource(pBundle, getDBType(), pKey), pCommit);
  }

  /**
   * Runs key.0, key.1, … until the first missing index; with key.0 and key.1 present and key.2
   * absent, two statements run, and a key.3 after that gap is never reached. An SQLException ends
   * the set partway, and statements already executed are not undone here.
   */
  protected void executeStatementSet(ResourceBundle pBundle, String pKey, boolean pCommit) throws SQLException
  {
    int _index = 0;

    for(;;)
    {
      String _key = pKey + "." + _index;

      try
      {
        String _statement = pBundle.getString(_key);
        executeStatement(_statement, pCommit);
        _index++;
      }
      catch(MissingResourceException pMRE)
      {
        // Warns only when not even key.0 exists; otherwise reaching the end of the set is the
        // normal exit.
        if(_index == 0)
        {
          LOGGER.warn("Failed to locate any statements for statement set with key: " + pKey);
        }

        break;
      }
    }
  }

  /**
   * Same numbered walk as executeStatementSet, but each key is resolved per database type.
   */
  protected void executeTypedStatementSet(ResourceBundle pBundle, String pKey, boolean pCommit) throws SQLException
  {
    int _index = 0;

    for(;;)
    {
      String _key = pKey + "." + _index;

      try
      {
        String _statement = DatabaseUtils.getTypedResource(pBundle, getDBType(), _key);
        executeStatement(_statement, pCommit);
        _index++;
      }
      catch(MissingResourceException pMRE)
      {
        if(_index == 0)
        {
          LOGGER.warn("Failed to locate any statements for statement set with key: " + pKey);
        }

        break;
      }
    }
  }

  /**
   * Collects the typed values for key.0, key.1, … without executing them, stopping at the first
   * missing index; the list is empty when key.0 is absent.
   */
  protected List<String> getValueSet(ResourceBundle pBundle, String pKey)
  {
    List<String> _values = Kit.newArrayList();

    for(int i = 0;; i++)
    {
      String _key = String.format("%s.%d", pKey, i);

      try
      {
        _values.add(DatabaseUtils.getTypedResource(pBundle, getDBType(), _key));
      }
      catch(MissingResourceException pExc)
      {
        if(_values.isEmpty())
        {
          LOGGER.warn("Failed to locate any statements for statement set with key: {}", pKey);
        }

        break;
      }
    }

    return _values;
  }
}
