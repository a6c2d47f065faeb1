/*
 * Tomcat JSSE implementation whose server socket factory and SSL utility are both a new
 * TomcatJSSESocketFactory built for the given endpoint. DMZProtocolHandler selects it by class
 * name, and its updateKeyStore relies on the endpoint's factory being this type.
 */
package com.seltavio.protocolhandler;

import org.apache.tomcat.util.net.AbstractEndpoint;
import org.apache.tomcat.util.net.SSLUtil;
import org.apache.tomcat.util.net.ServerSocketFactory;
import org.apache.tomcat.util.net.jsse.JSSEImplementation;

/**
 * Customize {@link JSSEImplementation} to create custom socket factory.
 */
public class CustomJSSEImplementation extends JSSEImplementation {
    public CustomJSSEImplementation() throws ClassNotFoundException {
        super();
    }

    @Override
    public String getImplementationName() {
        // The name Tomcat reports for this SSL implementation.
        return "CustomJSSE";
    }

    @Override
    public ServerSocketFactory getServerSocketFactory(final AbstractEndpoint endpoint) {
        return new TomcatJSSESocketFactory(endpoint);
    }

    @Override
    public SSLUtil getSSLUtil(final AbstractEndpoint endpoint) {
        return new TomcatJSSESocketFactory(endpoint);
    }
}
