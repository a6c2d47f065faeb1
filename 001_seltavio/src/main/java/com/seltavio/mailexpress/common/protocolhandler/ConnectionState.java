package com.seltavio.mailexpress.common.protocolhandler;

/**
 * State of the link between the DMZ protocol handler and its DMZ Gateway.
 */
public enum ConnectionState {
    /**
     * The link moves between these; each event reports the old and new one.
     */
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
