/*
 * Keeps String keys lower-cased with Locale.ROOT, so put, get and both getProperty forms reach the
 * same entry whatever the case of the key; keys of other types are stored unchanged.
 */
package com.peltalia.pos.reports;

import java.util.Locale;
import java.util.Properties;

/**
 * Properties whose keys match in any letter case ("Place", "place" and "PLACE" are one key).
 */
public class CaselessProperties extends Properties {

    private static final long serialVersionUID = 1L;

    private static Object fold(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : key;
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        return super.put(fold(key), value);
    }

    @Override
    public Object get(Object key) {
        return super.get(fold(key));
    }

    @Override
    public String getProperty(String key) {
        // The lookup goes through the folding get, and a non-String value is reported as null, so
        // the defaulting form falls back for it too.
        Object v = get(key);
        return v instanceof String ? (String) v : null;
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String v = getProperty(key);
        return v == null ? defaultValue : v;
    }
}
