/*
 * Tests whether the host is reachable by opening a TCP connection to port 80 and reports the
 * result as a state object instead of throwing.
 */
package com.peltalia.pos.util;

import java.net.InetSocketAddress;
import java.net.Socket;

/** Checks whether the vendor's web address (setting www.address) answers. */
public class InternetConnection {

    private InternetConnection() {
    }

    public static InternetConnectionState isAvailable() {
        String host = StringUtils.config == null ? null : StringUtils.config.getProperty("www.address");
        // Missing settings or an empty host count as offline, and no connection is attempted.
        if (host == null || host.isEmpty()) {
            return new InternetConnectionState(false);
        }
        try (Socket socket = new Socket()) {
            // Waits up to 5000 ms. Any failure, including an unknown host, gives offline, and
            // try-with-resources closes the socket.
            socket.connect(new InetSocketAddress(host, 80), 5000);
            return new InternetConnectionState(true);
        } catch (Exception e) {
            return new InternetConnectionState(false);
        }
    }
}
