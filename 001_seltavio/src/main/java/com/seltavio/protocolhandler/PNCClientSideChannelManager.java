package com.seltavio.protocolhandler;

import com.seltavio.common.io.async.AsynchronousIOChannel;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.Message;
import com.seltavio.common.mx.MessageHandler;
import com.seltavio.common.mx.UnsignedIntegerField;
import com.seltavio.common.net.NetworkAccessPolicy;
import com.seltavio.dmzgateway.server.SiteConfiguration;
import com.seltavio.dmzgateway.server.SiteProperties;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionMessage;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionResponseMessage;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;
import com.seltavio.dmzgateway.server.mx.messages.PingMessage;
import com.seltavio.dmzgateway.server.mx.messages.PongMessage;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginMessage;
import com.seltavio.dmzgateway.server.mx.messages.SiteLoginResponseMessage;
import com.seltavio.mailexpress.common.protocolhandler.ConnectionState;
import com.seltavio.mailexpress.common.protocolhandler.ConnectionStateChangeEvent;
import com.seltavio.mailexpress.common.protocolhandler.ConnectionStateChangeReason;
import com.seltavio.mailexpress.common.protocolhandler.IConnectionStateListener;

import java.io.IOException;
import java.net.IDN;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages the client-side of the PNC connection in a proxy-based environment.
 *
 *
 */
public class PNCClientSideChannelManager extends AbstractAsyncClientChannelManager {
	/**
	 * Default reconnection interval; default is 15 seconds.
	 */
	protected static final long DEFAULT_RECONNECTION_INTERVAL_MILLISECONDS = 15000L;

	/**
	 * Default PNC channel ping interval; default is 30 seconds.
	 */
	protected static final long DEFAULT_PING_INTERVAL_MILLISECONDS = 30000L;

	/**
	 * Used for logging output.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PNCClientSideChannelManager.class);

    /**
     * Constant to identify product type as a DMZ Gateway when connecting to a gateway.
     */
    private static final long DMZ_GATEWAY_PRODUCT_TYPE = 3L;

    /**
     * Constant with site name to pass to the DMZ Gateway when connecting.
     */
    private static final String DMZ_GATEWAY_SITE_NAME = "Mail Express DMZ Protocol Handler";

	/**
	 * Reference to the protocol handler using this PNC channel manager as its client-side to
	 * the DMZ Gateway Server.
	 */
	protected DMZProtocolHandler protocolHandler;

	/**
	 * The remote address where the revproxy server is listening for inbound PNC connections.
	 */
	private final InetSocketAddress destination;

	/**
	 * The local port number on the protocol handler where the resource is listening for connections via the DMZ
	 * Gateway.
	 */
	private final int dMZListeningPort;

	/**
	 * Lock object used for thread synchronization.
	 */
	private final Object watchdogLock = new Object();

	/**
	 * Lock object used for thread synchronization.
	 */
	private final Object pingerLock = new Object();

	/**
	 * Maintained Pinger thread reference.
	 */
	private Pinger pinger = null;

	/**
	 * Maintained Watchdog thread reference.
	 */
	private Watchdog watchdog = null;

	/**
	 * Represents the current PNC connection state.
	 */
	private ConnectionState currentConnectionState = ConnectionState.DISCONNECTED;

	/**
	 * List of listeners that will be notified when the connection state changes.
	 */
	private final List<IConnectionStateListener> eventListenerList = new ArrayList<IConnectionStateListener>();

	private long reconnectionInterval = DEFAULT_RECONNECTION_INTERVAL_MILLISECONDS;
	private long pingInterval = DEFAULT_PING_INTERVAL_MILLISECONDS;
	private final String dmzServerHost;
	private final int dmzServerPort;
	/**
	 * Address to bind to when using the loopback operation.
	 */
	private final SocketAddress bindAddress;


	/**
	 * Constructs a new instance of this class using the specified DMZGateway configuration information.
	 * @param dmzServerHost
	 * @param dmzServerPort
	 * @param protocolHandler
	 * @param bindAddress Address to bind to when using the loopback operation.
	 */
	public PNCClientSideChannelManager(String dmzServerHost,
			int dmzServerPort, DMZProtocolHandler protocolHandler, int dMZListeningPort, SocketAddress bindAddress) {

		LOGGER.debug("PNCClientSideChannelManager(): Created new instance.");

		// Only these message types are registered; the handler for the extended client-connect
		// message takes a GenericMessage.
		registerMessage(SiteLoginResponseMessage.class);
		registerMessage(PingMessage.class);
		registerMessage(PongMessage.class);
		registerMessage(ClientConnectionMessage.class);

		this.dmzServerHost = dmzServerHost;
		this.dmzServerPort = dmzServerPort;
		// The host is turned into its ASCII form before resolution so internationalized names
		// work. InetSocketAddress resolves the name here, once, at construction.
		destination = new InetSocketAddress(IDN.toASCII(this.dmzServerHost), this.dmzServerPort); // handle IDNA conversion
		this.protocolHandler = protocolHandler;
		this.dMZListeningPort = dMZListeningPort;
		this.bindAddress = bindAddress;
	}

	/**
	 * Gets a reference to the currently known PNC connection state according to this client manager.
	 * @return A ConnectionState representing the most recently known PNC connection state by this client manager.
	 */
	public ConnectionState getConnectionState() {
		return currentConnectionState;
	}

	/**
	 * Gets the reconnection interval in milliseconds (the length of time to wait between unsuccessful connection
	 * attempts to connect to the DMZ Gateway Server).
	 * @return The reconnection interval in milliseconds.
	 */
	public long getReconnectionInterval() {
		return reconnectionInterval;
	}

	/**
	 * Gets the length of time to wait between PNC channel ping intervals in milliseconds.
	 * @return The length of time to wait between PNC channel ping intervals in milliseconds.
	 */
	public long getPingInterval() {
		return pingInterval;
	}

	/**
	 * Sets the length of time (in milliseconds) to wait between unsuccessful reconnection attempts to the DMZ Gateway
	 * Server when PNC connection to it is failed or lost.
	 * @param reconnectionInterval The length of time (in milliseconds) to wait between unsuccessful reconnection
	 * attempts.
	 */
	public void setReconnectionInterval(long reconnectionInterval) {
		LOGGER.debug("PNCClientSideChannelManager.setReconnectionInterval(): Set reconnectionInterval to: " +
				reconnectionInterval);
		this.reconnectionInterval = reconnectionInterval;
	}

	/**
	 * Sets the length of time (in milliseconds) to wait between sending PNC channel ping messages.
	 * @param pingInterval The length of time (in milliseconds) to wait between sending PNC channel ping messages.
	 */
	public void setPingInterval(long pingInterval) {
		LOGGER.debug("PNCClientSideChannelManager.setPingInterval(): Set pingInterval to: " + pingInterval);
		this.pingInterval = pingInterval;
	}

	/**
	 * Handler for a SiteLoginResponseMessage message received by this client manager.
	 * @param channel The channel over which the message was received.
	 * @param message The message that is being handled.
	 */
	@MessageHandler
	public void loginResponseMessageReceived(AsynchronousIOChannel channel, SiteLoginResponseMessage message) {
		LOGGER.trace("PNCCLientSideChannelManager.loginResponseMessageReceived(): BEGIN.");
		if (channel != this.channel) {
			logonErrorMessage = "IOChannel Mismatch.  Expected: " + this.channel + " but received: " + channel;
			LOGGER.error(logonErrorMessage);
		}
		// A result of 0 clears any mismatch error set just above, so only a non-zero result makes
		// the login fail.
		if (message.getResult() == 0) {
			LOGGER.debug("Got successful loginResponseMessage");
			logonErrorMessage = null;
		} else {
			LOGGER.error("Got failed loginResponseMessage");
			logonErrorMessage = message.getErrorMessage();
		}
		// This must always run, on success or failure, or the watchdog stays blocked in
		// sendMessageAndAwaitResponse.
		signalResponseReceived();
	}

	/**
	 * Handler for a PongMessage message received by this client manager.
	 * @param channel The channel over which the message was received.
	 * @param message The message that is being handled.
	 */
	@MessageHandler
	public void pongMessageReceived(AsynchronousIOChannel channel, PongMessage message) {
		LOGGER.trace("Received PONG message in response to previous PING Message.");
		signalPongReceived();
	}

	/**
	 * Handler for a PingMessage message received by this client manager.
	 * @param channel The channel over which the message was received.
	 * @param message The message that is being handled.
	 */
	@MessageHandler
	public void pingMessageReceived(AsynchronousIOChannel channel, PingMessage message) {
		LOGGER.trace("Received PING message; responding with a PONG message.");
		// Answers the gateway's keep-alive pings on the channel they came in on; this does not
		// involve the Pinger.
		sendMessage(channel, new PongMessage());
	}

	/**
	 * Handler for a ClientConnectMessage message received by this client manager.
	 * @param channel The channel over which the message was received.
	 * @param message The message that is being handled.
	 */
	@MessageHandler
	public void clientConnectMessageReceived(AsynchronousIOChannel channel, ClientConnectionMessage message) {
		LOGGER.trace("Received ClientConnectMessage: " + message);
		long value = ((UnsignedIntegerField) message.getField(FieldIdConstants.SRVCI_GRIP)).value();
		byte[] addressBytes = new byte[4];
		// bytes in reverse order
		addressBytes[3] = (byte) (value >> 24);
		addressBytes[2] = (byte) (value >> 16);
		addressBytes[1] = (byte) (value >> 8);
		addressBytes[0] = (byte) (value);
		handleClientConnectMessageRecieved(message, addressBytes, null);
	}

	/**
	 * Handler for a ClientConnectMessageEx message received by this client manager.
	 * @param channel The channel over which the message was received.
	 * @param message The message that is being handled.
	 */
	@MessageHandler
	public void clientConnectMessageExReceived(AsynchronousIOChannel channel, GenericMessage message) {
		LOGGER.trace("Received ClientConnectMessageEx: " + message);
		byte[] binaryBlock = message.getBinaryBlock(FieldIdConstants.SRVCI_GRIP);
		// A 6-byte block is two leading bytes plus an IPv4 address, and a block of 18 or more is
		// two leading bytes plus an IPv6 address; bytes past 18 are dropped. Any other length
		// gives -1 and the block is passed on whole, so resolveRemoteAddress sees that length,
		// logs an error and returns null unless it is exactly 4 or 16.
		int end = binaryBlock.length == 6 ? 6 : binaryBlock.length >= 18 ? 18 : -1;
		// Only reached for 6 or 18, which leaves 4 or 16 address bytes for
		// InetAddress.getByAddress.
		if (end >= 2) {
			binaryBlock = Arrays.copyOfRange(binaryBlock, 2, end); // remove first two bytes
		}

		Integer remotePort = null;
		if (message.fieldExists(FieldIdConstants.SRVCI_GRPT)) {
			remotePort = Integer.valueOf(message.getUnsignedShort(FieldIdConstants.SRVCI_GRPT));
			LOGGER.trace("PNCClientSideChannelManager.clientConnectMessageExReceived(): Message contains remote port: " +
					remotePort);
		}

		handleClientConnectMessageRecieved(message, binaryBlock, remotePort);
	}

	/**
	 * Handler for when the PNC channel is closed (remote channel is closed).
	 * @param channel The channel that was closed.
	 */
	@Override
	protected void channelClosed(AsynchronousIOChannel channel) {
		LOGGER.warn("DMZ Gateway at \"" + dmzServerHost + "\" disconnected.");
		// Every close path (remote close, read error, write error, missed PONG) goes through
		// closePNCChannel, which marks the state DISCONNECTED and wakes the watchdog to reconnect.
		closePNCChannel(ConnectionStateChangeReason.CONNECTION_LOST, null);
	}

	/**
	 * Handler for when a fatal error occurs reading from the PNC channel.
	 * @param channel The channel over which the read error occurred.
	 * @param e The exception that occurred during the read attempt.
	 */
	@Override
	protected void readErrorOccurred(AsynchronousIOChannel channel, Throwable e) {
		LOGGER.warn("Read failure occurred with DMZ Gateway at \"" + dmzServerHost + "\".");
		closePNCChannel(ConnectionStateChangeReason.READ_ERROR, e);
	}

	/**
	 * Handler for when a fatal error occurs writing to the PNC channel.
	 * @param channel The channel over which the write error occurred.
	 * @param e The exception that occurred during the write attempt.
	 */
	protected void writeErrorOccurred(AsynchronousIOChannel channel, Throwable e) {
        LOGGER.warn("Write failure occurred with DMZ Gateway at \"" + dmzServerHost + "\".");
        closePNCChannel(ConnectionStateChangeReason.WRITE_ERROR, e);
	}

	/**
	 * Adds an IConnectionStateListener that should be called for any connection state changes that may occur.
	 * @param listener The IConnectionStateListener that should be called for connection state changes.
	 */
	public void addConnectionStateListener(IConnectionStateListener listener) {
		synchronized (eventListenerList) {
			// Duplicates are ignored, so a listener is notified at most once per event.
			if (eventListenerList.contains(listener)) {
				return;
			}
			eventListenerList.add(listener);
		}
	}

	/**
	 * Removes an IConnectionStateListener that had been previously added to this client manager.
	 * @param listener The IConnectionStateListener to remove from notification list.
	 */
	public void removeConnectionStateListener(IConnectionStateListener listener) {
		synchronized (eventListenerList) {
			eventListenerList.remove(listener);
		}
	}

	/**
	 * Signals the Watchdog thread that its current wait() period can be notified to wake up (used if trying
	 * to reconnect to DMZ Gateway server and the DMZ configuration is manually changed).
	 */
	public void signalWatchdog() {
		LOGGER.trace("PNCClientSideChannelManager.signalWatchdog(): BEGIN.");
		synchronized (watchdogLock) {
			LOGGER.trace("PNCClientSideChannelManager.signalWatchdog(): Obtained watchdogLock.");
			watchdogLock.notifyAll();
		}
		LOGGER.trace("PNCClientSideChannelManager.signalWatchdog(): Released watchdogLock.");
		LOGGER.trace("PNCClientSideChannelManager.signalWatchdog(): END.");
	}


	@Override
	protected void startup() {
		LOGGER.debug("PNCClientSideChannelManager.startup(): Starting up.");
		startWatchdog();
	}

	@Override
	protected void shutdown() {
		LOGGER.debug("PNCClientSideChannelManager.shutdown(): Shutting down.");
		// The watchdog is stopped first so it does not reconnect the channel that is being closed
		// below.
		stopWatchdog();
		stopPinger();
		if (channel != null) {
			closeChannel(channel);
		}
        // Releases any thread still blocked waiting for a connect or login response, so shutdown
        // does not leave the watchdog hung in connect.
        signalResponseReceived();
		updateConnectionState(ConnectionState.DISCONNECTED, ConnectionStateChangeReason.GRACEFUL, null);
	}

    /**
     * Opens a fresh data connection to the gateway for each client connect request, answers with
     * that request's id, then hands the socket to the protocol handler. On IOException the socket
     * is closed and nothing is handed off.
     */
    private void handleClientConnectMessageRecieved(GenericMessage message, byte[] addressBytes, Integer remotePort) {
        Socket socket = new Socket();
        try {
            LOGGER.trace("Attempting to establish a new connection to the DMZ Gateway at: " + destination +
                    " using local bind address: " + bindAddress);

            // A null bindAddress lets the socket pick an ephemeral local port and address.
            socket.bind(bindAddress);
            socket.connect(destination);
            LOGGER.trace("Successfully connected. Sending ClientConnectionResponseMessage " +
                    "message over new connection.");
            new ClientConnectionResponseMessage(
                    message.getUnsignedInteger(FieldIdConstants.SRVCI_GRID)).writeTo(socket.getOutputStream());

            // Now, notify the client side that we have a new connection for it to process
            InetAddress address = resolveRemoteAddress(addressBytes);
            if (remotePort == null) {
                LOGGER.trace(String.format(
                        "Processing connection from remote address %s through DMZ Gateway at %s over new socket %s.",
                        address, destination, socket));
            }
            else {
                LOGGER.trace(String.format(
                        "Processing connection from remote address %s:%s through DMZ Gateway at %s over new socket %s.",
                        address, remotePort, destination, socket));
            }
            // The protocol handler owns the socket after this call, and it is not closed here on
            // success.
            protocolHandler.handleNewSocket(socket, destination, address, remotePort);
        } catch (IOException e) {
            LOGGER.error("Received Socket error attempting to connect new connection from message: " + message, e);
            try {
                socket.close();
            } catch (IOException e1) {
                LOGGER.error("Received IOE attempting to close socket: " + socket, e1);
            }
        }
    }

    /**
     * Returns null instead of throwing when the byte array length is not a valid IPv4 or IPv6
     * length.
     */
    private InetAddress resolveRemoteAddress(byte[] addressBytes) {
        InetAddress address = null;
        try {
            address = InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            final String msg = String.format("Failed to parse remote address from ClientConnectionMessage(Ex): %s",
                    Arrays.toString(addressBytes));
            LOGGER.error(msg, e);
            return null;
        }

        LOGGER.trace("Remote address: " + address);
        return address;
    }

    private SiteProperties createSiteProperties() {
        // The site advertises exactly one listening port, dMZListeningPort.
        final SiteConfiguration siteConfig = new SiteConfiguration(FieldIdConstants.SRVCI_GCFG,
                new ArrayList<Integer>(Arrays.asList(dMZListeningPort)), new NetworkAccessPolicy());
        // This fallback is used only when the local host name cannot be found.
        String host = "Mail Express DMZ Protocol Handler";
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOGGER.error("PNCClientSideChannelManager::createSiteProperties failed to load local hostname", e);
        }
        return new SiteProperties(0L, DMZ_GATEWAY_SITE_NAME, host, DMZ_GATEWAY_PRODUCT_TYPE,
                protocolHandler.getVersionNumber(), siteConfig);
    }

    /**
	 * Updates the connection state according to the specified new connection state and calls the
	 * configured IConnectionStateListeners as necessary.
	 * @param newState The new ConnectionState to change to.
	 */
	private void updateConnectionState(ConnectionState newState, ConnectionStateChangeReason reason, Throwable e) {
		LOGGER.debug("PNCClientSideChannelManager.updateConnectionState(): Updating state from " +
				currentConnectionState + " to " + newState);
		// A repeated state is ignored, so listeners get exactly one event per real transition; for
		// example, several close paths each setting DISCONNECTED produce one event.
		if (currentConnectionState != null && currentConnectionState.equals(newState)) {
			return;
		}

		ConnectionState previousState = currentConnectionState;
		currentConnectionState = newState;

		notifyOfConnectionStateChange(previousState, newState, reason, e);
	}

	/**
	 * Calls the configured IConnectionStateListeners for event (if necessary).
	 * @param oldState The old ConnectionState that precludes this event.
	 * @param newState The new ConnectionState that is current after this event.
	 * @param e The Throwable associated with the state change (or null, if none).
	 */
	private void notifyOfConnectionStateChange(ConnectionState oldState, ConnectionState newState,
			ConnectionStateChangeReason reason, Throwable e) {
		IConnectionStateListener[] listeners = null;
		synchronized (eventListenerList) {
			if (eventListenerList.isEmpty()) {
				return;
			}
			// Listeners are copied under the lock and called outside it, so a listener can add or
			// remove listeners without a ConcurrentModificationException or a deadlock.
			listeners = eventListenerList.toArray(new IConnectionStateListener[eventListenerList.size()]);
		}

		ConnectionStateChangeEvent event =
			new ConnectionStateChangeEvent(dmzServerHost, dmzServerPort, oldState, newState, reason, e);
		for (IConnectionStateListener listener : listeners) {
			listener.connectionStateChanged(event);
		}
	}

	private void closePNCChannel(ConnectionStateChangeReason reason, Throwable e) {
		// This takes watchdogLock, then stopPinger takes pingerLock, so the order is always
		// watchdog lock first. It also blocks while the watchdog is inside connect, because the
		// watchdog holds this lock outside wait().
		synchronized (watchdogLock) {
			stopPinger();
			if (channel != null) {
				closeChannel(channel);
			}
            // Same reason as in shutdown: a close during login would otherwise leave the watchdog
            // waiting on a response that never comes.
            signalResponseReceived();
			updateConnectionState(ConnectionState.DISCONNECTED, reason, e);
			// Without this wakeup, reconnection would wait out the rest of reconnectionInterval.
			signalWatchdog(); // need to wake up the watchdog thread to reconnect to the DMZ server
		}
	}

	private void startWatchdog() {
		LOGGER.trace("PNCClientSideChannelManager.startWatchdog(): BEGIN.");

		synchronized (watchdogLock) {
			LOGGER.trace("PNCClientSideChannelManager.startWatchdog(): Obtained watchdogLock.");

			// Reached only when a watchdog already exists, despite the log text; the old one is
			// stopped before it is replaced.
			if (watchdog != null) {
				LOGGER.warn("PNCClientSideChannelManager.startWatchdog(): Watchdog is null, " +
						"this method should not be called in this case.");
				stopWatchdog();
			}

			watchdog = new Watchdog();
			watchdog.startWatchdog();
		}

		LOGGER.trace("PNCClientSideChannelManager.startWatchdog(): Released watchdogLock.");
		LOGGER.trace("PNCClientSideChannelManager.startWatchdog(): END.");
	}

	private void stopWatchdog() {
		LOGGER.trace("PNCClientSideChannelManager.stopWatchdog(): BEGIN.");

		synchronized (watchdogLock) {
			LOGGER.trace("PNCClientSideChannelManager.stopWatchdog(): Obtained watchdogLock.");

			if (watchdog == null) {
				LOGGER.debug("PNCClientSideChannelManager.stopWatchdog(): Watchdog is null, skipping stop.");
				return;
			}

			watchdog.stopWatchdog();
			watchdog = null;
		}

		LOGGER.trace("PNCClientSideChannelManager.stopWatchdog(): Released watchdogLock.");
		LOGGER.trace("PNCClientSideChannelManager.stopWatchdog(): END.");
	}

	private void startPinger() {
		LOGGER.trace("PNCClientSideChannelManager.startPinger(): BEGIN.");

		synchronized (pingerLock) {
			LOGGER.trace("PNCClientSideChannelManager.startPinger(): Obtained pingerLock.");

			// Reached only when a pinger already exists; the old one is stopped first, so at most
			// one pinger is referenced.
			if (pinger != null) {
				LOGGER.warn("PNCClientSideChannelManager.startPinger(): Pinger is null, " +
						"this method should not be called in this case.");
				stopPinger();
			}

			pinger = new Pinger();
			pinger.startPinger();
		}

		LOGGER.trace("PNCClientSideChannelManager.startPinger(): Released pingerLock.");
		LOGGER.trace("PNCClientSideChannelManager.startPinger(): END.");
	}

	private void stopPinger() {
		LOGGER.trace("PNCClientSideChannelManager.stopPinger(): BEGIN.");

		synchronized (pingerLock) {
			LOGGER.trace("PNCClientSideChannelManager.stopPinger(): Obtained pingerLock.");

			if (pinger == null) {
				LOGGER.debug("PNCClientSideChannelManager.stopPinger(): Pinger is null, skipping stop.");
				return;
			}

			pinger.stopPinger();
			pinger = null;
		}

		LOGGER.trace("PNCClientSideChannelManager.stopPinger(): Released pingerLock.");
		LOGGER.trace("PNCClientSideChannelManager.stopPinger(): END.");
	}

	private void signalPongReceived() {
		LOGGER.trace("PNCClientSideChannelManager.signalPongReceived(): BEGIN.");

		synchronized (pingerLock) {
			LOGGER.trace("PNCClientSideChannelManager.signalPongReceived(): Obtained pingerLock.");

			// A PONG arriving after the pinger stopped is ignored.
			if (pinger == null) {
				return;
			}

			pinger.pongReceived();
		}

		LOGGER.trace("PNCClientSideChannelManager.signalPongReceived(): Released pingerLock.");
		LOGGER.trace("PNCClientSideChannelManager.signalPongReceived(): END.");
	}

	/**
	 * Worker thread that establishes the PNC channel and re-establishes it when it is lost.
	 *
	 *
	 */
	private class Watchdog extends Thread {

		/**
		 * Boolean flag to keep the Watchdog thread running; set to "false" to shut it down.
		 */
		private boolean keepRunning = false;

		/**
		 * Boolean flag to determine if the current pass through the thread is the initial connection attempt
		 * or if this is a reconnection attempt; used for logging messages only.
		 */
		private boolean initialConnection = false;


		/**
		 * Constructs a new instance of this class.
		 */
		public Watchdog() {
			// Daemon threads, so a running watchdog or pinger never keeps the JVM alive.
			LOGGER.debug("Watchdog(): Created new instance.");
			setName(protocolHandler.getName() + "-Watchdog");
			setDaemon(true);
		}

		/**
		 * Properly starts up the Watchdog thread.
		 */
		public void startWatchdog() {
			LOGGER.trace("PNCClientSideChannelManager.Watchdog.startWatchdog(): BEGIN.");
			synchronized (watchdogLock) {
				LOGGER.trace("PNCClientSideChannelManager.Watchdog.startWatchdog(): Obtained watchdogLock.");
				keepRunning = true;
				initialConnection = true;
				// keepRunning is set before start(), under the lock that run() takes, so the new
				// thread always sees it true.
				super.start();
			}
			LOGGER.trace("PNCClientSideChannelManager.Watchdog.startWatchdog(): Released watchdogLock.");
			LOGGER.trace("PNCClientSideChannelManager.Watchdog.startWatchdog(): END.");
		}

		/**
		 * Cleanly shuts down current instance of this worker thread.
		 */
		public void stopWatchdog() {
			LOGGER.trace("PNCClientSideChannelManager.Watchdog.stopWatchdog(): BEGIN.");
			synchronized (watchdogLock) {
				LOGGER.trace("PNCClientSideChannelManager.Watchdog.stopWatchdog(): Obtained watchdogLock.");
				keepRunning = false;
				// Wakes the run loop from wait() so it notices keepRunning is false and exits
				// without waiting out the interval.
				watchdogLock.notifyAll();
			}
			LOGGER.trace("PNCClientSideChannelManager.Watchdog.stopWatchdog(): Released watchdogLock.");
			LOGGER.trace("PNCClientSideChannelManager.Watchdog.stopWatchdog(): END.");
		}

		@Override
		public void run() {
			LOGGER.trace("PNCClientSideChannelManager.Watchdog.run(): BEGIN.");

			// The watchdog holds watchdogLock for its whole life and gives it up only inside
			// wait(). The connect attempt, login and state changes therefore run under this lock,
			// and signalWatchdog, closePNCChannel and stopWatchdog block until the loop reaches
			// wait().
			synchronized (watchdogLock) {
				LOGGER.trace("PNCClientSideChannelManager.Watchdog.run(): Obtained watchdogLock.");

				while (keepRunning) {
					if (channel == null || !channel.isOpen()) {
						if (initialConnection) {
							LOGGER.debug("Attempting to establish PNC connection to the DMZ Gateway.");
						} else {
							LOGGER.debug("Attempting to reestablish PNC connection to the DMZ Gateway.");
						}
						try {
							// connect reports IOException failures by returning false; only other
							// exceptions reach the catch below, and those stop the watchdog for
							// good rather than retrying.
							if (connect()) {
								initialConnection = false;
								LOGGER.debug("Established a PNC connection to the DMZ Gateway.");
							} else {
								LOGGER.debug("Failed to establish a PNC connection to the DMZ Gateway.");
							}
						} catch (Exception e) {
							if (channel != null) {
								closeChannel(channel);
							}
							updateConnectionState(ConnectionState.DISCONNECTED,
									ConnectionStateChangeReason.CONNECTION_FAILED, e);
							LOGGER.debug(
									"Failed to establish a PNC connection to the DMZ Gateway with the following error: ", e);
							// This is called on the watchdog's own thread while it holds
							// watchdogLock, which it may re-enter; it clears keepRunning so the
							// check below leaves the loop and no further reconnects are tried.
							stopWatchdog();
						}
					} else {
						LOGGER.trace("PNCClientSideChannelManager.Watchdog.run(): Channel is currently connected.");
					}

					// This check and the one after the wait both let a stop that happens during
					// connect or during the wait end the thread without another attempt.
					if (!keepRunning) {
						break;
					}

					LOGGER.trace("PNCClientSideChannelManager.Watchdog.run(): Waiting " +
							reconnectionInterval + " milliseconds.");
					try {
						// Waits reconnectionInterval between passes. signalWatchdog or
						// stopWatchdog can wake it early, for example after a channel close or a
						// configuration change. A zero interval makes wait block until notified.
						watchdogLock.wait(reconnectionInterval);
					} catch (InterruptedException e) {
						LOGGER.trace("PNCClientSideChannelManager.Watchdog.run(): Caught " +
								"InterruptedException while waiting.");
					}

					if (!keepRunning) {
						break;
					}
				}
			}

			LOGGER.trace("PNCClientSideChannelManager.Watchdog.run(): Released watchdogLock.");
			LOGGER.trace("PNCClientSideChannelManager.Watchdog.run(): END.");
		}

		/**
		 * Attempts to connect the PNC channel to the DMZ Gateway Server using the configured properties.
		 * @return TRUE if connection was successfully established, FALSE otherwise.
		 */
		private boolean connect() {
			boolean connected = false;

			try {
				updateConnectionState(ConnectionState.CONNECTING, ConnectionStateChangeReason.GRACEFUL, null);
				LOGGER.debug("Initiating PNC Connection to DMZ at: " + destination + " using local bind address: " + bindAddress);
				initiateConnect(bindAddress, destination, PNCClientSideChannelManager.this);
				LOGGER.debug("Connection initiated, waiting for response w/DMZ @ " + destination);
				// Blocks until the base class signals that the connect attempt finished; a failed
				// attempt shows up in getConnectError.
				waitForResponse();
				if (getConnectError() != null) {
					throw new IOException("Connect to server failed", getConnectError());
				}

				// Connected; now log in to the DMZ Gateway
				LOGGER.debug("Sending admin login request message.");
				SiteProperties props = createSiteProperties();
				LOGGER.debug("After create site properties");
				// Sending and waiting are paired with loginResponseMessageReceived, which sets
				// logonErrorMessage and then releases this wait.
				sendMessageAndAwaitResponse(new SiteLoginMessage(props));
				LOGGER.debug("After Send and Wait");

				// A non-null logonErrorMessage fails the login, and a channel mismatch in the
				// response handler also sets it unless the result code is 0.
				if (logonErrorMessage != null) {
					throw new IOException("Server login failed : " + logonErrorMessage);
				}
				// The pinger starts only after a successful login, and before CONNECTED is
				// announced, so listeners never see CONNECTED without keep-alive pings running.
				startPinger();
				updateConnectionState(ConnectionState.CONNECTED, ConnectionStateChangeReason.GRACEFUL, null);
				connected = true;
			} catch (IOException e) {
				LOGGER.debug("Received exception attempting to connect to DMZ Gateway.", e);
				if (channel != null) {
					closeChannel(channel);
				}
				updateConnectionState(ConnectionState.DISCONNECTED, ConnectionStateChangeReason.CONNECTION_FAILED, e);
			}

			return connected;
		}
	}

	/**
	 * Worker thread to periodically send a PING message to the DMZ Gateway Server to ensure connectivity is
	 * maintained. This thread sends the PING message in case the communications infrastructure between this client and
	 * the DMZ Gateway Server might otherwise prematurely close the connection because of inactivity.
	 *
	 *
	 */
	private class Pinger extends Thread {

		/**
		 * Boolean flag to keep the Pinger thread running; set to "false" to shut it down.
		 */
		private boolean keepRunning = false;

		/**
		 * The system time (in milliseconds) that we last attempted to send a PING to the DMZ Gateway Server.
		 */
		private long lastPingSentTime = 0;

		/**
		 * Set to "true" to indicate that the current pong message has been received.
		 */
		private boolean pongReceived = true;


		/**
		 * Constructs a new instance of this class.
		 */
		public Pinger() {
			LOGGER.debug("Pinger(): Created new instance.");
			setName(protocolHandler.getName() + "-Pinger");
			setDaemon(true);
		}


		@Override
		public void run() {
			LOGGER.trace("PNCClientSideChannelManager.Pinger.run(): BEGIN.");
			boolean breakPongReceivedFalse = false;

			synchronized (pingerLock) {
				LOGGER.trace("PNCClientSideChannelManager.Pinger.run(): Obtained pingerLock.");

				while (keepRunning) {
					while (keepRunning) {
						// The wait is measured from the last ping, not from when the loop wakes,
						// so early wakeups do not delay the schedule; e.g. with a 30000 ms
						// interval and a ping sent 12000 ms ago the thread waits 18000 ms. A zero
						// or negative interval makes waitTime non-positive, so pings go out back
						// to back with no wait.
						long waitTime = pingInterval - (System.currentTimeMillis() - lastPingSentTime);
						if (waitTime <= 0) {
							break;
						}
						LOGGER.trace("PNCClientSideChannelManager.Pinger.run(): Waiting " +
								waitTime + " milliseconds to ping.");
						try {
							pingerLock.wait(waitTime);
						} catch (InterruptedException e) {
							LOGGER.trace("PNCClientSideChannelManager.Pinger.run(): " +
									"Caught InterruptedException while waiting for next Ping to be sent");
						}
					}

					if (!keepRunning) {
						break;
					}

					// If we didn't get a PONG back from the previous ping, then we need to close the connection.
					if (!pongReceived) {
						LOGGER.warn("Failed to receive PONG from DMZ Gateway at address " +
								channel.remoteAddress().getHostName() + ". PING sent at " + new Date(lastPingSentTime));
						// The channel is closed only after pingerLock is released, because
						// closePNCChannel takes watchdogLock and then stopPinger takes pingerLock
						// again. Closing here would hold the two locks in the opposite order to
						// closePNCChannel.
						breakPongReceivedFalse = true;
						break;
					}

					LOGGER.trace("PNCClientSideChannelManager.Pinger.run(): Sending PING to DMZ Gateway Server.");
					pongReceived = false;
					// The ping is sent while pingerLock is held; a PONG handler needs this lock,
					// so it cannot record the reply before pongReceived is reset here.
					sendMessage(channel, new PingMessage());
					lastPingSentTime = System.currentTimeMillis();
				}
			}

			LOGGER.trace("PNCClientSideChannelManager.Pinger.run(): Released pingerLock.");
			// closePNCChannel calls stopPinger, which clears the pinger reference for this thread;
			// keepRunning is already irrelevant because the loop has exited.
			if (breakPongReceivedFalse) {
				LOGGER.debug("PNCClientSideChannelManager.Pinger.run(): Closing PNC channel.");
				closePNCChannel(ConnectionStateChangeReason.CONNECTION_LOST, null);
			}

			LOGGER.trace("PNCClientSideChannelManager.Pinger.run(): END.");
		}

		/**
		 * Signals that the PONG has been received and the Pinger thread can continue.
		 */
		protected void pongReceived() {
			LOGGER.trace("PNCClientSideChannelManager.Pinger.pongReceived()");
			pongReceived = true;
		}

		/**
		 * Properly starts up the Pinger thread.
		 */
		public void startPinger() {
			LOGGER.trace("PNCClientSideChannelManager.Pinger.startPinger(): BEGIN.");
			synchronized (pingerLock) {
				LOGGER.trace("PNCClientSideChannelManager.Pinger.startPinger(): Obtained pingerLock.");
				keepRunning = true;
				// Starting the clock now means the first ping goes out one full interval after
				// connect, not at once, which a zero initial value would cause.
				lastPingSentTime = System.currentTimeMillis();
				super.start();
			}
			LOGGER.trace("PNCClientSideChannelManager.Pinger.startPinger(): Released pingerLock.");
			LOGGER.trace("PNCClientSideChannelManager.Pinger.startPinger(): END.");
		}

		/**
		 * Cleanly shuts down current instance of this worker thread.
		 */
		public void stopPinger() {
			LOGGER.trace("PNCClientSideChannelManager.Pinger.stopPinger(): BEGIN.");
			synchronized (pingerLock) {
				LOGGER.trace("PNCClientSideChannelManager.Pinger.stopPinger(): Obtained pingerLock.");
				keepRunning = false;
				// Wakes the pinger from its interval wait so it exits promptly.
				pingerLock.notifyAll();
			}
			LOGGER.trace("PNCClientSideChannelManager.Pinger.stopPinger(): Released pingerLock.");
			LOGGER.trace("PNCClientSideChannelManager.Pinger.stopPinger(): END.");
		}
	}
}
