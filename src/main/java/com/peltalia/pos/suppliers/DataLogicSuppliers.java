package com.peltalia.pos.suppliers;

import com.peltalia.data.loader.Session;
import com.peltalia.pos.forms.BeanFactoryDataSingle;

/**
 * The suppliers data bean ("com.peltalia.pos.suppliers.DataLogicSuppliers"); the stock screen
 * fetches it, and the supplier rows themselves are read through DataLogicSales.loadSupplierExt.
 */
public class DataLogicSuppliers extends BeanFactoryDataSingle {

    private Session s;

    public DataLogicSuppliers() {
    }

    @Override
    public void init(Session s) {
        this.s = s;
    }
}
