/*
 * Builds the main window around a single JRootApp and hands the close button to that app.
 * Construction sets the title, the icon and the close listener. initFrame must be called
 * afterwards: it starts the app with the settings and shows the window at 1024x768, centred, only
 * when the app starts. On close, the app is asked to close its view, and the window is disposed
 * only if no principal app remains.
 */
package com.peltalia.pos.forms;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import javax.swing.JFrame;

/** The main window: it holds the JRootApp. */
public class JRootFrame extends JFrame {

    private final JRootApp m_rootapp;

    public JRootFrame() {
        m_rootapp = new JRootApp();
        setTitle(AppLocal.APP_NAME + " - " + AppLocal.APP_VERSION);
        // DO_NOTHING_ON_CLOSE leaves closing to the listener below, so the window stays open while
        // getPrincipalApp is still non-null after closeAppView.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        try (InputStream icon = JRootFrame.class.getResourceAsStream("/com/peltalia/images/favicon.png")) {
            // A missing resource gives a null stream, and ImageIO.read(null) throws
            // IllegalArgumentException, which the RuntimeException branch catches.
            setIconImage(ImageIO.read(icon));
        } catch (IOException | RuntimeException e) {
            // the window keeps the default icon
        }
        getContentPane().add(m_rootapp, BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                m_rootapp.closeAppView();
                // Resources are released and the window disposed only after closeAppView has
                // cleared the principal app; otherwise the close request is ignored.
                if (m_rootapp.getPrincipalApp() == null) {
                    m_rootapp.releaseResources();
                    dispose();
                }
            }
        });
    }

    /** Opens the application with the settings; false when it cannot run. */
    public boolean initFrame(AppProperties props) {
        if (!m_rootapp.initApp(props)) {
            return false;
        }
        setSize(1024, 768);
        setLocationRelativeTo(null);
        setVisible(true);
        return true;
    }

    public JRootApp getRootApp() {
        return m_rootapp;
    }
}
