package com.peltalia.pos.sales;

import com.peltalia.basic.BasicException;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.ticket.TicketInfo;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Where a sales screen keeps its tickets. The bag component sits beside the ticket; the null
 * component is shown while no ticket is active.
 */
public abstract class JTicketsBag extends JPanel {

    protected AppView m_App;
    protected TicketsEditor m_panelticket;

    public JTicketsBag(AppView app, TicketsEditor panelticket) {
        m_App = app;
        m_panelticket = panelticket;
    }

    public abstract void activate();

    public abstract boolean deactivate();

    /** Drops the active ticket once it has been paid or discarded. */
    public abstract void deleteTicket();

    protected abstract JComponent getBagComponent();

    protected abstract JComponent getNullComponent();

    /** 1 simple, 2 tables, 3 calls, 4 online orders, 5 shared, 6 purchases, 7 closed tickets. */
    public abstract int getBillingMode();

    /** Saves the kitchen state of the order; bags without kept orders have nothing to save. */
    public void checkpointKitchenOrder(TicketInfo ticket) throws BasicException {
    }
}
