package com.seltavio.mailexpress.server.persistence.handler;

import com.seltavio.mailexpress.server.persistence.AuthenticationType;
import com.seltavio.mailexpress.server.persistence.DBTypeEnum;
import com.seltavio.mailexpress.server.persistence.PersistentStorageException;
import com.seltavio.mailexpress.server.persistence.PersistentStorageVersion;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;

import java.sql.Connection;

/**
 * Handles DB specific issues.
 *
 */
public interface IDBHandler {

	/**
	 * Connection settings this handler works against. Subclasses may require a specific properties
	 * type.
	 */
	IPersistentStorageProperties getPersistentStorageParameters();

	void setPersistentStorageParameters(IPersistentStorageProperties storageParameters);

	/**
	 * Identifies the database kind this handler was built for.
	 */
	DBTypeEnum getDBType();

	/**
	 * @return the name of the Hibernate dialect class.
	 */
	String getDialect();

	/**
	 * @return the name of the JDBC driver class.
	 */
	String getDriver();

	/**
	 * gets the default schema for the database user attached to the current connection.
	 *
	 * @param connection connection
	 * @return the name of the default schema.
	 */
	String getDefaultSchema(Connection connection) throws PersistentStorageException;

	/**
	 * Creates a new database for use with MailExpress, and handles DB specific database creation.
	 * @param connection database connection
	 * @param newDatabaseName new database name
	 * @param newUserAuthenticationType new user authentication type
	 * @param newUserName new user name
	 * @param newUserPassword new user password
	 * @throws PersistentStorageException exception
	 * @throws IllegalArgumentException exception
	 */
    void createDatabaseAndUser(final Connection connection, final String newDatabaseName, final AuthenticationType newUserAuthenticationType, final String newUserName, final String newUserPassword)
            throws PersistentStorageException;

    /**
     * Validates the database.
     * @param connection database connection
     * @param currentVersion the current version
     * @throws PersistentStorageException exception
     */
	void validateDatabase(Connection connection, PersistentStorageVersion currentVersion) throws PersistentStorageException;

	/**
	 * validates the current user.
	 * @param connection - database connection
	 * @param currentVersion - the current version
	 * @throws PersistentStorageException - exception
	 */
	void validateCurrentUser(Connection connection, PersistentStorageVersion currentVersion) throws PersistentStorageException;

	/**
	 * Validates the current user for the connection and the properties of the database.
	 * @param connection database connection
	 * @param currentVersion the current version
	 * @throws PersistentStorageException exception
	 */
	void validate(Connection connection, PersistentStorageVersion currentVersion) throws PersistentStorageException;

	/**
	 * Initializes the database
	 * @param connection database connection
	 * @throws PersistentStorageException exception
	 */
    void initializeDatabase(Connection connection) throws PersistentStorageException;

    /**
     * Erases the data from the database
     * @param connection database connection
     * @param ignoreSQLExceptions whether failing statements of the drop script are ignored
     * @throws PersistentStorageException exception
     */
	void clearDatabase(Connection connection, boolean ignoreSQLExceptions) throws PersistentStorageException;

	/**
	 * Returns the path to the template used for creating the default database data.
	 * @return The path (absolute path) to the template used for creating the default database data.
	 */
	String getDefaultDataTemplatePath();
	
	/**
	 * Returned text is placed into the default data script for ME_CURRENT_DATETIME after single
	 * quotes are doubled. It must therefore suit the target database's SQL syntax.
	 */
	String getCurrentDateTime();

	/**
	 * Returns error code which will be thrown when user name or password is bad
	 * @return database-depended error code
	 */
	int getBadUsernamePasswordErrorCode();

	/**
	 * Per-connection setup. For Oracle it may change the session's current schema to the
	 * configured one.
	 */
	void initializeSession(Connection pConnection) throws PersistentStorageException;
}
