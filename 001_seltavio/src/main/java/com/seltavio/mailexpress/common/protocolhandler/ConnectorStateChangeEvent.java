package com.seltavio.mailexpress.common.protocolhandler;

/**
 * Tells that the DMZ protocol handler's connector moved from one state to another.
 */
public class ConnectorStateChangeEvent {
    private final ConnectorState previousState;
    private final ConnectorState newState;

    /**
     * @param pPreviousState The state before the change.
     * @param pNewState The state after the change.
     */
    public ConnectorStateChangeEvent(ConnectorState pPreviousState, ConnectorState pNewState) {
        previousState = pPreviousState;
        newState = pNewState;
    }

    @Override
    public String toString() {
        // The server's system log writes this text as is, e.g. "DMZ connector state changed from
        // CONNECTOR_INITIALIZED to CONNECTOR_STARTED".
        return "DMZ connector state changed from " + previousState + " to " + newState;
    }
}
