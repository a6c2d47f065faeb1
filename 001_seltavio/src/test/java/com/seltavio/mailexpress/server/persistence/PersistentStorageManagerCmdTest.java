package com.seltavio.mailexpress.server.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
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
 * The database tool's jobs on HSQLDB, run as main runs them.
 */
public class PersistentStorageManagerCmdTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final StringWriter log = new StringWriter();
    private WriterAppender appender;
    private String url;
    private String propsFile;

    @Before
    public void setUp() throws Exception {
        appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger.getRootLogger().addAppender(appender);
        url = "jdbc:hsqldb:file:" + folder.getRoot() + "/db/me";
        propsFile = new File(folder.getRoot(), "jdbc.properties").getPath();
    }

    @After
    public void tearDown() throws Exception {
        Logger.getRootLogger().removeAppender(appender);
        DriverManager.getConnection(url + ";shutdown=true", "SA", "secret").close();
    }

    static PersistentStorageErrorType run(String... pArgs) {
        return new PersistentStorageManagerCmd().process(pArgs);
    }

    private PersistentStorageErrorType runWithConnection(String pAction, String... pMore) {
        String[] _args = { "-action", pAction, "-type", "HSQL", "-url", url, "-username", "SA", "-password", "secret" };
        String[] _all = new String[_args.length + pMore.length];
        System.arraycopy(_args, 0, _all, 0, _args.length);
        System.arraycopy(pMore, 0, _all, _args.length, pMore.length);
        return run(_all);
    }

    private String query(String pSql) throws Exception {
        Connection _connection = DriverManager.getConnection(url, "SA", "secret");
        try {
            ResultSet _rs = _connection.createStatement().executeQuery(pSql);
            return _rs.next() ? _rs.getString(1) : null;
        } finally {
            _connection.close();
        }
    }

    @Test
    public void propsWritesTheSettingsAndDisplayMasksThePassword() throws Exception {
        assertEquals(PersistentStorageErrorType.SUCCESS, runWithConnection("PROPS", "-propsfile", propsFile));
        Properties _props = new Properties();
        _props.load(Files.newBufferedReader(new File(propsFile).toPath(), StandardCharsets.ISO_8859_1));
        assertEquals(url, _props.getProperty("jdbc.url"));
        assertEquals("org.hsqldb.jdbc.JDBCDriver", _props.getProperty("jdbc.driverClassName"));

        assertEquals(PersistentStorageErrorType.SUCCESS, run("-action", "DISPLAY", "-propsfile", propsFile));
        assertTrue(log.toString().contains(url));
        assertFalse(log.toString().contains("secret"));
    }

    @Test
    public void connectSucceedsAndFailsAtOnceOnAWrongPassword() {
        assertEquals(PersistentStorageErrorType.SUCCESS, runWithConnection("CONNECT"));
        long _start = System.currentTimeMillis();
        assertEquals(PersistentStorageErrorType.DATABASE_CONNECTION_FAILED,
                run("-action", "CONNECT", "-type", "HSQL", "-url", url, "-username", "SA", "-password", "wrong"));
        assertTrue(System.currentTimeMillis() - _start < 5000);
    }

    @Test
    public void initCheckAndDropFollowTheDatabaseState() throws Exception {
        assertEquals(PersistentStorageErrorType.SUCCESS, runWithConnection("CHECK"));
        assertTrue(log.toString().contains("The database is uninitialized."));

        assertEquals(PersistentStorageErrorType.SUCCESS, runWithConnection("INIT", "-Dme.admin.username=boss"));
        assertEquals("76.0", query("SELECT versionNumber FROM DatabaseVersion"));
        assertEquals("boss", query("SELECT username FROM UserAccount WHERE administrator = 1"));
        assertEquals("4", query("SELECT COUNT(*) FROM EftSyncConfig"));
        assertEquals("-1", query("SELECT identifier FROM AbstractSingleton WHERE kind = 'GeneralConfig'"));

        assertEquals(PersistentStorageErrorType.SUCCESS, runWithConnection("INIT"));
        assertTrue(log.toString().contains("The database is current (version 76.0)."));

        assertEquals(PersistentStorageErrorType.SUCCESS, runWithConnection("DROP"));
        log.getBuffer().setLength(0);
        assertEquals(PersistentStorageErrorType.SUCCESS, runWithConnection("CHECK"));
        assertTrue(log.toString().contains("The database is uninitialized."));
    }

    @Test
    public void commandLineErrorsGiveUsageAndTheirExitCode() throws Exception {
        File _errorFile = folder.newFile("error.txt");
        assertEquals(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS, run());
        assertEquals(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS, run("-help"));
        assertEquals(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                run("-action", "NOPE", "-errorfile", _errorFile.getPath()));
        assertEquals(PersistentStorageErrorType.INVALID_COMMAND_LINE_ARGUMENTS,
                run("-type", "HSQL", "-errorfile", _errorFile.getPath()));
        assertTrue(new String(Files.readAllBytes(_errorFile.toPath()), StandardCharsets.UTF_8)
                .contains("Missing required option: -action"));
    }

    @Test
    public void anOptionsFileSuppliesOptionsAndSystemProperties() throws Exception {
        File _options = folder.newFile("options.properties");
        FileWriter _writer = new FileWriter(_options);
        _writer.write("action=INIT\ntype=HSQL\nusername=SA\npassword=secret\n-Dme.admin.email=ops@example.com\n");
        _writer.write("url=" + url.replace(":", "\\:") + "\n");
        _writer.close();
        File _logFile = new File(folder.getRoot(), "tool.log");

        assertEquals(PersistentStorageErrorType.SUCCESS,
                run("-optionsfile", _options.getPath(), "-logfile", _logFile.getPath()));
        assertEquals("ops@example.com", query("SELECT email FROM UserAccount"));
        assertTrue(new String(Files.readAllBytes(_logFile.toPath()), StandardCharsets.UTF_8)
                .contains("The database was initialized."));
    }
}
