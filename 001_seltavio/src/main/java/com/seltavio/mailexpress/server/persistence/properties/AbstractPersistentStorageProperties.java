/*
 * Loads, holds, displays and saves the JDBC connection settings that every storage type shares.
 * The public constructor passes the given Properties to the subclass's fromProperties, which fills
 * the protected fields. toFile later asks the subclass's toProperties to turn those fields back
 * into a Properties object and writes it through a temporary file. toDisplayString and
 * formatDisplayLine build an aligned listing for users that subclasses extend. loadRequired and
 * putNonNullProperty are the shared helpers for reading required keys and writing optional ones.
 */
package com.seltavio.mailexpress.server.persistence.properties;

import com.seltavio.common.util.IOUtils;
import com.seltavio.mailexpress.server.persistence.properties.exception.MissingPropertyException;
import com.seltavio.mailexpress.server.persistence.properties.exception.PropertyException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for properties shared by all persistent storage types.
 *
 */
public abstract class AbstractPersistentStorageProperties implements IPersistentStorageProperties
{
    /**
     * These keys are read and written by the subclasses' fromProperties and toProperties, so
     * changing a value changes the format of existing property files.
     */
    public static final String JDBC_DRIVER_KEY = "jdbc.driverClassName";
    public static final String JDBC_URL_KEY = "jdbc.url";
    public static final String JDBC_USERNAME_KEY = "jdbc.username";
    public static final String JDBC_PASSWORD_KEY = "jdbc.password";
    public static final String JDBC_INITIAL_CONNECTION_TIMEOUT_KEY = "jdbc.initialConnectionTimeout";

    /**
     * Column at which formatDisplayLine starts each value, counted from the start of the key.
     */
    protected static final int DISPLAY_PADDING = 30;

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPersistentStorageProperties.class);

    private static final int MILLIS_PER_SECOND = 1000;

    /**
     * Filled by the subclass's fromProperties while the constructor runs.
     */
    protected String driver;
    protected String dialect;
    protected long initialConnectionTimeoutSeconds;
    protected String username;
    protected String password;
    protected String url;


    /**
     * Because this constructor is private, subclasses can only call the Properties constructor.
     */
    private AbstractPersistentStorageProperties()
    {
    }

    /**
     * fromProperties runs here, before any subclass constructor body and before subclass field
     * initializers. A subclass that gave its fields initial values would therefore have the loaded
     * values overwritten.
     */
    public AbstractPersistentStorageProperties(Properties pProperties) throws PropertyException
    {
        if (pProperties == null)
        {
            throw new IllegalArgumentException("pProperties may not be null");
        }

        fromProperties(pProperties);
    }


    /* (non-Javadoc)
     * @see IPersistentStorageProperties#getUsername()
     */
    public String getUsername() {
        return username;
    }


    /* (non-Javadoc)
     * @see IPersistentStorageProperties#getPassword()
     */
    public String getPassword() {
        return password;
    }


    /* (non-Javadoc)
     * @see IPersistentStorageProperties#getDriver()
     */
    public String getDriver() {
        return driver;
    }


    /* (non-Javadoc)
     * @see IPersistentStorageProperties#getURL()
     */
    public String getURL() {
        return url;
    }

    public String getDialect()
    {
        return dialect;
    }

    public long getInitialConnectionTimeoutMillis()
    {
        // The timeout is stored in seconds, so 180 seconds gives 180 * 1000 = 180000 ms, computed
        // in long arithmetic.
        return initialConnectionTimeoutSeconds * MILLIS_PER_SECOND;
    }


    /**
     * Each concrete type implements these two as a pair. Whatever toProperties writes must be
     * readable by fromProperties, because a file written by toFile is loaded back through the
     * constructor.
     */
    abstract void fromProperties(Properties pProperties) throws PropertyException;
    abstract void toProperties(Properties pProperties);


    /* (non-Javadoc)
     * @see IPersistentStorageProperties#toFile(File)
     */
	public boolean toFile(File pFile)
	{
		File _tempFile = null;
		try
		{
			// The temporary file is created in the target's own directory, with the target's name
			// as its prefix, so the replacement stays within one directory.
			_tempFile = File.createTempFile(pFile.getName(), null, pFile.getParentFile());
		}
		catch (IOException pIOE)
		{
			LOGGER.error("Failed to create temporary file in directory: " + pFile.getAbsolutePath(), pIOE);
			// Returns false without writing anything when no temporary file can be created in the
			// target's directory.
			return false;
		}

		Properties _properties = new Properties();


		toProperties(_properties);

		BufferedOutputStream _bos = null;
		try
		{
			_bos = new BufferedOutputStream(new FileOutputStream(_tempFile));
			// With a null comment, store writes only its timestamp header followed by the entries.
			_properties.store(_bos, null);
		}
        catch (IOException pIOE)
        {
            LOGGER.error("Failed to write out properties to file: " + _tempFile.getAbsolutePath(), pIOE);
            return false;
        }
        finally
        {
        	// Close errors are ignored, so only failures while writing the entries make the method
        	// return false.
        	if (_bos != null)
        	{
        		try
        		{
					_bos.close();
				}
        		catch (Exception pE)
        		{

        		}
        	}
        }

        // The target is handed to safeReplace only after the temporary file has been written in
        // full, and its result becomes the return value.
        return IOUtils.safeReplace(pFile, _tempFile);
	}


    /* (non-Javadoc)
     * @see IPersistentStorageProperties#toDisplayString()
     */
    public String toDisplayString()
    {
        StringBuilder _sb = new StringBuilder();

        _sb.append(formatDisplayLine("Database driver", driver));
        _sb.append(formatDisplayLine("Dialect", dialect));
        _sb.append(formatDisplayLine("Connection URL", url));
        _sb.append(formatDisplayLine("Username", username));

        // The password itself is never shown. A set password appears as eight asterisks, and an
        // unset or empty one appears as <UNSET>, like any other empty field.
        if (password == null || password.length() == 0)
        {
        	_sb.append(formatDisplayLine("Password", null));
        }
        else
        {
        	_sb.append(formatDisplayLine("Password", "********"));
        }

        // Shown in seconds, the unit stored in the file, not in the milliseconds returned by
        // getInitialConnectionTimeoutMillis.
        _sb.append(formatDisplayLine("Connection timeout (secs)", String.valueOf(initialConnectionTimeoutSeconds)));


        return _sb.toString();
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The password is masked here as well, even when it is null, so this text never contains
        // it.
        return new ToStringBuilder(this)
        .append("driver", driver)
        .append("dialect", dialect)
        .append("initialConnectionTimeout", initialConnectionTimeoutSeconds)
        .append("username", username)
        .append("password", "********")
        .append("url", url)
        .toString();
    }


    /**
     * Load the property value specified by pKey from pProperties.
     *
     * @param pProperties the properties object to pull the value from.
     * @param pKey the key to load the value for.
     *
     * @return the value associated with pKey in pProperties.  Guaranteed non-null and non-empty but not necessarily valid.
     *
     * @throws MissingPropertyException if the property is null or empty.
     */
    protected static String loadRequired(Properties pProperties, String pKey) throws MissingPropertyException
    {
    	String _value = pProperties.getProperty(pKey);

    	// An empty value counts as missing, so a line written as "jdbc.driverClassName=" fails the
    	// same way as an absent key.
    	if (_value == null || _value.length() == 0)
    	{
    		throw new MissingPropertyException(pKey);
    	}

    	return _value;
    }


    /**
     * Null values are skipped because Properties, being a Hashtable, rejects a null value with a
     * NullPointerException.
     */
    protected static void putNonNullProperty(Properties pProperties, String pKey, Object pValue)
    {
    	if (pValue != null)
    	{
    		pProperties.put(pKey, pValue);
    	}
    }


    protected String formatDisplayLine(String pKey, String pValue)
    {
    	StringBuilder _sb = new StringBuilder();

    	_sb.append(pKey);
    	_sb.append(": ");

    	// For example, "Dialect: " is 9 characters, so 21 spaces follow and the value starts at
    	// column 31. A key of 29 or more characters makes this negative, so the loop adds nothing
    	// and the value follows ": " directly.
    	int _toAdd = DISPLAY_PADDING - _sb.length();

    	for (int i=0; i<_toAdd; i++)
    	{
    		_sb.append(" ");
    	}

        // An empty string is shown as <UNSET> just like null, as the interface promises for unset
        // fields.
        if (pValue == null || pValue.length() == 0)
        {
            _sb.append("<UNSET>");
        }
        else
        {
            _sb.append(pValue);
        }

        _sb.append("\n");

        return _sb.toString();
    }
}
