package com.seltavio.mailexpress.server.persistence;

/**
 * Credential modes for SQL Server connections.
 */
public enum AuthenticationType {
    SQLSERVER,  // SQL Server authentication
    WINDOWS  // Windows authentication
}
