/*
 * Renders each list row through an IRenderString. The row object is swapped for its rendered text
 * before the default renderer builds the label, so the standard selection colors and focus border
 * still apply.
 */
package com.peltalia.data.gui;

import com.peltalia.data.loader.IRenderString;
import java.awt.Component;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a row as the text its IRenderString makes.
 */
public class ListCellRendererBasic extends DefaultListCellRenderer {

    private final IRenderString renderer;

    public ListCellRendererBasic(IRenderString renderer) {
        this.renderer = renderer;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        // Only the value is replaced; the list, index and state flags pass through unchanged.
        return super.getListCellRendererComponent(list, renderer.getRenderString(value), index, isSelected,
                cellHasFocus);
    }
}
