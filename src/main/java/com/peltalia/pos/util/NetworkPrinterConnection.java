/*
 * Checks whether network printers can be reached. One method pings every host in
 * StringUtils.networkprinterpool and wraps the outcome in a state object, and the other tries a
 * single TCP connection.
 */
package com.peltalia.pos.util;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetworkPrinterConnection {

    public static NetworkPrinterConnectionState isAvailable() {

        try {

            // Hosts are checked one after another with a 5-second isReachable timeout each, and
            // the first failure returns false. An empty pool returns true, and any exception, such
            // as an unknown host, also returns false.
            for (int i = 0;
                    i < StringUtils.networkprinterpool.size();
                    i++) {
                if (!InetAddress.getByName(
                        StringUtils.networkprinterpool.get(i))
                        .isReachable(5000)) {
                    return new NetworkPrinterConnectionState(false);
                }
            }

        } catch (ConnectException e) {

            return new NetworkPrinterConnectionState(false);

        } catch (Exception e1) {

            return new NetworkPrinterConnectionState(false);

        }

        return new NetworkPrinterConnectionState(true);

    }

    /**
     * A successful TCP connect within 1 second counts as online; the socket is closed at once by
     * try-with-resources.
     */
    public static boolean isPrinterOnlineNow(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 1000);
            return true; // Connection successful — printer is online
        } catch (IOException e) {
            return false; // Timeout or connection refused — printer offline
        }
    }

}
