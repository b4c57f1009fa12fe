package com.peltalia.pos.sales;

/**
 * Raised when a ticket line cannot be taxed (no tax found for it). Unchecked: TaxesLogic throws
 * it from methods that declare nothing, and its callers catch it.
 */
public class TaxesException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TaxesException(Throwable cause) {
        super(cause);
    }
}
