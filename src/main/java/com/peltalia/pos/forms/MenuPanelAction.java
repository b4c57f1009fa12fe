/*
 * Builds a Swing Action for a menu entry from a classpath icon, a localized name and a screen
 * name. The screen name is also stored under "taskname" for permission checks, and a press asks
 * the user view to show that screen.
 */
package com.peltalia.pos.forms;

import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/** Menu entry that shows a screen; its permission key ("taskname") is the screen's class name. */
public class MenuPanelAction extends AbstractAction {

    protected final AppView m_App;
    protected final String m_sMyView;

    public MenuPanelAction(AppView app, String icon, String keytext, String sMyView) {
        putValue(Action.SMALL_ICON, new ImageIcon(MenuPanelAction.class.getResource(icon)));
        putValue(Action.NAME, AppLocal.getIntString(keytext));
        putValue("taskname", sMyView);
        m_App = app;
        m_sMyView = sMyView;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        m_App.getAppUserView().showTask(m_sMyView);
    }
}
