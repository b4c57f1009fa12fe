/*
 * Modal picker that lists restaurant places as one button each and reports which one the user
 * pressed. The static factory builds the dialog on the window that owns the given component.
 * populateTables then lays out the components and adds one TableButton per place. A TableButton
 * click records its place and sets created before disposing, while Cancel clears both before
 * disposing. After the dialog closes, isOK and getTable give the result.
 */
package com.peltalia.pos.sales.online;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.sales.restaurant.Place;
import com.peltalia.pos.ticket.TicketInfo;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class SelectTable extends javax.swing.JDialog {

    /**
     * Place chosen by the last button click; null until then and after Cancel.
     */
    private Place table;
    /**
     * True only after a place button was pressed; read through isOK.
     */
    private boolean created;
    private TicketInfo m_ticket;
    private DataLogicSystem dataLogic;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JPanel headerPanel;
    private javax.swing.JPanel listPanelInner;
    private javax.swing.JPanel listPanel;
    private javax.swing.JPanel southPanel;
    private javax.swing.JScrollPane tableScrollPane;
    private javax.swing.JButton cancelButton;
    private javax.swing.JPanel tablePanel;

    private SelectTable(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
    }

    private SelectTable(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);
    }

    /**
     * Picks the Frame or Dialog constructor to match the owning window, since JDialog takes its
     * owner typed. The order of steps matters: tableScrollPane exists only after populateTables
     * has run initComponents, so the scroll bar can't be widened to 35 pixels any earlier. The
     * dialog is modal but returned unshown; isOK and getTable are meaningful once it has been
     * closed.
     */
    public static SelectTable getSelectDriver(Component parent, List<Place> tables, DataLogicSystem dlsystem1, TicketInfo ticket) {
        Window window = SwingUtilities.windowForComponent(parent);
        SelectTable dialog;

        if (window instanceof Frame) {
            dialog = new SelectTable((Frame) window, true);
        } else {
            dialog = new SelectTable((Dialog) window, true);
        }
        dialog.populateTables(tables);
        dialog.m_ticket = ticket;
        dialog.dataLogic = dlsystem1;
        dialog.applyComponentOrientation(parent.getComponentOrientation());
        dialog.tableScrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));

        return dialog;
    }

    private void populateTables(List<Place> tables) {
        // initComponents sets the final size first, so centering on the parent here uses that size
        // and replaces the screen-centering done inside initComponents.
        initComponents();
        setLocationRelativeTo(getParent());

        // Buttons are added in list order; an empty list leaves only the Cancel button.
        for (int i = 0; i < tables.size(); ++i) {
            tablePanel.add(new TableButton(tables.get(i)));
        }

        // Reset so that closing the window with its close box, which only disposes, reads as no
        // choice.
        created = false;
        table = null;
    }


    public boolean isOK() {
        return created;
    }

    public Place getTable() {
        return table;
    }

    public void setTable(Place table) {
        this.table = table;
    }

    /**
     * Button for one place; its listener writes the enclosing dialog's table and created fields,
     * which is how the choice leaves the dialog.
     */
    private class TableButton extends JButton {

        private Place place;

        public TableButton(Place place) {

            super();

            this.place = place;

            // Not focusable, so pressing a button does not pull keyboard focus away.
            setFocusPainted(false);
            setFocusable(false);
            setRequestFocusEnabled(false);
            setMargin(new java.awt.Insets(8, 14, 8, 14));
            setBackground(LAFColors.COLOR_BUTTON);
            setForeground(LAFColors.COLOR_BUTTON_TEXT);

            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    created = true;
                    table = place;
                    dispose();
                }
            });
            setText(place.getName());
        }

    }

    private void initComponents() {

        southPanel = new javax.swing.JPanel();
        buttonPanel = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();
        listPanel = new javax.swing.JPanel();
        tableScrollPane = new javax.swing.JScrollPane();
        listPanelInner = new javax.swing.JPanel();
        tablePanel = new javax.swing.JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(AppLocal.getIntString("form.selectdrivertitle"));
        setBackground(LAFColors.COLOR_PANEL_LIGHT);

        southPanel.setBackground(LAFColors.COLOR_PANEL);
        southPanel.setLayout(new java.awt.BorderLayout());

        buttonPanel.setBackground(LAFColors.COLOR_PANEL);

        cancelButton.setBackground(LAFColors.COLOR_BUTTON);
        cancelButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/button_cancel.png")));
        cancelButton.setText(AppLocal.getIntString("Button.Cancel"));
        cancelButton.setMargin(new java.awt.Insets(8, 16, 8, 16));

        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancel(evt);
            }
        });
        buttonPanel.add(cancelButton);

        southPanel.add(buttonPanel, java.awt.BorderLayout.LINE_END);

        getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);

        listPanel.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        listPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        listPanel.setLayout(new java.awt.BorderLayout());

        tableScrollPane.setBackground(LAFColors.COLOR_PANEL_LIGHT);

        listPanelInner.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        listPanelInner.setLayout(new java.awt.BorderLayout());

        tablePanel.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        tablePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Zero rows with one column stacks any number of buttons in a single full-width column, 5
        // pixels apart; putting that panel in NORTH keeps the buttons at their preferred height
        // instead of stretching them over the viewport.
        tablePanel.setLayout(new java.awt.GridLayout(0, 1, 5, 5));
        listPanelInner.add(tablePanel, java.awt.BorderLayout.NORTH);
        tableScrollPane.setViewportView(listPanelInner);

        listPanel.add(tableScrollPane, java.awt.BorderLayout.CENTER);

        getContentPane().add(listPanel, java.awt.BorderLayout.CENTER);

        setSize(new Dimension(359, 329));
        setLocationRelativeTo(null);
    }

    /**
     * Clears any earlier choice so isOK returns false, then closes the dialog.
     */
    private void onCancel(java.awt.event.ActionEvent evt) {
        created = false;
        table = null;
        dispose();
    }
}
