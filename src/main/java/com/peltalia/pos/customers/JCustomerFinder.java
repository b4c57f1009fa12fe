/*
 * Shows a modal customer search dialog. A factory method builds it, and search or setSearchKey
 * runs the first query. Each search refills the list and selects the first hit. That selection
 * triggers loadAddresses, which refills the address combo for the chosen customer. OK copies the
 * list and combo selections into fields and closes the dialog; Cancel only closes it. The caller
 * shows the dialog, which blocks until it closes, and then reads getSelectedCustomer and
 * getSelectedAddress.
 */
package com.peltalia.pos.customers;

import com.peltalia.pos.forms.AppLocal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Modal customer search: type part of a name, key, card or phone, pick a customer and, when
 * asked for, one of its delivery addresses.
 */
public class JCustomerFinder extends JDialog {

    private final DataLogicCustomers dlCustomers;
    private final JTextField search = new JTextField(20);
    /**
     * Backs the result list; executeSearch clears and refills it.
     */
    private final DefaultListModel<CustomerInfoExt> found = new DefaultListModel<>();
    private final JList<CustomerInfoExt> list = new JList<>(found);
    /**
     * Added to the dialog only with withAddresses, but it is filled on every selection either way.
     */
    private final JComboBox<CustomerAddress> addresses = new JComboBox<>();
    /**
     * Null until OK is pressed with a customer selected; every setSearchKey call resets it.
     */
    private CustomerInfo selected;
    private CustomerAddress selectedAddress;

    private JCustomerFinder(Window parent, DataLogicCustomers dlCustomers, boolean withAddresses) {
        super(parent, AppLocal.getIntString("label.customer"), ModalityType.APPLICATION_MODAL);
        this.dlCustomers = dlCustomers;
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(search);
        // The icon is loaded from the classpath when the dialog is built.
        JButton find = new JButton(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/search22.png")));
        top.add(find);
        find.addActionListener(e -> executeSearch());
        search.addActionListener(e -> executeSearch());
        // Clearing or changing the selection refills the address combo, so it always belongs to
        // the selected customer.
        list.addListSelectionListener(e -> loadAddresses());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        if (withAddresses) {
            bottom.add(addresses);
        }
        JButton ok = new JButton(AppLocal.getIntString("Button.OK"));
        ok.addActionListener(e -> {
            selected = list.getSelectedValue();
            // With no customer selected there is no address. Otherwise the combo's current item is
            // taken, even when the combo is hidden, so the first address listed comes back by
            // default.
            selectedAddress = selected == null ? null : (CustomerAddress) addresses.getSelectedItem();
            dispose();
        });
        JButton cancel = new JButton(AppLocal.getIntString("Button.Cancel"));
        cancel.addActionListener(e -> dispose());
        bottom.add(ok);
        bottom.add(cancel);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setSize(520, 420);
        setLocationRelativeTo(parent);
    }

    public static JCustomerFinder getCustomerFinder(Component parent, DataLogicCustomers dlCustomers) {
        return getCustomerFinder(parent, dlCustomers, false);
    }

    public static JCustomerFinder getCustomerFinder(Component parent, DataLogicCustomers dlCustomers, boolean withAddresses) {
        // A null parent gives a dialog with no owner window.
        Window w = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        return new JCustomerFinder(w, dlCustomers, withAddresses);
    }

    /** Starts from the given customer (its search key), or from an empty search. */
    public void search(CustomerInfoExt customer) {
        // A null customer starts from empty text, which searchCustomers widens to "%%".
        setSearchKey(customer == null ? null : customer.getSearchkey());
    }

    public void setSearchKey(String key) {
        // Resets the previous result before searching, so a dialog reused and then cancelled
        // returns null.
        search.setText(key);
        selected = null;
        selectedAddress = null;
        executeSearch();
    }

    public void executeSearch() {
        // Clearing the list clears the selection, which empties the address combo through the
        // listener.
        found.clear();
        List<CustomerInfoExt> l = dlCustomers.searchCustomers(search.getText());
        for (CustomerInfoExt c : l) {
            found.addElement(c);
        }
        if (!l.isEmpty()) {
            // Selects the first hit so that OK works at once; this selection also loads that
            // customer's addresses.
            list.setSelectedIndex(0);
        }
    }

    private void loadAddresses() {
        addresses.removeAllItems();
        CustomerInfoExt c = list.getSelectedValue();
        if (c != null) {
            for (CustomerAddress a : dlCustomers.getAddressesList(c.getId())) {
                addresses.addItem(a);
            }
        }
    }

    public CustomerInfo getSelectedCustomer() {
        return selected;
    }

    public CustomerAddress getSelectedAddress() {
        return selectedAddress;
    }
}
