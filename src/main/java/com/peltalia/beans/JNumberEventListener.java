package com.peltalia.beans;

import java.util.EventListener;

/**
 * Called for each key pressed on a keypad.
 */
public interface JNumberEventListener extends EventListener {

    public void keyPerformed(JNumberEvent evt);
}
