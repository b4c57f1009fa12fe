/*
 * Renders each table cell as text. It takes the Formats at the cell's column index, formats the
 * value with it and applies that Formats' alignment.
 */
package com.peltalia.data.gui;

import com.peltalia.format.Formats;
import java.awt.Component;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Formats each column with the Formats at the same index, aligned as it says.
 */
public class TableRendererBasic extends DefaultTableCellRenderer {

    private final Formats[] formats;

    public TableRendererBasic(Formats[] formats) {
        this.formats = formats;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Formats f = formats[column];
        super.getTableCellRendererComponent(table, f.formatValue(value), isSelected, hasFocus, row, column);
        // One renderer instance serves every cell, so the alignment is set again on each call,
        // after super has configured the label.
        setHorizontalAlignment(f.getAlignment());
        return this;
    }
}
