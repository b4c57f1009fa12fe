/*
 * Polls internet availability every 20 seconds on the thread that runs it; run never returns. It
 * notifies observers with the new InternetConnectionState on a change. It also keeps the shared
 * StringUtils.m_blIsOnline flag in step, and other code such as Backup.pconfirm reads that flag.
 */
package com.peltalia.pos.util;

import java.util.Observable;

public class ConnectionObservable extends Observable implements Runnable {

    private static final long CHECK_INTERVAL = 20000;
    private InternetConnectionState internetstate;
    private NetworkPrinterConnectionState networkprinterstate;
    private ClockState clockstate;
    
    /** Reads the initial internet state and starts polling */
    @Override
    public void run() {
        internetstate = InternetConnection.isAvailable();
        updateConnectionStatus();
    }
    
    /**
     * Updates the connection status
     */
    public void updateConnectionStatus() {
        do {
            checkInternetConnection();
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                System.err.println(e);
            }
        } while (true);
    }
    
    /**
     * Checks the Internet connection and notifies observers when it changes
     */
    private void checkInternetConnection() {
        InternetConnectionState intState = InternetConnection.isAvailable();
        // Also fires when the shared flag disagrees with the fresh state, even if the state itself
        // did not change: a flag cleared elsewhere while the host is online is set back to true
        // and observers are notified.
        if (intState.getState() != internetstate.getState() || intState.getState() != StringUtils.m_blIsOnline) {
            internetstate = intState;
            StringUtils.m_blIsOnline = intState.getState();
            setChanged();
            notifyObservers(internetstate);
        }
    }
    
    public boolean isInternetConnectionAvailable() {
        // Reports false until run has stored the first reading.
        if (internetstate != null) {
            return internetstate.getState();
        } else {
            return false;
        }
    } 
    
    private void checkNetworkPrinterConnection() {
        NetworkPrinterConnectionState newState = NetworkPrinterConnection.isAvailable();
        // Uses the same rule as the internet check, syncing StringUtils.m_blIsNetworkPrinterOnline
        // with the fresh printer state.
        if (newState.getState() != networkprinterstate.getState() || newState.getState() != StringUtils.m_blIsNetworkPrinterOnline) {
            networkprinterstate = newState;
            StringUtils.m_blIsNetworkPrinterOnline = newState.getState();            
            setChanged();
            notifyObservers(networkprinterstate);
        }
    }    
    
    public boolean isNetworkPrinterConnectionAvailable() {
        // Reports false while no printer state has been recorded.
        if (networkprinterstate != null) {
            return networkprinterstate.getState();
        } else {
            return false;
        }
    }    
    
    private void checkClockConnection() {
        ClockState newState = Clock.getTime();
        if (!newState.getState().equals(clockstate.getState())) {
            clockstate = newState;
            setChanged();
            notifyObservers(clockstate);
        }
    }
}
