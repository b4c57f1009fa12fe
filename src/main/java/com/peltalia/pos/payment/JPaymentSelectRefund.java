package com.peltalia.pos.payment;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Payment dialog for refunds (negative amounts): cash back or back to the card.
 */
public class JPaymentSelectRefund extends JPaymentSelect {

    protected JPaymentSelectRefund(Window parent) {
        super(parent);
    }

    public static JPaymentSelect getDialog(Component parent) {
        return new JPaymentSelectRefund(SwingUtilities.getWindowAncestor(parent));
    }

    @Override
    protected void addTabs() {
        addTab("transpayment.cashrefund", new JPaymentFixed(this, "cashrefund", false));
        addTab("tab.magcard", getCardPage());
    }
}
