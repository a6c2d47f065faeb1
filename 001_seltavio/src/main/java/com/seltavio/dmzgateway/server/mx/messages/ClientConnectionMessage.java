package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;

/**
 * Sent by the gateway over the site link when a client connects to its public port: the site
 * opens a new socket to the gateway, sends a {@link ClientConnectionResponseMessage} with the
 * hand-over id ({@link FieldIdConstants#SRVCI_GRID}) on it, and then serves the client over that
 * socket. This form carries the client's IPv4 address ({@link FieldIdConstants#SRVCI_GRIP}); the
 * extended form (type 7), which also carries IPv6 addresses and the client's port, is not
 * registered and reaches the site as a {@link GenericMessage}.
 */
public class ClientConnectionMessage extends GenericMessage {
    /** Message type. */
    public static final int TYPE = 5;

    /**
     * The public no-argument constructor lets registerMessage create an instance to read TYPE. The
     * fields are filled from the received bytes.
     */
    public ClientConnectionMessage() {
        super(TYPE);
    }
}
