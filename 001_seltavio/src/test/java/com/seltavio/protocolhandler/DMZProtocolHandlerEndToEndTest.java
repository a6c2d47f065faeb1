/*
 * Starts MailExpressServer on a temporary copy of the working directory's conf and webapps, with
 * its DMZ connector aimed at a DMZGatewayStandIn, then fetches the root page over HTTPS through
 * the gateway's public port. The server certificate and key come from KeyStoreUtilsTest.openssl,
 * and every port from PNCClientSideChannelManagerTest.freePort. All of them are handed over as
 * system properties before the server is initialized. The test checks that the certificate served
 * is the generated one, and that system.log records the link connecting and, after the server
 * stops, disconnecting gracefully.
 */
package com.seltavio.protocolhandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltavio.mailexpress.common.protocolhandler.ConnectionState;
import com.seltavio.mailexpress.common.protocolhandler.DMZProtocolHandlerInstance;
import com.seltavio.stubs.dmzgateway.DMZGatewayStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.catalina.startup.MailExpressServer;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server on a copy of home/ with its DMZ connector pointed at the gateway stand-in serves
 * HTTPS to a client of the gateway's public port, with the certificate of its PEM files.
 */
public class DMZProtocolHandlerEndToEndTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void servesHttpsThroughTheGatewayAndLogsTheLinkStates() throws Exception {
        File _home = folder.newFolder("home");
        FileUtils.copyDirectory(new File("conf"), new File(_home, "conf"));
        FileUtils.copyDirectory(new File("webapps"), new File(_home, "webapps"));
        // Removing the copied dmz.keystore means the server's key material cannot come from the
        // copied conf.
        FileUtils.deleteQuietly(new File(_home, "conf/dmz.keystore"));
        File _cert = new File(_home, "conf/MailExpress.crt");
        KeyStoreUtilsTest.openssl("req", "-x509", "-newkey", "rsa:2048", "-noenc", "-days", "1", "-subj", "/CN=localhost",
                "-addext", "subjectAltName=DNS:localhost", "-keyout", new File(_home, "conf/MailExpress.key").getPath(),
                "-out", _cert.getPath());
        // The certificate also serves as its own CA chain file.
        FileUtils.copyFile(_cert, new File(_home, "conf/MailExpressCAChain.crt"));
        // Two gateway ports: the site port the handler connects to and the public port clients
        // use.
        int _sitePort = PNCClientSideChannelManagerTest.freePort();
        int _publicPort = PNCClientSideChannelManagerTest.freePort();
        System.setProperty("catalina.home", _home.getPath());
        System.setProperty("catalina.base", _home.getPath());
        System.setProperty("me.http.address", "localhost");
        System.setProperty("me.http.port", String.valueOf(PNCClientSideChannelManagerTest.freePort()));
        System.setProperty("me.shutdown.port", String.valueOf(PNCClientSideChannelManagerTest.freePort()));
        System.setProperty("me.dmz.gateway.host", "localhost");
        System.setProperty("me.dmz.gateway.port", String.valueOf(_sitePort));
        System.setProperty("me.dmz.public.port", String.valueOf(_publicPort));

        DMZGatewayStandIn _gateway = new DMZGatewayStandIn(_sitePort, _publicPort, false, true);
        _gateway.start();
        // performExternalInitialization must succeed before the server is built. The system
        // properties above are already in place by then.
        assertTrue(MailExpressServer.performExternalInitialization());
        MailExpressServer _server = new MailExpressServer();
        try {
            _server.init();
            _server.start();
            DMZProtocolHandler _handler = (DMZProtocolHandler) DMZProtocolHandlerInstance.getInstance();
            // Polls up to 100 times at 100 ms, about 10 seconds, for CONNECTED. A timeout does not
            // fail here; the HTTPS request below fails instead.
            for (int _i = 0; _i < 100 && _handler.getConnectionState() != ConnectionState.CONNECTED; _i++) {
                Thread.sleep(100L);
            }

            Certificate _expected;
            try (InputStream _in = new FileInputStream(_cert)) {
                _expected = CertificateFactory.getInstance("X.509").generateCertificate(_in);
            }
            // The client trusts only the generated certificate, so the handshake itself fails if
            // the server presents any other certificate.
            KeyStore _trusted = KeyStore.getInstance("JKS");
            _trusted.load(null, null);
            _trusted.setCertificateEntry("server", _expected);
            TrustManagerFactory _trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            _trust.init(_trusted);
            SSLContext _context = SSLContext.getInstance("TLS");
            _context.init(null, _trust.getTrustManagers(), null);
            HttpsURLConnection _connection =
                    (HttpsURLConnection) new URL("https://localhost:" + _publicPort + "/").openConnection();
            _connection.setSSLSocketFactory(_context.getSocketFactory());
            try (InputStream _in = _connection.getInputStream()) {
                // The server certificates are read while the connection is still open, inside the
                // try.
                assertEquals(_expected, _connection.getServerCertificates()[0]);
                assertTrue(IOUtils.toString(_in, StandardCharsets.UTF_8).contains("placeholder page"));
            }
        } finally {
            // Stopping in finally also runs when an assertion fails. This stop is what produces
            // the graceful disconnect checked below.
            _server.stop();
            _gateway.stop();
        }
        // The log is read only after stop, once the disconnect line can have been written. Each
        // assertion prints the whole log when it fails.
        String _systemLog = FileUtils.readFileToString(new File(_home, "logs/system.log"), StandardCharsets.UTF_8);
        assertTrue(_systemLog, _systemLog.contains("changed from CONNECTING to CONNECTED"));
        assertTrue(_systemLog, _systemLog.contains("changed from CONNECTED to DISCONNECTED (GRACEFUL)"));
    }
}
