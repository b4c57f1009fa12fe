package com.peltalia.data.gui;

import com.peltalia.data.loader.IKeyed;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keyed items (taxes, tax categories) that templates and scripts look up by key.
 */
public class ListKeyed<T> {

    private final Map<Object, T> items = new HashMap<>();

    public ListKeyed(List<T> list) {
        for (T item : list) {
            items.put(((IKeyed) item).getKey(), item);
        }
    }

    public T get(Object key) {
        return items.get(key);
    }
}
