/*
 * Keeps an ordered list of wizard pages beside a CardLayout container, and setCurrentIndex is the
 * one step that shows a page, sets the title label, enables the buttons by position and calls the
 * page's update(). Back and Next delegate to the current page's back() and next(), so each page
 * decides where they lead; Finish and Cancel run the stored actions, if any.
 */
package com.bravatra.wizard;

import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The pages of a wizard, shown one at a time, with the Back, Next, Finish and Cancel buttons and
 * a label for the live weight.
 */
public class JWizardComponents {

    private final List<JWizardPanel> panels = new ArrayList<>();
    private final CardLayout cards = new CardLayout();
    private final JPanel wizardPanelsContainer = new JPanel(cards);
    private final JLabel panelTitleLabel = new JLabel();
    private final JLabel panelWeightLabel = new JLabel();
    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    private final JButton finishButton = new JButton("Finish");
    private final JButton cancelButton = new JButton("Cancel");
    /**
     * -1 until the first page is added; the Back and Next listeners call getCurrentPanel, which
     * fails while no page exists.
     */
    private int currentIndex = -1;
    private Action cancelAction;
    private Action finishAction;

    public JWizardComponents() {
        backButton.addActionListener(e -> getCurrentPanel().back());
        nextButton.addActionListener(e -> getCurrentPanel().next());
        finishButton.addActionListener(e -> {
            if (finishAction != null) {
                finishAction.performAction();
            }
        });
        cancelButton.addActionListener(e -> {
            if (cancelAction != null) {
                cancelAction.performAction();
            }
        });
    }

    public void addWizardPanel(int index, JWizardPanel panel) {
        panels.add(index, panel);
        wizardPanelsContainer.add(panel, key(panel));
        // The first add moves from -1 to page 0; later adds re-show the same index, so inserting
        // at 0 while on page 0 shows the new page.
        setCurrentIndex(Math.max(currentIndex, 0));
    }

    private static String key(JWizardPanel panel) {
        // The identity hash names the card, so pages with equal titles or contents still get
        // separate cards.
        return Integer.toHexString(System.identityHashCode(panel));
    }

    public JWizardPanel getCurrentPanel() {
        return panels.get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // index must lie from 0 to panels.size() - 1, or panels.get throws.
        currentIndex = index;
        JWizardPanel panel = getCurrentPanel();
        cards.show(wizardPanelsContainer, key(panel));
        panelTitleLabel.setText(panel.getPanelTitle());
        // With three pages, index 0 enables only Next, index 1 Back and Next, index 2 Back and
        // Finish; a single page enables only Finish.
        backButton.setEnabled(index > 0);
        nextButton.setEnabled(index < panels.size() - 1);
        finishButton.setEnabled(index == panels.size() - 1);
        // update() runs after the buttons are set, so a page can override them there, e.g.
        // disabling Next until its input is complete.
        panel.update();
    }

    public JPanel getWizardPanelsContainer() {
        return wizardPanelsContainer;
    }

    public JLabel getPanelTitleLabel() {
        return panelTitleLabel;
    }

    public JLabel getPanelWeightLabel() {
        return panelWeightLabel;
    }

    public void setPanelWeight(String weight) {
        // Queued onto the Swing event thread, so a background thread may call it directly.
        SwingUtilities.invokeLater(() -> panelWeightLabel.setText(weight));
    }

    public JButton getBackButton() {
        return backButton;
    }

    public JButton getNextButton() {
        return nextButton;
    }

    public JButton getFinishButton() {
        return finishButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    public void setCancelAction(CancelAction action) {
        cancelAction = action;
    }

    public void setFinishAction(FinishAction action) {
        finishAction = action;
    }
}
