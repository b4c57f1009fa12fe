/*
 * Fills a read-only table with one row per ticket history entry and shows it in a modal dialog
 * whose single button closes it. The factory only builds the dialog; the caller shows it and may
 * read isOK afterwards.
 */
package com.peltalia.pos.sales;

import com.peltalia.format.Formats;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSystem;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the orders kept in the ticket history of a bag: number, date, name, place and user.
 */
public class SelectTicketHistory extends JDialog {

    private boolean ok;

    private SelectTicketHistory(java.awt.Window parent, List history) {
        super(parent, AppLocal.getIntString("button.tickethistory"), ModalityType.APPLICATION_MODAL);
        DefaultTableModel model = new DefaultTableModel(new Object[]{"#", AppLocal.getIntString("label.date"),
            AppLocal.getIntString("label.name"), AppLocal.getIntString("label.place"), AppLocal.getIntString("label.user")}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Every cell is read-only, so the table serves only for viewing.
                return false;
            }
        };
        for (Object o : history) {
            // Each element must be a TicketHistoryInfo; anything else throws ClassCastException.
            TicketHistoryInfo h = (TicketHistoryInfo) o;
            // Columns follow the header order above. The date is formatted with the application's
            // timestamp format.
            model.addRow(new Object[]{h.getOrderNumber(), Formats.TIMESTAMP.formatValue(h.getDate()), h.getName(),
                h.getLocation(), h.getUser()});
        }
        JButton close = new JButton(AppLocal.getIntString("Button.OK"));
        close.addActionListener(e -> {
            // Only this button sets ok; closing the window another way leaves it false.
            ok = true;
            dispose();
        });
        getContentPane().add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);
        getContentPane().add(close, BorderLayout.SOUTH);
        setSize(600, 400);
        setLocationRelativeTo(parent);
    }

    public static SelectTicketHistory getSelectTicketHistory(JTicketsBag parent, AppView app, DataLogicSystem dlSystem, List history) {
        // The owner is the window that contains the bag panel.
        return new SelectTicketHistory(SwingUtilities.getWindowAncestor(parent), history);
    }

    public boolean isOK() {
        return ok;
    }
}
