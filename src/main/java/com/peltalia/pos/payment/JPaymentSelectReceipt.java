/*
 * Fills the payment dialog for sales with seven tabs in a fixed order: cash, card, cheque,
 * voucher, points, debt and free.
 */
package com.peltalia.pos.payment;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Payment dialog for sales: cash, card, cheque, vouchers, points, debt and free.
 */
public class JPaymentSelectReceipt extends JPaymentSelect {

    protected JPaymentSelectReceipt(Window parent) {
        super(parent);
    }

    public static JPaymentSelect getDialog(Component parent) {
        return new JPaymentSelectReceipt(SwingUtilities.getWindowAncestor(parent));
    }

    @Override
    protected void addTabs() {
        // Cash is added first and showDialog always opens on tab 0, so sales start on the cash
        // page. m_dlSystem is already set by init for the voucher and points pages.
        addTab("tab.cash", new JPaymentCash(this));
        addTab("tab.magcard", getCardPage());
        addTab("transpayment.cheque", new JPaymentFixed(this, "cheque", false));
        addTab("transpayment.paperin", new JPaymentPaper(this, "paperin", "Voucher", m_dlSystem));
        addTab("tab.points", new JPaymentPoints(this, "points", m_dlSystem));
        addTab("transpayment.debt", new JPaymentFixed(this, "debt", true));
        addTab("transpayment.free", new JPaymentFixed(this, "free", false));
    }
}
