package com.seltavio.dmzgateway.server.mx.messages;

import com.seltavio.common.mx.GenericMessage;

/**
 * The gateway's answer to a {@link SiteLoginMessage}: a result, 0 when the site is logged in,
 * and an error message otherwise.
 */
public class SiteLoginResponseMessage extends GenericMessage {
    /** Message type. */
    public static final int TYPE = 2;

    /**
     * The public no-argument constructor lets registerMessage create an instance. The result and
     * error fields come from the received bytes.
     */
    public SiteLoginResponseMessage() {
        super(TYPE);
    }

    /**
     * @return 0 when the login succeeded.
     */
    public long getResult() {
        // The result is a long, so unsigned values beyond the int range stay positive.
        return getUnsignedInteger(FieldIdConstants.SRVCI_GRES);
    }

    /**
     * @return Why the login failed, or null.
     */
    public String getErrorMessage() {
        return getString(FieldIdConstants.SRVCI_GERR);
    }
}
