/*
 * Base for wizard cancel handlers, keeping the wizard components for subclasses.
 */
package com.bravatra.wizard;

public abstract class CancelAction implements Action {

  JWizardComponents components;

  public CancelAction(JWizardComponents components) {
    this.components = components;
  }
}
