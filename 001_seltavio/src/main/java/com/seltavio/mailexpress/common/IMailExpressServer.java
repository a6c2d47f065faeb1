package com.seltavio.mailexpress.common;

/**
 * The running Mail Express server, as the parts it hosts (such as the DMZ protocol handler) see it.
 */
public interface IMailExpressServer {

    /**
     * @return The product version of the running server.
     */
    String getVersionNumber();
}
