package com.seltavio.mailexpress.common.protocolhandler;

/**
 * Lifecycle state of the DMZ protocol handler as a Tomcat connector.
 */
public enum ConnectorState {
    /**
     * The state before Tomcat initializes the connector; the others follow its lifecycle.
     */
    CONNECTOR_UNINITIALIZED,
    CONNECTOR_INITIALIZED,
    CONNECTOR_STARTED,
    CONNECTOR_PAUSED,
    CONNECTOR_STOPPED,
    CONNECTOR_DESTROYED
}
