/*
 * Runs the database tool's INIT and CHECK actions against an in-memory HSQLDB loaded from a
 * version 19.0 script, then checks the stored version, the upgraded rows, the rewritten server.xml
 * and its backup. Each test gets its own temporary folder with home and backup directories, and a
 * database URL named after that folder. setUp loads the schema and attaches a log4j appender;
 * steps() then picks the upgrade-step lines out of the captured messages. Other tests drive
 * UpgradeProcessor or single upgraders directly, giving them a DefaultUpgradeEnvironment on the
 * same folders. The run, query and execute helpers each open and close their own connection, so
 * the data lives only in the in-memory database until tearDown shuts it down.
 */
package com.seltavio.mailexpress.server.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltavio.common.progress.NoOpProgressMeter;
import com.seltavio.common.progress.ProgressMeterJDialog;
import com.seltavio.mailexpress.common.CryptHelper;
import com.seltavio.mailexpress.common.ServerXMLConfiguration;
import com.seltavio.mailexpress.server.persistence.upgrade.DefaultUpgradeEnvironment;
import com.seltavio.mailexpress.server.persistence.upgrade.IUpgradeEnvironment;
import com.seltavio.mailexpress.server.persistence.upgrade.SSLProtocolsUpgrader;
import com.seltavio.mailexpress.server.persistence.upgrade.Tomcat7ServerXMLUpgrader;
import com.seltavio.mailexpress.server.persistence.upgrade.UpgradeProcessor;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * INIT on a database at version 19.0 (src/test/resources/upgrade) through the database tool, on
 * HSQLDB, and the rules the upgrade rests on.
 */
public class UpgradeTest {

    /**
     * Expected plain value of License.systemGUID, compared after INIT with the column decrypted
     * under the license's crux.
     */
    private static final String GUID = "3f2504e0-4f89-11d3-9a0c-0305e82c3301";

    static {
        // ClusteringSupportUpgrader stores an identifier in the system preferences: keep them here.
        File _prefs = new File("target/prefs");
        // Creates target/prefs and its .systemPrefs child. As a static initializer it runs once
        // when the class loads, before any test can reach the system preferences.
        new File(_prefs, ".systemPrefs").mkdirs();
        System.setProperty("java.util.prefs.systemRoot", _prefs.getAbsolutePath());
    }

    /**
     * A new temporary folder for each test. Its generated name is also used as the in-memory
     * database name, so no two tests share a database.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String url;
    private File home;
    private File backup;
    /**
     * Rendered message of every event that reaches the root logger while the appender is attached,
     * in logged order. A test clears it by hand when only a later run should count.
     */
    private final List<String> log = new ArrayList<String>();
    /**
     * Takes no layout and has nothing to release on close; its only job is to fill log.
     */
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        protected void append(LoggingEvent pEvent) {
            log.add(pEvent.getRenderedMessage());
        }

        public void close() {
        }

        public boolean requiresLayout() {
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        // A mem: URL keeps the database inside this JVM only, and the SHUTDOWN in tearDown drops
        // it.
        url = "jdbc:hsqldb:mem:" + folder.getRoot().getName();
        home = folder.newFolder("home");
        backup = folder.newFolder("backup");
        // server.xml is placed under home/conf, the path the upgraders and the assertions read.
        FileUtils.copyURLToFile(getClass().getResource("/upgrade/server.xml"), new File(home, "conf/server.xml"));
        // Installation and backup directories are passed as system properties. tearDown clears
        // them so they don't carry over into other tests.
        System.setProperty("me.installation.dir", home.getPath());
        System.setProperty("me.backup.dir", backup.getPath());
        Connection _connection = connect();
        try {
            DatabaseUtils.executeDDLScript(_connection, new InputStreamReader(
                    getClass().getResourceAsStream("/upgrade/database-19.0.sql"), StandardCharsets.UTF_8), true, false);
        } finally {
            _connection.close();
        }
        // The appender is attached only after the 19.0 script has run, so nothing logged while
        // loading it can count as an upgrade step.
        Logger.getRootLogger().addAppender(appender);
    }

    @After
    public void tearDown() throws Exception {
        Logger.getRootLogger().removeAppender(appender);
        System.clearProperty("me.installation.dir");
        System.clearProperty("me.backup.dir");
        // HSQLDB's SHUTDOWN closes the in-memory database and discards its contents.
        execute("SHUTDOWN");
    }

    @Test
    public void initUpgradesTheDatabaseAndServerXml() throws Exception {
        // Set for the INIT run only. The finally clears it even when the assertion fails.
        System.setProperty("eft.permitted", "1");
        try {
            assertEquals(PersistentStorageErrorType.SUCCESS, run("INIT"));
        } finally {
            System.clearProperty("eft.permitted");
        }
        assertEquals("76.0", query("SELECT VERSIONNUMBER FROM DATABASEVERSION"));
        // Going from 19.0 to 76.0 logs 57 "Upgrading from version" lines, one per step. The UI
        // test reads the last of them at index 56.
        assertEquals(57, steps().size());

        // License: the GUID re-encrypted under the license's own crux, the enums as names.
        assertEquals(GUID, new CryptHelper(query("SELECT crux FROM License")).decrypt(
                query("SELECT systemGUID FROM License"), "TrialExpirationDate"));
        // Concatenating the columns into one string lets query, which returns only the first
        // column, check several values at once.
        assertEquals("Full/Licensed/MAIL_EXPRESS", query("SELECT licenseType || '/' || licenseState || '/' || licenseModuleType FROM License"));
        // 36 is the length of a hyphenated UUID string.
        assertEquals(36, query("SELECT systemSerial FROM License").length());
        assertEquals("-1/127.0.0.1:443", query("SELECT GeneralConfig_identifier || '/' || bindingStrings FROM GeneralConfig_bindingStrings WHERE bindingStrings LIKE '127.%'"));
        assertEquals("admin@example.com/Site Admin", query("SELECT email || '/' || personalName FROM UserAccount WHERE identifier = 1"));
        assertEquals("bad.address@example.com/Old Contact <no at sign", query("SELECT email || '/' || personalName FROM UserAccount WHERE identifier = 3"));
        assertEquals("1", query("SELECT permitted FROM EftConfig"));
        assertEquals("4", query("SELECT COUNT(*) FROM EftSyncConfig"));

        XMLConfiguration _xml = new ServerXMLConfiguration(new File(home, "conf/server.xml").getPath()).loadXMLConfiguration();
        assertEquals("[org.apache.catalina.core.AprLifecycleListener]", _xml.getList("Listener[@className]").toString());
        assertFalse(_xml.getList("Service.Connector[@protocol]").contains("AJP/1.3"));
        assertTrue(_xml.getList("Service.Connector[@address]").contains("127.0.0.1"));
        // Connector(1) is the second Connector element, because commons-configuration indexes from
        // zero.
        assertEquals("TLSv1.2", _xml.getString("Service.Connector(1)[@sslEnabledProtocols]"));
        String _ciphers = _xml.getString("Service.Connector(1)[@ciphers]");
        // The cipher list is also the assertion message, so a failure prints it.
        assertFalse(_ciphers, _ciphers.matches(".*(RC4|MD5|3DES).*"));
        assertEquals("0", _xml.getString("Service.Connector(1)[@port]"));
        assertEquals("ROOT", _xml.getString("Service.Engine.Host.Context[@docBase]"));
        // The file under UpgraderBackups equals the untouched resource, which shows server.xml was
        // copied before it was rewritten.
        assertEquals(FileUtils.readFileToString(new File(getClass().getResource("/upgrade/server.xml").toURI()), "UTF-8"),
                FileUtils.readFileToString(new File(backup, "UpgraderBackups/server.xml"), "UTF-8"));

        // CHECK on the upgraded database succeeds. Its log must contain InCurrentStateMessage
        // formatted with 76.0, taken from the same resource bundle the manager uses.
        assertEquals(PersistentStorageErrorType.SUCCESS, run("CHECK"));
        assertTrue(log.contains(MessageFormat.format(ResourceBundle.getBundle(
                "com.seltavio.mailexpress.server.persistence.PersistentStorageManager").getString("InCurrentStateMessage"), "76.0")));
    }

    @Test
    public void initWithUiShowsTheStepsInTheProgressDialog() throws Exception {
        // On a headless JVM the test is skipped rather than failed.
        Assume.assumeFalse("needs a display, e.g. xvfb-run", GraphicsEnvironment.isHeadless());
        assertEquals(PersistentStorageErrorType.SUCCESS, run("INIT", "-ui"));
        assertEquals("76.0", query("SELECT VERSIONNUMBER FROM DATABASEVERSION"));
        // invokeAndWait with an empty Runnable returns only after every event queued on the Swing
        // thread before it has run. That way the dialog's label and bar already hold their last
        // values.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Wait for the dialog's queued updates.
            }
        });
        // Searches every window in the JVM. The first ProgressMeterJDialog found is checked and
        // disposed; fail runs only when none exists.
        for (Window _window : Window.getWindows()) {
            if (_window instanceof ProgressMeterJDialog) {
                JPanel _panel = (JPanel) ((ProgressMeterJDialog) _window).getContentPane();
                assertTrue(_window.isShowing());
                // Content-pane component 0 is the label, which shows the last step's text, and
                // component 1 is the bar, which stands at 1000.
                assertEquals(steps().get(56), ((JLabel) _panel.getComponent(0)).getText());
                assertEquals(1000, ((JProgressBar) _panel.getComponent(1)).getValue());
                _window.dispose();
                return;
            }
        }
        fail("no progress dialog");
    }

    @Test
    public void initRefusesANewerDatabaseAndChangesNothing() throws Exception {
        // 77.0 is above the 76.0 the upgrade ends at.
        execute("UPDATE DATABASEVERSION SET VERSIONNUMBER = '77.0'");
        assertEquals(PersistentStorageErrorType.DATABASE_IN_ERROR_STATE, run("INIT"));
        assertEquals("77.0", query("SELECT VERSIONNUMBER FROM DATABASEVERSION"));
        // licenseType is still in GeneralConfig with its 19.0 value, and there is no
        // UpgraderBackups folder, so not even the server.xml backup was made.
        assertEquals("3", query("SELECT licenseType FROM GeneralConfig"));
        assertFalse(new File(backup, "UpgraderBackups").exists());
    }

    @Test
    public void aFailedStepKeepsTheLastVersionAndInitResumes() throws Exception {
        // Rfc822AddressUpgrader (35.0 to 36.0) fails on its first statement without the accounts.
        execute("ALTER TABLE UserAccount RENAME TO UserAccountAside");
        // The steps from 19.0 up to 35.0 were kept, so the stored version stops at 35.0 instead of
        // falling back to 19.0.
        assertEquals(PersistentStorageErrorType.DATABASE_UPGRADE_FAILED, run("INIT"));
        assertEquals("35.0", query("SELECT VERSIONNUMBER FROM DATABASEVERSION"));

        execute("ALTER TABLE UserAccountAside RENAME TO UserAccount");
        // Clearing the log makes steps() count only the resumed run: 41 steps from 35.0 to 76.0,
        // starting with the one that failed.
        log.clear();
        assertEquals(PersistentStorageErrorType.SUCCESS, run("INIT"));
        assertEquals("Upgrading from version 35.0 to version 36.0: Rfc822 Address", steps().get(0));
        assertEquals(41, steps().size());
        assertEquals("76.0", query("SELECT VERSIONNUMBER FROM DATABASEVERSION"));
        assertEquals("Site Admin", query("SELECT personalName FROM UserAccount WHERE identifier = 1"));
    }

    @Test
    public void aMissingLinkStopsTheUpgradeBeforeAnyStep() throws Exception {
        // 19.5 is a version no upgrade step starts from. The target is
        // UpgradeProcessor.getRequiredVersion().
        IUpgradeEnvironment _environment = new DefaultUpgradeEnvironment(null, null, new PersistentStorageVersion("19.5"),
                UpgradeProcessor.getRequiredVersion(), home, null, null, backup);
        try {
            UpgradeProcessor.upgrade(_environment, new NoOpProgressMeter());
            fail("upgraded from 19.5");
        } catch (PersistentStorageException pExpected) {
            assertEquals(PersistentStorageErrorType.DATABASE_UPGRADE_FAILED, pExpected.getPersistentStorageErrorType());
        }
        // The environment's intermediate version never moved off 19.5.
        assertEquals("19.5", _environment.getIntermediateVersion().toString());
    }

    @Test
    public void serverXmlIsBackedUpUnderAFreeNameBeforeEachRewrite() throws Exception {
        File _serverXml = new File(home, "conf/server.xml");
        String _original = FileUtils.readFileToString(_serverXml, "UTF-8");
        // A 50.0 to 51.0 environment on this test's home and backup folders, reused for every call
        // below.
        IUpgradeEnvironment _environment = new DefaultUpgradeEnvironment(null, null, new PersistentStorageVersion("50.0"),
                new PersistentStorageVersion("51.0"), home, null, null, backup);

        assertTrue(new Tomcat7ServerXMLUpgrader().upgrade(_environment));
        String _upgraded = FileUtils.readFileToString(_serverXml, "UTF-8");
        // A second run on the already upgraded file. The first backup keeps the name server.xml,
        // so this one takes server.xml.1.
        assertTrue(new Tomcat7ServerXMLUpgrader().upgrade(_environment));
        assertEquals(_original, FileUtils.readFileToString(new File(backup, "UpgraderBackups/server.xml"), "UTF-8"));
        assertEquals(_upgraded, FileUtils.readFileToString(new File(backup, "UpgraderBackups/server.xml.1"), "UTF-8"));
        XMLConfiguration _xml = new ServerXMLConfiguration(_serverXml.getPath()).loadXMLConfiguration();
        assertEquals("false", _xml.getString("Service.Engine.Host[@autoDeploy]"));
        assertNull(_xml.getString("Service.Engine.Host[@xmlValidation]"));

        // Without server.xml the step has nothing to do and succeeds.
        assertTrue(_serverXml.delete());
        // With no file to back up, no server.xml.2 is created.
        assertTrue(new Tomcat7ServerXMLUpgrader().upgrade(_environment));
        assertFalse(new File(backup, "UpgraderBackups/server.xml.2").exists());
    }

    @Test
    public void aDmzConnectorWithoutSslProtocolsGetsNoEnabledProtocols() throws Exception {
        File _serverXml = new File(home, "conf/server.xml");
        // A server.xml with a single DMZ connector that has no sslEnabledProtocols attribute.
        FileUtils.writeStringToFile(_serverXml, "<Server><Service><Connector protocol=\"com.seltavio.protocolhandler.DMZProtocolHandler\"/>"
                + "</Service></Server>", "UTF-8");
        assertTrue(new SSLProtocolsUpgrader().upgrade(new DefaultUpgradeEnvironment(null, null, new PersistentStorageVersion("49.0"),
                new PersistentStorageVersion("50.0"), home, null, null, backup)));
        // The upgrader still adds no sslEnabledProtocols to that connector.
        assertNull(new ServerXMLConfiguration(_serverXml.getPath()).loadXMLConfiguration()
                .getString("Service.Connector[@sslEnabledProtocols]"));
    }

    /**
     * Builds the tool's command line: HSQL type, this test's URL, user SA and timeout 0, then
     * -action followed by pArgs. pArgs[0] is therefore the action, and extra flags such as -ui
     * come after it.
     */
    private PersistentStorageErrorType run(String... pArgs) {
        List<String> _args = new ArrayList<String>(Arrays.asList("-type", "HSQL", "-url", url, "-username", "SA", "-timeout", "0", "-action"));
        _args.addAll(Arrays.asList(pArgs));
        return new PersistentStorageManagerCmd().process(_args.toArray(new String[0]));
    }

    /**
     * Keeps only captured lines that start with "Upgrading from version ", in logged order.
     */
    private List<String> steps() {
        List<String> _steps = new ArrayList<String>();
        for (String _line : log) {
            if (_line.startsWith("Upgrading from version ")) {
                _steps.add(_line);
            }
        }
        return _steps;
    }

    private Connection connect() throws SQLException {
        // The same SA user with an empty password that run passes to the tool.
        return DriverManager.getConnection(url, "SA", "");
    }

    private void execute(String pStatement) throws SQLException {
        Connection _connection = connect();
        try {
            // Each statement gets its own connection, which is closed in finally even when the
            // statement throws.
            DatabaseUtils.executeStatement(_connection, pStatement, false);
        } finally {
            _connection.close();
        }
    }

    /**
     * Returns the first column of the first row as a string, or null when there are no rows.
     * Closing the connection in finally releases the statement and result set along with it.
     */
    private String query(String pQuery) throws SQLException {
        Connection _connection = connect();
        try {
            Statement _statement = _connection.createStatement();
            ResultSet _resultSet = _statement.executeQuery(pQuery);
            return _resultSet.next() ? _resultSet.getString(1) : null;
        } finally {
            _connection.close();
        }
    }
}
