package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.Field;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.dmzgateway.server.SiteProperties;

/**
 * First message of a site link: the site logs in to the gateway with its properties. The
 * gateway answers with a {@link SiteLoginResponseMessage}.
 */
public class SiteLoginMessage extends GenericMessage {
    /** Message type. */
    public static final int TYPE = 1;

    /**
     * @param pProperties The site logging in.
     */
    public SiteLoginMessage(SiteProperties pProperties) {
        super(TYPE);
        // Fields are set in toFields order. The configuration field keeps the id it was built
        // with.
        for (Field _field : pProperties.toFields()) {
            setField(_field);
        }
    }
}
