package com.peltalia.pos.config;

import com.peltalia.pos.forms.AppConfig;
import java.awt.Component;

/**
 * One tab of the configuration screen, bound to the settings.
 */
public interface PanelConfig {

    public void loadProperties(AppConfig config);

    public void saveProperties(AppConfig config);

    public boolean hasChanged();

    public Component getConfigComponent();

    public String getTitle();
}
