/*
 * Runs the mail server as a service under the Java Service Wrapper. main hands a listener to
 * WrapperManager, which calls start to build, initialize, load and start the server, stop to shut
 * it down, and controlEvent for console and session events. The single server field is set in
 * start and read in stop, so stop reports a general error when start never built it. Each failure
 * is reported as the ordinal of an ExitCode constant, so the order of that enum's constants
 * decides the numbers the process exits with.
 */
package com.seltavio.mailexpress.server;

import java.io.IOException;

import org.apache.catalina.startup.MailExpressServer;
import org.apache.log4j.Logger;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

public final class MailExpressServerWrapperListener implements WrapperListener {

    private static final Logger LOGGER = Logger.getLogger(MailExpressServerWrapperListener.class);

    /**
     * Set only by start, and stays null until then or if construction threw.
     */
    private MailExpressServer server = null;

    private MailExpressServerWrapperListener() {
        // Nothing at this moment.
    }

    /**
     * Returns null to tell the wrapper that startup succeeded, or an exit-code ordinal so the
     * wrapper ends the JVM with that code.
     */
    public Integer start(String[] pArgs) {
        MailExpressServer.ExitCode _exitCode = MailExpressServer.ExitCode.SUCCESS;
        // Perform external framework setup.

        if (MailExpressServer.performExternalInitialization()) {
            try {
                LOGGER.info("========== " + MailExpressServer.APPLICATION_NAME_EXTERNAL + " ==========");
                server = new MailExpressServer();
                if (server == null) {
                    LOGGER.fatal("Failed to create "
                            + MailExpressServer.APPLICATION_NAME_EXTERNAL
                            + ". Failed to construct class.");
                    _exitCode = MailExpressServer.ExitCode.FAILED_CONSTRUCTOR;
                } else {
                    server.init();
                    server.load(pArgs);
                    // Runs only after init and load(pArgs) have succeeded; once it returns, a
                    // keep-alive thread is started whose loop never ends.
                    server.start();

                    // Start JVM keep-alive thread.
                    (new Thread(new JVMKeepaliveRunnable(), "MailExpressServerWrapperListener:JVMKeepaliveThread")).start();
                }
            } catch (InstantiationException pNIE) {
                LOGGER.fatal("Failed to create "
                              + MailExpressServer.APPLICATION_NAME_EXTERNAL,
                             pNIE);
                _exitCode = MailExpressServer.ExitCode.FAILED_INITIALIZATION;
            } catch (IOException pIOE) {
                LOGGER.fatal("Failed to create "
                   + MailExpressServer.APPLICATION_NAME_EXTERNAL, pIOE);
                _exitCode = MailExpressServer.ExitCode.IO_ERROR;
            } catch (Exception pE) {
                LOGGER.fatal("Failed to create "
                        + MailExpressServer.APPLICATION_NAME_EXTERNAL, pE);
                // Any other failure, including a runtime one in init, load or start, becomes
                // GENERAL_ERROR.
                _exitCode = MailExpressServer.ExitCode.GENERAL_ERROR;
            }
        } else {
            _exitCode = MailExpressServer.ExitCode.FAILED_EXTERNAL_INITIALIZATION;
        }

        // Flush stdout and stderr now.
        System.out.flush();
        System.err.flush();

        if (_exitCode == MailExpressServer.ExitCode.SUCCESS) {
        // Report startup.
            if (WrapperManager.getJVMId() <= 1) {
                // getJVMId counts the JVMs the wrapper has launched, so a value above 1 means the
                // wrapper relaunched the JVM, and that value is logged as the restart count.
                LOGGER.debug("Server started.");
                server.getSystemLog().info("The service was started.");
            } else {
                LOGGER.debug("Server restarted. (Start count: "
                        + WrapperManager.getJVMId()
                        + ")");
                server.getSystemLog().info("The service was restarted. (Restart count: "
                        + WrapperManager.getJVMId()
                        + ")");
            }
            return null;
        } else {
            LOGGER.debug("Failed to start server. Returning exit code: " + _exitCode);
            // The server may be null if its constructor threw, and its system log may be null, so
            // both are checked before the failure is recorded there; the inner catch keeps a
            // logging error from changing the exit code.
            if (server != null && server.getSystemLog() != null) {
                try {
                    server.getSystemLog().fatal("Failed to start service. (Exit code: "
                            + _exitCode
                            + ")");
                } catch (Exception pE) {
                    LOGGER.error("Failed to log system event message due to exception.", pE);
                }
            }
            // For example, FAILED_EXTERNAL_INITIALIZATION returns its position in the ExitCode
            // enum as the exit code.
            return _exitCode.ordinal();
        }
    }

    /**
     * Returns the code the JVM should end with: the wrapper's own pExitCode when the server
     * stopped with SUCCESS, the server's code when that differs, and GENERAL_ERROR when there was
     * no server or stopping threw.
     */
    public int stop(int pExitCode) {
        int _exitCode = pExitCode;
        if (server == null) {
            LOGGER.warn("Server stopped with exit code: "
                    + MailExpressServer.ExitCode.GENERAL_ERROR
                    + " (Server is null)");
            _exitCode = MailExpressServer.ExitCode.GENERAL_ERROR.ordinal();
        } else {
            if (server != null) {
                try {
                    server.stop();
                    LOGGER.debug("Server stopped with exit code: " + server.getExitCode());
                    if (server.getExitCode() == MailExpressServer.ExitCode.SUCCESS.ordinal()) {
                        server.getSystemLog().info("The service was stopped.");
                        _exitCode = pExitCode;
                    } else {
                        server.getSystemLog().warn("The service was stopped. (Exit code: "
                                + server.getExitCode()
                                + ")");
                        _exitCode = server.getExitCode();
                    }
                } catch (Exception pE) {
                    LOGGER.error("Encountered exception while stopping server.", pE);
                    _exitCode = MailExpressServer.ExitCode.GENERAL_ERROR.ordinal();
                }
            }
        }

        // Flush stdout and stderr now.
        System.out.flush();
        System.err.flush();

        return _exitCode;
    }

    /**
     * A logoff event is ignored when running as a service or when logoffs are set to be ignored;
     * every other event asks the wrapper to stop the JVM with code 0.
     */
    public void controlEvent(int pEvent) {
        if (pEvent == WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT
         && (WrapperManager.isLaunchedAsService() || WrapperManager.isIgnoreUserLogoffs())
         ) {
            // Ignore.  JSW will continue.
        } else {
            WrapperManager.stop(0);
            // Will not get here.
        }
    }

    public static void main(String[] pArgs) {
        WrapperManager.start(new MailExpressServerWrapperListener(), pArgs);
    }


    /**
     * Sleeps in one-minute steps forever and swallows interrupts, so the thread it runs on never
     * ends by itself.
     */
    private static class JVMKeepaliveRunnable implements Runnable {
        public JVMKeepaliveRunnable() {
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException pIE) {
                }
            }
        }
    }
}
