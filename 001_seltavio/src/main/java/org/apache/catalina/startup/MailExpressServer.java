package org.apache.catalina.startup;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.catalina.Globals;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import com.seltavio.mailexpress.common.IMailExpressServer;
import com.seltavio.mailexpress.common.MailExpressServerInstance;
import com.seltavio.mailexpress.common.protocolhandler.ConnectionStateChangeEvent;
import com.seltavio.mailexpress.common.protocolhandler.ConnectorStateChangeEvent;
import com.seltavio.mailexpress.common.protocolhandler.DMZProtocolHandlerInstance;
import com.seltavio.mailexpress.common.protocolhandler.IDMZProtocolHandler;
import com.seltavio.mailexpress.common.protocolhandler.IDMZProtocolHandlerListener;

/**
 * The Mail Express server: Tomcat's Catalina run from conf/server.xml under catalina.home, started
 * and stopped by MailExpressServerWrapperListener. start() returns once Tomcat has started; it does
 * not wait for a shutdown command, as the wrapper stops the server.
 */
public class MailExpressServer extends Catalina implements IMailExpressServer {

    public static final String APPLICATION_NAME_EXTERNAL = "Mail Express Server";

    /**
     * Outcome of starting or stopping the server. The ordinal is the process exit code, so SUCCESS
     * stays first.
     */
    public enum ExitCode {
        /**
         * Order matters: the ordinal is the exit code, e.g. GENERAL_ERROR is 4, so inserting or
         * reordering constants changes them.
         */
        SUCCESS,
        FAILED_CONSTRUCTOR,
        FAILED_INITIALIZATION,
        IO_ERROR,
        GENERAL_ERROR,
        FAILED_EXTERNAL_INITIALIZATION
    }

    private static final Logger LOGGER = Logger.getLogger(MailExpressServer.class);

    /**
     * The service's system log: start, stop and failure events, routed by conf/log4j.properties.
     */
    private static final Logger SYSTEM_LOG = Logger.getLogger("SystemLog");

    private static final String RESOURCE_BUNDLE = "org.apache.catalina.startup.MailExpressServer";

    private static final String LOG_CONFIGURATION_FILE = "conf/log4j.properties";

    /**
     * Stays SUCCESS until stop() sets it.
     */
    private ExitCode exitCode = ExitCode.SUCCESS;

    /**
     * Registers the new server as this JVM's server.
     */
    public MailExpressServer() {
        // A later server replaces any earlier one as this JVM's instance.
        MailExpressServerInstance.setInstance(this);
    }

    /**
     * Sets catalina.home (the working directory unless already set) and configures log4j from its
     * conf/log4j.properties.
     *
     * @return False if the log configuration cannot be read.
     */
    public static boolean performExternalInitialization() {
        // Normalized so "." and ".." segments never reach catalina.home, e.g. "/opt/mx/bin/.."
        // becomes "/opt/mx".
        File _home = new File(System.getProperty(Globals.CATALINA_HOME_PROP, System.getProperty("user.dir")))
                .getAbsoluteFile().toPath().normalize().toFile();
        // Written back so everything after this sees the absolute, normalized path.
        System.setProperty(Globals.CATALINA_HOME_PROP, _home.getPath());
        File _logConfiguration = new File(_home, LOG_CONFIGURATION_FILE);
        // Logging is not configured yet, so the failure goes to stderr.
        if (!_logConfiguration.canRead()) {
            System.err.println("Cannot read " + _logConfiguration.getAbsolutePath());
            return false;
        }
        PropertyConfigurator.configure(_logConfiguration.getAbsolutePath());
        return true;
    }

    /**
     * Reads conf/server.xml and initializes Tomcat from it, which binds the connectors' ports.
     *
     * @throws InstantiationException If conf/server.xml cannot be read or parsed.
     * @throws IOException If a connector fails to initialize, e.g. because its port is in use.
     */
    public void init() throws InstantiationException, IOException {
        LOGGER.info(APPLICATION_NAME_EXTERNAL + " version " + getVersionNumber());
        // start() must return instead of waiting for a shutdown command.
        setAwait(false);
        // The wrapper stops the server; Catalina's shutdown hook would stop it a second time.
        setUseShutdownHook(false);
        // A DMZ connector in conf/server.xml registers its handler while the file is read.
        DMZProtocolHandlerInstance.setInstance(null);
        super.load();
        // Catalina's load() reports a server.xml it cannot read or parse only by leaving the server
        // missing or not initialized.
        if (getServer() == null || getServer().getState() == LifecycleState.NEW) {
            throw new InstantiationException("No server could be initialized from " + configFile().getAbsolutePath());
        }
        // A connector that fails to initialize does not make load() throw; it is only left FAILED,
        // so the first one found is reported here.
        for (Service _service : getServer().findServices()) {
            for (Connector _connector : _service.findConnectors()) {
                if (_connector.getState() == LifecycleState.FAILED) {
                    throw new IOException("The connector on port " + _connector.getPort() + " failed to initialize.");
                }
            }
        }
        // Added after load() because the handler registers while server.xml is read; with no DMZ
        // connector nothing is logged.
        if (DMZProtocolHandlerInstance.getInstance() != null) {
            DMZProtocolHandlerInstance.getInstance().addListener(new DMZStateLogger());
        }
    }

    /**
     * Loads conf/server.xml unless init() already has.
     */
    @Override
    public void load() {
        // Guarded so a second call does not read server.xml again over the already initialized
        // server.
        if (getServer() == null) {
            super.load();
        }
    }

    /**
     * Starts Tomcat and returns once it has started; then the DMZ protocol handler, if
     * conf/server.xml has one, starts connecting to its DMZ Gateway.
     */
    @Override
    public void start() {
        super.start();
        // A failed start shows only in the server's state, so it is turned into an exception here.
        if (getServer().getState() != LifecycleState.STARTED) {
            throw new IllegalStateException("Tomcat failed to start: " + getServer().getState());
        }
        // Started only after Tomcat, so the handler hands sockets to running connectors.
        IDMZProtocolHandler _dmzHandler = DMZProtocolHandlerInstance.getInstance();
        if (_dmzHandler != null) {
            _dmzHandler.startHandler();
        }
    }

    /**
     * Stops the DMZ protocol handler, if any, then stops and destroys Tomcat, which releases its
     * ports, also when it was initialized but never started. The exit code is GENERAL_ERROR unless
     * Tomcat ends destroyed.
     */
    @Override
    public void stop() {
        Server _server = getServer();
        // Nothing was loaded: nothing to stop, and the exit code is left unchanged.
        if (_server == null) {
            return;
        }
        // Stopped before Tomcat so the gateway link and its sockets are closed before the
        // connectors go down.
        IDMZProtocolHandler _dmzHandler = DMZProtocolHandlerInstance.getInstance();
        if (_dmzHandler != null) {
            _dmzHandler.stopHandler();
        }
        // An initialized but never started server is destroyed directly to release the ports
        // init() bound.
        if (_server.getState() == LifecycleState.INITIALIZED) {
            try {
                _server.destroy();
            } catch (LifecycleException pLE) {
                // Only logged; the state check below turns it into GENERAL_ERROR.
                LOGGER.error("Failed to destroy the server.", pLE);
            }
        } else {
            super.stop();
        }
        // Any end state but DESTROYED, e.g. STOPPED or FAILED, gives exit code 4.
        exitCode = _server.getState() == LifecycleState.DESTROYED ? ExitCode.SUCCESS : ExitCode.GENERAL_ERROR;
    }

    /**
     * @return The service's system log.
     */
    public Logger getSystemLog() {
        return SYSTEM_LOG;
    }

    /**
     * @return The ordinal of the server's ExitCode.
     */
    public int getExitCode() {
        return exitCode.ordinal();
    }

    @Override
    public String getVersionNumber() {
        // Looked up on each call; a missing bundle or key throws MissingResourceException.
        return ResourceBundle.getBundle(RESOURCE_BUNDLE).getString("VersionNumber");
    }

    /**
     * Writes the DMZ protocol handler's connector and gateway connection state changes to the
     * system log.
     */
    private static final class DMZStateLogger implements IDMZProtocolHandlerListener {
        @Override
        public void connectorStateChanged(ConnectorStateChangeEvent pEvent) {
            // Failures are logged at info level too; the event text carries the reason and error.
            SYSTEM_LOG.info(pEvent);
        }

        @Override
        public void connectionStateChanged(ConnectionStateChangeEvent pEvent) {
            SYSTEM_LOG.info(pEvent);
        }
    }
}
