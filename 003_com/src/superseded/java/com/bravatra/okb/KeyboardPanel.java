/*
 * Shows a number on a seven-segment display in a borderless, transparent, always-on-top window at
 * the top-right corner of the default screen. The constructor builds the panel at once but creates
 * the window later on the Swing event thread, after switching to the system look and feel.
 * showStatus hands each value to the panel, which clamps it, formats it with three decimals and
 * passes its digits to the display as five integers.
 */
package com.bravatra.okb;

import com.bravatra.scale.SevenSegmentDisplay;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class KeyboardPanel {
    private ScalePane scalePane;
    private int counter = 0;

    public KeyboardPanel() {
        scalePane = new ScalePane();

        EventQueue.invokeLater(new Runnable() {
            public void run() {

                try {
                    // Set System L&F
                    UIManager.setLookAndFeel(
                            UIManager.getSystemLookAndFeelClassName());
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
                    e.printStackTrace();
                }

                JFrame frame = new JFrame("Scale");
                // Undecorated has to be set before pack makes the frame displayable, and a
                // background with zero alpha is accepted only on an undecorated frame.
                frame.setUndecorated(true);
                frame.setBackground(new Color(0, 0, 0, 0));
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(scalePane);
                frame.setAlwaysOnTop(true);
                frame.pack();
                // The right edge of the default screen minus the packed width, which comes from
                // the 500 by 200 preferred size, so the window sits flush right; y 0 is the top
                // edge.
                frame.setLocation((int) GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice()
                        .getDefaultConfiguration()
                        .getBounds()
                        .getMaxX() - frame.getWidth(), 0);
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

            // Clamping to 0..99.999 keeps at most two integer digits, and Locale.ROOT makes the
            // separator a dot, which the index checks below rely on.
            String w = String.format(Locale.ROOT, "%.3f", Math.max(0.0, Math.min(i, 99.999)));

            // The formatted text is tested rather than the number, because rounding can add a
            // digit: 9.9996 formats as "10.000". With one integer digit, 7.25 gives "7.250" and
            // writes 0, 7, 2, 5, 0.
            if (w.charAt(1) == '.') {

                int sig = 0, t = Integer.parseInt(String.valueOf(w.charAt(0))),
                        u = Integer.parseInt(String.valueOf(w.charAt(2))),
                        d = Integer.parseInt(String.valueOf(w.charAt(3))),
                        c = Integer.parseInt(String.valueOf(w.charAt(4)));

                display.writeValue(sig, t, u, d, c);

            } else {

                // Two integer digits: 42.5 gives "42.500" and writes 4, 2, 5, 0, 0, skipping the
                // dot at index 2.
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
