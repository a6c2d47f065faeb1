package com.seltavio.mailexpress.server.persistence.properties;

import com.seltavio.mailexpress.server.persistence.properties.exception.InvalidPropertyException;
import com.seltavio.mailexpress.server.persistence.properties.exception.PropertyException;

import java.util.Properties;

/**
 * Default implementation of AbstractPersistentStorageProperties.  All properties are in the base class and hard-coded to be typical in Java.
 *
 */
public class DefaultPersistentStorageProperties extends AbstractPersistentStorageProperties
{
    public DefaultPersistentStorageProperties(Properties pProperties) throws PropertyException
    {
        super(pProperties);
    }


    /**
     * Create a new DefaultPersistentStorageProperties using the passed in params.  No validation is performed as the caller is expected to know what they are doing.  The only validation performed is to make sure all necessary Properties exist in the returned object.
     *
     * @param pUsername the database user to authenticate with.
     * @param pPassword the password for pUsername.
     * @param pDriver the database driver class.
     * @param pURL the database url we should connect to.
     * @param pDialect the JPA dialect.
     * @param pInitialConnectionTimeout the initial connection timeout in seconds.
     *
     * @return a DefaultPersistentStorageProperties object populated by the passed in parameters.
     *
     * @throws PropertyException if the returned object cannot be created.
     */
    public static DefaultPersistentStorageProperties newInstance(String pUsername, String pPassword, String pDriver, String pURL, String pDialect, long pInitialConnectionTimeout) throws PropertyException
    {
        Properties _properties = new Properties();

        putNonNullProperty(_properties, AbstractPersistentStorageProperties.JPA_DIALECT_KEY, pDialect);
        putNonNullProperty(_properties, AbstractPersistentStorageProperties.JDBC_DRIVER_KEY, pDriver);
        putNonNullProperty(_properties, AbstractPersistentStorageProperties.JDBC_URL_KEY, pURL);
        putNonNullProperty(_properties, AbstractPersistentStorageProperties.JDBC_USERNAME_KEY, pUsername);
        putNonNullProperty(_properties, AbstractPersistentStorageProperties.JDBC_PASSWORD_KEY, pPassword);
        putNonNullProperty(_properties, AbstractPersistentStorageProperties.JDBC_INITIAL_CONNECTION_TIMEOUT_KEY, String.valueOf(pInitialConnectionTimeout));

        return new DefaultPersistentStorageProperties(_properties);
    }


    /**
     * @see AbstractPersistentStorageProperties#fromProperties(Properties)
     */
    @Override
	protected void fromProperties(Properties pProperties) throws PropertyException
    {
    	// Unlike the server-based types, username is required here while password may be absent.
    	username = AbstractPersistentStorageProperties.loadRequired(pProperties, JDBC_USERNAME_KEY);
    	password = pProperties.getProperty(JDBC_PASSWORD_KEY);
    	driver = AbstractPersistentStorageProperties.loadRequired(pProperties, JDBC_DRIVER_KEY);
    	url = AbstractPersistentStorageProperties.loadRequired(pProperties, JDBC_URL_KEY);
    	try
    	{
    		initialConnectionTimeoutSeconds = Long.parseLong(loadRequired(pProperties, JDBC_INITIAL_CONNECTION_TIMEOUT_KEY));
    	}
    	catch (NumberFormatException pNFE)
    	{
    		throw new InvalidPropertyException(JDBC_INITIAL_CONNECTION_TIMEOUT_KEY, "Timeout must be a whole number of seconds", pNFE);
    	}
        dialect = AbstractPersistentStorageProperties.loadRequired(pProperties, AbstractPersistentStorageProperties.JPA_DIALECT_KEY);
    }


    /**
     * @see AbstractPersistentStorageProperties#toProperties(Properties)
     */
    @Override
    protected void toProperties(Properties pProperties)
    {
    	// setProperty throws on null, but fromProperties guarantees username, driver, URL and
    	// dialect are non-null and non-empty.
    	pProperties.setProperty(JDBC_USERNAME_KEY, username);
    	pProperties.setProperty(JDBC_PASSWORD_KEY, password == null ? "" : password);
    	pProperties.setProperty(JDBC_DRIVER_KEY, driver);
    	pProperties.setProperty(JDBC_URL_KEY, url);
        pProperties.setProperty(JDBC_INITIAL_CONNECTION_TIMEOUT_KEY, Long.toString(initialConnectionTimeoutSeconds));
        pProperties.setProperty(AbstractPersistentStorageProperties.JPA_DIALECT_KEY, dialect);
    }
}
