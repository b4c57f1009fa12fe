/*
 * Shows labels on screen instead of sending them to a label printer. beginLabel starts a
 * BasicTicket, setText and setBarcode add lines to it, and endLabel wraps the finished ticket in a
 * JTicket inside the scrollable container. reset removes every label shown so far. The setLabel
 * and setTextStyle values are accepted but not applied, and setBarcodeStyle keeps only the barcode
 * type. Calls must run in the order beginLabel, then the set calls, then endLabel, because the set
 * calls work on the ticket that beginLabel creates.
 */
package com.peltalia.pos.printer.screen;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.printer.LabelPrinter;
import com.peltalia.pos.printer.escpos.CodesLabel;
import com.peltalia.pos.printer.ticket.BasicTicket;

import java.io.StringWriter;

import javax.swing.JComponent;

public class DeviceLabelPrinterPanel extends javax.swing.JPanel  implements LabelPrinter {
    
    private String m_sName;
    // Los componentes
    private JTicketContainer m_jTicketContainer;
    private StringWriter m_sLabelCodes;
    private CodesLabel m_codes;
    private BasicTicket m_ticketcurrent;
    private String m_sTextStyle;
    private String m_sBarcodeStyle;
    

    /**
     * Creates new form DeviceLabelPrinterPanel
     */
    public DeviceLabelPrinterPanel() {
        
        initComponents();
        
        // The display name comes from the localized resources, not from a fixed string.
        m_sName = AppLocal.getIntString("LabelPrinter.Screen");
        
        m_jTicketContainer = new JTicketContainer();
        // The container sits inside the scroll pane so that any number of labels can be scrolled
        // through.
        m_jScrollView.setViewportView(m_jTicketContainer);
          
    }

    public String getPrinterName() {
        return m_sName;
    }
    
    public String getPrinterDescription() {
        return null;
    }
    
    public JComponent getPrinterComponent() {
        return this;
    }
    
    public void reset() {
        m_sLabelCodes = null;
        // Removing the tickets is not enough on its own; the repaint makes the emptied view show
        // at once.
        m_jTicketContainer.removeAllTickets();
        m_jTicketContainer.repaint();
    }
    
    public void beginLabel() {
        // Every later setText, setBarcode and endLabel call works on this ticket, so this must run
        // first or they hit a null reference.
        m_ticketcurrent = new BasicTicket();
    }
    
    public void endLabel() {
        m_jTicketContainer.addTicket(new JTicket(m_ticketcurrent));
        // After this, m_ticketcurrent is null until the next beginLabel.
        m_ticketcurrent = null;
    }
    
    public void printLabel(int copies) {

    }
            
    /**
     * Width, height, gap, columns and direction have no effect on the screen view.
     */
    public void setLabel(String width, String height, String gap, String cols, String direction) {        
    }   

    public void setTextStyle(String x, String y, String font, String rotation, String width, String height, String blocksize, String align) {
    }
    
    public void setText(String text) {
        // Each setText call becomes its own line at text size 0 and style 0, so three calls show
        // as three lines.
        m_ticketcurrent.beginLine(0);
        m_ticketcurrent.printText(0, text);
        m_ticketcurrent.endLine();
    }
            
    public void setBarcodeStyle(String x, String y, String type, String height, String readable, String rotation, String narrow, String wide) {
        
        // Of all the style values, only the barcode type is kept; position, height, rotation and
        // bar widths are ignored.
        m_sBarcodeStyle = type;
    }       
    
    public void setBarcode(String barcode) {
        // Uses the type from the last setBarcodeStyle call, which is null if that was never
        // called, and always places the human-readable text at the bottom.
        m_ticketcurrent.printBarCode(m_sBarcodeStyle, "bottom", barcode);
    }

    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        m_jScrollView = new javax.swing.JScrollPane();

        setLayout(new java.awt.BorderLayout());

        add(m_jScrollView, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane m_jScrollView;
    // End of variables declaration//GEN-END:variables

}
