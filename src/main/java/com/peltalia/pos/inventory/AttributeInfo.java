package com.peltalia.pos.inventory;

import com.peltalia.data.loader.IKeyed;

/**
 * An attribute value as a report filter choice: its id and the text shown.
 */
public class AttributeInfo implements IKeyed {

    private final String id;
    private final String name;

    public AttributeInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public Object getKey() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
