/*
 * Shows a weight in a borderless, transparent, always-on-top window at the top-right corner of the
 * default screen. The constructor builds the ScalePane at once, but the frame is created and shown
 * later on the Swing event thread, so the constructor returns before the window exists. showStatus
 * passes each weight to the pane, which splits it into five digits for a SevenSegmentDisplay.
 */
package com.bravatra.scale;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JPanel;

import java.util.Locale;

public class ScalePanel {
    private ScalePane scale;
    private int i = 0;
    public ScalePanel() {
        // Built before invokeLater, so showStatus can reach the pane as soon as the constructor
        // returns, even before the frame is shown.
        scale = new ScalePane();
        // Create a new JFrame container.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame(
                        "Scale");

                // Must come before the translucent background below, because AWT rejects a
                // non-opaque background on a decorated frame.
                frame.setUndecorated(true);
                // An alpha of 0, together with the pane's setOpaque(false), leaves only the drawn
                // segments visible.
                frame.setBackground(new Color(0, 0, 0, 0));
                // Set the frame default close option
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

                // Add the ScalePane to the frame
                frame.add(scale);

                frame.setAlwaysOnTop(true);

                // Arrange the components inside the window
                frame.pack();

                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice defaultScreen = ge.getDefaultScreenDevice();

                // Get available resolution
                Rectangle bounds = defaultScreen.getDefaultConfiguration().getBounds();

                // pack has already sized the frame from the pane's 500 by 200 preferred size, so
                // this puts the frame's right edge on the screen's right edge.
                int x = (int) bounds.getMaxX() - frame.getWidth();
                int y = 0;

                frame.setLocation(x, y);
                // By default, the window is not visible. Make it visible.
                frame.setVisible(true);
            }
        });
    }

    public void showStatus(Double weight) {
        scale.showWeight(weight);
    }

    /**
     * GridBagLayout centres the single display inside the pane.
     */
    public class ScalePane extends JPanel {

        SevenSegmentDisplay lblStatus;

        public ScalePane() {
            setOpaque(false);
            setLayout(new GridBagLayout());

            lblStatus = new SevenSegmentDisplay();

            add(lblStatus);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(500, 200);
        }

        private void showWeight(Double weight) {
            // Clamps the weight to 0 through 99.999 and formats it with three decimals in
            // Locale.ROOT, so the separator is a dot. The result has the form d.ddd or dd.ddd,
            // e.g. 9.9996 rounds to "10.000".
            String strWeight = String.format(Locale.ROOT, "%.3f", Math.max(0.0, Math.min(weight, 99.999)));
            // One integer digit gets a leading 0, e.g. 7.5 becomes "7.500", which gives the digits
            // 0, 7, 5, 0, 0.
            if (strWeight.charAt(1) == '.') {
                int d1 = 0;
                int d2 = Integer.parseInt(String.valueOf(strWeight.charAt(0)));
                int d3 = Integer.parseInt(String.valueOf(strWeight.charAt(2)));
                int d4 = Integer.parseInt(String.valueOf(strWeight.charAt(3)));
                int d5 = Integer.parseInt(String.valueOf(strWeight.charAt(4)));
                lblStatus.writeValue(d1, d2, d3, d4, d5);
            } else {
                // Two integer digits skip the dot at index 2, e.g. 12.345 gives 1, 2, 3, 4, 5.
                int d1 = Integer.parseInt(String.valueOf(strWeight.charAt(0)));
                int d2 = Integer.parseInt(String.valueOf(strWeight.charAt(1)));
                int d3 = Integer.parseInt(String.valueOf(strWeight.charAt(3)));
                int d4 = Integer.parseInt(String.valueOf(strWeight.charAt(4)));
                int d5 = Integer.parseInt(String.valueOf(strWeight.charAt(5)));
                lblStatus.writeValue(d1, d2, d3, d4, d5);
            }
        }
    }
}
