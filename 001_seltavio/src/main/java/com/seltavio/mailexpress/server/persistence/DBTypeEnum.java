/*
 * Maps each supported database to a dialect class name and to factories for its connection
 * properties and its handler. A caller can look a type up by dialect with fromDialect, build
 * properties from a Properties object with getParameters, then pass those to getDBHandler.
 * SQLSERVER and ORACLE10G override both factories, HSQL overrides only the handler, and MYSQL5
 * uses both defaults.
 */
package com.seltavio.mailexpress.server.persistence;

import com.seltavio.mailexpress.server.persistence.handler.DefaultDBHandler;
import com.seltavio.mailexpress.server.persistence.handler.HSQLDBHandler;
import com.seltavio.mailexpress.server.persistence.handler.IDBHandler;
import com.seltavio.mailexpress.server.persistence.handler.OracleDBHandler;
import com.seltavio.mailexpress.server.persistence.handler.SQLServerDBHandler;
import com.seltavio.mailexpress.server.persistence.properties.DefaultPersistentStorageProperties;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;
import com.seltavio.mailexpress.server.persistence.properties.OraclePersistentStorageProperties;
import com.seltavio.mailexpress.server.persistence.properties.SQLServerPersistentStorageProperties;
import com.seltavio.mailexpress.server.persistence.properties.exception.PropertyException;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DBTypeEnum {

    /** SQLServer */
    SQLSERVER("com.seltavio.mailexpress.util.MailExpressSQLServerDialect") {
        // Builds SQL Server specific properties; a PropertyException from their constructor
        // propagates to the caller.
        @Override
        public IPersistentStorageProperties getParameters(Properties pProperties)
             throws PropertyException {
            return new SQLServerPersistentStorageProperties(pProperties);
        }

        @Override
        public IDBHandler getDBHandler(IPersistentStorageProperties pParameters) {
            return new SQLServerDBHandler(pParameters);
        }
    },
    ORACLE10G("com.seltavio.mailexpress.util.MailExpressOracleDialect") {
        @Override
        public IPersistentStorageProperties getParameters(Properties pProperties)
                throws PropertyException {
            return new OraclePersistentStorageProperties(pProperties);
        }

        @Override
        public IDBHandler getDBHandler(IPersistentStorageProperties pParameters) {
            return new OracleDBHandler(pParameters);
        }
    },
    /** MySQL5 */
    MYSQL5("org.hibernate.dialect.MySQL5Dialect"),

    /** HSQL (HypersonicSQL) */
    HSQL("org.hibernate.dialect.HSQLDialect") {
        // HSQL keeps the default properties from getParameters but gets its own handler.
        @Override
        public IDBHandler getDBHandler(IPersistentStorageProperties pParameters) {
            return new HSQLDBHandler(pParameters);
        }
    };

    private static final Logger LOGGER = LoggerFactory.getLogger(DBTypeEnum.class);

    /**
     * Each constant stores its dialect class name once; getDialect and fromDialect read it.
     */
    DBTypeEnum(String pDialect) {
        this.dialect = pDialect;
    }

    /** Returns the dialect class name. */
    public String getDialect() {
        return dialect;
    }

    /** Returns the <code>DBTypeEnum</code> instance that corresponds to
     *  <code>pDialect</code> or <code>null</code> if no such instance exists.
     *  @param pDialect the dialect class name to check.
     */
    public static DBTypeEnum fromDialect(String pDialect) {
        // Compares without regard to case and returns the first match, so
        // "org.hibernate.dialect.hsqldialect" yields HSQL; a null pDialect matches nothing, since
        // equalsIgnoreCase returns false for null.
        DBTypeEnum[] _types = values();
        for (int i = 0; i < _types.length; i++) {
            if (_types[i].getDialect().equalsIgnoreCase(pDialect)) {
                return _types[i];
            }
        }
        // Not found
        LOGGER.error("Unrecognized dialect: " + pDialect);
        // Callers must check for null; the failure has only been logged, not thrown.
        return null;
    }

    /** Returns an instance of <code>IPersistentStorageProperties</code> for
     *  this database type, built from <code>pProperties</code>.
     */
    public IPersistentStorageProperties getParameters(Properties pProperties)
            throws PropertyException {
        // Default for the constants that do not override it, here MYSQL5 and HSQL.
        return new DefaultPersistentStorageProperties(pProperties);
    }

    /** Returns an instance of <code>IDBHandler</code> for this database type.
     */
    public IDBHandler getDBHandler(IPersistentStorageProperties pParameters) {
        // Default for MYSQL5; passes this constant along with pParameters to the shared handler.
        return new DefaultDBHandler(this, pParameters);
    }


    //
    // Private members
    //

    private String dialect;
}
