package com.peltalia.pos.sales;

import com.peltalia.pos.forms.AppLocal;

/**
 * Restaurant sales: the table map screen under its own task, so a role can be given it apart
 * from the restaurant screen.
 */
public class JPanelTicketRes extends JPanelTicketRestaurant {

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.TicketRes");
    }
}
