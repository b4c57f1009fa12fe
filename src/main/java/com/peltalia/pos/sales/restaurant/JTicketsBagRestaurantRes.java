/*
 * Lets staff pick a customer and hand them to the restaurant map so they can be seated.
 * findCustomer opens the customer finder and passes whatever it returns to setCustomer, which
 * keeps the stored customer, the name label and the seat button in step. The seat button passes
 * that customer to the map's viewTables(customer), and the cancel button calls viewTables()
 * without one. activate clears the choice each time the card is shown.
 */
package com.peltalia.pos.sales.restaurant;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.customers.CustomerInfo;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.customers.JCustomerFinder;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Reservations card of the restaurant map: a customer is chosen and then seated, which returns to
 * the map with only the free tables enabled; the table picked there gets a ticket for that
 * customer.
 */
public class JTicketsBagRestaurantRes extends JPanel {

    private final AppView m_App;
    private final JTicketsBagRestaurantMap m_restaurantmap;
    private final DataLogicCustomers dlCustomers;
    /**
     * The chosen customer, or null until the finder returns one; the seat button is enabled
     * exactly when this is non-null.
     */
    private CustomerInfo customer;

    private final JLabel m_jCustomer = new JLabel();
    /**
     * Kept as a field, unlike the other buttons, because setCustomer toggles its enabled state.
     */
    private final JButton m_jbtnSeat = new JButton();

    public JTicketsBagRestaurantRes(AppView app, JTicketsBagRestaurantMap restaurantmap) {
        m_App = app;
        m_restaurantmap = restaurantmap;
        // Looked up by bean name and cast, then given to each customer finder that findCustomer
        // opens.
        dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");

        setLayout(new BorderLayout());
        setBackground(LAFColors.COLOR_PANEL);

        JLabel title = new JLabel(AppLocal.getIntString("button.reservations"), SwingConstants.CENTER);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 18f));
        add(title, BorderLayout.NORTH);

        m_jCustomer.setHorizontalAlignment(SwingConstants.CENTER);
        m_jCustomer.setFont(m_jCustomer.getFont().deriveFont(16f));
        add(m_jCustomer, BorderLayout.CENTER);

        JButton jbtnCustomer = new JButton(new ImageIcon(getClass().getResource("/com/peltalia/images/customer32.png")));
        jbtnCustomer.setFocusable(false);
        jbtnCustomer.addActionListener(e -> findCustomer());

        m_jbtnSeat.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/tablesmall.png")));
        m_jbtnSeat.setText(AppLocal.getIntString("Button.Accept"));
        m_jbtnSeat.setFocusable(false);
        // The button is disabled while no customer is chosen, so the customer passed here is the
        // current non-null choice.
        m_jbtnSeat.addActionListener(e -> m_restaurantmap.viewTables(customer));

        JButton jbtnBack = new JButton(AppLocal.getIntString("Button.Cancel"),
                new ImageIcon(getClass().getResource("/com/peltalia/images/button_cancel.png")));
        jbtnBack.setFocusable(false);
        // Returns to the map without a customer, leaving the current choice unused.
        jbtnBack.addActionListener(e -> m_restaurantmap.viewTables());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.setBackground(LAFColors.COLOR_PANEL);
        buttons.add(jbtnCustomer);
        buttons.add(m_jbtnSeat);
        buttons.add(jbtnBack);
        add(buttons, BorderLayout.SOUTH);
    }

    /** Starts with no customer chosen. */
    public void activate() {
        // Clears the label and disables seating, so a customer from an earlier visit is never
        // carried over.
        setCustomer(null);
    }

    /** The card can always be left. */
    public boolean deactivate() {
        return true;
    }

    private void findCustomer() {
        JCustomerFinder finder = JCustomerFinder.getCustomerFinder(this, dlCustomers);
        finder.search(null);
        finder.setVisible(true);
        // Whatever the finder returns after it is closed, including null, replaces the current
        // choice.
        setCustomer(finder.getSelectedCustomer());
    }

    /**
     * The single place where the customer changes, so the label and button state cannot drift from
     * the field.
     */
    private void setCustomer(CustomerInfo c) {
        customer = c;
        m_jCustomer.setText(c == null ? "" : c.getName());
        m_jbtnSeat.setEnabled(c != null);
    }
}
