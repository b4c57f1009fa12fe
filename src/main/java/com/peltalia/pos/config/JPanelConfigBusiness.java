/*
 * Provides the Business page of the configuration screen, editing the same Business.Profile
 * resource as the first-run setup dialog and printing a sample receipt header from the current
 * form. The host calls loadProperties to fill the fields, hasChanged to ask whether anything was
 * edited, and saveProperties to write the profile; neither method uses its AppConfig argument.
 * dirtyManager listens to every field, and both load and save clear it. When view or system is
 * null the panel still shows, but test printing is disabled, loading fills defaults and saving
 * writes nothing.
 */
package com.peltalia.pos.config;

import com.peltalia.data.user.DirtyManager;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.printer.TicketParser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class JPanelConfigBusiness extends JPanel implements PanelConfig {

    /**
     * Registered on all seven text documents and both combo boxes in the constructor; its flag is
     * what hasChanged reports.
     */
    private final DirtyManager dirtyManager = new DirtyManager();
    private final AppView view;
    private final DataLogicSystem system;

    private final JTextField businessNameField = new JTextField();
    private final JTextField address1Field = new JTextField();
    private final JTextField address2Field = new JTextField();
    private final JTextField phoneField = new JTextField();
    private final JTextField emailField = new JTextField();
    private final JTextField taxIdField = new JTextField();
    private final JComboBox<String> businessTypeBox = new JComboBox<>();
    private final JComboBox<String> receiptPaperBox = new JComboBox<>();
    private final JTextArea footerArea = new JTextArea(4, 24);

    /**
     * Used only for the footer scroll pane; other fields get width 360 in addFormRow and keep
     * their own height.
     */
    private static final Dimension FIELD_SIZE = new Dimension(360, 96);

    public JPanelConfigBusiness(AppView view, DataLogicSystem system) {
        this.view = view;
        this.system = system;

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new BorderLayout());

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        form.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        businessTypeBox.addItem("Retail");
        businessTypeBox.addItem("Restaurant");
        businessTypeBox.addItem("Delivery");
        businessTypeBox.addItem("Mixed");

        receiptPaperBox.addItem("58mm");
        receiptPaperBox.addItem("80mm");
        receiptPaperBox.addItem("A4");

        businessNameField.getDocument().addDocumentListener(dirtyManager);
        address1Field.getDocument().addDocumentListener(dirtyManager);
        address2Field.getDocument().addDocumentListener(dirtyManager);
        phoneField.getDocument().addDocumentListener(dirtyManager);
        emailField.getDocument().addDocumentListener(dirtyManager);
        taxIdField.getDocument().addDocumentListener(dirtyManager);
        footerArea.getDocument().addDocumentListener(dirtyManager);
        footerArea.setLineWrap(true);
        footerArea.setWrapStyleWord(true);
        // Combo boxes report through action events rather than document events, so picking a
        // different item also marks the page as changed.
        businessTypeBox.addActionListener(dirtyManager);
        receiptPaperBox.addActionListener(dirtyManager);

        // row++ passes the current index and then advances it, so the footer lands in grid row 8
        // below the eight single-line rows.
        int row = 0;
        addFormRow(form, row++, "Business name", businessNameField);
        addFormRow(form, row++, "Address line 1", address1Field);
        addFormRow(form, row++, "Address line 2", address2Field);
        addFormRow(form, row++, "Phone", phoneField);
        addFormRow(form, row++, "Email", emailField);
        addFormRow(form, row++, "Tax / VAT / GST ID", taxIdField);
        addFormRow(form, row++, "Business type", businessTypeBox);
        addFormRow(form, row++, "Receipt paper", receiptPaperBox);
        JScrollPane footerScroll = new JScrollPane(footerArea);
        footerScroll.setPreferredSize(FIELD_SIZE);
        footerScroll.setMinimumSize(FIELD_SIZE);
        addFormRow(form, row++, "Receipt footer", footerScroll);

        JPanel actions = new JPanel();
        actions.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        JButton testPrintButton = new JButton("Test Print Header");
        testPrintButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                testPrint();
            }
        });
        // A ticket cannot be printed without both objects, so the button is disabled up front;
        // testPrint repeats the same check.
        if (view == null || system == null) {
            testPrintButton.setEnabled(false);
            testPrintButton.setToolTipText("Open Configuration from inside Bravatra to print a test receipt.");
        }
        actions.add(testPrintButton);

        // The form sits at the top at its preferred height, and the button panel takes the
        // remaining centre space.
        add(form, BorderLayout.NORTH);
        add(actions, BorderLayout.CENTER);
    }

    @Override
    public boolean hasChanged() {
        return dirtyManager.isDirty();
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return "Business";
    }

    @Override
    public void loadProperties(AppConfig config) {
        // With no system, props is null and every field falls back to its empty or default value.
        Properties props = system == null ? null : system.getResourceAsProperties("Business.Profile");
        businessNameField.setText(getPropertyOrEmpty(props, "business.name"));
        address1Field.setText(getPropertyOrEmpty(props, "business.address1"));
        address2Field.setText(getPropertyOrEmpty(props, "business.address2"));
        phoneField.setText(getPropertyOrEmpty(props, "business.phone"));
        emailField.setText(getPropertyOrEmpty(props, "business.email"));
        taxIdField.setText(getPropertyOrEmpty(props, "business.taxid"));
        // A value outside the combo's list leaves the current selection unchanged, because the
        // combo is not editable.
        businessTypeBox.setSelectedItem(getPropertyOrDefault(props, "business.type", "Retail"));
        receiptPaperBox.setSelectedItem(getPropertyOrDefault(props, "receipt.paper.width", "80mm"));
        footerArea.setText(getPropertyOrDefault(props, "receipt.footer", "Thank you. Visit again."));
        // Setting the fields above fires the listeners registered with dirtyManager, so the flag
        // is cleared last; otherwise hasChanged would report true straight after loading.
        dirtyManager.setDirty(false);
    }

    @Override
    public void saveProperties(AppConfig config) {
        if (system != null) {
            // Reads the stored profile only to carry over business.receipt.template.applied. Setup
            // is always marked complete and locked is always written as false.
            Properties current = system.getResourceAsProperties("Business.Profile");
            // Boolean.valueOf is true only for "true" in any letter case, so a stored "TRUE" stays
            // true, while "yes", a missing key or a null profile gives false.
            system.setResourceAsProperties("Business.Profile", buildProfile(true, false, getBooleanProperty(current, "business.receipt.template.applied", false)));
            BusinessProfile.clearCache(system);
            system.resetResourcesCache();
        }
        // The flag is cleared even when there is no system and nothing was written.
        dirtyManager.setDirty(false);
    }

    private void addFormRow(JPanel form, int row, String labelText, Component field) {
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        labelConstraints.anchor = field instanceof JScrollPane ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
        labelConstraints.insets = new Insets(5, 5, 5, 14);
        JLabel label = new JLabel(labelText);
        label.setForeground(LAFColors.COLOR_LABEL);
        form.add(label, labelConstraints);

        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.gridx = 1;
        fieldConstraints.gridy = row;
        fieldConstraints.weightx = 1.0;
        fieldConstraints.fill = field instanceof JScrollPane ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        fieldConstraints.insets = new Insets(5, 5, 5, 5);
        // Plain fields are forced to width 360 while keeping their current preferred height; the
        // caller has already sized the scroll pane.
        if (!(field instanceof JScrollPane)) {
            field.setPreferredSize(new Dimension(360, field.getPreferredSize().height));
        }
        form.add(field, fieldConstraints);
    }

    private String getPropertyOrEmpty(Properties props, String key) {
        return getPropertyOrDefault(props, key, "");
    }

    private String getPropertyOrDefault(Properties props, String key, String defaultValue) {
        if (props != null) {
            String value = props.getProperty(key);
            // Blank values count as missing, so a stored footer of "   " shows the default; the
            // setup dialog keeps such values as they are.
            if (value != null && value.trim().length() > 0) {
                return value;
            }
        }
        return defaultValue;
    }

    private Properties buildProfile(boolean uiSetupComplete, boolean locked, boolean receiptTemplateApplied) {
        return BusinessProfile.toProperties(
                businessNameField.getText().trim(),
                address1Field.getText().trim(),
                address2Field.getText().trim(),
                phoneField.getText().trim(),
                emailField.getText().trim(),
                taxIdField.getText().trim(),
                valueToString(businessTypeBox.getSelectedItem()),
                valueToString(receiptPaperBox.getSelectedItem()),
                footerArea.getText().trim(),
                uiSetupComplete,
                locked,
                receiptTemplateApplied);
    }

    private boolean getBooleanProperty(Properties props, String key, boolean defaultValue) {
        // A null props or a missing key gives defaultValue.
        String value = props == null ? null : props.getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
    }

    private String valueToString(Object value) {
        return value == null ? "" : value.toString();
    }

    private void testPrint() {
        // Repeats the constructor's check so this method never dereferences a null view or system.
        if (view == null || system == null) {
            JOptionPane.showMessageDialog(this,
                    "Open Configuration from inside Bravatra to print a test receipt.",
                    "Bravatra",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            // Prints the current, possibly unsaved, field values to the device returned by
            // view.getDeviceTicket. Any exception from building or printing is caught below and
            // shown in an error dialog with its message.
            new TicketParser(view.getDeviceTicket(), system, false).printTicket(buildTicketXml());
            JOptionPane.showMessageDialog(this,
                    "Test receipt sent to the configured receipt printer.",
                    "Bravatra",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Test print failed: " + ex.getMessage(),
                    "Bravatra",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private String buildTicketXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<output><ticket>\n");
        // The name and first address line always print, using placeholder text when blank. The
        // later lines print only when non-blank and, unlike these two, are not trimmed.
        appendLine(xml, textOrDefault(businessNameField.getText(), "Business Name"));
        appendLine(xml, textOrDefault(address1Field.getText(), "Address Line"));
        if (hasText(address2Field.getText())) {
            appendLine(xml, address2Field.getText());
        }
        if (hasText(phoneField.getText())) {
            appendLine(xml, "Phone: " + phoneField.getText());
        }
        if (hasText(emailField.getText())) {
            appendLine(xml, emailField.getText());
        }
        if (hasText(taxIdField.getText())) {
            appendLine(xml, "TAX ID: " + taxIdField.getText());
        }
        // The 48-dash separator matches the 48-character length that appendLine uses.
        xml.append("<line><text>------------------------------------------------</text></line>\n");
        appendLine(xml, "Bravatra receipt setup test");
        // The footer, or its default when blank, is passed to BusinessProfile.wrapReceiptText with
        // width 48, and each returned row becomes its own centred line.
        for (String row : BusinessProfile.wrapReceiptText(
                textOrDefault(footerArea.getText(), "Thank you. Visit again."), 48)) {
            appendLine(xml, row);
        }
        xml.append("</ticket></output>\n");
        return xml.toString();
    }

    private void appendLine(StringBuilder xml, String text) {
        // Each line is centred in a 48-character field, and the text is escaped first so that
        // characters such as & or < in business details cannot break the XML.
        xml.append("<line><text align=\"center\" length=\"48\">")
                .append(escapeXml(text))
                .append("</text></line>\n");
    }

    private String textOrDefault(String value, String defaultValue) {
        // Trims only when there is text; a blank value returns the default exactly as given.
        return hasText(value) ? value.trim() : defaultValue;
    }

    private boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * The ampersand must be replaced first. Otherwise the entities added by the later replacements
     * would be escaped again, and "<" would become "&amp;lt;".
     */
    private String escapeXml(String value) {
        // Null gives an empty text element instead of an exception.
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
