/*
 * Modal dialog that previews a ticket. It runs a Velocity template resource against the ticket and
 * prints the result into an in-memory ticket device, whose printer component fills the center
 * panel. The static getOrderHistory factory is the only way to build it: it finds an owner window
 * and sets the template resource, then init builds the components, renders the preview and fills
 * the customer label. The Print button renders the same template again to the application's own
 * ticket device, and OK disposes the dialog. With a null ticket the dialog opens empty and Print
 * does nothing.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.config.BusinessProfile;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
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
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JFrame;

public class JOrderHistory extends javax.swing.JDialog {

    private TicketInfo m_ticket;

    private DeviceTicket m_TP;
    private TicketParser m_TTP;
    /**
     * The field is static, so every instance shares one resource name, and each setResource call
     * replaces it for all of them.
     */
    private static String m_sResource = "Printer.TicketPreview";

    private DataLogicSystem m_dlSystem;
    private AppView m_App;
    /**
     * Parser aimed at the application's configured ticket device, used only by the Print button.
     * The preview uses m_TTP instead.
     */
    private TicketParser m_TTP2;

    /** Creates new form JOrderHistory */
    private JOrderHistory(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
    }

    /** Creates new form JOrderHistory */
    private JOrderHistory(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
    }

    /**
     * setResource must run before init, because init renders the preview with whatever resource
     * name is current. The constructors never build the components, so creating the dialog through
     * this method is what makes it usable.
     */
    public static JOrderHistory getOrderHistory(java.awt.Component parent, AppView m_App, DataLogicSystem dlSystem, TicketInfo ticket, String resource) {
        JOrderHistory sfd;
        Window window = getWindow(parent);

        // JDialog and JFrame count as Dialog and Frame here, so a Swing parent inside either
        // becomes the owner.
        if(window instanceof Frame)                      
            sfd = new JOrderHistory((Frame) window, true);
        else                 
            sfd = new JOrderHistory((Dialog) window, true);

        sfd.setResource(resource);
        sfd.init(m_App, dlSystem, ticket);
        sfd.applyComponentOrientation(parent.getComponentOrientation());
        return sfd;
    }

    /**
     * Get selected ticket
     */
    public TicketInfo getSelectedTicket() {
        // Returns the ticket passed to the factory, unchanged, or null if none was given.
        return m_ticket;
    }

    /**
     * Set resource
     */
    public void setResource(String resource) {
        m_sResource = resource;
    }

    private void init(AppView m_App, DataLogicSystem dlSystem, TicketInfo ticket) {

        this.m_App = m_App;
        m_dlSystem = dlSystem;        
        m_ticket = ticket;

        // The components must exist before the ticket panel and customer label are used below.
        // Centering comes after, so it uses the final size.
        initComponents();
        setLocationRelativeTo(this.getParent());

        if(ticket != null) {

            m_TP = new DeviceTicket();
            // The two parsers share the system data logic but write to different devices: this one
            // to the application's device, and m_TTP to the preview device created just above.
            m_TTP2 = new TicketParser(m_App.getDeviceTicket(), dlSystem, false);
            m_TTP = new TicketParser(m_TP, dlSystem, false);
            m_TP.getDevicePrinter("1").reset(); // borramos el buffer                

            m_jPanelTicket.removeAll();
            // The preview is printer "1" of the new device. After the reset, its component becomes
            // the center of the ticket panel.
            m_jPanelTicket.add(m_TP.getDevicePrinter("1").getPrinterComponent(), BorderLayout.CENTER);
            m_jPanelTicket.repaint();

            try {                

                // recuperamos el recurso y lo parseamos.
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("ticket", ticket);
                // The template sees the current business profile as business and the ticket as
                // ticket, and its text output goes to the preview parser. If either step fails, a
                // message is shown and the dialog stays open.
                m_TTP.printTicket(script.eval(dlSystem.getResourceAsXML(m_sResource)).toString());   

            } catch (ScriptException e) {
                String sMessage = AppLocal.getIntString("message.cannotprintticket");
                new MessageInf(-33554432, sMessage, e).show(this);
            } catch (TicketPrinterException e) {
                String sMessage = AppLocal.getIntString("message.cannotprintticket");
                new MessageInf(-33554432, sMessage, e).show(this);
            }

            jLblCustomer.setBackground(Color.white);

            if(ticket.getCustomer() != null) {

                // The customer block is HTML with one line each for the name and search key, then
                // the address and second address only when present. For example, a customer with
                // no addresses shows two lines.
                String name = "<html>" + ticket.getCustomer().getName() + "<br>" + ticket.getCustomer().getSearchkey();

                if(ticket.getCustomer().getAddress() != null)
                    name += "<br>" + ticket.getCustomer().getAddress();
                if(ticket.getCustomer().getAddress2() != null)
                    name += "<br>" + ticket.getCustomer().getAddress2();

                jLblCustomer.setText(name);  
            }
        } 
    }

    private static Window getWindow(Component parent) {

        // If no window is found anywhere up the chain, a new, not yet visible JFrame becomes the
        // owner, so the dialog still has a parent.
        if (parent == null) {
            return new JFrame();
        } else if (parent instanceof Frame || parent instanceof Dialog) {
            return (Window) parent;
        } else {
            // Walks up the containment tree. For a button in a panel in a JFrame, the calls go
            // button, then panel, then frame.
            return getWindow(parent.getParent());
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        m_jOptions = new javax.swing.JPanel();
        jLblCustomer = new javax.swing.JLabel();
        m_jPanelTicket = new javax.swing.JPanel();
        jPanel8 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jcmdCancel1 = new javax.swing.JButton();
        jcmdCancel = new javax.swing.JButton();

        // Closing from the title bar disposes the dialog, the same as the OK button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(AppLocal.getIntString("label.ticketid"));

        setBackground(LAFColors.COLOR_PANEL);

        jPanel3.setBackground(LAFColors.COLOR_PANEL);
        jPanel3.setLayout(new java.awt.BorderLayout());

        jPanel4.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel4.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel4.setLayout(new java.awt.BorderLayout());

        m_jOptions.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        m_jOptions.setLayout(new java.awt.BorderLayout());

        jLblCustomer.setBackground(new java.awt.Color(255, 255, 255));
        jLblCustomer.setForeground(LAFColors.COLOR_LABEL);
        jLblCustomer.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 10, 0, 0));
        m_jOptions.add(jLblCustomer, java.awt.BorderLayout.PAGE_START);

        jPanel4.add(m_jOptions, java.awt.BorderLayout.NORTH);

        m_jPanelTicket.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        m_jPanelTicket.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        m_jPanelTicket.setLayout(new java.awt.BorderLayout());
        jPanel4.add(m_jPanelTicket, java.awt.BorderLayout.CENTER);

        jPanel3.add(jPanel4, java.awt.BorderLayout.CENTER);

        jPanel8.setBackground(LAFColors.COLOR_PANEL);
        jPanel8.setLayout(new java.awt.BorderLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL);

        jcmdCancel1.setBackground(LAFColors.COLOR_BUTTON);
        jcmdCancel1.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jcmdCancel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/printer24.png"))); // NOI18N
        jcmdCancel1.setText(AppLocal.getIntString("Button.Print"));
        // jcmdCancel1 is the Print button, and jcmdCancel below is the OK button.
        jcmdCancel1.setActionCommand("Print");
        jcmdCancel1.setFocusPainted(false);
        jcmdCancel1.setFocusable(false);
        jcmdCancel1.setMargin(new java.awt.Insets(8, 16, 8, 16));
        jcmdCancel1.setMaximumSize(new java.awt.Dimension(78, 44));
        jcmdCancel1.setMinimumSize(new java.awt.Dimension(78, 44));
        jcmdCancel1.setPreferredSize(new java.awt.Dimension(78, 44));
        jcmdCancel1.setRequestFocusEnabled(false);
        jcmdCancel1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdCancel1ActionPerformed(evt);
            }
        });
        jPanel1.add(jcmdCancel1);

        jcmdCancel.setBackground(LAFColors.COLOR_BUTTON);
        jcmdCancel.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jcmdCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png"))); // NOI18N
        jcmdCancel.setText(AppLocal.getIntString("Button.OK"));
        jcmdCancel.setFocusPainted(false);
        jcmdCancel.setFocusable(false);
        jcmdCancel.setMargin(new java.awt.Insets(8, 16, 8, 16));
        jcmdCancel.setRequestFocusEnabled(false);
        jcmdCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdCancelActionPerformed(evt);
            }
        });
        jPanel1.add(jcmdCancel);

        jPanel8.add(jPanel1, java.awt.BorderLayout.LINE_END);

        jPanel3.add(jPanel8, java.awt.BorderLayout.SOUTH);

        getContentPane().add(jPanel3, java.awt.BorderLayout.CENTER);

        setSize(new java.awt.Dimension(437, 647));
        // Centers the dialog on screen while it is built. init then centers it again on the parent
        // window.
        setLocationRelativeTo(null);
    }

    private void jcmdCancelActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    private void jcmdCancel1ActionPerformed(java.awt.event.ActionEvent evt) {

        // init sets m_TTP2 only when the ticket is non-null, so this check also guarantees the
        // parser exists.
        if(m_ticket != null) {

            try {

                // recuperamos el recurso y lo parseamos.
                final ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("business", BusinessProfile.current(m_dlSystem));
                script.put("ticket", m_ticket);

                // The template is evaluated again on every click, so each press prints the
                // ticket's current state rather than the earlier preview output.
                m_TTP2.printTicket(script.eval(m_dlSystem.getResourceAsXML(m_sResource)).toString());                  

            } catch (ScriptException|TicketPrinterException et) {
                final String sMessage = AppLocal.getIntString("message.cannotprintticket");
                new MessageInf(-33554432, sMessage, et).show(this);
            } 

        }
    }

    // Variables declaration
    private javax.swing.JLabel jLblCustomer;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JButton jcmdCancel;
    private javax.swing.JButton jcmdCancel1;
    private javax.swing.JPanel m_jOptions;
    private javax.swing.JPanel m_jPanelTicket;
    // End of variables declaration

}
