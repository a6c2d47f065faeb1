package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;

/**
 * Keep-alive sent by either end of a site link; the other end answers with a {@link PongMessage}.
 */
public class PingMessage extends GenericMessage {
    /** Message type. */
    public static final int TYPE = 3;

    /**
     * The public no-argument constructor lets registerMessage create an instance.
     */
    public PingMessage() {
        super(TYPE);
    }
}
