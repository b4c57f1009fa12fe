/*
 * Modal dialog that lists app orders as a single column of buttons, one per order, and lets the
 * user pick one order, bill all of them or cancel. getSelectOrder builds it with the right kind of
 * owner window and fills the buttons; after the dialog is shown and disposed, the caller reads the
 * result through isOK, getOrder, isBillAll and getAllOrders. Picking an order sets confirmed and
 * order. Bill All sets confirmed and billAll and leaves order null. Cancel or closing the window
 * leaves confirmed false.
 */
package com.peltalia.pos.sales.restaurant;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class SelectAppOrder extends javax.swing.JDialog {

    /**
     * Result fields, written by the button handlers just before dispose and read by the caller
     * afterwards.
     */
    private boolean confirmed;
    private AppOrderInfo order;
    /**
     * Starts as an empty list; setOrders replaces it with the caller's list by reference, not with
     * a copy.
     */
    private java.util.List<AppOrderInfo> allOrders = Collections.emptyList();
    private boolean billAll = false;

    public boolean isBillAll() {
        return billAll;
    }

    /**
     * Holds the same list passed to getSelectOrder; a Bill All caller needs it because order is
     * null in that case.
     */
    public java.util.List<AppOrderInfo> getAllOrders() {
        return allOrders;
    }

    private SelectAppOrder(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
    }

    private SelectAppOrder(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
    }

    /**
     * The dialog's owner is the window containing parent; any window that is not a Frame is cast
     * to Dialog. The vertical scroll bar is widened to 35 pixels.
     */
    public static SelectAppOrder getSelectOrder(Component parent, java.util.List<AppOrderInfo> orders) {
        Window window = SwingUtilities.windowForComponent(parent);
        SelectAppOrder myMsg;
        if (window instanceof Frame) {
            myMsg = new SelectAppOrder((Frame) window, true);
        } else {
            myMsg = new SelectAppOrder((Dialog) window, true);
        }
        myMsg.setOrders(orders);
        myMsg.applyComponentOrientation(parent.getComponentOrientation());
        myMsg.scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));
        return myMsg;
    }

    /**
     * The UI is built here rather than in the constructors, so the dialog is only usable through
     * getSelectOrder. Buttons follow the list order, Cancel becomes the default button so Enter
     * cancels, and the result fields are reset.
     */
    private void setOrders(java.util.List<AppOrderInfo> orders) {
        initComponents();
        // Runs after initComponents has set the final size, so this placement relative to the
        // owner replaces the screen-centred position set there.
        setLocationRelativeTo(this.getParent());
        allOrders = orders;
        for (int i = 0; i < orders.size(); i++) {
            OrderButton btn = new OrderButton(orders.get(i));
            ordersPanel.add(btn);
        }
        getRootPane().setDefaultButton(cancelButton);
        confirmed = false;
        order = null;
        billAll = false;
    }

    /**
     * True both for a single pick and for Bill All; tell them apart with isBillAll or whether
     * getOrder is null.
     */
    public boolean isOK() {
        return confirmed;
    }

    public AppOrderInfo getOrder() {
        return order;
    }

    /**
     * Each button keeps its own order, so a click records exactly that order as the result and
     * closes the dialog; the button label is the order's name.
     */
    private class OrderButton extends JButton {

        private AppOrderInfo myorder;

        public OrderButton(AppOrderInfo order1) {
            this.myorder = order1;
            setFocusPainted(false);
            setFocusable(false);
            setRequestFocusEnabled(false);
            setMargin(new Insets(8, 14, 8, 14));
            addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    confirmed = true;
                    order = myorder;
                    dispose();
                }
            });
            setText(order1.getName());
        }
    }

    /**
     * The order buttons sit in the NORTH of a wrapper panel inside the scroll pane, so they keep
     * their preferred height and stack at the top instead of stretching to fill the viewport.
     * GridLayout(0, 1, 5, 5) gives one column with as many rows as there are orders.
     * DISPOSE_ON_CLOSE means closing the window changes no result field, so confirmed stays false.
     */
    private void initComponents() {

        southPanel = new javax.swing.JPanel();
        actionPanel = new javax.swing.JPanel();
        billAllButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        centerPanel = new javax.swing.JPanel();
        scrollPane = new javax.swing.JScrollPane();
        wrapperPanel = new javax.swing.JPanel();
        ordersPanel = new javax.swing.JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(AppLocal.getIntString("form.selectorder")); 
        setBackground(LAFColors.COLOR_PANEL_LIGHT);

        southPanel.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        southPanel.setLayout(new java.awt.BorderLayout());

        actionPanel.setBackground(LAFColors.COLOR_PANEL_LIGHT);

        billAllButton.setBackground(LAFColors.COLOR_BUTTON);
        billAllButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        billAllButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/printer24.png"))); 
        billAllButton.setText(AppLocal.getIntString("Button.BillAll")); 
        billAllButton.setMargin(new java.awt.Insets(8, 16, 8, 16));
        billAllButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBillAll(evt);
            }
        });
        actionPanel.add(billAllButton);

        cancelButton.setBackground(LAFColors.COLOR_BUTTON);
        cancelButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        cancelButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_cancel.png"))); 
        cancelButton.setText(AppLocal.getIntString("Button.Cancel")); 
        cancelButton.setMargin(new java.awt.Insets(8, 16, 8, 16));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancel(evt);
            }
        });
        actionPanel.add(cancelButton);

        southPanel.add(actionPanel, java.awt.BorderLayout.LINE_END);

        getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);

        centerPanel.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        centerPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        centerPanel.setLayout(new java.awt.BorderLayout());

        wrapperPanel.setLayout(new java.awt.BorderLayout());

        ordersPanel.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        ordersPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        ordersPanel.setLayout(new java.awt.GridLayout(0, 1, 5, 5));
        wrapperPanel.add(ordersPanel, java.awt.BorderLayout.NORTH);

        scrollPane.setViewportView(wrapperPanel);

        centerPanel.add(scrollPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(centerPanel, java.awt.BorderLayout.CENTER);

        // Fixed starting size; the owner-relative position is applied afterwards in setOrders.
        setSize(new java.awt.Dimension(359, 329));
        setLocationRelativeTo(null);
    }

    /**
     * Clears order as well, so a cancelled dialog never returns an earlier selection.
     */
    private void onCancel(java.awt.event.ActionEvent evt) {
        confirmed = false;
        order = null;
        dispose();
    }

    /**
     * Leaves order null; the caller bills every entry from getAllOrders instead.
     */
    private void onBillAll(java.awt.event.ActionEvent evt) {
        confirmed = true;
        billAll = true;
        order = null;
        dispose();
    }

    private javax.swing.JPanel actionPanel;
    private javax.swing.JButton billAllButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel centerPanel;
    private javax.swing.JPanel ordersPanel;
    private javax.swing.JScrollPane scrollPane;
    private javax.swing.JPanel southPanel;
    private javax.swing.JPanel wrapperPanel;
}
