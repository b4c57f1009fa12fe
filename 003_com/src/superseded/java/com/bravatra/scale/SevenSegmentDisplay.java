/*
 * Draws five seven-segment digits on a transparent Swing panel. Each digit is held as an int
 * bitmask in digitPatterns. writeValue looks up each of its five values in digitCodes and stores
 * the mask it finds there, reset puts the digit-0 mask back in every slot, and both then call
 * repaint. paintComponent works out all sizes from the panel's current size. It draws every set
 * segment twice, first as thick black lines and then as thinner red lines on the same coordinates,
 * so each lit segment shows red with a black edge. A fixed dot is drawn just before the third
 * digit.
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
     * Bit masks tested against a digit pattern. In the drawing code, A, D and G are the top,
     * middle and bottom bars, B and E are the upper and lower left uprights, and C and F are the
     * upper and lower right uprights.
     */
    final int segmentA = 0x01;
    final int segmentB = 0x02;
    final int segmentC = 0x04;
    final int segmentD = 0x08;
    final int segmentE = 0x10;
    final int segmentF = 0x20;
    final int segmentG = 0x40;
 
    /**
     * Scratch value that is overwritten for each digit while painting; it carries nothing from one
     * paint to the next.
     */
    int          currentPattern = 0;
    int[]        digitPatterns;
    /**
     * Keys are the strings "0" to "9" and values are the boxed masks from dc, so lookups use the
     * decimal text of an Integer.
     */
    Map        digitCodes;
    long         unusedValue    = 0L;
 
    public SevenSegmentDisplay() {
        setPreferredSize(new Dimension(400, 100));
        setOpaque(false);
 
        // 0    - 0x77
        // 1    - 0x24
        // 2    - 0x5D
        // 3    - 0x6D
        // 4    - 0x2E
        // 5    - 0x6B
        // 6    - 0x7B
        // 7    - 0x25
        // 8    - 0x7F
        // 9    - 0x6F
        
        final int[] dc = { 0x77, 0x24, 0x5D, 0x6D, 0x2E, 0x6B,
                           0x7B, 0x25, 0x7F, 0x6F };
        
        digitCodes = new HashMap();
 
        for (int cIdx = 0; cIdx < dc.length; ++cIdx) {
            digitCodes.put(String.valueOf(cIdx), dc[cIdx]);
        }
        
        // One slot per drawn digit, each starting at the mask stored for digit 0.
        digitPatterns = new int[5];
 
        digitPatterns[0] = 0x77;
        digitPatterns[1] = 0x77;
        digitPatterns[2] = 0x77;
        digitPatterns[3] = 0x77;
        digitPatterns[4] = 0x77;
        
    }
    
        /**
         * Each argument must be 0 to 9. A null argument throws NullPointerException from toString,
         * and any other value gets null from the map, which throws NullPointerException when
         * unboxed into the int array. In either case the slots already written keep their new
         * masks, and repaint is not reached.
         */
        public void writeValue(Integer num1, Integer num2, Integer num3, Integer num4, Integer num5){
        digitPatterns[0] = (Integer) digitCodes.get(num1.toString()); // Always returns an Object type
        digitPatterns[1] = (Integer) digitCodes.get(num2.toString()); // Always returns an Object type
        digitPatterns[2] = (Integer) digitCodes.get(num3.toString()); // Always returns an Object type
        digitPatterns[3] = (Integer) digitCodes.get(num4.toString()); // Always returns an Object type
        digitPatterns[4] = (Integer) digitCodes.get(num5.toString()); // Always returns an Object type
        repaint();
    }
    
    public void reset(){
        digitPatterns[0] = 0x77;
        digitPatterns[1] = 0x77;
        digitPatterns[2] = 0x77;
        digitPatterns[3] = 0x77;
        digitPatterns[4] = 0x77;
        repaint();
    }
 
    @Override
    public void paintComponent(Graphics aG) {
        super.paintComponent(aG);
        
        Graphics2D     g = (Graphics2D) aG;
 
        g.setColor(Color.black);
 
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
 
        // Sizes scale with the panel. For a 600×150 panel, referenceWidth is 400 and
        // referenceHeight is 100, so s is 44, cut is 22, yWidth is 8 and h is 37.5, which puts the
        // bar rows at y 8, 50.5 and 93.
        double       referenceWidth  = getWidth()/1.5;
        double       referenceHeight = (getHeight()/1.5);
        double gapPixel = 5.0D;
        double yWidth = 0.08 * referenceHeight;
        double s = 0.11 * referenceWidth;
        double cut = (s/2);
        double h = 0.375 * referenceHeight;
        // xPos1 is where the current digit's left uprights and bars start, and xPos2, which is s
        // further right, places its right uprights; both always move together.
        double xPos1 = s;
        double xPos2 = xPos1 + s;
        double yPos1 = yWidth;
        double yPos2 = yWidth + gapPixel + h;
        double yPos3 = yWidth + gapPixel + h + gapPixel + h;
        
        // Decimal point
        g.setStroke(new BasicStroke(14));
        // A zero-length line with a 14-pixel stroke marks the point. Its x of 4s + gapPixel/2
        // (178.5 in the 600-pixel example) falls in the extra space the loop opens before the
        // third digit.
        g.draw(new Line2D.Double( xPos1 + (3*s) +(gapPixel/2), yPos1 + (h*7/3.5), xPos1 + (3*s) +(gapPixel/2), yPos1 + (h*7/3.5))); 
        g.setStroke(new BasicStroke(11)); 
        
        for (int loop = 0; loop < 5; ++loop) {
            currentPattern = digitPatterns[loop];
            
            // Before the third digit the step grows by s - cut. With s at 44 the digits start at x
            // 44 and 110, then 198, 264 and 330 instead of 176 onward.
            if (loop == 2) {
            	xPos1 += (s-cut);
                xPos2 += (s-cut);
			}
            
            // Horizontal bars start gapPixel right of xPos1, and uprights start gapPixel below
            // their row, which leaves small gaps at the corners. C and F sit gapPixel right of
            // xPos2.
            if ((currentPattern & segmentA) == segmentA) {
                g.draw(new Line2D.Double(xPos1 + gapPixel,   yPos1, xPos1 + s,   yPos1));
            }
            if ((currentPattern & segmentB) == segmentB) {
                g.draw(new Line2D.Double(xPos1, yPos1 + gapPixel,  xPos1, yPos1 + h));
            }
            if ((currentPattern & segmentC) == segmentC) {
                g.draw(new Line2D.Double(xPos2 + gapPixel,  yPos1 + gapPixel,  xPos2 + gapPixel,   yPos1 + h));
            }
            if ((currentPattern & segmentD) == segmentD) {
                g.draw(new Line2D.Double(xPos1 + gapPixel,   yPos2, xPos1 + s,  yPos2));
            }
            if ((currentPattern & segmentE) == segmentE) {
                g.draw(new Line2D.Double(xPos1,   yPos2 + gapPixel,  xPos1,   yPos2 + h));
            }
            if ((currentPattern & segmentF) == segmentF) {
                g.draw(new Line2D.Double(xPos2 + gapPixel,   yPos2 + gapPixel,  xPos2 + gapPixel,   yPos2 + h));
            }
            if ((currentPattern & segmentG) == segmentG) {
                g.draw(new Line2D.Double(xPos1 + gapPixel,   yPos3, xPos1 + s,   yPos3));
            }
 
            // Each digit step is s + cut, 1.5 s in all, which leaves half a segment's width
            // between digits.
            xPos1 += (cut+s);
            xPos2 += (cut+s);
        }
        
        // Fill with Red
        g.setStroke(new BasicStroke(8));
        // The red pass repeats the same geometry with an 8-pixel stroke over the 11-pixel black
        // lines, leaving a black rim around each segment. It has to run second so that the red
        // stays on top.
        g.setColor(Color.red);
        // The positions must be reset because the first loop left xPos1 and xPos2 beyond the last
        // digit.
        xPos1 = s; xPos2 = xPos1 + s ;
        yPos1 = yWidth; yPos2 = yWidth + gapPixel + h; yPos3 = yWidth + gapPixel + h + gapPixel + h;
        for (int loop = 0; loop < 5; ++loop) {
        	currentPattern = digitPatterns[loop];

			if (loop == 2) {
				xPos1 += (s - cut);
				xPos2 += (s - cut);
			}

			if ((currentPattern & segmentA) == segmentA) {
				g.draw(new Line2D.Double(xPos1 + gapPixel, yPos1, xPos1 + s,
						yPos1));
			}
			if ((currentPattern & segmentB) == segmentB) {
				g.draw(new Line2D.Double(xPos1, yPos1 + gapPixel, xPos1, yPos1
						+ h));
			}
			if ((currentPattern & segmentC) == segmentC) {
				g.draw(new Line2D.Double(xPos2 + gapPixel, yPos1 + gapPixel,
						xPos2 + gapPixel, yPos1 + h));
			}
			if ((currentPattern & segmentD) == segmentD) {
				g.draw(new Line2D.Double(xPos1 + gapPixel, yPos2, xPos1 + s,
						yPos2));
			}
			if ((currentPattern & segmentE) == segmentE) {
				g.draw(new Line2D.Double(xPos1, yPos2 + gapPixel, xPos1, yPos2
						+ h));
			}
			if ((currentPattern & segmentF) == segmentF) {
				g.draw(new Line2D.Double(xPos2 + gapPixel, yPos2 + gapPixel,
						xPos2 + gapPixel, yPos2 + h));
			}
			if ((currentPattern & segmentG) == segmentG) {
				g.draw(new Line2D.Double(xPos1 + gapPixel, yPos3, xPos1 + s,
						yPos3));
			}

			xPos1 += (cut + s);
			xPos2 += (cut + s);
		}

	}
 
}
