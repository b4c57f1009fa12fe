/*
 * Runs a borderless, non-focusable, full-screen window on a given graphics device that shows
 * customer-facing content through a JSecondDisplayPanel. After construction, initFrame must be
 * called: it creates the panel, sizes the window to the device's display mode, shows it and may
 * start an image rotation timer. The other methods pass their work to the panel, which exists only
 * after that call. Showing a ticket stops the timer, showing an image restarts its countdown, and
 * changeImage, called by the timer or directly, starts it again if it was stopped. Closing the
 * window ends the whole process.
 */
package com.peltalia.pos.printer.screen;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.Timer;

public class JSecondDisplay extends javax.swing.JFrame {

    private JSecondDisplayPanel m_second;

    /**
     * Rotation interval in milliseconds (15 seconds), used when the configured value is missing or
     * not a number.
     */
    private static final int INTERVAL = 15000;

    private Timer timer;
    private boolean m_blTimer = false;
    private boolean m_blScale = false;
    /**
     * Rotation interval in milliseconds, set in initFrame.
     */
    private int m_iRefreshAfter = 0;

    GraphicsDevice gd;
    DataLogicSystem m_dlSystem;

    /**
     * Creates new form JSecondDisplay
     *
     * @param gd
     * @param m_dlSystem
     * @param blScale
     */
    public JSecondDisplay(GraphicsDevice gd, DataLogicSystem m_dlSystem, boolean blScale) {

        this.gd = gd;
        this.m_dlSystem = m_dlSystem;
        this.m_blScale = blScale;

        setUndecorated(true); // no borders.
        setResizable(false); // no resize.

        initComponents();

    }

    public void changeImage() {

        // Starts rotation again after changeTicket stopped it; timer is null when rotation is
        // disabled.
        if (timer != null && !timer.isRunning()) {
            timer.start();
        }

        m_second.showNextImage();
    }

    public void showImage(BufferedImage img) {

        m_second.showImage(img);
        if (timer != null) {
            // restart resets the countdown, so the image just shown stays up for a full interval.
            timer.restart();
        }
    }

    public void showImage(String weight) {

        m_second.showImage(weight);
        if (timer != null) {
            timer.restart();
        }
    }

    public void showWeight(String weight) {

        m_second.showWeight(weight);
    }

    public void changeTicket(TicketInfo ticket) {

        if (timer != null) {
            // Pauses image rotation while a ticket is shown; the next changeImage starts it again.
            timer.stop();
        }

        m_second.changeTicket(ticket);
    }

    public void clearTicket() {

        m_second.clearTicket();
    }

    public void initFrame() {

        m_second = new JSecondDisplayPanel(m_dlSystem, m_blScale);
        add(m_second, BorderLayout.CENTER);

        setTitle("Tillora Customer Display");

        // The window size comes from the device's current display mode, for example 1920x1080, and
        // the location comes from the device bounds, so the window opens on that screen.
        Dimension res = new Dimension(gd.getDisplayMode().getWidth(),
                gd.getDisplayMode().getHeight());

        setBounds(0, 0, res.width, res.height);
        setLocation(gd.getDefaultConfiguration().getBounds().getLocation());

        //Show the display now.
        setVisible(true);

        String cadenaRefresco = StringUtils.config.getProperty("SecondDisplay.RefreshInterval");

        try {
            // The property is in seconds: "20" gives 20000 ms, and a value that cannot be parsed
            // falls back to INTERVAL.
            m_iRefreshAfter = Integer.parseInt(cadenaRefresco) * 1000;
        } catch (NumberFormatException ne) {
            m_iRefreshAfter = INTERVAL;
        } catch (NullPointerException nu) {
            m_iRefreshAfter = INTERVAL;
        }

        // A non-positive interval disables the image rotation timer.
        if (m_iRefreshAfter > 0) {
            timer = new Timer(m_iRefreshAfter, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    changeImage();
                }
            });

            timer.start();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // A close request does nothing; only a windowClosed event, such as after dispose, reaches
        // the exit handler.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setAutoRequestFocus(false);
        setBackground(LAFColors.COLOR_PANEL);
        setFocusCycleRoot(false);
        setFocusable(false);
        // The window cannot take focus, so keyboard focus stays with other windows.
        setFocusableWindowState(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
    }

    private void formWindowClosed(java.awt.event.WindowEvent evt) {
        // Closing the customer display ends the entire application.
        System.exit(0);
    }

}
