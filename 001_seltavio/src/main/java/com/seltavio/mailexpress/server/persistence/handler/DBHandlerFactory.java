package com.seltavio.mailexpress.server.persistence.handler;

import com.seltavio.mailexpress.server.persistence.DBTypeEnum;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;
import com.seltavio.mailexpress.server.persistence.properties.PersistentStoragePropertiesFactory;
import com.seltavio.mailexpress.server.persistence.properties.exception.PropertyException;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates instances of concrete {@link IDBHandler} implementations.
 */
public final class DBHandlerFactory
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DBHandlerFactory.class);


    private DBHandlerFactory()
    {
    }

    /**
     * Returns a DBHandler based on the passed in properties file.
     *
     * @param pFile
     *     The properties file used for persistent storage.
     *
     * @return
     *     A DBHandler, or null if no parameters could be obtained.
     */
    public static IDBHandler getDBHandler(File pFile) throws PropertyException {
        // A null result from the properties factory is passed on as null rather than raised as an
        // error.
        IPersistentStorageProperties _parameters = PersistentStoragePropertiesFactory.getParameters(pFile);
        if (_parameters == null) {
            return null;
        }
        return getDBHandler(_parameters);
    }

    /**
     * Returns a DBHandler based on the passed in Properties.
     *
     * @param pProperties
     *     The properties used for persistent storage.
     *
     * @return
     *     A DBHandler, or null if no parameters could be obtained.
     */
    public static IDBHandler getDBHandler(Properties pProperties) throws PropertyException {
        IPersistentStorageProperties _parameters = PersistentStoragePropertiesFactory.getParameters(pProperties);
        if (_parameters == null) {
            return null;
        }
        return getDBHandler(_parameters);
    }

    /**
     * Returns a DBHandler based on the passed in parameters.
     *
     * @param pParameters
     *     The properties used for persistent storage.
     *
     * @return
     *     A DBHandler, or null if the dialect is invalid.
     */
    public static IDBHandler getDBHandler(IPersistentStorageProperties pParameters)
    {
        String _dialect = pParameters.getDialect();
        // An unrecognized dialect yields a null type; it is logged and null is returned instead of
        // throwing.
        DBTypeEnum _type = DBTypeEnum.fromDialect(_dialect);

        if (_type == null)
        {
            LOGGER.error("Invalid dialect: " + _dialect);
            return null;
        }

        return _type.getDBHandler(pParameters);
    }


    /**
     * Returns a DBHandler based on the passed in DBType.
     *
     * @param pType
     *     The DBType of the desired DBHandler.
     *
     * @return
     *     A DBHandler.
     */
    public static IDBHandler getDBHandler(DBTypeEnum pType)
    {
        // The handler gets no storage parameters; callers must supply them through
        // setPersistentStorageParameters before any code needs them.
        return pType.getDBHandler(null);
    }
}
