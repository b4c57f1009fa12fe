package com.peltalia.pos.util;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * DynTunnel manages a dynamic SSH tunnel using JSch with a simplified
 * connection monitor.
 *
 * The monitor relies on:
 *  - the global flag StringUtils.m_blIsTunnelActive
 *  - the existence and state of the JSch Session object
 */
public class DynTunnel {

    private final String host;
    private final String username;
    private final String password;

    private final String remoteHost;
    private final int remotePort;
    private final int localPort;
    private final String localHost;

    private Session session;

    // Controls the monitor loop
    private volatile boolean tunnelRunning = false;

    /**
     * Constructor
     */
    public DynTunnel(String host,
                     String username,
                     String password,
                     String remoteHost,
                     int localPort,
                     int remotePort,
                     String localHost) {

        this.host = host;
        this.username = username;
        this.password = password;

        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.localPort = localPort;
        this.localHost = localHost;
    }

    /**
     * Starts the monitor loop that checks every 30 seconds:
     * if the SSH session is not connected, it creates a new tunnel.
     * If the tunnel breaks, it stops and attempts to reconnect.
     */
    public void CreateTunnel() {
        if (tunnelRunning) {
            System.out.println("Tunnel monitor already running.");
            return;
        }

        tunnelRunning = true;

        new Thread(() -> {
            while (tunnelRunning) {
                try {
                    if (isSessionConnected()) {
                        Thread.sleep(30000);
                        continue;
                    }

                    if (session != null) {
                        // Session was dropped without an exception; reset state.
                        disconnectTunnel();
                    }

                    System.out.println("Tunnel not alive. Creating SSH tunnel...");

                    establishTunnel();

                    if (isSessionConnected()) {
                        System.out.println("Tunnel established: " +
                                localHost + ":" + localPort +
                                " → " + remoteHost + ":" + remotePort);
                    } else {
                        Thread.sleep(30000);
                    }

                } catch (Exception e) {
                    System.err.println("Tunnel error: " + e.getMessage());
                    StringUtils.m_blIsTunnelActive = false;

                    // If there was an error, ensure the SSH session is
                    // properly closed and reset.
                    disconnectTunnel();

                    // Delay before retry
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // If interrupted, stop the monitor loop.
                        tunnelRunning = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Establishes the SSH session and configures port forwarding.
     * Does NOT create another thread.
     */
    private void establishTunnel() throws JSchException {
        if (StringUtils.m_blIsTunnelActive) {
            System.out.println("Global tunnel flag is set. Skipping tunnel creation.");
            return;
        }

        if (session != null && session.isConnected()) {
            System.out.println("SSH session already connected.");
            return;
        }

        JSch jsch = new JSch();

        session = jsch.getSession(username, host, 22);
        session.setPassword(password);

        session.setConfig("StrictHostKeyChecking", "no");
        session.setServerAliveInterval(60000);

        session.connect();

        try {
            session.setPortForwardingR(localPort, remoteHost, remotePort);

            StringUtils.m_blIsTunnelActive = true;
            System.out.println("Tunnel successfully created.");

        } catch (JSchException e) {
            // If port forwarding fails, disconnect the session to
            // avoid an idle SSH connection.
            StringUtils.m_blIsTunnelActive = false;

            if (session != null && session.isConnected()) {
                session.disconnect();
            }
            session = null;

            // Re-throw to be handled by the monitor loop
            throw e;
        }
    }

    /**
     * Disconnects the SSH session and resets the tunnel flag.
     */
    private void disconnectTunnel() {
        if (session != null && session.isConnected()) {
            try {
                session.disconnect();
            } catch (Exception ignore) {
                // No-op: connection might already be closed.
            }
        }
        session = null;
        StringUtils.m_blIsTunnelActive = false;
        System.out.println("Tunnel disconnected and flag reset.");
    }

    /**
     * Checks only if the SSH session exists and is connected.
     * This does NOT depend on port-forwarding details.
     */
    private boolean isSessionConnected() {
        return session != null && session.isConnected();
    }

    /**
     * Closes the monitor loop and disconnects the SSH session.
     */
    public void CloseTunnel() {
        tunnelRunning = false;
        disconnectTunnel();
        System.out.println("Tunnel closed.");
    }
}
