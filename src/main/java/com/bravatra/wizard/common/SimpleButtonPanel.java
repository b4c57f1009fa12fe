/*
 * Lays out a wizard's bottom bar in one row: a status label followed by the back, next, finish and
 * cancel buttons taken from the components.
 */
package com.bravatra.wizard.common;

import com.bravatra.wizard.JWizardComponents;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SimpleButtonPanel extends JPanel {

  JLabel statusLabel = new JLabel();

  public SimpleButtonPanel(JWizardComponents components) {
    setLayout(new GridBagLayout());
    // The label's weight of 0.7 against 0.1 per button gives it most of the spare width: with 110
    // extra pixels it gets 70 and each button gets 10.
    add(statusLabel,
      new GridBagConstraints(0, 0, 1, 1, 0.7, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
    add(components.getBackButton(),
      new GridBagConstraints(1, 0, 1, 1, .10, .00, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
    add(components.getNextButton(),
      new GridBagConstraints(2, 0, 1, 1, .10, .00, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
    add(components.getFinishButton(),
      new GridBagConstraints(3, 0, 1, 1, .10, .00, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
    // Only the cancel button gets a 3-pixel left inset and a 2-pixel right inset.
    add(components.getCancelButton(),
      new GridBagConstraints(4, 0, 1, 1, .10, .00, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 2, 2), 0, 0));
  }

}
