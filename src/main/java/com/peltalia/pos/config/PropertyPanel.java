/*
 * Builds a settings tab from label-and-field rows bound to settings keys. Each add method puts a
 * row on the form and registers one loader and one saver for that key. loadProperties runs every
 * loader and saveProperties runs every saver, both in the order the rows were added. One
 * DirtyManager listens to every field, hasChanged reports it, and load and save both clear it. A
 * subclass is expected to add its rows, typically in its constructor, before the first load.
 */
package com.peltalia.pos.config;

import com.peltalia.data.user.DirtyManager;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.util.AltEncrypter;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A settings tab of plain rows, each a label and a field bound to one settings key. Edits mark
 * the tab changed until it is loaded or saved again.
 */
abstract class PropertyPanel extends JPanel implements PanelConfig {

    private final String m_title;
    /**
     * Zero rows with two columns gives as many rows as are added. Each addRow adds a label and
     * then its field, so they pair left and right; adding a single component would shift every
     * later pair.
     */
    private final JPanel m_form = new JPanel(new GridLayout(0, 2, 8, 6));
    /**
     * One entry per row, in the order the rows were added, so loading follows the layout order.
     */
    private final List<Consumer<AppConfig>> m_loaders = new ArrayList<>();
    /**
     * Run in the same order as the loaders. addPassword depends on this order, because its saver
     * reads another key from the config at save time.
     */
    private final List<Consumer<AppConfig>> m_savers = new ArrayList<>();
    /**
     * Shared by every field as its document or action listener. It is reset after each load and
     * save, so only edits made after that mark the tab changed.
     */
    private final DirtyManager m_dirty = new DirtyManager();

    PropertyPanel(String title) {
        super(new BorderLayout());
        m_title = title;
        setBackground(LAFColors.COLOR_PANEL);
        m_form.setOpaque(false);
        m_form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(m_form, BorderLayout.NORTH);
    }

    /**
     * Adds the label on the left and the field on the right of one grid row.
     */
    private void addRow(String label, JComponent field) {
        JLabel l = new JLabel(label);
        l.setForeground(LAFColors.COLOR_LABEL);
        m_form.add(l);
        m_form.add(field);
    }

    void addText(String label, String key) {
        JTextField f = new JTextField(20);
        f.getDocument().addDocumentListener(m_dirty);
        addRow(label, f);
        // setText fires the document listener, so a load marks the tab dirty until loadProperties
        // clears the flag after its loop.
        m_loaders.add(c -> f.setText(c.getProperty(key)));
        m_savers.add(c -> c.setProperty(key, f.getText()));
    }

    /**
     * A secret. With cipherKeyOf it is stored as "crypt:" plus its encryption under "cypherkey"
     * and the value of the setting cipherKeyOf (which must be saved before it); otherwise plain.
     */
    void addPassword(String label, String key, String cipherKeyOf) {
        JPasswordField f = new JPasswordField(20);
        f.getDocument().addDocumentListener(m_dirty);
        addRow(label, f);
        m_loaders.add(c -> {
            String v = c.getProperty(key);
            // Only a value with the "crypt:" prefix is decrypted, so a plain value already stored
            // still loads as it is. Without cipherKeyOf the value is shown raw, prefix and all.
            if (cipherKeyOf != null && v != null && v.startsWith("crypt:")) {
                // substring(6) drops the six characters of "crypt:". The key is "cypherkey" plus
                // the current value of the cipherKeyOf setting; with db.user as that setting and
                // user sa, the key is "cypherkeysa", the same key AppViewConnection uses to read
                // db.password.
                v = new AltEncrypter("cypherkey" + c.getProperty(cipherKeyOf)).decrypt(v.substring(6));
            }
            f.setText(v);
        });
        m_savers.add(c -> {
            String v = new String(f.getPassword());
            // An empty password is stored as empty text, not encrypted. The key setting is read
            // from the config, so its row must be added before this one for its saver to have run
            // first.
            if (cipherKeyOf != null && !v.isEmpty()) {
                v = "crypt:" + new AltEncrypter("cypherkey" + c.getProperty(cipherKeyOf)).encrypt(v);
            }
            c.setProperty(key, v);
        });
    }

    /** A choice of values; a stored value outside them is added to the list when loaded. */
    void addCombo(String label, String key, String... values) {
        // The listed values form the initial model; a loader may append more.
        JComboBox<String> f = new JComboBox<>(new DefaultComboBoxModel<>(values));
        f.addActionListener(m_dirty);
        addRow(label, f);
        m_loaders.add(c -> {
            String v = c.getProperty(key);
            // A stored value missing from the list is appended so it stays selected and is saved
            // back unchanged. For example, stored "COM3" with choices COM1 and COM2 adds COM3. A
            // null value is not added, and setSelectedItem(null) then clears the selection.
            if (v != null && ((DefaultComboBoxModel<String>) f.getModel()).getIndexOf(v) < 0) {
                f.addItem(v);
            }
            f.setSelectedItem(v);
        });
        // With nothing selected, this saves null for the key.
        m_savers.add(c -> c.setProperty(key, (String) f.getSelectedItem()));
    }

    /** A "true" / "false" setting. */
    void addCheck(String label, String key) {
        JCheckBox f = new JCheckBox();
        f.setOpaque(false);
        f.addActionListener(m_dirty);
        addRow(label, f);
        // Only the exact text "true" checks the box; null, empty or any other text leaves it
        // unchecked.
        m_loaders.add(c -> f.setSelected("true".equals(c.getProperty(key))));
        // Saves the lowercase "true" or "false" that the loader accepts.
        m_savers.add(c -> c.setProperty(key, Boolean.toString(f.isSelected())));
    }

    @Override
    public void loadProperties(AppConfig config) {
        // Runs every loader in row order. Setting the fields fires their listeners, which is why
        // the flag is cleared after the loop.
        for (Consumer<AppConfig> l : m_loaders) {
            l.accept(config);
        }
        m_dirty.setDirty(false);
    }

    @Override
    public void saveProperties(AppConfig config) {
        // Writes every field into the config, even fields that were not edited.
        for (Consumer<AppConfig> s : m_savers) {
            s.accept(config);
        }
        m_dirty.setDirty(false);
    }

    @Override
    public boolean hasChanged() {
        return m_dirty.isDirty();
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return m_title;
    }
}
