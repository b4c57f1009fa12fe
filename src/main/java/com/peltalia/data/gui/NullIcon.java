/*
 * An Icon that takes up a fixed width and height in layout and paints nothing, so a component can
 * reserve icon space without drawing anything there.
 */
package com.peltalia.data.gui;

import java.awt.Component;
import java.awt.Graphics;
import javax.swing.Icon;

/**
 * An empty icon of a fixed size.
 */
public class NullIcon implements Icon {

    private final int width;
    private final int height;

    public NullIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
