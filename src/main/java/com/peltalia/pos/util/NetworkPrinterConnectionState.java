package com.peltalia.pos.util;

/**
 * Reachable or unreachable result for the network printer pool.
 */
public class NetworkPrinterConnectionState {

    private final boolean state;

    public NetworkPrinterConnectionState(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }
}
