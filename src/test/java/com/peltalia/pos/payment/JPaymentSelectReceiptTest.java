package com.peltalia.pos.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.data.loader.BatchSentenceResource;
import com.peltalia.data.loader.Session;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.AppViewConnection;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.testsupport.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class JPaymentSelectReceiptTest {

    @Test
    void debtIsRefusedWithoutACustomer() throws Exception {
        AppConfig config = TestDatabase.createConfig();
        Session session = AppViewConnection.createSession(config);
        new BatchSentenceResource(session, "/com/peltalia/pos/scripts/MySQL-create.sql").exec();
        DataLogicSystem dlSystem = new DataLogicSystem();
        dlSystem.init(session);
        AppView app = (AppView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppView.class},
                (proxy, m, args) -> "getBean".equals(m.getName()) ? dlSystem : "getProperties".equals(m.getName()) ? config : null);

        JPaymentSelect[] dialog = new JPaymentSelect[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = JPaymentSelectReceipt.getDialog(new JPanel());
            dialog[0].init(app);
        });
        assertFalse(payByDebt(dialog[0], null));

        CustomerInfoExt customer = new CustomerInfoExt("c1");
        customer.setName("Ann");
        assertTrue(payByDebt(dialog[0], customer));
        PaymentInfo debt = dialog[0].getSelectedPayments().get(0);
        assertEquals("debt", debt.getName());
        assertEquals(12.5, debt.getTotal(), 0.001);
    }

    /** Opens the dialog, picks the debt tab and presses OK if it is enabled, else Cancel. */
    private static boolean payByDebt(JPaymentSelect dialog, CustomerInfoExt customer) throws Exception {
        CompletableFuture<Boolean> paid = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> paid.complete(dialog.showDialog(12.5, customer, "receipt")));
        while (!dialog.isShowing()) {
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = find(dialog, JTabbedPane.class, null);
            tabs.setSelectedIndex(tabs.indexOfTab(AppLocal.getIntString("transpayment.debt")));
            AbstractButton ok = find(dialog, AbstractButton.class, AppLocal.getIntString("Button.OK"));
            (ok.isEnabled() ? ok : find(dialog, AbstractButton.class, AppLocal.getIntString("Button.Cancel"))).doClick();
        });
        return paid.get();
    }

    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText()))) {
                return type.cast(x);
            }
            T found = x instanceof Container ? find((Container) x, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
