package com.peltalia.pos.printer;

/**
 * A printer template could not be printed.
 */
public class TicketPrinterException extends Exception {

    private static final long serialVersionUID = 1L;

    public TicketPrinterException(String msg) {
        super(msg);
    }

    public TicketPrinterException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
