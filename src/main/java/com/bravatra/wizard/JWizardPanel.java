package com.bravatra.wizard;

import javax.swing.JPanel;

/**
 * One page of a wizard. Next and Back go to the following and previous page unless a page
 * overrides next() and back(); update() runs each time the page is shown.
 */
public class JWizardPanel extends JPanel {

    private final JWizardComponents components;
    private String panelTitle;

    public JWizardPanel(JWizardComponents components) {
        this(components, "");
    }

    public JWizardPanel(JWizardComponents components, String title) {
        this.components = components;
        panelTitle = title;
    }

    public String getPanelTitle() {
        return panelTitle;
    }

    public void setPanelTitle(String title) {
        panelTitle = title;
    }

    public void switchPanel(int index) {
        components.setCurrentIndex(index);
    }

    public void setNextButtonEnabled(boolean enabled) {
        components.getNextButton().setEnabled(enabled);
    }

    public void next() {
        switchPanel(components.getCurrentIndex() + 1);
    }

    public void back() {
        switchPanel(components.getCurrentIndex() - 1);
    }

    public void update() {
    }
}
