/*
 * Keeps several open tickets, each stored under its id with billing mode BMODE, and shows one of
 * them in the ticket editor at a time. m_sCurrentTicket holds the id of the ticket being edited.
 * Every switch (new, select, deactivate) calls saveCurrent first, which replaces the stored copy
 * with the editor's ticket or drops it when the ticket has no lines. activate loads the first
 * stored ticket or starts a new one, and deleteTicket removes the current one and then runs
 * activate again.
 */
package com.peltalia.pos.sales.shared;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.JTicketsBag;
import com.peltalia.pos.sales.SharedTicketInfo;
import com.peltalia.pos.sales.TicketsEditor;
import com.peltalia.pos.ticket.TicketInfo;

import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Several open tickets at once, parked in SHAREDTICKETS while another one is served.
 */
public class JTicketsBagShared extends JTicketsBag {

    /**
     * Used both to tag stored tickets and to filter the list queries, so this bag only ever lists
     * its own tickets; it is also reported by getBillingMode.
     */
    static final int BMODE = 5;

    private final DataLogicReceipts dlReceipts;
    /**
     * Storage key of the ticket in the editor; while null, saveCurrent writes nothing.
     */
    private String m_sCurrentTicket;
    private final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));

    public JTicketsBagShared(AppView app, TicketsEditor panelticket) {
        super(app, panelticket);
        dlReceipts = (DataLogicReceipts) app.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        setLayout(new java.awt.BorderLayout());
        buttons.setBackground(LAFColors.COLOR_PANEL);
        buttons.add(button("/com/peltalia/images/editnew.png", e -> newTicket()));
        buttons.add(button("/com/peltalia/images/ticketqueue.png", e -> selectTicket()));
        buttons.add(button("/com/peltalia/images/editdelete.png", e -> {
            // Deleting asks for confirmation first; any answer other than Yes leaves the ticket
            // untouched.
            if (JOptionPane.showConfirmDialog(this, AppLocal.getIntString("message.wannadelete"),
                    AppLocal.getIntString("title.editor"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                deleteTicket();
            }
        }));
        add(buttons, java.awt.BorderLayout.CENTER);
    }

    private JButton button(String icon, java.awt.event.ActionListener l) {
        JButton b = new JButton(new javax.swing.ImageIcon(getClass().getResource(icon)));
        b.setFocusable(false);
        b.addActionListener(l);
        return b;
    }

    @Override
    public void activate() {
        // Cleared first so that if newTicket runs below, its saveCurrent writes nothing instead of
        // storing the editor's previous ticket.
        m_sCurrentTicket = null;
        List<SharedTicketInfo> l = dlReceipts.getSharedTicketList(BMODE);
        if (l.isEmpty()) {
            newTicket();
        } else {
            // Opens the first entry in the order getSharedTicketList returns.
            setActive(l.get(0).getId());
        }
    }

    @Override
    public boolean deactivate() {
        saveCurrent();
        // Saves first, then empties the editor so no ticket remains active after leaving.
        m_panelticket.setActiveTicket(null, null);
        return true;
    }

    /** Parks the active ticket; an empty ticket is not kept. */
    private void saveCurrent() {
        TicketInfo t = m_panelticket.getActiveTicket();
        if (t != null && m_sCurrentTicket != null) {
            // Deleting and then inserting acts as a replace; when the ticket has no lines, only
            // the delete runs, so a new ticket that stays empty is never stored.
            dlReceipts.deleteSharedTicket(m_sCurrentTicket);
            if (t.getLinesCount() > 0) {
                dlReceipts.insertSharedTicket(m_sCurrentTicket, t, BMODE, m_App.getProperties().getHost());
            }
        }
        // Reset so that a second call before another ticket is activated cannot store the same
        // ticket again.
        m_sCurrentTicket = null;
    }

    private void setActive(String id) {
        TicketInfo t = dlReceipts.getSharedTicket(id);
        // When nothing is stored under the id, a fresh ticket is started instead.
        if (t == null) {
            newTicket();
        } else {
            m_sCurrentTicket = id;
            m_panelticket.setActiveTicket(t, null);
        }
    }

    private void newTicket() {
        saveCurrent();
        TicketInfo t = new TicketInfo();
        // The new ticket's own id becomes its key; it is stored only when saveCurrent later finds
        // lines in it.
        m_sCurrentTicket = t.getId();
        m_panelticket.setActiveTicket(t, null);
    }

    private void selectTicket() {
        // Saving before listing makes the ticket just left appear in the choice, provided it has
        // lines.
        saveCurrent();
        List<SharedTicketInfo> l = dlReceipts.getSharedTicketList(BMODE);
        if (l.isEmpty()) {
            new MessageInf(MessageInf.SGN_NOTICE, AppLocal.getIntString("message.noticket")).show(this);
            // The notice is followed by a fresh ticket, so the editor never stays without one.
            newTicket();
            return;
        }
        Object sel = JOptionPane.showInputDialog(this, AppLocal.getIntString("Label.Tickets"),
                AppLocal.getIntString("Label.Tickets"), JOptionPane.PLAIN_MESSAGE, null, l.toArray(), l.get(0));
        // Cancelling the chooser returns null, which falls back to the first ticket in the list.
        setActive(sel == null ? l.get(0).getId() : ((SharedTicketInfo) sel).getId());
    }

    @Override
    public void deleteTicket() {
        if (m_sCurrentTicket != null) {
            // Only the stored copy is removed; the editor's ticket is not saved back, because
            // m_sCurrentTicket is cleared before activate runs.
            dlReceipts.deleteSharedTicket(m_sCurrentTicket);
        }
        m_sCurrentTicket = null;
        // Reloads the first remaining ticket, or starts a new one when none is left.
        activate();
    }

    @Override
    protected JComponent getBagComponent() {
        // The button row itself is the bag's component.
        return this;
    }

    @Override
    protected JComponent getNullComponent() {
        // A fresh empty panel on every call.
        return new JPanel();
    }

    @Override
    public int getBillingMode() {
        return BMODE;
    }
}
