package com.peltalia.pos.sales.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.data.loader.BatchSentenceResource;
import com.peltalia.data.loader.Session;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppUser;
import com.peltalia.pos.forms.AppUserView;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.AppViewConnection;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.printer.DeviceTicket;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.TicketsEditor;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.testsupport.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.OnlineStoreStandIn;

class JTicketsOnlineTest {

    private static final String CASH = "cash-online-test";

    @Test
    void yaadroOrderIsImportedOnceThenAcceptedAndPrepared(@TempDir Path dir) throws Exception {
        OnlineStoreStandIn standIn = new OnlineStoreStandIn(0);
        String base = "http://127.0.0.1:" + standIn.getPort();
        post(base + "/standin/stores", "{\"link_token\":\"LINK-7\",\"name\":\"Harbour Kitchen\"}");
        AppConfig config = TestDatabase.createConfig();
        config.setProperty("onlinestore.portal", "Yaadro");
        config.setProperty("onlinestore.key", "LINK-7");
        config.setProperty("yaadro.api.url", base + "/api/v1");
        config.setProperty("machine.printer", "epson:file," + dir.resolve("printer.bin"));
        AppView app = app(config);
        DataLogicReceipts dlReceipts = (DataLogicReceipts) app.getBean(DataLogicReceipts.class.getName());
        // The store sends the same order twice; the board imports it once.
        String order = "{\"public_id\":\"YA-4242\",\"service_mode\":\"delivery\",\"customer\":{\"name\":\"Mia Lane\",\"phone\":\"0501234567\","
                + "\"address\":\"4 Pier Road\"},\"items\":[{\"name\":\"Fish Soup\",\"quantity\":2,\"unit_price\":12.5}],\"totals\":{\"grand_total\":25}}";
        post(base + "/standin/stores/LINK-7/orders", order);
        post(base + "/standin/stores/LINK-7/orders", order);
        JTicketsOnline board = board(app);

        waitFor(() -> String.valueOf(label(board)).contains("Harbour Kitchen"));
        clickOrder(board, "4242", null);
        OnlineOrder imported = dlReceipts.getOnlineOrderLog(CASH).get(0);
        TicketInfo ticket = dlReceipts.getSharedTicket(imported.getId());
        assertNotNull(ticket);
        assertEquals(1, ticket.getLinesCount());
        assertEquals("Mia Lane", ticket.getCustomer().getName());

        clickOrder(board, "4242", "Button.Accept");
        waitFor(() -> history(base).length() == 1);
        clickOrder(board, "4242", "Button.Prepared");
        waitFor(() -> history(base).length() == 2);
        assertEquals("accepted", history(base).getJSONObject(0).getString("status"));
        assertEquals("ready", history(base).getJSONObject(1).getString("status"));
        List<OnlineOrder> log = dlReceipts.getOnlineOrderLog(CASH);
        assertEquals(1, log.size());
        assertEquals(OnlineOrder.OO_PREPARED, log.get(0).getStatus());
        assertNotNull(log.get(0).getReceiptId());
        OnlineStoreService.getInstance().stop();
        standIn.stop();
    }

    @Test
    void emptyLinkKeyShowsNotLinked() throws Exception {
        AppConfig config = TestDatabase.createConfig();
        config.setProperty("onlinestore.portal", "Yaadro");
        config.setProperty("onlinestore.key", "");
        assertEquals("This device is not linked to online store.", label(board(app(config))));
    }

    private static JTicketsOnline board(AppView app) throws Exception {
        JTicketsOnline[] board = new JTicketsOnline[1];
        TicketsEditor editor = new TicketsEditor() {
            private TicketInfo active;

            public void setActiveTicket(TicketInfo ticket, Object ext) {
                active = ticket;
            }

            public TicketInfo getActiveTicket() {
                return active;
            }
        };
        SwingUtilities.invokeAndWait(() -> {
            board[0] = new JTicketsOnline(app, editor);
            board[0].activate();
        });
        return board[0];
    }

    private static AppView app(AppConfig config) throws Exception {
        Session session = AppViewConnection.createSession(config);
        new BatchSentenceResource(session, "/com/peltalia/pos/scripts/MySQL-create.sql").exec();
        StringUtils.config = config;
        StringUtils.props.setProperty("taxcategoryid", "000");
        StringUtils.m_sSerial = "TEST-SERIAL";
        StringUtils.m_sMac = "00:11:22:33:44:55";
        DataLogicSystem dlSystem = new DataLogicSystem();
        DataLogicSales dlSales = new DataLogicSales();
        DataLogicReceipts dlReceipts = new DataLogicReceipts();
        DataLogicCustomers dlCustomers = new DataLogicCustomers();
        dlSystem.init(session);
        dlSales.init(session);
        dlReceipts.init(session);
        dlCustomers.init(session);
        Map<String, Object> beans = Map.of(DataLogicSystem.class.getName(), dlSystem, DataLogicSales.class.getName(), dlSales,
                DataLogicReceipts.class.getName(), dlReceipts, DataLogicCustomers.class.getName(), dlCustomers);
        AppUser user = new AppUser("0", "Administrator", null, null, "0", null);
        AppUserView userView = (AppUserView) Proxy.newProxyInstance(JTicketsOnlineTest.class.getClassLoader(),
                new Class<?>[] {AppUserView.class}, (p, m, a) -> "getUser".equals(m.getName()) ? user : null);
        DeviceTicket device = new DeviceTicket(null, config);
        Map<String, Object> answers = Map.of("getProperties", config, "getSession", session, "getActiveCashIndex", CASH,
                "getAppUserView", userView, "getDeviceTicket", device, "getInventoryLocation", "0", "getReceiptHost", "");
        return (AppView) Proxy.newProxyInstance(JTicketsOnlineTest.class.getClassLoader(), new Class<?>[] {AppView.class},
                (p, m, a) -> "getBean".equals(m.getName()) ? beans.get((String) a[0]) : answers.get(m.getName()));
    }

    /** Waits for the order on the board, opens it and presses the given button of its preview. */
    private static void clickOrder(JTicketsOnline board, String name, String buttonKey) throws Exception {
        AbstractButton[] orderButton = new AbstractButton[1];
        waitFor(() -> {
            SwingUtilities.invokeAndWait(() -> orderButton[0] = find(board, name, null));
            return orderButton[0] != null;
        });
        if (buttonKey == null) {
            return;
        }
        SwingUtilities.invokeLater(orderButton[0]::doClick);
        JOrderView[] view = new JOrderView[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JOrderView && w.isShowing()) {
                    view[0] = (JOrderView) w;
                }
            }
            return view[0] != null;
        });
        SwingUtilities.invokeAndWait(() -> find(view[0], null, AppLocal.getIntString(buttonKey)).doClick());
    }

    private static AbstractButton find(Container c, String name, String text) {
        for (Component x : c.getComponents()) {
            if (x instanceof AbstractButton && x.isVisible() && (name == null || name.equals(x.getName()))
                    && (text == null || text.equals(((AbstractButton) x).getText()))) {
                return (AbstractButton) x;
            }
            AbstractButton found = x instanceof Container ? find((Container) x, name, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String label(Container c) {
        for (Component x : c.getComponents()) {
            if (x instanceof JLabel && ((JLabel) x).getText() != null && ((JLabel) x).getIcon() != null) {
                return ((JLabel) x).getText();
            }
            String found = x instanceof Container ? label((Container) x) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static JSONArray history(String base) throws Exception {
        return get(base + "/standin/stores/LINK-7").getJSONArray("orders").getJSONObject(0).getJSONArray("history");
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !check.ok(); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    private static JSONObject get(String url) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).GET());
    }

    private static JSONObject post(String url, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static JSONObject send(HttpRequest.Builder request) throws Exception {
        return new JSONObject(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
    }
}
