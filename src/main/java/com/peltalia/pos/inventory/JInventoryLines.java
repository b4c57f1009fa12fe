/*
 * Shows a list of InventoryLine objects in a four-column read-only table and totals them for
 * display. The panel owns the list. addLine and clear change it and then fire a full table
 * refresh, while the print methods sum it on each call and format the result as currency.
 */
package com.peltalia.pos.inventory;

import com.peltalia.format.Formats;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The lines of a stock movement in a table, with their subtotal, tax and total.
 */
public class JInventoryLines extends JPanel {

    /**
     * Message keys resolved through AppLocal for the column names; their order must match the
     * cases in getValueAt.
     */
    private static final String[] HEADERS = {"label.name", "label.units", "label.price", "label.totalcash"};

    private final List<InventoryLine> m_lines = new ArrayList<>();
    private final AbstractTableModel m_model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return m_lines.size();
        }

        @Override
        public int getColumnCount() {
            return HEADERS.length;
        }

        @Override
        public String getColumnName(int column) {
            return AppLocal.getIntString(HEADERS[column]);
        }

        @Override
        public Object getValueAt(int row, int column) {
            InventoryLine l = m_lines.get(row);
            switch (column) {
                case 0: return l.getProductName();
                case 1: return Formats.DOUBLE.formatValue(l.getMultiply());
                case 2: return Formats.CURRENCY.formatValue(l.getPrice());
                // Column 3 falls to default and shows price times units, e.g. 2.5 units at 4.00
                // gives 10.00.
                default: return Formats.CURRENCY.formatValue(l.getSubValue());
            }
        }
    };

    public JInventoryLines() {
        setLayout(new BorderLayout());
        JTable table = new JTable(m_model);
        table.setRowHeight(25);
        table.getTableHeader().setReorderingAllowed(false);
        table.setBackground(LAFColors.LCD_BACK);
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    public void clear() {
        m_lines.clear();
        m_model.fireTableDataChanged();
    }

    public void addLine(InventoryLine line) {
        m_lines.add(line);
        m_model.fireTableDataChanged();
    }

    /**
     * Returns the live list, not a copy; changes made through it skip fireTableDataChanged, so the
     * table is not refreshed.
     */
    public List<InventoryLine> getLines() {
        return m_lines;
    }

    public int getCount() {
        return m_lines.size();
    }

    public String printSubTotal() {
        double d = 0.0;
        for (InventoryLine l : m_lines) {
            d += l.getSubValue();
        }
        return Formats.CURRENCY.formatValue(d);
    }

    public String printTax() {
        double d = 0.0;
        for (InventoryLine l : m_lines) {
            // A line with no TaxInfo adds 0.0 here.
            d += l.getTax();
        }
        return Formats.CURRENCY.formatValue(d);
    }

    public String printTotal() {
        double d = 0.0;
        for (InventoryLine l : m_lines) {
            // Subtotal plus tax per line, e.g. a 10.00 subtotal at rate 0.10 adds 1.00 tax, giving
            // 11.00.
            d += l.getSubValue() + l.getTax();
        }
        return Formats.CURRENCY.formatValue(d);
    }
}
