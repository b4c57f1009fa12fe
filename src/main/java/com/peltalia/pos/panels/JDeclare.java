/*
 * A modal dialog lets the user declare the cash and card amounts actually on hand, plus closing
 * notes, starting from the values AppView returns for the active cash and card actuals and notes.
 * Callers obtain it through getDeclare, which picks the owner window, seeds the three values,
 * builds the components and stores the data-logic and ticket-parser collaborators. After the
 * dialog closes, the caller checks isOK and reads the entered values through getActualCash,
 * getActualCard and getNote. The Count button prints the resource named Printer.OpenDrawer, runs a
 * JCountCash dialog and copies its total into the cash editor.
 */
package com.peltalia.pos.panels;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class JDeclare extends JDialog {
    
    /**
     * Used by printPayments to look up the template to print and handed to JCountCash. getDeclare
     * assigns it after init, so init must not use it.
     */
    private DataLogicSystem m_dlSystem;
    /**
     * Prints the text produced by the velocity script in printPayments.
     */
    private TicketParser m_TTP;
    
    /**
     * Set true only when OK closes the dialog while both amount editors return non-null text. Init
     * and Cancel set it to false, so closing the window any other way leaves it false.
     */
    private boolean ok;

    /**
     * Starting values that getDeclare copies from AppView before init runs; a null leaves the
     * matching editor untouched. They are never updated afterwards, so the getters read the
     * editors instead.
     */
    Double actualcash;
    Double actualcard;
    String note;
    
    /**
     * The constructors are private, so getDeclare, which chooses one by owner window type, is the
     * only way to create the dialog.
     */
    private JDeclare(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
    }  
    private JDeclare(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
    }           
    public static JDeclare getDeclare(Component parent, AppView appview, DataLogicSystem dl, TicketParser ttp) {
        
        // The owner is the window that contains parent. Any window that is not a Frame is cast to
        // Dialog, so parent must sit in one of the two.
        Window window = SwingUtilities.windowForComponent(parent);
        JDeclare myDeclare;
        if (window instanceof Frame) { 
            myDeclare = new JDeclare((Frame) window, true);
        } else {
            myDeclare = new JDeclare((Dialog) window, true);
        }
        
        // These assignments must come before init, because init copies them into the editors;
        // moving them after it would leave the fields blank.
        myDeclare.actualcash = appview.getActiveCashActual();
        myDeclare.actualcard = appview.getActiveCardActual();
        myDeclare.note = appview.getActiveCashNotes();

        myDeclare.init();
        // These are assigned after init, which does not read them; they are first needed when
        // Count is pressed.
        myDeclare.m_dlSystem = dl;
        myDeclare.m_TTP = ttp;
        // Copies the parent's left-to-right or right-to-left orientation onto the dialog and its
        // children.
        myDeclare.applyComponentOrientation(parent.getComponentOrientation());   

        return myDeclare;
    } 
    private void init() {

        // The components must exist before the seeded values are written into them below.
        initComponents();

        setSize(600, 400);
        setModal(true);
        setLocationRelativeTo(null);
        // The call with null first centres the dialog on the screen; this call then centres it
        // over its owner.
        setLocationRelativeTo(getParent()); 

        if (actualcash !=null) {m_jActualCash.setDoubleValue(actualcash);};
        if (actualcard !=null) {m_jActualCard.setDoubleValue(actualcard);};
        if (note !=null) {m_jNotes.setText(note);};
        
        // Attaches each editor to the single on-screen keypad m_jKeys, shown at the side of the
        // dialog.
        m_jActualCash.addEditorKeys(m_jKeys);
        m_jActualCard.addEditorKeys(m_jKeys);
        m_jNotes.addEditorKeys(m_jKeys);
        
        ok = false;        
    }
   
    public Component getComponent() {
        return this;
    }       
    
    public boolean isOK() {
        return ok;
    }
    /**
     * This reads the editor rather than actualcash, so it reflects user edits and any Count
     * result.
     */
    public Double getActualCash() {
        return m_jActualCash.getDoubleValue();
    }
    public Double getActualCard() {
        return m_jActualCard.getDoubleValue();         
    }
    public String getNote() {
        return m_jNotes.getText(); 
    }    

    
    /** Builds and lays out the dialog's components. */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel5 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        m_jPrintCash1 = new javax.swing.JButton();
        jLabel7 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        m_jActualCash = new com.peltalia.editor.JEditorCurrency();
        m_jActualCard = new com.peltalia.editor.JEditorCurrency();
        m_jNotes = new com.peltalia.editor.JEditorStringKB();
        jPanel2 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        m_jKeys = new com.peltalia.editor.JEditorKeys();
        jPanel3 = new javax.swing.JPanel();
        jPanel8 = new javax.swing.JPanel();
        jPanel7 = new javax.swing.JPanel();
        jcmdOK = new javax.swing.JButton();
        jcmdCancel = new javax.swing.JButton();

        setBackground(LAFColors.COLOR_PANEL_LIGHT);

        jPanel5.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel5.setLayout(new java.awt.BorderLayout());

        jPanel4.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel4.setMinimumSize(new java.awt.Dimension(0, 200));
        jPanel4.setPreferredSize(new java.awt.Dimension(0, 200));
        // With a null layout, each child is placed by its setBounds call. The 200-pixel height
        // holds the notes editor, which runs from y=90 to y=180.
        jPanel4.setLayout(null);

        jLabel6.setForeground(LAFColors.COLOR_LABEL);
        jLabel6.setText(AppLocal.getIntString("Label.Cash"));
        jPanel4.add(jLabel6);
        jLabel6.setBounds(10, 10, 80, 14);

        m_jPrintCash1.setBackground(LAFColors.COLOR_BUTTON);
        m_jPrintCash1.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jPrintCash1.setText(AppLocal.getIntString("Button.Count")); // NOI18N
        m_jPrintCash1.setMaximumSize(new java.awt.Dimension(61, 30));
        m_jPrintCash1.setMinimumSize(new java.awt.Dimension(61, 30));
        m_jPrintCash1.setPreferredSize(new java.awt.Dimension(61, 30));
        m_jPrintCash1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jPrintCash1ActionPerformed(evt);
            }
        });
        jPanel4.add(m_jPrintCash1);
        m_jPrintCash1.setBounds(270, 10, 70, 30);

        jLabel7.setForeground(LAFColors.COLOR_LABEL);
        jLabel7.setText(AppLocal.getIntString("Label.Card"));
        jPanel4.add(jLabel7);
        jLabel7.setBounds(10, 50, 80, 14);

        jLabel10.setForeground(LAFColors.COLOR_LABEL);
        jLabel10.setText(AppLocal.getIntString("Label.ClosingNotes"));
        jPanel4.add(jLabel10);
        jLabel10.setBounds(10, 90, 90, 14);
        jPanel4.add(m_jActualCash);
        // The cash editor spans x=100 to 270 and ends where the Count button starts. The notes
        // editor's 240-pixel width reaches 340, the same right edge as the button (270+70).
        m_jActualCash.setBounds(100, 10, 170, 25);
        jPanel4.add(m_jActualCard);
        m_jActualCard.setBounds(100, 50, 170, 25);
        jPanel4.add(m_jNotes);
        m_jNotes.setBounds(100, 90, 240, 90);

        jPanel5.add(jPanel4, java.awt.BorderLayout.NORTH);

        getContentPane().add(jPanel5, java.awt.BorderLayout.CENTER);

        jPanel2.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel2.setLayout(new java.awt.BorderLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.Y_AXIS));
        jPanel1.add(m_jKeys);

        jPanel2.add(jPanel1, java.awt.BorderLayout.NORTH);

        jPanel3.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel2.add(jPanel3, java.awt.BorderLayout.CENTER);

        // LINE_END follows component orientation, so the keypad column moves to the left side
        // under right-to-left orientation.
        getContentPane().add(jPanel2, java.awt.BorderLayout.LINE_END);

        jPanel8.setBackground(LAFColors.COLOR_PANEL);
        jPanel8.setLayout(new javax.swing.BoxLayout(jPanel8, javax.swing.BoxLayout.LINE_AXIS));

        jPanel7.setBackground(LAFColors.COLOR_PANEL);

        jcmdOK.setBackground(LAFColors.COLOR_BUTTON);
        jcmdOK.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jcmdOK.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png"))); // NOI18N
        jcmdOK.setText(AppLocal.getIntString("Button.OK")); // NOI18N
        jcmdOK.setMargin(new java.awt.Insets(8, 16, 8, 16));
        jcmdOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdOKActionPerformed(evt);
            }
        });
        jPanel7.add(jcmdOK);

        jcmdCancel.setBackground(LAFColors.COLOR_BUTTON);
        jcmdCancel.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jcmdCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_cancel.png"))); // NOI18N
        jcmdCancel.setText(AppLocal.getIntString("Button.Cancel")); // NOI18N
        jcmdCancel.setMargin(new java.awt.Insets(8, 16, 8, 16));
        jcmdCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdCancelActionPerformed(evt);
            }
        });
        jPanel7.add(jcmdCancel);

        jPanel8.add(jPanel7);

        // OK and Cancel sit in a strip along the bottom edge.
        getContentPane().add(jPanel8, java.awt.BorderLayout.PAGE_END);
    }// </editor-fold>//GEN-END:initComponents

    private void jcmdOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jcmdOKActionPerformed
        
        // Only a null text from either amount editor blocks closing. The dialog then stays open
        // with ok still false and no message shown.
        if ( (m_jActualCash.getText()!=null) && (m_jActualCard.getText()!=null)) {
            ok = true;
            dispose();
        }
    }//GEN-LAST:event_jcmdOKActionPerformed

    private void jcmdCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jcmdCancelActionPerformed

        // Clearing ok lets the caller treat Cancel the same as closing the window.
        ok = false;
        dispose();
    }//GEN-LAST:event_jcmdCancelActionPerformed

    private void m_jPrintCash1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_m_jPrintCash1ActionPerformed
       // The drawer resource is printed first. A failure only shows a message, and the count still
       // goes ahead.
       printPayments("Printer.OpenDrawer");
        JCountCash cash= new JCountCash(null, m_dlSystem, "count");
        cash.setVisible(true);
        // The total is read as soon as setVisible returns and replaces whatever was typed in the
        // cash field.
        m_jActualCash.setDoubleValue(cash.getTotal());
    }//GEN-LAST:event_m_jPrintCash1ActionPerformed
    
    private void printPayments(String sreport) {
        
        // When the lookup returns null, nothing is printed and the user sees the cannot-print
        // message.
        String resource = m_dlSystem.getResourceAsXML(sreport);
        if (resource == null) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                // The resource text is evaluated by the velocity engine with no variables bound
                // here, and its output string is what gets printed.
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                m_TTP.printTicket(script.eval(resource).toString());
            } catch (ScriptException e) {
                // Script and printer failures show the same message as a missing resource but pass
                // the exception along for detail.
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);            
            } catch (TicketPrinterException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);            
            }
        }   
    }    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private com.peltalia.editor.JEditorCurrency m_jActualCard;
    private com.peltalia.editor.JEditorCurrency m_jActualCash;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    /**
     * The keypad shared by all three editors through the addEditorKeys calls in init.
     */
    private com.peltalia.editor.JEditorKeys m_jKeys;
    private com.peltalia.editor.JEditorStringKB m_jNotes;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JButton jcmdCancel;
    private javax.swing.JButton jcmdOK;
    private javax.swing.JButton m_jPrintCash1;
    // End of variables declaration//GEN-END:variables
}
