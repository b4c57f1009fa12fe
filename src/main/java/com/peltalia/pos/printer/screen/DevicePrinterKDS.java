/*
 * Acts as a printer device for a kitchen display: each receipt is built in memory and stored as
 * database rows. beginReceipt starts a new ticket and line list. The text, image, barcode and font
 * calls draw into that ticket, and estimateLine records a product and units separately. endReceipt
 * writes the serialized ticket into KDSTICKETS under a new random id, then one KDSLINES row per
 * recorded line pointing back at that id, and clears the current ticket. Drawing calls therefore
 * need a preceding beginReceipt and must come before endReceipt or reset.
 */
package com.peltalia.pos.printer.screen;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.PreparedSentence;
import com.peltalia.data.loader.SerializerWriteBasicExt;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.printer.DevicePrinter;
import com.peltalia.pos.printer.ticket.BasicTicketForKDS;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.JComponent;

public class DevicePrinterKDS extends javax.swing.JPanel implements DevicePrinter {

    private String m_sName;
    /**
     * Display id taken from the printer name and written to DISPLAYID of every ticket row.
     */
    private String m_skdsid;
    
    /**
     * Product and units pairs gathered by estimateLine for the current receipt; a new list is
     * created on every beginReceipt.
     */
    private List<EstimateLine> m_aLines;

    private JTicketContainer m_jTicketContainer;

    private BasicTicketForKDS m_ticketcurrent;
    
    private JRootApp m_jrootapp;
   

    /**
     * Creates the kitchen display printer.
     * @param parent
     * @param printername
     */
    public DevicePrinterKDS(Component parent, String printername) {

        initComponents();

        this.m_skdsid = printername;
        m_sName = AppLocal.getIntString("Printer.KDS");
        // The parent must be a JRootApp; its session, active cash index and current user feed the
        // inserts in endReceipt.
        m_jrootapp = (JRootApp) parent;

        m_ticketcurrent = null;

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
    public void setCodepage(int iCodePage) {
        // Do nothing.
    }

    @Override
    public void setTextFont(String typeface, int sizePoints) {
        // Like the other drawing calls, this needs beginReceipt first, because m_ticketcurrent is
        // null otherwise.
        m_ticketcurrent.setTextFont(typeface, sizePoints);
    }

    @Override
    public JComponent getPrinterComponent() {

        return this;
    }

    @Override
    public void reset() {

        // Drops any ticket in progress; m_aLines stays as it is until the next beginReceipt
        // replaces it.
        m_ticketcurrent = null;

        m_jTicketContainer.removeAllTickets();
        m_jTicketContainer.repaint();
    }

    @Override
    public void beginReceipt() {

        m_ticketcurrent =  new BasicTicketForKDS();
        m_aLines = new ArrayList<>();
       
    }

    @Override
    public void printImage(BufferedImage image) {

        m_ticketcurrent.printImage(image);
    }

    @Override
    public void printBarCode(String sType,
            String sPosition,
            String sWidth,
            String sCode) {

        m_ticketcurrent.printBarCode(sType, sPosition, sWidth, sCode);
    }

    @Override
    public void beginLine(int iTextStyle) {

        m_ticketcurrent.beginLine(iTextStyle);
    }

    @Override
    public void printText(int iTextStyle, String sText) {

        m_ticketcurrent.printText(iTextStyle, sText);
    }

    @Override
    public void endLine() {

        m_ticketcurrent.endLine();
    }

    @Override
    public void endReceipt() {

        try {
            // One id links the ticket row to all of its line rows through KDSID.
            String iceticketid = UUID.randomUUID().toString();
            // The types follow the seven columns in order; the ticket object goes in as a
            // serialized value, and STATUS starts at 0.
            Datas[] value1 = new Datas[] {
                Datas.STRING,
                Datas.STRING,
                Datas.STRING,
                Datas.SERIALIZABLE, 
                Datas.TIMESTAMP,
                Datas.STRING,
                Datas.INT
            };
            Object[] object1 = new Object[] {
                iceticketid,
                m_jrootapp.getActiveCashIndex(),
                m_skdsid,
                m_ticketcurrent,
                new java.util.Date(),
                m_jrootapp.getAppUserView().getUser().getId(),
                0 };
            // The index array maps each placeholder to the same position in object1.
            new PreparedSentence(
                    m_jrootapp.getSession(), 
                    "INSERT INTO KDSTICKETS (ID, MONEY, DISPLAYID, CONTENT, DATESENT, USERNAME, STATUS) VALUES (?, ?, ?, ?, ?, ?, ?)", 
                    new SerializerWriteBasicExt(value1, new int[]{0, 1, 2, 3, 4, 5, 6}))
                    .exec(object1);
            
            value1 = new Datas[] {
                Datas.STRING,
                Datas.TIMESTAMP,
                Datas.STRING,
                Datas.STRING,
                Datas.DOUBLE,
            };
            // Each line is a separate insert with its own random id and timestamp; a receipt with
            // no recorded lines writes only the ticket row.
            for (int i = 0; i < m_aLines.size(); i++) {
                object1 = new Object[] {
                    UUID.randomUUID().toString(),
                    new java.util.Date(),
                    iceticketid,
                    m_aLines.get(i).getProduct(),
                    m_aLines.get(i).getUnits(),
                };
                new PreparedSentence(
                        m_jrootapp.getSession(), 
                        "INSERT INTO KDSLINES (ID, DATESENT, KDSID, PRODUCT, UNITS) VALUES (?, ?, ?, ?, ?)", 
                        new SerializerWriteBasicExt(value1, new int[]{
                            0, 
                            1, 
                            2, 
                            3, 
                            4,
                        })).exec(object1);
            }     
            
        } catch (Exception e) {
            // Any failure is shown as a dialog over this panel, and any lines not yet inserted are
            // skipped.
            new MessageInf(e).show(this);
        }
        
        // Cleared even after a failure, so the next receipt must start with beginReceipt.
        m_ticketcurrent = null;
    }

    @Override
    public void openDrawer() {

        // A request to open the drawer only sounds the system beep.
        java.awt.Toolkit.getDefaultToolkit().beep();
    }

    @Override
    public void sendHex(byte[] abData) {
        // no hex operations in virtual printer

    }

    @Override
    public void playBuzzer() {

        java.awt.Toolkit.getDefaultToolkit().beep();
    }

    @Override
    public void estimateLine(String product, double units) {
        // Needs beginReceipt to have created the list first.
        m_aLines.add(new EstimateLine(product, units));
    }
    
    /**
     * One recorded kitchen line, product text and quantity, which endReceipt writes to KDSLINES.
     */
    public class EstimateLine {
        private double units;
        private String product;
        
        private EstimateLine(String product,
                double units) {
            this.product = product;
            this.units = units;
        }

        private String getProduct() {
            return product;
        }

        private double getUnits() {
            return units;
        }
        
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        m_jScrollView = new javax.swing.JScrollPane();

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new java.awt.BorderLayout());

        m_jScrollView.setBackground(LAFColors.COLOR_PANEL);
        add(m_jScrollView, java.awt.BorderLayout.CENTER);
    }

    private javax.swing.JScrollPane m_jScrollView;
}
