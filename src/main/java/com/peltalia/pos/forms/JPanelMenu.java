/*
 * Turns a menu definition into a screen of titled button rows the first time it is shown. activate
 * walks the items once: a string item is a localized section title and ends the current row. Every
 * other item is an Action added to a left-aligned row, which is created on demand after a title.
 * The created flag keeps later activations from adding the buttons again.
 */
package com.peltalia.pos.forms;

import com.peltalia.pos.config.LAFColors;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A submenu shown as a screen: its titles and a button for each action. */
public class JPanelMenu extends JPanel implements JPanelView {

    private final MenuDefinition m_menu;
    /**
     * Set once activate has built the components; nothing here resets it, so the panel is built
     * only once.
     */
    private boolean created = false;

    public JPanelMenu(MenuDefinition menu) {
        m_menu = menu;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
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
        if (!created) {
            JPanel row = null;
            for (Object item : m_menu.getItems()) {
                if (item instanceof String) {
                    JLabel title = new JLabel(AppLocal.getIntString((String) item));
                    title.setForeground(LAFColors.COLOR_LABEL);
                    add(title);
                    row = null;
                } else {
                    // For items title, a1, a2, title, a3 this gives a title, a row of a1 and a2,
                    // another title, then a row of a3.
                    if (row == null) {
                        row = new JPanel(new FlowLayout(FlowLayout.LEADING));
                        row.setBackground(LAFColors.COLOR_PANEL);
                        add(row);
                    }
                    JButton btn = new JButton((Action) item);
                    btn.setBackground(LAFColors.COLOR_BUTTON);
                    btn.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                    btn.setFocusable(false);
                    row.add(btn);
                }
            }
            created = true;
        }
    }

    @Override
    public boolean deactivate() {
        return true;
    }
}
