/*
 * Shows a modal OK/Cancel form that creates or edits a product's reference, barcode, name, sell
 * price, category and tax category. Fields are filled from the given product, or left empty with
 * price 0. The combo boxes hold the full category and tax-category lists, preselected by matching
 * ID. After OK the inputs are checked and parsed, then written into the product, which is
 * returned; in every other case null comes back.
 */
package com.peltalia.pos.sales;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.inventory.TaxCategoryInfo;
import com.peltalia.pos.ticket.CategoryInfo;
import com.peltalia.pos.ticket.ProductInfoExt;

import java.awt.GridLayout;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Creates a product from the sales screen, or edits one: reference, code, name, sell price,
 * category and tax category.
 */
public class JProductAdd {

    private JProductAdd() {
    }

    /**
     * Create variant: with no product to fill from, a new one is made on OK.
     */
    public static ProductInfoExt showMessage(JPanelTicket parent, AppView app, DataLogicSales dlSales) {
        return showMessage(parent, app, dlSales, null);
    }

    /** Returns the product filled from the dialog (the given one, or a new one), or null. */
    public static ProductInfoExt showMessage(JPanelTicket parent, AppView app, DataLogicSales dlSales, ProductInfoExt prod) {
        JTextField reference = new JTextField(prod == null ? null : prod.getReference());
        JTextField code = new JTextField(prod == null ? null : prod.getCode());
        JTextField name = new JTextField(prod == null ? null : prod.getName());
        JTextField price = new JTextField(prod == null ? "0" : Double.toString(prod.getPriceSell()));
        List categories = dlSales.getCategoriesList().list();
        List taxcats = dlSales.getTaxCategoriesList().list();
        JComboBox<Object> category = new JComboBox<>(categories.toArray());
        JComboBox<Object> taxcat = new JComboBox<>(taxcats.toArray());
        // Matches by ID because the product holds only IDs. When nothing matches, the combo keeps
        // its first entry.
        if (prod != null) {
            for (Object c : categories) {
                if (((CategoryInfo) c).getID().equals(prod.getCategoryID())) {
                    category.setSelectedItem(c);
                }
            }
            for (Object t : taxcats) {
                if (((TaxCategoryInfo) t).getID().equals(prod.getTaxCategoryID())) {
                    taxcat.setSelectedItem(t);
                }
            }
        }
        JPanel p = new JPanel(new GridLayout(0, 2, 5, 5));
        p.add(new JLabel(AppLocal.getIntString("label.prodref")));
        p.add(reference);
        p.add(new JLabel(AppLocal.getIntString("label.prodbarcode")));
        p.add(code);
        p.add(new JLabel(AppLocal.getIntString("label.prodname")));
        p.add(name);
        p.add(new JLabel(AppLocal.getIntString("label.prodpricesell")));
        p.add(price);
        p.add(new JLabel(AppLocal.getIntString("label.prodcategory")));
        p.add(category);
        p.add(new JLabel(AppLocal.getIntString("label.taxcategory")));
        p.add(taxcat);
        // Null comes back on Cancel or close, on a blank name, or when either list was empty so
        // nothing could be selected.
        if (JOptionPane.showConfirmDialog(parent, p, AppLocal.getIntString("title.editor"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION
                || name.getText().trim().isEmpty() || category.getSelectedItem() == null || taxcat.getSelectedItem() == null) {
            return null;
        }
        double priceSell;
        try {
            // A comma is taken as the decimal separator, so "3,50" reads as 3.5. Text that still
            // won't parse, such as "3.5.0", returns null with nothing changed.
            priceSell = Double.parseDouble(price.getText().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
        // An edited product is changed in place and returned as the same object. Fields are
        // written only after every check has passed, so a null result leaves the product
        // untouched.
        ProductInfoExt result = prod == null ? new ProductInfoExt() : prod;
        result.setReference(reference.getText().trim());
        result.setCode(code.getText().trim());
        result.setName(name.getText().trim());
        result.setPriceSell(priceSell);
        result.setCategoryID(((CategoryInfo) category.getSelectedItem()).getID());
        result.setTaxCategoryID(((TaxCategoryInfo) taxcat.getSelectedItem()).getID());
        return result;
    }
}
