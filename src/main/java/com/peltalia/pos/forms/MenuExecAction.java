package com.peltalia.pos.forms;

import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

/** Menu entry that runs a task; its permission key ("taskname") is the task's class name. */
public class MenuExecAction extends AbstractAction {

    private final AppView m_App;
    private final String m_sMyView;

    public MenuExecAction(AppView app, String icon, String keytext, String sMyView) {
        putValue(Action.SMALL_ICON, new ImageIcon(MenuExecAction.class.getResource(icon)));
        putValue(Action.NAME, AppLocal.getIntString(keytext));
        putValue("taskname", sMyView);
        m_App = app;
        m_sMyView = sMyView;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        m_App.getAppUserView().executeTask(m_sMyView);
    }
}
