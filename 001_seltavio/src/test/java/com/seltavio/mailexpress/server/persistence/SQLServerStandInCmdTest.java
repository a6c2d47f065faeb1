/*
 * Runs the database tool against a SQL Server-type server at the test JDBC URL, covering database
 * and login creation, validation warnings, collation handling and name limits. The base class's
 * setUp has the sa administrator create database medb and login meuser with password mepass before
 * each test, and the tests check or alter that pair. admin runs statements as sa over JDBC, and
 * runAsUser runs tool actions as meuser against medb.
 */
package com.seltavio.mailexpress.server.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/**
 * The database tool on the SQL Server stand-in, and the rules of SQLServerDBHandler.
 */
public class SQLServerStandInCmdTest extends StandInCmdTestBase {

    /**
     * Joins database users to server logins by sid to find the database user that login meuser
     * maps to, in whichever database the connection is using; callers run USE [medb] first.
     */
    private static final String DBO_OF_MEUSER = "SELECT dp.name FROM sys.database_principals dp JOIN sys.server_principals sp"
            + " ON dp.sid = sp.sid WHERE sp.name = 'meuser'";

    public SQLServerStandInCmdTest() {
        super(Arrays.asList("-type", "SQLSERVER", "-server", "localhost", "-authtype", "SQLSERVER"), "sa", "sa", "medb", "meuser",
                "jdbc:sqlserver://localhost");
    }

    private String admin(String... pStatements) throws Exception {
        return sql("sa", "sa", pStatements);
    }

    @Test
    public void createDatabaseAndUserMakesTheLoginTheDatabaseAndItsUser() throws Exception {
        // A new database gets a case-sensitive collation with snapshot isolation and read
        // committed snapshot both on; concatenating the three values lets one string check all of
        // them.
        assertEquals("SQL_Latin1_General_CP1_CS_AS 1 1", admin("SELECT collation_name || ' ' || snapshot_isolation_state || ' '"
                + " || is_read_committed_snapshot_on FROM sys.databases WHERE name = 'medb'"));
        // Creation also makes medb the login's default database and adds a user of the same name
        // to the db_owner role.
        assertEquals("medb", admin("SELECT default_database_name FROM sys.server_principals WHERE name = 'meuser'"));
        assertEquals("meuser", admin("USE [medb]", DBO_OF_MEUSER));
        assertEquals("db_owner", admin("USE [medb]", "SELECT r.name FROM sys.database_role_members m JOIN sys.database_principals r"
                + " ON m.role_principal_id = r.principal_id JOIN sys.database_principals u ON m.member_principal_id = u.principal_id"
                + " WHERE u.name = 'meuser'"));

        // Creating medb again returns DATABASE_EXISTS rather than reusing the existing database.
        assertEquals(PersistentStorageErrorType.DATABASE_EXISTS, create("medb", "meuser", "-newpassword", "mepass"));
        // A SQLSERVER-authentication login without -newpassword is a command-line error.
        assertEquals(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS, create("other", "joe"));
        // The WINDOWS type in pMore comes before the SQLSERVER type that create appends, so it
        // wins and needs no password; the login HOST\bob is stored with type U.
        assertEquals(PersistentStorageErrorType.SUCCESS, create("windb", "HOST\\bob", "-newauthtype", "WINDOWS"));
        assertEquals("U", admin("SELECT type FROM sys.server_principals WHERE name = 'HOST\\bob'"));
    }

    @Test
    public void aFailedLoginCreationReportsTheStatementWithoutThePassword() {
        // Run as meuser instead of sa, the login cannot be created, and the logged statement shows
        // asterisks in place of the password.
        assertEquals(PersistentStorageErrorType.DATABASE_USER_CREATION_FAILED, run("CREATE_DATABASE_AND_USER", "meuser", "mepass",
                "-database", "db2", "-newuser", "joe", "-newauthtype", "SQLSERVER", "-newpassword", "Hush1234"));
        assertTrue(log.toString(), log.toString().contains("CREATE LOGIN [joe] WITH PASSWORD = N'********'"));
        assertFalse(log.toString(), log.toString().contains("Hush1234"));
    }

    @Test
    public void validationWarnsOfCollationSnapshotsAndSchemaAndFailsOnAMissingDatabase() throws Exception {
        // Makes medb case-insensitive, turns both snapshot options off and moves meuser's default
        // schema away from dbo, so each validation has something to warn about.
        admin("ALTER DATABASE [medb] COLLATE SQL_Latin1_General_CP1_CI_AS", "ALTER DATABASE [medb] SET ALLOW_SNAPSHOT_ISOLATION OFF",
                "ALTER DATABASE [medb] SET READ_COMMITTED_SNAPSHOT OFF", "USE [medb]", "ALTER USER [meuser] WITH DEFAULT_SCHEMA = [meuser]");
        // Each problem found is reported as WARNINGS rather than as a failure.
        assertEquals(PersistentStorageErrorType.WARNINGS, runAsUser("VALIDATE_DATABASE"));
        assertTrue(log.toString().contains("The collation of the database \"medb\" is not case-sensitive."));
        assertTrue(log.toString().contains("Snapshot isolation is off for the database \"medb\"."));
        assertTrue(log.toString().contains("Read committed snapshot is off for the database \"medb\"."));
        assertEquals(PersistentStorageErrorType.WARNINGS, runAsUser("VALIDATE_DATABASE_USER"));
        assertTrue(log.toString().contains("The default schema of the user \"meuser\" is \"meuser\", not \"dbo\"."));
        assertEquals(PersistentStorageErrorType.WARNINGS, runAsUser("VALIDATE"));

        admin("DROP DATABASE [medb]");
        // After the drop the same check reports DATABASE_DOES_NOT_EXIST instead of warnings.
        assertEquals(PersistentStorageErrorType.DATABASE_DOES_NOT_EXIST, runAsUser("VALIDATE_DATABASE"));
    }

    @Test
    public void theServerCollationIsMadeCaseSensitive() throws Exception {
        // Each pair gives a server collation and the collation the new database should get: the CI
        // variant becomes CS, while the binary, the already case-sensitive and the one without a
        // CI part are kept unchanged.
        String[][] _cases = { { "Latin1_General_100_CI_AS", "Latin1_General_100_CS_AS" }, { "Latin1_General_BIN", "Latin1_General_BIN" },
            { "Latin1_General_CS_AS", "Latin1_General_CS_AS" }, { "Hebrew", "Hebrew" } };
        for (String[] _case : _cases) {
            // A separate directory per case means medb does not exist there yet, so each creation
            // starts from an empty server.
            System.setProperty("stub.db.dir", new File(folder.getRoot(), _case[0]).getPath());
            System.setProperty("stub.sqlserver.collation", _case[0]);
            try {
                assertEquals(PersistentStorageErrorType.SUCCESS, create("medb", "meuser", "-newpassword", "mepass"));
            } finally {
                // Only the collation property is cleared here; stub.db.dir is cleared by the base
                // class's tearDown.
                System.clearProperty("stub.sqlserver.collation");
            }
            assertEquals(_case[1], admin("SELECT collation_name FROM sys.databases WHERE name = 'medb'"));
        }
    }

    @Test
    public void namesAreRequiredAndAtMost128Characters() throws Exception {
        // %129s pads x to 129 characters and replace fills the spaces with x, one over the
        // 128-character limit.
        String _long = String.format("%129s", "x").replace(' ', 'x');
        assertEquals(PersistentStorageErrorType.GENERAL_ERROR, create(_long, "joe", "-newpassword", "p"));
        assertEquals(PersistentStorageErrorType.GENERAL_ERROR, create("db2", _long, "-newpassword", "p"));
        assertEquals(PersistentStorageErrorType.GENERAL_ERROR, create("", "joe", "-newpassword", "p"));
        assertEquals(PersistentStorageErrorType.GENERAL_ERROR, create("db2", "", "-newpassword", "p"));
        // Both nulls show that none of the refused calls left a database or login behind.
        assertNull(admin("SELECT name FROM sys.databases WHERE name = 'db2'"));
        assertNull(admin("SELECT name FROM sys.server_principals WHERE name = 'joe'"));
    }

    @Test
    public void anExistingLoginAndItsDboUserAreKept() throws Exception {
        // Because login sa already exists and maps to dbo, creation skips both the login and the
        // database user, and in sadb sa appears as dbo.
        assertEquals(PersistentStorageErrorType.SUCCESS, create("sadb", "sa", "-newpassword", "ignored"));
        assertTrue(log.toString().contains("Login [sa] already exists, skipping creation of login."));
        assertTrue(log.toString().contains("Login [sa] already has dbo, skipping creation of user."));
        assertEquals("dbo", sql("sa", "sa", "USE [sadb]", "SELECT dp.name FROM sys.database_principals dp JOIN sys.server_principals sp"
                + " ON dp.sid = sp.sid WHERE sp.name = 'sa'"));
    }
}
