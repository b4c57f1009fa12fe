/*
 * Shows a modal first-run form that collects the business details printed on receipts and stores
 * them as the "Business.Profile" properties resource through DataLogicSystem. showIfRequired is
 * the entry point: it opens the dialog only when BusinessProfile.requiresSetup reports that setup
 * is needed. Because the dialog is modal, that call returns only after the dialog is disposed. The
 * constructor builds the widgets and then fills them from the stored profile, so the combo items
 * exist before a stored value is selected. Save and Skip both write the profile through
 * saveBusinessProfile, which also clears the profile and resource caches so that later reads see
 * the new values.
 */
package com.peltalia.pos.config;

import com.peltalia.pos.forms.AppProperties;
import com.peltalia.pos.forms.DataLogicSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BusinessSetupDialog extends JDialog {

    private final AppProperties config;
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

    /**
     * Applied after pack, so the dialog opens at 620 by 560 whatever the packed size was, and it
     * cannot be shrunk below that.
     */
    private static final Dimension DIALOG_MINIMUM_SIZE = new Dimension(620, 560);
    private static final Dimension INPUT_SIZE = new Dimension(380, 28);
    private static final Dimension MULTILINE_INPUT_SIZE = new Dimension(380, 96);
    private static final Dimension ACTION_SIZE = new Dimension(130, 38);

    /**
     * Returns without showing anything when either argument is null. The owner is the nearest
     * Frame containing parent. It is null when parent is null or sits in no Frame, and the dialog
     * is then centred on the screen.
     */
    public static void showIfRequired(Component parent, AppProperties config, DataLogicSystem dataLogicSystem) {
        if (config == null || dataLogicSystem == null) {
            return;
        }
        if (BusinessProfile.requiresSetup(dataLogicSystem)) {
            Frame owner = parent == null ? null : (Frame) SwingUtilities.getAncestorOfClass(
                    Frame.class, parent);
            // setVisible blocks here until Skip or Save disposes the dialog, because the dialog is
            // modal.
            new BusinessSetupDialog(owner, config, dataLogicSystem).setVisible(true);
        }
    }

    private BusinessSetupDialog(Frame parent, AppProperties config, DataLogicSystem dataLogicSystem) {
        // The true argument makes the dialog modal.
        super(parent, "Setup Bravatra", true);
        this.config = config;
        this.dataLogicSystem = dataLogicSystem;

        initComponents();
        // Must follow initComponents, because the combo boxes need their items before
        // setSelectedItem can pick a stored value.
        loadFromConfig();
        pack();
        setMinimumSize(DIALOG_MINIMUM_SIZE);
        setSize(DIALOG_MINIMUM_SIZE);
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        businessType.addItem("Retail");
        businessType.addItem("Restaurant");
        businessType.addItem("Delivery");
        businessType.addItem("Mixed");

        receiptWidth.addItem("58mm");
        receiptWidth.addItem("80mm");
        receiptWidth.addItem("A4");

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBackground(LAFColors.COLOR_PANEL);
        content.setBorder(BorderFactory.createEmptyBorder(18, 18, 14, 18));

        JLabel title = new JLabel("<html><b>Business setup</b><br>"
                + "Enter the details printed on receipts. These can be changed later from Configuration > Business.</html>");
        title.setForeground(LAFColors.COLOR_LABEL);
        content.add(title, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        styleInput(businessName);
        styleInput(address1);
        styleInput(address2);
        styleInput(phone);
        styleInput(email);
        styleInput(taxId);
        styleInput(businessType);
        styleInput(receiptWidth);
        styleMultilineInput(receiptFooter);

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

        content.add(form, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setBackground(LAFColors.COLOR_PANEL);
        JButton skipButton = new JButton("Skip");
        JButton saveButton = new JButton("Save Setup");
        styleButton(skipButton);
        styleButton(saveButton);
        skipButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { skipSetup(); }
        });
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { saveSetup(); }
        });
        buttons.add(skipButton);
        buttons.add(saveButton);
        content.add(buttons, BorderLayout.SOUTH);

        // Closing the window does nothing, so the dialog can only be left through Skip or Save,
        // and each of them writes a profile before disposing.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setContentPane(content);
    }

    private void addRow(JPanel parent, int row, String label, Component input) {
        GridBagConstraints labelGc = new GridBagConstraints();
        labelGc.gridx = 0;
        labelGc.gridy = row;
        // The multiline input arrives wrapped in a JScrollPane. Its label is anchored top-left so
        // it lines up with the first text row rather than the middle of the area, and the scroll
        // pane fills in both directions.
        labelGc.anchor = input instanceof JScrollPane ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
        labelGc.insets = new Insets(6, 6, 6, 16);

        JLabel labelComponent = new JLabel(label);
        labelComponent.setForeground(LAFColors.COLOR_LABEL);
        parent.add(labelComponent, labelGc);

        GridBagConstraints inputGc = new GridBagConstraints();
        inputGc.gridx = 1;
        inputGc.gridy = row;
        // weightx 1 gives all spare horizontal space to the input column and leaves the labels at
        // their natural width.
        inputGc.weightx = 1;
        inputGc.fill = input instanceof JScrollPane ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        inputGc.insets = new Insets(6, 6, 6, 6);
        parent.add(input, inputGc);
    }

    private void styleInput(JComponent input) {
        input.setPreferredSize(INPUT_SIZE);
    }

    private void styleMultilineInput(JTextArea input) {
        input.setLineWrap(true);
        input.setWrapStyleWord(true);
        input.setRows(4);
    }

    private void styleButton(AbstractButton button) {
        button.setBackground(LAFColors.COLOR_BUTTON);
        button.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        button.setPreferredSize(ACTION_SIZE);
        button.setFocusPainted(false);
    }

    /**
     * Missing text keys load as empty fields. The type, paper width and footer fall back to
     * Retail, 80mm and a thank-you line. A stored value that is not in a combo's list leaves that
     * combo's selection unchanged, because the combos are not editable.
     */
    private void loadFromConfig() {
        businessName.setText(value("business.name"));
        address1.setText(value("business.address1"));
        address2.setText(value("business.address2"));
        phone.setText(value("business.phone"));
        email.setText(value("business.email"));
        taxId.setText(value("business.taxid"));
        businessType.setSelectedItem(defaultValue("business.type", "Retail"));
        receiptWidth.setSelectedItem(defaultValue("receipt.paper.width", "80mm"));
        receiptFooter.setText(defaultValue("receipt.footer", "Thank you. Visit again."));
    }

    private void saveSetup() {
        // A whitespace-only name counts as empty: "   " trims to length 0, so a warning is shown,
        // focus returns to the name field and nothing is saved.
        if (businessName.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Enter the business name to continue.", "Bravatra", JOptionPane.WARNING_MESSAGE);
            businessName.requestFocusInWindow();
            return;
        }

        // Stored with setup complete and both receipt-template flags false. The dialog stays open
        // if the write is refused.
        if (saveBusinessProfile(true, false, false)) {
            dispose();
        }
    }

    private void skipSetup() {
        // Skipping writes the same profile as Save, with whatever the fields hold and setup marked
        // complete, but without the non-empty name check.
        if (saveBusinessProfile(true, false, false)) {
            dispose();
        }
    }

    /**
     * Returns false only when there is no DataLogicSystem; otherwise it writes the profile and
     * returns true.
     */
    private boolean saveBusinessProfile(boolean setupComplete, boolean receiptTemplateShown, boolean receiptTemplateApplied) {
        if (dataLogicSystem == null) {
            return false;
        }
        dataLogicSystem.setResourceAsProperties("Business.Profile", profileProperties(setupComplete, receiptTemplateShown, receiptTemplateApplied));
        // Both caches are cleared after the write so that requiresSetup and other readers see the
        // new profile instead of a cached copy.
        BusinessProfile.clearCache(dataLogicSystem);
        dataLogicSystem.resetResourcesCache();
        return true;
    }

    /**
     * Text fields are trimmed before storing. Combo values pass through selectedValue, which maps
     * no selection to an empty string.
     */
    private Properties profileProperties(boolean setupComplete, boolean receiptTemplateShown, boolean receiptTemplateApplied) {
        return BusinessProfile.toProperties(businessName.getText().trim(),
                address1.getText().trim(),
                address2.getText().trim(),
                phone.getText().trim(),
                email.getText().trim(),
                taxId.getText().trim(),
                selectedValue(businessType),
                selectedValue(receiptWidth),
                receiptFooter.getText().trim(),
                setupComplete,
                receiptTemplateShown,
                receiptTemplateApplied);
    }

    private String value(String key) {
        return defaultValue(key, "");
    }

    /**
     * Reads the resource afresh on every call. Only a missing key uses the fallback, so a key
     * stored as an empty string returns the empty string.
     */
    private String defaultValue(String key, String defaultValue) {
        Properties profile = dataLogicSystem.getResourceAsProperties("Business.Profile");
        String value = profile.getProperty(key);
        return value == null ? defaultValue : value;
    }

    private String selectedValue(JComboBox<String> combo) {
        Object selected = combo.getSelectedItem();
        return selected == null ? "" : selected.toString();
    }
}
