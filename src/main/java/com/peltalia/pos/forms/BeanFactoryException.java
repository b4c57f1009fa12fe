package com.peltalia.pos.forms;

/** A bean could not be created or initialised. Unchecked, as the callers use it. */
public class BeanFactoryException extends RuntimeException {

    public BeanFactoryException(String message) {
        super(message);
    }

    public BeanFactoryException(Throwable cause) {
        super(String.valueOf(cause), cause);
    }
}
