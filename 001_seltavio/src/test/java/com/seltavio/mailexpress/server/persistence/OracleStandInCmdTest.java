/*
 * Runs the database tool against an Oracle-type server at the test JDBC URL, covering user
 * creation, schema checks and the rules for names and passwords. The base class's setUp has the
 * SYSTEM administrator create MEUSER with password mepass before each test, so every test starts
 * with that user in place. create always runs as the administrator, while sql runs statements
 * directly over JDBC to check what the tool left behind.
 */
package com.seltavio.mailexpress.server.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The database tool on the Oracle stand-in, and the rules of OracleDBHandler.
 */
public class OracleStandInCmdTest extends StandInCmdTestBase {

    public OracleStandInCmdTest() {
        super(Arrays.asList("-type", "ORACLE10G", "-server", "localhost", "-instance", "XE"), "SYSTEM", "manager", "MEUSER", "MEUSER",
                "jdbc:oracle:thin:@localhost:1521/XE");
    }

    @Test
    public void createDatabaseAndUserMakesTheUserAndKeepsAnExistingOne() throws Exception {
        assertEquals("MEUSER", sql("SYSTEM", "manager", "SELECT username FROM all_users WHERE username = 'MEUSER'"));
        // MEUSER already exists, so the new password other is not applied; the next check still
        // logs in with mepass.
        assertEquals(PersistentStorageErrorType.SUCCESS, create("ignored", "MEUSER", "-newpassword", "other"));
        assertTrue(log.toString().contains("Login \"MEUSER\" already exists, skipping creation of login."));
        assertEquals("MEUSER", sql("MEUSER", "mepass", "SELECT SYS_CONTEXT('userenv', 'current_schema') FROM DUAL"));

        // the debug log shows the statement without the new user's password
        try {
            // The finally puts the root logger back to INFO, since the -verbose run raises the log
            // level and would otherwise affect later tests.
            assertEquals(PersistentStorageErrorType.SUCCESS, create("JOE", "JOE", "-newpassword", "Hush1234", "-verbose"));
        } finally {
            Logger.getRootLogger().setLevel(Level.INFO);
        }
        assertTrue(log.toString().contains("User [JOE] created"));
        assertFalse(log.toString(), log.toString().contains("Hush1234"));
    }

    @Test
    public void aSchemaThatIsNotThereFailsTheSession() {
        // MEUSER logs in, but the requested schema OTHER does not exist, so the session fails with
        // a general SQL error.
        assertEquals(PersistentStorageErrorType.GENERAL_SQL_ERROR, run("VALIDATE", "MEUSER", "mepass", "-database", "OTHER"));
    }

    @Test
    public void namesAreRequiredAndAtMost30CharactersWithoutQuotes() throws Exception {
        // %31s pads X to 31 characters and replace turns every space into X, giving 31 X's, one
        // over the 30-character limit.
        String _long = String.format("%31s", "X").replace(' ', 'X');
        assertEquals(PersistentStorageErrorType.GENERAL_ERROR, create("db", _long, "-newpassword", "p"));
        assertEquals(PersistentStorageErrorType.GENERAL_ERROR, create("db", "", "-newpassword", "p"));
        // A double quote inside a user name or password is refused, and so is WINDOWS
        // authentication, each as GENERAL_ERROR.
        assertEquals(PersistentStorageErrorType.GENERAL_ERROR, create("db", "A\"B", "-newpassword", "p"));
        assertEquals(PersistentStorageErrorType.GENERAL_ERROR, create("db", "JOE", "-newpassword", "p\"q"));
        assertEquals(PersistentStorageErrorType.GENERAL_ERROR, create("db", "JOE", "-newauthtype", "WINDOWS"));
        // The null result shows that none of the refused calls created a user.
        assertNull(sql("SYSTEM", "manager", "SELECT username FROM all_users WHERE username NOT IN ('SYSTEM', 'MEUSER')"));

        // The 30 X's wrapped in quotes make a 32-character argument that is accepted, so the
        // quotes do not count toward the limit; the login then uses the bare name.
        assertEquals(PersistentStorageErrorType.SUCCESS, create("db", "\"" + _long.substring(1) + "\"", "-newpassword", "p"));
        assertEquals(_long.substring(1), sql(_long.substring(1), "p", "SELECT SYS_CONTEXT('userenv', 'current_schema') FROM DUAL"));
    }
}
