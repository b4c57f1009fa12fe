/*
 * Builds the wizard window around one JWizardComponents: its title and weight labels go on top,
 * the page container in the centre, and a SimpleButtonPanel made from the same components below.
 */
package com.bravatra.wizard;

import com.bravatra.wizard.common.SimpleButtonPanel;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A window holding a wizard: page title and live weight on top, the page, and the buttons below.
 * Closing the window cancels the wizard.
 */
public class JWizardFrame extends JFrame {

    private final JWizardComponents wizardComponents = new JWizardComponents();

    public JWizardFrame() {
        // Closing does nothing by itself; the listener below presses Cancel, so the cancel action
        // alone decides whether the window goes away.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        JPanel top = new JPanel(new BorderLayout());
        top.add(wizardComponents.getPanelTitleLabel(), BorderLayout.WEST);
        top.add(wizardComponents.getPanelWeightLabel(), BorderLayout.EAST);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(wizardComponents.getWizardPanelsContainer(), BorderLayout.CENTER);
        getContentPane().add(new SimpleButtonPanel(wizardComponents), BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                wizardComponents.getCancelButton().doClick();
            }
        });
    }

    public JWizardComponents getWizardComponents() {
        return wizardComponents;
    }
}
