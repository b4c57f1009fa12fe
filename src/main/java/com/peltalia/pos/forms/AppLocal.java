/*
 * Static holder for application identity constants and localized message lookup. A single
 * LocaleResources is registered once with the base bundle pos_messages, and both getIntString
 * overloads delegate to it, the second passing replacement arguments.
 */
package com.peltalia.pos.forms;

import com.peltalia.beans.LocaleResources;

public class AppLocal {

    public static final String APP_NAME = ProductEdition.applicationName();
    public static final String APP_ID = ProductEdition.applicationId();
    public static final String APP_VERSION = "4.5";
    public static final String APP_UPDATE = "4";

    private static final LocaleResources m_map = new LocaleResources();

    static {
        m_map.addBundleName("pos_messages"); // Base
    }

    /**
     * The private constructor keeps this class from being instantiated, so it is reached only
     * through its static members.
     */
    private AppLocal() {
    }

    public static String getIntString(String key) {
        return m_map.getString(key);
    }

    public static String getIntString(String key, Object... replace) {
        return m_map.getString(key, replace);
    }
}
