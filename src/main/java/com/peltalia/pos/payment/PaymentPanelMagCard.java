/*
 * Takes a card payment from a swipe reader that types its data like a keyboard. activate must run
 * first: it stores the transaction and total, resets the reader, clears the shown card data and
 * sets both notifier flags false. Each character typed into the swipe field goes to the reader,
 * and once the reader reports a complete read, the holder, number and expiry are shown and both
 * flags turn true. getPaymentInfoMagcard then builds a sale or a refund from the reader's data and
 * the stored total.
 */
package com.peltalia.pos.payment;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Card payment read by swiping: the reader's keystrokes go into a focused field, and the card can
 * be taken once the reader reports a whole read.
 */
public class PaymentPanelMagCard extends JPanel implements PaymentPanel {

    private final MagCardReader m_cardreader;
    private final JPaymentNotifier m_notifier;
    private String m_sTransactionID;
    private double m_dTotal;

    private final JTextField m_jSwipe = new JTextField();
    private final JLabel m_jHolderName = new JLabel();
    private final JLabel m_jCardNumber = new JLabel();
    private final JLabel m_jExpirationDate = new JLabel();

    public PaymentPanelMagCard(MagCardReader cardreader, JPaymentNotifier notifier) {
        m_cardreader = cardreader;
        m_notifier = notifier;

        setBackground(LAFColors.COLOR_PANEL_LIGHT);
        setLayout(new BorderLayout());
        JLabel jTitle = new JLabel(m_cardreader.getReaderName());
        jTitle.setForeground(LAFColors.COLOR_LABEL);
        add(jTitle, BorderLayout.NORTH);

        JPanel jData = new JPanel(new GridLayout(4, 1, 5, 5));
        jData.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jData.add(m_jSwipe);
        jData.add(m_jHolderName);
        jData.add(m_jCardNumber);
        jData.add(m_jExpirationDate);
        add(jData, BorderLayout.CENTER);

        m_jSwipe.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Consuming the event keeps the raw track characters out of the text field; only
                // the reader holds them.
                m_cardreader.appendChar(e.getKeyChar());
                e.consume();
                if (m_cardreader.isComplete()) {
                    m_jHolderName.setText(m_cardreader.getHolderName());
                    m_jCardNumber.setText(m_cardreader.getCardNumber());
                    m_jExpirationDate.setText(m_cardreader.getExpirationDate());
                    m_notifier.setStatus(true, true);
                }
            }
        });
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void activate(String sTransactionID, double dTotal) {
        m_sTransactionID = sTransactionID;
        m_dTotal = dTotal;

        m_cardreader.reset();
        m_jHolderName.setText(null);
        m_jCardNumber.setText(null);
        m_jExpirationDate.setText(null);
        m_jSwipe.setToolTipText(AppLocal.getIntString(dTotal > 0.0 ? "message.paymentgatewayext" : "message.paymentgatewayextrefund"));
        // The panel stays not ready until a whole swipe arrives, and the key listener is the only
        // code that turns the status on.
        m_notifier.setStatus(false, false);
        // Focus moves to the swipe field so the reader's keystrokes land there without a click.
        m_jSwipe.requestFocusInWindow();
    }

    @Override
    public PaymentInfoMagcard getPaymentInfoMagcard() {
        // A total above 0 is a sale; 0 or below, e.g. -12.50, builds a refund with the same card
        // data.
        if (m_dTotal > 0.0) {
            return new PaymentInfoMagcard(m_cardreader.getHolderName(), m_cardreader.getCardNumber(), m_cardreader.getExpirationDate(),
                    m_cardreader.getTrack1(), m_cardreader.getTrack2(), m_cardreader.getTrack3(), m_sTransactionID, m_dTotal);
        } else {
            return new PaymentInfoMagcardRefund(m_cardreader.getHolderName(), m_cardreader.getCardNumber(), m_cardreader.getExpirationDate(),
                    m_cardreader.getTrack1(), m_cardreader.getTrack2(), m_cardreader.getTrack3(), m_sTransactionID, m_dTotal);
        }
    }
}
