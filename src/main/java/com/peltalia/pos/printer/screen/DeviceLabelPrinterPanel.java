/*
 * Shows label output on screen instead of a label printer. beginLabel starts a new in-memory
 * ticket; setText adds one plain line to it, and setBarcode adds a barcode of the type saved by
 * setBarcodeStyle. endLabel wraps the ticket in a JTicket and appends it to the scrolling
 * container, and reset removes every preview. printLabel, setLabel and setTextStyle leave the
 * preview unchanged.
 */
package com.peltalia.pos.printer.screen;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.printer.DevicePrinter;
import com.peltalia.pos.printer.LabelPrinter;
import com.peltalia.pos.printer.escpos.CodesLabel;
import com.peltalia.pos.printer.ticket.BasicTicket;

import java.io.StringWriter;

import javax.swing.JComponent;

public class DeviceLabelPrinterPanel extends javax.swing.JPanel implements LabelPrinter {

    private String m_sName;

    private JTicketContainer m_jTicketContainer;

    private StringWriter m_sLabelCodes;
    private CodesLabel m_codes;

    private BasicTicket m_ticketcurrent;
    private String m_sTextStyle;
    private String m_sBarcodeStyle;

    public DeviceLabelPrinterPanel() {

        initComponents();

        m_sName = AppLocal.getIntString("LabelPrinter.Screen");
        m_jTicketContainer = new JTicketContainer();

        m_jScrollView.setViewportView(m_jTicketContainer);
    }

    @Override
    public String getPrinterName() {
        return m_sName;
    }

    @Override
    public String getPrinterDescription() {
        return null;
    }

    @Override
    public JComponent getPrinterComponent() {

        return this;
    }

    @Override
    public void reset() {

        m_sLabelCodes = null;

        // Removes every preview and repaints, so the cleared container shows straight away.
        m_jTicketContainer.removeAllTickets();
        m_jTicketContainer.repaint();
    }

    @Override
    public void beginLabel() {

        // Each label gets its own ticket; setText and setBarcode need this call first, because the
        // ticket reference is null outside a label.
        m_ticketcurrent = new BasicTicket();
    }

    @Override
    public void endLabel() {

        // The finished ticket becomes one preview component, and the reference is cleared until
        // the next beginLabel.
        m_jTicketContainer.addTicket(new JTicket(m_ticketcurrent));

        m_ticketcurrent = null;
    }

    @Override
    public void printLabel(int iNumCopies) {
    }

    @Override
    public void setLabel(
            String param1,
            String param2,
            String param3,
            String param4,
            String param5
    ) {
    }

    @Override
    public void setTextStyle(String param1, String param2,
            String param3, String param4,
            String param5, String param6,
            String param7, String param8) {
    }

    @Override
    public void setText(String sLine) {

        // Each text call becomes its own line, in the plain style at the base size.
        m_ticketcurrent.beginLine(DevicePrinter.SIZE_0);
        m_ticketcurrent.printText(DevicePrinter.STYLE_PLAIN, sLine);
        m_ticketcurrent.endLine();
    }

    @Override
    public void setBarcodeStyle(String param1,
            String param2,
            String param3,
            String param4,
            String param5,
            String param6,
            String param7,
            String param8) {

        // Only the barcode type is kept for the on-screen preview.
        this.m_sBarcodeStyle = param3;
    }

    @Override
    public void setBarcode(String sCode) {

        // The type comes from the last setBarcodeStyle call, or is null if there was none; the
        // barcode is drawn with position "bottom" and width "1".
        m_ticketcurrent.printBarCode(m_sBarcodeStyle, "bottom", "1", sCode);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        m_jScrollView = new javax.swing.JScrollPane();

        setLayout(new java.awt.BorderLayout());

        m_jScrollView.setBackground(LAFColors.COLOR_PANEL);
        add(m_jScrollView, java.awt.BorderLayout.CENTER);
    }

    private javax.swing.JScrollPane m_jScrollView;
}
