package com.peltalia.data.loader;

import com.peltalia.pos.forms.AppLocal;

/**
 * Localized texts of the data layer.
 */
public class LocalRes {

    private LocalRes() {
    }

    public static String getIntString(String sKey) {
        return AppLocal.getIntString(sKey);
    }
}
