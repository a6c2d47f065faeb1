package com.seltavio.mailexpress.common.protocolhandler;

/**
 * Tells that the link to a DMZ Gateway moved from one state to another, and why.
 */
public class ConnectionStateChangeEvent {
    private final String host;
    private final int port;
    private final ConnectionState previousState;
    private final ConnectionState newState;
    private final ConnectionStateChangeReason reason;
    /**
     * Null when no error caused the change; toString then omits the error text.
     */
    private final Throwable error;

    /**
     * @param pHost The gateway's host.
     * @param pPort The gateway's site port.
     * @param pPreviousState The state before the change.
     * @param pNewState The state after the change.
     * @param pReason Why the state changed.
     * @param pError The error behind the change, or null.
     */
    public ConnectionStateChangeEvent(String pHost, int pPort, ConnectionState pPreviousState,
                                      ConnectionState pNewState, ConnectionStateChangeReason pReason, Throwable pError) {
        host = pHost;
        port = pPort;
        previousState = pPreviousState;
        newState = pNewState;
        reason = pReason;
        error = pError;
    }

    @Override
    public String toString() {
        String _text = "DMZ Gateway connection " + host + ":" + port + " changed from " + previousState + " to "
                + newState + " (" + reason + ")";
        // For example "DMZ Gateway connection gw:4000 changed from CONNECTED to DISCONNECTED
        // (CONNECTION_LOST): Connection reset". An error with no message prints "null".
        return error == null ? _text : _text + ": " + error.getMessage();
    }
}
