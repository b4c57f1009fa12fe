package com.peltalia.pos.util;

/**
 * Online or offline result of an internet check.
 */
public class InternetConnectionState {

    private final boolean state;

    public InternetConnectionState(boolean state) {
        this.state = state;
    }

    public boolean getState() {
        return state;
    }
}
