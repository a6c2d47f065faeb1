package com.seltavio.dmzgateway.server.mx.messages;

/**
 * Ids of the fields of the messages exchanged between a site and the DMZ Gateway.
 */
public final class FieldIdConstants {
    /**
     * Client address. In a ClientConnectionMessage an unsigned integer holding an IPv4 address
     * with its first octet in the lowest byte; in the extended client-connect message a binary
     * block: the address family as an unsigned short (4 or 6), then the 4 or 16 address bytes.
     */
    public static final int SRVCI_GRIP = 1;
    /** Client port, an unsigned short; only in the extended client-connect message. */
    public static final int SRVCI_GRPT = 2;
    /** Id of a client hand-over, an unsigned integer, echoed back on the new socket. */
    public static final int SRVCI_GRID = 3;
    /** The site's configuration: listening ports and network access policy. */
    public static final int SRVCI_GCFG = 4;
    /** Site id, an unsigned integer. */
    public static final int SRVCI_GSID = 5;
    /** Site name, a string. */
    public static final int SRVCI_GSNM = 6;
    /** Site host name, a string. */
    public static final int SRVCI_GHST = 7;
    /** Product type of the site, an unsigned integer. */
    public static final int SRVCI_GPTY = 8;
    /** Version of the site's product, a string. */
    public static final int SRVCI_GVER = 9;
    /** Result of a request, an unsigned integer; 0 is success. */
    public static final int SRVCI_GRES = 10;
    /** Error message of a failed request, a string. */
    public static final int SRVCI_GERR = 11;

    private FieldIdConstants() {
    }
}
