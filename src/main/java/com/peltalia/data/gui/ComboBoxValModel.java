/*
 * Backs a Swing combo box with a list passed in by the caller and lets callers select by key
 * rather than by item. setSelectedKey scans the list for the first non-null item whose key (from
 * IKeyed, or else the item itself) equals the given key, then routes it through setSelectedItem,
 * which fires a change event so the view repaints. The list is kept, not copied, so only add()
 * tells listeners about new rows.
 */
package com.peltalia.data.gui;

import com.peltalia.data.loader.IKeyed;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * Combo box model over a list; selects and reports the selection by key (IKeyed.getKey(), or
 * the item itself).
 */
public class ComboBoxValModel extends AbstractListModel implements ComboBoxModel {

    private final List items;
    private Object selected;

    public ComboBoxValModel(List items) {
        this.items = items;
    }

    public ComboBoxValModel() {
        this(new ArrayList());
    }

    private static Object keyOf(Object item) {
        return item instanceof IKeyed ? ((IKeyed) item).getKey() : item;
    }

    public void add(Object item) {
        items.add(item);
        fireIntervalAdded(this, items.size() - 1, items.size() - 1);
    }

    public Object getSelectedKey() {
        return selected == null ? null : keyOf(selected);
    }

    /**
     * A key that matches no item clears the selection to null rather than keeping the previous
     * one.
     */
    public void setSelectedKey(Object key) {
        Object found = null;
        for (Object item : items) {
            if (item != null && Objects.equals(keyOf(item), key)) {
                found = item;
                break;
            }
        }
        setSelectedItem(found);
    }

    @Override
    public void setSelectedItem(Object item) {
        selected = item;
        // The -1, -1 interval marks a change of selection rather than of rows, the same signal
        // DefaultComboBoxModel sends.
        fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public Object getElementAt(int index) {
        return items.get(index);
    }
}
