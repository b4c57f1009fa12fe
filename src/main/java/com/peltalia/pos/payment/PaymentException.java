package com.peltalia.pos.payment;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class PaymentException extends Exception {
    /**
     * Creates a new instance of <code>PaymentException</code> without detail
     * message.
     */
    public PaymentException() {
    }

    /**
     * Constructs an instance of <code>PaymentException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public PaymentException(String msg) {
        super(msg);
    }
}
