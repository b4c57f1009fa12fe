/*
 * Ticket bag for the closed-receipt screen. Its search field and buttons sit in the bag, while the
 * null component lists the found receipt's lines under its name and total. findTicket loads a
 * receipt into found, and showFound redraws the view, enabling edit and, for normal receipts only,
 * refund. editTicket reopens found as the active ticket, and refundTicket builds a new refund
 * ticket from it. activate and deleteTicket clear found, which empties the view.
 */
package com.peltalia.pos.sales;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Closed tickets: find a receipt by its number, then edit it or refund it.
 */
public class JTicketsBagTicketBag extends JTicketsBag {

    private final DataLogicSales dlSales;
    private final JTicketLines viewLines;
    private final JLabel viewLabel = new JLabel();
    private final JPanel nullPanel = new JPanel(new BorderLayout());
    private final JTextField number = new JTextField(8);
    private final JButton edit;
    private final JButton refund;
    /**
     * The receipt last looked up; null when none was found or the view was cleared.
     */
    private TicketInfo found;

    public JTicketsBagTicketBag(AppView app, TicketsEditor panelticket) {
        super(app, panelticket);
        dlSales = (DataLogicSales) app.getBean("com.peltalia.pos.forms.DataLogicSales");
        DataLogicSystem dlSystem = (DataLogicSystem) app.getBean("com.peltalia.pos.forms.DataLogicSystem");
        viewLines = new JTicketLines(dlSystem.getResourceAsXML("Ticket.Line"));
        nullPanel.add(viewLabel, BorderLayout.NORTH);
        nullPanel.add(viewLines, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.setBackground(LAFColors.COLOR_PANEL);
        edit = button("/com/peltalia/images/editline.png", e -> editTicket());
        refund = button("/com/peltalia/images/reload.png", e -> refundTicket());
        buttons.add(button("/com/peltalia/images/search22.png", e -> findTicket()));
        buttons.add(edit);
        buttons.add(refund);
        buttons.add(number);
        // Pressing Enter in the number field searches like the search button does.
        number.addActionListener(e -> findTicket());
        add(buttons, BorderLayout.CENTER);
    }

    private JButton button(String icon, java.awt.event.ActionListener l) {
        JButton b = new JButton(new javax.swing.ImageIcon(getClass().getResource(icon)));
        b.setFocusable(false);
        b.addActionListener(l);
        return b;
    }

    /** Loads the receipt whose ticket number was typed and shows it. */
    public void findTicket() {
        try {
            // A normal receipt with this number is tried first, then a refund. Empty or
            // non-numeric text throws NumberFormatException and counts as not found.
            found = dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, Integer.valueOf(number.getText().trim()));
            if (found == null) {
                found = dlSales.loadTicket(TicketInfo.RECEIPT_REFUND, Integer.valueOf(number.getText().trim()));
            }
        } catch (NumberFormatException e) {
            found = null;
        }
        if (found == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.notexiststicket")).show(this);
        }
        showFound();
    }

    private void showFound() {
        // Clears the active ticket so the null component, showing the found receipt, is the one
        // displayed.
        m_panelticket.setActiveTicket(null, null);
        viewLines.clearTicketLines();
        viewLabel.setText(found == null ? null : found.getName() + "  " + found.printTotal());
        if (found != null) {
            for (TicketLineInfo l : found.getLines()) {
                viewLines.addTicketLine(l);
            }
        }
        edit.setEnabled(found != null);
        // A refund receipt can't itself be refunded; refundTicket checks the same rule.
        refund.setEnabled(found != null && found.getTicketType() == TicketInfo.RECEIPT_NORMAL);
    }

    /** Reopens the receipt; paying it again replaces the stored one in its own cash session. */
    public void editTicket() {
        // The edit flag is set before the receipt becomes active, and the found object itself is
        // opened, not a copy.
        if (found != null) {
            ((JPanelTicket) m_panelticket).setEditClosedticket(true);
            m_panelticket.setActiveTicket(found, null);
        }
    }

    /** Starts a refund ticket holding every line of the receipt with negated units. */
    public void refundTicket() {
        if (found != null && found.getTicketType() == TicketInfo.RECEIPT_NORMAL) {
            // The refund starts as a new ticket, with only the customer taken from the receipt.
            TicketInfo refund = new TicketInfo();
            refund.setTicketType(TicketInfo.RECEIPT_REFUND);
            refund.setCustomer(found.getCustomer());
            for (TicketLineInfo l : found.getLines()) {
                TicketLineInfo r = new TicketLineInfo(l);
                // Units are negated, so a line of 3 units becomes -3 in the refund.
                r.setMultiply(-l.getMultiply());
                refund.addLine(r);
            }
            ((JPanelTicket) m_panelticket).setEditClosedticket(false);
            // The edit flag is cleared beforehand, and the source receipt is passed to the panel
            // after the refund becomes active.
            m_panelticket.setActiveTicket(refund, null);
            ((JPanelTicket) m_panelticket).setRefundSourceTicket(found);
        }
    }

    @Override
    public void activate() {
        // Each activation starts empty: no receipt, no number, and edit and refund disabled.
        found = null;
        number.setText(null);
        showFound();
    }

    @Override
    public boolean deactivate() {
        ((JPanelTicket) m_panelticket).setEditClosedticket(false);
        // Always allows the screen to be left, after clearing the edit flag and the active ticket.
        m_panelticket.setActiveTicket(null, null);
        return true;
    }

    @Override
    public void deleteTicket() {
        ((JPanelTicket) m_panelticket).setEditClosedticket(false);
        found = null;
        showFound();
    }

    @Override
    protected JComponent getBagComponent() {
        // The bag component is this panel of search controls.
        return this;
    }

    @Override
    protected JComponent getNullComponent() {
        return nullPanel;
    }

    @Override
    public int getBillingMode() {
        // 7 is the closed-ticket mode in JTicketsBag's list.
        return 7;
    }
}
