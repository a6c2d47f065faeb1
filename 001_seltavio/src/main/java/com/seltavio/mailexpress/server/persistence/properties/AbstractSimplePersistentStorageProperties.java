/*
 * Adds server name, port and instance name to the shared JDBC settings and supplies the
 * fromProperties and toProperties pair used by server-based storage types. Subclasses call
 * fromProperties first, then read their own keys and supply constructURL. initUrl builds the
 * connection URL from those fields only when no explicit URL was given. It must run after
 * fromProperties has finished, which is why subclass constructors call it after super and
 * toProperties calls it before writing.
 */
package com.seltavio.mailexpress.server.persistence.properties;

import com.seltavio.mailexpress.server.persistence.properties.exception.InvalidPropertyException;
import com.seltavio.mailexpress.server.persistence.properties.exception.PropertyException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for properties shared by all "simple" persistent storage types.
 *
 */
public abstract class AbstractSimplePersistentStorageProperties extends AbstractPersistentStorageProperties
{
    public static final String JDBC_DATABASE_NAME_KEY = "jdbc.databaseName";
    public static final String DEFAULT_APPLICATION_NAME = "Mail Express Server";
    public static final String JDBC_SERVER_NAME_KEY = "jdbc.serverName";
    public static final String JDBC_PORT_KEY = "jdbc.port";
    public static final String JDBC_INSTANCE_NAME_KEY = "jdbc.instanceName";

    // Maximum port number
    protected static final int MAX_PORT_NUMBER = 65535;

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSimplePersistentStorageProperties.class);

	// fields common to most persistent storage types
    protected String serverName;
    /**
     * The port is an Integer so that an absent port stays null, letting subclasses either leave it
     * out of the URL or fall back to a default.
     */
    protected Integer port;
    protected String instanceName;

    /**
     * fromProperties runs inside this call. The URL is not built here, because constructURL may
     * need fields that subclasses read only after super.fromProperties returns.
     */
    public AbstractSimplePersistentStorageProperties(Properties pProperties) throws PropertyException
    {
        super(pProperties);
    }

    public String getServerName() {
        return serverName;
    }

    public Integer getPort() {
        return port;
    }

    public String getInstanceName() {
        return instanceName;
    }


    /* (non-Javadoc)
     * @see IPersistentStorageProperties#toDisplayString()
     */
    public String toDisplayString()
    {
        StringBuilder _sb = new StringBuilder(super.toDisplayString());

        _sb.append(formatDisplayLine("Database server", serverName));

        // String.valueOf on a null Integer would give "null", so a missing port is passed as null
        // to show <UNSET>.
        if (port == null)
        {
            _sb.append(formatDisplayLine("Server port", null));
        }
        else
        {
            _sb.append(formatDisplayLine("Server port", String.valueOf(port)));
        }

        _sb.append(formatDisplayLine("Server instance", instanceName));

        return _sb.toString();
    }


    protected abstract String constructURL();

    protected void initUrl()
    {
        // An explicit jdbc.url always wins. The URL is built at most once, so later changes to the
        // other fields do not change it.
        if (url == null)
        {
            url = constructURL();
            LOGGER.debug("Constructed url: " + url);
        }
    }


	protected void fromProperties(Properties pProperties) throws PropertyException
	{
		// Dialect, driver, timeout and server name are required, and reading stops with a
		// MissingPropertyException at the first one that is missing. URL, port, instance name,
		// username and password are optional and stay null when absent.
		dialect = loadRequired(pProperties, AbstractPersistentStorageProperties.JPA_DIALECT_KEY);
		driver = loadRequired(pProperties, JDBC_DRIVER_KEY);
		try
		{
			// For example, "180" gives 180 seconds, while "3m" or "1.5" fails to parse and becomes
			// an InvalidPropertyException naming the key.
			initialConnectionTimeoutSeconds = Long.parseLong(loadRequired(pProperties, JDBC_INITIAL_CONNECTION_TIMEOUT_KEY));
		}
		catch (NumberFormatException pNFE)
		{
			throw new InvalidPropertyException(JDBC_INITIAL_CONNECTION_TIMEOUT_KEY, "Timeout must be a whole number of seconds", pNFE);
		}
		url = pProperties.getProperty(JDBC_URL_KEY);
		serverName = loadRequired(pProperties, AbstractSimplePersistentStorageProperties.JDBC_SERVER_NAME_KEY);

		String _tempString = pProperties.getProperty(AbstractSimplePersistentStorageProperties.JDBC_PORT_KEY);

		// An empty port value is treated as absent and leaves port null.
		if (_tempString != null && _tempString.length() > 0)
		{
			try
			{
				port = Integer.parseInt(_tempString);

				// For example, "70000" parses but is out of range, and "abc" does not parse; both
				// end in an InvalidPropertyException with the same message. The range exception is
				// not a NumberFormatException, so it passes the catch below unchanged.
				if (port < 0 || port > AbstractSimplePersistentStorageProperties.MAX_PORT_NUMBER)
				{
					throw new InvalidPropertyException(AbstractSimplePersistentStorageProperties.JDBC_PORT_KEY, "Port must be between 0 and " + AbstractSimplePersistentStorageProperties.MAX_PORT_NUMBER);
				}
			}
			catch (NumberFormatException pNFE)
			{
		        throw new InvalidPropertyException(AbstractSimplePersistentStorageProperties.JDBC_PORT_KEY, "Port must be between 0 and " + AbstractSimplePersistentStorageProperties.MAX_PORT_NUMBER, pNFE);
			}
		}

		instanceName = pProperties.getProperty(AbstractSimplePersistentStorageProperties.JDBC_INSTANCE_NAME_KEY);
		username = pProperties.getProperty(JDBC_USERNAME_KEY);
		password = pProperties.getProperty(JDBC_PASSWORD_KEY);
	}


	protected void toProperties(Properties pProperties)
	{
	    // initUrl is called first so that a URL built from the fields is saved as jdbc.url and is
	    // read back as an explicit URL next time.
	    initUrl();

	    putNonNullProperty(pProperties, AbstractPersistentStorageProperties.JPA_DIALECT_KEY, dialect);
		putNonNullProperty(pProperties, JDBC_DRIVER_KEY, driver);
		putNonNullProperty(pProperties, JDBC_INITIAL_CONNECTION_TIMEOUT_KEY, Long.toString(initialConnectionTimeoutSeconds));
		putNonNullProperty(pProperties, JDBC_URL_KEY, url);
		putNonNullProperty(pProperties, AbstractSimplePersistentStorageProperties.JDBC_SERVER_NAME_KEY, serverName);

		// This is the same null guard as in toDisplayString; without it, String.valueOf would
		// write the text "null".
		if (port != null)
		{
			putNonNullProperty(pProperties, AbstractSimplePersistentStorageProperties.JDBC_PORT_KEY, String.valueOf(port));
		}

		putNonNullProperty(pProperties, AbstractSimplePersistentStorageProperties.JDBC_INSTANCE_NAME_KEY, instanceName);

		// Username and password are always written, as empty strings when null, so both keys exist
		// in the file; on reload they come back as "" rather than null.
		if (username == null)
		{
			pProperties.setProperty(JDBC_USERNAME_KEY, "");
		}
		else
		{
			pProperties.setProperty(JDBC_USERNAME_KEY, username);
		}

		if (password == null)
		{
			pProperties.setProperty(JDBC_PASSWORD_KEY, "");
		}
		else
		{
			pProperties.setProperty(JDBC_PASSWORD_KEY, password);
		}
	}
}
