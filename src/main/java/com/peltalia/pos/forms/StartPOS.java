package com.peltalia.pos.forms;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.util.ConnectionObservable;
import com.peltalia.pos.util.RenderCheck;
import com.peltalia.pos.util.StringUtils;
import java.awt.EventQueue;
import java.util.Enumeration;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/** The program's main class: settings, look and feel, the licence check, then the main window. */
public class StartPOS {

    private StartPOS() {
    }

    /** Sets the font as the default of every Swing component. */
    public static void setUIFont(FontUIResource font) {
        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (UIManager.get(key) instanceof FontUIResource) {
                UIManager.put(key, font);
            }
        }
    }

    /** Loads the settings (first argument, else the default file) and sets the look and feel. */
    public static AppConfig loadConfig(String[] args) {
        AppConfig config = new AppConfig(args);
        config.load();
        StringUtils.config = config;
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            LAFColors.setLAF(config.getProperty("swing.defaultlaf"));
            int fontStyle = "Bold".equals(config.getProperty("font.style")) ? 1 : 0;
            String fontName = config.getProperty("font.name");
            if (fontName == null || "Default".equals(fontName)) {
                fontName = UIManager.getDefaults().getFont("Label.font").getName();
            }
            setUIFont(new FontUIResource(fontName, fontStyle, Integer.parseInt(config.getProperty("font.size"))));
        } catch (Exception e) {
            // the defaults stay
        }
        return config;
    }

    public static void main(final String[] args) {
        EventQueue.invokeLater(() -> {
            AppConfig config = loadConfig(args);
            if (RenderCheck.doCheck()) {
                // keeps StringUtils.m_blIsOnline, which messaging and the licence beat read
                Thread online = new Thread(new ConnectionObservable(), "ConnectionObservable");
                online.setDaemon(true);
                online.start();
                // the unlicensed-use watchdog: re-checks the licence file, else beats and starts PThread
                RenderCheck.pirationCheck();
                new JRootFrame().initFrame(config);
            }
        });
    }
}
