package com.seltavio.mailexpress.server.persistence.properties;

import com.seltavio.mailexpress.server.persistence.DBTypeEnum;
import com.seltavio.mailexpress.server.persistence.properties.exception.MissingPropertyException;
import com.seltavio.mailexpress.server.persistence.properties.exception.PropertyException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to create IPersistentStorageProperties objects based on the DBTypeEnum matching the configured dialect.
 *
 */
public final class PersistentStoragePropertiesFactory
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PersistentStoragePropertiesFactory.class);

    private PersistentStoragePropertiesFactory()
    {
        // prevent instantiation
    }


    /**
     * Get the appropriate IPersistentStorageProperties object for pProperties which can contain look similar to AbstractPersistentStorageProperties for each DB type.
     *
     * @param pProperties the Properties object representing the persistent storage location.
     * @throws PropertyException if the instance can't be created
     */
    public static IPersistentStorageProperties getParameters(Properties pProperties) throws PropertyException
    {
        // The storage type is chosen only from the dialect; an unknown or absent dialect is
        // reported as a missing dialect.
        String _dialect = pProperties.getProperty(IPersistentStorageProperties.JPA_DIALECT_KEY);

        DBTypeEnum _type = DBTypeEnum.fromDialect(_dialect);

        if (_type == null)
        {
        	throw new MissingPropertyException(IPersistentStorageProperties.JPA_DIALECT_KEY);
        }

        LOGGER.debug("DBTypeEnum type: " + _type);


		return _type.getParameters(pProperties);
    }


    /**
     * Get the appropriate IPersistentStorageProperties object for pFile which can be any properties file with the required persistent storage properties.
     *
     * @param pFile a properties file with at least the required persistent storage properties.
     * @return if pFile exists and is valid, the appropriate IPersistentStorageProperties object.  Null otherwise.
     * @throws PropertyException if the instance can't be created
     */
    public static IPersistentStorageProperties getParameters(File pFile) throws PropertyException
    {
        LOGGER.debug("Loading JDBC properties from file: "+pFile.getAbsolutePath());
        // A missing or unreadable file returns null rather than throwing.
        if(pFile.exists() && pFile.canRead())
        {
            BufferedInputStream _bis = null;
            try
            {
                _bis = new BufferedInputStream(new FileInputStream(pFile));

                Properties _properties = new Properties();
                _properties.load(_bis);

                // PropertyException from parsing is not caught here and reaches the caller; only
                // I/O and argument errors turn into a null return.
                return getParameters(_properties);
            }
            catch (IOException pIOE)
            {
                LOGGER.error("Failed to load required persistent storage properties from file: " + pFile.getAbsolutePath(), pIOE);
            }
            catch (IllegalArgumentException pIAE)
            {
                // Properties.load throws IllegalArgumentException on a malformed unicode escape in
                // the file.
                LOGGER.error("Failed to load required persistent storage properties from file: " + pFile.getAbsolutePath(), pIAE);
            }
            finally
            {
                if(_bis != null)
                {
                    try
                    {
                        _bis.close();
                    } catch (Exception e)
                    {
                        // swallow
                    }
                }
            }
        }
        else
        {
            LOGGER.error("Unable to read persistent storage properties file: "+pFile.getAbsolutePath());
        }
        return null;
    }
}
