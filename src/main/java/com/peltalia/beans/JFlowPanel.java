/*
 * Wraps its buttons into rows by giving FlowLayout a preferred size computed for the width of the
 * parent, normally a scroll pane's viewport. Tracking the viewport's width but not its height
 * makes that scroll pane scroll only vertically.
 */
package com.peltalia.beans;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Lays its buttons out in rows that wrap at the width of the scroll pane holding it.
 */
public class JFlowPanel extends JPanel implements Scrollable {

    public JFlowPanel() {
        super(new FlowLayout(FlowLayout.LEFT, 5, 5) {
            @Override
            public Dimension preferredLayoutSize(Container target) {
                return wrappedSize(target, this);
            }
        });
    }

    private static Dimension wrappedSize(Container target, FlowLayout fl) {
        Insets in = target.getInsets();
        // The parent's width is taken because the viewport, not this panel, sets the room
        // available; a zero width, before layout, means no wrapping and one long row.
        int width = target.getParent() == null ? target.getWidth() : target.getParent().getWidth();
        int maxWidth = (width > 0 ? width : Integer.MAX_VALUE) - in.left - in.right - fl.getHgap() * 2;
        int x = 0, rowHeight = 0, height = 0, widest = 0;
        for (Component c : target.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension d = c.getPreferredSize();
            // With width 200, no insets and gaps of 5, maxWidth is 190; 80-wide buttons end at x
            // 85 and 170, and a third would reach 250, so it starts a new row.
            if (x > 0 && x + d.width > maxWidth) {
                height += rowHeight + fl.getVgap();
                x = 0;
                rowHeight = 0;
            }
            x += d.width + fl.getHgap();
            widest = Math.max(widest, x);
            rowHeight = Math.max(rowHeight, d.height);
        }
        // Adds the last row's height, plus one gap above and one below.
        height += rowHeight + fl.getVgap() * 2;
        return new Dimension(widest + fl.getHgap() + in.left + in.right, height + in.top + in.bottom);
    }

    /** Enables or disables every button too. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (Component c : getComponents()) {
            c.setEnabled(enabled);
        }
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 20;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Block scrolling moves by one visible height.
        return visibleRect.height;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
