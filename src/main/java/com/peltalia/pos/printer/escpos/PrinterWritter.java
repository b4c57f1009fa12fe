package com.peltalia.pos.printer.escpos;

/**
 * Raw byte output to a printer. Subclasses say where the bytes go.
 */
public abstract class PrinterWritter {

    protected abstract void internalWrite(byte[] data);

    protected abstract void internalFlush();

    protected abstract void internalClose();

    public void write(byte[] data) {
        internalWrite(data);
    }

    public void write(String sValue) {
        internalWrite(sValue.getBytes());
    }

    public void flush() {
        internalFlush();
    }

    public void close() {
        internalClose();
    }

    // Rethrows a checked exception, such as a TicketPrinterException, without declaring it.
    @SuppressWarnings("unchecked")
    protected static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
