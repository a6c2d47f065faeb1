package com.seltavio.mailexpress.common.protocolhandler;

/**
 * Told of both the connector's and the gateway link's state changes.
 */
public interface IDMZProtocolHandlerListener extends IConnectorStateListener, IConnectionStateListener {
}
