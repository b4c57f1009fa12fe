package com.peltalia.pos.sales;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.sales.delivery.JTicketsBagDelivery;

/**
 * The phone-order screen: the call board, and the order of a call sold with the catalogue.
 */
public class JPanelTicketDelivery extends JPanelTicketSales {

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Delivery");
    }

    @Override
    protected JTicketsBag getJTicketsBag() {
        return new JTicketsBagDelivery(m_App, this);
    }
}
