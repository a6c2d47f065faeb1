/*
 * Provisions and validates SQL Server databases for the persistence layer, using helpers from
 * DefaultDBHandler such as execute, checkRequired, checkLength, loginExists and
 * getCurrentDatabaseName. createDatabaseAndUser runs a fixed sequence of statements from the
 * resource bundle: it creates or reuses a login, refuses an existing catalog, creates the database
 * with a case-sensitive form of the server collation, then maps the login into the database and
 * gives it dbo rights unless it already has them. Each public validate method creates a fresh
 * warnings buffer and passes it to the private validateDatabase and validateCurrentUser, which
 * append to it. Any collected text is thrown as one WARNINGS exception, while hard failures such
 * as a missing catalog or an SQLException are thrown at once.
 */
package com.seltavio.mailexpress.server.persistence.handler;

import com.seltavio.mailexpress.server.persistence.AuthenticationType;
import com.seltavio.mailexpress.server.persistence.DBTypeEnum;
import com.seltavio.mailexpress.server.persistence.DatabaseUtils;
import com.seltavio.mailexpress.server.persistence.PersistentStorageErrorType;
import com.seltavio.mailexpress.server.persistence.PersistentStorageException;
import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declares no instance fields of its own. All statement patterns and user-facing messages are read
 * by key from RESOURCE_BUNDLE, so a missing key surfaces as a MissingResourceException at the call
 * that reads it.
 */
public class SQLServerDBHandler extends DefaultDBHandler {

    /** The maximum length in which the name of an object (i.e. database name) can be in SQL Server. */
    public static final int MAX_OBJECT_NAME_LENGTH = 128;

    /** The maximum length in which the name of a host (computer) can be in SQL Server. */
    public static final int MAX_HOSTNAME_LENGTH = 255;

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerDBHandler.class);

    /**
     * Loaded once when the class is initialised. If the bundle cannot be found, getBundle throws
     * and class initialisation fails, before any handler can be constructed.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle("com.seltavio.mailexpress.server.persistence.handler.SQLServerDBHandler");

    /**
     * Returns the database the connection is currently using. validateDatabase passes it to
     * getCurrentDatabaseName to find which database to check.
     */
    private static final String SELECT_DBNAME = "SELECT db_name()";

    /**
     * Bound with the new login name through loginExists. A matching row makes
     * createDatabaseAndUser skip login creation.
     */
    private static final String SELECT_USER = "SELECT name FROM master.dbo.syslogins WHERE name = ?";

    /**
     * Field labels passed to checkRequired and checkLength along with the value being checked.
     */
    private static final String DATABASENAME = "Database name";
    private static final String USERNAME = "Username"; //NON-NLS

    public SQLServerDBHandler() {
        super(DBTypeEnum.SQLSERVER);
    }

    public SQLServerDBHandler(IPersistentStorageProperties pParameters) {
        super(DBTypeEnum.SQLSERVER, pParameters);
    }

    /** {@inheritDoc} */
    @Override
    public String getDefaultSchema(Connection pConnection) throws PersistentStorageException {
        // Reads column 1 of the first row. An empty result set becomes a GENERAL_ERROR exception
        // instead of a null return.
        IExecuteQuery<String> _query = new IExecuteQuery<String>() {
            @Override
            public String result(ResultSet pResultSet) throws SQLException, PersistentStorageException {
                if (pResultSet.next()) {
                    return pResultSet.getString(1);
                } else {
                    throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_ERROR,
                            "Could not identify default schema.");
                }
            }
        };
        // SCHEMA_NAME() with no argument yields the caller's default schema in the connection's
        // current database.
        String _defaultSchema = execute(pConnection, "SELECT SCHEMA_NAME()", _query);
        LOGGER.debug("Default schema is [{}]", _defaultSchema);
        return _defaultSchema;
    }


    @Override
    public void validateDatabase(Connection pConnection, PersistentStorageVersion pCurrentVersion) throws PersistentStorageException {
        // Warnings from the private check become a single WARNINGS exception. Exceptions thrown
        // inside the check propagate unchanged.
        StringBuilder _warnings = new StringBuilder();
        validateDatabase(pConnection, pCurrentVersion, _warnings);
        if (_warnings.length() > 0) {
            throw new PersistentStorageException(PersistentStorageErrorType.WARNINGS, _warnings.toString());
        }
    }

    @Override
    public void validateCurrentUser(Connection pConnection, PersistentStorageVersion pCurrentVersion) throws PersistentStorageException {
        StringBuilder _warnings = new StringBuilder();
        validateCurrentUser(pConnection, pCurrentVersion, _warnings);
        if (_warnings.length() > 0) {
            throw new PersistentStorageException(PersistentStorageErrorType.WARNINGS, _warnings.toString());
        }
    }
    
    /**
     * Runs the database checks before the user checks on one shared buffer. For example, a
     * collation warning followed by a schema warning are thrown together, separated by a blank
     * line.
     */
    @Override
    public void validate(Connection pConnection, PersistentStorageVersion pCurrentVersion) throws PersistentStorageException {
        StringBuilder _warnings = new StringBuilder();
        validateDatabase(pConnection, pCurrentVersion, _warnings);
        validateCurrentUser(pConnection, pCurrentVersion, _warnings);
        if (_warnings.length() > 0) {
            throw new PersistentStorageException(PersistentStorageErrorType.WARNINGS, _warnings.toString());
        }
    }

    @Override
    public void createDatabaseAndUser(Connection pConnection, String pNewDatabaseName, AuthenticationType pNewUserAuthenticationType, String pNewUserName,
            String pNewUserPassword) throws PersistentStorageException {

        // Both names are checked before any SQL runs: each must be present and at most
        // MAX_OBJECT_NAME_LENGTH (128) characters, because they are substituted into statement
        // text by MessageFormat.
        checkRequired(pNewDatabaseName, DATABASENAME);
        checkLength(pNewDatabaseName, DATABASENAME, MAX_OBJECT_NAME_LENGTH);
        checkRequired(pNewUserName, USERNAME);
        checkLength(pNewUserName, USERNAME, MAX_OBJECT_NAME_LENGTH);

        // Looked up before the try block. A failure here propagates from loginExists directly and
        // is not wrapped with a step type.
        boolean _loginAlreadyExists = loginExists(pConnection, SELECT_USER, pNewUserName);

        // autocommit is switched on for the statements below and restored afterwards
        Boolean _originalAutocommit = null;

        String _statementString = null;

        // Records the phase in progress so the catch reports a matching error type. It is
        // DATABASE_IN_ERROR_STATE while handling autocommit, DATABASE_USER_CREATION_FAILED for
        // login work, DATABASE_CREATION_FAILED for database creation, and
        // DATABASE_USER_CREATION_FAILED again for the user mapping.
        PersistentStorageErrorType _step = null;

        try {
            String _logStatementString = null;

            _step = PersistentStorageErrorType.DATABASE_IN_ERROR_STATE;

            // Placeholder text, so a failure in getAutoCommit or setAutoCommit still names a task
            // in the error message.
            _statementString = "TASK[Handle autocommit]";

            // Stays null if getAutoCommit throws, which tells the finally block there is nothing
            // to restore.
            _originalAutocommit = pConnection.getAutoCommit();
            // SQL Server does not allow CREATE DATABASE inside an explicit transaction, so each
            // statement below runs in autocommit mode.
            pConnection.setAutoCommit(true);

            _step = PersistentStorageErrorType.DATABASE_USER_CREATION_FAILED;

            // Create sql login
            if (_loginAlreadyExists) {
                // An existing login is reused as it is, whatever authentication type was
                // requested, and no password is applied to it.
                LOGGER.info("Login [{}] already exists, skipping creation of login.", pNewUserName);
            } else if (AuthenticationType.SQLSERVER.equals(pNewUserAuthenticationType)) {

                // The pattern takes {0} user name, {1} password and {2} database name. The real
                // password is substituted only into the text that is executed.
                String _pattern = RESOURCE_BUNDLE.getString("CreateDatabaseUserStatement1_SQLSERVER");
                // _statementString, which a failure reports, holds the statement with the password masked.
                _statementString = MessageFormat.format(_pattern, pNewUserName, "********", pNewDatabaseName);
                _logStatementString = _statementString;
                LOGGER.debug("Executing statement: {}", _logStatementString);
                DatabaseUtils.executeStatement(pConnection, MessageFormat.format(_pattern, pNewUserName, pNewUserPassword, pNewDatabaseName),
                        false, false);
            } else {

                // Reached for any authentication type other than SQLSERVER, including null, since
                // SQLSERVER.equals(null) is false. This pattern takes no password.
                String _pattern = RESOURCE_BUNDLE.getString("CreateDatabaseUserStatement1_WINDOWS");
                _statementString = MessageFormat.format(_pattern, pNewUserName, pNewDatabaseName);
                _logStatementString = MessageFormat.format(_pattern, pNewUserName, pNewDatabaseName);
                DatabaseUtils.executeStatement(pConnection, _statementString, false);
            }

            // A login created above stays in place if a later step fails, because nothing below
            // removes it.
            _step = PersistentStorageErrorType.DATABASE_CREATION_FAILED;

            // Check if database exists
            DatabaseUtils.dumpCatalogList(pConnection);

            // DATABASE_EXISTS is a PersistentStorageException, not an SQLException, so it bypasses
            // the catch and is thrown unchanged, while the finally block still restores
            // autocommit.
            if (DatabaseUtils.catalogExists(pConnection, pNewDatabaseName)) {
                throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_EXISTS, "The specified database \"" + pNewDatabaseName
                        + "\" already exists.");
            }


            // The server default collation is converted to a case-sensitive form. For example,
            // Latin1_General_CI_AS becomes Latin1_General_CS_AS.
            String _collationName = resolveCollationName(pConnection);

            // Create database
            _statementString = MessageFormat.format(RESOURCE_BUNDLE.getString("CreateDatabaseStatement1"), pNewDatabaseName, _collationName);
            // CreateDatabaseStatement1 takes the database name and the collation. Statements 2 and
            // 3 take only the name and run in the order 1, 2, 3.
            DatabaseUtils.executeStatement(pConnection, _statementString, false);

            _statementString = MessageFormat.format(RESOURCE_BUNDLE.getString("CreateDatabaseStatement2"), pNewDatabaseName);
            DatabaseUtils.executeStatement(pConnection, _statementString, false);

            _statementString = MessageFormat.format(RESOURCE_BUNDLE.getString("CreateDatabaseStatement3"), pNewDatabaseName);
            DatabaseUtils.executeStatement(pConnection, _statementString, false);

            // Failures from here on are reported as user creation failures again.
            _step = PersistentStorageErrorType.DATABASE_USER_CREATION_FAILED;

            // Add sql login to database catalog
            _statementString = MessageFormat.format(RESOURCE_BUNDLE.getString("CreateDatabaseUserStatement2"), pNewUserName, pNewDatabaseName);
            _logStatementString = _statementString;
            // Maps the login into the new database using the CreateDatabaseUserStatement2 pattern.
            DatabaseUtils.executeStatement(pConnection, _statementString, false);

            // Asks whether the login already appears as dbo or in db_owner inside the new
            // database. If it does, statements 3 and 4 are skipped.
            boolean _dboUserExistsForLogin = dboUserForLogin(pConnection, pNewUserName, pNewDatabaseName);
            if (_dboUserExistsForLogin) {
                LOGGER.info("Login [{}] already has dbo, skipping creation of user.", pNewUserName);
            } else {

                // Add dbo user to database
                _statementString = MessageFormat.format(RESOURCE_BUNDLE.getString("CreateDatabaseUserStatement3"), pNewUserName, pNewDatabaseName);
                _logStatementString = _statementString;
                DatabaseUtils.executeStatement(pConnection, _statementString, false);

                _statementString = MessageFormat.format(RESOURCE_BUNDLE.getString("CreateDatabaseUserStatement4"), pNewUserName, pNewDatabaseName);
                _logStatementString = _statementString;
                DatabaseUtils.executeStatement(pConnection, _statementString, false);
            }

        } catch (SQLException pSQLE) {
            // Reports the last text assigned to _statementString. For the SQL authentication login
            // step, that is the masked form.
            String _message = String.format("Failed to create database [%s] and user [%s] while executing statement: %s", pNewDatabaseName,
                    pNewUserName, _statementString);
            LOGGER.error(_message, pSQLE);
            throw new PersistentStorageException(_step, _message, pSQLE);
        } finally {
            // Null only when getAutoCommit failed. A failure to restore is only logged, so it
            // cannot replace an exception already propagating.
            if (_originalAutocommit != null) {
                try {
                    pConnection.setAutoCommit(_originalAutocommit);
                } catch (SQLException pSQLE) {
                    LOGGER.error(String.format("Failed to reset autocommit to: [%s]", _originalAutocommit), pSQLE);
                }
            }
        }
    }

    /**
     * Static, and binds the user name as the only parameter of SelectDefaultSchemaStatement. It
     * returns column 1 of the first row, or null with an error log when there is no row.
     */
    public static String getDefaultSchemaForUser(Connection pConnection, String pUsername) throws SQLException {

        String _sql = RESOURCE_BUNDLE.getString("SelectDefaultSchemaStatement");

        PreparedStatement _ps = null;
        ResultSet _rs = null;

        try {
            _ps = pConnection.prepareStatement(_sql);
            _ps.setString(1, pUsername);
            _rs = _ps.executeQuery();
            if (_rs.next()) {
                return _rs.getString(1);
            }

            LOGGER.error("Failed to query default schema for user [{}]. Result set was empty.", pUsername);
            return null;

        } finally {
            // Result set and statement are closed in separate try blocks, so a failure closing one
            // neither skips the other nor replaces the method's result or exception.
            try {
                if (_rs != null) {
                    _rs.close();
                }
            } catch (Exception pE) {
                // no action
            }
            try {
                if (_ps != null) {
                    _ps.close();
                }
            } catch (Exception pE) {
                // no action
            }
        }
    }

    /**
     * Reads the instance-level default collation. A missing row or a NULL value becomes an
     * SQLException, which createDatabaseAndUser reports under DATABASE_CREATION_FAILED.
     */
    private String resolveCollationName(Connection pConnection) throws SQLException {

        Statement _statement = null;
        ResultSet _resultSet = null;

        String _collationName = null;

        try {
            _statement = pConnection.createStatement();
            _resultSet = _statement.executeQuery("SELECT CONVERT(sysname, SERVERPROPERTY('Collation'))");

            if (_resultSet.next()) {
                _collationName = _resultSet.getString(1);
            }

            if (_collationName == null) {
                throw new SQLException("Failed to obtain default SQL Server instance collation using query: "
                        + "SELECT CONVERT(sysname, SERVERPROPERTY('Collation'))");
            }

            return convertToCaseSenstiveCollation(_collationName);

        } finally {
            // The broad catch also absorbs a NullPointerException when creating the statement
            // failed before the variables were assigned, so the exception from the try block is
            // the one that propagates.
            try {
                _resultSet.close();
            } catch (Exception pE) {
                // no action
            }

            try {
                _statement.close();
            } catch (Exception pE) {
                // no action
            }
        }
    }

    /**
     * Classifies by regex on the name alone, with _BIN or _CS_ checked before _CI_. A name ending
     * in "_CI" with no following underscore matches none of the patterns and is returned unchanged
     * with a warning.
     */
    private String convertToCaseSenstiveCollation(String pCollationName) {

        // Example collations we expect to see:
        // SQL_Latin1_General_CP1_CS_AS - case sensitive
        // Latin1_General_100_BIN - case sensitive
        // Latin1_General_100_CI_AS - case INsensitive
        // Latin1_General_100_CS_AS - case sensitive
        // Latin1_General_CI_AS - case INsensitive
        // Latin1_General_CS_AS - case sensitive

        if (pCollationName == null) {
            LOGGER.error("pCollationName cannot be null.");
            return null;
        }

        if (pCollationName.matches(".*_BIN.*") || pCollationName.matches(".*_CS_.*")) {
            // this collation is either binary or a case sensitive collation - either way it is already what we want.
            LOGGER.info("Collation name [{}] matches BIN or CS pattern, assuming collation is already case sensitive.",pCollationName);
            return pCollationName;
        }

        String _newCollationName = null;
        if (pCollationName.matches(".*_CI_.*") ) {
            // _CI_ -> _CS_
            _newCollationName = pCollationName.replace("_CI_", "_CS_");
            LOGGER.info("Collation name [{}] matches CI pattern, converted to case sensitive collation [{}]",pCollationName, _newCollationName);
            return _newCollationName;
        }

        // leave it alone and log a warning
        LOGGER.warn("Unhandled collation name format for collation name [{}], collation will not be modified.",pCollationName);
        return pCollationName;
    }

    /**
     * The WHERE clause keeps only rows whose state is 1, so any row means on. No row, whether
     * because the setting is off or no database has that name, gives false.
     */
    private boolean isSnapshotIsolationOn(Connection pConnection, String pDatabaseName) throws PersistentStorageException {

        String _sql = "SELECT snapshot_isolation_state FROM sys.databases WHERE name = ? and snapshot_isolation_state = 1";

        PreparedStatement _statement = null;
        ResultSet _resultSet = null;

        try {
            _statement = pConnection.prepareStatement(_sql);
            _statement.setString(1, pDatabaseName);
            _resultSet = _statement.executeQuery();

            if (_resultSet.next()) {
                LOGGER.debug("Snapshot isolation setting for database [{}] is on.", pDatabaseName);
                return true;
            } else {
                LOGGER.debug("Snapshot isolation setting for database [{}] is off.", pDatabaseName);
                return false;
            }

        } catch (SQLException pSQLE) {
            String _message = String.format("Failed while checking if snapshot isolation setting for database [%s] using statement: %s",
                    pDatabaseName, _sql);
            LOGGER.error(_message, pSQLE);
            throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, _message, pSQLE);
        } finally {

            try {
                _resultSet.close();
            } catch (Exception pE) {
                // no action
            }

            try {
                _statement.close();
            } catch (Exception pE) {
                // no action
            }
        }
    }

    /**
     * Same pattern as isSnapshotIsolationOn: a row exists only when the flag is 1, and an unknown
     * database name also yields false.
     */
    private boolean isReadCommittedSnapshotOn(Connection pConnection, String pDatabaseName) throws PersistentStorageException {

        String _sql = "SELECT is_read_committed_snapshot_on FROM sys.databases WHERE name = ? and is_read_committed_snapshot_on = 1";

        PreparedStatement _statement = null;
        ResultSet _resultSet = null;

        try {
            _statement = pConnection.prepareStatement(_sql);
            _statement.setString(1, pDatabaseName);
            _resultSet = _statement.executeQuery();

            if (_resultSet.next()) {
                LOGGER.debug("Read committed snapshot setting for database [{}] is on.", pDatabaseName);
                return true;
            } else {
                LOGGER.debug("Read committed snapshot setting for database [{}] is off.", pDatabaseName);
                return false;
            }

        } catch (SQLException pSQLE) {
            String _message = String.format("Failed while checking if read committed snapshot setting for database [%s] using statement: %s",
                    pDatabaseName, _sql);
            LOGGER.error(_message, pSQLE);
            throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, _message, pSQLE);
        } finally {

            try {
                _resultSet.close();
            } catch (Exception pE) {
                // no action
            }

            try {
                _statement.close();
            } catch (Exception pE) {
                // no action
            }
        }
    }

    /**
     * The database name is inserted into the statement text by MessageFormat rather than bound as
     * a parameter.
     */
    private boolean isCollationCaseSensitive(Connection pConnection, String pDatabaseName) throws PersistentStorageException {

        String _sql = MessageFormat.format(RESOURCE_BUNDLE.getString("SelectCollationNameStatement"), pDatabaseName);

        Statement _statement = null;
        ResultSet _resultSet = null;

        try {
            _statement = pConnection.createStatement();
            _resultSet = _statement.executeQuery(_sql);

            // No row at all is a hard GENERAL_SQL_ERROR. It is thrown inside the try but escapes
            // the SQLException catch unchanged.
            if (!_resultSet.next()) {
                String _message = String.format(
                        "Query failed to return any results while checking if collation setting for database [%s] is case sensitive using statement: %s",
                        pDatabaseName, _sql);
                LOGGER.error(_message);
                throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, _message);
            }

            String _collationName = _resultSet.getString(1);
            // A NULL collation counts as case-insensitive and so leads to a collation warning. The
            // _BIN and _CS_ rule below matches convertToCaseSenstiveCollation.
            if (_collationName == null) {
                LOGGER.debug("Collation is currently NULL for database [{}].", pDatabaseName);
                return false;
            } else if (_collationName.matches(".*_BIN.*") || _collationName.matches(".*_CS_.*")) {
                // this collation is binary or case sensitive
                LOGGER.debug("Collation is case sensitive for database [{}].", pDatabaseName);
                return true;
            } else {
                LOGGER.debug("Collation is case insensitive for database [{}].", pDatabaseName);
                return false;
            }

        } catch (SQLException pSQLE) {
            String _message = String.format(
                    "Failed to return any results while checking if collation setting for database [%s] using statement: %s", pDatabaseName,
                    _sql);
            LOGGER.error(_message, pSQLE);
            throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_ERROR, _message, pSQLE);
        } finally {

            try {
                _resultSet.close();
            } catch (Exception pE) {
                // no action
            }

            try {
                _statement.close();
            } catch (Exception pE) {
                // no action
            }
        }
    }

    /**
     * Validates whichever database the connection currently uses, not a name taken from the
     * properties.
     */
    private void validateDatabase(Connection pConnection, PersistentStorageVersion pCurrentVersion, StringBuilder pWarnings) throws PersistentStorageException {

        String _databaseName = null;
        try {
            _databaseName = getCurrentDatabaseName(pConnection,SELECT_DBNAME);
        } catch (SQLException pSQLE) {
            String _message = RESOURCE_BUNDLE.getString("SQLExceptionDatabaseNameErrorMessage");
            LOGGER.error(_message, pSQLE);
            throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, _message, pSQLE);
        }

        if (_databaseName == null) {
            LOGGER.warn("Failed to obtain database name. Unable to continue with validation.");
            // With no database name, every database check is skipped and no warning is added.
            return;
        }

        LOGGER.debug("Validating database [{}]", _databaseName);

        try {
            // check if db even exists
            DatabaseUtils.dumpCatalogList(pConnection);
            // A missing catalog is a hard DATABASE_DOES_NOT_EXIST error rather than a warning.
            if (!DatabaseUtils.catalogExists(pConnection, _databaseName)) {
                String _message = MessageFormat.format(RESOURCE_BUNDLE.getString("DatabaseDoesNotExistErrorMessage"), _databaseName);
                LOGGER.error(_message);
                throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_DOES_NOT_EXIST, _message);
            }

        } catch (SQLException pSQLE) {
            String _message = MessageFormat.format(RESOURCE_BUNDLE.getString("SQLExceptionDatabaseExistsErrorMessage"), _databaseName);
            LOGGER.error(_message, pSQLE);
            throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, _message, pSQLE);
        }

        // Check collation - only DB version 0 or >= 41 need to check the collation
        PersistentStorageVersion _uninitializedVersion = new PersistentStorageVersion(0.0d);
        // The collation check runs when the current version equals 0.0 or is at least 41.0. For
        // example, 40.0 skips it, while 0.0 and 41.0 run it.
        PersistentStorageVersion _caseSensitiveCollationVersion = new PersistentStorageVersion(41.0d);
        
        // Because of short-circuit evaluation, the collation query runs only when the version
        // condition holds.
        if ((_uninitializedVersion.compareTo(pCurrentVersion) == 0 || _caseSensitiveCollationVersion.compareTo(pCurrentVersion) <= 0)
                && !isCollationCaseSensitive(pConnection, _databaseName)) {
            
            String _message = MessageFormat.format(RESOURCE_BUNDLE.getString("InvalidCollationWarning"), _databaseName);

            LOGGER.warn(_message);
            appendWarning(pWarnings, _message);
        }

        // Check snapshot isolation
        if (!isSnapshotIsolationOn(pConnection, _databaseName)) {
            // The snapshot isolation and read committed snapshot checks run for every version.
            String _message = MessageFormat.format(RESOURCE_BUNDLE.getString("InvalidSnapshotIsolationWarning"), _databaseName);
            LOGGER.warn(_message);
            appendWarning(pWarnings, _message);
        }

        // Check read committed snapshot
        if (!isReadCommittedSnapshotOn(pConnection, _databaseName)) {
            String _message = MessageFormat.format(RESOURCE_BUNDLE.getString("InvalidReadCommittedSnapshotWarning"), _databaseName);
            LOGGER.warn(_message);
            appendWarning(pWarnings, _message);
        }
    }

    private void validateCurrentUser(Connection pConnection, PersistentStorageVersion pCurrentVersion, StringBuilder pWarnings) throws PersistentStorageException {

        String _username = null;

        try {
            // The user name is the one the JDBC driver reports in the connection metadata.
            _username = pConnection.getMetaData().getUserName();
        } catch (SQLException pSQLE) {
            String _message = RESOURCE_BUNDLE.getString("SQLExceptionUserNameErrorMessage");
            LOGGER.error(_message, pSQLE);
            throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, _message, pSQLE);
        }

        if (_username == null) {
            LOGGER.warn("Failed to obtain username from database metadata. Unable to continue with user validation.");
            return;
        }

        LOGGER.debug("Validating user [{}]", _username);

        // default schema of the user is only validated for DB version 0 or >= 47
        PersistentStorageVersion _uninitializedVersion = new PersistentStorageVersion(0.0d);
        // The schema check runs for version 0.0 or 47.0 and above. For example, 46.5 skips it.
        PersistentStorageVersion _dboSchemaVersion = new PersistentStorageVersion(47.0d);

        if (_uninitializedVersion.compareTo(pCurrentVersion) == 0 || _dboSchemaVersion.compareTo(pCurrentVersion) <= 0) {

            LOGGER.info("Validating user's default schema.");

            String _schema;

            try {
                _schema = getDefaultSchemaForUser(pConnection, _username);
                // The comparison ignores case, so "DBO" passes. A null schema fails it and
                // produces a warning whose text shows null.
                if ("dbo".equalsIgnoreCase(_schema)) {
                    LOGGER.info("Default schema for user is currently set to [{}]", _schema);
                } else {
                    String _message = MessageFormat.format(RESOURCE_BUNDLE.getString("InvalidUserSchemaWarning"), _username, _schema);
                    LOGGER.warn(_message);
                    appendWarning(pWarnings, _message);
                }
            } catch (SQLException pSQLE) {
                String _message = MessageFormat.format(RESOURCE_BUNDLE.getString("SQLExceptionUserSchemaErrorMessage"), _username);
                LOGGER.error(_message, pSQLE);
                throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, _message, pSQLE);
            }
        }
    }

    /**
     * A null builder is ignored. Warnings after the first are preceded by a blank line, so
     * appending "A" and then "B" gives "A\n\nB".
     */
    private void appendWarning(StringBuilder pSB, String pWarning) {
        if (pSB == null) {
            return;
        }
        if (pSB.length() > 0) {
            pSB.append("\n\n");
        }
        pSB.append(pWarning);
    }


    /**
     * The USE statement switches the connection's current database to pDatabaseName. In SQL Server
     * that context stays on the session after the query returns.
     */
    private boolean dboUserForLogin(Connection pConnection, String pLogin, String pDatabaseName) throws PersistentStorageException {
        StringBuilder _sql = new StringBuilder();
        // The database name is placed in the text inside brackets. The login is bound to the
        // single ? through execute's trailing argument.
        _sql.append("USE [").append(pDatabaseName).append("]; ");
        _sql.append("SELECT t.* ");
        _sql.append("FROM ");
        _sql.append("( ");
        // The first branch lists database users whose SID maps to a server login. The UNION ALL
        // branch adds each role the login's database principal belongs to. The outer filter keeps
        // rows for this login named dbo or db_owner.
        _sql.append("SELECT ");
        _sql.append("  sp.name AS serverPrincipalName ");
        _sql.append(", u.name AS userName ");
        _sql.append(", 'User' AS kind ");
        _sql.append("FROM  ");
        _sql.append("  sys.sysusers u ");
        _sql.append(", sys.server_principals sp ");
        _sql.append("WHERE u.sid  = sp.sid ");
        _sql.append("UNION ALL ");
        _sql.append("SELECT ");
        _sql.append("  sp.name ");
        _sql.append(", dp2.name ");
        _sql.append(", 'MemberOf' ");
        _sql.append("FROM ");
        _sql.append("  sys.database_role_members m ");
        _sql.append(", sys.database_principals dp1 ");
        _sql.append(", sys.database_principals dp2 ");
        _sql.append(", sys.server_principals sp ");
        _sql.append("WHERE dp1.sid = sp.sid ");
        _sql.append("AND m.member_principal_id = dp1.principal_id ");
        _sql.append("AND m.role_principal_id = dp2.principal_id ");
        _sql.append(") t ");
        _sql.append("WHERE serverPrincipalName = ? ");
        _sql.append("AND userName IN ('dbo', 'db_owner')");

        IExecuteQuery<Boolean> _query = new IExecuteQuery<Boolean>() {
            @Override
            public Boolean result(ResultSet pResultSet) throws SQLException, PersistentStorageException {
                // Any row means the login is dbo or a member of db_owner. Only the existence of a
                // row matters, not its contents.
                boolean _value = pResultSet.next();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("A dbo user %s mapped to [%s] for [%s]", _value ? "is" : "is NOT", pLogin, pDatabaseName));
                }
                return _value;
            }
        };

        // The handler always returns a non-null Boolean, so unboxing here is safe from nulls.
        return execute(pConnection, _sql.toString(), _query, pLogin).booleanValue();
    }
}
