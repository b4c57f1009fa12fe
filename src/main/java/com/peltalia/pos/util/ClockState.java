/*
 * Holds one mutable string, set by the constructor and replaced through setState.
 */
package com.peltalia.pos.util;

public class ClockState {

    private String state = "";

    public ClockState(String sample) {
        this.state = sample;
    }

    public String getState() {
        return state;
    }

    public void setState(String status) {
        this.state = status;
    }
}
