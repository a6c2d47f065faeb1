/*
 * Database handler for HSQLDB: it passes DBTypeEnum.HSQL to DefaultDBHandler and inherits all
 * other behaviour.
 */
package com.seltavio.mailexpress.server.persistence.handler;

import com.seltavio.mailexpress.server.persistence.DBTypeEnum;
import com.seltavio.mailexpress.server.persistence.PersistentStorageException;
import com.seltavio.mailexpress.server.persistence.properties.IPersistentStorageProperties;

import java.sql.Connection;

/**
 * HSQLDB handler - works with HSQLDB driver
 *
 */
public class HSQLDBHandler extends DefaultDBHandler {

    /**
     * Constructor
     */
    public HSQLDBHandler() {
        super(DBTypeEnum.HSQL);
    }

    /**
     * Constructor
     * @param pParameters the persistent storage parameters
     */
    public HSQLDBHandler(IPersistentStorageProperties pParameters) {
        super(DBTypeEnum.HSQL, pParameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDefaultSchema(Connection pConnection) throws PersistentStorageException {
        // The connection is not queried, so every user and session is reported as having the
        // schema PUBLIC.
        return "PUBLIC";
    }

}
