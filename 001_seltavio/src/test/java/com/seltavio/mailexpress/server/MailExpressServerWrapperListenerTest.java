/*
 * Runs the server through its wrapper listener against a temporary copy of conf and webapps,
 * checking the page it serves, the stop message in the log and the exit codes of failed starts.
 * setUp points catalina.home and catalina.base at that copy and passes freshly chosen ports
 * through system properties, so the listener must be created and started only after setUp has run.
 * Each test builds its own listener by reflection and calls stop after every start, whether the
 * start succeeded or not.
 */
package com.seltavio.mailexpress.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.catalina.startup.MailExpressServer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts and stops the server as the service wrapper does, on a copy of home/ with free ports.
 */
public class MailExpressServerWrapperListenerTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the copied
     * home and its logs never carry over between tests.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private File home;

    private int httpPort;

    @Before
    public void setUp() throws Exception {
        home = temporaryFolder.newFolder("home");
        FileUtils.copyDirectory(new File("conf"), new File(home, "conf"));
        FileUtils.copyDirectory(new File("webapps"), new File(home, "webapps"));
        System.setProperty("catalina.home", home.getPath());
        System.setProperty("catalina.base", home.getPath());
        System.setProperty("me.http.address", "localhost");
        // freePort closes its socket before returning, so the port is only probably free; another
        // process could still take it before the server binds.
        httpPort = freePort();
        System.setProperty("me.http.port", String.valueOf(httpPort));
        System.setProperty("me.shutdown.port", String.valueOf(freePort()));
        // The DMZ connector points at a gateway that is not running; it keeps trying to connect.
        System.setProperty("me.dmz.gateway.host", "localhost");
        System.setProperty("me.dmz.gateway.port", String.valueOf(freePort()));
        System.setProperty("me.dmz.public.port", String.valueOf(freePort()));
    }

    @Test
    public void servesThePlaceholderPageUntilStopped() throws Exception {
        MailExpressServerWrapperListener _listener = newListener();
        // A null return from start means the server came up; a failed start returns an Integer
        // code instead, as assertStartFails checks.
        assertNull(_listener.start(new String[] {"start"}));
        try (InputStream _in = new URL("http://localhost:" + httpPort + "/").openStream()) {
            assertTrue(IOUtils.toString(_in, StandardCharsets.UTF_8).contains("placeholder page"));
        }
        assertEquals(0, _listener.stop(0));
        assertTrue(FileUtils.readFileToString(new File(home, "logs/system.log"), StandardCharsets.UTF_8)
                .contains("The service was stopped."));
    }

    @Test
    public void startFailureReturnsTheMatchingExitCode() throws Exception {
        // Holding the HTTP port on localhost makes the server's own bind fail, which start reports
        // as IO_ERROR; the socket closes when the try ends, so the next start can bind again.
        try (ServerSocket _taken = new ServerSocket(httpPort, 1, InetAddress.getByName("localhost"))) {
            assertStartFails(MailExpressServer.ExitCode.IO_ERROR);
        }
        // Cutting server.xml down to "<Server" leaves XML that cannot be parsed, so startup fails
        // during initialization.
        FileUtils.writeStringToFile(new File(home, "conf/server.xml"), "<Server", StandardCharsets.UTF_8);
        assertStartFails(MailExpressServer.ExitCode.FAILED_INITIALIZATION);
    }

    private void assertStartFails(MailExpressServer.ExitCode pExitCode) throws Exception {
        MailExpressServerWrapperListener _listener = newListener();
        // Codes are compared by ordinal, boxed to Integer because start returns an Integer; for
        // example the first enum constant would be 0.
        assertEquals(Integer.valueOf(pExitCode.ordinal()), _listener.start(new String[] {"start"}));
        // Stopping after a failed start keeps its code and releases what Tomcat bound.
        assertEquals(pExitCode.ordinal(), _listener.stop(pExitCode.ordinal()));
    }

    private static MailExpressServerWrapperListener newListener() throws Exception {
        Constructor<MailExpressServerWrapperListener> _constructor =
                MailExpressServerWrapperListener.class.getDeclaredConstructor();
        // setAccessible lets the test call the no-argument constructor even when it is not public.
        _constructor.setAccessible(true);
        return _constructor.newInstance();
    }

    private static int freePort() throws Exception {
        // Port 0 asks the operating system for any unused port, which is read back before the
        // socket closes.
        try (ServerSocket _socket = new ServerSocket(0)) {
            return _socket.getLocalPort();
        }
    }
}
