/*
 * Runs the configuration editor as a top-level window of its own. main applies the look and feel,
 * fonts and button UI from the loaded AppConfig on the event thread, then opens a JFrmConfig
 * around a JPanelConfiguration. Closing the window asks the panel to deactivate, and disposing the
 * frame exits the JVM.
 */
package com.peltalia.pos.config;

import com.peltalia.basic.BasicException;
import com.peltalia.beans.BravatraButtonUI2;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppProperties;
import com.peltalia.pos.forms.JRootFrame;
import com.peltalia.pos.forms.StartPOS;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

public class JFrmConfig extends javax.swing.JFrame {
    
    private JPanelConfiguration config;

    private class ConfigWindowListener extends WindowAdapter {
        
        @Override
        public void windowClosing(WindowEvent e){
            // deactivate decides whether the window may close. When it returns false the frame
            // stays open, because the default close operation does nothing.
            if (config.deactivate()) {
                JFrmConfig.this.dispose();
            }
        }        

        @Override
        public void windowClosed(WindowEvent e){
            // Ends the whole process as soon as the frame has been disposed.
            System.exit(0);
        }
    }
    
    public JFrmConfig(AppProperties config) {
        initComponents();
        try {
            setIconImage(ImageIO.read(JRootFrame.class.getResourceAsStream("/com/peltalia/images/favicon.png")));
        } catch (IOException ex) {}
        setTitle(AppLocal.APP_NAME + " - " + "4.6" + " - " + AppLocal.getIntString("Menu.Configuration"));
        addWindowListener(new ConfigWindowListener());
        // The panel is created with a null AppView and is activated only after it has been added
        // to the content pane.
        this.config = new JPanelConfiguration(null, config);
        getContentPane().add(this.config, BorderLayout.CENTER);
        try {
            this.config.activate();
        } catch (BasicException ex) {
        }
    }      
        
    private void initComponents() {

        // Closing is handled entirely by ConfigWindowListener.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setBackground(LAFColors.COLOR_PANEL);
        setSize(new Dimension(731, 679));
        setLocationRelativeTo(null);
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(final String[] args) {
        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    javax.swing.UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    AppConfig configproperties = new AppConfig(args);
                    configproperties.load();
                    StringUtils.config = configproperties;

                    LAFColors.setLAF(configproperties.getProperty("swing.defaultlaf"));
                    int fontStyle = 0;
                    // Only the exact value Bold selects style 1 (bold); any other value leaves
                    // style 0 (plain).
                    if (configproperties.getProperty("font.style").equals("Bold")) fontStyle = 1;

                    // A font name of Default keeps the system Label font's family but still
                    // applies the configured style and size.
                    if (!configproperties.getProperty("font.name").equals("Default")) {
                        StartPOS.setUIFont(new javax.swing.plaf.FontUIResource(
                                configproperties.getProperty("font.name"),
                                fontStyle,
                                Integer.parseInt(configproperties.getProperty("font.size"))));
                    } else {
                        javax.swing.plaf.FontUIResource fsys = (javax.swing.plaf.FontUIResource)javax.swing.UIManager.getDefaults().getFont("Label.font");
                        StartPOS.setUIFont(new javax.swing.plaf.FontUIResource(
                                fsys.getName(), fontStyle, Integer.parseInt(configproperties.getProperty("font.size"))));
                    }
                    javax.swing.UIManager.put("ButtonUI", BravatraButtonUI2.class.getName()); 
                } catch (Exception ex) {
                }
                // Runs even if the setup above threw, so the window opens with whatever settings
                // were applied before the failure.
                new JFrmConfig(StringUtils.config).setVisible(true);
            }
        });
    }

}
