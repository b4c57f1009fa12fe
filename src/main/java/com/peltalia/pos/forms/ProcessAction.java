package com.peltalia.pos.forms;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.MessageInf;

/** A menu task that runs without a screen of its own. */
public interface ProcessAction {

    MessageInf execute() throws BasicException;
}
