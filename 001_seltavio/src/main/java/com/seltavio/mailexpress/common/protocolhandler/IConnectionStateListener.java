package com.seltavio.mailexpress.common.protocolhandler;

/**
 * Told of every state change of the link to a DMZ Gateway.
 */
public interface IConnectionStateListener {
    /**
     * @param pEvent The change.
     */
    void connectionStateChanged(ConnectionStateChangeEvent pEvent);
}
