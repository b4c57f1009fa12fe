/*
 * Swing panel for a customer-facing second screen that shows a weight reading in a title bar,
 * rotating images from a resource list and, on demand, a ticket preview. The ticket column
 * (jPanel2) is detached in the constructor; changeTicket re-attaches it and clearTicket detaches
 * it again, with blIsImage recording which state the container is in. A preview is built by
 * evaluating a velocity template with the ticket bound as "ticket" and passing the resulting text
 * to a TicketParser that draws into printer "1" of a fresh DeviceTicket.
 */
package com.peltalia.pos.printer.screen;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.printer.DeviceTicket;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Panel for showing weight or images on second display
 *
 */
public class JSecondDisplayPanel extends JPanel {

    DataLogicSystem m_dlSystem;
    /**
     * One-based position of the image currently shown; 0 means none has been shown yet.
     */
    Integer iLastImage = 0;
    BufferedImage imgicon;
    /**
     * Image resource names, one per line of the "Display.Second.Images" resource.
     */
    String[] images;
    DeviceTicket m_TP;
    TicketParser m_TTP;
    /**
     * True while jPanel2 is detached, so changeTicket adds it only once.
     */
    Boolean blIsImage = true;

    /**
     * Creates new form JSecondDisplayPanel
     * @param m_dlSystem
     * @param showTitle - whether the title panel is visible
     */
    public JSecondDisplayPanel(DataLogicSystem m_dlSystem, boolean showTitle) {

        this.m_dlSystem = m_dlSystem;
        // Components must exist before the remove and setVisible calls below.
        initComponents();

        // the ticket panel is only added when a ticket is shown
        m_jPanelContainer.remove(jPanel2);

        m_jPanelTitle.setVisible(showTitle);

        // load images given in resource 
        images = m_dlSystem.getResourceAsText("Display.Second.Images").split("\\r?\\n");
        // String.split returns a one-element array for empty text, so this branch also runs when
        // the resource is blank and looks up an empty name.
        if (images.length > 0) {
            // there are rotating images, so show first one.
            showNextImage();
        }
    }

    public void showWeight(String s) {
        // Replaces the title label text, which starts as "0.000".
        m_jLblTitle.setText(s);
    }

    public void showImage(String resourcename) {

        try {
            // show selected image 
            imgicon = m_dlSystem.getResourceAsImage(resourcename);

            // A missing resource yields null here, and the bundled logo is shown instead.
            if (imgicon == null) {
                jImage.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/logo.png")));
            } else {
                jImage.setIcon(new ImageIcon(imgicon));
            }

        } catch (Exception e) {
            // On failure the label keeps its previous icon.
            System.err.println(e.getMessage());
        }

    }

    public void showImage(BufferedImage si) {

        try {
            // Same logo fallback as the resource-name overload.
            if (si == null) {
                jImage.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/logo.png")));
            } else {
                jImage.setIcon(new ImageIcon(si));
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        
    }

    public void showNextImage() {


        // show next image
        try {
            if (images != null && images.length > 0) {
                // Cycles with wrap-around: with 3 images, iLastImage goes 0→1, 1→2, 2→3, then 3→1,
                // so the array index (iLastImage - 1) runs 0, 1, 2, 0.
                if (iLastImage < images.length) {
                    iLastImage++;
                } else {
                    iLastImage = 1;
                }
                // Removes any line-break characters left in the name before the lookup.
                imgicon = m_dlSystem.getResourceAsImage(images[iLastImage - 1].replace("\n", "").replace("\r", ""));
                if (imgicon == null) {
                    jImage.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/logo.png")));
                } else {
                    jImage.setIcon(new ImageIcon(imgicon));
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

    }
    
    public void clearTicket(){
        m_jPanelContainer.remove(jPanel2);
        blIsImage = true;
        // Repaint and revalidate so the GridLayout hands the freed width back to the image column.
        this.repaint();
        this.revalidate();
    }
    
    public void changeTicket(TicketInfo ticket) {

        String ticketPreview = m_dlSystem.getResourceAsXML("Display.Second.TicketPreview");
        // With a null ticket or a blank template, the layout is left unchanged and only repainted.
        if (ticket != null && ticketPreview.trim().length() > 0) {

            if (blIsImage){
                // Both columns now share the width equally under the container's one-row
                // GridLayout.
                m_jPanelContainer.add(jPanel2);
                blIsImage = false;
            }
            
            // Build a ticket object with the lines configuration saved for the second screen...
            m_TP = new DeviceTicket();
            m_TTP = new TicketParser(m_TP, m_dlSystem, false);

            // Reset any old lines...
            m_TP.getDevicePrinter("1").reset();

            // Change the container in which this panel is shown
            m_jPanelTicket.removeAll();
            // Printer "1" supplies the component that the parsed lines are drawn into.
            m_jPanelTicket.add(m_TP.getDevicePrinter("1").getPrinterComponent(), BorderLayout.CENTER);
            m_jPanelTicket.repaint();

            // Parse the ticket
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("ticket", ticket);
                // The template output text is what the parser prints; errors from either step are
                // reported in a message dialog.
                m_TTP.printTicket(script.eval(ticketPreview).toString());
            } catch (ScriptException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException eTP) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), eTP).show(this);
            }

        }
        this.repaint();
        this.revalidate();

    }    

    public boolean initApp(DataLogicSystem dlSystem) {

        // Lays out left-to-right or right-to-left according to the default locale; the method
        // always returns true.
        applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));

        return true;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        m_jPanelContainer = new JPanel();
        jPanel1 = new JPanel();
        jImage = new JLabel();
        jPanel2 = new JPanel();
        m_jPanelTicket = new JPanel();
        m_jPanelTitle = new JPanel();
        m_jLblTitle = new JLabel();
        poweredby = new JLabel();
        jLabel2 = new JLabel();

        setPreferredSize(new Dimension(1024, 768));
        setLayout(new BorderLayout());

        m_jPanelContainer.setBackground(new Color(51, 51, 51));
        // One row with as many columns as children, so the image column takes the full width when
        // alone.
        m_jPanelContainer.setLayout(new GridLayout(1, 0));

        jPanel1.setOpaque(false);
        jPanel1.setLayout(new GridBagLayout());
        jPanel1.add(jImage, new GridBagConstraints());

        m_jPanelContainer.add(jPanel1);

        jPanel2.setOpaque(false);
        jPanel2.setLayout(new BorderLayout());

        m_jPanelTicket.setOpaque(false);
        jPanel2.add(m_jPanelTicket, BorderLayout.CENTER);

        m_jPanelContainer.add(jPanel2);

        add(m_jPanelContainer, BorderLayout.CENTER);

        m_jPanelTitle.setBackground(new Color(51, 51, 51));
        // A one-pixel bottom line separates the title bar from the content.
        m_jPanelTitle.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getDefaults().getColor("Button.darkShadow")));
        m_jPanelTitle.setLayout(new BorderLayout());

        m_jLblTitle.setFont(new Font("Tahoma", 1, 50));
        m_jLblTitle.setForeground(new Color(255, 0, 0));
        m_jLblTitle.setHorizontalAlignment(SwingConstants.CENTER);
        // Initial weight text until showWeight is called.
        m_jLblTitle.setText("0.000");
        m_jPanelTitle.add(m_jLblTitle, BorderLayout.CENTER);

        poweredby.setHorizontalAlignment(SwingConstants.TRAILING);
        poweredby.setAlignmentY(0.0F);
        poweredby.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        poweredby.setIconTextGap(0);
        // The fixed widths of both side labels keep the weight label centred.
        poweredby.setPreferredSize(new Dimension(140, 34));
        m_jPanelTitle.add(poweredby, BorderLayout.LINE_END);

        jLabel2.setPreferredSize(new Dimension(140, 34));
        m_jPanelTitle.add(jLabel2, BorderLayout.LINE_START);

        add(m_jPanelTitle, BorderLayout.NORTH);
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jImage;
    private JLabel jLabel2;
    private JPanel jPanel1;
    /**
     * The ticket column that is added and removed at run time.
     */
    private JPanel jPanel2;
    private JLabel m_jLblTitle;
    private JPanel m_jPanelContainer;
    private JPanel m_jPanelTicket;
    private JPanel m_jPanelTitle;
    private JLabel poweredby;
    // End of variables declaration//GEN-END:variables
}
