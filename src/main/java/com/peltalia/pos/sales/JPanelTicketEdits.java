/*
 * Closed-receipt screen. It gives the ticket panel a bag that looks receipts up by number. In
 * place of a catalogue it returns an empty south panel, so there is nothing to reset.
 */
package com.peltalia.pos.sales;

import com.peltalia.pos.forms.AppLocal;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Closed receipts: find one by number, then edit or refund it.
 */
public class JPanelTicketEdits extends JPanelTicket {

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.TicketEdits");
    }

    @Override
    protected JTicketsBag getJTicketsBag() {
        return new JTicketsBagTicketBag(m_App, this);
    }

    @Override
    protected Component getSouthComponent() {
        return new JPanel();
    }

    @Override
    protected void resetSouthComponent() {
    }
}
