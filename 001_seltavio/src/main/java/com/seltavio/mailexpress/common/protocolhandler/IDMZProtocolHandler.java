package com.seltavio.mailexpress.common.protocolhandler;

/**
 * What the server sees of the DMZ protocol handler connector.
 */
public interface IDMZProtocolHandler {
    /**
     * @return The version the handler reports to the DMZ Gateway when it logs in.
     */
    String getVersionNumber();

    /**
     * Updates the keystore and starts connecting to the DMZ Gateway.
     */
    void startHandler();

    /**
     * Closes the link to the DMZ Gateway and the sockets it handed over.
     */
    void stopHandler();

    /**
     * @param pListener Told of the connector's and the gateway link's state changes.
     */
    void addListener(IDMZProtocolHandlerListener pListener);
}
