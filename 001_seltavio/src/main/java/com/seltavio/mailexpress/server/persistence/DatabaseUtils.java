package com.seltavio.mailexpress.server.persistence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <code>DatabaseUtils</code> class includes static methods for generic
 *  database maintenance functions.
 */
public final class DatabaseUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseUtils.class);

    private DatabaseUtils() {
        // non-instantiable class
    }

    /**
     * Dumps a list of the tables present in the database represented by <code>pConnection</code>.
     * @param pConnection the connection against which to dump the table list.
     * @throws SQLException if an error occurs while retrieving the list of tables.
     */
    public static void dumpTableList(final Connection pConnection) throws SQLException {
        // Output goes only to the DEBUG log. Nothing is returned to the caller.
        DatabaseMetaData _metaData = pConnection.getMetaData();
        ResultSet _resultSet = null;
        try {
            // All filters are null, so every table of every catalog, schema and type is listed.
            _resultSet = _metaData.getTables(null, null, null, null);
            int _tableCount = 0;
            while (_resultSet.next()) {
                _tableCount++;
                String _tableName = _resultSet.getString("TABLE_NAME");
                LOGGER.debug(_tableCount
                          + ": "
                          + _tableName);
            }

            if (_tableCount == 0) {
                LOGGER.debug("No tables present.");
            }
        } catch (SQLException pSQLE) {
            LOGGER.error("Failed to dump list of tables.",
                         pSQLE);
            throw pSQLE;
        } finally {
            try {
                _resultSet.close();
            } catch (Exception pE) {
                // Ignore
            }
        }
    }

    /**
     * Dumps a list of the catalogs present in the database represented by <code>pConnection</code>.
     * @param pConnection pConnection the connection to use in the query.
     * @throws SQLException if an error occurs while executing the query.
     */
    public static void dumpCatalogList(final Connection pConnection) throws SQLException {
        DatabaseMetaData _metaData = pConnection.getMetaData();
        ResultSet _resultSet = null;
        try {
            // Catalog names come from the TABLE_CAT column defined by JDBC for getCatalogs().
            _resultSet = _metaData.getCatalogs();
            int _count = 0;
            while (_resultSet.next()) {
                _count++;
                String _name = _resultSet.getString("TABLE_CAT");
                LOGGER.debug(_count
                          + ": "
                          + _name);
            }

            if (_count == 0) {
                LOGGER.debug("No catalogs present.");
            }
        } catch (SQLException pSQLE) {
            LOGGER.error("Failed to dump list of catalogs.",
                         pSQLE);
            throw pSQLE;
        } finally {
            try {
                _resultSet.close();
            } catch (Exception pE) {
                // Ignore
            }
        }
    }

    /**
     * Checks to see if any table with <code>pTableName</code> exists in the
     * database represented by <code>pConnection</code>.
     * @param pConnection pConnection the connection to use in the query.
     * @param pTableName the name of the table to check for.
     * @param pSchema the schema owner of the table.
     * @return <code>true</code> if a table with <code>pTableName</code> exists, <code>false</code> otherwise.
     * @throws SQLException if an error occurs while executing the query.
     */
    public static boolean tableExists(final Connection pConnection,
                                      final String     pTableName,
                                      final String     pSchema)
         throws SQLException {

        LOGGER.debug("Checking for existence of table \"[{}].[{}]\"", pSchema, pTableName);
        DatabaseMetaData _metaData = pConnection.getMetaData();
        ResultSet _resultSet = null;
        boolean _returnValue = false;
        try {
            // Only the table name is upper-cased, with English rules whatever the default locale
            // (a Turkish one would make "i" a dotted capital). For example, "users"
            // is looked up as "USERS", so a match depends on the database storing the name in
            // upper case. The schema is passed unchanged; under JDBC, null means no schema filter.
            // A null pTableName throws before the query runs.
            _resultSet = _metaData.getTables(null,
                                             pSchema,
                                             pTableName.toUpperCase(Locale.ENGLISH),
                                             null);
            // Any returned row counts as existence; further rows are not inspected.
            _returnValue = _resultSet.next();
        } catch (SQLException pSQLE) {
            LOGGER.error("Failed to check for table existence.", pSQLE);
            throw pSQLE;
        } finally {
            try {
                _resultSet.close();
            } catch (Exception pE) {
                // Ignore
            }
        }

        String _msg = (_returnValue ? "Table \"[{}].[{}]\" exists." :
                       "Table \"[{}].[{}]\" does not exist.");
        LOGGER.debug(_msg, pSchema, pTableName);
        return _returnValue;
    }

    /**
     * Checks to see if a catalog named <code>pCatalogName</code> exists.
     * @param pConnection the connection to use in the query.
     * @param pCatalogName the name of the catalog to check for.
     * @return whether the catalog was found.
     */
    public static boolean catalogExists(final Connection pConnection,
                                       final String pCatalogName)
            throws SQLException {
        LOGGER.debug("Checking for existence of catalog \"" + pCatalogName + "\"");
        DatabaseMetaData _metaData = pConnection.getMetaData();
        ResultSet _resultSet = null;
        boolean _returnValue = false;
        try {
            _resultSet = _metaData.getCatalogs();
            while (_resultSet.next()) {
                String _name = _resultSet.getString("TABLE_CAT");
                // The comparison ignores case, and the loop stops at the first match.
                if (_name.equalsIgnoreCase(pCatalogName)) {
                    _returnValue = true;
                    break;
                }
            }
        } catch (SQLException pSQLE) {
            LOGGER.error("Failed to check for catalog existence.", pSQLE);
            throw pSQLE;
        } finally {
            try {
                _resultSet.close();
            } catch (Exception pE) {
                // Ignore
            }
        }
        if (_returnValue) {
            LOGGER.debug("Catalog \"" + pCatalogName + "\" exists.");
        } else {
            LOGGER.debug("Catalog \"" + pCatalogName + "\" does not exist.");
        }
        return _returnValue;
    }

    /** Executes <code>pStatement</code> on <code>pConnection</code>.  Commits before returning
     *  if <code>pCommit</code> is set.
     *  This method automatically logs <code>pStatement</code> at the DEBUG level.
     *
     *  @param pConnection Database connection for the statement.
     *  @param pStatement the statement to execute.
     *  @param pCommit whether to commit after execution (and roll back on failure).
     *  @throws SQLException if anything anamolous happens.
     */
    public static void executeStatement(final Connection pConnection,
                                        final String     pStatement,
                                        final boolean    pCommit)
         throws SQLException {
        // Overload that always logs the statement text at DEBUG.
        executeStatement(pConnection, pStatement, pCommit, true);
    }

    /** Executes <code>pStatement</code> on <code>pConnection</code>.  Commits before returning
     *  if <code>pCommit</code> is set.
     *  This method allows you to specify whether to log <code>pStatement</code> at the
     *  DEBUG level.
     *  @param pConnection Database connection for the statement.
     *  @param pStatement the statement to execute.
     *  @param pCommit whether to commit after execution (and roll back on failure).
     *  @param pLog whether to log the statement at the DEBUG level.
     *  @throws SQLException if anything anamolous happens.
     */
    public static void executeStatement(final Connection pConnection,
                                        final String     pStatement,
                                        final boolean    pCommit,
                                        final boolean    pLog)
         throws SQLException {

        Statement _statement = null;
        try {
            _statement = pConnection.createStatement();
            if (pLog) {
                LOGGER.debug("Executing statement: " + pStatement);
            }
            _statement.execute(pStatement);
            // Without pCommit, committing and rolling back are left to the caller's transaction
            // handling.
            if (pCommit) {
                pConnection.commit();
            }
        } catch (SQLException pSQLE) {
            // Rollback open actions.
            if (pCommit) {
                // The rollback happens only in commit mode, and the original exception is rethrown
                // afterwards.
                pConnection.rollback();
            }
            throw pSQLE;
        } finally {
            try {
                _statement.close();
            } catch (Exception pE) {
                // Ignore
            }
        }
    }

    /** Executes the DDL statements present in <code>pReader</code> on <code>pConnection</code>.
     *  This method does not restrict the types of DDL that can be used - that is
     *  the caller's responsibility. Individual statements can be organized on
     *  multiple lines.  The legal format is limited to the following:
     *  <ul>
     *    <li> Blank lines are ignored.
     *    <li> Lines that start with "--" are ignored.
     *    <li> All other lines must be SQL statements.
     *    <li> All statements must end in a semi-colon (';').
     *  </ul>
     *
     */
    public static boolean executeDDLScript(final Connection pConnection,
                                           final Reader     pReader,
                                           final boolean    pCommit,
                                           final boolean    pSuppressSQLExceptions)
         throws SQLException, IOException {

        // Statements are read and run one at a time. A statement that fails to parse or execute
        // does not stop earlier statements from having taken effect, and with pCommit each
        // statement is committed on its own.
        BufferedReader _br = null;
        try {
            _br = new BufferedReader(pReader);
            String _statement = readNextStatement(_br);
            while (_statement != null) {
                try {
                    executeStatement(pConnection, _statement, pCommit);
                } catch (SQLException pSQLE) {
                    // When suppressing, the failure is logged with the statement text and
                    // execution moves on to the next statement.
                    if (!pSuppressSQLExceptions) {
                        throw pSQLE;
                    }
                    LOGGER.warn("The following SQLException was suppressed while executing statement: "
                            + _statement,
                            pSQLE);
                }
                _statement = readNextStatement(_br);
            }
        } finally {
            if (_br != null) {
                try {
                    // Closing the BufferedReader also closes pReader, so the caller cannot reuse
                    // it afterwards.
                    _br.close();
                } catch (Exception pE) {
                    // Ignore
                }
            }
        }
        return true;
    }

    /** Returns a messages resource string, adhering to a database-specific keying scheme.
     *  Returns from <code>pBundle</code> the resource that corresponds to the resource
     *  ID <code>pID</code>.  This method first checks for the resource ID to be
     *  prepended with the string form of <code>pDBType</code>; if that resource ID is not found
     *  in <code>pBundle</code>, then <code>pID</code> is used by itself.
     */
    public static String getTypedResource(final ResourceBundle pBundle,
                                          final DBTypeEnum    pDBType,
                                          final String        pID) {
        try {
            // The key is the enum constant name, a dot and pID. For example, ORACLE10G with
            // "create" tries "ORACLE10G.create" first, then "create". If the plain key is also
            // absent, MissingResourceException reaches the caller.
            return pBundle.getString(pDBType
                                  + "."
                                  + pID);
        } catch (MissingResourceException pMRE) {
            return pBundle.getString(pID);
        }
    }


    //
    // Private methods
    //

    /** Reads the next SQL statement from <code>pReader</code> and returns it, or <code>null</code>
     *  when no more SQL statements are available.
     */
    private static String readNextStatement(final BufferedReader pReader)
         throws IOException {

        // Lines are trimmed, so indented "--" lines are also skipped. Only whole lines count as
        // comments. A semicolon ends a statement only at the end of a line, so "a; b;" on one line
        // becomes a single statement.
        StringBuilder _buffer = new StringBuilder();
        while (true) {
            String _line = pReader.readLine();
            if (_line == null) {
                break;
            }
            _line = _line.trim();
            if (_line.length() == 0) {
                // ignore
            } else if (_line.startsWith("--")) {
                // ignore
            } else if (_line.endsWith(";")) {
                // A line holding only ";" ends the statement without adding text.
                if (_line.length() > 1) {
                    // Valid statement
                    _buffer.append(_line.substring(0, _line.length() - 1));
                }
                // The trailing semicolon is dropped and each line ends with a newline. For
                // example, "CREATE TABLE t (" plus "id INT);" yields "CREATE TABLE t (\nid
                // INT)\n".
                _buffer.append("\n");
                return _buffer.toString();
            } else {
                _buffer.append(_line);
                _buffer.append("\n");
            }
        }
        // Text left at end of input without a closing ';' is never executed. It is only logged.
        if (_buffer.length() > 0) {
            LOGGER.warn("Encontered incomplete SQL Statement (statements must end with ';'): "
                      + _buffer.toString());
        }
        return null;
    }
    
}
