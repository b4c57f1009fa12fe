package com.peltalia.pos.util;

/**
 * BatteryState
 *
 * BatteryState is a class which represents the state of a Battery like Remaining Charge, Is Charging
 *
 */
public class BatteryState {

    /**
     * Null means the battery state could not be read.
     */
    private Battery batStatus;

    /**
     * Creates a new instance of BatteryState
     */
    public BatteryState(Battery remaining) {
        batStatus = remaining;
    }

    /**
     * Gets the Battery status
     *
     * @return The Battery status
     */
    public Battery getStatus() {
        return batStatus;
    }

    /**
     * Set the Battery status
     *
     * @param remaining Status of the Battery
     */
    public void setStatus(Battery remaining) {
        batStatus = remaining;
    }
}
