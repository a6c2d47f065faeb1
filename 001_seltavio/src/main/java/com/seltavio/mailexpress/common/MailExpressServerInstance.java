package com.seltavio.mailexpress.common;

/**
 * Holds the server running in this JVM, so the parts it hosts can reach it.
 */
public final class MailExpressServerInstance {

    /**
     * Volatile so a server registered on one thread is seen by hosted parts reading it on another.
     */
    private static volatile IMailExpressServer instance = null;

    private MailExpressServerInstance() {
    }

    /**
     * @return The registered server, or null before one registers.
     */
    public static IMailExpressServer getInstance() {
        return instance;
    }

    /**
     * @param pInstance The server now running in this JVM.
     */
    public static void setInstance(IMailExpressServer pInstance) {
        instance = pInstance;
    }
}
