/*
 * Runs one database maintenance action from the command line: it parses options with Commons CLI,
 * builds a database handler from a properties file or from separate options, and drives
 * PersistentStorageManager to check, initialize or upgrade, drop, write or display settings, test
 * a connection, create a database and user, or validate. main builds an instance and calls
 * process, which wraps subprocess and turns every exception into a PersistentStorageErrorType
 * whose ordinal becomes the exit code. subprocess runs in a fixed order: console logging, parsing,
 * action lookup, the help check, logging, UI and error-file setup, then dispatch through
 * handleAction. The static fields displayUI and errorFilename are set during that setup and read
 * later by handleUpgrade and writeLastError, while currentAction and helpOptionSpecified decide
 * what handleException prints.
 */
package com.seltavio.mailexpress.server.persistence;

import com.seltavio.common.gui.GUIUtils;
import com.seltavio.common.progress.IProgressMeter;
import com.seltavio.common.progress.NoOpProgressMeter;
import com.seltavio.common.progress.ProgressMeterJDialog;
import com.seltavio.mailexpress.server.persistence.handler.DBHandlerFactory;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;
import com.seltavio.mailexpress.server.persistence.properties.PersistentStoragePropertiesFactory;
import com.seltavio.mailexpress.server.persistence.properties.exception.InvalidPropertyException;
import com.seltavio.mailexpress.server.persistence.properties.exception.MissingPropertyException;
import com.seltavio.mailexpress.server.persistence.properties.exception.PropertyException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Final, with a protected constructor, so instances come only from main or from code in the same
 * package.
 */
public final class PersistentStorageManagerCmd {

    ///////////////////////////////////////////////////////////////////////////
    // Enums
    ///////////////////////////////////////////////////////////////////////////

    public static enum Action {
        /**
         * Each constant name is the exact text expected after the action option, because
         * resolveAction and resolveDBHandlerFromArguments use Action.valueOf, which is
         * case-sensitive. Declaration order also sets the order of the names listed in the action
         * option's usage text built by buildOptions.
         */
        CREATE_DATABASE_AND_USER,
        /**
         * Handled by handleActionCheck, which only asks the manager whether the stored schema is
         * valid.
         */
        CHECK,
        /**
         * Handled by handleActionInit, which initializes, upgrades or leaves the schema alone
         * depending on the state it reads.
         */
        INIT,
        DROP,
        /**
         * Handled by handleActionProps, which writes the resolved parameters to the properties
         * file instead of connecting.
         */
        PROPS,
        /**
         * Handled by handleActionDisplay, which always reads the properties file, whatever the
         * use-properties option says.
         */
        DISPLAY,
        CONNECT,
        /**
         * Together with CREATE_DATABASE_AND_USER, this action keeps the database name out of the
         * connection properties built from arguments.
         */
        VALIDATE_DATABASE,
        VALIDATE_DATABASE_USER,
        VALIDATE;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Class Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final Logger LOGGER = Logger.getLogger(PersistentStorageManagerCmd.class);
    /**
     * Base name of the bundle that supplies every option name, option description, message text
     * and the usage texts "Usage_General" and "Usage_" followed by an action name, which
     * displayUsage reads.
     */
    private static final String RESOURCE_BUNDLE =
                "com.seltavio.mailexpress.server.persistence.PersistentStorageManagerCmd";

    ///////////////////////////////////////////////////////////////////////////
    // Member Variables
    ///////////////////////////////////////////////////////////////////////////

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

    /**
     * Keeps the console appender from being added twice when process runs more than once in one
     * JVM; without it each run would add another ConsoleAppender and every message would print
     * once more.
     */
    private static boolean consoleLoggingInitialized = false;
    /**
     * Set by the first log file set up; a different log file named in a later run of the same JVM
     * is ignored.
     */
    private static boolean fileLoggingInitialized = false;

    /**
     * Assigned only when the error-file option is present and never cleared, so a value from an
     * earlier run stays in force. Null means writeLastError writes nothing.
     */
    private static String errorFilename = null;
    /**
     * Recomputed on every subprocess run once the options are parsed; read by handleUpgrade to
     * choose between a progress dialog and a no-op meter.
     */
    private static boolean displayUI = false;

    /**
     * Name given to the rolling file appender that initializeLogging attaches to the root logger.
     */
    private static final String APPENDER_NAME = "psm-file-appender";
    /**
     * Console output carries the message text only, with no time or level.
     */
    private static final String CONSOLE_LAYOUT_PATTERN = "%m%n";
    /**
     * File lines start with an ISO 8601 timestamp and the level padded to five characters, so
     * "INFO" becomes "INFO " and columns line up.
     */
    private static final String FILE_LAYOUT_PATTERN = "%d{ISO8601} %-5p %m%n";
    /**
     * With MaxFileSize, the log rolls once it reaches 10MB and keeps up to 10 old files, so at
     * most 11 files exist at once.
     */
    private static final int DEFAULT_MAX_BACKUP_INDEX = 10;
    private static final String DEFAULT_MAX_FILE_SIZE = "10MB";

    // Default initial connection timeout used when none is specified.
    private static final long DEFAULT_CONNECTION_TIMEOUT = 180L;

    /**
     * Dedicated monitor object guarding the lazy creation of hiddenFrame.
     */
    private static final Object HIDDEN_FRAME_LOCK = new Object();
    /**
     * Created at most once by getHiddenFrame and then reused as the owner of every dialog.
     */
    private static JFrame hiddenFrame = null;

    ///////////////////////////////////////////////////////////////////////////
    // Instance Variables
    ///////////////////////////////////////////////////////////////////////////

    // The currently executing command.
    private Action currentAction = null;

    // Flag to indicate that the help options has been specified by the user.
    private boolean helpOptionSpecified = false;

    ///////////////////////////////////////////////////////////////////////////
    // Mapping for properties and corresponding option
    ///////////////////////////////////////////////////////////////////////////

    private static final String HELP_OPTION = resourceBundle.getString("HelpOption");
    /**
     * The option names come from the bundle, so the flag text users type is defined there; each
     * name must be distinct, since Options keys its entries by name and a repeat would replace the
     * earlier option.
     */
    private static final String VERBOSE_OPTION = resourceBundle.getString("VerboseOption");
    private static final String LOGFILE_OPTION = resourceBundle.getString("LogFileOption");
    private static final String UI_OPTION = resourceBundle.getString("UIOption");
    private static final String ERRORFILE_OPTION = resourceBundle.getString("ErrorFileOption");
    private static final String USEPROPS_OPTION = resourceBundle.getString("UsePropsOption");
    private static final String USERNAME_OPTION = resourceBundle.getString("UsernameOption");
    private static final String PASSWORD_OPTION = resourceBundle.getString("PasswordOption");
    private static final String URL_OPTION = resourceBundle.getString("UrlOption");
    private static final String TYPE_OPTION = resourceBundle.getString("TypeOption");
    private static final String ACTION_OPTION = resourceBundle.getString("ActionOption");
    private static final String CONNECTION_TIMEOUT_OPTION = resourceBundle.getString("ConnectionTimeoutOption");
    private static final String SERVER_NAME_OPTION = resourceBundle.getString("ServerNameOption");
    private static final String PORT_OPTION = resourceBundle.getString("PortOption");
    private static final String INSTANCE_NAME_OPTION = resourceBundle.getString("InstanceNameOption");
    private static final String DATABASE_NAME_OPTION = resourceBundle.getString("DatabaseNameOption");
    private static final String APPLICATION_NAME_OPTION = resourceBundle.getString("ApplicationNameOption");
    private static final String AUTHENTICATION_TYPE_OPTION = resourceBundle.getString("AuthenticationTypeOption");
    private static final String PROPERTIES_FILE_OPTION = resourceBundle.getString("PropertiesFileOption");

    /**
     * The three new-user options are read only by handleActionCreateDatabaseAndUser.
     */
    private static final String NEW_USER_NAME_OPTION = resourceBundle.getString("NewUserNameOption");
    private static final String NEW_USER_PASSWORD_OPTION = resourceBundle.getString("NewUserPasswordOption");
    private static final String NEW_USER_AUTHENTICATION_TYPE_OPTION = resourceBundle.getString(
            "NewUserAuthenticationTypeOption");

    // Options file.
    static final String OPTIONS_FILE_OPTION = resourceBundle.getString("OptionsFileOption");

    /**
     * Maps a property key, as reported by PropertyException.getProperty, back to the option that
     * supplies it, so errors from argument parsing name the flag the user typed. Keys without an
     * entry, such as jpa.dialect or jdbc.driverClassName, which come from the handler, fall back
     * to "<Unhandled>" in resolveOptionForProperty.
     */
    private static final Map<String, String> PROPERTY_TO_OPTION_MAP = new HashMap<String, String>();
    static {
        // For example, a MissingPropertyException for "jdbc.url" is reported as a missing
        // URL_OPTION.
        PROPERTY_TO_OPTION_MAP.put("jdbc.url", URL_OPTION);
        PROPERTY_TO_OPTION_MAP.put("jdbc.username", USERNAME_OPTION);
        PROPERTY_TO_OPTION_MAP.put("jdbc.password", PASSWORD_OPTION);
        PROPERTY_TO_OPTION_MAP.put("jdbc.initialConnectionTimeout", CONNECTION_TIMEOUT_OPTION);
        PROPERTY_TO_OPTION_MAP.put("jdbc.serverName", SERVER_NAME_OPTION);
        PROPERTY_TO_OPTION_MAP.put("jdbc.port", PORT_OPTION);
        PROPERTY_TO_OPTION_MAP.put("jdbc.instanceName", INSTANCE_NAME_OPTION);
        PROPERTY_TO_OPTION_MAP.put("jdbc.databaseName", DATABASE_NAME_OPTION);
        PROPERTY_TO_OPTION_MAP.put("jdbc.authenticationType", AUTHENTICATION_TYPE_OPTION);
        PROPERTY_TO_OPTION_MAP.put("jdbc.applicationName", APPLICATION_NAME_OPTION);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////

    protected PersistentStorageManagerCmd() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Class Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Main entry point.
     *
     * @param pArgs The command line arguments.
     */
    public static void main(final String[] pArgs) {
        // process catches every Throwable, so control always reaches System.exit below.
        PersistentStorageManagerCmd _cmd = new PersistentStorageManagerCmd();
        PersistentStorageErrorType _result = _cmd.process(pArgs);
        LOGGER.info("Exiting with exit code: " + _result + "(" + _result.ordinal() + ")");
        // The exit code is the ordinal of the error type, so reordering the
        // PersistentStorageErrorType constants changes the codes that calling scripts see.
        System.exit(_result.ordinal());
    }

    /**
     * Lazily create the hidden frame used as the parent for dialogs.
     *
     * @return The hidden frame for the application.
     */
    public static JFrame getHiddenFrame() {
        // Synchronizing on the lock makes concurrent callers share a single frame instead of each
        // creating one.
        synchronized (HIDDEN_FRAME_LOCK) {
            if (hiddenFrame == null) {
                hiddenFrame = new JFrame();
                // The logo is looked up through ProgressMeterJDialog's class loader and set as the
                // frame icon, so dialogs owned by the frame show it too.
                ImageIcon _imageIcon = new ImageIcon(ProgressMeterJDialog.class.getClassLoader()
                        .getResource("com/seltavio/mailexpress/server/persistence/MailExpressLogo.gif"));
                hiddenFrame.setIconImage(_imageIcon.getImage());
            }
            // The frame is never made visible here; it serves only as a parent for dialogs.
            return hiddenFrame;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Protected Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * The 'high' level entry point for processing the command line.
     *
     * @param pArgs Command line arguments.
     *
     * @return SUCCESS if successful, otherwise the error type of the failure.
     */
    protected PersistentStorageErrorType process(final String[] pArgs) {
        // Returns SUCCESS only when subprocess finishes without throwing; every failure is
        // reported through handleException before its type is returned.
        try {
            subprocess(pArgs);
            return PersistentStorageErrorType.SUCCESS;
        } catch (final PersistentStorageException pPSE) {
            // Reports the failure (log, optional error file, and usage for argument errors) before
            // the type goes back to main as the exit code.
            handleException(pPSE);
            return pPSE.getPersistentStorageErrorType();
        } catch (final Throwable pE) {
            // Any other throwable, including runtime failures from libraries, is wrapped as
            // GENERAL_ERROR with the original as cause, so handleException appends the cause's
            // message.
            handleException(new PersistentStorageException(PersistentStorageErrorType.GENERAL_ERROR,
                    resourceBundle.getString("UnhandledExceptionErrorMessage"), pE));
            return PersistentStorageErrorType.GENERAL_ERROR;
        }
    }

    /**
     * Parse the command line, configure logging and run the requested action.
     *
     * @param pArgs Command line arguments.
     * @throws PersistentStorageException When operation fails.
     */
    protected void subprocess(final String[] pArgs) throws PersistentStorageException {
        // Console logging comes first so that parse and argument errors are already visible on the
        // console.
        initializeConsoleLog();

        // Build options.
        Options _options = buildOptions();

        // Parse command-line arguments.
        CommandLineParser _commandLineParser = new GnuParser();
        CommandLine _commandLine = null;
        try {
            // With stopAtNonOption set to true, the parser stops at the first token that is not a
            // defined option and keeps it and everything after it as plain arguments, rather than
            // raising a ParseException for it.
            _commandLine = _commandLineParser.parse(_options, pArgs, true);
        } catch (final ParseException pPE) {
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    MessageFormat.format(resourceBundle.getString("CommandLineParseErrorMessage"),
                            pPE.getMessage()), pPE);
        }

        // Later lookups go through this wrapper, except the empty and help checks just below,
        // which read the parsed command line itself.
        PersistentStorageManagerCmdOptions _cmdOptions = new PersistentStorageManagerCmdOptions(_commandLine);
        // The action is resolved before the help check so that displayUsage can show
        // action-specific usage even when help is asked for; an unknown action name throws here,
        // before help is considered.
        currentAction = resolveAction(_cmdOptions);

        // No options at all, or the help option, ends the run as INVALID_COMMAND_LINE_ARGUMENTS,
        // which makes handleException print the usage text.
        if (_commandLine.getOptions().length == 0 || _commandLine.hasOption(HELP_OPTION)) {
            // Recording help here tells handleException to show only the usage text, with no error
            // message and no error file write.
            helpOptionSpecified = _commandLine.hasOption(HELP_OPTION);
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    resourceBundle.getString("NoArgumentsErrorMessage"));
        }

        // The verbose option raises the root level from the INFO set in initializeConsoleLog to
        // ALL, which affects both console and file output.
        if (_cmdOptions.hasOption(VERBOSE_OPTION)) {
            // Enable all log levels.
            Logger _rootLogger = Logger.getRootLogger();
            _rootLogger.setLevel(Level.ALL);
        }

        // The log file is attached only at this point, so messages from parsing and the help check
        // above reach the console alone.
        if (_cmdOptions.hasOption(LOGFILE_OPTION)) {
            initializeLogging(_cmdOptions.getOptionValue(LOGFILE_OPTION));
        }

        // Setting the default look and feel before any dialog exists lets the upgrade progress
        // dialog use it.
        if (_cmdOptions.hasOption(UI_OPTION)) {
            displayUI = true;
            GUIUtils.setDefaultLookAndFeel();
        } else {
            displayUI = false;
        }

        // The error file must be known before checkRequiredOption and dispatch, so their failures
        // can be written to it.
        if (_cmdOptions.hasOption(ERRORFILE_OPTION)) {
            errorFilename = _cmdOptions.getOptionValue(ERRORFILE_OPTION);
        }

        // Checked after the logging and error-file setup so a missing action is still logged and
        // written to the error file. It also keeps handleAction from receiving the null that
        // resolveAction returns when the action is absent.
        checkRequiredOption(_cmdOptions, ACTION_OPTION);

        handleAction(currentAction, _cmdOptions);
    }

    /**
     * Resolve action from the action option.
     *
     * @param pOptions The user supplied command-line options.
     * @return The resolved action, or null if no action was specified.
     * @throws PersistentStorageException If operation fails. 
     */
    private Action resolveAction(final PersistentStorageManagerCmdOptions pOptions) throws PersistentStorageException {
        // Returns null rather than throwing when the action is absent, because the help and
        // empty-line checks in subprocess must still run.
        String _actionValue = pOptions.getOptionValue(ACTION_OPTION);
        if (_actionValue == null) {
            return null;
        }
        try {
            // valueOf is case-sensitive, so "check" fails while "CHECK" resolves; an unknown name
            // becomes INVALID_COMMAND_LINE_ARGUMENTS naming the value given.
            return Action.valueOf(pOptions.getOptionValue(ACTION_OPTION));
        } catch (Exception pE) {
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    MessageFormat.format(resourceBundle.getString("InvalidActionErrorMessage"), pOptions.getOptionValue(ACTION_OPTION)), pE);
        }
    }

    /**
     * Resolve the option associated with the specified property.
     *
     * @param pProperty The property.
     * @return The option associated with the specified property.
     */
    private String resolveOptionForProperty(final String pProperty) {
        // Returns the mapped option name, or the "<Unhandled>" marker when the property has no
        // entry, so a message can always be built.
        String _option = PROPERTY_TO_OPTION_MAP.get(pProperty);
        if (_option == null) {
            _option = "<Unhandled>";
            // An unmapped property means PROPERTY_TO_OPTION_MAP lacks an entry for a key the
            // properties factory checks, so it is logged as an error.
            LOGGER.error("Missing property to option mapping for property: " + pProperty);
        }
        return _option;
    }

    /**
     * Handle a PropertyException that was thrown while attempting to load properties specified
     * through the command line.
     *
     * @param pPropertyException The exception to handle.
     * @throws PersistentStorageException When handling complete.
     */
    private void handleArgumentPropertyException(final PropertyException pPropertyException)
            throws PersistentStorageException {
        // Always throws; the caller's following return statement is never reached.
        String _option = resolveOptionForProperty(pPropertyException.getProperty());
        // The stack trace is logged here because the exceptions thrown below do not carry the
        // PropertyException as their cause.
        LOGGER.error("Original stacktrace...", pPropertyException);

        // The three branches differ only in message: missing names the option, invalid names the
        // option plus the factory's own message, and any other subtype uses a generic text.
        if (pPropertyException instanceof MissingPropertyException) {
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    MessageFormat.format(resourceBundle.getString("MissingRequiredOptionErrorMessage"), _option));
        } else if (pPropertyException instanceof InvalidPropertyException) {
            String _message = pPropertyException.getMessage();
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    MessageFormat.format(resourceBundle.getString("InvalidOptionErrorMessage"), _option, _message));
        } else {
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    MessageFormat.format(resourceBundle.getString("GenericInvalidOptionErrorMessage"), _option));
        }
    }

    /**
     * Handle a PropertyException that was thrown while attempting to load the persistent storage parameters
     * from the user supplied file.
     *
     * @param pPropertyException The exception to handle.
     * @throws PersistentStorageException When handling complete.
     */
    private void handlePropertyFilePropertyException(final PropertyException pPropertyException)
            throws PersistentStorageException {

        // Mirrors handleArgumentPropertyException, but names the property key instead of an
        // option, since here the values came from a file the user edits.
        if (pPropertyException instanceof MissingPropertyException) {
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    MessageFormat.format(resourceBundle.getString("MissingRequiredPropertyErrorMessage"),
                            pPropertyException.getProperty()));
        } else if (pPropertyException instanceof InvalidPropertyException) {
            String _message = pPropertyException.getMessage();
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    MessageFormat.format(resourceBundle.getString("InvalidPropertyErrorMessage"),
                            pPropertyException.getProperty(), _message));
        } else {
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    MessageFormat.format(resourceBundle.getString("GenericInvalidPropertyErrorMessage"),
                            pPropertyException.getProperty()));
        }
    }

    /**
     * Resolve the parameters file given the specified command-line options.
     *
     * @param pOptions The user supplied command-line options.
     * @return The parameters file defined by the command-line options.
     */
    private File resolveParametersFile(final PersistentStorageManagerCmdOptions pOptions) {
        // The same path is read for the use-properties option and DISPLAY, and written by PROPS.
        File _parametersFile = null;

        // Without the properties-file option, the relative default path below is resolved against
        // the process's working directory.
        if (pOptions.hasOption(PROPERTIES_FILE_OPTION)) {
            // User specified the path to a file containing properties.
            _parametersFile = new File(pOptions.getOptionValue(PROPERTIES_FILE_OPTION));
        } else {
            // Default to the jdbc.properties for MailExpress.
            _parametersFile = new File("webapps/ROOT/WEB-INF/classes/jdbc.properties");
        }

        return _parametersFile;
    }

    /**
     * Resolve the DBHandler from the properties file.
     *
     * @param pOptions The user supplied command-line options.
     * @return The resolved DBHandler based on the command-line options.
     * @throws PersistentStorageException If fails.
     */
    private IDBHandler resolveDBHandlerFromProperties(final PersistentStorageManagerCmdOptions pOptions)
            throws PersistentStorageException {
        // The file is loaded even when it does not exist; reporting a missing or unreadable file
        // is left to PersistentStoragePropertiesFactory.getParameters.
        File _parametersFile = resolveParametersFile(pOptions);

        IPersistentStorageProperties _parameters = null;

        try {
            // A PropertyException from the file becomes INVALID_COMMAND_LINE_ARGUMENTS naming the
            // bad property key.
            _parameters = PersistentStoragePropertiesFactory.getParameters(_parametersFile);
        } catch (final PropertyException pPE) {
            handlePropertyFilePropertyException(pPE);
            return null;
        }
        // A factory that returns null without throwing is reported as GENERAL_ERROR rather than as
        // an argument problem.
        if (_parameters == null) {
            throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_ERROR, "Failed to resolve parameters.");
        }

        // Here the database type comes from the loaded parameters; the type option is not
        // consulted on this path.
        IDBHandler _dbHandler = DBHandlerFactory.getDBHandler(_parameters);
        // Rejects a null handler with GENERAL_ERROR, so callers always receive a usable handler.
        checkDBHandler(_dbHandler);

        return _dbHandler;
    }

    /**
     * Resolve the DBHandler from the command-line arguments.
     *
     * @param pOptions The user supplied command-line options.
     * @return The resolved DBHandler based on the command-line options.
     * @throws PersistentStorageException If fails.
     */
    private IDBHandler resolveDBHandlerFromArguments(final PersistentStorageManagerCmdOptions pOptions)
            throws PersistentStorageException {

        DBTypeEnum _type = null;

        // Without the type option the handler defaults to SQLSERVER, so that type needs no flag.
        if (pOptions.hasOption(TYPE_OPTION)) {
            try {
                // valueOf is case-sensitive; the accepted names are the DBTypeEnum constants that
                // buildOptions lists in the type option's usage text.
                _type = DBTypeEnum.valueOf(pOptions.getOptionValue(TYPE_OPTION));
            } catch (Exception pE) {
                throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                        MessageFormat.format(resourceBundle.getString("InvalidTypeErrorMessage"),
                                pOptions.getOptionValue(TYPE_OPTION)), pE);
            }
        } else {
            LOGGER.debug("Database type was not specified, defaulting to SQLSERVER.");
            _type = DBTypeEnum.SQLSERVER;
        }

        Action _action = null;

        try {
            // The action is parsed again from pOptions rather than taken from currentAction, so
            // this method depends only on the options it is given.
            _action = Action.valueOf(pOptions.getOptionValue(ACTION_OPTION));
        } catch (Exception pE) {
            // Action stays null when missing or invalid.
        }

        // The handler is created from the type alone; its parameters are attached at the end, once
        // the properties are built.
        final IDBHandler _dbHandler = DBHandlerFactory.getDBHandler(_type);

        // Assume default properties, then overlay those specified on the command line.
        Properties _properties = new Properties();

        // Provide dialect and driver from the handler.
        putNonNullProperty(_properties, "jpa.dialect", _dbHandler.getDialect());
        // Dialect and driver class always come from the handler, never from the command line.
        putNonNullProperty(_properties, "jdbc.driverClassName", _dbHandler.getDriver());

        // Now get all defined properties from the command line.
        putNonNullProperty(_properties, "jdbc.url",
                pOptions.getOptionValue(URL_OPTION));
        // Options that were not given are left out, so a required key such as jdbc.url can be
        // reported missing by the factory and mapped back to its option.
        putNonNullProperty(_properties, "jdbc.username",
                pOptions.getOptionValue(USERNAME_OPTION));
        putNonNullProperty(_properties, "jdbc.password",
                pOptions.getOptionValue(PASSWORD_OPTION));

        // An absent timeout option gives the default of 180, stored as the string "180"; a given
        // value is passed on as typed and validated by the factory, not here.
        if (pOptions.getOptionValue(CONNECTION_TIMEOUT_OPTION) == null) {
            putNonNullProperty(_properties, "jdbc.initialConnectionTimeout",
                    String.valueOf(DEFAULT_CONNECTION_TIMEOUT));
        } else {
            putNonNullProperty(_properties, "jdbc.initialConnectionTimeout",
                    pOptions.getOptionValue(CONNECTION_TIMEOUT_OPTION));
        }
        // Server name, port and instance name are copied only when present; which of them, if any,
        // a database type needs is decided by the factory.
        putNonNullProperty(_properties, "jdbc.serverName",
                pOptions.getOptionValue(SERVER_NAME_OPTION));
        putNonNullProperty(_properties, "jdbc.port",
                pOptions.getOptionValue(PORT_OPTION));
        putNonNullProperty(_properties, "jdbc.instanceName",
                pOptions.getOptionValue(INSTANCE_NAME_OPTION));

        // For CREATE_DATABASE_AND_USER and VALIDATE_DATABASE, jdbc.databaseName stays unset even
        // when the database-name option is given, so the connection is made without naming a
        // database.
        if (Action.CREATE_DATABASE_AND_USER.equals(_action) || Action.VALIDATE_DATABASE.equals(_action)) {
            // The database name is left out of the connection properties for these actions.
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("For action[%s] we don't connect to the database, so exclude the name[%s] from the connection properties.", _action, pOptions.getOptionValue(DATABASE_NAME_OPTION)));
            }
            putNonNullProperty(_properties, "jdbc.databaseName",
                    pOptions.getOptionValue(DATABASE_NAME_OPTION));
        }
        // The authentication type is passed on as text; its value is checked by the properties
        // factory.
        putNonNullProperty(_properties, "jdbc.authenticationType",
                pOptions.getOptionValue(AUTHENTICATION_TYPE_OPTION));

        String _applicationName = pOptions.getOptionValue(APPLICATION_NAME_OPTION);
        // A missing or empty application name becomes "Mail Express Server", so
        // jdbc.applicationName is always set.
        if (_applicationName == null || _applicationName.length() <= 0) {
            _applicationName = "Mail Express Server";
        }
        putNonNullProperty(_properties, "jdbc.applicationName", _applicationName);

        IPersistentStorageProperties _parameters = null;
        try {
            // The factory builds and checks the parameters, which are then attached to the handler
            // so the later manager and toFile calls can use them.
            _parameters = PersistentStoragePropertiesFactory.getParameters(_properties);
            _dbHandler.setPersistentStorageParameters(_parameters);
            return _dbHandler;
        } catch (PropertyException pPE) {
            // A PropertyException is turned into a message naming the option;
            // handleArgumentPropertyException always throws, so this return only satisfies the
            // compiler.
            handleArgumentPropertyException(pPE);
            return null;
        } catch (Exception pE) {
            // Any other failure, from the factory or from setPersistentStorageParameters, becomes
            // a generic parameter-initialization argument error with the cause kept.
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    resourceBundle.getString("ParameterInitializationErrorMessage"), pE);
        }
    }

    /**
     * Resolve the DBHandler based on the options specified either on the command line or in the properties file,
     * depending on the use-properties option.
     *
     * @param pOptions The user supplied command-line options.
     * @return The resolved DBHandler based on the command-line options.
     * @throws PersistentStorageException If fails.
     */
    private IDBHandler resolveDBHandler(final PersistentStorageManagerCmdOptions pOptions)
            throws PersistentStorageException {
        // With the use-properties option every connection setting comes from the file and
        // connection options are ignored; without it, the file is not read at all.
        IDBHandler _handler = pOptions.hasOption(USEPROPS_OPTION) ? resolveDBHandlerFromProperties(pOptions)
                : resolveDBHandlerFromArguments(pOptions);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("hasUserPropsOption?[%s] | resolveDBHandler => %s"
                    , pOptions.hasOption(USEPROPS_OPTION)
                    , _handler));
        }
        return _handler;
    }

    /**
     * Initialize console logging.
     */
    private void initializeConsoleLog() {
        // The static flag makes this a no-op after the first call in the JVM.
        if (consoleLoggingInitialized) {
            return;
        }
        consoleLoggingInitialized = true;

        // Configure default log.
        Logger _rootLogger = Logger.getRootLogger();
        // INFO is the default threshold; the verbose option later lowers it to ALL.
        _rootLogger.setLevel(Level.INFO);
        // The appender is added to whatever appenders the root logger already has, so any other
        // configured output keeps working.
        _rootLogger.addAppender(new ConsoleAppender(new PatternLayout(CONSOLE_LAYOUT_PATTERN)));
    }

    /**
     * Initialize logging to the specified log file. Does nothing if no file is given.
     *
     * @param pLogFile The log file to write to.
     */
    private void initializeLogging(final String pLogFile) {
        // subprocess calls this only when the log-file option is present, and the null check also
        // guards other callers.
        if (pLogFile == null) {
            return;
        }

        // The first file configured wins for the rest of the JVM's life; later calls are ignored.
        if (fileLoggingInitialized) {
            return;
        }
        fileLoggingInitialized = true;

        // Define rolling file logger.
        Logger _rootLogger = Logger.getRootLogger();
        RollingFileAppender _appender = new RollingFileAppender();
        _appender.setName(APPENDER_NAME);
        _appender.setLayout(new PatternLayout(FILE_LAYOUT_PATTERN));
        // The appender threshold lets everything through, so the root logger's level alone decides
        // what reaches the file.
        _appender.setThreshold(Level.ALL);
        _appender.setAppend(true);
        // Unbuffered writing puts each record in the file at once, so none are left in a buffer
        // when main calls System.exit.
        _appender.setBufferedIO(false);
        _appender.setFile(pLogFile);
        _appender.setMaxBackupIndex(DEFAULT_MAX_BACKUP_INDEX);
        _appender.setMaxFileSize(DEFAULT_MAX_FILE_SIZE);
        // activateOptions opens the file with the settings above, so it must come after all the
        // setters and before the appender is added.
        _appender.activateOptions();

        _rootLogger.addAppender(_appender);
    }

    /**
     * @return Command Line Options.
     */
    private Options buildOptions() {
        // Builds the full option set on every call; the only options that take no argument are
        // help, verbose, UI and use-properties.
        Options _options = new Options();
        Option _option = null;

        // These four Option objects take no argument, so they act as plain flags.
        _options.addOption(new Option(HELP_OPTION, resourceBundle.getString("HelpOptionMessage")));
        _options.addOption(new Option(VERBOSE_OPTION, resourceBundle.getString("VerboseOptionMessage")));
        _options.addOption(new Option(UI_OPTION, resourceBundle.getString("UIOptionMessage")));
        _options.addOption(new Option(USEPROPS_OPTION, resourceBundle.getString("UsePropsOptionMessage")));

        // OptionBuilder keeps static state, so each withArgName, hasArg and withDescription group
        // must be followed by create, which uses that state and resets it for the next option.
        OptionBuilder.withArgName(resourceBundle.getString("LogFileOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("LogFileOptionMessage"));
        _option = OptionBuilder.create(LOGFILE_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("ErrorFileOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("ErrorFileOptionMessage"));
        _option = OptionBuilder.create(ERRORFILE_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("OptionsFileOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("OptionsFileOptionMessage"));
        _option = OptionBuilder.create(OPTIONS_FILE_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("UsernameOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("UsernameOptionMessage"));
        _option = OptionBuilder.create(USERNAME_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("PasswordOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("PasswordOptionMessage"));
        _option = OptionBuilder.create(PASSWORD_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("UrlOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("UrlOptionMessage"));
        _option = OptionBuilder.create(URL_OPTION);
        _options.addOption(_option);

        // Joins the constant names with "|" for the argument text of the type option, so the usage
        // stays in step with DBTypeEnum.
        StringBuilder _sb = new StringBuilder();
        DBTypeEnum[] _types = DBTypeEnum.values();
        for (int i = 0; i < _types.length; i++) {
            if (i > 0) {
                _sb.append("|");
            }
            _sb.append(_types[i].toString());
        }

        // The bundle text is a MessageFormat pattern whose first placeholder receives the joined
        // type names.
        OptionBuilder.withArgName(MessageFormat.format(resourceBundle.getString("TypeOptionArg"), _sb.toString()));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("TypeOptionMessage"));
        _option = OptionBuilder.create(TYPE_OPTION);
        _options.addOption(_option);

        // The builder is emptied and reused; for Action this loop yields
        // "CREATE_DATABASE_AND_USER|CHECK|INIT|..." in declaration order.
        _sb.delete(0, _sb.length());
        Action[] _actions = Action.values();
        for (int i = 0; i < _actions.length; i++) {
            if (i > 0) {
                _sb.append("|");
            }
            _sb.append(_actions[i].toString());
        }

        OptionBuilder.withArgName(MessageFormat.format(resourceBundle.getString("ActionOptionArg"), _sb.toString()));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("ActionOptionMessage"));
        _option = OptionBuilder.create(ACTION_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("ConnectionTimeoutOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("ConnectionTimeoutOptionMessage"));
        _option = OptionBuilder.create(CONNECTION_TIMEOUT_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("ServerNameOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("ServerNameOptionMessage"));
        _option = OptionBuilder.create(SERVER_NAME_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("PortOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("PortOptionMessage"));
        _option = OptionBuilder.create(PORT_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("InstanceNameOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("InstanceNameOptionMessage"));
        _option = OptionBuilder.create(INSTANCE_NAME_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("DatabaseNameOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("DatabaseNameOptionMessage"));
        _option = OptionBuilder.create(DATABASE_NAME_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("ApplicationNameOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("ApplicationNameOptionMessage"));
        _option = OptionBuilder.create(APPLICATION_NAME_OPTION);
        _options.addOption(_option);

        // Built once and kept in _authenticationTypesString because both authentication-type
        // options show the same list.
        _sb.delete(0, _sb.length());
        AuthenticationType[] _authenticationTypes = AuthenticationType.values();
        for (int i = 0; i < _authenticationTypes.length; i++) {
            if (i > 0) {
                _sb.append("|");
            }
            _sb.append(_authenticationTypes[i].toString());
        }
        String _authenticationTypesString = _sb.toString();

        // Same joined list as the new-user authentication-type option below.
        OptionBuilder.withArgName(MessageFormat.format(resourceBundle.getString("AuthenticationTypeOptionArg"),
                _authenticationTypesString));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("AuthenticationTypeOptionMessage"));
        _option = OptionBuilder.create(AUTHENTICATION_TYPE_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("PropertiesFileOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("PropertiesFileOptionMessage"));
        _option = OptionBuilder.create(PROPERTIES_FILE_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("NewUserNameOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("NewUserNameOptionMessage"));
        _option = OptionBuilder.create(NEW_USER_NAME_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(resourceBundle.getString("NewUserPasswordOptionArg"));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("NewUserPasswordOptionMessage"));
        _option = OptionBuilder.create(NEW_USER_PASSWORD_OPTION);
        _options.addOption(_option);

        OptionBuilder.withArgName(MessageFormat.format(resourceBundle.getString("NewUserAuthenticationTypeOptionArg"),
                _authenticationTypesString));
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(resourceBundle.getString("NewUserAuthenticationTypeOptionMessage"));
        _option = OptionBuilder.create(NEW_USER_AUTHENTICATION_TYPE_OPTION);
        _options.addOption(_option);

        // Every option is optional at parse time; required options are enforced later by
        // checkRequiredOption for each action.
        return _options;
    }

    /**
     * Ensure that the specified option is present.
     *
     * @param pOptions The user supplied command-line options.
     * @param pOption The required option.
     * @throws PersistentStorageException If required option missing.
     */
    private void checkRequiredOption(final PersistentStorageManagerCmdOptions pOptions, final String pOption)
            throws PersistentStorageException {
        // The message names the option as the user would type it, because pOption holds the option
        // name itself.
        if (!pOptions.hasOption(pOption)) {
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    MessageFormat.format(resourceBundle.getString("MissingRequiredOptionErrorMessage"), pOption));
        }
    }

    /**
     * Run the handler for the specified action.
     *
     * @param pAction The action.
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If the action fails or is not handled.
     */
    private void handleAction(final Action pAction, final PersistentStorageManagerCmdOptions pOptions)
            throws PersistentStorageException {
        // Dispatch on the action the user requested.
        switch (pAction) {
            // Each handler resolves its own database handler and connection; the switch only
            // routes the action.
            case CHECK:
                handleActionCheck(pOptions);
                break;
            case INIT:
                handleActionInit(pOptions);
                break;
            case DROP:
                handleActionDrop(pOptions);
                break;
            case PROPS:
                handleActionProps(pOptions);
                break;
            case DISPLAY:
                handleActionDisplay(pOptions);
                break;
            case CONNECT:
                handleActionConnect(pOptions);
                break;
            case CREATE_DATABASE_AND_USER:
                handleActionCreateDatabaseAndUser(pOptions);
                break;
            case VALIDATE_DATABASE:
                handleActionValidateDatabase(pOptions);
                break;
            case VALIDATE_DATABASE_USER:
                handleActionValidateUser(pOptions);
                break;
            case VALIDATE:
                handleActionValidate(pOptions);
                break;
            // Every current Action constant has a case, so this branch is reached only by a
            // constant added without one.
            default:
                throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_ERROR,
                        "Unhandled Action: " + pAction);
        }
    }

    /**
     * Handles the CHECK action: checks the current version of the persistent storage.
     *
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If fails.
     */
    private void handleActionCheck(final PersistentStorageManagerCmdOptions pOptions) throws PersistentStorageException {
        // The start message is logged before the handler is resolved, so it appears even when the
        // options are invalid.
        LOGGER.info(resourceBundle.getString("CheckingVersionMessage"));

        // Each handler call repeats checkDBHandler; resolveDBHandlerFromArguments does not check
        // for null itself.
        IDBHandler _dbHandler = resolveDBHandler(pOptions);
        checkDBHandler(_dbHandler);

        // Check the current version.
        PersistentStorageManager _manager = PersistentStorageManager.newInstance(_dbHandler);
        // The returned value is not used; only an exception from this call changes the exit code.
        _manager.isPersistentStorageValid();
    }

    /**
     * Handles the INIT action: initializes or upgrades the schema depending on its state.
     *
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If fails.
     */
    private void handleActionInit(final PersistentStorageManagerCmdOptions pOptions) throws PersistentStorageException {
        // Unlike CHECK, the handler is resolved before the start message, so an options error
        // prevents that message.
        IDBHandler _dbHandler = resolveDBHandler(pOptions);
        checkDBHandler(_dbHandler);

        LOGGER.info(resourceBundle.getString("InitializingSchemaMessage"));

        PersistentStorageManager _manager = PersistentStorageManager.newInstance(_dbHandler);
        // The connection must exist before getPersistentStorageState, which reads the stored
        // version through it.
        _manager.connectToDatabaseServer();

        PersistentStorageManager.PersistentStorageState _state = _manager.getPersistentStorageState();
        // ERROR and VERSION_NEWER end the run with DATABASE_IN_ERROR_STATE without reaching
        // disconnectFromDatabase, as does a failed (rolled back) initialization. An upgrade always
        // disconnects: a file database (HSQLDB) keeps the versions of its completed steps only then.
        switch (_state) {
            case ERROR:
                throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_IN_ERROR_STATE,
                        resourceBundle.getString("InErrorStateMessage"));
            case UNINITIALIZED:
                LOGGER.warn(resourceBundle.getString("InUninitializedStateMessage"));
                // Only the UNINITIALIZED state builds a fresh schema.
                _manager.initializeDatabase();
                LOGGER.info(resourceBundle.getString("InitializedSchemaMessage"));
                break;
            case VERSION_OLDER:
                // The message shows the stored version and the version this code requires, in that
                // order.
                LOGGER.warn(MessageFormat.format(resourceBundle.getString("InOlderStateMessage"),
                        _manager.getCurrentVersion(), PersistentStorageManager.getRequiredVersion()));
                try {
                    // The disconnect sits in finally, so it also runs when the upgrade throws.
                    handleUpgrade(_manager);
                } finally {
                    _manager.disconnectFromDatabase();
                }
                // Returning here skips the disconnect after the switch, which would otherwise run
                // a second time.
                return;
            case VERSION_CURRENT:
                LOGGER.info(MessageFormat.format(resourceBundle.getString("InCurrentStateMessage"),
                        _manager.getCurrentVersion()));

                // No action required.
                break;
            case VERSION_NEWER:
                throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_IN_ERROR_STATE,
                        MessageFormat.format(resourceBundle.getString("InNewerStateMessage"),
                                             _manager.getCurrentVersion(),
                                             PersistentStorageManager.getRequiredVersion()));
            default:
                // A state this switch does not handle is reported as GENERAL_ERROR, not as a
                // database error.
                throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_ERROR,
                        "Unhandled DatabaseState: " + _state);
        }

        // Runs only on the UNINITIALIZED and VERSION_CURRENT paths that complete normally.
        _manager.disconnectFromDatabase();
    }

    /**
     * Upgrade the schema, showing a progress dialog when the UI is enabled.
     *
     * @param pManager The manager to upgrade with.
     * @throws PersistentStorageException If the upgrade fails.
     */
    private void handleUpgrade(final PersistentStorageManager pManager) throws PersistentStorageException {

        IProgressMeter _progressMeterOrNoOp = null;
        // Only with the UI option is a dialog shown; otherwise a no-op meter is used, so upgrade
        // always receives a non-null meter.
        if (displayUI) {
            // Create a ProgressMeterJDialog.
            ProgressMeterJDialog _progressMeterDialog = new ProgressMeterJDialog(getHiddenFrame(), false,
                    null);
            // Widens the dialog to 630 pixels and keeps its current height.
            _progressMeterDialog.setSize(630, _progressMeterDialog.getHeight());
            _progressMeterDialog.setTitle(resourceBundle.getString("UpgradeProgressTitle"));
            // A single subsection weighted 1.0 covers the whole upgrade, so all progress the
            // upgrade reports falls within it.
            _progressMeterDialog.initializeNextSubsection(1.0, resourceBundle.getString("UpgradeProgressMessage"));

            _progressMeterOrNoOp = _progressMeterDialog;
        } else {
            _progressMeterOrNoOp = new NoOpProgressMeter();
        }

        // The caller, handleActionInit, disconnects after this returns or throws.
        pManager.upgrade(_progressMeterOrNoOp);
        LOGGER.info(resourceBundle.getString("UpgradedSchemaMessage"));
    }

    /**
     * Handles the DROP action: clears the database.
     *
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If fails.
     */
    private void handleActionDrop(final PersistentStorageManagerCmdOptions pOptions) throws PersistentStorageException {
        IDBHandler _dbHandler = resolveDBHandler(pOptions);
        checkDBHandler(_dbHandler);

        LOGGER.info(resourceBundle.getString("DroppingSchemaMessage"));

        PersistentStorageManager _manager = PersistentStorageManager.newInstance(_dbHandler);
        _manager.connectToDatabaseServer();
        try {
            // The finally block disconnects whether or not clearing succeeds, and the success
            // message is logged only when clearDatabase returns.
            _manager.clearDatabase(true);
            LOGGER.info(resourceBundle.getString("DroppedSchemaMessage"));
        } finally {
            _manager.disconnectFromDatabase();
        }
    }

    /**
     * Handles the PROPS action: writes the resolved parameters to the properties file.
     *
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If fails.
     */
    private void handleActionProps(final PersistentStorageManagerCmdOptions pOptions) throws PersistentStorageException {
        // The target path is resolved first; with the use-properties option the handler is read
        // from that same file, which is then rewritten.
        File _parametersFile = resolveParametersFile(pOptions);

        IDBHandler _dbHandler = resolveDBHandler(pOptions);
        checkDBHandler(_dbHandler);

        LOGGER.info(MessageFormat.format(resourceBundle.getString("GeneratingPropertiesMessage"),
                                _parametersFile.getAbsolutePath()));

        // toFile reports failure by returning false, which is mapped to PROPERTY_UPDATE_FAILED.
        if (!_dbHandler.getPersistentStorageParameters().toFile(_parametersFile)) {
            throw new PersistentStorageException(PersistentStorageErrorType.PROPERTY_UPDATE_FAILED,
                    resourceBundle.getString("PropertyUpdateFailedMessage"));
        }
    }

    /**
     * Handles the DISPLAY action: shows the settings from the properties file.
     *
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If fails.
     */
    private void handleActionDisplay(final PersistentStorageManagerCmdOptions pOptions) throws PersistentStorageException {
        // Always reads the properties file, even without the use-properties option.
        IDBHandler _dbHandler = resolveDBHandlerFromProperties(pOptions);
        checkDBHandler(_dbHandler);

        LOGGER.info(resourceBundle.getString("CurrentSettingsMessage"));
        // Output goes through the logger, so it appears on the console and, if one is set, in the
        // log file.
        LOGGER.info(_dbHandler.getPersistentStorageParameters().toDisplayString());
    }

    /**
     * Handles the CONNECT action: tests the connection to the database server.
     *
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If fails.
     */
    private void handleActionConnect(final PersistentStorageManagerCmdOptions pOptions) throws PersistentStorageException {
        IDBHandler _dbHandler = resolveDBHandler(pOptions);
        checkDBHandler(_dbHandler);

        LOGGER.info(resourceBundle.getString("TestingConnectionMessage"));
        LOGGER.info(resourceBundle.getString("TestingConnectionDBSettingsMessage"));
        // The settings are logged before connecting, so they appear even when the connection
        // fails.
        LOGGER.info(_dbHandler.getPersistentStorageParameters().toDisplayString());

        PersistentStorageManager _manager = PersistentStorageManager.newInstance(_dbHandler);
        // A connect followed by a disconnect is the whole test; a connection failure ends the run
        // through the exception thrown here.
        _manager.connectToDatabaseServer();
        _manager.disconnectFromDatabase();
    }

    /**
     * Handles the CREATE_DATABASE_AND_USER action. Requires the database name, new user name and
     * new user authentication type; the new user password is also required for SQLSERVER authentication.
     * 
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If fails.
     */
    private void handleActionCreateDatabaseAndUser(final PersistentStorageManagerCmdOptions pOptions)
            throws PersistentStorageException {
        // All required options are checked before any handler is built or any connection is
        // opened.
        checkRequiredOption(pOptions, DATABASE_NAME_OPTION);
        checkRequiredOption(pOptions, NEW_USER_AUTHENTICATION_TYPE_OPTION);
        checkRequiredOption(pOptions, NEW_USER_NAME_OPTION);

        // An unknown authentication type name throws INVALID_COMMAND_LINE_ARGUMENTS before
        // anything else is checked.
        AuthenticationType _newUserAuthenticationType = resolveAuthenticationType(
                pOptions.getOptionValue(NEW_USER_AUTHENTICATION_TYPE_OPTION));
        // A password is required only for SQLSERVER authentication; for the other types it may be
        // absent and null is passed on.
        if (AuthenticationType.SQLSERVER.equals(_newUserAuthenticationType)) {
            checkRequiredOption(pOptions, NEW_USER_PASSWORD_OPTION);
        }

        String _newDatabaseName = pOptions.getOptionValue(DATABASE_NAME_OPTION);
        String _newUserName = pOptions.getOptionValue(NEW_USER_NAME_OPTION);
        String _newUserPassword = pOptions.getOptionValue(NEW_USER_PASSWORD_OPTION);

        LOGGER.info(MessageFormat.format(resourceBundle.getString("CreatingDatabaseAndUserMessage"),
                                         _newDatabaseName,
                                         _newUserName));

        // One message per level shows which levels reach the outputs: debug appears only with the
        // verbose option.
        LOGGER.warn("Test warn level.");
        LOGGER.info("Test info level.");
        LOGGER.debug("Test debug level.");

        // When built from arguments, the connection for this action leaves out the database name,
        // which is passed separately to createDatabaseAndUser.
        IDBHandler _dbHandler = resolveDBHandler(pOptions);
        LOGGER.info("DBHandler is: " + _dbHandler);
        checkDBHandler(_dbHandler);

        PersistentStorageManager _manager = PersistentStorageManager.newInstance(_dbHandler);
        LOGGER.info("PersistentStorageManager is: " + _manager);

        _manager.connectToDatabaseServer();
        try {
            // The database name, new user's authentication type, name and password are passed in
            // that order.
            _manager.createDatabaseAndUser(_newDatabaseName,
                                           _newUserAuthenticationType,
                                           _newUserName,
                                           _newUserPassword);
            // The success message is logged only when creation returns, and the finally block
            // always disconnects.
            LOGGER.info(MessageFormat.format(resourceBundle.getString("CreatedDatabaseAndUserMessage"),
                                             _newDatabaseName,
                                             _newUserName));
        } finally {
            _manager.disconnectFromDatabase();
        }
    }

    /**
     * Handles the VALIDATE_DATABASE action.
     *
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If fails.
     */
    private void handleActionValidateDatabase(final PersistentStorageManagerCmdOptions pOptions)
            throws PersistentStorageException {
        LOGGER.info(resourceBundle.getString("ValidatingDatabaseMessage"));

        // When built from arguments, jdbc.databaseName is not set for this action, so the
        // connection does not name the database.
        IDBHandler _dbHandler = resolveDBHandler(pOptions);
        checkDBHandler(_dbHandler);

        PersistentStorageManager _manager = PersistentStorageManager.newInstance(_dbHandler);

        _manager.connectToDatabaseServer();
        try {
            // Failure is signalled only by an exception; the success message follows only if none
            // is thrown.
            _manager.validateDatabase();

            LOGGER.info(resourceBundle.getString("ValidatedDatabaseMessage"));
        } finally {
            _manager.disconnectFromDatabase();
        }
    }

    /**
     * Handles the VALIDATE_DATABASE_USER action.
     * 
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If fails.
     */
    private void handleActionValidateUser(final PersistentStorageManagerCmdOptions pOptions)
            throws PersistentStorageException {

        LOGGER.info(resourceBundle.getString("ValidatingUserMessage"));

        // Unlike VALIDATE_DATABASE, the database name is included in the connection properties
        // when given.
        IDBHandler _dbHandler = resolveDBHandler(pOptions);
        checkDBHandler(_dbHandler);

        PersistentStorageManager _manager = PersistentStorageManager.newInstance(_dbHandler);

        _manager.connectToDatabaseServer();
        try {
            // Validation is done by the manager over the connection opened just above.
            _manager.validateCurrentUser();

            LOGGER.info(resourceBundle.getString("ValidatedUserMessage"));
        } finally {
            _manager.disconnectFromDatabase();
        }
    }

    /**
     * Handles the VALIDATE action.
     *
     * @param pOptions The user supplied command-line options.
     * @throws PersistentStorageException If fails.
     */
    private void handleActionValidate(final PersistentStorageManagerCmdOptions pOptions)
            throws PersistentStorageException {
        LOGGER.info(resourceBundle.getString("ValidatingMessage"));

        // The connection properties include the database name when one is given.
        IDBHandler _dbHandler = resolveDBHandler(pOptions);
        checkDBHandler(_dbHandler);

        PersistentStorageManager _manager = PersistentStorageManager.newInstance(_dbHandler);
        _manager.connectToDatabaseServer();
        try {
            // Reports success only if validate returns without throwing; the finally block always
            // disconnects.
            _manager.validate();
            LOGGER.info(resourceBundle.getString("ValidatedMessage"));
        } finally {
            _manager.disconnectFromDatabase();
        }
    }

    /**
     * Put the non-null key-value to the supplied properties.
     *
     * @param pProperties The properties instance to receive the key-value.
     * @param pKey The key for the non-null value.
     * @param pValue The value to be assigned, if not null.
     */
    private static void putNonNullProperty(final Properties pProperties, final String pKey, final Object pValue) {
        // Properties extends Hashtable, which rejects null values with a NullPointerException, so
        // absent options are skipped and left for the factory to judge.
        if (pValue != null) {
            pProperties.put(pKey, pValue);
        }
    }

    /**
     * Throw an exception if the supplied DBHandler is null.
     *
     * @param pDBHandler The DBHandler to check.
     * @throws PersistentStorageException If check fails.
     */
    private void checkDBHandler(final IDBHandler pDBHandler) throws PersistentStorageException {
        // Turns a null handler into GENERAL_ERROR so later calls never dereference null.
        if (pDBHandler == null) {
            throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_ERROR,
                    "Failed to resolve database handler.");
        }
    }

    /**
     * Display usage information.
     */
    private void displayUsage() {
        // currentAction is null when no valid action was given, for example with help alone, so
        // the general usage is shown.
        if (currentAction == null) {
            System.out.print(resourceBundle.getString("Usage_General"));
        } else {
            // The bundle key is built from the action name, for example "Usage_CHECK" for CHECK.
            System.out.print(resourceBundle.getString("Usage_" + currentAction.toString()));
        }
    }

    /**
     * Generic exception handler.
     *
     * @param pPSE The exception to handle.
     */
    private void handleException(final PersistentStorageException pPSE) {
        // Builds the text for the log and the error file from the exception's message plus, when
        // there is a cause, the cause's message.
        PersistentStorageErrorType _type = pPSE.getPersistentStorageErrorType();
        String _message = pPSE.getLocalizedMessage();
        String _subMessage = null;

        if (pPSE.getCause() != null) {
            _subMessage = pPSE.getCause().getLocalizedMessage();
        }
        String _logMessage = _message;
        if (_subMessage != null) {
            // The bundle pattern combines the main message and the cause's message into one line.
            _logMessage = MessageFormat.format(resourceBundle.getString("PersistentStorageSubmessageLogFormat"),
                    _message, _subMessage);
        }
        // The full stack trace is logged at debug level, so it shows only with the verbose option.
        LOGGER.debug(_logMessage, pPSE);

        // Argument errors also print usage; with the help option the error text and error file
        // write are skipped and only usage is printed.
        if (PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS.equals(_type)) {
            if (!helpOptionSpecified) {
                // println of "\n" prints two line breaks, leaving a blank line before the message.
                System.out.println("\n");
                LOGGER.error(_logMessage);
                writeLastError(_logMessage);
            }
            System.out.println("\n");
            displayUsage();
            System.out.println("\n");
        } else {
            System.out.println("\n");
            LOGGER.error(_logMessage);
            writeLastError(_logMessage);
        }
    }

    /**
     * If the error file option is defined, replace the error file with one containing the
     * specified error.
     *
     * @param pError The text of the exception to write to the error file.
     */
    private void writeLastError(final String pError) {
        // Without the error-file option, nothing is written to disk.
        if (errorFilename == null) {
            LOGGER.debug("Error file is not set, skipping error file write.");
            return;
        }

        File _errorFile = new File(errorFilename);
        // The old file is deleted first so the file holds only the latest error; if the delete
        // fails the old content is left in place and nothing new is written.
        if (_errorFile.exists()) {
            LOGGER.debug("Removing existing error file \"" + _errorFile.getAbsolutePath() + "\"");
            if (!_errorFile.delete()) {
                LOGGER.error("Failed to delete existing error file \"" + _errorFile.getAbsolutePath() + "\"");
                return;
            }
        }

        BufferedWriter _bw = null;
        try {
            // FileWriter creates the file and writes in the platform's default character encoding.
            _bw = new BufferedWriter(new FileWriter(_errorFile));
            _bw.write(pError);
            // The error text is followed by a line separator.
            _bw.newLine();
        } catch (IOException pIOE) {
            LOGGER.error("Failed to write error \"" + pError + "\" to error file \""
                    + _errorFile.getAbsolutePath() + "\"", pIOE);
        } finally {
            if (_bw != null) {
                try {
                    // Closing flushes the buffered text; a failure on close is ignored because the
                    // write has already been attempted.
                    _bw.close();
                } catch (Exception pE) {
                    // Ignore;
                }
            }
        }
    }

    /**
     * Resolve the authentication type from its name.
     *
     * @param pType The type.
     * @return The resolved authentication type from the specified type.
     * @throws PersistentStorageException If fails.
     */
    private AuthenticationType resolveAuthenticationType(final String pType) throws PersistentStorageException {
        try {
            // valueOf is case-sensitive, and a null name also fails here; both become
            // INVALID_COMMAND_LINE_ARGUMENTS naming the value given.
            return AuthenticationType.valueOf(pType);
        } catch (Exception pE) {
            throw new PersistentStorageException(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                    MessageFormat.format(resourceBundle.getString("InvalidAuthenticationTypeErrorMessage"), pType), pE);
        }
    }

}
