/*
 * Shows a modal first-run form that collects the business details printed on receipts and writes
 * them as the "Business.Profile" resource through DataLogicSystem. showIfRequired is the only
 * entry point. It returns at once unless both arguments are non-null and
 * BusinessProfile.requiresSetup asks for setup; otherwise it builds the dialog, which lays out the
 * form and fills it from the stored profile. Because the dialog is modal, setVisible blocks the
 * caller until Save or Skip writes the profile and disposes the window.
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

/**
 * Both buttons write the profile with the same flags; they differ only in that Save refuses an
 * empty business name.
 */
public class BusinessSetupDialog extends JDialog {

    private final AppProperties properties;
    /**
     * The stored profile is read from and written to this object; showIfRequired has already
     * checked that it is non-null.
     */
    private final DataLogicSystem system;

    /**
     * Each widget maps to one profile key in loadValues and to one argument of
     * BusinessProfile.toProperties in buildProfile, so adding a field means updating both places,
     * keeping the argument order.
     */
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
     * The dialog size is applied after pack; FIELD_SIZE sets only a preferred size, so
     * GridBagLayout can still stretch fields horizontally.
     */
    private static final Dimension DIALOG_SIZE = new Dimension(620, 560);
    private static final Dimension FIELD_SIZE = new Dimension(380, 28);
    private static final Dimension FOOTER_SIZE = new Dimension(380, 96);
    private static final Dimension BUTTON_SIZE = new Dimension(130, 38);

    public static void showIfRequired(Component parent, AppProperties props, DataLogicSystem dlSystem) {
        if (props == null || dlSystem == null) {
            return;
        }
        // Returning here leaves an existing profile untouched and shows no window.
        if (!BusinessProfile.requiresSetup(dlSystem)) {
            return;
        }

        // The owner is the nearest Frame above parent, or null when there is none, so the modal
        // dialog can also open unowned.
        Frame owner = parent == null ? null : (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
        BusinessSetupDialog dialog = new BusinessSetupDialog(owner, props, dlSystem);
        dialog.setVisible(true);
    }

    private BusinessSetupDialog(Frame parent, AppProperties props, DataLogicSystem dlSystem) {
        // Passing true makes the dialog modal, which is what lets showIfRequired block until the
        // profile is written.
        super(parent, "Setup Bravatra", true);
        this.properties = props;
        this.system = dlSystem;

        // The layout must be built before loadValues, because buildLayout adds the combo items
        // that loadValues then selects; selecting before the items exist would find no match.
        buildLayout();
        loadValues();

        // pack lays out the components first; the fixed size set next replaces the packed size,
        // and the minimum stops the user shrinking the window below it.
        pack();
        setMinimumSize(DIALOG_SIZE);
        setSize(DIALOG_SIZE);
        setLocationRelativeTo(parent);
    }

    private void buildLayout() {
        businessTypeBox.addItem("Retail");
        businessTypeBox.addItem("Restaurant");
        businessTypeBox.addItem("Delivery");
        businessTypeBox.addItem("Mixed");
        receiptPaperBox.addItem("58mm");
        receiptPaperBox.addItem("80mm");
        receiptPaperBox.addItem("A4");

        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBackground(LAFColors.COLOR_PANEL);
        root.setBorder(BorderFactory.createEmptyBorder(18, 18, 14, 18));

        JLabel header = new JLabel("<html><b>Business setup</b><br>"
                + "Enter the details printed on receipts. These can be changed later from Configuration > Business.</html>");
        header.setForeground(LAFColors.COLOR_LABEL);
        root.add(header, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        setFieldSize(businessNameField);
        setFieldSize(address1Field);
        setFieldSize(address2Field);
        setFieldSize(phoneField);
        setFieldSize(emailField);
        setFieldSize(taxIdField);
        setFieldSize(businessTypeBox);
        setFieldSize(receiptPaperBox);
        styleTextArea(footerArea);

        // row++ passes the current index and then advances it, so the nine rows take grid rows 0
        // to 8, with the footer last.
        int row = 0;
        addFormRow(form, row++, "Business name", businessNameField);
        addFormRow(form, row++, "Address line 1", address1Field);
        addFormRow(form, row++, "Address line 2", address2Field);
        addFormRow(form, row++, "Phone", phoneField);
        addFormRow(form, row++, "Email", emailField);
        addFormRow(form, row++, "Tax / VAT / GST ID", taxIdField);
        addFormRow(form, row++, "Business type", businessTypeBox);
        addFormRow(form, row++, "Receipt paper", receiptPaperBox);
        // The footer row is given the scroll pane, not the text area, which is how addFormRow
        // recognises it as the multi-line row.
        JScrollPane footerScroll = new JScrollPane(footerArea);
        footerScroll.setPreferredSize(FOOTER_SIZE);
        footerScroll.setMinimumSize(FOOTER_SIZE);
        addFormRow(form, row++, "Receipt footer", footerScroll);

        root.add(form, BorderLayout.CENTER);

        JPanel buttons = new JPanel();
        buttons.setBackground(LAFColors.COLOR_PANEL);
        JButton skipButton = new JButton("Skip");
        JButton saveButton = new JButton("Save Setup");
        styleButton(skipButton);
        styleButton(saveButton);

        skipButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                skipSetup();
            }
        });

        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveAndClose();
            }
        });

        buttons.add(skipButton);
        buttons.add(saveButton);
        root.add(buttons, BorderLayout.SOUTH);

        // Closing from the title bar does nothing, so the dialog ends only through Save or Skip,
        // each of which writes the profile before disposing.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setContentPane(root);
    }

    private void addFormRow(JPanel form, int row, String labelText, Component field) {
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = row;
        // Multi-line rows anchor their label top-left so it lines up with the first line of text
        // rather than the vertical centre.
        labelConstraints.anchor = field instanceof JScrollPane ? GridBagConstraints.NORTHWEST : GridBagConstraints.WEST;
        labelConstraints.insets = new Insets(6, 6, 6, 16);
        JLabel label = new JLabel(labelText);
        label.setForeground(LAFColors.COLOR_LABEL);
        form.add(label, labelConstraints);

        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.gridx = 1;
        fieldConstraints.gridy = row;
        // Column 1 takes all extra width; scroll panes fill both ways, other fields only
        // horizontally.
        fieldConstraints.weightx = 1.0;
        fieldConstraints.fill = field instanceof JScrollPane ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
        fieldConstraints.insets = new Insets(6, 6, 6, 6);
        form.add(field, fieldConstraints);
    }

    private void setFieldSize(JComponent field) {
        field.setPreferredSize(FIELD_SIZE);
    }

    private void styleTextArea(JTextArea area) {
        // Wraps at word boundaries so long footers stay within the visible width instead of
        // scrolling sideways.
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setRows(4);
    }

    private void styleButton(AbstractButton button) {
        button.setBackground(LAFColors.COLOR_BUTTON);
        button.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        button.setPreferredSize(BUTTON_SIZE);
        button.setFocusPainted(false);
    }

    private void loadValues() {
        businessNameField.setText(getSetting("business.name"));
        address1Field.setText(getSetting("business.address1"));
        address2Field.setText(getSetting("business.address2"));
        phoneField.setText(getSetting("business.phone"));
        emailField.setText(getSetting("business.email"));
        taxIdField.setText(getSetting("business.taxid"));
        // setSelectedItem on a non-editable combo ignores values not in its list, so a stored type
        // such as "Cafe" leaves the first item, Retail, selected.
        businessTypeBox.setSelectedItem(getSettingOrDefault("business.type", "Retail"));
        receiptPaperBox.setSelectedItem(getSettingOrDefault("receipt.paper.width", "80mm"));
        // An empty stored footer stays empty here; the default applies only when the key is
        // missing.
        footerArea.setText(getSettingOrDefault("receipt.footer", "Thank you. Visit again."));
    }

    private void saveAndClose() {
        // Blank or whitespace-only names such as "   " are rejected; the dialog stays open with
        // focus back on the name field.
        if (businessNameField.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Enter the business name to continue.", "Bravatra", JOptionPane.WARNING_MESSAGE);
            businessNameField.requestFocusInWindow();
            return;
        }

        // The dialog stays open if saveProfile reports that nothing was written.
        if (saveProfile(true, false, false)) {
            dispose();
        }
    }

    /**
     * Saves the current form with the same flags as Save but without the name check, so an empty
     * profile can be stored and the dialog still closes.
     */
    private void skipSetup() {
        if (saveProfile(true, false, false)) {
            dispose();
        }
    }

    /**
     * Returns false without writing when there is no DataLogicSystem. Otherwise it replaces the
     * whole Business.Profile resource and resets both caches only after the write.
     */
    private boolean saveProfile(boolean uiSetupComplete, boolean locked, boolean receiptTemplateApplied) {
        if (system == null) {
            return false;
        }
        system.setResourceAsProperties("Business.Profile", buildProfile(uiSetupComplete, locked, receiptTemplateApplied));
        BusinessProfile.clearCache(system);
        system.resetResourcesCache();
        return true;
    }

    private Properties buildProfile(boolean uiSetupComplete, boolean locked, boolean receiptTemplateApplied) {
        // Every text value is trimmed before storing, and combo selections go through
        // comboSelection, so a missing selection becomes an empty string.
        return BusinessProfile.toProperties(
                businessNameField.getText().trim(),
                address1Field.getText().trim(),
                address2Field.getText().trim(),
                phoneField.getText().trim(),
                emailField.getText().trim(),
                taxIdField.getText().trim(),
                comboSelection(businessTypeBox),
                comboSelection(receiptPaperBox),
                footerArea.getText().trim(),
                uiSetupComplete,
                locked,
                receiptTemplateApplied);
    }

    private String getSetting(String key) {
        return getSettingOrDefault(key, "");
    }

    private String getSettingOrDefault(String key, String defaultValue) {
        // The profile is fetched again for each key, so loadValues reads it nine times.
        Properties props = system.getResourceAsProperties("Business.Profile");
        String value = props.getProperty(key);
        // Only a missing key falls back to the default; an empty stored value is returned as it
        // is.
        return value == null ? defaultValue : value;
    }

    private String comboSelection(JComboBox<String> box) {
        Object selected = box.getSelectedItem();
        return selected == null ? "" : selected.toString();
    }
}
