package com.peltalia.pos.panels;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The program started on a fresh database with its receipt printer writing to a file, in a frame
 * as JRootFrame holds it; screens are opened through the menu's beans.
 */
public final class Screens {

    public final AppConfig config;
    public final JRootApp root;
    public final Path printer;

    private Screens(Path dir, String... settings) throws Exception {
        config = TestDatabase.createConfig();
        printer = dir.resolve("printer.bin");
        config.setProperty("machine.printer", "epson:file," + printer);
        for (int i = 0; i < settings.length; i += 2) {
            config.setProperty(settings[i], settings[i + 1]);
        }
        TestApp.dialogs.clear();
        TestApp.keepOpen = d -> false;
        root = TestApp.start(config);
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame();
            frame.add(root);
            frame.setSize(1024, 768);
            frame.setVisible(true);
        });
        sql("INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES ('p1', '1111', 'Apple', 2.0, '000', '000')");
    }

    /** Settings are name, value pairs. */
    public static Screens open(Path dir, String... settings) throws Exception {
        return new Screens(dir, settings);
    }

    /** A paid sale (ticket number n) of units of Apple at price 2 in the active cash. */
    public void sale(int n, double units, String payment) throws Exception {
        String id = "r" + n;
        sql("INSERT INTO RECEIPTS (ID, MONEY, DATENEW) VALUES ('" + id + "', '" + root.getActiveCashIndex() + "', NOW())",
                "INSERT INTO TICKETS (ID, TICKETTYPE, TICKETID, PERSON, HOST) VALUES ('" + id + "', 0, " + n + ", '0', 'FARM')",
                "INSERT INTO TICKETLINES (TICKET, LINE, PRODUCT, UNITS, PRICE, TAXID) VALUES ('" + id + "', 0, 'p1', " + units + ", 2.0, '000')",
                "INSERT INTO TAXLINES (ID, RECEIPT, TAXID, BASE, AMOUNT) VALUES ('t" + n + "', '" + id + "', '000', " + 2 * units + ", 0)",
                "INSERT INTO PAYMENTS (ID, RECEIPT, PAYMENT, TOTAL) VALUES ('p" + n + "', '" + id + "', '" + payment + "', " + 2 * units + ")");
    }

    @SuppressWarnings("unchecked")
    public <T> T show(String task) throws Exception {
        SwingUtilities.invokeAndWait(() -> root.getAppUserView().showTask(task));
        return (T) root.getBean(task);
    }

    /** Clicks the button with the text; dialogs it opens are closed by TestApp unless answered. */
    public void click(Container c, String text) throws Exception {
        AbstractButton b = find(c, AbstractButton.class, x -> text.equals(((AbstractButton) x).getText()));
        if (b == null || !b.isEnabled() || !b.isShowing()) {
            throw new AssertionError("no enabled button shown: " + text);
        }
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** The next modal dialog of the type is kept open and handed to the filler on the event thread. */
    public static void answer(Class<? extends Dialog> type, Consumer<Dialog> filler) {
        answer(type::isInstance, filler);
    }

    /**
     * The next modal dialog that passes the test is handed to the filler on the event thread. It
     * stays protected from TestApp's closer, with the dialogs kept before, until the filler has run.
     */
    public static void answer(Predicate<Dialog> test, Consumer<Dialog> filler) {
        Predicate<Dialog> before = TestApp.keepOpen;
        Predicate<Dialog> kept = before.or(test);
        TestApp.keepOpen = kept;
        Thread t = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Dialog && test.test((Dialog) w) && w.isShowing()) {
                        SwingUtilities.invokeLater(() -> {
                            filler.accept((Dialog) w);
                            if (TestApp.keepOpen == kept) {
                                TestApp.keepOpen = before;
                            }
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Types the keys into the screen's hidden key field, as a keyboard or scanner does. */
    public static void type(Container screen, String keys) throws Exception {
        javax.swing.JTextField field = find(screen, javax.swing.JTextField.class, c -> c.getPreferredSize().width == 0);
        SwingUtilities.invokeAndWait(() -> {
            for (char ch : keys.toCharArray()) {
                for (java.awt.event.KeyListener l : field.getKeyListeners()) {
                    l.keyTyped(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, ch));
                }
            }
        });
    }

    /** Stores a text resource (Ticket.Buttons, a script, a printer template) as the program reads it. */
    public void resource(String name, String text) {
        ((DataLogicSystem) root.getBean("com.peltalia.pos.forms.DataLogicSystem")).setResource(name, 0, text.getBytes(StandardCharsets.UTF_8));
    }

    public void sql(String... statements) throws Exception {
        TestDatabase.exec(config, statements);
    }

    /** Rows joined by ";", columns by ",". */
    public String query(String sql) throws Exception {
        return TestDatabase.query(config, sql);
    }

    public String printed() throws Exception {
        return Files.exists(printer) ? new String(Files.readAllBytes(printer), StandardCharsets.ISO_8859_1) : "";
    }

    public static String dialogs() {
        return String.join("\n", TestApp.dialogs);
    }

    public static <T> T find(Container c, Class<T> type, Predicate<Component> test) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && test.test(x)) {
                return type.cast(x);
            }
            T found = x instanceof Container ? find((Container) x, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static <T> java.util.List<T> findAll(Container c, Class<T> type) {
        java.util.List<T> all = new java.util.ArrayList<>();
        find(c, type, x -> all.add(type.cast(x)) && false);
        return all;
    }
}
