/*
 * Polls NetworkPrinterConnection.isAvailable every 20 seconds on whatever thread runs it. Whenever
 * the result changes, it notifies observers with the new NetworkPrinterConnectionState. run must
 * be the entry point: it stores the first state that checkNetworkPrinterConnection compares
 * against, and updateConnectionStatus never returns.
 */
package com.peltalia.pos.util;

import java.util.Observable;

public class NetworkPrinterConnectionObservable extends Observable implements Runnable {

    private static final long CHECK_INTERVAL = 20000;
    private NetworkPrinterConnectionState networkprinterstate;

    public NetworkPrinterConnectionObservable() {
       
    }
    
   

    public void run() {
        networkprinterstate = NetworkPrinterConnection.isAvailable();
        updateConnectionStatus();
    }

    public void updateConnectionStatus() {
        while (true) {
            checkNetworkPrinterConnection();
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException ex) {
                System.err.println(ex);
            }
        }
    }

    private void checkNetworkPrinterConnection() {
        NetworkPrinterConnectionState newState = NetworkPrinterConnection.isAvailable();
        // Also fires when the shared StringUtils.m_blIsNetworkPrinterOnline flag disagrees with
        // the new result, so that flag is put back in line even if other code changed it.
        if ((newState.getState() != networkprinterstate.getState()) || newState.getState()!= StringUtils.m_blIsNetworkPrinterOnline ) {
            networkprinterstate = newState;
            StringUtils.m_blIsNetworkPrinterOnline = newState.getState();
            setChanged();
            notifyObservers(networkprinterstate);
        }
    }

    /**
     * Reports false until run has stored a first state.
     */
    public boolean isNetworkPrinterConnectionAvailable() {
        if (networkprinterstate != null)
            return networkprinterstate.getState();
        return false;
    }
}
