/*
 * Shows a weight reading in a small borderless, see-through window that stays on top at the
 * top-right corner of the default screen. The panel is built on the calling thread, and the frame
 * is built later on the Swing event thread. showStatus passes each weight to the panel, which
 * splits it into five digits for a seven-segment display.
 */
package com.bravatra.okb;

import com.bravatra.scale.SevenSegmentDisplay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class KeyboardPanel {
 
    private ScalePane scale;
    private int i = 0;
 
    public KeyboardPanel() {
        scale = new ScalePane();
        
        // Frame setup runs on the event dispatch thread, so the constructor returns before the
        // window exists.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
                    ex.printStackTrace();
                }
       
                JFrame frame = new JFrame("Scale");
                frame.setUndecorated(true);
                // The fully transparent color and the non-opaque ScalePane leave only the digits
                // visible; an undecorated frame is needed for such a background.
                frame.setBackground(new Color(0, 0, 0, 0));
                frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
                frame.add(scale);
                frame.setAlwaysOnTop(true);
                frame.pack();
                
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice defaultScreen = ge.getDefaultScreenDevice();
                Rectangle rect = defaultScreen.getDefaultConfiguration().getBounds();
                
                // Puts the right edge of the frame on the screen's right edge. For example, a
                // 1920-pixel-wide screen and a 500-pixel frame give x = 1420, y = 0.
                int x = (int) rect.getMaxX() - frame.getWidth();
                int y = 0; 
                frame.setLocation(x, y);                
                frame.setVisible(true);
            }
        });
    }
    
    /**
     * A null weight fails on unboxing inside showWeight.
     */
    public void showStatus(Double weight) {      
        scale.showWeight(weight);     
    }
    
    public class ScalePane extends JPanel {
        SevenSegmentDisplay lblStatus;
        
        public ScalePane() {
            setOpaque(false);
            setLayout(new GridBagLayout());
            lblStatus = new SevenSegmentDisplay();
            add(lblStatus); 
        }
        
        @Override
        public Dimension getPreferredSize() { return new Dimension(500, 200); }
        
        private void showWeight(Double weight) {
            // Locale.US keeps '.' as the separator the index checks rely on; three decimals give
            // five digits, e.g. 5.25 -> "5.250" -> 0,5,2,5,0 and 12.345 -> 1,2,3,4,5.
            // The display has no sign and two integer digits, so the value is held to 0..99.999.
            double shown = Math.max(0.0, Math.min(weight, 99.999));
            String strWeight = String.format(Locale.US, "%.3f", shown);
            
            // After clamping, the text is either "d.ddd" or "dd.ddd". Rounding can move a value
            // into the second form: 9.9996 formats as "10.000", so charAt(1) is '0' and the else
            // branch reads 1,0,0,0,0.
            if (strWeight.charAt(1) == '.') {
                // one integer digit: pad the first digit with zero
                int d1 = 0;
                int d2 = Integer.parseInt(String.valueOf(strWeight.charAt(0)));
                int d3 = Integer.parseInt(String.valueOf(strWeight.charAt(2)));
                int d4 = Integer.parseInt(String.valueOf(strWeight.charAt(3)));
                int d5 = Integer.parseInt(String.valueOf(strWeight.charAt(4)));      
                
                lblStatus.writeValue(d1,d2,d3,d4,d5);
            
            } else {
                // two integer digits, decimal point at index 2
                int d1 = Integer.parseInt(String.valueOf(strWeight.charAt(0)));
                int d2 = Integer.parseInt(String.valueOf(strWeight.charAt(1)));
                int d3 = Integer.parseInt(String.valueOf(strWeight.charAt(3)));
                int d4 = Integer.parseInt(String.valueOf(strWeight.charAt(4)));      
                int d5 = Integer.parseInt(String.valueOf(strWeight.charAt(5)));      
                lblStatus.writeValue(d1,d2,d3,d4,d5);
            }
            
        }
    }
}
