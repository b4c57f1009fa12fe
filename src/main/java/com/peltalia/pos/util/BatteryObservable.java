package com.peltalia.pos.util;

import java.util.Observable;

public class BatteryObservable extends Observable implements Runnable {

    private static final long CHECK_INTERVAL = 60000;
    private BatteryState batstate;
    
    /** Reads the initial battery state and starts polling if a battery is present */
    @Override
    public void run() {
        batstate = Battery.getStatus();
        // A null first reading ends run at once, and no polling happens.
        if (batstate.getStatus() != null) {
            updateBatteryStatus();
        }
    }
    
    /**
     * Updates the Battery status
     */
    public void updateBatteryStatus() {
        // Loops forever, once a minute, so run must be on its own thread. An interrupt is logged
        // and does not end the loop.
        do {
            checkBattery();
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                System.err.println(e);
            }
        } while (true);
    }
    
    /**
     * Checks the battery and notifies observers when the state changes
     */
    private void checkBattery() {
        BatteryState newState = Battery.getStatus();
        // A failed reading is skipped, and observers keep the last state.
        if (newState.getStatus() != null) {
            if (!newState.getStatus().equals(batstate.getStatus())) {
                batstate = newState;
                setChanged();
                notifyObservers(batstate);
            }
        }
    }
    
}
