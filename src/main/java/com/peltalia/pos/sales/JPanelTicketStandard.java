package com.peltalia.pos.sales;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.sales.shared.JTicketsBagShared;

/**
 * The sales screen with several open tickets kept aside (shared tickets).
 */
public class JPanelTicketStandard extends JPanelTicketSales {

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Standard");
    }

    @Override
    protected JTicketsBag getJTicketsBag() {
        return new JTicketsBagShared(m_App, this);
    }
}
