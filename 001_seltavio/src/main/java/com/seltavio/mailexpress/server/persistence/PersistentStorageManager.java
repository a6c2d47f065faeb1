package com.seltavio.mailexpress.server.persistence;

import com.seltavio.common.progress.IProgressMeter;
import com.seltavio.common.util.IOUtils;
import com.seltavio.mailexpress.server.persistence.handler.DBHandlerFactory;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;
import com.seltavio.mailexpress.server.persistence.properties.PersistentStoragePropertiesFactory;
import com.seltavio.mailexpress.server.persistence.properties.exception.PropertyException;
import com.seltavio.mailexpress.server.persistence.upgrade.DefaultUpgradeEnvironment;
import com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment;
import com.seltavio.mailexpress.server.persistence.upgrade.UpgradeProcessor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages all aspects of the persistent storage for MailExpress.
 */
public final class PersistentStorageManager {

    public static final String RELATIVE_MAILEXPRESS_TEMP_DIR = "Temp";
    public static final String RELATIVE_MAILEXPRESS_WEBAPP_DIR = 
        "webapps/ROOT";

    private static final int SLEEP_PERIOD_SECONDS = 5;

    /** Represents the possible states the database can be in. */
    public enum PersistentStorageState {

        /** Unknown state, no initialization has occurred. */
        UNKNOWN, 
        /** The database is in an uninitialized state. */
        UNINITIALIZED, 
        /** The database is in an older versioned state. */
        VERSION_OLDER, 
        /** The database is in the current versioned state. */
        VERSION_CURRENT, 
        /** The database is in a newer versioned state. */
        VERSION_NEWER, 
        /** The database is in an error state. */
        ERROR
    }

    // get our logger instance
    private static final Logger LOGGER = 
        LoggerFactory.getLogger(PersistentStorageManager.class);

    /** The resource bundle. */
    private static final String RESOURCE_BUNDLE = PersistentStorageManager
            .class.getName();
    
    /**
     * The bundle is named after this class, so a properties file of that name must be on the
     * classpath or class loading fails with MissingResourceException.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(RESOURCE_BUNDLE);

    private static final int CONVERSION = 1000;

    private Connection connection = null;

    /**
     * Starts at version 0 and state UNKNOWN until a connection refreshes both; getCurrentVersion
     * before connecting returns this placeholder.
     */
    private PersistentStorageVersion persistentStorageVersion = 
       new PersistentStorageVersion(Integer.valueOf(0));

    private PersistentStorageState persistentStorageState = 
        PersistentStorageState.UNKNOWN;

    private final IDBHandler dbHandler;

    // private constructor to prevent instantiation
    /**
     * <code>private</code> <code>constructor</code>
     * @param pDBHandler - the IDBHandler that we are going to associate
     * with.
     */
    private PersistentStorageManager(final IDBHandler pDBHandler) {
        // All instance methods dereference the handler, so a null one is rejected here rather than
        // on first use.
        Validate.notNull(pDBHandler, "Parameter pDBHandler cannot be null");
        this.dbHandler = pDBHandler;
    }

    /**
     * Gets the required version of the database.
     * @return The required version of the database.
     */
    public static PersistentStorageVersion getRequiredVersion() {
        return UpgradeProcessor.getRequiredVersion();
    }

    /**
     * Gets the current version of the database.
     * @return the current version of the database.
     */
    public PersistentStorageVersion getCurrentVersion() {
        return this.persistentStorageVersion;
    }

    /**
     * Gets the current state of the database.
     * @return The current state of the database.
     */
    public PersistentStorageState getPersistentStorageState() {
        return this.persistentStorageState;
    }

    /**
     * Facory method to instantiate a PersistentStorageManager with the
     * given PersistentStorageParameters.
     * @param pParametersFile the file containing the database parameters.
     * @return The PersistentStorageManager associated with the given file.
     */
    public static PersistentStorageManager newInstance(
            final File pParametersFile) {
        Validate.notNull(pParametersFile,
            "Parameter pParametersFile cannot be null");
        // A missing, unreadable or unparsable file yields null parameters, and this factory then
        // returns null instead of throwing.
        IPersistentStorageProperties _parameters = 
            loadParameters(pParametersFile);
        if (_parameters == null) {
            return null;
        }
        // Unlike the file overload, a null handler from the factory is passed on here, so the
        // constructor throws IllegalArgumentException.
        IDBHandler _dbHandler = DBHandlerFactory.getDBHandler(_parameters);
        if (_dbHandler == null) {
            return null;
        }
        return new PersistentStorageManager(_dbHandler);
    }

    /**
     * 
     * Factory method to instantiate a PersistentStorageManager with the
     * given PersistentStorageParameters.
     * 
     * @param pParameters
     *            The database parameters.
     * @return The PersistentStorageManager associated with the given file.
     */
    public static PersistentStorageManager newInstance(
            final IPersistentStorageProperties pParameters) {
        Validate.notNull(pParameters, "Parameter pParameters cannot be null");
        // If the factory yields no handler, the constructor's Validate check throws
        // IllegalArgumentException instead of returning null.
        return new PersistentStorageManager(
            DBHandlerFactory.getDBHandler(pParameters));
    }

    /**
     * 
     * Factory method to instantiate a PersistentStorageManager with the
     * given DBHandler.
     * 
     * @param pDBHandler
     *            The DBHandler to use.
     * @return The PersistentStorageManager with the given DBHandler.
     */
    public static PersistentStorageManager newInstance(
            final IDBHandler pDBHandler) {
        Validate.notNull(pDBHandler, "Parameter pDBHandler cannot be null");
        return new PersistentStorageManager(pDBHandler);
    }

    /**
     * Validates the database with the given parameters is in a usable state.
     * 
     * @param pParametersFile
     *            The given parameters for connecting to the database.
     * @return <code>true</code> if the database is in a usable state,
     *         <code>false</code> otherwise
     */
    public static boolean isPersistentStorageValid(
            final File pParametersFile) {
        Validate.notNull(pParametersFile,
            "Parameter pParametersFile cannot be null");
        PersistentStorageManager _manager = newInstance(pParametersFile);
        if (_manager == null) {
            return false;
        }
        return _manager.isPersistentStorageValid();
    }

    /**
     * Validates the database with the given parameters is in a usable state.
     * 
     * @param pParameters
     *            The given parameters for connecting to the database.
     * @return <code>true</code> if the database is in a usable state,
     *         <code>false</code> otherwise
     */
    public static boolean isPersistentStorageValid(
            final IPersistentStorageProperties pParameters) {
        LOGGER.debug("Checking to see if [isPersistentStorageValid]");
        Validate.notNull(pParameters, "Parameter pParameters cannot be null");
        PersistentStorageManager _manager = newInstance(pParameters);
        LOGGER.debug("PersistentStorageManager is " + _manager);
        // The ternary only guards against a null manager; the constructor itself throws when no
        // handler exists.
        return _manager == null ? false : _manager.isPersistentStorageValid();
    }

    /**
     * Validates the database with the given parameters is in a usable state.
     * 
     * @return <code>true</code> if the database is in a usable state,
     *         <code>false</code> otherwise
     */
    protected boolean isPersistentStorageValid() {
        try {
            // Connecting also refreshes the version and state, so the state read below reflects
            // the database as it was on connection.
            connectToDatabaseServer();
        } catch (PersistentStorageException pPSE) {
            // no need to log this, connectToDatabaseServer has
            // already logged the failure
            return false;
        }
        PersistentStorageState _state = getPersistentStorageState();
        // The connection is closed before logging, so this check leaves no connection open; the
        // switch only uses values already read.
        disconnectFromDatabase();
        switch (_state) {
        case ERROR:
            LOGGER.error(resourceBundle.getString("InErrorStateMessage"));
            break;
        case UNINITIALIZED:
            LOGGER.warn(resourceBundle
                    .getString("InUninitializedStateMessage"));
            break;
        case VERSION_OLDER:
            LOGGER.warn(MessageFormat.format(resourceBundle
                    .getString("InOlderStateMessage"),
                    getCurrentVersion(), getRequiredVersion()));

            break;
        case VERSION_CURRENT:
            LOGGER.info(MessageFormat.format(resourceBundle
                    .getString("InCurrentStateMessage"),
                    getCurrentVersion()));
            break;
        case VERSION_NEWER:
            LOGGER.error(MessageFormat.format(resourceBundle
                    .getString("InNewerStateMessage"), getCurrentVersion(),
                    getRequiredVersion()));
            break;
        default:
            LOGGER.error("Unhandled DatabaseState: " + _state);
            break;
        }
        // Only an exact version match counts as usable; older, newer, uninitialized and error
        // states all return false.
        return _state == PersistentStorageState.VERSION_CURRENT;
    }

    /**
     * Connects to the database.
     * 
     * @throws PersistentStorageException
     *             If the connection fails.
     */
    protected void connectToDatabaseServer()
            throws PersistentStorageException
    {
        IPersistentStorageProperties _parameters = 
           this.dbHandler.getPersistentStorageParameters();
        // first load the driver
        try {
            LOGGER.info("Loading JDBC driver class: "
                    + _parameters.getDriver());
            // Loads the driver class by name so older JDBC drivers register themselves with
            // DriverManager before getConnection is called.
            Class.forName(_parameters.getDriver());
        } catch (ClassNotFoundException pCNFE) {
            String _message = 
                MessageFormat.format(resourceBundle
                    .getString("DriverLoadErrorMessage"), 
                                          _parameters.getDriver());
            LOGGER.error(_message, pCNFE);
            throw new PersistentStorageException(
                   PersistentStorageErrorType.DRIVER_LOAD_FAILED,
                                          _message, pCNFE);
        }
        // we loaded the driver fine now we'll connect
        boolean _keepGoing = true;
        // The timeout is measured from here, so driver loading does not count against it.
        long _start = System.currentTimeMillis();
        while (_keepGoing) {
            try {
                LOGGER.info("Connecting to database at URL: "
                        + _parameters.getURL());
                LOGGER
                        .info("Connections attempts will be made for up to connection timeout period. ("
                                + _parameters
                                        .getInitialConnectionTimeoutMillis()
                                + " milliseconds)");
                this.connection = DriverManager.getConnection(_parameters
                        .getURL(), _parameters.getUsername(),
                        _parameters.getPassword());
                LOGGER.info("Successfully connected to database.");
                // Auto-commit is turned off, so every change made through this connection must be
                // committed or rolled back explicitly.
                this.connection.setAutoCommit(false);
                this.dbHandler.initializeSession(connection);
                LOGGER.info("Successfully initialized session.");
                _keepGoing = false;
            } catch (SQLException pSQLE) {
                // A bad username or password fails at once, since retrying cannot succeed; this
                // check comes before the timeout test.
                if (pSQLE.getErrorCode() == 
                    this.dbHandler.getBadUsernamePasswordErrorCode()) {
                    String _message = 
                        MessageFormat.format(resourceBundle
                         .getString("DatabaseConnectErrorMessage"), 
                                              _parameters.getURL());
                    LOGGER.error(_message, pSQLE);
                    throw new PersistentStorageException(
                           PersistentStorageErrorType.DATABASE_CONNECTION_FAILED,
                                       _message, pSQLE);

                } else if (System.currentTimeMillis() - _start < 
                   _parameters.getInitialConnectionTimeoutMillis()) {
                    // we have not yet timed out, lets wait for 5 seconds
                    LOGGER
                            .info("Failed to connect to database. Retrying in 5 seconds. (Error: "
                                    + pSQLE.getMessage());
                    LOGGER
                            .debug(
                                "SQLException caught while attempting to connect to DB, will retry in 5 seconds...",
                                    pSQLE);
                    try {
                        // 5 seconds times 1000 gives a 5000 ms wait between attempts.
                        Thread.sleep(SLEEP_PERIOD_SECONDS * CONVERSION);
                    } catch (InterruptedException pInterruptedE) {
                        LOGGER
                                .error(
                                    "Sleep call interrupted during attempt to connect to DB",
                                    pInterruptedE);
                    }
                } else if (_parameters
                        .getInitialConnectionTimeoutMillis() == 0) {
                    String _message = 
                        MessageFormat.format(resourceBundle
                                .getString("DatabaseConnectErrorMessage"), _parameters
                                .getURL());
                    LOGGER.error(_message, pSQLE);
                    throw new PersistentStorageException(
                          PersistentStorageErrorType.DATABASE_CONNECTION_FAILED,
                                           _message, pSQLE);
                } else {
                    // timeout occurred, we quit
                    String _message = 
                        MessageFormat.format(
                                resourceBundle
                                        .getString("DatabaseConnectTimeOutMessage"),
                                _parameters.getURL(), Long
                                        .valueOf(_parameters
                                                .getInitialConnectionTimeoutMillis()
                                                / CONVERSION));
                    LOGGER.error(_message, pSQLE);
                    throw new PersistentStorageException(
                          PersistentStorageErrorType.DATABASE_CONNECTION_TIMEOUT,
                                               _message, pSQLE);
                }
            }
        }
        // Runs only after a successful connection and session setup, because it reads the version
        // over this connection.
        refreshDatabaseState();
    }

    /**
     * Disconnects from the database.
     */
    protected void disconnectFromDatabase() {
        // Leaves the field set after closing, so a later connect replaces it and a second
        // disconnect calls close again.
        if (connection != null) {
            try {
                connection.close();
                LOGGER.info("Successfully disconnected from database.");
            } catch (SQLException pSQLE) {
                LOGGER.error("Failed to close connection.", pSQLE);
            }
        }
    }

    /**
     * Creates the database and user.
     * 
     * @param pNewDatabaseName
     *            The name of the schema.
     * @param pNewUserAuthenticationType
     *            The user authentication type.
     * @param pNewUserName
     *            The user name.
     * @param pNewUserPassword
     *            The user password.
     * @throws PersistentStorageException
     *             If schema and user creation fails.
     */
    protected void createDatabaseAndUser(
        final String pNewDatabaseName,
        final AuthenticationType pNewUserAuthenticationType,
        final String pNewUserName, final String pNewUserPassword)
            throws PersistentStorageException 
    {
        this.dbHandler.createDatabaseAndUser(connection, 
                                             pNewDatabaseName,
                                             pNewUserAuthenticationType,
                                             pNewUserName, 
                                             pNewUserPassword);
    }

    /**
     * Validates the current database.
     * 
     * @throws PersistentStorageException
     *             If the schema is not in a valid state.
     */
    protected void validateDatabase()
            throws PersistentStorageException {
        this.dbHandler.validateDatabase(connection,
                                        this.persistentStorageVersion);
    }

    /**
     * Validates the current user.
     * 
     * @throws PersistentStorageException
     *             If the current user is invalid.
     */
    protected void validateCurrentUser()
            throws PersistentStorageException {
        this.dbHandler.validateCurrentUser(connection,
                                           this.persistentStorageVersion);
    }

    /**
     * Validates the database.
     * 
     * @throws PersistentStorageException
     *             If the database is invalid.
     */
    protected void validate()
            throws PersistentStorageException {
        this.dbHandler.validate(connection, this.persistentStorageVersion);
    }

    /**
     * Initializes the database on the current connection.
     * 
     * @throws PersistentStorageException
     *             If database initailization fails.
     */
    protected void initializeDatabase()
            throws PersistentStorageException {
        this.dbHandler.initializeDatabase(connection);
        try {
            // Records the required version as the database version in the same transaction as the
            // initialization, so both are committed together.
            PersistentStorageVersion.setDatabaseVersion(connection,
                                                        this.dbHandler.getDBType(),
                                                        getRequiredVersion(),
                                                        this.dbHandler.getDefaultSchema(connection));
            connection.commit();
            refreshDatabaseState();
        } catch (Exception pE) {
            try {
                connection.rollback();
            } catch (Exception pE2) {
                LOGGER.error("Failed to roll back changes.", pE2);
            }
            String _message = 
              resourceBundle.getString("DatabaseInitializationFailedMessage");
            LOGGER.error(_message, pE);
            throw new PersistentStorageException(
                   PersistentStorageErrorType.DATABASE_INITIALIZATION_FAILED,
                                            _message, pE);
        }
    }

    /**
     * Upgrades the database.
     * 
     * @throws PersistentStorageException
     *             If upgrad fails.
     */
    protected void upgrade(final IProgressMeter pProgressMeter)
            throws PersistentStorageException {
        IUpgradeEnvironment _environment = createUpgradeEnvironment();
        if (_environment == null) {
            LOGGER.error("Failed to create proper upgrade environment.");
            throw new PersistentStorageException(
                   PersistentStorageErrorType.DATABASE_UPGRADE_FAILED,
                   "Failed to create proper upgrade environment.");
        }
        UpgradeProcessor.upgrade(_environment, pProgressMeter);
        // Rereads the version after the upgrade, because the upgrade only counts as successful if
        // the stored version now equals the required one.
        refreshDatabaseState();
        if (this.persistentStorageState != 
              PersistentStorageState.VERSION_CURRENT) {
            LOGGER
                .error(
                    "Persistent storage state is not current after upgrade.");
            throw new PersistentStorageException(
                   PersistentStorageErrorType.DATABASE_UPGRADE_FAILED,
                   "Persistent storage state is not current after upgrade.");
        }
    }

    /**
     * 
     * Clears the current database.
     * 
     * @param pIgnoreSQLExceptions
     *            Whether or not to ignore important SQL exceptions.
     * @throws PersistentStorageException
     *             If the database is not successfully cleared.
     */
    protected void clearDatabase(final boolean pIgnoreSQLExceptions)
            throws PersistentStorageException {
        // The handler clears the data first; the version record is cleared afterwards so the state
        // becomes UNINITIALIZED.
        this.dbHandler.clearDatabase(this.connection, pIgnoreSQLExceptions);
        try {
            try {
                PersistentStorageVersion.clearDatabaseVersion(
                        this.connection, this.dbHandler.getDefaultSchema(connection));
            } catch (SQLException pSQLE) {
                // When exceptions are ignored, a failure to clear the version still continues to
                // commit and refresh.
                if (!pIgnoreSQLExceptions) {
                    throw pSQLE;
                }
            }
            this.connection.commit();
            refreshDatabaseState();
        } catch (SQLException pSQLE) {
            try {
                connection.rollback();
            } catch (Exception pE) {
                LOGGER.error("Failed to roll back changes.", pE);
            }
            String _message = 
                resourceBundle.getString("DatabaseDropFailedMessage");
            LOGGER.error(_message, pSQLE);
            throw new PersistentStorageException(
                   PersistentStorageErrorType.DATABASE_DROP_FAILED, 
                                        _message,
                                        pSQLE);
        }
    }

    /**
     * Loads the parameters from a file.
     * 
     * @param pPropertiesFile
     *            The file to read the parameters from.
     * @return The parameters in the file
     */
    private static IPersistentStorageProperties loadParameters(
            final File pPropertiesFile) {
        Validate.notNull(pPropertiesFile,
            "Parameter pParemetersFile cannot be null");
        // A file that is missing or unreadable is logged and gives null, the same result as one
        // that cannot be parsed.
        if (pPropertiesFile.exists() && pPropertiesFile.canRead()) {
            try {
                return PersistentStoragePropertiesFactory.getParameters(pPropertiesFile);
            } catch (PropertyException pPE) {
                LOGGER 
                    .error(MessageFormat
                      .format(resourceBundle
                      .getString("FailedToProcessJDBCPropertiesErrorMessage"), 
                      pPropertiesFile.getAbsolutePath()));
                return null;
            }
        } else {
            LOGGER 
              .error(MessageFormat
                   .format(resourceBundle
                    .getString("FailedToReadJDBCPropertiesErrorMessage"), 
                            pPropertiesFile.getAbsolutePath()));
            return null;
        }
    }

    /**
     * Refreshes the current database state.
     * 
     * @throws PersistentStorageException
     *             If there is an unrecoverable error loading the database
     *             state.
     */
    private void refreshDatabaseState()
            throws PersistentStorageException {
        try {
            this.persistentStorageVersion = 
                 PersistentStorageVersion.getDatabaseVersion(this.connection,
                                   this.dbHandler.getDefaultSchema(connection));
            // An uninitialized version record means the schema has not been set up, whatever the
            // numeric value.
            if (this.persistentStorageVersion.isInitialized()) {
                int _result = 
                    this.persistentStorageVersion
                        .compareTo(getRequiredVersion());
                if (_result < 0) {
                    this.persistentStorageState = 
                        PersistentStorageState.VERSION_OLDER;
                } else if (_result > 0) {
                    this.persistentStorageState = 
                        PersistentStorageState.VERSION_NEWER;
                } else {
                    this.persistentStorageState = 
                        PersistentStorageState.VERSION_CURRENT;
                }
            } else {
                this.persistentStorageState = 
                     PersistentStorageState.UNINITIALIZED;
            }
        } catch (SQLException pSQLE) {
            LOGGER.error("Failed to load database version information.",
                    pSQLE);
            this.persistentStorageState = PersistentStorageState.ERROR;
        }
    }

    /**
     * Generates and returns the appropriate upgrad environment that
     * references the current environment.
     * 
     * @return The upgrade environment.
     */
    private IUpgradeEnvironment createUpgradeEnvironment() {
        DefaultUpgradeEnvironment _environment = 
            new DefaultUpgradeEnvironment(
                                      this.connection, 
                                      this.dbHandler,
                                      getCurrentVersion(), 
                                      getRequiredVersion(),
                                      getInstallationDirectory(), 
                                      getTempDirectory(),
                                      getWebappsDirectory(),
                                      getBackupDirectory());
        LOGGER.debug("Upgrade environment: " + _environment);
        return _environment;
    }

    /**
     * Gets the installer directory contextually.
     * 
     * @return The installer directory contextually.
     */
    private File getInstallerDirectory() {
        String _tempString = 
           System.getProperty("me.installer.dir");
        // An empty property value is treated as unset and falls back to the current working
        // directory; the same rule holds for the backup and installation directories.
        if ( (_tempString != null) && !_tempString.isEmpty()) {
            return new File(_tempString);
        } else {
            return IOUtils.getCurrentWorkingDirectory();
        }
    }

    /**
     * Gets the installation directory contextually.
     * 
     * @return The installation directory contextually.
     */
    private File getInstallationDirectory() {
        String _tempString = 
            System.getProperty("me.installation.dir");
        if ( (_tempString != null) && !_tempString.isEmpty()) {
            return new File(_tempString);
        } else {
            return IOUtils.getCurrentWorkingDirectory();
        }
    }

    /**
     * Gets the backup directory contextually.
     * 
     * @return The backup directory contextually.
     */
    private File getBackupDirectory() {
        String _tempString = 
           System.getProperty("me.backup.dir");
        if ( (_tempString != null) && !_tempString.isEmpty()) {
            return new File(_tempString);
        } else {
            return IOUtils.getCurrentWorkingDirectory();
        }
    }

    /**
     * Gets the temporary directory contextually.
     * 
     * @return The temporary directory contextually.
     */
    private File getTempDirectory() {
        // The temp directory sits under the installer directory, while the webapps directory sits
        // under the installation directory; the two can differ.
        return new File(getInstallerDirectory(),
                PersistentStorageManager.RELATIVE_MAILEXPRESS_TEMP_DIR);
    }

    /**
     * Gets the webapps directory contextually.
     * 
     * @return The webapps directory contextually.
     */
    private File getWebappsDirectory() {
        return new File(getInstallationDirectory(),
           PersistentStorageManager.RELATIVE_MAILEXPRESS_WEBAPP_DIR);
    }
}
