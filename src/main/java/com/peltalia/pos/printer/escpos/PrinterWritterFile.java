package com.peltalia.pos.printer.escpos;

import com.peltalia.pos.printer.TicketPrinterException;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a file or device path (e.g. /dev/usb/lp0). Bytes are gathered and appended to the
 * path on each flush; a failure is thrown as a TicketPrinterException, as PrinterWritterWinSpool does.
 */
public class PrinterWritterFile extends PrinterWritter {

    private final String m_sFilePrinter;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public PrinterWritterFile(String sFilePrinter) {
        m_sFilePrinter = sFilePrinter;
    }

    @Override
    protected void internalWrite(byte[] data) {
        buffer.write(data, 0, data.length);
    }

    @Override
    protected void internalFlush() {
        if (buffer.size() == 0) {
            return;
        }
        byte[] data = buffer.toByteArray();
        buffer.reset();
        try (OutputStream out = new FileOutputStream(m_sFilePrinter, true)) {
            out.write(data);
        } catch (IOException e) {
            throw throwUnchecked(new TicketPrinterException("Printer " + m_sFilePrinter + ": " + e.getMessage(), e));
        }
    }

    @Override
    protected void internalClose() {
        internalFlush();
    }
}
