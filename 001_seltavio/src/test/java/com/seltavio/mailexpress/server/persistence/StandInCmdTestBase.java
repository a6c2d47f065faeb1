package com.seltavio.mailexpress.server.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database tool's jobs on a stand-in server (see stubs/), run as main runs them: the administrator
 * makes a database and user in setUp, the other jobs run as that user.
 */
public abstract class StandInCmdTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final StringWriter log = new StringWriter();
    private WriterAppender appender;

    private final List<String> server;
    private final String adminUser;
    private final String adminPassword;
    private final String database;
    private final String newUser;
    private final String jdbcUrl;

    /**
     * @param pServer the type, server and authentication options
     * @param pAdminUser the administrator's login and its password
     * @param pDatabase the database the administrator makes, named as the tool is given it
     * @param pNewUser the user the administrator makes, named as the server stores it
     * @param pJdbcUrl a JDBC URL of the stand-in, for the statements tests run themselves
     */
    protected StandInCmdTestBase(List<String> pServer, String pAdminUser, String pAdminPassword, String pDatabase, String pNewUser,
            String pJdbcUrl) {
        this.server = pServer;
        this.adminUser = pAdminUser;
        this.adminPassword = pAdminPassword;
        this.database = pDatabase;
        this.newUser = pNewUser;
        this.jdbcUrl = pJdbcUrl;
    }

    @Before
    public void setUp() {
        // This is set before the creation below, so the database lands in this test's folder and
        // each test starts with none from earlier tests.
        System.setProperty("stub.db.dir", folder.getRoot().getPath());
        appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getRootLogger().addAppender(appender);
        // Every test starts with the database and its user, whose password mepass is the one
        // runAsUser logs in with.
        assertEquals(PersistentStorageErrorType.SUCCESS, create(database, newUser, "-newpassword", "mepass"));
    }

    @After
    public void tearDown() {
        Logger.getRootLogger().removeAppender(appender);
        // This is cleared so later tests do not point at this test's deleted folder.
        System.clearProperty("stub.db.dir");
    }

    /**
     * Creates pDatabase and pUser as the administrator. The new user gets SQLSERVER authentication
     * unless pMore names another type.
     */
    protected PersistentStorageErrorType create(String pDatabase, String pUser, String... pMore) {
        // the first of a repeated option counts, so pMore can name another -newauthtype
        List<String> _args = new ArrayList<String>(Arrays.asList(pMore));
        _args.addAll(Arrays.asList("-database", pDatabase, "-newuser", pUser, "-newauthtype", "SQLSERVER"));
        return run("CREATE_DATABASE_AND_USER", adminUser, adminPassword, _args.toArray(new String[0]));
    }

    /** Runs an action as pUser, with the server options. */
    protected PersistentStorageErrorType run(String pAction, String pUser, String pPassword, String... pMore) {
        List<String> _args = new ArrayList<String>(Arrays.asList("-action", pAction, "-username", pUser, "-password", pPassword));
        _args.addAll(server);
        _args.addAll(Arrays.asList(pMore));
        return new PersistentStorageManagerCmd().process(_args.toArray(new String[0]));
    }

    protected PersistentStorageErrorType runAsUser(String pAction, String... pMore) {
        // -database comes before pMore, so pMore cannot name another database.
        List<String> _args = new ArrayList<String>(Arrays.asList("-database", database));
        _args.addAll(Arrays.asList(pMore));
        return run(pAction, newUser, "mepass", _args.toArray(new String[0]));
    }

    /** Runs the statements as pUser; returns the first column of the last one's first row. */
    protected String sql(String pUser, String pPassword, String... pStatements) throws Exception {
        // Each call opens its own connection and closes it in the finally block.
        Connection _connection = DriverManager.getConnection(jdbcUrl, pUser, pPassword);
        try {
            String _value = null;
            for (String _sql : pStatements) {
                Statement _statement = _connection.createStatement();
                // execute returns false for USE and updates, which leave _value unchanged. The
                // result comes from the last statement that gave a result set, and is null if that
                // set has no rows.
                if (_statement.execute(_sql)) {
                    ResultSet _rs = _statement.getResultSet();
                    _value = _rs.next() ? _rs.getString(1) : null;
                }
            }
            return _value;
        } finally {
            _connection.close();
        }
    }

    @Test
    public void propsWritesTheServersSettingsAndDisplayShowsThem() throws Exception {
        File _file = new File(folder.getRoot(), "jdbc.properties");
        assertEquals(PersistentStorageErrorType.SUCCESS, runAsUser("PROPS", "-propsfile", _file.getPath()));
        Properties _props = new Properties();
        _props.load(new FileReader(_file));
        // jdbc.databaseName holds the database. The driver class written must be the one
        // DriverManager chooses for the written URL.
        assertEquals(database, _props.getProperty("jdbc.databaseName"));
        assertEquals(_props.getProperty("jdbc.driverClassName"),
                DriverManager.getDriver(_props.getProperty("jdbc.url")).getClass().getName());

        // DISPLAY reads only the props file, so the user name and password are empty.
        assertEquals(PersistentStorageErrorType.SUCCESS, run("DISPLAY", "", "", "-propsfile", _file.getPath()));
        assertTrue(log.toString().contains(_props.getProperty("jdbc.url")));
    }

    @Test
    public void connectLogsTheUserIn() {
        assertEquals(PersistentStorageErrorType.SUCCESS, runAsUser("CONNECT"));
    }

    @Test
    public void initCheckAndDropFollowTheDatabaseState() throws Exception {
        assertEquals(PersistentStorageErrorType.SUCCESS, runAsUser("INIT"));
        assertEquals("76.0", sql(newUser, "mepass", "SELECT VERSIONNUMBER FROM DATABASEVERSION"));
        assertEquals("4", sql(newUser, "mepass", "SELECT COUNT(*) FROM EftSyncConfig"));

        assertEquals(PersistentStorageErrorType.SUCCESS, runAsUser("CHECK"));
        assertTrue(log.toString().contains("The database is current (version 76.0)."));

        assertEquals(PersistentStorageErrorType.SUCCESS, runAsUser("DROP"));
        // The log is cleared so that "uninitialized" comes from the CHECK after DROP.
        log.getBuffer().setLength(0);
        assertEquals(PersistentStorageErrorType.SUCCESS, runAsUser("CHECK"));
        assertTrue(log.toString().contains("The database is uninitialized."));
    }

    @Test
    public void theNewDatabaseAndUserAreValid() {
        // A freshly created database and user pass every validation without warnings.
        assertEquals(PersistentStorageErrorType.SUCCESS, runAsUser("VALIDATE_DATABASE"));
        assertEquals(PersistentStorageErrorType.SUCCESS, runAsUser("VALIDATE_DATABASE_USER"));
        assertEquals(PersistentStorageErrorType.SUCCESS, runAsUser("VALIDATE"));
    }
}
