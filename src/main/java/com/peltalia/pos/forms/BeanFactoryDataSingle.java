package com.peltalia.pos.forms;

import com.peltalia.data.loader.Session;

/** Base of the data-logic beans that need only the database session. */
public abstract class BeanFactoryDataSingle implements BeanFactoryApp {

    public abstract void init(Session s);

    @Override
    public void init(AppView app) throws BeanFactoryException {
        init(app.getSession());
    }

    @Override
    public Object getBean() {
        return this;
    }
}
