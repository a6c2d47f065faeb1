package com.seltavio.protocolhandler;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.tomcat.util.net.AbstractEndpoint;
import org.apache.tomcat.util.net.jsse.JSSESocketFactory;

/**
 * Tomcat's JSSE socket factory that also layers TLS over a socket that is already connected, with
 * the connector's keystore, ciphers, protocols and client authentication, and tells which keystore
 * that is.
 */
public class TomcatJSSESocketFactory extends JSSESocketFactory {
    /** Key alias used when the connector names none. */
    private static final String DEFAULT_KEY_ALIAS = "tomcat";

    private final AbstractEndpoint endpoint;
    /**
     * Built lazily under the lock in getSslSocketFactory; null until the first socket is layered
     * or after a failed build.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * @param pEndpoint The endpoint whose SSL settings apply.
     */
    public TomcatJSSESocketFactory(AbstractEndpoint pEndpoint) {
        super(pEndpoint);
        endpoint = pEndpoint;
    }

    /**
     * Layers TLS over a connected socket. The keystore is read when the first socket is layered.
     *
     * @param pSocket The connected socket.
     * @param pHost The host the socket is connected to.
     * @param pPort The port the socket is connected to.
     * @param pAutoClose Whether closing the TLS socket closes pSocket.
     * @return The TLS socket, still in client mode until its caller sets it.
     * @throws IOException If the keystore cannot be read or the socket cannot be layered.
     */
    public Socket createSocket(Socket pSocket, String pHost, int pPort, boolean pAutoClose) throws IOException {
        SSLSocket _socket = (SSLSocket) getSslSocketFactory().createSocket(pSocket, pHost, pPort, pAutoClose);
        // Left at the JSSE defaults when no cipher list was derived.
        if (enabledCiphers != null) {
            _socket.setEnabledCipherSuites(enabledCiphers);
        }
        // An empty protocol list keeps the JSSE defaults rather than enabling none.
        if (endpoint.getSslEnabledProtocolsArray().length > 0) {
            _socket.setEnabledProtocols(endpoint.getSslEnabledProtocolsArray());
        }
        // "want" requests a client certificate without requiring it; "true" or "yes" require it;
        // any other value, null included, asks for none.
        if ("want".equalsIgnoreCase(endpoint.getClientAuth())) {
            _socket.setWantClientAuth(true);
        }
        else {
            _socket.setNeedClientAuth("true".equalsIgnoreCase(endpoint.getClientAuth())
                    || "yes".equalsIgnoreCase(endpoint.getClientAuth()));
        }
        return _socket;
    }

    /**
     * Synchronized so concurrent first calls build a single context; the keystore is read once per
     * factory, and later keystore changes are not seen.
     */
    private synchronized SSLSocketFactory getSslSocketFactory() throws IOException {
        if (sslSocketFactory == null) {
            try {
                SSLContext _context = createSSLContext();
                _context.init(getKeyManagers(), getTrustManagers(), null);
                // These fill the inherited fields the superclass reads, taken from the same
                // context as the layered sockets.
                configureSessionContext(_context.getServerSessionContext());
                sslProxy = _context.getServerSocketFactory();
                // The configured ciphers are limited to those this context supports.
                enabledCiphers = getEnabledCiphers(endpoint.getCiphers(), sslProxy.getSupportedCipherSuites());
                allowUnsafeLegacyRenegotiation = "true".equals(endpoint.getAllowUnsafeLegacyRenegotiation());
                // Assigned last, so a failure above leaves it null and the next call tries again.
                sslSocketFactory = _context.getSocketFactory();
            } catch (IOException e) {
                // Rethrown as is so its type survives; other failures, such as security exceptions
                // from the key or trust managers, are wrapped in an IOException.
                throw e;
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        return sslSocketFactory;
    }

    /**
     * @return The connector's keystore file, relative paths taken from catalina.base.
     */
    public String getKeystoreFile() {
        // Returned as configured, so a relative path still needs resolving against catalina.base.
        return endpoint.getKeystoreFile();
    }

    @Override
    public String getKeystorePassword() {
        // Exposed publicly alongside the keystore file, type and alias.
        return super.getKeystorePassword();
    }

    /**
     * @return The connector's keystore type.
     */
    public String getKeystoreType() {
        return endpoint.getKeystoreType();
    }

    /**
     * @return The alias of the connector's key.
     */
    public String getKeyAlias() {
        // A connector with no keyAlias reports "tomcat".
        return endpoint.getKeyAlias() == null ? DEFAULT_KEY_ALIAS : endpoint.getKeyAlias();
    }
}
