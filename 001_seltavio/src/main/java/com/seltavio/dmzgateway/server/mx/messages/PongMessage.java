package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;

/**
 * Answer to a {@link PingMessage}.
 */
public class PongMessage extends GenericMessage {
    /** Message type. */
    public static final int TYPE = 4;

    /**
     * The public no-argument constructor lets registerMessage create an instance.
     */
    public PongMessage() {
        super(TYPE);
    }
}
