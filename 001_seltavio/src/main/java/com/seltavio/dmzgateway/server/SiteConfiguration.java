package com.seltavio.dmzgateway.server;

import com.seltavio.common.mx.BinaryBlockField;
import com.seltavio.common.net.NetworkAccessPolicy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A site's configuration as sent to the DMZ Gateway at login: a binary block holding the count of
 * the site's listening ports and each port (unsigned 16 bits each), then the network access
 * policy.
 */
public class SiteConfiguration extends BinaryBlockField {
    /**
     * @param pFieldId The id of the field this configuration is sent as.
     * @param pPorts The ports the site listens on behind the gateway.
     * @param pPolicy Which client addresses the gateway lets through.
     */
    public SiteConfiguration(int pFieldId, List<Integer> pPorts, NetworkAccessPolicy pPolicy) {
        super(pFieldId, encode(pPorts, pPolicy));
    }

    /**
     * For example, ports [21, 22] give the bytes 00 02 00 15 00 16, followed by the policy.
     */
    private static byte[] encode(List<Integer> pPorts, NetworkAccessPolicy pPolicy) {
        ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
        DataOutputStream _out = new DataOutputStream(_bytes);
        try {
            // writeShort writes the low 16 bits, big-endian. Counts and ports must lie in
            // 0..65535; for example, 8443 is written as 20 FB.
            _out.writeShort(pPorts.size());
            for (int _port : pPorts) {
                _out.writeShort(_port);
            }
            // The policy has no length prefix here, so it must be the last part of the block.
            pPolicy.writeTo(_out);
        } catch (IOException e) {
            // ByteArrayOutputStream does not fail, so this is not expected.
            throw new IllegalStateException("Writing to memory failed", e);
        }
        return _bytes.toByteArray();
    }
}
