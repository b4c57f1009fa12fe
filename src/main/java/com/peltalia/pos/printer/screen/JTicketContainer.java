/*
 * Lays printed tickets out left to right with 10 pixel gaps and wraps them into rows, reporting
 * the wrapped size as its preferred size so the enclosing scroll pane scrolls vertically. Its
 * width follows the viewport, and addTicket and removeAllTickets revalidate so the height is
 * recomputed after each change.
 */
package com.peltalia.pos.printer.screen;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Holds printed tickets side by side, wrapping into rows as wide as the scroll pane that shows
 * them.
 */
public class JTicketContainer extends JPanel implements Scrollable {

    public JTicketContainer() {
        // Plain FlowLayout reports a preferred size for one long row, so this override returns the
        // wrapped size instead.
        setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10) {
            @Override
            public Dimension preferredLayoutSize(Container target) {
                return wrappedSize(target, this);
            }
        });
    }

    /**
     * The height the tickets need when wrapped at the container's current width.
     */
    private static Dimension wrappedSize(Container target, FlowLayout layout) {
        // Before the first layout the width is 0, so all tickets count as one row.
        int maxWidth = target.getWidth() > 0 ? target.getWidth() : Integer.MAX_VALUE;
        int hgap = layout.getHgap();
        int vgap = layout.getVgap();
        int x = hgap;
        int rowHeight = 0;
        int width = 0;
        int height = vgap;
        for (Component c : target.getComponents()) {
            if (!c.isVisible()) {
                continue;
            }
            Dimension d = c.getPreferredSize();
            // Wraps only when the row already holds a ticket, so a ticket wider than the container
            // still gets a row of its own. With width 300 and 120 wide tickets, x goes 10, 140,
            // 270, and the third ticket wraps since 270 + 120 + 10 > 300.
            if (x > hgap && x + d.width + hgap > maxWidth) {
                height += rowHeight + vgap;
                x = hgap;
                rowHeight = 0;
            }
            x += d.width + hgap;
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, d.height);
        }
        // The last row's height is added after the loop, plus the bottom gap.
        return new Dimension(width, height + rowHeight + vgap);
    }

    public void addTicket(JTicket ticket) {
        add(ticket);
        revalidate();
        repaint();
    }

    public void removeAllTickets() {
        removeAll();
        revalidate();
        repaint();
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
        return 200;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Following the viewport's width is what lets wrappedSize wrap at the visible width; the
        // height stays free so the view scrolls vertically.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
