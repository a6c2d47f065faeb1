/*
 * Upgrade step for SQL Server databases whose user's default schema is named after the user rather
 * than dbo. internalPerformUpgrade checks a chain of conditions and returns with an info log at
 * the first one that fails. Only when all pass does it run three bundle statements, each formatted
 * with the username. performUpgrade logs any SQLException as a warning and still returns true, so
 * this step never makes the overall upgrade fail.
 */
package com.seltavio.mailexpress.server.persistence.upgrade;

import com.seltavio.mailexpress.server.persistence.DBTypeEnum;
import com.seltavio.mailexpress.server.persistence.DatabaseUtils;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;
import com.seltavio.mailexpress.server.persistence.handler.SQLServerDBHandler;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;
import com.seltavio.mailexpress.server.persistence.properties.SQLServerPersistentStorageProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBOSchemaUpgrader extends AbstractDatabaseUpgrader
{
  private static final Logger LOGGER = LoggerFactory.getLogger(DBOSchemaUpgrader.class);
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.seltavio.mailexpress.server.persistence.upgrade.DBOSchemaUpgrader");

  public DBOSchemaUpgrader()
  {
    super(RESOURCE_BUNDLE);
  }

	/**
	 * Swallows SQLException, so a run that stops partway, for example after the schema update but
	 * before the user is altered, is still reported as success.
	 */
	boolean performUpgrade() throws SQLException
  {
    try
    {
      internalPerformUpgrade();
    }
    catch(SQLException pSQLE)
    {
      LOGGER.warn("Failed to convert to dbo schema. Treating as non-fatal error.", pSQLE);
    }

    return true;
  }

  private void internalPerformUpgrade() throws SQLException
  {
    // Checks run in order: database type, properties class, host, instance name, database name,
    // username, then the live default schema, which is the only check that queries the server.
    IDBHandler _dbHandler = getDBHandler();

    if(!DBTypeEnum.SQLSERVER.equals(_dbHandler.getDBType()))
    {
      LOGGER.info("Database is not SQL Server, skipping upgrade.");
      return;
    }

    IPersistentStorageProperties _parameters = _dbHandler.getPersistentStorageParameters();

    if(!(_parameters instanceof SQLServerPersistentStorageProperties))
    {
      LOGGER.info("Persistent storage properties are not SQLServerPersistentStorageProperties, skipping upgrade.");
      return;
    }

    SQLServerPersistentStorageProperties _sqlServerParameters = (SQLServerPersistentStorageProperties) _parameters;

    String _host = _sqlServerParameters.getServerName();

    // Host, instance name and database name must each equal a fixed literal, ignoring case; a null
    // value fails the check.
    if(_host == null || !_host.equalsIgnoreCase("localhost"))
    {
      LOGGER.info("Inapplicable host \"" + _host + "\", skipping upgrade.");
      return;
    }

    String _instanceName = _sqlServerParameters.getInstanceName();

    if(_instanceName == null || !_instanceName.equalsIgnoreCase("mailexpress"))
    {
      LOGGER.info("Inapplicable instance name \"" + _instanceName + "\", skipping upgrade.");
      return;
    }

    String _databaseName = _sqlServerParameters.getDatabaseName();

    if(_databaseName == null || !_databaseName.equalsIgnoreCase("mailexpress"))
    {
      LOGGER.info("Inapplicable database name \"" + _databaseName + "\", skipping upgrade.");
      return;
    }

    String _username = _sqlServerParameters.getUsername();

    if(_username == null)
    {
      LOGGER.info("Null username, skipping upgrade.");
      return;
    }

    // Read from the server through the connection, not from the configured properties.
    String _defaultSchema = SQLServerDBHandler.getDefaultSchemaForUser(getConnection(), _username);

    if(_defaultSchema == null)
    {
      LOGGER.info("Null default schema, skipping upgrade.");
      return;
    }

    if(_defaultSchema.equalsIgnoreCase("dbo"))
    {
      LOGGER.info("Schema is already set to \"dbo\", skipping upgrade.");
      return;
    }

    // Only a schema named like the user, ignoring case, is converted; user app with default schema
    // app proceeds, while user app with schema sales is left alone.
    if(!_defaultSchema.equalsIgnoreCase(_username))
    {
      LOGGER.info("Schema is not set to the username (\"" + _username + "\"). Assuming some custom database, skipping upgrade.");
      return;
    }

    // The three run in this order and the first exception stops the rest, so the drop happens only
    // after both earlier statements succeed.
    updateSchema(getConnection(), _username);
    alterUser(getConnection(), _username);
    dropSchema(getConnection(), _username);
  }

  private void updateSchema(Connection pConnection, String pOldSchemaName) throws SQLException
  {
    // MessageFormat puts the name into the template's {0} placeholder; single quotes in the
    // template act as MessageFormat quoting, so a literal quote must be doubled.
    String _sql = MessageFormat.format(RESOURCE_BUNDLE.getString("UpdateSchemaStatement"), pOldSchemaName);
    DatabaseUtils.executeStatement(pConnection, _sql, true, true);
  }

  private void alterUser(Connection pConnection, String pUsername) throws SQLException
  {
    String _sql = MessageFormat.format(RESOURCE_BUNDLE.getString("AlterUserStatement"), pUsername);
    DatabaseUtils.executeStatement(pConnection, _sql, true, true);
  }

  private void dropSchema(Connection pConnection, String pOldSchemaName) throws SQLException
  {
    String _sql = MessageFormat.format(RESOURCE_BUNDLE.getString("DropSchemaStatement"), pOldSchemaName);
    DatabaseUtils.executeStatement(pConnection, _sql, true, true);
  }
}
