package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.UnsignedIntegerField;

/**
 * First message on the new socket a site opens for a handed-over client: the hand-over id of the
 * client-connect message it answers. The client's bytes follow it on the same socket.
 */
public class ClientConnectionResponseMessage extends GenericMessage {
    /** Message type. */
    public static final int TYPE = 6;

    /**
     * @param pId The hand-over id from the client-connect message.
     */
    public ClientConnectionResponseMessage(long pId) {
        super(TYPE);
        // The id is sent back exactly as received, because it is what pairs this socket with the
        // waiting client. This class has no no-argument constructor, so it cannot be registered
        // and is only sent.
        setField(new UnsignedIntegerField(FieldIdConstants.SRVCI_GRID, pId));
    }
}
