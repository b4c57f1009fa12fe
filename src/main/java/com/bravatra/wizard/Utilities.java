/*
 * Centres a component on the screen from its current size, so size it first; a 400-wide window on
 * a 1920-wide screen gets x 760.
 */
package com.bravatra.wizard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

public class Utilities {

    public static void centerComponentOnScreen(Component c) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        c.setLocation((screen.width - c.getWidth()) / 2, (screen.height - c.getHeight()) / 2);
    }
}
