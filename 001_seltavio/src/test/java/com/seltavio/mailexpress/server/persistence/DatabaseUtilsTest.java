/*
 * Checks the SQL script runner and table lookup of DatabaseUtils against an in-memory HSQLDB
 * database. setUp opens a connection with auto-commit off, and tearDown issues SHUTDOWN so the
 * memory database is discarded and each test can create table T again. count reads how many rows
 * reached T, which is how both tests see where a script stopped.
 */
package com.seltavio.mailexpress.server.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DatabaseUtilsTest {

    private Connection connection;

    @Before
    public void setUp() throws Exception {
        connection = DriverManager.getConnection("jdbc:hsqldb:mem:utils", "SA", "");
        connection.setAutoCommit(false);
    }

    @After
    public void tearDown() throws Exception {
        // SHUTDOWN discards the in-memory database named utils; without it T would still exist and
        // the next CREATE TABLE T would fail.
        connection.createStatement().execute("SHUTDOWN");
        connection.close();
    }

    private int count() throws SQLException {
        ResultSet _rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM T");
        _rs.next();
        return _rs.getInt(1);
    }

    @Test
    public void theScriptReaderSkipsCommentsAndJoinsLinesUpToTheSemicolon() throws Exception {
        String _script = "-- a comment\n\nCREATE TABLE T (\n  id INT\n);\n   -- indented comment\n"
                + "INSERT INTO T VALUES (1);\nINSERT INTO T VALUES (2);\nINSERT INTO T VALUES (3)\n";
        DatabaseUtils.executeDDLScript(connection, new StringReader(_script), true, false);
        // The last statement has no semicolon and is never run.
        assertEquals(2, count());
        // The lookup finds T when asked for "t", so table names are matched regardless of case.
        assertTrue(DatabaseUtils.tableExists(connection, "t", "PUBLIC"));
        assertFalse(DatabaseUtils.tableExists(connection, "U", "PUBLIC"));

        // a name with an "i" under a Turkish default locale
        DatabaseUtils.executeStatement(connection, "CREATE TABLE LICENSE (id INT)", true);
        Locale _default = Locale.getDefault();
        // Upper-casing "License" under a Turkish default locale turns the i into a dotted capital
        // I, so this assertion holds only when the lookup does not depend on the default locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertTrue(DatabaseUtils.tableExists(connection, "License", "PUBLIC"));
        } finally {
            // Restoring the locale in finally keeps the Turkish default from leaking into later
            // tests even when the assertion fails.
            Locale.setDefault(_default);
        }
    }

    @Test
    public void aFailingStatementStopsTheScriptUnlessSuppressed() throws Exception {
        DatabaseUtils.executeStatement(connection, "CREATE TABLE T (id INT PRIMARY KEY)", true);
        String _script = "INSERT INTO T VALUES (1);\nINSERT INTO T VALUES (1);\nINSERT INTO T VALUES (2);\n";
        try {
            // The second insert repeats primary key 1 and fails, so without suppression the run
            // stops there with only row 1 in T.
            DatabaseUtils.executeDDLScript(connection, new StringReader(_script), true, false);
            throw new AssertionError("expected a failure");
        } catch (SQLException pSQLE) {
            assertEquals(1, count());
        }
        // With suppression both duplicate inserts of 1 fail quietly and the insert of 2 still
        // runs, leaving rows 1 and 2.
        DatabaseUtils.executeDDLScript(connection, new StringReader(_script), true, true);
        assertEquals(2, count());
    }
}
