/*
 * Tomcat HTTP/1.1 connector that also keeps a client connection to a DMZ gateway through
 * PNCClientSideChannelManager and passes the sockets it receives to a TomcatJIoEndpoint. The
 * Tomcat lifecycle calls (init, start, pause, resume, stop, destroy) run the superclass step first
 * and then record a new ConnectorState, which is sent to the registered listeners. startHandler
 * and stopHandler are separate from that lifecycle. They update the keystore, start the
 * asynchronous I/O subsystem and build the channel manager, or tear all of this down. Handler
 * state is guarded by this object's monitor, and the listener list by its own monitor. Listener
 * callbacks run on a copy of the list, outside any lock.
 */
package com.seltavio.protocolhandler;

import com.seltavio.common.io.async.AsynchronousIoSubsystem;
import com.seltavio.common.io.async.impl.nio.NioEventDispatcher;
import com.seltavio.mailexpress.common.IMailExpressServer;
import com.seltavio.mailexpress.common.MailExpressServerInstance;
import com.seltavio.mailexpress.common.protocolhandler.ConnectionState;
import com.seltavio.mailexpress.common.protocolhandler.ConnectionStateChangeEvent;
import com.seltavio.mailexpress.common.protocolhandler.ConnectorState;
import com.seltavio.mailexpress.common.protocolhandler.ConnectorStateChangeEvent;
import com.seltavio.mailexpress.common.protocolhandler.DMZProtocolHandlerInstance;
import com.seltavio.mailexpress.common.protocolhandler.IConnectionStateListener;
import com.seltavio.mailexpress.common.protocolhandler.IConnectorStateListener;
import com.seltavio.mailexpress.common.protocolhandler.IDMZProtocolHandler;
import com.seltavio.mailexpress.common.protocolhandler.IDMZProtocolHandlerListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.coyote.http11.TomcatHttp11Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the connections to the MXDMZ Proxy.
 * <p/>
 * This classes primary responsibility is to start/stop the Channel Manager which handles the connections to the MXDMZ Proxy.
 */
public class DMZProtocolHandler extends TomcatHttp11Protocol implements IDMZProtocolHandler, IConnectionStateListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(DMZProtocolHandler.class);
    /**
     * Default for clientAddressResolutionEnabled.
     */
    private static final boolean DEFAULT_CLIENT_ADDRESS_RESOLUTION_ENABLED = true;
    private static final String DEFAULT_SSL_CERTIFICATE_FILE = "conf/MailExpress.crt";
    private static final String DEFAULT_SSL_CERTIFICATE_KEY_FILE = "conf/MailExpress.key";
    private static final String DEFAULT_SSL_CERTIFICATE_CHAIN_FILE = "conf/MailExpressCAChain.crt";
    private static final boolean DEFAULT_KEYSTORE_AUTO_UPDATE_ENABLED = true;

    /** The object which creates and maintains the connections to the MXDMZ Proxy. */
    private PNCClientSideChannelManager channelManager = null;

    /** When applicable, indicates if the DMZGWPH is running or not. */
    private boolean handlerIsRunning = false;

    /**
     * Guarded by its own monitor, not by this, so listeners can be added while a handler start or
     * stop holds the object lock.
     */
    private final List<IDMZProtocolHandlerListener> eventListenerList = new ArrayList<IDMZProtocolHandlerListener>();

    /**
     * The state of the handler.
     */
    private ConnectorState currentConnectorState = ConnectorState.CONNECTOR_UNINITIALIZED;

    private ConnectionStateChangeEvent lastConnectionStateChangeEvent = null;

    /**
     * Registers this object as the shared handler instance and links the endpoint back to it
     * before any configuration setter runs.
     */
    public DMZProtocolHandler() {
        LOGGER.debug("Top of DMZProtocolHandler Constructor");

        DMZProtocolHandlerInstance.setInstance(this);

        // Take care of endpoint initializations
        getJioEndpoint().setDMZProtocolHandler(this);

        // Selects CustomJSSEImplementation, so the endpoint's socket factory is a
        // TomcatJSSESocketFactory; updateKeyStore casts to that type.
        setSslImplementationName("com.seltavio.protocolhandler.CustomJSSEImplementation");

        LOGGER.debug("Bottom of DMZProtocolHandler Constructor");
    }

    protected String DMZServerHost = null;
    public String getDMZServerHost() { return DMZServerHost; }
    public void setDMZServerHost(final String dmzServerHost) {
        LOGGER.debug("DMZServerHost set to: " + dmzServerHost);
        DMZServerHost = dmzServerHost;
    }

    /**
     * Gateway port the channel manager connects to; it and the values below are copied into a new
     * channel manager only in internalStartHandler, so a change takes effect at the next handler
     * start.
     */
    protected int DMZServerPort = 44500;
    public int getDMZServerPort() { return DMZServerPort; }
    public void setDMZServerPort(final int dmzServerPort) {
        LOGGER.debug("DMZServerPort set to: " + dmzServerPort);
        DMZServerPort = dmzServerPort;
    }

    /**
     * Passed to the channel manager along with the server host and port, and appears as the last
     * part of getName.
     */
    protected int DMZClientPort = 443;
    public int getDMZClientPort() { return DMZClientPort; }
    public void setDMZClientPort(final int dmzClientPort) {
        LOGGER.debug("DMZClientPort set to: " + dmzClientPort);
        DMZClientPort = dmzClientPort;
    }

    /**
     * Reconnection, ping and response-wait intervals are all in milliseconds and default to the
     * channel manager's and AbstractAsyncClientChannelManager's own defaults.
     */
    protected long reconnectionInterval = PNCClientSideChannelManager.DEFAULT_RECONNECTION_INTERVAL_MILLISECONDS;
    public long getReconnectionInterval() { return reconnectionInterval; }
    public void setReconnectionInterval(final long reconnectionInterval) {
        LOGGER.debug("reconnectionInterval set to: " + reconnectionInterval);
        this.reconnectionInterval = reconnectionInterval;
    }

    protected long pingInterval = PNCClientSideChannelManager.DEFAULT_PING_INTERVAL_MILLISECONDS;
    public long getPingInterval() { return pingInterval; }
    public void setPingInterval(final long pingInterval) {
        LOGGER.debug("pingInterval set to: " + pingInterval);
        this.pingInterval = pingInterval;
    }

    /**
     * Defaults to 10,000 ms, the same value AbstractAsyncClientChannelManager starts with.
     */
    protected long maxResponseWaitTime = AbstractAsyncClientChannelManager.DEFAULT_MAX_RESPONSE_WAIT_TIME_IN_MILLISECONDS;
    public long getMaxResponseWaitTime() { return maxResponseWaitTime; }
    public void setMaxResponseWaitTime(final long maxResponseWaitTime) {
        LOGGER.debug("maxResponseWaitTime set to: " + maxResponseWaitTime);
        this.maxResponseWaitTime = maxResponseWaitTime;
    }

    /**
     * When false, updateKeyStore does nothing and reports success.
     */
    protected boolean keystoreAutoUpdateEnabled = DEFAULT_KEYSTORE_AUTO_UPDATE_ENABLED;
    public boolean isKeystoreAutoUpdateEnabled() { return keystoreAutoUpdateEnabled; }
    public void setKeystoreAutoUpdateEnabled(final boolean keystoreAutoUpdateEnabled) {
        LOGGER.debug("keystoreAutoUpdateEnabled set to: " + keystoreAutoUpdateEnabled);
        this.keystoreAutoUpdateEnabled = keystoreAutoUpdateEnabled;
    }

    /**
     * Not stored here; the flag is read from and written to the endpoint directly.
     */
    public void setDaemon(final boolean daemon) { endpoint.setDaemon(daemon); }
    public boolean getDaemon() { return endpoint.getDaemon(); }

    /* --- security parameters --- */
    protected String SSLCertificateFile = DEFAULT_SSL_CERTIFICATE_FILE;
    public String getSSLCertificateFile() { return SSLCertificateFile; }
    public void setSSLCertificateFile(String sslCertificateFile) { SSLCertificateFile = sslCertificateFile; }

    protected String SSLCertificateKeyFile = DEFAULT_SSL_CERTIFICATE_KEY_FILE;
    public String getSSLCertificateKeyFile() { return SSLCertificateKeyFile; }
    public void setSSLCertificateKeyFile(String sslCertificateKeyFile) { SSLCertificateKeyFile = sslCertificateKeyFile; }

	/**
	 * Passed with the certificate, key and chain files to KeyStoreUtils.updateCertificates when
	 * the keystore is updated.
	 */
	protected String SSLPassword = null;
	public String getSSLPassword() { return SSLPassword; }
	public void setSSLPassword(String sslPassword) { SSLPassword = sslPassword; }

    protected String SSLCertificateChainFile = DEFAULT_SSL_CERTIFICATE_CHAIN_FILE;
    public String getSSLCertificateChainFile() { return SSLCertificateChainFile; }
    public void setSSLCertificateChainFile(String sslCertificateChainFile) { SSLCertificateChainFile = sslCertificateChainFile; }

    protected boolean clientAddressResolutionEnabled = DEFAULT_CLIENT_ADDRESS_RESOLUTION_ENABLED;
    public boolean isClientAddressResolutionEnabled() { return clientAddressResolutionEnabled; }
    public void setClientAddressResolutionEnabled(final boolean clientAddressResolutionEnabled) {
        LOGGER.debug("clientAddressResolutionEnabled set to: " + clientAddressResolutionEnabled);
        this.clientAddressResolutionEnabled = clientAddressResolutionEnabled;
    }

    /**
     * Null here becomes the wildcard address when internalStartHandler builds the local socket
     * address.
     */
    protected InetAddress bindAddress = null;
    public InetAddress getBindAddress() { return bindAddress; }
    public void setBindAddress(final InetAddress bindAddress) {
        LOGGER.debug("bindAddress set to: " + bindAddress);
        this.bindAddress = bindAddress;
    }

    @Override
    public String getVersionNumber() {
        // Falls back to the literal "<Unavailable>" when no server instance has been registered.
        IMailExpressServer instance = MailExpressServerInstance.getInstance();
        return instance == null ? "<Unavailable>" : instance.getVersionNumber();
    }

    /**
     * The cast assumes the endpoint created by the superclass is a TomcatJIoEndpoint.
     */
    protected TomcatJIoEndpoint getJioEndpoint() { return (TomcatJIoEndpoint) endpoint; }

    /**
     * Builds a name from the gateway host and ports; for example host "/gateway", ports 44500 and
     * 443 give "dmz-gateway-44500-443", and a null host gives "dmz-44500-443".
     */
    @Override
    public String getName() {
        String s = "";
        if (getDMZServerHost() != null) {
            String dmzServerHost = getDMZServerHost();
            // A leading slash is dropped so it does not appear in the name.
            if (dmzServerHost.charAt(0) == '/') {
                dmzServerHost = dmzServerHost.substring(1);
            }
            // URL-encoded with the platform default charset, so characters such as ':' or spaces
            // are escaped in the name.
            s = URLEncoder.encode(dmzServerHost) + "-";
        }

        return "dmz-" + s + getDMZServerPort() + "-" + getDMZClientPort();
    }

    /**
     * Start listening for incoming connections
     *
     * @throws Exception if unable to start
     */
    @Override
    public void start() throws Exception {
        LOGGER.debug("DMZProtocolHandler.start(): Begin.");

        try {
            super.start();
        }
        catch (Exception e) {
            LOGGER.error("DMZProtocolHandler.start(): Encountered exception.", e);
            throw e;
        }

        // State changes only after super.start succeeds; on failure the exception is logged and
        // rethrown and the state stays as it was.
        updateConnectorState(ConnectorState.CONNECTOR_STARTED);

        LOGGER.debug("DMZProtocolHandler.start(): End.");
    }

    /**
     * Pause the connector.
     */
    @Override
    public void pause() throws Exception {
        LOGGER.debug("DMZProtocolHandler.pause(): Begin.");

        try {
            super.pause();
        }
        catch (Exception e) {
            LOGGER.error("DMZProtocolHandler.pause(): Encountered exception.", e);
            throw e;
        }

        // Same pattern as start: the state is recorded only after the superclass step returns
        // normally.
        updateConnectorState(ConnectorState.CONNECTOR_PAUSED);

        LOGGER.debug("DMZProtocolHandler.pause(): End.");
    }

    /**
     * Resume the connector.
     */
    @Override
    public void resume() throws Exception {
        LOGGER.debug("DMZProtocolHandler.resume(): Begin.");

        try {
            super.resume();
        }
        catch (Exception e) {
            LOGGER.error("DMZProtocolHandler.destroy(): Encountered exception.", e);
            throw e;
        }

        // Resuming returns the connector to CONNECTOR_STARTED, the same state start sets.
        updateConnectorState(ConnectorState.CONNECTOR_STARTED);

        LOGGER.debug("DMZProtocolHandler.resume(): End.");
    }

    /**
     * Stop the connector.
     */
    @Override
    public void stop() throws Exception {
        LOGGER.debug("DMZProtocolHandler.stop(): Begin.");

        try {
            super.stop();
        }
        catch (Exception e) {
            LOGGER.error("DMZProtocolHandler.stop(): Encountered exception.", e);
            throw e;
        }

        // Stopping the connector leaves the DMZ handler running; only destroy calls stopHandler.
        updateConnectorState(ConnectorState.CONNECTOR_STOPPED);

        LOGGER.debug("DMZProtocolHandler.stop(): End.");
    }

    @Override
    public void destroy() {
        LOGGER.debug("DMZProtocolHandler.destroy(): Begin.");

        try {
            // The channel manager, endpoint and I/O subsystem are shut down before Tomcat destroys
            // the connector.
            stopHandler();

            super.destroy();
        }
        catch (Exception e) {
            LOGGER.error("DMZProtocolHandler.destroy(): Encountered exception.", e);
        }

        // Reached even when stopping or destroying threw, because the exception is logged and not
        // rethrown, so the state always ends as CONNECTOR_DESTROYED.
        updateConnectorState(ConnectorState.CONNECTOR_DESTROYED);

        LOGGER.debug("DMZProtocolHandler.destroy(): End.");
    }

    /**
     * Initialize the endpoint.
     */
    @Override
    public void init() throws Exception {
        LOGGER.debug("DMZProtocolHandler.init(): Begin.");

        // Runs before super.init so that SSL is already forced on when the endpoint initializes.
        validateParameters();

        try {
            super.init();
        }
        catch (Exception e) {
            LOGGER.error("DMZProtocolHandler.init(): Encountered exception.", e);
            throw e;
        }

        updateConnectorState(ConnectorState.CONNECTOR_INITIALIZED);

        LOGGER.debug("DMZProtocolHandler.init(): End.");
    }

    /**
     * Returns a flag indicating whether the handler is currently running.
     *
     * @return <CODE>true</CODE> if the handler is running; false otherwise.
     */
    public boolean isHandlerActive() { return handlerIsRunning; }

    /**
     * Gets the current state of the connection between the handler and the DMZ Gateway.
     *
     * @return The current state of the connection between the handler and the DMZ Gateway, expressed as a ConnectionState value.
     */
    public ConnectionState getConnectionState() {
        // Synchronized with start and stop so the channel manager cannot be replaced or cleared
        // during the call; with no manager the state is DISCONNECTED.
        synchronized (this) {
            if (channelManager == null) {
                return ConnectionState.DISCONNECTED;
            }
            else {
                return channelManager.getConnectionState();
            }
        }
    }

    /**
     * Null until the channel manager has reported its first connection state change.
     */
    public ConnectionStateChangeEvent getLastConnectionStateChangeEvent() { return lastConnectionStateChangeEvent; }

    /**
     * Forces immediate attempt to connect to the DMZ Gateway.
     */
    public void reconnectNow() {
        LOGGER.debug("reconnectNow(): Begin.");

        synchronized (this) {
            // Does nothing unless the handler is running; otherwise it asks the channel manager to
            // act at once through signalWatchdog.
            if (handlerIsRunning && (channelManager != null)) {
                channelManager.signalWatchdog();
            }
        }
    }

    public void startHandler() {
        LOGGER.debug("DMZProtocolHandler.startHandler(): Begin.");

        synchronized (this) {
            // A second start while running only logs a warning, so the existing channel manager is
            // never replaced.
            if (handlerIsRunning) {
                LOGGER.warn("DMZProtocolHandler.startHandler(): Handler is currently running.");
            }
            else {
                // handlerIsRunning becomes true only if the keystore update and startup steps in
                // internalStartHandler report success.
                if (internalStartHandler()) {
                    handlerIsRunning = true;
                }
                else {
                    LOGGER.error("Failed to start DMZ Gateway Protocol Handler.");
                    handlerIsRunning = false;
                }
            }
        }
    }

    public void stopHandler() {
        LOGGER.debug("DMZProtocolHandler.stopHandler(): Begin.");

        synchronized (this) {
            if (handlerIsRunning) {
                internalStopHandler();
                handlerIsRunning = false;
            }
            else {
                LOGGER.debug("DMZProtocolHandler.stopHandler(): Handler is not currently running.");
            }
        }
    }

    public void restartHandler() {
        LOGGER.debug("DMZProtocolHandler.restartHandler(): Begin.");

        // The monitor is reentrant, so the nested stopHandler and startHandler run under this same
        // lock, and no other thread can start or stop the handler between them.
        synchronized (this) {
            if (handlerIsRunning) {
                stopHandler();
            }

            startHandler();
        }
    }

    public ConnectorState getConnectorState() { return currentConnectorState; }

    public void addListener(IDMZProtocolHandlerListener listener) {
        synchronized (eventListenerList) {
            // The contains check keeps a listener from being added twice, so each listener gets
            // one callback per event.
            if (!eventListenerList.contains(listener)) {
                eventListenerList.add(listener);
            }
        }
    }

    public void removeListener(IDMZProtocolHandlerListener listener) {
        synchronized (eventListenerList) {
            eventListenerList.remove(listener);
        }
    }

    @Override
    public void connectionStateChanged(final ConnectionStateChangeEvent event) {
        // Called by the channel manager; the event is kept for getLastConnectionStateChangeEvent
        // and then relayed to this handler's own listeners.
        lastConnectionStateChangeEvent = event;
        notifyOfConnectionStateChange(event);
    }

    /**
     * Hands a new socket over to the endpoint for processing.
     *
     * @param socket the socket.
     * @param host the host of the socket.
     * @param ip the IP address of the socket.
     * @param port the port of the socket.
     *
     * @return true if the socket is processed. False otherwise.
     * @throws IOException if unexpected error occurs.
     */
    protected boolean handleNewSocket(final Socket socket,
                                      final InetSocketAddress host,
                                      final InetAddress ip,
                                      final Integer port) throws IOException {
        // Handing off to the endpoint decides whether the socket is processed; the endpoint's
        // result is returned unchanged.
        return getJioEndpoint().processSocket(socket, host, ip, port);
    }

    private boolean internalStartHandler() {
        LOGGER.debug("DMZProtocolHandler.internalStartHandler(): Begin.");

        // A failed keystore update ends the start before the I/O subsystem or the channel manager
        // is created.
        if (!updateKeyStore()) {
            return false;
        }

        // Thread.interrupted() clears the interrupt flag as a side effect, so the startup steps
        // below run without a pending interrupt.
        if (Thread.interrupted()) {
            LOGGER.debug("Current thread was interrupted, cleared state.");
        }

        // A new NioEventDispatcher is installed on every start; internalStopHandler stops the
        // subsystem again, so starts and stops come in pairs.
        AsynchronousIoSubsystem.init(new NioEventDispatcher());
        AsynchronousIoSubsystem.instance().start();
        LOGGER.debug("Successfully started AsynchronousIoSubsystem.");

        // Local address to bind to; port 0 lets the system pick a free local port.
        InetSocketAddress address = new InetSocketAddress(bindAddress, 0);
        // All settings and this listener are applied before startup(), so the first connection
        // events already reach this handler with the configured intervals.
        channelManager = new PNCClientSideChannelManager(getDMZServerHost(), getDMZServerPort(), this, getDMZClientPort(), address);
        channelManager.setReconnectionInterval(reconnectionInterval);
        channelManager.setPingInterval(pingInterval);
        channelManager.setMaxResponseWaitTime(maxResponseWaitTime);
        channelManager.addConnectionStateListener(this);
        channelManager.startup();

        LOGGER.debug("DMZProtocolHandler.internalStartHandler(): End.");
        return true;
    }

    private void internalStopHandler() {
        LOGGER.debug("DMZProtocolHandler.internalStopHandler(): Begin.");

        // Shutdown comes before listener removal, so state events raised while shutting down still
        // reach this handler; the field is then cleared so getConnectionState reports
        // DISCONNECTED.
        if (channelManager == null) {
            LOGGER.warn("DMZProtocolHandler.internalStopHandler(): channelManager is null.");
        }
        else {
            channelManager.shutdown();
            channelManager.removeConnectionStateListener(this);
            channelManager = null;
        }

        // The endpoint is shut down after the channel manager, so it does not receive new sockets
        // from it.
        TomcatJIoEndpoint jioEndpoint = getJioEndpoint();
        if (jioEndpoint == null) {
            LOGGER.warn("DMZProtocolHandler.internalStopHandler(): _endpoint is null.");
        }
        else {
            jioEndpoint.shutdown();
        }

        // The I/O subsystem is stopped last because the channel manager and endpoint shut down
        // above may still use it.
        AsynchronousIoSubsystem.instance().stop();

        LOGGER.debug("DMZProtocolHandler.internalStopHandler(): End.");
    }

    private void updateConnectorState(final ConnectorState newConnectorState) {
        LOGGER.debug("DMZProtocolHandler.updateState(): Updating state from " + currentConnectorState + " to " + newConnectorState);

        // A repeated state, such as resume when the connector never paused, is logged and not sent
        // to listeners.
        if ((currentConnectorState != null) && currentConnectorState.equals(newConnectorState)) {
            LOGGER.warn("DMZProtocolHandler.updateState(): Old state and new state are the same.");
            return;
        }

        ConnectorState previousConnectorState = currentConnectorState;
        currentConnectorState = newConnectorState;
        notifyOfConnectorStateChange(previousConnectorState, newConnectorState);
    }

    private void notifyOfConnectorStateChange(final ConnectorState previousState, final ConnectorState newState) {
        IConnectorStateListener[] listeners = null;

        // The list is copied under its lock, and the callbacks run outside it, so a listener may
        // add or remove listeners without deadlock or concurrent modification.
        synchronized (eventListenerList) {
            if (eventListenerList.isEmpty()) {
                return;
            }
            // toArray into this array type needs every registered listener to be an
            // IConnectorStateListener, or it throws ArrayStoreException.
            listeners = eventListenerList.toArray(new IConnectorStateListener[eventListenerList.size()]);
        }

        // One event object is shared by all listeners for this change.
        ConnectorStateChangeEvent eventObj = new ConnectorStateChangeEvent(previousState, newState);
        for (IConnectorStateListener listener : listeners) {
            listener.connectorStateChanged(eventObj);
        }
    }

    private void notifyOfConnectionStateChange(final ConnectionStateChangeEvent eventObj) {
        IConnectionStateListener[] listeners = null;

        synchronized (eventListenerList) {
            if (eventListenerList.isEmpty()) {
                return;
            }
            // Here every listener must be an IConnectionStateListener for the same reason.
            listeners = eventListenerList.toArray(new IConnectionStateListener[eventListenerList.size()]);
        }

        for (IConnectionStateListener listener : listeners) {
            listener.connectionStateChanged(eventObj);
        }
    }

    /**
     * Updates the keystore with the certificates configured on the connector.
     *
     * @return if success
     */
    private boolean updateKeyStore() {
        // When auto-update is disabled, true is returned so that handler startup continues.
        if (!keystoreAutoUpdateEnabled) {
            LOGGER.debug("DMZProtocolHandler.updateKeystore(): Keystore auto-update is disabled, skipping.");
            return true;
        }

        // The keystore location, password, type and alias come from the endpoint's socket factory,
        // while the certificate, key, password and chain files come from this connector.
        TomcatJSSESocketFactory serverSocketFactory = (TomcatJSSESocketFactory)getJioEndpoint().getServerSocketFactory();

        LOGGER.debug("DMZProtocolHandler.updateKeystore(): Updating DMZPH keystore \"" + serverSocketFactory.getKeystoreFile() + "\"");

        // The handler starts only if this returns true.
        return KeyStoreUtils.updateCertificates(serverSocketFactory.getKeystoreFile(),
                                                serverSocketFactory.getKeystorePassword(),
                                                serverSocketFactory.getKeystoreType(),
                                                serverSocketFactory.getKeyAlias(),
                                                SSLCertificateFile, SSLCertificateKeyFile, SSLPassword, SSLCertificateChainFile);
    }

	/** Runs validation on DMZProtocolHandler specific parameters. */
    private void validateParameters() {        
        // SSL is forced on rather than rejected, so an init with SSLEnabled false proceeds with it
        // turned on.
        if (!isSSLEnabled()) {
            LOGGER.warn("The DMZ Protocol Handler Connector requires configuration item: SSLEnabled=\"true\". This setting has been overridden with the correct value.");
            setSSLEnabled(true);
        }
    }
}
