package com.peltalia.pos.forms;

import java.util.ArrayList;
import java.util.List;
import javax.swing.Action;

/** The titles and actions of a submenu, in the order the menu script adds them. */
public class MenuDefinition {

    private final String m_sKey;
    /** Each entry is a title (String) or an Action. */
    private final List<Object> m_items = new ArrayList<>();

    public MenuDefinition(String key) {
        m_sKey = key;
    }

    public String getKey() {
        return m_sKey;
    }

    public void addMenuTitle(String title) {
        m_items.add(title);
    }

    public void addMenuItem(Action action) {
        m_items.add(action);
    }

    public List<Object> getItems() {
        return m_items;
    }
}
