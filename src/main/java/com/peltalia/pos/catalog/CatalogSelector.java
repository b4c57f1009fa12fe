package com.peltalia.pos.catalog;

import java.awt.Component;
import java.awt.event.ActionListener;

/**
 * Contract for a catalog selector exposed as an AWT Component. Registered action listeners are
 * told whenever the current view changes.
 */
public interface  CatalogSelector {

        public void loadCatalog(String[] catcategories);
        public boolean productscomboVisible();
        public void showCatalogPanel(String id);
        public void setComponentEnabled(boolean enabled);
        public Component getComponent();

        /**
         * Announces a change of the current view.
         * @param listener given listener
         */
        public void addActionListener(ActionListener listener);
        /**
         * Removes a listener for changes of the current view.
         * @param listener given listener
         */
        public void removeActionListener(ActionListener listener);

}
