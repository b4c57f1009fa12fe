/*
 * Lets the user pick one product from the full product list in a modal dialog and returns that
 * product's full record. The constructor lists every product. Pressing Enter in the search field
 * refilters the list, keeping products whose name contains the text or whose code starts with it,
 * both case-insensitive. Display strings and codes are kept in two parallel lists, so a selected
 * list index maps to its code.
 */
package com.peltalia.pos.panels;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.sales.JPanelTicket;
import com.peltalia.pos.ticket.ProductInfoBasic;
import com.peltalia.pos.ticket.ProductInfoExt;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Modal product search by part of the name or code.
 */
public class JProductFinder extends JDialog {

    private final List products;
    private final JTextField search = new JTextField(20);
    private final DefaultListModel<String> found = new DefaultListModel<>();
    private final JList<String> list = new JList<>(found);
    /**
     * Same order and length as found, so index i in the list holds the code of row i.
     */
    private final java.util.ArrayList<String> codes = new java.util.ArrayList<>();
    private String selectedCode;

    private JProductFinder(java.awt.Window parent, List products) {
        super(parent, AppLocal.getIntString("label.product"), ModalityType.APPLICATION_MODAL);
        this.products = products;
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(search);
        search.addActionListener(e -> filter());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton(AppLocal.getIntString("Button.OK"));
        ok.addActionListener(e -> {
            selectedCode = list.getSelectedIndex() < 0 ? null : codes.get(list.getSelectedIndex());
            dispose();
        });
        JButton cancel = new JButton(AppLocal.getIntString("Button.Cancel"));
        cancel.addActionListener(e -> dispose());
        bottom.add(ok);
        bottom.add(cancel);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        setSize(480, 420);
        setLocationRelativeTo(parent);
        // The first fill uses empty text, which lists every product and selects the first one.
        filter();
    }

    private void filter() {
        String text = search.getText().trim().toLowerCase();
        found.clear();
        codes.clear();
        for (Object o : products) {
            ProductInfoBasic p = (ProductInfoBasic) o;
            if (text.isEmpty() || p.getName().toLowerCase().contains(text) || (p.getCode() != null && p.getCode().toLowerCase().startsWith(text))) {
                found.addElement(p.getName() + "  (" + p.getCode() + ")");
                codes.add(p.getCode());
            }
        }
        // Preselecting the first match lets OK take it straight away; with no match nothing is
        // selected, and OK yields null.
        if (!codes.isEmpty()) {
            list.setSelectedIndex(0);
        }
    }

    /** Returns the chosen product, or null. */
    public static ProductInfoExt showMessage(JPanelTicket parent, DataLogicSales dlSales) {
        JProductFinder f = new JProductFinder(SwingUtilities.getWindowAncestor(parent), dlSales.getProductsList().list());
        // Blocks until OK or Cancel disposes the modal dialog; the chosen code is then looked up
        // again to return the full product record.
        f.setVisible(true);
        return f.selectedCode == null ? null : dlSales.getProductInfoByCode(f.selectedCode);
    }
}
