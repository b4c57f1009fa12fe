/*
 * Holds a single ticket for the sales editor it is built with. Activating the bag gives that
 * editor a new empty TicketInfo, deleting replaces the current ticket with another empty one, and
 * deactivating clears the editor. The bag is a left-aligned panel that carries only the delete
 * button.
 */
package com.peltalia.pos.sales.simple;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.sales.JTicketsBag;
import com.peltalia.pos.sales.TicketsEditor;
import com.peltalia.pos.ticket.TicketInfo;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * One ticket at a time: a new ticket replaces the paid or deleted one.
 */
public class JTicketsBagSimple extends JTicketsBag {

    public JTicketsBagSimple(AppView app, TicketsEditor panelticket) {
        super(app, panelticket);
        setLayout(new FlowLayout(FlowLayout.LEFT));
        setBackground(LAFColors.COLOR_PANEL);
        JButton delete = new JButton(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/editdelete.png")));
        delete.setToolTipText(AppLocal.getIntString("button.delete"));
        delete.setFocusable(false);
        delete.addActionListener(e -> {
            // Only a Yes answer deletes; No, or closing the dialog, leaves the ticket as it is.
            if (JOptionPane.showConfirmDialog(this, AppLocal.getIntString("message.wannadelete"),
                    AppLocal.getIntString("title.editor"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                deleteTicket();
            }
        });
        add(delete);
    }

    @Override
    public void activate() {
        m_panelticket.setActiveTicket(new TicketInfo(), null);
    }

    @Override
    public boolean deactivate() {
        // The editor is emptied and true is returned, so leaving this bag is never refused.
        m_panelticket.setActiveTicket(null, null);
        return true;
    }

    @Override
    public void deleteTicket() {
        // The old ticket is not kept here; the editor simply receives a fresh empty ticket, the
        // same state activate sets.
        m_panelticket.setActiveTicket(new TicketInfo(), null);
    }

    @Override
    protected JComponent getBagComponent() {
        // The bag shows itself, the panel with the delete button, as its component.
        return this;
    }

    @Override
    protected JComponent getNullComponent() {
        return new JPanel();
    }

    @Override
    public int getBillingMode() {
        return 1;
    }
}
