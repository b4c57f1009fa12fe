package com.peltalia.pos.forms;

/** Bean factory that builds its bean once and keeps it. */
public abstract class BeanFactoryCache implements BeanFactoryApp {

    private Object bean;

    public abstract Object constructBean(AppView app) throws BeanFactoryException;

    @Override
    public void init(AppView app) throws BeanFactoryException {
        bean = constructBean(app);
    }

    @Override
    public Object getBean() {
        return bean;
    }
}
