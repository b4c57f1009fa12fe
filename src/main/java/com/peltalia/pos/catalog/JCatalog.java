/*
 * Builds the sales catalogue from DataLogicSales: loadCatalog fills the left panel with one button
 * per category, and each category button calls showCatalogPanel to rebuild the right panel with
 * that category's product buttons. A product button calls fireProduct, which sends the product to
 * every registered ActionListener. Both panels are emptied before each rebuild, so repeated calls
 * replace their content rather than adding to it.
 */
package com.peltalia.pos.catalog;

import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.ticket.CategoryInfo;
import com.peltalia.pos.ticket.ProductInfoExt;
import com.peltalia.pos.util.ThumbNailBuilder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/**
 * The product catalogue of the sales screen: category buttons on the left, the products of the
 * chosen category on the right. Choosing a product fires an ActionEvent whose source is the
 * ProductInfoExt.
 */
public class JCatalog extends JPanel implements CatalogSelector {

    private final DataLogicSales dlSales;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * One builder renders every button icon from the name text alone, at 96 by 64.
     */
    private final ThumbNailBuilder tnb = new ThumbNailBuilder(96, 64, "com/peltalia/images/package_settings.png");
    private final JPanel categories = new JPanel(new BorderLayout());
    private final JPanel products = new JPanel(new BorderLayout());

    public JCatalog(DataLogicSales dlSales) {
        this.dlSales = dlSales;
        setLayout(new BorderLayout());
        // Only the width of 230 matters; BorderLayout stretches the panel to the full height.
        categories.setPreferredSize(new java.awt.Dimension(230, 0));
        add(categories, BorderLayout.LINE_START);
        add(products, BorderLayout.CENTER);
    }

    @Override
    public void loadCatalog(String[] catcategories) {
        categories.removeAll();
        JCatalogTab tab = new JCatalogTab();
        try {
            // Only a RuntimeException is caught, and the categories read before it still get
            // buttons, since the tab is added afterwards.
            for (Object o : dlSales.getCategoriesList().list()) {
                final CategoryInfo cat = (CategoryInfo) o;
                tab.addButton(new ImageIcon(tnb.getThumbNailText(null, cat.getName())),
                        e -> showCatalogPanel(cat.getID()), cat.getName(), cat.getID());
            }
        } catch (RuntimeException e) {
            new MessageInf(e).show(this);
        }
        categories.add(tab, BorderLayout.CENTER);
        // A reload empties the product side until a category is picked again.
        showCatalogPanel(null);
        revalidate();
    }

    @Override
    public boolean productscomboVisible() {
        return false;
    }

    /** Shows the products of the category, or nothing for a null id. */
    @Override
    public void showCatalogPanel(String id) {
        products.removeAll();
        if (id != null) {
            JCatalogTab tab = new JCatalogTab();
            // Unlike loadCatalog, a failure here is not caught and reaches the caller.
            List<ProductInfoExt> l = dlSales.getProductCatalog(id);
            for (final ProductInfoExt p : l) {
                tab.addButton(new ImageIcon(tnb.getThumbNailText(null, p.getName())), e -> fireProduct(p), p.getName(), p.getID());
            }
            products.add(tab, BorderLayout.CENTER);
        }
        // Needed because components change after the panel is shown; without these calls the old
        // buttons may stay on screen.
        products.revalidate();
        products.repaint();
    }

    private void fireProduct(ProductInfoExt p) {
        // The action command is the product ID, the same key the product button carries.
        ActionEvent ev = new ActionEvent(p, ActionEvent.ACTION_PERFORMED, p.getID());
        // getListeners returns an array, so a listener added or removed during dispatch does not
        // change this round.
        for (ActionListener l : listeners.getListeners(ActionListener.class)) {
            l.actionPerformed(ev);
        }
    }

    /** Enables or disables the catalogue's button pages too, since a panel does not pass it on. */
    @Override
    public void setComponentEnabled(boolean enabled) {
        setEnabled(enabled);
        for (JPanel c : new JPanel[]{categories, products}) {
            c.setEnabled(enabled);
            // Reaches each JCatalogTab, whose setEnabled passes the state on to its flow panel.
            for (Component tab : c.getComponents()) {
                tab.setEnabled(enabled);
            }
        }
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    @Override
    public void removeActionListener(ActionListener l) {
        listeners.remove(ActionListener.class, l);
    }
}
