/*
 * Polls Clock every 20 seconds on the thread that runs it and notifies observers with the new
 * ClockState only when the label text changes. The label changes once a minute, so an update can
 * lag by up to 20 seconds. The initial reading is not broadcast, and run never returns.
 */
package com.peltalia.pos.util;

import java.util.Observable;

public class ClockObservable extends Observable implements Runnable {

    private static final long CHECK_INTERVAL = 20000;
    private ClockState clockstate;
    
    /** Reads the initial time and starts polling */
    @Override
    public void run() {
        clockstate = Clock.getTime();
        updateConnectionStatus();
    }
    
    /**
     * Updates the Time
     */
    public void updateConnectionStatus() {
        do {
            checkClockConnection();
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                System.err.println(e);
            }
        } while (true);
    }
        
    private void checkClockConnection() {
        ClockState newState = Clock.getTime();
        // Compares the label strings, so a new Date with the same minute triggers no notification.
        if (!newState.getState().equals(clockstate.getState())) {
            clockstate = newState;
            setChanged();
            notifyObservers(clockstate);
        }
    }
}
