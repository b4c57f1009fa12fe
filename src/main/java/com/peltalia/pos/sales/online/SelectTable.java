/*
 * Modal dialog that lets the user pick one Place from a list. The factory methods attach it to the
 * window holding the given component, fill a single-column panel with one button per place and
 * return it. Pressing a place button records that place, sets ok and closes the dialog, while
 * Cancel clears both and closes. After the dialog closes, callers read isOK and getTable, and
 * should check isOK first, since setTable can set a place without setting ok.
 */
package com.peltalia.pos.sales.online;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.sales.restaurant.Place;
import com.peltalia.pos.ticket.TicketInfo;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class SelectTable extends javax.swing.JDialog {

    /**
     * The chosen place; init and Cancel reset it to null.
     */
    private Place selectedTable;
    private boolean ok;
    
    private TicketInfo ticket;
    private DataLogicSystem m_dlSystem;

    private SelectTable(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        
    }
    
    private SelectTable(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
    }
    
    /**
     * Picks the Frame or Dialog constructor to match the owner window, so the modal dialog blocks
     * that window. The ticket and data logic are stored on the dialog, and getSelectTable passes
     * null for both.
     */
    public static SelectTable getSelectDriver(java.awt.Component parent, List<Place> tables, DataLogicSystem dlSystem, TicketInfo ticket) {
        
        Window window = SwingUtilities.windowForComponent(parent);
        SelectTable myMsg;
        if (window instanceof Frame) { 
            myMsg = new SelectTable((Frame) window, true);
        } else {
            myMsg = new SelectTable((Dialog) window, true);
        }
        // init must run before the scroll bar is sized, because initComponents, called from init,
        // creates jScrollPane1.
        myMsg.init(tables);
        myMsg.ticket = ticket;
        myMsg.m_dlSystem = dlSystem;
        myMsg.applyComponentOrientation(parent.getComponentOrientation());
        // Widens the vertical scroll bar to 35 pixels.
        myMsg.jScrollPane1.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));
        return myMsg;
    }
    
    /** The place picker used by the table, call and online-order boards. */
    public static SelectTable getSelectTable(java.awt.Component parent, List<Place> tables) {
        return getSelectDriver(parent, tables, null, null);
    }

    private void init(List<Place> tableList) {
        
        // Components are built first because the loop below adds buttons to m_jtickets, which
        // initComponents creates.
        initComponents();
        
        // Runs after initComponents, which centered the dialog on the screen, so the dialog ends
        // up centered on its owner instead.
        setLocationRelativeTo(getParent());
        // Adds one button per place in list order; an empty list leaves only Cancel.
        for (int i = 0; i < tableList.size(); i++) {
            m_jtickets.add(new JButtonTable(tableList.get(i)));
        }        
        ok = false;
        selectedTable = null;
    }
    
    public boolean isOK() {
        return ok;
    }

    public Place getTable() {
        return selectedTable;
    }

    public void setTable(Place table) {
        this.selectedTable = table;
    }    
    
    /**
     * Button bound to one place. It cannot take focus, so clicking it does not move keyboard
     * focus.
     */
    private class JButtonTable extends JButton {

        private Place m_table;

        public JButtonTable(Place table) {
            m_table = table;
            setFocusPainted(false);
            setFocusable(false);
            setRequestFocusEnabled(false);
            setMargin(new Insets(8, 14, 8, 14));
            setBackground(LAFColors.COLOR_BUTTON);
            setForeground(LAFColors.COLOR_BUTTON_TEXT);

            addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    // Sets ok before dispose so that the caller, which resumes once the modal
                    // dialog closes, can read the choice.
                    ok = true;
                    selectedTable = m_table;
                    dispose();
                }
            });
            setText(table.getName());
        }
    }

    
    /** This method is called from init to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel8 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jcmdCancel = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jPanel2 = new javax.swing.JPanel();
        m_jtickets = new javax.swing.JPanel();

        // Closing the window through its frame disposes it without touching ok or selectedTable,
        // so they keep whatever init or setTable left.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(AppLocal.getIntString("form.selectdrivertitle")); // NOI18N
        setBackground(LAFColors.COLOR_PANEL_LIGHT);

        jPanel8.setBackground(LAFColors.COLOR_PANEL);
        jPanel8.setLayout(new java.awt.BorderLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL);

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
        jPanel1.add(jcmdCancel);

        jPanel8.add(jPanel1, java.awt.BorderLayout.LINE_END);

        getContentPane().add(jPanel8, java.awt.BorderLayout.SOUTH);

        jPanel3.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel3.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel3.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setBackground(LAFColors.COLOR_PANEL_LIGHT);

        jPanel2.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel2.setLayout(new java.awt.BorderLayout());

        m_jtickets.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        m_jtickets.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Zero rows with one column lets the grid grow by as many rows as there are places.
        m_jtickets.setLayout(new java.awt.GridLayout(0, 1, 5, 5));
        // Sits at PAGE_START so the buttons keep their natural height at the top instead of
        // stretching to fill the scroll view.
        jPanel2.add(m_jtickets, java.awt.BorderLayout.PAGE_START);

        jScrollPane1.setViewportView(jPanel2);

        jPanel3.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel3, java.awt.BorderLayout.CENTER);

        // Sets a fixed starting size; longer lists scroll inside jScrollPane1.
        setSize(new java.awt.Dimension(359, 329));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    private void jcmdCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jcmdCancelActionPerformed
        // Cancel clears any selection, including one set through setTable, so isOK and getTable
        // both report no choice.
        ok = false;
        selectedTable = null;
        dispose();
    }//GEN-LAST:event_jcmdCancelActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel8;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JButton jcmdCancel;
    private javax.swing.JPanel m_jtickets;
    // End of variables declaration//GEN-END:variables
    
}
