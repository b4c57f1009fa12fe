/*
 * Table of a ticket's lines whose columns come from an XML layout. readColumns parses each column
 * element into a label key, width, alignment and field name. The constructor turns those into
 * renderers and widths, and LinesModel shows each line through valueOf. The lines live in a list
 * owned here; the add, insert, set and remove methods change it, fire the matching table event and
 * move the selection to the affected row.
 */
package com.peltalia.pos.sales;

import com.peltalia.format.Formats;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.ticket.TicketLineInfo;

import java.awt.BorderLayout;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The line table of a ticket. The "Ticket.Line" resource lists its columns as
 * {@code <column name="label key" width="n" align="left|center|right" value="field"/>}, where field
 * is one of name, code, units, price, pricetax, taxrate, tax, subvalue, value, attributes.
 */
public class JTicketLines extends JPanel {

    /**
     * Used when no layout is given, or when the given one fails to parse.
     */
    private static final String DEFAULT_LINE = "<line>"
            + "<column name=\"label.item\" width=\"200\" align=\"left\" value=\"name\"/>"
            + "<column name=\"label.price\" width=\"80\" align=\"right\" value=\"pricetax\"/>"
            + "<column name=\"label.units\" width=\"60\" align=\"right\" value=\"units\"/>"
            + "<column name=\"label.value\" width=\"90\" align=\"right\" value=\"value\"/>"
            + "</line>";

    /**
     * Each entry is {label key, width, align, field}, the order the constructor and LinesModel
     * index into.
     */
    private final List<String[]> columns = new ArrayList<>();
    private final List<TicketLineInfo> lines = new ArrayList<>();
    private final LinesModel model = new LinesModel();
    private final JTable table = new JTable(model);

    public JTicketLines(String ticketline) {
        readColumns(ticketline == null || ticketline.trim().isEmpty() ? DEFAULT_LINE : ticketline);
        // The table was created before any columns were read, so the model must announce its new
        // structure. Without this, the getColumn(i) calls below would find no columns.
        model.fireTableStructureChanged();
        setLayout(new BorderLayout());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFocusable(false);
        table.setRowHeight(28);
        table.getTableHeader().setReorderingAllowed(false);
        for (int i = 0; i < columns.size(); i++) {
            DefaultTableCellRenderer r = new DefaultTableCellRenderer();
            String align = columns.get(i)[2];
            // Any other align value, including a missing one, falls back to left.
            r.setHorizontalAlignment("right".equals(align) ? SwingConstants.RIGHT
                    : "center".equals(align) ? SwingConstants.CENTER : SwingConstants.LEFT);
            table.getColumnModel().getColumn(i).setCellRenderer(r);
            // A missing width was already set to 100; a width that is not a number throws
            // NumberFormatException from the constructor.
            table.getColumnModel().getColumn(i).setPreferredWidth(Integer.parseInt(columns.get(i)[1]));
        }
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    private void readColumns(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Rejects any DOCTYPE, so a layout carrying one fails to parse and falls back to the
            // default.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList nl = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagName("column");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String width = e.getAttribute("width");
                // A missing attribute comes back as an empty string, so an empty value field falls
                // through to the product name in valueOf.
                columns.add(new String[]{e.getAttribute("name"), width.isEmpty() ? "100" : width,
                    e.getAttribute("align"), e.getAttribute("value")});
            }
        } catch (Exception e) {
            // Drops any columns read before the failure, then uses the default layout, which
            // parses, so the recursion stops there.
            columns.clear();
            readColumns(DEFAULT_LINE);
        }
    }

    /** The text a column shows for a line. */
    static String valueOf(TicketLineInfo line, String field) {
        // "name", an unknown field and an empty field all show the product name.
        switch (field) {
            case "code":
                return line.printCode();
            case "units":
                return Formats.DOUBLE.formatValue(line.getMultiply());
            case "price":
                return Formats.CURRENCY.formatValue(line.getPrice());
            case "pricetax":
                return Formats.CURRENCY.formatValue(line.getPriceTax());
            case "taxrate":
                return Formats.PERCENT.formatValue(line.getTaxRate());
            case "tax":
                return Formats.CURRENCY.formatValue(line.getTax());
            case "subvalue":
                return Formats.CURRENCY.formatValue(line.getSubValue());
            case "value":
                return Formats.CURRENCY.formatValue(line.getValue());
            case "attributes":
                return line.getProductAttSetInstDesc();
            default:
                return line.getProductName();
        }
    }

    public void clearTicketLines() {
        lines.clear();
        model.fireTableDataChanged();
    }

    public void addTicketLine(TicketLineInfo oLine) {
        lines.add(oLine);
        // The new row is the last one, so both ends of the insert event are lines.size() - 1. The
        // row is then selected and scrolled into view.
        model.fireTableRowsInserted(lines.size() - 1, lines.size() - 1);
        setSelectedIndex(lines.size() - 1);
    }

    public void insertTicketLine(int index, TicketLineInfo oLine) {
        // index may equal the current size to append; any other out-of-range index throws from
        // List.add before an event fires.
        lines.add(index, oLine);
        model.fireTableRowsInserted(index, index);
        setSelectedIndex(index);
    }

    public void setTicketLine(int index, TicketLineInfo oLine) {
        lines.set(index, oLine);
        model.fireTableRowsUpdated(index, index);
        setSelectedIndex(index);
    }

    public void removeTicketLine(int i) {
        lines.remove(i);
        model.fireTableRowsDeleted(i, i);
        // Selects the row that slid into the removed place. Removing the last row selects the new
        // last row, and when the table empties no selection is set here.
        if (i < lines.size()) {
            setSelectedIndex(i);
        } else if (!lines.isEmpty()) {
            setSelectedIndex(lines.size() - 1);
        }
    }

    public void setSelectedIndex(int i) {
        // A one-row interval keeps the selection single; the row's first cell is then scrolled
        // into view.
        table.getSelectionModel().setSelectionInterval(i, i);
        table.scrollRectToVisible(table.getCellRect(i, 0, true));
    }

    public int getSelectedIndex() {
        // Returns -1 when nothing is selected.
        return table.getSelectionModel().getMinSelectionIndex();
    }

    public void selectionUp() {
        int i = getSelectedIndex();
        // At the first row nothing changes; with no selection, moving up starts from the last
        // line.
        if (i > 0) {
            setSelectedIndex(i - 1);
        } else if (i < 0 && !lines.isEmpty()) {
            setSelectedIndex(lines.size() - 1);
        }
    }

    public void selectionDown() {
        int i = getSelectedIndex();
        // With no selection, -1 + 1 selects the first row. At the last row, or in an empty table,
        // nothing changes.
        if (i < lines.size() - 1) {
            setSelectedIndex(i + 1);
        }
    }

    private class LinesModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return lines.size();
        }

        @Override
        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public String getColumnName(int column) {
            // Headers are the localized text of each column's label key.
            return AppLocal.getIntString(columns.get(column)[0]);
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Each cell is a string formatted on every call, so the model keeps no copy of line
            // values.
            return valueOf(lines.get(row), columns.get(column)[3]);
        }
    }
}
