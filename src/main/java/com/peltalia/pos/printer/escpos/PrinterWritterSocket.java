package com.peltalia.pos.printer.escpos;

import com.peltalia.pos.printer.TicketPrinterException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Writes to a network printer (raw TCP, port 9100 unless given). Bytes are gathered and sent over
 * one connection on each flush; a failure is thrown as a TicketPrinterException.
 */
public class PrinterWritterSocket extends PrinterWritter {

    private final String m_sHost;
    private final int m_iPort;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public PrinterWritterSocket(String host, int port) {
        m_sHost = host;
        m_iPort = port;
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
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(m_sHost, m_iPort), 5000);
            OutputStream out = s.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw throwUnchecked(new TicketPrinterException("Printer " + m_sHost + ":" + m_iPort + ": " + e.getMessage(), e));
        }
    }

    @Override
    protected void internalClose() {
        internalFlush();
    }
}
