package com.seltavio.common.net;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Which client addresses a DMZ Gateway lets through to a site. This policy restricts nothing:
 * every address is let through.
 */
public class NetworkAccessPolicy {
    /**
     * Writes the policy as a count of address rules (unsigned 16 bits), none here.
     *
     * @param pOut The stream.
     * @throws IOException If writing fails.
     */
    public void writeTo(DataOutputStream pOut) throws IOException {
        // A count of zero rules is the whole policy; nothing follows it on the stream.
        pOut.writeShort(0);
    }
}
