/*
 * Modal OK/Cancel form that shows a ticket line's product name and lets its units and tax-included
 * price be changed. It returns a copy of the line, made with the copy constructor and carrying the
 * parsed values; Cancel or input that is not a number gives null.
 */
package com.peltalia.pos.sales;

import com.peltalia.basic.BasicException;
import com.peltalia.format.Formats;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.ticket.TicketLineInfo;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the units and the tax-included price of one ticket line.
 */
public class JProductLineEdit {

    private JProductLineEdit() {
    }

    /** Returns an edited copy of the line, or null when cancelled or the input is not a number. */
    public static TicketLineInfo showMessage(JPanelTicket parent, AppView app, TicketLineInfo oLine) throws BasicException {
        JTextField units = new JTextField(Double.toString(oLine.getMultiply()));
        JTextField price = new JTextField(Formats.DOUBLE.formatValue(oLine.getPriceTax()));
        JPanel p = new JPanel(new GridLayout(0, 2, 5, 5));
        p.add(new JLabel(AppLocal.getIntString("label.name")));
        p.add(new JLabel(oLine.getProductName()));
        p.add(new JLabel(AppLocal.getIntString("label.units")));
        p.add(units);
        p.add(new JLabel(AppLocal.getIntString("label.pricetax")));
        p.add(price);
        if (JOptionPane.showConfirmDialog(parent, p, AppLocal.getIntString("title.editor"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return null;
        }
        try {
            // The copy is made before parsing, so a bad number discards only the copy.
            TicketLineInfo line = new TicketLineInfo(oLine);
            line.setMultiply(Double.parseDouble(units.getText().trim()));
            // Only the price accepts a comma decimal: "2,5" reads as 2.5 here, while units of
            // "2,5" make the method return null.
            line.setPriceTax(Double.parseDouble(price.getText().trim().replace(',', '.')));
            return line;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
