/*
 * Draws five seven-segment digits with a fixed decimal point after the second digit, scaled to the
 * panel's current size. timeInts holds each digit as a bit mask over the segment flags. writeValue
 * looks up masks by digit and reset restores the starting masks; both then repaint. paintComponent
 * walks the five masks left to right and draws one line for each set bit.
 */
package com.bravatra.scale;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public class SevenSegmentDisplay extends JPanel {

    /**
     * One bit per segment: top, upper left, upper right, middle, lower left, lower right and
     * bottom. A mask is the OR of the segments to light.
     */
    final int TOP = 0x1, UPL = 0x2, UPR = 0x4, MID = 0x8;
    final int LOL = 0x10, LOR = 0x20, LOW = 0x40;
    /**
     * Working copy of the mask being drawn, overwritten for each digit during paint.
     */
    int flags = 0;
    int timeInts[];
    Map lookupMap;
    long count = 0;

    public SevenSegmentDisplay() {
        super();
        setPreferredSize(new Dimension(400, 100));
        setOpaque(false);
        // Index j holds the mask for digit j, stored in lookupMap under the key String.valueOf(j).
        int numberInts[] = {0x77, 0x24, 0x5d, 0x6d, 0x2e, 0x6b, 0x7b, 0x25, 0x7f,
                0x6f};

        lookupMap = new HashMap<Object, Object>();
        for (int j = 0; j < numberInts.length; j++) {
            lookupMap.put(String.valueOf(j), numberInts[j]);
        }

        timeInts = new int[5];
        // Starts every position at the mask stored for digit 0.
        timeInts[0] = 0x77;
        timeInts[1] = 0x77;
        timeInts[2] = 0x77;
        timeInts[3] = 0x77;
        timeInts[4] = 0x77;

    }

    /**
     * Each argument must be 0 to 9. Any other value has no key, so the lookup returns null and
     * unboxing it into timeInts throws NullPointerException; the positions written before it stay
     * updated.
     */
    public void writeValue(Integer d1, Integer d2, Integer d3, Integer d4, Integer d5) {
        timeInts[0] = (Integer) lookupMap.get(d1.toString());
        timeInts[1] = (Integer) lookupMap.get(d2.toString());
        timeInts[2] = (Integer) lookupMap.get(d3.toString());
        timeInts[3] = (Integer) lookupMap.get(d4.toString());
        timeInts[4] = (Integer) lookupMap.get(d5.toString());
        repaint();
    }

    public void reset() {
        timeInts[0] = 0x77;
        timeInts[1] = 0x77;
        timeInts[2] = 0x77;
        timeInts[3] = 0x77;
        timeInts[4] = 0x77;
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.GREEN.darker());
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // For a 400 by 100 panel, glyphs are 46 wide and 37.5 tall, the margin is 8, and the
        // segment rows fall at y 8, 50.5 and 93.
        double width = this.getWidth(), height = this.getHeight();

        double cut = 5;// How much to remove from corners
        double vertMargin = 0.08 * height;

        double glyphWidth = 0.115 * width;
        double horzPad = glyphWidth / 2;

        double glyphHeight = 0.375 * height;

        double x = glyphWidth;
        double x1 = x + glyphWidth;
        double y1 = vertMargin;
        double y3 = y1 + cut + glyphHeight;
        double y5 = y3 + cut + glyphHeight;

        // Decimal point
        g2.setStroke(new BasicStroke(10));
        // A zero-length line drawn with a 10-wide stroke at 4 glyph widths plus cut/2. That places
        // it in the gap between the second and third digits, 2 glyph heights below the top row.
        g2.draw(new Line2D.Double(x + 3 * glyphWidth + cut / 2,
                y1 + glyphHeight * 7 / 3.5, x + 3 * glyphWidth + cut / 2, y1
                + glyphHeight * 7 / 3.5));

        g2.setStroke(new BasicStroke(8));
        for (int j = 0; j < 5; j++) {
            flags = timeInts[j];
            // Before the third digit, x moves another half glyph. The first three digits then
            // start at 1, 2.5 and 4.5 glyph widths, which leaves room for the point at 4.
            if (j == 2) {
                x += glyphWidth - horzPad;
                x1 += glyphWidth - horzPad;
            }
            // Horizontal strokes start cut in from the left edge and vertical strokes start cut
            // down, so neighbouring segments do not meet at the corners.
            if ((flags & TOP) == TOP) {
                g2.draw(new Line2D.Double(x + cut, y1, x + glyphWidth, y1));
            }
            if ((flags & UPL) == UPL) {
                g2.draw(new Line2D.Double(x, y1 + cut, x, y1 + glyphHeight));
            }
            if ((flags & UPR) == UPR) {
                g2.draw(new Line2D.Double(x1 + cut, y1 + cut, x1 + cut, y1
                        + glyphHeight));
            }
            if ((flags & MID) == MID) {
                g2.draw(new Line2D.Double(x + cut, y3, x + glyphWidth, y3));
            }
            if ((flags & LOL) == LOL) {
                g2.draw(new Line2D.Double(x, y3 + cut, x, y3 + glyphHeight));
            }
            if ((flags & LOR) == LOR) {
                g2.draw(new Line2D.Double(x1 + cut, y3 + cut, x1 + cut, y3
                        + glyphHeight));
            }
            if ((flags & LOW) == LOW) {
                g2.draw(new Line2D.Double(x + cut, y5, x + glyphWidth, y5));
            }
            // Each digit advances by one glyph width plus half a glyph of spacing.
            x += horzPad + glyphWidth;
            x1 += horzPad + glyphWidth;
        }
    }
}
