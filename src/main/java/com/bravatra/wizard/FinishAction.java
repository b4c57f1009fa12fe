/*
 * Base for wizard finish handlers, keeping the wizard components for subclasses.
 */
package com.bravatra.wizard;

public abstract class FinishAction implements Action {

  JWizardComponents components;

  public FinishAction(JWizardComponents components) {
    this.components = components;
  }
}
