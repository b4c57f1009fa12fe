package com.peltalia.pos.forms;

import java.awt.event.ActionEvent;

/** Menu entry that runs a task; its permission key ("taskname") is the task's class name. */
public class MenuExecAction extends MenuPanelAction {

    public MenuExecAction(AppView app, String icon, String keytext, String sMyView) {
        super(app, icon, keytext, sMyView);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        m_App.getAppUserView().executeTask(m_sMyView);
    }
}
