/*
 * Fallback screen that shows a centred error text and does nothing when it is activated or left.
 */
package com.peltalia.pos.forms;

import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Shown in place of a screen that could not be loaded; it displays the error. */
public class JPanelNull extends JPanel implements JPanelView {

    public JPanelNull(AppView app, Exception error) {
        setLayout(new BorderLayout());
        // A null error shows the localized Label.LoadError text in place of a message.
        add(new JLabel(error == null ? AppLocal.getIntString("Label.LoadError") : error.getMessage(), SwingConstants.CENTER), BorderLayout.CENTER);
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void activate() {
    }

    @Override
    public boolean deactivate() {
        return true;
    }
}
