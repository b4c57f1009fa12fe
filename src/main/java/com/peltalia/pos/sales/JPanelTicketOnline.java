package com.peltalia.pos.sales;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.sales.online.JTicketsOnline;

/**
 * The online order board: orders from the linked online store, edited with the catalogue.
 */
public class JPanelTicketOnline extends JPanelTicketSales {

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Online");
    }

    @Override
    protected JTicketsBag getJTicketsBag() {
        return new JTicketsOnline(m_App, this);
    }
}
