package com.peltalia.basic;

/**
 * The application's data and processing exception. Unchecked, because callers handle it in some
 * places and let it pass in others.
 */
public class BasicException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BasicException() {
        super();
    }

    public BasicException(String msg) {
        super(msg);
    }

    public BasicException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public BasicException(Throwable cause) {
        super(cause);
    }
}
