package com.seltavio.common.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network address helpers.
 */
public final class InetAddressUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(InetAddressUtils.class);

    /** The interface name that stands for every interface. */
    public static final String ALL_INTERFACES = "All";

    private InetAddressUtils() {
    }

    /**
     * Lists the addresses of the network interfaces that are up.
     *
     * @param pInterfaceName The name of one interface, or "All" for every interface.
     * @return The addresses, in the order the system lists them; empty if the system cannot
     *         list its interfaces.
     */
    public static Collection<InetAddress> getNetworkInterfaceIPList(String pInterfaceName) {
        List<InetAddress> _addresses = new ArrayList<InetAddress>();
        try {
            for (NetworkInterface _interface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // "All" matches in any case, while other names must match exactly. An interface
                // that is down is skipped even when it is named.
                if (_interface.isUp()
                        && (ALL_INTERFACES.equalsIgnoreCase(pInterfaceName) || _interface.getName().equals(pInterfaceName))) {
                    // All of an interface's addresses are added, IPv4 and IPv6 alike, including
                    // loopback ones.
                    _addresses.addAll(Collections.list(_interface.getInetAddresses()));
                }
            }
        } catch (SocketException pSE) {
            // The catch is outside the loop, so addresses gathered before a failure are still
            // returned.
            LOGGER.error("Failed to list the network interfaces", pSE);
        }
        return _addresses;
    }
}
