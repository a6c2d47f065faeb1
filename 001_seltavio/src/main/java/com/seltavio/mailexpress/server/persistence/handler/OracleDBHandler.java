package com.seltavio.mailexpress.server.persistence.handler;

import com.seltavio.mailexpress.server.persistence.AuthenticationType;
import com.seltavio.mailexpress.server.persistence.DBTypeEnum;
import com.seltavio.mailexpress.server.persistence.DatabaseUtils;
import com.seltavio.mailexpress.server.persistence.PersistentStorageErrorType;
import com.seltavio.mailexpress.server.persistence.PersistentStorageException;
import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;
import com.seltavio.mailexpress.server.persistence.properties.OraclePersistentStorageProperties;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oracle 10g specific database handler.
 *
 */
public class OracleDBHandler extends DefaultDBHandler {

	/**
	 * Maximum length for database and login identifiers.
	 */
	public static final int MAX_OBJECT_NAME_LENGTH = 30;

	/** The logger */
	private static final Logger LOG = LoggerFactory.getLogger(OracleDBHandler.class);

	/** The resource bundle containing messages and commands that may require localization */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.seltavio.mailexpress.server.persistence.handler.OracleDBHandler");

	/**
	 * Used only to confirm that the database name can be read.
	 */
	private static final String SELECT_SID = "SELECT * FROM global_name";
	/**
	 * Bound with the unquoted user name. The match is exact, so case must agree with how Oracle
	 * stored the name.
	 */
	private static final String SELECT_USER = "SELECT username FROM all_users WHERE username = ?";

	/**
	 * Oracle quoted identifiers use double quotes.
	 */
	private static final String QUOTE_STRING = "\"";

	/**
	 * Removes double-quote wrapping from a SQL "literal," if indeed the string was wrapped in
	 * double-quote characters.
	 *
	 * @param pValue the original string
	 * @return the string wrapped in double-quotes (if originally wrapped) stripped of those
	 *         quotes; otherwise, the original string
	 */
	static String unquotedLiteral(final String pValue) {
		String _newValue = pValue;
		// Strips one pair of quotes, and only if the value starts and ends with a quote and is at
		// least two characters long. For example, "abc" becomes abc. A lone " is left as it is,
		// because the length check stops it being treated as both the opening and the closing
		// quote.
		if ((pValue != null) && (pValue.length() >= 2*QUOTE_STRING.length())
				&& pValue.startsWith(QUOTE_STRING) && pValue.endsWith(QUOTE_STRING)) {
			_newValue = pValue.substring(QUOTE_STRING.length(), pValue.length()-QUOTE_STRING.length());
		}
		return _newValue;
	}

	/**
	 * Wraps a value in double-quote characters if it does not already appear in a
	 * quoted literal.
	 *
	 * @param pValue the original string
	 * @return the string wrapped in double-quotes
	 */
	static String quotedLiteral(final String pValue) {
		String _newValue = pValue;
		if ((pValue != null) && (pValue.length() > 0) && (!pValue.startsWith(QUOTE_STRING) || !pValue.endsWith(QUOTE_STRING))) {
			// Wraps only when the value is not already quoted at both ends. For example, abc
			// becomes "abc", while "abc" is returned unchanged. Null and empty strings come back
			// as given.
			_newValue = String.format("%1$s%2$s%1$s", QUOTE_STRING, pValue);
		}
		return _newValue;
	}

	/**
	 * Constructor.
	 */
	public OracleDBHandler() {
		super(DBTypeEnum.ORACLE10G);
	}

	/**
	 * Constructor.
	 * @param pParameters the persistent storage parameters
	 */
	public OracleDBHandler(IPersistentStorageProperties pParameters) {
		super(DBTypeEnum.ORACLE10G, pParameters);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDefaultSchema(Connection pConnection) throws PersistentStorageException {
		IExecuteQuery<String> _query = new IExecuteQuery<String>() {
			@Override
			public String result(ResultSet pResultSet) throws SQLException, PersistentStorageException {
				// Only the first row is read. An empty result is treated as an error instead of
				// returning null.
				if (pResultSet.next()) {
					return pResultSet.getString(1);
				}
				throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_ERROR, "Could not identify default schema.");
			}
		};
		String _defaultSchema = execute(pConnection, "SELECT SYS_CONTEXT('userenv', 'current_schema') FROM DUAL", _query);
		LOG.debug("Default schema is [{}]", _defaultSchema);
		return _defaultSchema;
	}

	/**
	 *
	 * @param connection connection
	 * @param newDatabaseName -> this is not needed on Oracle
	 * @param newUserAuthenticationType -> user authentication type
	 * @param newUserName -> new user name
	 * @param newUserPassword -> new user password
	 *
	 * @throws PersistentStorageException -> generic persistent storage exception.
	 */
	@Override
	public void createDatabaseAndUser(final Connection connection, final String newDatabaseName, final AuthenticationType newUserAuthenticationType, final String newUserName, final String newUserPassword) throws PersistentStorageException {
		// Oracle has no separate database to create here. The user name is passed as the database
		// name, so it must pass the same non-empty and length checks as the name.
		createDatabaseUser(connection, newUserName, newUserAuthenticationType, newUserName, newUserPassword);
	}

	/**
	 * Creates a new database logon and user for use with MailExpress.
	 *
	 * @param pConnection database connection.
	 * @param pDatabaseName database name
	 * @param pNewUserAuthenticationType new user authentication type.
	 * @param pNewUserName new user name.
	 * @param pNewUserPassword new user password.
	 * @throws PersistentStorageException generic persistent storage exception.
	 * @throws IllegalArgumentException exception.
	 */
	public void createDatabaseUser(final Connection pConnection, String pDatabaseName, final AuthenticationType pNewUserAuthenticationType, String pNewUserName, final String pNewUserPassword) throws PersistentStorageException {
		// The quotes are removed before validating, so the length limit of 30 and the double-quote
		// check apply to the bare name. A name such as "X" is therefore checked and created as X.
		pNewUserName = unquotedLiteral(pNewUserName);
		if ((pDatabaseName == null) || (pDatabaseName.length() == 0)) {
			throw new IllegalArgumentException("Database name is required.");
		} else if (pDatabaseName.length() > MAX_OBJECT_NAME_LENGTH) {
			throw new IllegalArgumentException("Database Name cannot exceed " + MAX_OBJECT_NAME_LENGTH + " characters.");
		} else if ((pNewUserName == null) || (pNewUserName.length() == 0)) {
			throw new IllegalArgumentException("Username is required.");
		} else if (pNewUserName.length() > MAX_OBJECT_NAME_LENGTH) {
			throw new IllegalArgumentException("Username cannot exceed " + MAX_OBJECT_NAME_LENGTH + " characters.");
		} else if (pNewUserName.contains(QUOTE_STRING)) {
			throw new IllegalArgumentException("Username cannot contain double-quote characters.");
		} else if ((pNewUserPassword != null) && pNewUserPassword.contains(QUOTE_STRING)) {
			throw new IllegalArgumentException("Password cannot contain double-quote characters.");
		} else if (AuthenticationType.WINDOWS.equals(pNewUserAuthenticationType)) {
			throw new IllegalArgumentException("Windows auth is not a valid option for creating an Oracle DB user.");
		}

		// Check if database user exists
		if (loginExists(pConnection, SELECT_USER, pNewUserName)) {
			LOG.info("Login \"{}\" already exists, skipping creation of login.", pNewUserName);
		} else {
			String _statementString = "";
			String _logStatementString = "";

			try {
				// Create the user.
				_statementString = MessageFormat.format(RESOURCE_BUNDLE.getString("CreateDatabaseUserStatement1_ORACLE"), pNewUserName, pNewUserPassword);
				// Builds a second copy of the statement with the password masked. Only this copy
				// goes into the error message and the log, so the real password is never logged.
				_logStatementString = MessageFormat.format(RESOURCE_BUNDLE.getString("CreateDatabaseUserStatement1_ORACLE"), pNewUserName, "********");
				DatabaseUtils.executeStatement(pConnection, _statementString, false, false);
				LOG.debug("User [{}] created with default tablespace and temp tablespace.", pNewUserName);

				// Assign permissions to user.
				_statementString = MessageFormat.format(RESOURCE_BUNDLE.getString("CreateDatabaseUserStatement2_ORACLE"), pNewUserName);
				_logStatementString = _statementString;
				DatabaseUtils.executeStatement(pConnection, _statementString, false);
				LOG.debug("User [{}] created and priviledges assigned successfully.", pNewUserName);
			} catch (SQLException pSQLE) {
				String _message = String.format("Failed to create database user [%s] for database [%s] while executing statement: [%s]", pNewUserName, pDatabaseName, _logStatementString);
				LOG.error(_message, pSQLE);
				throw new PersistentStorageException(PersistentStorageErrorType.DATABASE_USER_CREATION_FAILED, _message, pSQLE);
			}
		}
	}

	/**
	 * Validates the database by checking that its name can be obtained.
	 * @param pConnection the database connection
	 * @param pCurrentVersion the current version
	 * @throws PersistentStorageException if the database name can't be queried.
	 */
	@Override
	public void validateDatabase(Connection pConnection, PersistentStorageVersion pCurrentVersion) throws PersistentStorageException {
		StringBuilder _warnings = new StringBuilder();

		// Check the database name
		validateDatabase(pConnection);

		if (_warnings.length() > 0) {
			throw new PersistentStorageException(PersistentStorageErrorType.WARNINGS, _warnings.toString());
		}
	}

	@Override
	public void validateCurrentUser(Connection pConnection, PersistentStorageVersion pCurrentVersion) throws PersistentStorageException {
		StringBuilder _warnings = new StringBuilder();

		// Check the current user
		validateCurrentUser(pConnection);

		if (_warnings.length() > 0) {
			throw new PersistentStorageException(PersistentStorageErrorType.WARNINGS, _warnings.toString());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(Connection pConnection, PersistentStorageVersion pCurrentVersion) throws PersistentStorageException {
		StringBuilder _warnings = new StringBuilder();

		// Check the database name
		validateDatabase(pConnection);

		// Check the current user
		validateCurrentUser(pConnection);

		if (_warnings.length() > 0) {
			throw new PersistentStorageException(PersistentStorageErrorType.WARNINGS, _warnings.toString());
		}
	}

	@Override
	public void initializeSession(final Connection pConnection) throws PersistentStorageException {
		String _schema = unquotedLiteral(oracleStorageParameters().getSchemaName());
		String _currentSchema = getDefaultSchema(pConnection);
		// The schema is switched only when one is configured and it differs from the session's
		// current schema. This avoids an extra statement on every session.
		if ((_schema != null) && (_schema.length() > 0) && !_schema.equals(_currentSchema)) {
			IExecuteUpdate<Void> _update = new IExecuteUpdate<Void>() {
				@Override
				public Void result(int pUpdateCount) throws PersistentStorageException {
					LOG.info("Setting session schema to [{}]", _schema);
					return null;
				}
			};
			// The schema name is quoted, so Oracle matches it exactly, with case preserved. This
			// is why the configured value is unquoted first, so that it is not quoted twice.
			execute(pConnection, String.format("ALTER SESSION SET current_schema = \"%s\"", _schema), _update);
		}
	}

	private void validateDatabase(Connection pConnection) throws PersistentStorageException {
		// Check database name
		String _databaseName = null;

		try {
			_databaseName = getCurrentDatabaseName(pConnection, SELECT_SID);
		} catch (SQLException pSQLE) {
			String _message = RESOURCE_BUNDLE.getString("SQLExceptionDatabaseNameErrorMessage");
			LOG.error(_message, pSQLE);
			throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, _message, pSQLE);
		}

		// A null name only logs a warning and ends validation. Only a SQLException makes it fail.
		if (_databaseName == null) {
			LOG.warn("Failed to obtain database name. Unable to continue with validation.");
			return;
		}
	}

	private void validateCurrentUser(Connection pConnection) throws PersistentStorageException {
		String _username = null;

		try {
			_username = unquotedLiteral(pConnection.getMetaData().getUserName());
		} catch (SQLException pSQLE) {
			String _message = RESOURCE_BUNDLE.getString("SQLExceptionUserNameErrorMessage");
			LOG.error(_message, pSQLE);
			throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_SQL_ERROR, _message, pSQLE);
		}

		LOG.debug("Validating user [{}]", _username);

		// Validate that the current user's default schema is equal to the configured schema name
		String _schema = unquotedLiteral(oracleStorageParameters().getSchemaName());
		String _currentSchema = getDefaultSchema(pConnection);
		// A blank or absent configured schema skips the check, so any default schema is accepted.
		if ((_schema != null) && (_schema.length() > 0)) {
			if (!_schema.equals(_currentSchema)) {
				// The message receives the user, the configured schema and the actual schema, in
				// that order.
				String _message = MessageFormat.format(RESOURCE_BUNDLE.getString("InvalidUserSchemaWarning"), _username, _schema, _currentSchema);
				LOG.warn(_message);
				throw new PersistentStorageException(PersistentStorageErrorType.WARNINGS, _message);
			} else {
				LOG.info("Default schema for user is currently set to [{}]", _currentSchema);
			}
		}
	}

	private OraclePersistentStorageProperties oracleStorageParameters() throws PersistentStorageException {
		try {
			// The cast fails for any properties object that is not the Oracle type, and the
			// failure surfaces as a PersistentStorageException rather than a ClassCastException.
			return (OraclePersistentStorageProperties) persistentStorageParameters;
		} catch (ClassCastException pExc) {
			String _message = RESOURCE_BUNDLE.getString("ClassCastExceptionPersistentStorageParameters");
			LOG.error(_message, pExc);
			throw new PersistentStorageException(PersistentStorageErrorType.GENERAL_ERROR, _message, pExc);
		}
	}

}
