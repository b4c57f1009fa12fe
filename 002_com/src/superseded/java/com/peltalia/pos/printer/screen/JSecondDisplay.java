/*
 * Drives a borderless window that fills a chosen monitor as a customer-facing display, hosting a
 * JSecondDisplayPanel. After the constructor, initFrame must be called before any other method: it
 * creates the panel, sizes the window to the screen, reads the refresh interval from the
 * configuration and starts a Swing Timer that rotates images. Showing an image restarts the timer.
 * Showing a ticket stops it, so the ticket stays until changeImage runs again. Disposing the
 * window ends the whole application.
 */
package com.peltalia.pos.printer.screen;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.Timer;

public class JSecondDisplay extends JFrame {
    
    private JSecondDisplayPanel m_second;
    /**
     * The default rotation interval of 15000 ms (15 s), used when the setting is missing or not an
     * integer.
     */
    private static final int INTERVAL=15000;
    private Timer timer;
    private boolean m_blTimer=false;
    AppConfig config;
    /**
     * Rotation interval in milliseconds; zero or less means no timer is created.
     */
    private int m_iRefreshAfter=0;
    GraphicsDevice gd;
    DataLogicSystem m_dlSystem;

    /**
     * Ventana sin bordes de la pantalla del cliente en el segundo monitor.
     * 
     * @param gd pantalla en la que se muestra la ventana
     * @param dlsystem
     */
    public JSecondDisplay(GraphicsDevice gd,DataLogicSystem dlsystem) {

        this.gd=gd;
        
        m_dlSystem=dlsystem;

       
        setUndecorated(true);
        setResizable(false);

        initComponents();
    }
    
    public void changeImage(){
        // Restarts rotation if changeTicket had stopped it. This needs a timer, so it only works
        // when the interval was positive.
        if (!timer.isRunning()){
        timer.start();
        }
        m_second.showNextImage();
        
    }
    
    public void showImage(BufferedImage img){
        m_second.showImage(img);
        // Restarting resets the countdown, so a newly shown image stays for a full interval. The
        // null check covers the case where no timer was created.
        if (timer != null) {
            timer.restart();
        }
    }
    
    public void showImage(String resourcename){
        m_second.showImage(resourcename);
        if (timer != null) {
            timer.restart();
        }
    }
   

    
    public void changeTicket(TicketInfo ti){
        if (timer != null) {
            // Stopping the timer keeps the image rotation from covering the ticket the customer is
            // looking at.
            timer.stop();
        }
        m_second.changeTicket(ti);
    }
    
    public void clearTicket(){
        m_second.clearTicket();
    }
    
    public void initFrame() {             
         // Every other method uses this panel, which is why initFrame has to come first.
         m_second= new JSecondDisplayPanel(m_dlSystem);
        add(m_second, BorderLayout.CENTER);
        
        setTitle("Bravatra Customer Display");      
        // The size comes from the monitor's display mode, and the position from the device's
        // bounds, so the window covers exactly that monitor.
        Dimension d = new Dimension(gd.getDisplayMode().getWidth(),gd.getDisplayMode().getHeight());
        setBounds(0, 0, d.width, d.height);
        setLocation(gd.getDefaultConfiguration().getBounds().getLocation());
        
        setVisible(true);
        
        config= new AppConfig(new String[0]);
        config.load();
        
        String alertafter = config.getProperty("SecondDisplay.RefreshInterval");
                try {
                    // The setting is in seconds: a value of "20" gives 20000 ms. A missing or
                    // non-numeric value falls back to INTERVAL.
                    m_iRefreshAfter = Integer.parseInt(alertafter) * 1000;
                } catch (NumberFormatException | NullPointerException e) {
                    m_iRefreshAfter = INTERVAL;
        }
        
        // With a zero or negative setting the timer stays null, which is why showImage and
        // changeTicket check for null first.
        if(m_iRefreshAfter>0){        
        //Creamos el timer
        timer = new Timer(m_iRefreshAfter, new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 changeImage();
             }
         });
        timer.start();
        }

    }
 
     private void initComponents() {

        // Closing attempts are ignored, so windowClosed fires only when the window is disposed in
        // code.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setAutoRequestFocus(false);
        setFocusCycleRoot(false);
        // Not focusable, so the customer display never takes keyboard focus from the main window.
        setFocusable(false);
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
    }// </editor-fold>//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
    }//GEN-LAST:event_formWindowClosing

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        // Disposing this window exits the whole JVM, not just this display.
        System.exit(0);
    }//GEN-LAST:event_formWindowClosed

}
