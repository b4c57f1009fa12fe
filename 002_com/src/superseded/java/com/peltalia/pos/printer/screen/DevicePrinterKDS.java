/*
 * Stands in the place of a receipt printer for a kitchen display: it stores each receipt in the
 * database instead of printing it. beginReceipt creates a BasicTicketForKDS and an empty line
 * list. The line, text, image and barcode calls pass straight through to that ticket, while
 * estimateLine collects product and quantity pairs. endReceipt writes one KDSTICKETS row holding
 * the serialized ticket, then one KDSLINES row per collected pair, all tied together by a fresh
 * UUID. The drawer and buzzer calls only sound the system beep.
 */
package com.peltalia.pos.printer.screen;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.PreparedSentence;
import com.peltalia.data.loader.SerializerWriteBasicExt;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.printer.DevicePrinter;
import com.peltalia.pos.printer.ticket.BasicTicketForKDS;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.swing.JComponent;

public class DevicePrinterKDS extends javax.swing.JPanel  implements DevicePrinter {
    
    private String m_sName;
    /**
     * Written to the DISPLAYID column of every ticket row this panel stores.
     */
    private String m_skdsid;
    // Los componentes
    private List<EstimateLine> m_aLines;
    private JTicketContainer m_jTicketContainer;
    private BasicTicketForKDS m_ticketcurrent;
    private JRootApp m_jrootapp;

    
    /** Creates new form DevicePrinterKDS */
    public DevicePrinterKDS(Component jrootapp, String KDSID) {
        
        initComponents();
        
        m_skdsid =KDSID;
        m_sName = AppLocal.getIntString("Printer.KDS");
        // The component must really be a JRootApp, or this cast throws ClassCastException; it
        // supplies the database session, the active cash index and the current user.
        m_jrootapp = (JRootApp) jrootapp;
        
        m_ticketcurrent = null;
        m_jTicketContainer = new JTicketContainer();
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
        m_ticketcurrent = null;
        m_jTicketContainer.removeAllTickets();
        m_jTicketContainer.repaint();
    }    
    
    public void beginReceipt() {
        // Must run before any other receipt call: the pass-through methods, estimateLine and
        // endReceipt all use the objects created here.
        m_ticketcurrent = new BasicTicketForKDS();
        m_aLines = new ArrayList<>();
    }
  
    public void printImage(BufferedImage image){
        m_ticketcurrent.printImage(image);
    }
    
    public void printBarCode(String type, String position, String code){
        m_ticketcurrent.printBarCode(type, position, code);
    }
    
    public void beginLine(int iTextSize) {
        m_ticketcurrent.beginLine(iTextSize);
    }
    
    public void printText(int iStyle, String sText) {
        m_ticketcurrent.printText(iStyle, sText);
    }
    
    public void endLine() {
        m_ticketcurrent.endLine();
    }    
    
    public void endReceipt() {
        
        // If the ticket insert fails, no line rows are written; if a line insert fails, this
        // method does not remove the rows already written.
        try{
        
             // Necesito una clave unica e irrepetible porque se utilizará
               // para tener el ticket en el line y todos los sus line desglosados.
               String m_sticketid = UUID.randomUUID().toString();



                // Values follow the column order of the INSERT; the ticket object is stored as a
                // serialized blob, and the final 0 is the starting STATUS.
                Object[] values = new Object[] {
                    m_sticketid, 
                    m_jrootapp.getActiveCashIndex(), 
                    m_skdsid, 
                    m_ticketcurrent,
                    new Date(), 
                    m_jrootapp.getAppUserView().getUser().getId(), 
                    0};
                Datas[] datas = new Datas[] {
                    Datas.STRING, 
                    Datas.STRING, 
                    Datas.STRING, 
                    Datas.SERIALIZABLE, 
                    Datas.TIMESTAMP, 
                    Datas.STRING, 
                    Datas.INT};

                    // The index array maps each placeholder in turn to values 0 to 6.
                    new PreparedSentence(m_jrootapp.getSession()
                    ,"INSERT INTO KDSTICKETS (ID, MONEY, DISPLAYID, CONTENT, DATESENT, USERNAME, STATUS) VALUES (?, ?, ?, ?, ?, ?, ?)"
                    , new SerializerWriteBasicExt(datas, new int[]{0, 1, 2, 3, 4, 5, 6})).exec(values);

                    Datas[] linedatas = new Datas[] {
                        Datas.STRING, 
                        Datas.TIMESTAMP, 
                        Datas.STRING,
                        Datas.STRING,
                        Datas.DOUBLE};       
                    // One KDSLINES row per estimateLine call; two calls give two rows with the
                    // same KDSID. Note that KDSID holds this receipt's UUID, not the display id.
                    for (int i = 0 ; i < m_aLines.size(); i++) {
                        
                        // Each line row gets its own UUID as its ID; the print time is taken
                        // separately for every row.
                        Object[] linevalues = new Object[] {
                                UUID.randomUUID().toString(), 
                                new Date(), //Fecha de impresion
                                m_sticketid, //ID de ticket
                                m_aLines.get(i).getProductName(), //Nombre de producto
                                m_aLines.get(i).getUnits()}; //Cantidad del producto


                        new PreparedSentence(m_jrootapp.getSession()
                        , "INSERT INTO KDSLINES (ID, DATESENT, KDSID, PRODUCT, UNITS) VALUES (?, ?, ?, ?, ?)"
                         , new SerializerWriteBasicExt(linedatas, new int[]{0, 1, 2, 3, 4})).exec(linevalues);
                    }
                    

            
        } catch (Exception eData) {
             // Any failure is shown as a dialog over this panel instead of being passed to the
             // caller.
             new MessageInf(eData).show(this);
        }
               
        // Cleared even when saving failed, so the next receipt must start with beginReceipt.
        m_ticketcurrent = null;        
        
    }
    
    public void openDrawer() {
        // There is no cash drawer, so opening one only sounds the system beep.
        Toolkit.getDefaultToolkit().beep();      
    }
    
    public void sendHex(byte[] hexarr){       
        
    }
   
    
    public void playBuzzer() {
        Toolkit.getDefaultToolkit().beep();  
    }
    
    public void estimateLine(String product,double units){
      
        // The list is null until the first beginReceipt, so calling this earlier throws
        // NullPointerException.
        m_aLines.add(new EstimateLine(product,units));
       
    }
    
    /**
     * Holds one product name and its quantity. Its private members can still be read by
     * endReceipt, because it is an inner class.
     */
    public class EstimateLine{
        
        private double multiply;
        private String productname;
        
        
        private EstimateLine(String name,double multiply){
            productname=name;
            this.multiply=multiply;
        }
        
        private String getProductName(){
            return productname;
        }
        
        
        private double getUnits(){
            return multiply;
        }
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
