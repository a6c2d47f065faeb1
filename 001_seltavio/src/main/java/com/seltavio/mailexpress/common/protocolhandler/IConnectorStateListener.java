package com.seltavio.mailexpress.common.protocolhandler;

/**
 * Told of every lifecycle state change of the DMZ protocol handler's connector.
 */
public interface IConnectorStateListener {
    /**
     * @param pEvent The change.
     */
    void connectorStateChanged(ConnectorStateChangeEvent pEvent);
}
