package com.seltavio.mailexpress.server.persistence;

/**
 * Outcome codes carried by PersistentStorageException. SUCCESS and WARNINGS describe completed
 * runs, and the other constants name the failing step or database state. The constants are plain
 * enum values with no numbers attached, so any numeric use would come from ordinal order.
 */
public enum PersistentStorageErrorType {

    /** Generic success. */
    SUCCESS,

    /** Successful run, but includes warnings. */
    WARNINGS,

    /** A general error occured. */
    GENERAL_ERROR,

    /** A general SQLException occured. */
    GENERAL_SQL_ERROR,

    /** Invalid command line argument passed to program. */
    INVALID_COMMAND_LINE_ARGUMENTS,

    /** The database exists. */
    DATABASE_EXISTS,

    /** The database does not exist. */
    DATABASE_DOES_NOT_EXIST,

    /** Failed to create the database. */
    DATABASE_CREATION_FAILED,

    /** Database user creation failed. */
    DATABASE_USER_CREATION_FAILED,

    /** Failed to load the database driver. */
    DRIVER_LOAD_FAILED,

    /** Failed to connect to the database. */
    DATABASE_CONNECTION_FAILED,

    /** Failed to connect to the database on time. */
    DATABASE_CONNECTION_TIMEOUT,

    /** Database is in an error state. */
    DATABASE_IN_ERROR_STATE,

    /** Database is in a newer state than this version. */
    DATABASE_IN_NEWER_STATE,

    /** Failed to initialize an empty database. */
    DATABASE_INITIALIZATION_FAILED,

    /** Failed to upgrade a database. */
    DATABASE_UPGRADE_FAILED,

    /** Failed to drop the MailExpress database. */
    DATABASE_DROP_FAILED,

    /** Unable to update properties. */
    PROPERTY_UPDATE_FAILED,
}
