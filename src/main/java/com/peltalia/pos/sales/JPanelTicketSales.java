/*
 * Single-ticket sales screen. It gives the ticket panel a simple ticket bag, with a product
 * catalogue below it, and each product clicked in the catalogue is handed to buttonTransition. The
 * catalogue is built in getSouthComponent, wired in init, reloaded on each activate and reset
 * through resetSouthComponent.
 */
package com.peltalia.pos.sales;

import com.peltalia.pos.catalog.CatalogSelector;
import com.peltalia.pos.catalog.JCatalog;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.sales.simple.JTicketsBagSimple;
import com.peltalia.pos.ticket.ProductInfoExt;

import java.awt.Component;

/**
 * The sales screen: one ticket at a time, products from the catalogue, keypad or scanner.
 */
public class JPanelTicketSales extends JPanelTicket {

    private CatalogSelector m_cat;

    public JPanelTicketSales() {
    }

    @Override
    public void init(AppView app) {
        super.init(app);
        // m_cat is assigned only in getSouthComponent, so that call must have run before this
        // line. The event source is the picked product.
        m_cat.addActionListener(e -> buttonTransition((ProductInfoExt) e.getSource()));
    }

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Sales");
    }

    @Override
    public void activate() {
        super.activate();
        m_cat.loadCatalog(null);
    }

    @Override
    protected JTicketsBag getJTicketsBag() {
        return new JTicketsBagSimple(m_App, this);
    }

    @Override
    protected Component getSouthComponent() {
        m_cat = new JCatalog(dlSales);
        // Asks for a catalogue 245 pixels tall; the zero width is only a preference.
        m_cat.getComponent().setPreferredSize(new java.awt.Dimension(0, 245));
        return m_cat.getComponent();
    }

    @Override
    protected void resetSouthComponent() {
        m_cat.showCatalogPanel(null);
    }
}
