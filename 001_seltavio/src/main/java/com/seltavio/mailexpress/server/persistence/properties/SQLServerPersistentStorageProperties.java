package com.seltavio.mailexpress.server.persistence.properties;

import com.seltavio.mailexpress.server.persistence.AuthenticationType;
import com.seltavio.mailexpress.server.persistence.properties.exception.InvalidPropertyException;
import com.seltavio.mailexpress.server.persistence.properties.exception.MissingPropertyException;
import com.seltavio.mailexpress.server.persistence.properties.exception.PropertyException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the persistent storage properties for Microsoft SQL Server.  Only setter/getter methods may use username, password or url fields as they may be dynamically built (as in the case of Windows auth), so they are not guaranteed to exist except through the public API.
 *
 */
public class SQLServerPersistentStorageProperties extends AbstractSimplePersistentStorageProperties
{
    public static final String JDBC_APPLICATION_NAME_KEY = "jdbc.applicationName";
    public static final String JDBC_AUTHENTICATION_TYPE_KEY = "jdbc.authenticationType";

    protected static final String SUBPROTOCOL = "jdbc:sqlserver://";

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerPersistentStorageProperties.class);

    protected String databaseName;
    protected String applicationName;
    protected AuthenticationType authenticationType;

    /**
     * Create a new SQLServerPersistentStorageProperties object with the passed in pProperties.  If no url is given, it is constructed from the other properties.
     *
     * @param pProperties the properties to initialize these methods with.
     * @throws PropertyException if a required property is missing or invalid.
     * @throws IllegalArgumentException if pProperties is null.
     */
    public SQLServerPersistentStorageProperties(Properties pProperties) throws PropertyException
    {
        super(pProperties);
        initUrl();
    }


    /**
     * Return the SQLServer database name.
     *
     * @return the SQLServer database name.
     */
    public String getDatabaseName()
    {
        return databaseName;
    }


    /**
     * Return the SQLServer application name.
     *
     * @return the SQLServer application name.
     */
    public String getApplicationName()
    {
        return applicationName;
    }


    /**
     * Return the AuthenticationType for the SQLServer.
     *
     * @return the AuthenticationType for the SQLServer.
     */
    public AuthenticationType getAuthenticationType()
    {
        return authenticationType;
    }


    /**
     * @see AbstractSimplePersistentStorageProperties#toDisplayString()
     */
    @Override
	public String toDisplayString()
    {
    	StringBuilder _sb = new StringBuilder(super.toDisplayString());

    	_sb.append(formatDisplayLine("Database name", databaseName));

    	if (AuthenticationType.SQLSERVER.equals(authenticationType))
    	{
    		_sb.append(formatDisplayLine("Authentication mode", "SQL Server"));
    	}
    	else
    	{
    		_sb.append(formatDisplayLine("Authentication mode", "Windows"));
    	}

    	_sb.append(formatDisplayLine("Application name", applicationName));

    	return _sb.toString();
    }


    /**
     * @throws InvalidPropertyException for the following reasons:
     *             <ul>
     *             <li>authenticationType is not in the valid AuthenticationType enumeration</li>
     *             <li>user tried to log in with SQLServer authentication, but didn't provide a username</li>
     *             </ul>
     * @see AbstractSimplePersistentStorageProperties#fromProperties(Properties)
     */
    @Override
	protected void fromProperties(Properties pProperties) throws PropertyException
    {
    	super.fromProperties(pProperties);

    	/*
    	 * Populate local data members with key value pairs from the Properties object.  Validate and throw exceptions as necessary.
    	 */
        databaseName = pProperties.getProperty(AbstractSimplePersistentStorageProperties.JDBC_DATABASE_NAME_KEY);

        // SQL Server identifiers are limited to 128 characters.
        if (databaseName != null && databaseName.length() > 128)
        {
        	throw new InvalidPropertyException(AbstractSimplePersistentStorageProperties.JDBC_DATABASE_NAME_KEY, "Database Name cannot exceed 128 characters.");
        }

        applicationName = pProperties.getProperty(SQLServerPersistentStorageProperties.JDBC_APPLICATION_NAME_KEY);

        if (applicationName != null && applicationName.length() > 128)
        {
        	throw new InvalidPropertyException(SQLServerPersistentStorageProperties.JDBC_APPLICATION_NAME_KEY, "Application Name cannot exceed 128 characters.");
        }

        String _tempString = loadRequired(pProperties, SQLServerPersistentStorageProperties.JDBC_AUTHENTICATION_TYPE_KEY);

        try
        {
        	// valueOf is case-sensitive, so the stored value must match the constant name exactly.
        	authenticationType = AuthenticationType.valueOf(_tempString);
        }
        catch (IllegalArgumentException pIAE)
        {
        	throw new InvalidPropertyException(JDBC_AUTHENTICATION_TYPE_KEY, "Unrecognized authenticationType: " + _tempString, pIAE);
        }

        // Only SQL Server authentication needs a username; Windows authentication uses integrated
        // security with no username.
        if (AuthenticationType.SQLSERVER.equals(authenticationType))
        {
        	if (username == null)
        	{
        		throw new MissingPropertyException(JDBC_USERNAME_KEY);
        	}
        }

        // The URL is built here, after authenticationType, databaseName and applicationName are
        // set, because the super call runs before those fields exist; the later initUrl call in
        // the constructor then finds a URL already in place.
        if (url == null)
        {
            url = constructURL();
            LOGGER.debug("Constructed url: " + url);
        }
    }


    /* (non-Javadoc)
     * @see AbstractPersistentStorageProperties#toProperties(java.util.Properties)
     */
    @Override
	protected void toProperties(Properties pProperties)
    {
    	super.toProperties(pProperties);

        putNonNullProperty(pProperties, AbstractSimplePersistentStorageProperties.JDBC_DATABASE_NAME_KEY, databaseName);
        putNonNullProperty(pProperties, SQLServerPersistentStorageProperties.JDBC_APPLICATION_NAME_KEY, applicationName);

        if (authenticationType != null)
        {
        	putNonNullProperty(pProperties, SQLServerPersistentStorageProperties.JDBC_AUTHENTICATION_TYPE_KEY, authenticationType.toString());
        }
    }


    protected String constructURL()
    {
        StringBuilder _urlSB = new StringBuilder();

        _urlSB.append(SUBPROTOCOL);
        _urlSB.append(";");

        // Braces keep characters such as semicolons in the value from breaking the property list.
        _urlSB.append("serverName={");
        _urlSB.append(serverName);
        _urlSB.append("};");


        if (port != null)
        {
            _urlSB.append("portNumber=");
            _urlSB.append(port);
            _urlSB.append(";");
        }

        if (instanceName != null)
        {
            _urlSB.append("instanceName={");
            _urlSB.append(instanceName);
            _urlSB.append("};");
        }

        if (databaseName != null)
        {
            _urlSB.append("databaseName={");
            _urlSB.append(databaseName);
            _urlSB.append("};");
        }


        if (applicationName != null)
        {
            _urlSB.append("applicationName={");
            _urlSB.append(applicationName);
            _urlSB.append("};");
        }

        _urlSB.append("integratedSecurity=");
        // Only WINDOWS gives true; SQLSERVER or a null type gives false.
        _urlSB.append(AuthenticationType.WINDOWS.equals(authenticationType));
        _urlSB.append(";");

        return _urlSB.toString();
    }
}
