package com.peltalia.pos.forms;

/** A bean that is created by class name and initialised with the application. */
public interface BeanFactoryApp {

    void init(AppView app) throws BeanFactoryException;

    Object getBean();
}
