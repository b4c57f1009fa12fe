package com.peltalia.pos.suppliers;

import java.io.Serializable;

/**
 * A supplier (SUPPLIERS row) referred to by its id; tickets keep it serialized.
 */
public class SupplierInfoExt implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public SupplierInfoExt(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Suppliers are known on screen by their id. */
    public String getName() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
