package com.seltavio.mailexpress.common.protocolhandler;

/**
 * Holds the DMZ protocol handler that Tomcat created from server.xml, so the server can reach it.
 */
public final class DMZProtocolHandlerInstance {
    /**
     * Volatile so a handler registered on one thread is visible to the server on another; null
     * means no handler.
     */
    private static volatile IDMZProtocolHandler instance;

    private DMZProtocolHandlerInstance() {
    }

    /**
     * @return The registered handler, or null when server.xml has no DMZ connector.
     */
    public static IDMZProtocolHandler getInstance() {
        return instance;
    }

    /**
     * @param pInstance The handler to register.
     */
    public static void setInstance(IDMZProtocolHandler pInstance) {
        instance = pInstance;
    }
}
