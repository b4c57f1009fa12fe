/*
 * Polls InternetConnection.isAvailable every 30 seconds in an endless loop on the thread that runs
 * it. Observers are notified with the new InternetConnectionState only when its boolean differs
 * from the stored one. run stores the first state before looping, so it must be the entry point.
 */
package com.peltalia.pos.util;

import java.util.Observable;

public class ObservableInternetConnection extends Observable implements Runnable {

    private static final long CHECK_INTERVAL = 30000;
    private InternetConnectionState state;

    public ObservableInternetConnection() {
       
    }

    public void run() {
        state = InternetConnection.isAvailable();
        updateConnectionStatus();
    }

    public void updateConnectionStatus() {
        while (true) {
            InternetConnectionState newState = InternetConnection.isAvailable();
            if (newState.getState() != state.getState()) {
                state = newState;
                setChanged();
                notifyObservers(state);
            }

            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * False until run has stored a first state.
     */
    public boolean isInternetConnectionAvailable() {
        if (state != null)
            return state.getState();
        return false;
    }
}
