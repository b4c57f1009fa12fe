/*
 * Holds the short customer form: an id fixed at construction, plus a search key and a name.
 */
package com.peltalia.pos.customers;

import java.io.Serializable;

/**
 * A customer as the finder lists it: id, search key and name.
 */
public class CustomerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Protected so CustomerInfoExt can change the id through its own setId.
     */
    protected String id;
    protected String searchkey;
    protected String name;

    public CustomerInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getSearchkey() {
        return searchkey;
    }

    public void setSearchkey(String searchkey) {
        this.searchkey = searchkey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Lists and combos show the name; a customer with no name yields null here.
        return name;
    }
}
