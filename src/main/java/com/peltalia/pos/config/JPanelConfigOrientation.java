/*
 * Swing settings panel that lets the user choose portrait or landscape for the sales screen and
 * stores the choice under the sales.orientation key. loadProperties maps the stored text onto a
 * combo index, falling back to the PDA edition check when the text is absent or unrecognised, and
 * saveProperties writes the index back as text. The combo listener marks the panel dirty, both
 * calls clear that flag, and hasChanged reports it.
 */
package com.peltalia.pos.config;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.ProductEdition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class JPanelConfigOrientation extends JPanel implements PanelConfig {

    /**
     * Index 0 means portrait and index 1 landscape; loadProperties and saveProperties both rely on
     * this order.
     */
    private final JComboBox<String> orientationBox = new JComboBox<>(new String[]{"Portrait", "Landscape"});
    private boolean modified;

    public JPanelConfigOrientation() {
        setLayout(new BorderLayout());
        setBackground(LAFColors.COLOR_PANEL);

        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 12));
        row.setOpaque(false);

        JLabel label = new JLabel("Sales screen orientation");
        label.setForeground(LAFColors.COLOR_LABEL);
        row.add(label);
        row.add(orientationBox);

        // Placing the row in the NORTH of a second BorderLayout keeps it at its preferred height
        // at the top instead of letting it stretch over the panel.
        JPanel isolate = new JPanel(new BorderLayout());
        isolate.setOpaque(false);
        isolate.add(row, BorderLayout.NORTH);
        add(isolate, BorderLayout.NORTH);

        orientationBox.addActionListener(e -> modified = true);
    }

    @Override
    public void loadProperties(AppConfig config) {
        String value = config.getProperty("sales.orientation");
        // Without an explicit setting, PDA editions default to portrait
        boolean portrait = "portrait".equalsIgnoreCase(value)
                || (!"landscape".equalsIgnoreCase(value) && ProductEdition.isPda());
        // Examples: "LANDSCAPE" gives index 1 on any edition; null gives 0 on a PDA edition and 1
        // otherwise; an unknown value such as "wide" behaves like null.
        orientationBox.setSelectedIndex(portrait ? 0 : 1);
        // Cleared after setSelectedIndex because that call fires the action listener, which would
        // otherwise report a change the user never made.
        modified = false;
    }

    @Override
    public void saveProperties(AppConfig config) {
        config.setProperty("sales.orientation",
                orientationBox.getSelectedIndex() == 0 ? "portrait" : "landscape");
        modified = false;
    }

    @Override
    public boolean hasChanged() {
        return modified;
    }

    @Override
    public String getTitle() {
        return "Display";
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }
}
