/*
 * Modal dialog that lists shared tickets as buttons and returns the id of the one pressed.
 * newJDialog builds it over the bag's window. showTicketsList fills in the buttons, blocks in
 * setVisible until the dialog closes, then returns the chosen id. It returns null when Close or
 * the window's close button ends the dialog.
 */
package com.peltalia.pos.inventory;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.sales.SharedTicketInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Modal list of the saved purchase bills; showTicketsList gives the id of the one pressed, or null.
 */
public class JTicketsBagPurchaseList extends JDialog {

    private final JPanel m_jTickets = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private String m_sTicket;

    private JTicketsBagPurchaseList(Window owner) {
        super(owner, AppLocal.getIntString("Label.Tickets"), ModalityType.APPLICATION_MODAL);
        getContentPane().add(new JScrollPane(m_jTickets), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton close = new JButton(AppLocal.getIntString("Button.Close"));
        close.addActionListener(e -> dispose());
        buttons.add(close);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(500, 400);
    }

    public static JTicketsBagPurchaseList newJDialog(JTicketsBagPurchase bag) {
        Window w = SwingUtilities.getWindowAncestor((Component) bag);
        // The dialog takes the window as owner only if it is a Frame or Dialog; any other window,
        // or none, leaves it without an owner.
        JTicketsBagPurchaseList d = new JTicketsBagPurchaseList(w instanceof Frame || w instanceof Dialog ? w : null);
        d.setLocationRelativeTo(w);
        return d;
    }

    public String showTicketsList(List list) {
        // Cleared first so a second call on the same dialog cannot return the previous choice.
        m_sTicket = null;
        m_jTickets.removeAll();
        for (Object o : list) {
            // Every element must be a SharedTicketInfo; any other type throws ClassCastException.
            final SharedTicketInfo t = (SharedTicketInfo) o;
            JButton b = new JButton(t.getName());
            b.addActionListener(e -> {
                m_sTicket = t.getId();
                dispose();
            });
            m_jTickets.add(b);
        }
        // APPLICATION_MODAL makes this call block until a ticket button or Close disposes the
        // dialog.
        setVisible(true);
        return m_sTicket;
    }
}
