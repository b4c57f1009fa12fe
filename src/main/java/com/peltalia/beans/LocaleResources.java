package com.peltalia.beans;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks texts up in the registered resource bundles, the first one that holds the key wins.
 */
public class LocaleResources {

    private final List<ResourceBundle> m_resources = new ArrayList<>();

    public LocaleResources() {
    }

    public void addBundleName(String bundlename) {
        m_resources.add(ResourceBundle.getBundle(bundlename));
    }

    public String getString(String sKey) {
        if (sKey == null) {
            return null;
        }
        for (ResourceBundle r : m_resources) {
            try {
                return r.getString(sKey);
            } catch (MissingResourceException e) {
                // try the next bundle
            }
        }
        // A key without text shows as itself
        return sKey;
    }

    public String getString(String sKey, Object... sValues) {
        return MessageFormat.format(getString(sKey), sValues);
    }
}
