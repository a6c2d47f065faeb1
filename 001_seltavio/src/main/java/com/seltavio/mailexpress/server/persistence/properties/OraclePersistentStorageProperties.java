package com.seltavio.mailexpress.server.persistence.properties;

import com.seltavio.mailexpress.server.persistence.properties.exception.InvalidPropertyException;
import com.seltavio.mailexpress.server.persistence.properties.exception.MissingPropertyException;
import com.seltavio.mailexpress.server.persistence.properties.exception.PropertyException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the persistent storage properties for Oracle Database.  Only setter/getter methods may use username, password or url fields as they may be dynamically built, so they are not guaranteed to exist except through the public API.
 *
 */
public class OraclePersistentStorageProperties extends AbstractSimplePersistentStorageProperties
{
	private static final Logger LOGGER = LoggerFactory.getLogger(OraclePersistentStorageProperties.class);

	// default Oracle Database server port
	private static final int DEFAULT_PORT = 1521;

    protected String schemaName;

    /**
     * Create a new OraclePersistentStorageProperties object with the passed in pProperties.  If no url is given, it is constructed from the other properties.
     *
     * @param pProperties the properties to initialize these methods with.
     * @throws PropertyException if a required property is missing or invalid.
     * @throws IllegalArgumentException if pProperties is null.
     */
    public OraclePersistentStorageProperties(Properties pProperties) throws PropertyException
    {
        super(pProperties);
        initUrl();
    }


    /**
     * Return the Oracle schema name (database name).
     *
     * @return the Oracle schema name (database name).
     */
    public String getSchemaName()
    {
        return schemaName;
    }


    /**
     * @see AbstractSimplePersistentStorageProperties#toDisplayString()
     */
    @Override
	public String toDisplayString()
    {
    	StringBuilder _sb = new StringBuilder(super.toDisplayString());

    	_sb.append(formatDisplayLine("Schema name", schemaName));

    	return _sb.toString();
    }


    /**
     * @throws InvalidPropertyException for the following reasons:
     *             <ul>
     *             <li>schemaName exceeds 30 characters</li>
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
        schemaName = pProperties.getProperty(AbstractSimplePersistentStorageProperties.JDBC_DATABASE_NAME_KEY);

        // Schema name cannot exceed 30 characters if present. Only SID is required, Schema name is optional.
        if (schemaName != null && schemaName.length() > 30)
        {
        	throw new InvalidPropertyException(AbstractSimplePersistentStorageProperties.JDBC_DATABASE_NAME_KEY, "Database Name (schema) cannot exceed 30 characters.");
        }

        // For Oracle the "Service Identifier" field is required.
        if (instanceName == null)
        {
        	throw new MissingPropertyException(AbstractSimplePersistentStorageProperties.JDBC_INSTANCE_NAME_KEY);
        }

        // Username and password may be empty strings, but the keys must exist; only null is
        // rejected.
        if (username == null)
        {
        	throw new MissingPropertyException(JDBC_USERNAME_KEY);
        }

        if (password == null)
        {
        	throw new MissingPropertyException(JDBC_PASSWORD_KEY);
        }
    }


    /* (non-Javadoc)
     * @see AbstractPersistentStorageProperties#toProperties(java.util.Properties)
     */
    @Override
	protected void toProperties(Properties pProperties)
    {
    	super.toProperties(pProperties);

    	// The schema key is always written, as an empty string when unset.
    	if (schemaName == null)
    	{
    		pProperties.setProperty(AbstractSimplePersistentStorageProperties.JDBC_DATABASE_NAME_KEY, "");
    	}
    	else
    	{
    		pProperties.setProperty(AbstractSimplePersistentStorageProperties.JDBC_DATABASE_NAME_KEY, schemaName);
    	}
    }


    /* (non-Javadoc)
     * @see AbstractSimplePersistentStorageProperties#constructURL()
     */
    @Override
    protected String constructURL()
    {
    	// A null server name omits the HOST element entirely, while the port defaults to 1521; for
    	// example server db1 with no port gives (HOST=db1)(PORT=1521).
    	final String _host = serverName == null ? "" : String.format("(HOST=%s)", serverName);
    	final String _port = String.format("(PORT=%d)", port == null ? DEFAULT_PORT : port);

    	return String.format("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)%s%s)(CONNECT_DATA=(SERVICE_NAME=%s)))", _host, _port, instanceName);
    }


}
