/*
 * DefaultDBHandler supplies the behaviour shared by database handlers: settings such as driver,
 * script paths, current-date expression and bad-login error code come from this class's resource
 * bundle, looked up through DatabaseUtils.getTypedResource with the handler's DBTypeEnum.
 * initializeDatabase and clearDatabase run DDL scripts over a caller-supplied Connection, then
 * commit it, or roll it back on failure. Ad hoc SQL goes through the execute overloads, which wrap
 * an IExecuteQuery or IExecuteUpdate callback in ExecuteCallback and hand it to privateExecute.
 * privateExecute chooses a plain or prepared statement, feeds the result to the callback and
 * always closes its JDBC objects. Creation and validation operations throw
 * UnsupportedOperationException here.
 */
package com.seltavio.mailexpress.server.persistence.handler;

import com.seltavio.mailexpress.server.persistence.AuthenticationType;
import com.seltavio.mailexpress.server.persistence.DBTypeEnum;
import com.seltavio.mailexpress.server.persistence.DatabaseUtils;
import com.seltavio.mailexpress.server.persistence.PersistentStorageErrorType;
import com.seltavio.mailexpress.server.persistence.PersistentStorageException;
import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.ResourceBundle;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class used for DBHandler implementations.
 */
public class DefaultDBHandler implements IDBHandler
{
    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultDBHandler.class);

    /**
     * The name of this class' resource bundle.
     */
    private static final String RESOURCE_BUNDLE = "com.seltavio.mailexpress.server.persistence.handler.DefaultDBHandler";

    /**
     * The resource bundle for this class.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    /**
     * The type of database to which this handler connects.
     */
    protected final DBTypeEnum dbType;

    /**
     * The persistent storage parameters.
     */
    protected IPersistentStorageProperties persistentStorageParameters;


    /**
     * The storage parameters stay null until setPersistentStorageParameters is called; toString
     * and getPersistentStorageParameters then report null.
     */
    public DefaultDBHandler(DBTypeEnum pDBType)
    {
        this.dbType = pDBType;
    }


    public DefaultDBHandler(DBTypeEnum pDBType, IPersistentStorageProperties pPersistentStorageParameters)
    {
        this.dbType = pDBType;
        this.persistentStorageParameters = pPersistentStorageParameters;
    }


    /** {@inheritDoc} */
    @Override
    public String getDefaultSchema(Connection pConnection) throws PersistentStorageException
    {
        try
        {
            // The JDBC metadata user name of the connection is reported as the default schema; a
            // SQLException from the metadata calls is wrapped as GENERAL_SQL_ERROR.
            DatabaseMetaData _meta = pConnection.getMetaData();
            String _defaultSchema = _meta.getUserName();
            LOG.debug("Default schema is [{}]", _defaultSchema);
            return _defaultSchema;
        }
        catch (SQLException pExc)
        {
            throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, "Could not identify default schema.", pExc);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void setPersistentStorageParameters(IPersistentStorageProperties pParameters)
    {
        this.persistentStorageParameters = pParameters;
    }


    /** {@inheritDoc} */
    @Override
    public IPersistentStorageProperties getPersistentStorageParameters()
    {
        return this.persistentStorageParameters;
    }


    /** {@inheritDoc} */
    @Override
    public DBTypeEnum getDBType()
    {
        return (dbType);
    }


    /** {@inheritDoc} */
    @Override
    public String getDialect()
    {
        return(dbType.getDialect());
    }


    /** {@inheritDoc} */
    @Override
    public String getDriver()
    {
        // The driver class name is not fixed: it is read per dbType from the resource bundle, so
        // each database type needs its own entry under the "Driver" key.
        return(getTypedResource("Driver"));
    }


    /** {@inheritDoc} */
    @Override
    public String getDefaultDataTemplatePath()
    {
        return (getTypedResource("DefaultDataTemplatePath"));
    }


    /** {@inheritDoc} */
    @Override
    public String getCurrentDateTime()
    {
        return (getTypedResource("CurrentDateTime"));
    }


    /** {@inheritDoc} */
    @Override
    public int getBadUsernamePasswordErrorCode()
    {
        // The bundle value must be an integer string; otherwise Integer.parseInt throws
        // NumberFormatException to the caller.
        return (Integer.parseInt(getTypedResource("BadUsernamePasswordErrorCode")));
    }


    /** {@inheritDoc} */
    @Override
    public void createDatabaseAndUser(Connection pConnection, String pNewDatabaseName,
        AuthenticationType pNewUserAuthenticationType, String pUserName, String pNewUserPassword)
        throws PersistentStorageException
    {
        // Unsupported for the default handler, so callers of this type get an unchecked exception
        // rather than a PersistentStorageException.
        throw new UnsupportedOperationException(
                "Database and user creation has not been implemented for this database type: " + this.dbType);
    }


    /** {@inheritDoc} */
    @Override
    public void validateDatabase(Connection pConnection, PersistentStorageVersion pCurrentVersion)
        throws PersistentStorageException
    {
        throw new UnsupportedOperationException(
                "Database validation has not been implemented for this database type: " + this.dbType);
    }


    /** {@inheritDoc} */
    @Override
    public void validateCurrentUser(Connection pConnection, PersistentStorageVersion pCurrentVersion)
        throws PersistentStorageException
    {
        throw new UnsupportedOperationException(
                "Database user validation has not been implemented for this database type: " + this.dbType);
    }


    /** {@inheritDoc} */
    @Override
    public void validate(Connection pConnection, PersistentStorageVersion pCurrentVersion)
        throws PersistentStorageException
    {
        throw new UnsupportedOperationException(
                "Database validation has not been implemented for this database type: " + this.dbType);
    }

    /** {@inheritDoc} */
    @Override
    public void initializeDatabase(Connection pConnection) throws PersistentStorageException
    {
        try
        {
            // The script path comes from the bundle for this dbType; if the file is missing,
            // FileReader throws, and the catch below turns that into
            // DATABASE_INITIALIZATION_FAILED.
            File _file = new File(getCreateScriptPath());
            FileReader _fileReader = new FileReader(_file);
            try
            {
                // The last argument is the same ignore-SQL-exceptions flag that clearDatabase
                // forwards, so here any failing statement in the create script aborts
                // initialization.
                DatabaseUtils.executeDDLScript(pConnection, _fileReader, false, false);
            }
            finally
            {
                // Closing in finally releases the file handle even when a script statement fails,
                // before the outer catch runs.
                _fileReader.close();
            }

            // Default data is inserted after the schema script and before the single commit, so a
            // failure in either step reaches the rollback below.
            DefaultDataHandler.insertDefaultData(pConnection, this);

            pConnection.commit();

        }
        catch (Exception pE)
        {
            // A rollback failure is only logged, so the exception that caused the rollback is the
            // one wrapped and thrown.
            try
            {
                pConnection.rollback();
            }
            catch (Exception pE2)
            {
                LOG.error("Failed to roll back changes.", pE2);
            }

            LOG.error("Failed to create the database.", pE);
            throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_INITIALIZATION_FAILED,
                "Failed to create the database.", pE);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void clearDatabase(Connection pConnection, boolean pIgnoreSQLExceptions) throws PersistentStorageException
    {
        try
        {
            File _file = new File(getDropScriptPath());

            // Checking the file first reports the absolute path under DATABASE_DROP_FAILED,
            // instead of a bare FileNotFoundException from the reader.
            if (!_file.exists() || !_file.canRead())
            {
                String _message = "Unable to access file: " + _file.getAbsolutePath();
                LOG.error(_message);
                throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_DROP_FAILED, _message);
            }

            FileReader _fileReader = new FileReader(_file);
            try
            {
                // pIgnoreSQLExceptions is forwarded unchanged, so the caller decides whether a
                // failing drop statement stops the rest of the script.
                DatabaseUtils.executeDDLScript(pConnection, _fileReader, false, pIgnoreSQLExceptions);
            }
            finally
            {
                _fileReader.close();
            }
            // The commit runs only after the reader has been closed and the whole script has run.
            pConnection.commit();
        }
        catch (SQLException pSQLE)
        {
            // SQL failures roll back whatever the script had done on this connection before it is
            // wrapped as DATABASE_DROP_FAILED.
            try
            {
                pConnection.rollback();
            }
            catch (Exception pE)
            {
                LOG.error("Failed to roll back changes.", pE);
            }

            LOG.error("Failed to clear the database.", pSQLE);
            throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_DROP_FAILED,
                "Failed to clear the database.", pSQLE);
        }
        catch (IOException pIOE)
        {
            // Errors reading or closing the drop script get the same rollback-and-wrap treatment
            // as SQL errors.
            try
            {
                pConnection.rollback();
            }
            catch (Exception pE)
            {
                LOG.error("Failed to roll back changes.", pE);
            }

            LOG.error("Failed to clear the database.", pIOE);
            throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_DROP_FAILED,
                "Failed to clear the database.", pIOE);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void initializeSession(Connection pConnection) throws PersistentStorageException
    {
        // This method is intentionally empty.
    }


    @Override
    public String toString()
    {
        return new ToStringBuilder(this)
                .append("dbType", dbType)
                .append("persistentStorageParameters", persistentStorageParameters)
                .toString();
    }


    /**
     * Validates that a String is not null or empty.
     *
     * @param pValue
     * value to check
     * @param pName
     * name of the string field
     */
    protected void checkRequired(String pValue, String pName)
    {
        // Both null and the empty string are rejected; a whitespace-only value such as " " passes
        // this check.
        if ((pValue == null) || pValue.isEmpty())
        {
            throw new IllegalArgumentException(String.format("[%s] is required.", pName));
        }
    }


    /**
     * Validates the length of a string does not exceed a maximum number.
     *
     * @param pValue
     * value to check
     * @param pName
     * name of the string field
     * @param pMax
     * maximum length allowed
     */
    protected void checkLength(String pValue, String pName, long pMax)
    {
        // Call after checkRequired, since a null pValue throws NullPointerException here; for
        // example a 256-character value fails when pMax is 255.
        if (pValue.length() > pMax)
        {
            throw new IllegalArgumentException(String.format("[%s] cannot exceed [%d] characters.", pName, pMax));
        }
    }


    /**
     * Returns the path to the "create" script.
     *
     * @return
     * The path to the "create" script.
     */
    protected String getCreateScriptPath()
    {
        return (getTypedResource("CreateScriptPath"));
    }


    /**
     * Returns the path to the "drop" script.
     *
     * @return
     * The path to the "drop" script.
     */
    protected String getDropScriptPath()
    {
        return (getTypedResource("DropScriptPath"));
    }


    /**
     * Returns the current database name, using pSQL to obtain it.
     *
     * @param pConnection
     * database connection
     * @param pSQL
     * the SQL to execute to obtain the current database name
     * @return the current database name
     * @throws SQLException
     * on error
     * @throws PersistentStorageException
     * on error
     */
    protected String getCurrentDatabaseName(Connection pConnection, final String pSQL)
        throws SQLException, PersistentStorageException
    {
        // The callback reads only column 1 of the first row, and both an empty result and a SQL
        // NULL become a SQLException; because the callback runs inside privateExecute, that
        // exception reaches the caller wrapped as a PersistentStorageException.
        IExecuteQuery<String> _query = new IExecuteQuery<String>()
        {
            @Override
            public String result(ResultSet pResultSet)
                throws SQLException, PersistentStorageException
            {
                String _databaseName = null;

                if (pResultSet.next())
                {
                    _databaseName = pResultSet.getString(1);
                }

                if (_databaseName == null)
                {
                    throw new SQLException("Failed to obtain current database name using query: " + pSQL);
                }

                return _databaseName;
            }
        };

        // No bind arguments are passed, so pSQL runs through a plain Statement and must be
        // complete SQL.
        return execute(pConnection, pSQL, _query);
    }


    /**
     * Determines if the login with the specified name exists, using pSQL to look it up.
     *
     * @param pConnection
     * database connection
     * @param pSQL
     * the SQL to execute to check if login exists
     * @param pLogin
     * the login name to look for
     * @return true if the login exists, false otherwise
     * @throws PersistentStorageException on error
     */
    protected boolean loginExists(Connection pConnection, final String pSQL, final String pLogin)
        throws PersistentStorageException
    {
        IExecuteQuery<Boolean> _query = new IExecuteQuery<Boolean>()
        {
            @Override
            public Boolean result(ResultSet pResultSet)
                throws SQLException, PersistentStorageException
            {
                // Existence means that at least one row came back; the row's contents are not
                // read.
                if (pResultSet.next())
                {
                    LOG.debug("Login \"{}\" exists.", pLogin);
                    return true;
                }

                LOG.debug("Login \"{}\" does not exist.", pLogin);
                return false;
            }
        };

        // pLogin is bound as the sole argument, so pSQL must contain exactly one placeholder and
        // runs as a PreparedStatement.
        return execute(pConnection, pSQL, _query, pLogin).booleanValue();
    }


    /**
     * Both overloads wrap the callback in ExecuteCallback so that privateExecute can handle either
     * kind; if the statement produces the other kind of result, the wrapper returns null.
     */
    protected static <T> T execute(Connection pConnection, String pSql, IExecuteUpdate<T> pCallback, Object... pArgs)
        throws PersistentStorageException
    {
        return privateExecute(pConnection, pSql, new ExecuteCallback<T>(pCallback), pArgs);
    }


    protected static <T> T execute(Connection pConnection, String pSql, IExecuteQuery<T> pCallback, Object... pArgs)
        throws PersistentStorageException
    {
        return privateExecute(pConnection, pSql, new ExecuteCallback<T>(pCallback), pArgs);
    }


    private static <T> T privateExecute(Connection pConnection, String pSql, ExecuteCallback<T> pCallback,
        Object... pArgs)
        throws PersistentStorageException
    {
        Statement _statement = null;
        PreparedStatement _prepared = null;
        ResultSet _resultSet = null;
        // Arguments, if any, select a PreparedStatement with setObject bound in order from index
        // 1; for example two args fill placeholders 1 and 2. Without arguments pSql runs as is.
        boolean _hasArgs = ((pArgs != null) && (pArgs.length > 0));

        try
        {
            boolean _hasResultSet;

            if (_hasArgs)
            {
                _prepared = pConnection.prepareStatement(pSql);
                // The prepared statement is aliased as _statement so the result-set lookup, the
                // update count and the close in finally share one path.
                _statement = _prepared;

                for (int i = 0; i < pArgs.length; i++)
                {
                    _prepared.setObject(i + 1, pArgs[i]);
                }

                _hasResultSet = _prepared.execute();
            }
            else
            {
                _statement = pConnection.createStatement();
                _hasResultSet = _statement.execute(pSql);
            }

            T _value = null;

            // execute reports true when the first result is a ResultSet; only that first result is
            // handed to the callback, and any further results are not read.
            if (_hasResultSet)
            {
                _resultSet = _statement.getResultSet();
                _value = pCallback.result(_resultSet);
            }
            else
            {
                // With no result set, the update count goes to the update callback; a query-only
                // callback yields null here.
                _value = pCallback.result(_statement.getUpdateCount());
            }

            return _value;
        }
        catch (SQLException pExc)
        {
            // The message includes the SQL and the bound arguments; Arrays.toString prints "[]"
            // for no arguments and "null" for a null array.
            String _message = String.format("Problem executing SQL. [%s] %s", pSql, Arrays.toString(pArgs));
            LOG.error(_message, pExc);
            throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, _message, pExc);
        }
        finally
        {
            // Close failures are swallowed so they cannot replace the returned value or the
            // exception already in flight.
            if (_resultSet != null)
            {
                try
                {
                    _resultSet.close();
                }
                catch (SQLException pExc)
                {
                }
            }

            if (_statement != null)
            {
                try
                {
                    _statement.close();
                }
                catch (SQLException pExc)
                {
                }
            }
        }
    }


    /**
     * Callback for statements that return an update count rather than rows.
     */
    interface IExecuteUpdate<T>
    {
        T result(int pUpdateCount)
            throws PersistentStorageException;
    }


    /**
     * Callback for statements that return rows; it may throw SQLException, which privateExecute
     * wraps as a PersistentStorageException.
     */
    interface IExecuteQuery<T>
    {
        T result(ResultSet pResultSet)
            throws SQLException, PersistentStorageException;
    }


    /**
     * Holds exactly one of the two callbacks, the other null, letting privateExecute call either
     * result method without knowing which kind it received.
     */
    private static final class ExecuteCallback<T> implements IExecuteUpdate<T>, IExecuteQuery<T>
    {
        final IExecuteUpdate<T> update;
        final IExecuteQuery<T> query;


        public ExecuteCallback(IExecuteQuery<T> pQuery)
        {
            this.query = pQuery;
            this.update = null;
        }


        public ExecuteCallback(IExecuteUpdate<T> pUpdate)
        {
            this.update = pUpdate;
            this.query = null;
        }


        @Override
        public T result(int pUpdateCount)
            throws PersistentStorageException
        {
            return (update == null ? null : update.result(pUpdateCount));
        }


        @Override
        public T result(ResultSet pResultSet)
            throws SQLException, PersistentStorageException
        {
            return (query == null ? null : query.result(pResultSet));
        }
    }


    /**
     * Obtains the resource value for a key, for this handler's <code>DBTypeEnum</code>.
     *
     * @param pID  the key
     * @return  the value for the key for this handler's <code>DBTypeEnum</code>.
     */
    private String getTypedResource(String pID)
    {
        // Resolves pID for this handler's dbType from this class's bundle, so every dbType a
        // handler is built with needs entries for the keys used above.
        return(DatabaseUtils.getTypedResource(resourceBundle, this.dbType, pID));
    }
}
