/*
 * Shows a number on a seven-segment display in a borderless, transparent, always-on-top window
 * near the top of the default screen, created on the Swing event thread after the panel itself
 * exists. showStatus hands each value to the panel, which formats it with three decimals and
 * passes its digits to the display as five integers.
 */
package com.bravatra.scale;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

import java.util.Locale;

public class ScalePanel {

    private ScalePane scalePane;
    private int counter = 0;

    public ScalePanel() {

        scalePane = new ScalePane();

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("Scale");
                frame.setUndecorated(true);
                frame.setBackground(new Color(0, 0, 0, 0));
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(scalePane);
                frame.setAlwaysOnTop(true);
                frame.pack();
                // x is half of the screen's right edge minus the packed 500-pixel width: on a
                // 1920-wide screen, (1920 - 500) / 2 = 710. A y of -50 puts the window's top 50
                // pixels above the screen edge.
                frame.setLocation(((int) GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice()
                        .getDefaultConfiguration()
                        .getBounds()
                        .getMaxX() - frame.getWidth())/ 2, 0 - 50);
                frame.setVisible(true);
            }
        });

    }

    public void showStatus(Double d) {
        scalePane.showValue(d);
    }

    public class ScalePane extends JPanel {

        SevenSegmentDisplay display;

        public ScalePane() {
            setOpaque(false);
            setLayout(new GridBagLayout());

            display = new SevenSegmentDisplay();
            add(display);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(500, 200);
        }

        private void showValue(Double i) {

            // A value below 0 shows as 0.000, one above 99.999 as 99.999.
            String w = String.format(Locale.ROOT, "%.3f", Math.max(0.0, Math.min(i, 99.999)));

            // A dot at index 1 means one integer digit, so a zero fills the first display
            // position; otherwise the integer digits come from indexes 0 and 1 and the dot at
            // index 2 is skipped.
            if (w.charAt(1) == '.') {

                int sig = 0, t = Integer.parseInt(String.valueOf(w.charAt(0))),
                        u = Integer.parseInt(String.valueOf(w.charAt(2))),
                        d = Integer.parseInt(String.valueOf(w.charAt(3))),
                        c = Integer.parseInt(String.valueOf(w.charAt(4)));

                display.writeValue(sig, t, u, d, c);

            } else {

                int h = Integer.parseInt(String.valueOf(w.charAt(0))),
                        t = Integer.parseInt(String.valueOf(w.charAt(1))),
                        u = Integer.parseInt(String.valueOf(w.charAt(3))),
                        d = Integer.parseInt(String.valueOf(w.charAt(4))),
                        c = Integer.parseInt(String.valueOf(w.charAt(5)));

                display.writeValue(h, t, u, d, c);

            }

        }
    }
}
