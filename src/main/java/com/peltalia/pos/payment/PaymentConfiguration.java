/*
 * Contract for a settings panel that loads its values from, and saves them to, the application
 * configuration.
 */
package com.peltalia.pos.payment;

import com.peltalia.pos.forms.AppConfig;

import javax.swing.JPanel;

public interface PaymentConfiguration {    
    public JPanel getComponent();
    public void loadProperties(AppConfig config);
    public void saveProperties(AppConfig config);
}
