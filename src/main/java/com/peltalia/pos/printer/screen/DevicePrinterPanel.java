/*
 * Acts as an on-screen printer: a receipt is built into a BasicTicket between beginReceipt and
 * endReceipt, and endReceipt wraps it in a JTicket added to the scrolling JTicketContainer. The
 * font and printing calls forward to the current ticket, so beginReceipt must come before them.
 * The drawer and buzzer only sound the system beep, and code pages and raw bytes are ignored.
 */
package com.peltalia.pos.printer.screen;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.printer.DevicePrinter;
import com.peltalia.pos.printer.ticket.BasicTicket;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The screen printer: each receipt is shown as a ticket in a scrolling container. The first child
 * is the JScrollPane whose view is the JTicketContainer (the kitchen display panels rely on it).
 */
public class DevicePrinterPanel extends JPanel implements DevicePrinter {

    private final JTicketContainer m_jTicketContainer;
    /**
     * The receipt being built; null before the first beginReceipt, after endReceipt and after
     * reset.
     */
    private BasicTicket m_ticketcurrent;

    public DevicePrinterPanel() {
        setLayout(new BorderLayout());
        m_jTicketContainer = new JTicketContainer();
        add(new JScrollPane(m_jTicketContainer), BorderLayout.CENTER);
    }

    @Override
    public String getPrinterName() {
        return AppLocal.getIntString("Printer.Screen");
    }
    @Override
    public String getPrinterDescription() {
        return null;
    }
    @Override
    public JComponent getPrinterComponent() {
        // The panel itself is the component a window embeds.
        return this;
    }

    @Override
    public void reset() {
        // Drops any receipt in progress as well as every ticket already shown.
        m_ticketcurrent = null;
        m_jTicketContainer.removeAllTickets();
    }

    @Override
    public void setCodepage(int iCodePage) {
    }
    @Override
    public void setTextFont(String typeface, int sizePoints) {
        // Applies to lines ended after this call, as BasicTicket stores the font with each line.
        m_ticketcurrent.setTextFont(typeface, sizePoints);
    }

    @Override
    public void beginReceipt() {
        m_ticketcurrent = new BasicTicket();
    }
    @Override
    public void printImage(BufferedImage image) {
        m_ticketcurrent.printImage(image);
    }
    @Override
    public void printBarCode(String type, String position, String width, String code) {
        m_ticketcurrent.printBarCode(type, position, width, code);
    }
    @Override
    public void beginLine(int iTextSize) {
        m_ticketcurrent.beginLine(iTextSize);
    }
    @Override
    public void printText(int iStyle, String sText) {
        m_ticketcurrent.printText(iStyle, sText);
    }
    @Override
    public void endLine() {
        m_ticketcurrent.endLine();
    }
    @Override
    public void endReceipt() {
        // The finished ticket is sized from its content when wrapped; clearing the reference means
        // the next receipt needs beginReceipt again.
        m_jTicketContainer.addTicket(new JTicket(m_ticketcurrent));
        m_ticketcurrent = null;
    }

    @Override
    public void openDrawer() {
        // The screen has no drawer, so only the system beep sounds.
        Toolkit.getDefaultToolkit().beep();
    }
    @Override
    public void sendHex(byte[] abData) {
    }
    @Override
    public void playBuzzer() {
        Toolkit.getDefaultToolkit().beep();
    }
    @Override
    public void estimateLine(String product, double units) {
    }
}
