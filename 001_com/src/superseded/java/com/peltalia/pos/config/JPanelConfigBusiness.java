/*
 * Provides the Business tab of the configuration screen, which edits the same "Business.Profile"
 * properties resource that the first-run setup writes and adds a button that prints a test receipt
 * header. A DirtyManager listens to every text document and both combo boxes, so hasChanged can
 * report unsaved edits. The host calls loadProperties to fill the fields from the stored profile
 * and saveProperties to write them back, and both end by clearing the dirty flag. The test print
 * builds ticket XML from the fields' current text, so unsaved edits appear on the printout, and
 * sends it through TicketParser to the ticket device.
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
     * A single listener shared by all inputs; any text edit or combo action marks the panel as
     * changed.
     */
    private final DirtyManager dirty = new DirtyManager();
    private final AppView app;
    private final DataLogicSystem dataLogicSystem;
    private final JTextField businessName = new JTextField();
    private final JTextField address1 = new JTextField();
    private final JTextField address2 = new JTextField();
    private final JTextField phone = new JTextField();
    private final JTextField email = new JTextField();
    private final JTextField taxId = new JTextField();
    private final JComboBox<String> businessType = new JComboBox<String>();
    private final JComboBox<String> receiptWidth = new JComboBox<String>();
    private final JTextArea receiptFooter = new JTextArea(4, 24);

    private static final Dimension MULTILINE_INPUT_SIZE = new Dimension(360, 96);

    public JPanelConfigBusiness(AppView app, DataLogicSystem dataLogicSystem) {
        this.app = app;
        this.dataLogicSystem = dataLogicSystem;
        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new BorderLayout());

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        form.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

        businessType.addItem("Retail");
        businessType.addItem("Restaurant");
        businessType.addItem("Delivery");
        businessType.addItem("Mixed");

        receiptWidth.addItem("58mm");
        receiptWidth.addItem("80mm");
        receiptWidth.addItem("A4");

        // Listeners are attached before any text is loaded, so the setText calls in loadProperties
        // also mark the panel dirty until that method resets the flag.
        businessName.getDocument().addDocumentListener(dirty);
        address1.getDocument().addDocumentListener(dirty);
        address2.getDocument().addDocumentListener(dirty);
        phone.getDocument().addDocumentListener(dirty);
        email.getDocument().addDocumentListener(dirty);
        taxId.getDocument().addDocumentListener(dirty);
        receiptFooter.getDocument().addDocumentListener(dirty);
        receiptFooter.setLineWrap(true);
        receiptFooter.setWrapStyleWord(true);
        // Combo changes are tracked through action events rather than document events.
        businessType.addActionListener(dirty);
        receiptWidth.addActionListener(dirty);

        int row = 0;
        addRow(form, row++, "Business name", businessName);
        addRow(form, row++, "Address line 1", address1);
        addRow(form, row++, "Address line 2", address2);
        addRow(form, row++, "Phone", phone);
        addRow(form, row++, "Email", email);
        addRow(form, row++, "Tax / VAT / GST ID", taxId);
        addRow(form, row++, "Business type", businessType);
        addRow(form, row++, "Receipt paper", receiptWidth);
        JScrollPane footerScrollPane = new JScrollPane(receiptFooter);
        footerScrollPane.setPreferredSize(MULTILINE_INPUT_SIZE);
        footerScrollPane.setMinimumSize(MULTILINE_INPUT_SIZE);
        addRow(form, row++, "Receipt footer", footerScrollPane);

        JPanel actions = new JPanel();
        actions.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        JButton testPrintButton = new JButton("Test Print Header");
        testPrintButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { testPrintHeader(); }
        });
        // Without an AppView or a DataLogicSystem there is nothing to print through, so the button
        // starts disabled. testPrintHeader repeats the same check.
        if (app == null || dataLogicSystem == null) {
            testPrintButton.setEnabled(false);
            testPrintButton.setToolTipText("Open Configuration from inside Bravatra to print a test receipt.");
        }
        actions.add(testPrintButton);

        // The form in NORTH keeps its preferred height, and the actions panel in CENTER takes the
        // remaining space.
        add(form, BorderLayout.NORTH);
        add(actions, BorderLayout.CENTER);
    }

    @Override
    public boolean hasChanged() {
        return dirty.isDirty();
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
        // A missing DataLogicSystem leaves profile null, and every field then takes its default.
        Properties profile = dataLogicSystem == null ? null
                : dataLogicSystem.getResourceAsProperties("Business.Profile");
        businessName.setText(value(profile, "business.name"));
        address1.setText(value(profile, "business.address1"));
        address2.setText(value(profile, "business.address2"));
        phone.setText(value(profile, "business.phone"));
        email.setText(value(profile, "business.email"));
        taxId.setText(value(profile, "business.taxid"));
        businessType.setSelectedItem(defaultValue(profile, "business.type", "Retail"));
        receiptWidth.setSelectedItem(defaultValue(profile, "receipt.paper.width", "80mm"));
        receiptFooter.setText(defaultValue(profile, "receipt.footer", "Thank you. Visit again."));
        // Reset last, because the setText and setSelectedItem calls above trigger the dirty
        // listeners.
        dirty.setDirty(false);
    }

    @Override
    public void saveProperties(AppConfig config) {
        if (dataLogicSystem != null) {
            // The current profile is read only to carry over the template-applied flag. The
            // setup-complete flag is always written as true and template-shown as false.
            Properties current = dataLogicSystem.getResourceAsProperties("Business.Profile");
            dataLogicSystem.setResourceAsProperties("Business.Profile", profileProperties(
                    true,
                    false,
                    booleanValue(current, "business.receipt.template.applied", false)));
            // The caches are cleared so that later profile reads return the saved values.
            BusinessProfile.clearCache(dataLogicSystem);
            dataLogicSystem.resetResourcesCache();
        }
        // Cleared even when there is no DataLogicSystem and nothing was written.
        dirty.setDirty(false);
    }

    private void addRow(JPanel parent, int row, String label, Component input) {
        GridBagConstraints labelGc = new GridBagConstraints();
        labelGc.gridx = 0;
        labelGc.gridy = row;
        labelGc.anchor = input instanceof JScrollPane ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
        labelGc.insets = new Insets(5, 5, 5, 14);

        JLabel labelComponent = new JLabel(label);
        labelComponent.setForeground(LAFColors.COLOR_LABEL);
        parent.add(labelComponent, labelGc);

        GridBagConstraints inputGc = new GridBagConstraints();
        inputGc.gridx = 1;
        inputGc.gridy = row;
        inputGc.weightx = 1;
        inputGc.fill = input instanceof JScrollPane ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        inputGc.insets = new Insets(5, 5, 5, 5);
        // Single-line inputs get a fixed preferred width of 360 and keep their own preferred
        // height. The scroll pane already carries its 360 by 96 size from the constructor.
        if (!(input instanceof JScrollPane)) {
            input.setPreferredSize(new Dimension(360, input.getPreferredSize().height));
        }
        parent.add(input, inputGc);
    }

    private String value(Properties profile, String key) {
        return defaultValue(profile, key, "");
    }

    private String defaultValue(Properties profile, String key, String defaultValue) {
        String value = profile == null ? null : profile.getProperty(key);
        // Unlike the setup dialog's lookup, blank values count as missing here: a stored "  " for
        // business.type yields Retail.
        return value == null || value.trim().length() == 0 ? defaultValue : value;
    }

    private Properties profileProperties(boolean setupComplete, boolean receiptTemplateShown, boolean receiptTemplateApplied) {
        return BusinessProfile.toProperties(businessName.getText().trim(),
                address1.getText().trim(),
                address2.getText().trim(),
                phone.getText().trim(),
                email.getText().trim(),
                taxId.getText().trim(),
                comboValue(businessType.getSelectedItem()),
                comboValue(receiptWidth.getSelectedItem()),
                receiptFooter.getText().trim(),
                setupComplete,
                receiptTemplateShown,
                receiptTemplateApplied);
    }

    private boolean booleanValue(Properties profile, String key, boolean defaultValue) {
        String value = profile == null ? null : profile.getProperty(key);
        // Boolean.valueOf is true only for "true" in any letter case, so a stored "yes" reads as
        // false. Only an absent key uses the default.
        return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
    }

    private String comboValue(Object value) {
        return value == null ? "" : value.toString();
    }

    private void testPrintHeader() {
        if (app == null || dataLogicSystem == null) {
            JOptionPane.showMessageDialog(this,
                    "Open Configuration from inside Bravatra to print a test receipt.",
                    "Bravatra", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Any exception from building the parser or printing is caught and its message is shown in
        // an error dialog. Success means only that the ticket reached the parser without an
        // exception.
        try {
            TicketParser printer = new TicketParser(app.getDeviceTicket(), dataLogicSystem, false);
            printer.printTicket(buildTestHeaderXml());
            JOptionPane.showMessageDialog(this,
                    "Test receipt sent to the configured receipt printer.",
                    "Bravatra", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    "Test print failed: " + e.getMessage(),
                    "Bravatra", JOptionPane.ERROR_MESSAGE);
        }
    }

    private String buildTestHeaderXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<output><ticket>\n");
        // The name and the first address line always print, with placeholder text when blank. The
        // later lines print only when non-blank, and they print untrimmed.
        appendCenteredLine(xml, defaultText(businessName.getText(), "Business Name"));
        appendCenteredLine(xml, defaultText(address1.getText(), "Address Line"));
        if (hasText(address2.getText())) {
            appendCenteredLine(xml, address2.getText());
        }
        if (hasText(phone.getText())) {
            appendCenteredLine(xml, "Phone: " + phone.getText());
        }
        if (hasText(email.getText())) {
            appendCenteredLine(xml, email.getText());
        }
        if (hasText(taxId.getText())) {
            appendCenteredLine(xml, "TAX ID: " + taxId.getText());
        }
        // The 48 dashes match the 48-character line length that appendCenteredLine uses.
        xml.append("<line><text>------------------------------------------------</text></line>\n");
        appendCenteredLine(xml, "Bravatra receipt setup test");
        // The footer, or the thank-you line when the footer is blank, is split by
        // BusinessProfile.wrapReceiptText at width 48, and each piece is centred on its own line.
        for (String line : BusinessProfile.wrapReceiptText(defaultText(receiptFooter.getText(), "Thank you. Visit again."), 48)) {
            appendCenteredLine(xml, line);
        }
        xml.append("</ticket></output>\n");
        return xml.toString();
    }

    private void appendCenteredLine(StringBuilder xml, String text) {
        // The text is escaped before it goes into the element, so characters such as < or & in a
        // business name do not break the ticket XML.
        xml.append("<line><text align=\"center\" length=\"48\">")
           .append(escapeXml(text))
           .append("</text></line>\n");
    }

    private String defaultText(String value, String defaultValue) {
        // Returns the trimmed text, so "  Cafe  " gives "Cafe". Null or whitespace-only input
        // gives the fallback.
        return hasText(value) ? value.trim() : defaultValue;
    }

    private boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    private String escapeXml(String value) {
        // Null becomes an empty string rather than an exception.
        if (value == null) {
            return "";
        }
        // The ampersand is replaced first so entities produced by later replacements are not
        // escaped twice. For example, "A&B <Co>" becomes "A&amp;B &lt;Co&gt;".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
