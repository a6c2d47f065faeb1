package com.seltavio.mailexpress.server.persistence.properties;

import java.io.File;

/**
 * Interface to be implemented by all IPersistentStorageProperties.
 *
 */
public interface IPersistentStorageProperties
{
    /**
     * The path is relative; it is resolved by the caller against the installation directory.
     */
    public static final String DEFAULT_RELATIVE_WEBAPP_JDBC_PROPERTIES_FILE = "webapps/ROOT/WEB-INF/classes/jdbc.properties";

    public static final String JPA_DIALECT_KEY = "jpa.dialect";

    public static final long DEFAULT_CONNECTION_TIMEOUT_SECONDS = 180;

    public abstract String getDialect();

    public abstract String getDriver();

    public abstract String getUsername();

    public abstract String getPassword();

    public abstract String getURL();

    public abstract long getInitialConnectionTimeoutMillis();

    /**
     * @return a string suitable for immediate display to a user.  Any fields that are not set are displayed as <UNSET>.  Let me repeat this.  This string is for user consumption.
     */
    public abstract String toDisplayString();


    /**
     * Write these properties out to the passed in pFile.
     *
     * @param pFile the file to write to.
     * @return true on success, false otherwise.
     */
    public abstract boolean toFile(File pFile);
}
