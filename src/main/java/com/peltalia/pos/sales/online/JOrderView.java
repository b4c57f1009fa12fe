/*
 * Shows one online order in a modal dialog: a ticket preview rendered by a Velocity template, plus
 * action buttons chosen by the order's status. Callers obtain it through getOrderHistory, which
 * finds the enclosing frame or dialog, builds the components and fills the preview; isAccepted
 * then reports which action was picked. Each action handler writes a code into m_accepted and
 * disposes the dialog. The accept and cancel handlers may first ask for confirmation and return
 * without closing. The ticket passed in can be read back with getSelectedTicket, including any
 * property the accept handler set on it.
 */
package com.peltalia.pos.sales.online;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.config.LAFColors;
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
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class JOrderView extends JDialog {

    /**
     * Result code set by the edit button; the other handlers use 1 accept, 2 reject, 3 prepared, 4
     * cancel and -1 print. The value 0 remains when the dialog closes through OK or the window
     * frame.
     */
    public final static int ACTION_EDIT = 5;
    
    /**
     * Stays null when init receives a null ticket, and the accept handler checks for that before
     * reading ticket properties.
     */
    private TicketInfo m_ticket;
    private OnlineOrder m_order;
    /**
     * Device the preview is printed to; its printer "1" supplies the component shown in
     * m_jPanelTicket.
     */
    private DeviceTicket m_TP;
    private TicketParser m_TTP;
    private DataLogicSystem m_dlSystem;
        
    /**
     * Action code returned by isAccepted; starts at 0 and is overwritten by whichever handler ran
     * before the dialog was disposed.
     */
    private int m_accepted = 0;
    
        
    /**
     * Both constructors are private, so instances come only from getOrderHistory, which also runs
     * init.
     */
    private JOrderView(Frame parent, boolean modal) {
        super(parent, modal);
    }
    private JOrderView(Dialog parent, boolean modal) {
        super(parent, modal);
    }
    
  
    /**
     * Factory method.
     */
    public static JOrderView getOrderHistory(Component parent, DataLogicSystem dlSystem, final TicketInfo ticket, OnlineOrder order, boolean editable) {
        // getWindow returns either the Frame or Dialog it found or a new JFrame, so the cast in
        // the else branch matches; a null parent gets a new JFrame as owner.
        Window window = getWindow(parent);
        
        JOrderView orderHistory;
        if (window instanceof Frame) {
        	orderHistory = new JOrderView((Frame) window, true);
        } else {
            orderHistory = new JOrderView((Dialog) window, true);
        }
        orderHistory.init(dlSystem, ticket, order, editable);
        // parent is dereferenced here, so unlike getWindow this call needs a non-null parent; it
        // gives the dialog the caller's component orientation.
        orderHistory.applyComponentOrientation(parent.getComponentOrientation());       
        return orderHistory;
    }
    
    public TicketInfo getSelectedTicket() {
        return m_ticket;
    }
   
    /**
     * Builds the components, adds the edit button and sets button visibility from the order's
     * status, and only then renders the preview. order is read unconditionally, so it must not be
     * null even when ticket is.
     */
    private void init(DataLogicSystem dlSystem, final TicketInfo ticket, OnlineOrder order, boolean editable) {
    	
        initComponents();
        
        // add edit button
        if (editable && order.getStatus() == OnlineOrder.OO_NEW) {
            JButton jEditOrder = new JButton(AppLocal.getIntString("OnlineOrders.EditOrder"));
            jEditOrder.setBackground(LAFColors.COLOR_BUTTON);
            jEditOrder.setForeground(LAFColors.COLOR_BUTTON_TEXT);
            jEditOrder.setFocusPainted(false);
            jEditOrder.setFocusable(false);
            jEditOrder.setMargin(new Insets(8, 16, 8, 16));
            jEditOrder.addActionListener(new ActionListener() {
    			@Override
    			public void actionPerformed(ActionEvent event) {
    				m_accepted = ACTION_EDIT;
    				dispose();
    			}
            });
    		// PAGE_START places it above the row of action buttons, which jPanel8 holds at
    		// LINE_END.
    		jPanel8.add(jEditOrder, BorderLayout.PAGE_START);
        }
        
        // show/hide buttons depending on order status
        if (order.getStatus() == OnlineOrder.OO_NEW) {
            // = CALL
            jcmdAccept.setVisible(true);
            jcmdReject.setVisible(true);
        	jcmdCancel.setVisible(false);
            jcmdPrepared.setVisible(false);
            jcmdOK.setVisible(false);
            
        } else if (order.getStatus() == OnlineOrder.OO_ACCEPTED) {
            // = CALL_PENDING
            jcmdAccept.setVisible(false);
            jcmdReject.setVisible(false);
        	jcmdCancel.setVisible(true);
            jcmdPrepared.setVisible(true);
            jcmdOK.setVisible(false);
        
        } else if (order.getStatus() == OnlineOrder.OO_PREPARED) {
            // = CALL_READY
            jcmdAccept.setVisible(false);
            jcmdReject.setVisible(false);
        	jcmdCancel.setVisible(false);
            jcmdPrepared.setVisible(false);
            jcmdOK.setVisible(true);
        
        } else {
        	// other
            jcmdAccept.setVisible(false);
            jcmdReject.setVisible(false);
        	jcmdCancel.setVisible(false);
            jcmdPrepared.setVisible(false);
            jcmdOK.setVisible(true);
        }

        // Repositions relative to the owner window, replacing the screen-centred position set at
        // the end of initComponents.
        setLocationRelativeTo(getParent());

        if (ticket != null) {

            m_ticket = ticket;
            m_dlSystem = dlSystem;
            m_order = order;
            
            m_TP = new DeviceTicket();
            m_TTP = new TicketParser(m_TP, m_dlSystem, false);
            
            // The reset clears anything an earlier print left on the device before its component
            // is placed in the panel.
            m_TP.getDevicePrinter("1").reset();
            
            m_jPanelTicket.removeAll();
            // The printer's component becomes the preview, so whatever printTicket sends to
            // printer "1" below appears inside the dialog.
            m_jPanelTicket.add(m_TP.getDevicePrinter("1").getPrinterComponent(), BorderLayout.CENTER);
            m_jPanelTicket.repaint();
            
            try {
                // The resource "Printer.OrderPreview" is evaluated with the ticket and order bound
                // under those names, and the resulting text is parsed and printed to the preview
                // device.
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("ticket", m_ticket);
                script.put("order", m_order);
                m_TTP.printTicket(script.eval(dlSystem.getResourceAsXML("Printer.OrderPreview")).toString());
            } catch (ScriptException e) {
                // Script and printer failures are both reported in a message box over this dialog,
                // and init then returns normally.
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException eTP) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), eTP).show(this);
            }
        }    
        
    }
	
    
    /**
     * Walks up the parent chain until it reaches a Frame or Dialog; a null parent, or a chain that
     * ends without one, gets a new JFrame as owner.
     */
    private static Window getWindow(Component parent) {
        if (parent == null) {
            return new JFrame();
        } else if (parent instanceof Frame || parent instanceof Dialog) {
            return (Window) parent;
        } else {
            return getWindow(parent.getParent());
        }
    }

	 /**
	  * Returns the code stored by the last button handler that ran; see ACTION_EDIT for the
	  * values.
	  */
	 public int isAccepted() {
        return m_accepted;
    }
   
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        m_jPanelTicket = new javax.swing.JPanel();
        jPanel8 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jcmdAccept = new javax.swing.JButton();
        jcmdReject = new javax.swing.JButton();
        jcmdPrepared = new javax.swing.JButton();
        jcmdCancel = new javax.swing.JButton();
        jcmdOK = new javax.swing.JButton();
        jcmdPrint = new javax.swing.JButton();

        // Closing through the window frame disposes without touching m_accepted, so the result
        // matches pressing OK.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(AppLocal.getIntString("label.ticketid")); // NOI18N
        setBackground(LAFColors.COLOR_PANEL);

        jPanel3.setBackground(LAFColors.COLOR_PANEL);
        jPanel3.setLayout(new java.awt.BorderLayout());

        jPanel4.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel4.setLayout(new java.awt.BorderLayout());

        m_jPanelTicket.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        m_jPanelTicket.setLayout(new java.awt.BorderLayout());
        // init clears m_jPanelTicket and refills it with the printer component.
        jPanel4.add(m_jPanelTicket, java.awt.BorderLayout.CENTER);

        jPanel3.add(jPanel4, java.awt.BorderLayout.CENTER);

        // jPanel8 is the bottom bar, and jPanel1 with its default flow layout holds the action
        // buttons at the bar's LINE_END.
        jPanel8.setBackground(LAFColors.COLOR_PANEL);
        jPanel8.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel8.setLayout(new java.awt.BorderLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL);

        jcmdAccept.setBackground(LAFColors.COLOR_BUTTON);
        jcmdAccept.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jcmdAccept.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png"))); // NOI18N
        jcmdAccept.setText(AppLocal.getIntString("Button.Accept")); // NOI18N
        jcmdAccept.setFocusPainted(false);
        jcmdAccept.setFocusable(false);
        jcmdAccept.setMargin(new Insets(8, 16, 8, 16));
        jcmdAccept.setRequestFocusEnabled(false);
        jcmdAccept.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdAcceptActionPerformed(evt);
            }
        });
        jPanel1.add(jcmdAccept);

        jcmdReject.setBackground(LAFColors.COLOR_BUTTON);
        jcmdReject.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jcmdReject.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_cancel.png"))); // NOI18N
        jcmdReject.setText(AppLocal.getIntString("Button.Reject")); // NOI18N
        jcmdReject.setFocusPainted(false);
        jcmdReject.setFocusable(false);
        jcmdReject.setMargin(new Insets(8, 16, 8, 16));
        jcmdReject.setRequestFocusEnabled(false);
        jcmdReject.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdRejectActionPerformed(evt);
            }
        });
        jPanel1.add(jcmdReject);

        jcmdPrepared.setBackground(LAFColors.COLOR_BUTTON);
        jcmdPrepared.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jcmdPrepared.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png"))); // NOI18N
        jcmdPrepared.setText(AppLocal.getIntString("Button.Prepared")); // NOI18N
        jcmdPrepared.setFocusPainted(false);
        jcmdPrepared.setFocusable(false);
        jcmdPrepared.setMargin(new Insets(8, 16, 8, 16));
        jcmdPrepared.setRequestFocusEnabled(false);
        jcmdPrepared.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdPreparedActionPerformed(evt);
            }
        });
        jPanel1.add(jcmdPrepared);

        jcmdCancel.setBackground(LAFColors.COLOR_BUTTON);
        jcmdCancel.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jcmdCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_cancel.png"))); // NOI18N
        jcmdCancel.setText(AppLocal.getIntString("Button.Cancel")); // NOI18N
        jcmdCancel.setFocusPainted(false);
        jcmdCancel.setFocusable(false);
        jcmdCancel.setMargin(new Insets(8, 16, 8, 16));
        jcmdCancel.setRequestFocusEnabled(false);
        jcmdCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdCancelActionPerformed(evt);
            }
        });
        jPanel1.add(jcmdCancel);

        jcmdOK.setBackground(LAFColors.COLOR_BUTTON);
        jcmdOK.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jcmdOK.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png"))); // NOI18N
        jcmdOK.setText(AppLocal.getIntString("Button.OK")); // NOI18N
        jcmdOK.setFocusPainted(false);
        jcmdOK.setFocusable(false);
        jcmdOK.setMargin(new Insets(8, 16, 8, 16));
        jcmdOK.setRequestFocusEnabled(false);
        jcmdOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdOKActionPerformed(evt);
            }
        });
        jPanel1.add(jcmdOK);

        jcmdPrint.setBackground(LAFColors.COLOR_BUTTON);
        jcmdPrint.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jcmdPrint.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/printer24.png"))); // NOI18N
        jcmdPrint.setText(AppLocal.getIntString("button.print")); // NOI18N
        jcmdPrint.setFocusPainted(false);
        jcmdPrint.setFocusable(false);
        jcmdPrint.setMargin(new Insets(8, 16, 8, 16));
        jcmdPrint.setRequestFocusEnabled(false);
        jcmdPrint.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdPrintActionPerformed(evt);
            }
        });
        jPanel1.add(jcmdPrint);

        jPanel8.add(jPanel1, java.awt.BorderLayout.LINE_END);

        jPanel3.add(jPanel8, java.awt.BorderLayout.SOUTH);

        getContentPane().add(jPanel3, java.awt.BorderLayout.CENTER);

        setSize(new java.awt.Dimension(416, 647));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    private void jcmdAcceptActionPerformed(ActionEvent evt) {

        // Asks only when the ticket is marked edited and not yet customer-confirmed; a missing
        // property counts as "false", and case is ignored.
        if (m_ticket != null && "true".equalsIgnoreCase(m_ticket.getProperty("OnlineOrderEdited", "false")) && 
        	! "true".equalsIgnoreCase(m_ticket.getProperty("OnlineOrderCustomerConfirmed", "false"))) {
        
        	// ask whether the customer has confirmed the edited order
        	int answer = JOptionPane.showConfirmDialog(this, AppLocal.getIntString("OnlineOrders.ConfirmCustomerBeforeAccept"), AppLocal.getIntString("OnlineOrders.EditOrder"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        	// Any answer but Yes, including closing the prompt, leaves the dialog open and
        	// m_accepted unchanged.
        	if (answer != JOptionPane.YES_OPTION) {
        		return;
        	} else {
        		// store customer confirmed property
        		m_ticket.setProperty("OnlineOrderCustomerConfirmed", "true");
        	}
        }
        
        // Reached either without the question or after a Yes, which stored the confirmation on the
        // ticket so this ticket is not asked again.
        m_accepted = 1;
        
        dispose();
    }
    
    
    private void jcmdRejectActionPerformed(ActionEvent evt) {
       
    	 // Rejection closes at once, with no confirmation.
    	 m_accepted = 2;
        
        dispose();
        
    }
    

    private void jcmdPreparedActionPerformed(ActionEvent evt) {
       
    	 // Marking as prepared also closes at once, with no confirmation.
    	 m_accepted = 3;
        
        dispose();

     
    }
    
    
    private void jcmdCancelActionPerformed(ActionEvent evt) {
        
    	// are you sure ?
        Object[] options = {
            UIManager.getString("OptionPane.yesButtonText"), 
            UIManager.getString("OptionPane.noButtonText") };
        
        // showOptionDialog returns the chosen option's index, so Yes at index 0 equals YES_OPTION.
        // No gives 1 and closing the prompt gives CLOSED_OPTION, and both return without closing
        // the dialog. The initial choice is No, options[1].
        if (JOptionPane.showOptionDialog(
        		this, 
        		AppLocal.getIntString("message.cancelonlineorder"), 
        		AppLocal.getIntString("title.cancelonlineorder"), 
        		JOptionPane.YES_NO_OPTION, 
        		JOptionPane.QUESTION_MESSAGE, 
        		null, 
        		options, 
        		options[1]) != JOptionPane.YES_OPTION) {
            return;
        }
        
       	// Code 4 is set only after an explicit Yes.
       	m_accepted = 4;
        
       	dispose();
    }
    
    
    private void jcmdOKActionPerformed(ActionEvent evt) {
        // Leaves m_accepted as it is, normally 0, because every other handler disposes right after
        // setting it.
        dispose();
    }

    private void jcmdPrintActionPerformed(ActionEvent evt) {
        // -1 reports a print request; nothing is printed by this handler itself.
        m_accepted = -1;
        dispose();

    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JButton jcmdAccept;
    private javax.swing.JButton jcmdCancel;
    private javax.swing.JButton jcmdOK;
    private javax.swing.JButton jcmdPrepared;
    private javax.swing.JButton jcmdPrint;
    private javax.swing.JButton jcmdReject;
    private javax.swing.JPanel m_jPanelTicket;
    // End of variables declaration//GEN-END:variables
}
