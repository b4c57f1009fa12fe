/*
 * Toolbar panel for the restaurant ticket view, with buttons that hand every action to the
 * JTicketsBagRestaurantMap given at construction: move table, move items, delete ticket after a
 * confirmation, show tables and choose a waiter. The panel keeps no ticket state of its own.
 * activate enables the first three buttons from the logged-in user's permissions at the moment it
 * is called, so it has to run again when the user changes. updateWaiterDisplay is the map-facing
 * hook that writes the open table's waiter name onto the waiter button.
 */
package com.peltalia.pos.sales.restaurant;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class JTicketsBagRestaurant extends JPanel {

    private AppView appView;
    /**
     * Receives every button action; assigned once in the constructor.
     */
    private JTicketsBagRestaurantMap map;

    /**
     * The buttons are built here and start enabled (the Swing default) until activate applies
     * permissions.
     */
    public JTicketsBagRestaurant(AppView app, JTicketsBagRestaurantMap rmap) {
        this.appView = app;
        this.map = rmap;
        initComponents();
    }


    /**
     * Delete needs the ticket-edit permission, while both move buttons share "sales.ShiftTable";
     * the user is fetched again on each call, so this reflects whoever is logged in now.
     */
    public void activate() {
        deleteButton.setEnabled(appView.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketEdits"));
        moveTableButton.setEnabled(appView.getAppUserView().getUser().hasPermission("sales.ShiftTable"));
        moveItemsButton.setEnabled(appView.getAppUserView().getUser().hasPermission("sales.ShiftTable"));
    }

    /**
     * The four icon buttons share one fixed 48x36 size, a zero margin and no focus, so they stay
     * compact and clicking them does not take focus from the ticket view; FlowLayout.LEFT packs
     * them from the left edge.
     */
    private void initComponents() {
        moveTableButton = new JButton();
        moveItemsButton = new JButton();
        deleteButton = new JButton();
        showTablesButton = new JButton();

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new FlowLayout(FlowLayout.LEFT));

        moveTableButton.setBackground(LAFColors.COLOR_BUTTON);
        moveTableButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        moveTableButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/tablemove.png"))); 
        moveTableButton.setToolTipText("Move Table (F3)");
        moveTableButton.setFocusPainted(false);
        moveTableButton.setFocusable(false);
        moveTableButton.setMargin(new Insets(0, 0, 0, 0));
        moveTableButton.setMaximumSize(new Dimension(48, 36));
        moveTableButton.setMinimumSize(new Dimension(48, 36));
        moveTableButton.setPreferredSize(new Dimension(48, 36));
        moveTableButton.setRequestFocusEnabled(false);
        moveTableButton.addActionListener(this::onMoveTable);
        add(moveTableButton);

        moveItemsButton.setBackground(LAFColors.COLOR_BUTTON);
        moveItemsButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        moveItemsButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/1rightarrow.png"))); 
        moveItemsButton.setToolTipText("Move Items to Table (Ctrl+F3)");
        moveItemsButton.setFocusPainted(false);
        moveItemsButton.setFocusable(false);
        moveItemsButton.setMargin(new Insets(0, 0, 0, 0));
        moveItemsButton.setMaximumSize(new Dimension(48, 36));
        moveItemsButton.setMinimumSize(new Dimension(48, 36));
        moveItemsButton.setPreferredSize(new Dimension(48, 36));
        moveItemsButton.setRequestFocusEnabled(false);
        moveItemsButton.addActionListener(this::onMoveItems);
        add(moveItemsButton);

        deleteButton.setBackground(LAFColors.COLOR_BUTTON);
        deleteButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        deleteButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/editdelete24.png"))); 
        deleteButton.setToolTipText("Delete Ticket (F4)");
        deleteButton.setFocusPainted(false);
        deleteButton.setFocusable(false);
        deleteButton.setMargin(new Insets(0, 0, 0, 0));
        deleteButton.setMaximumSize(new Dimension(48, 36));
        deleteButton.setMinimumSize(new Dimension(48, 36));
        deleteButton.setPreferredSize(new Dimension(48, 36));
        deleteButton.setRequestFocusEnabled(false);
        deleteButton.addActionListener(this::onDeleteTicket);
        add(deleteButton);

        showTablesButton.setBackground(LAFColors.COLOR_BUTTON);
        showTablesButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        showTablesButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/tablesmall.png"))); 
        showTablesButton.setToolTipText("Show Tables (F5)");
        showTablesButton.setFocusPainted(false);
        showTablesButton.setFocusable(false);
        showTablesButton.setMargin(new Insets(0, 0, 0, 0));
        showTablesButton.setMaximumSize(new Dimension(48, 36));
        showTablesButton.setMinimumSize(new Dimension(48, 36));
        showTablesButton.setPreferredSize(new Dimension(48, 36));
        showTablesButton.setRequestFocusEnabled(false);
        // The Show Tables button is wired to the map's newTicket rather than to a method named for
        // tables.
        showTablesButton.addActionListener(this::onNewTicket);
        add(showTablesButton);

        // Unlike the icon buttons it sets no maximum size, uses side margins and a 120-pixel
        // preferred width so a waiter name fits, and starts with no text until updateWaiterDisplay
        // is called.
        waiterButton = new JButton();
        waiterButton.setBackground(LAFColors.COLOR_BUTTON);
        waiterButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        waiterButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/waiter.png")));
        waiterButton.setToolTipText(AppLocal.getIntString("Menu.Waiters"));
        waiterButton.setFocusPainted(false);
        waiterButton.setFocusable(false);
        waiterButton.setMargin(new Insets(0, 4, 0, 4));
        waiterButton.setMinimumSize(new Dimension(48, 36));
        waiterButton.setPreferredSize(new Dimension(120, 36));
        waiterButton.setRequestFocusEnabled(false);
        // The lambda reads the map field when clicked, and the map decides which ticket gets the
        // waiter.
        waiterButton.addActionListener(e -> map.selectWaiterForActiveTicket());
        add(waiterButton);
    }

    /** Shows the waiter of the open table ticket; null while no table is open. */
    public void updateWaiterDisplay(String waiterName) {
        // A null name becomes empty text, so only the icon shows while no table is open.
        waiterButton.setText(waiterName == null ? "" : waiterName);
    }

    private void onMoveTable(ActionEvent evt) {
        map.moveTicket();
    }

    private void onMoveItems(ActionEvent evt) {
        map.moveTicketItems();
    }

    private void onDeleteTicket(ActionEvent evt) {
        // The ticket is deleted only on an explicit Yes; No or closing the dialog leaves it
        // unchanged.
        if (JOptionPane.showConfirmDialog(this, AppLocal.getIntString("message.wannadelete"),
                AppLocal.getIntString("title.editor"), JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            map.deleteTicket();
        }
    }

    private void onNewTicket(ActionEvent evt) {
        map.newTicket();
    }

    /**
     * Assigned only in initComponents; waiterButton is also written later by updateWaiterDisplay.
     */
    private javax.swing.JButton deleteButton;
    private javax.swing.JButton moveItemsButton;
    private javax.swing.JButton moveTableButton;
    private javax.swing.JButton showTablesButton;
    private javax.swing.JButton waiterButton;
}
