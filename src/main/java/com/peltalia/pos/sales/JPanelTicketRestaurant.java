package com.peltalia.pos.sales;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.sales.restaurant.JTicketsBagRestaurantMap;

/**
 * The restaurant screen: tickets are kept on the tables of the floor map.
 */
public class JPanelTicketRestaurant extends JPanelTicketSales {

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Restaurant");
    }

    @Override
    protected JTicketsBag getJTicketsBag() {
        return new JTicketsBagRestaurantMap(m_App, this);
    }
}
