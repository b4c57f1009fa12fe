/*
 * Holds the Save and Cancel buttons used while an online order is being edited. Both forward to
 * the JTicketsOnline given to the constructor, which does the actual saving or discarding. The
 * buttons start hidden and are shown or hidden together through setEditMode.
 */
package com.peltalia.pos.sales.online;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class JTicketsOnlineMenu extends javax.swing.JPanel {

    private AppView m_App;
    private JTicketsOnline m_delivery;
    private JButton m_jSaveOrder;
	private JButton m_jCancelEdit;

    /** Creates new form JTicketsOnlineMenu */
    public JTicketsOnlineMenu(AppView view, JTicketsOnline delivery) {
		m_App = view;
		m_delivery = delivery;

		// Runs first so the left-aligned flow layout is in place before the two buttons are added.
		initComponents();

 		// Buttons to save or cancel order editing
		m_jSaveOrder = new JButton(AppLocal.getIntString("OnlineOrders.SaveChanges"));
		m_jSaveOrder.setBackground(LAFColors.COLOR_BUTTON);
		m_jSaveOrder.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		m_jSaveOrder.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				m_delivery.saveEditedOrder();
			}
		});
		
		m_jCancelEdit = new JButton(AppLocal.getIntString("OnlineOrders.CancelEditing"));
		m_jCancelEdit.setBackground(LAFColors.COLOR_BUTTON);
		m_jCancelEdit.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		m_jCancelEdit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				m_delivery.cancelEditingOrder();
			}
		});
		
		add(m_jSaveOrder);
		add(m_jCancelEdit);
		// Both buttons start hidden, so the menu shows nothing until setEditMode(true) is called.
		setEditMode(false);

    }
    
    public void activate() {
    }
    
    public void setEditMode(boolean edit) {
    	// The two buttons always share one visibility, so Save is never offered without Cancel.
    	m_jSaveOrder.setVisible(edit);
    	m_jCancelEdit.setVisible(edit);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
    }// </editor-fold>//GEN-END:initComponents


}
