package com.peltalia.testsupport;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.JRootApp;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Starts the program as StartPOS does after the licence check: a settings file on a fresh
 * database, JRootApp, and the Administrator logged in. Modal dialogs are closed as they appear
 * and their texts kept, so that tests can read the messages the program showed.
 */
public final class TestApp {

    /** Texts of the modal dialogs closed so far. */
    public static final List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
    /** Answer given to option panes: JOptionPane.YES_OPTION, NO_OPTION or CANCEL_OPTION. */
    public static volatile int answer = JOptionPane.YES_OPTION;
    /** Modal dialogs the test handles itself (e.g. a file chooser it approves): left open. */
    public static volatile java.util.function.Predicate<Dialog> keepOpen = d -> false;
    private static Thread closer;

    private TestApp() {
    }

    public static JRootApp start() throws Exception {
        return start(TestDatabase.createConfig());
    }

    public static JRootApp start(AppConfig config) throws Exception {
        closeDialogs();
        JRootApp root = new JRootApp();
        if (!root.initApp(config)) {
            throw new IllegalStateException("The program did not start: " + dialogs);
        }
        AbstractButton admin = find(root, AbstractButton.class, "Administrator");
        SwingUtilities.invokeAndWait(admin::doClick);
        return root;
    }

    /** The first component of the type whose name or text is the given one, else null. */
    public static <T extends Component> T find(Container parent, Class<T> type, String nameOrText) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (nameOrText == null || nameOrText.equals(c.getName())
                    || (c instanceof AbstractButton && nameOrText.equals(((AbstractButton) c).getText())))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, nameOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the thread that closes modal dialogs: option panes get the answer, others close. */
    public static synchronized void closeDialogs() {
        if (closer != null) {
            return;
        }
        closer = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal() && !keepOpen.test((Dialog) w)) {
                        SwingUtilities.invokeLater(() -> closeDialog((Dialog) w));
                    }
                }
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "dialog-closer");
        closer.setDaemon(true);
        closer.start();
    }

    private static void closeDialog(Dialog d) {
        if (!d.isShowing() || keepOpen.test(d)) {
            return;
        }
        StringBuilder text = new StringBuilder(String.valueOf(d.getTitle()));
        collectText(d, text);
        dialogs.add(text.toString());
        JOptionPane pane = find(d, JOptionPane.class, null);
        if (pane != null) {
            pane.setValue(answer);
        }
        d.dispose();
    }

    private static void collectText(Container c, StringBuilder text) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel) {
                text.append(" | ").append(((JLabel) child).getText());
            } else if (child instanceof JTextComponent) {
                text.append(" | ").append(((JTextComponent) child).getText());
            }
            if (child instanceof Container) {
                collectText((Container) child, text);
            }
        }
        if (c instanceof JOptionPane) {
            text.append(" | ").append(((JOptionPane) c).getMessage());
        }
    }
}
