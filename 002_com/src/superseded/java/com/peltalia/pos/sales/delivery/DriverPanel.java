/*
 * Connects the drivers table to the generic table panel. init fetches the DataLogicSales bean and
 * takes its drivers table definition, then builds a DriverEditor that shares the panel's dirty
 * manager. The list, save, vectorer, comparator and renderer methods all build on that table
 * definition, so init must run before any of them.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.data.gui.ListCellRendererBasic;
import com.peltalia.data.loader.ComparatorCreator;
import com.peltalia.data.loader.TableDefinition;
import com.peltalia.data.loader.Vectorer;
import com.peltalia.data.user.EditorRecord;
import com.peltalia.data.user.ListProvider;
import com.peltalia.data.user.ListProviderCreator;
import com.peltalia.data.user.SaveProvider;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.panels.JPanelTable;

import javax.swing.ListCellRenderer;

public class DriverPanel extends JPanelTable {

    private TableDefinition tdrivers;
    private DriverEditor jeditor;

    /**
     * Initializes
     */
    @Override
    protected void init() {
        DataLogicSales dlSales = null;
        // The bean is looked up by class name and cast, so a bean of another type fails here with
        // ClassCastException.
        dlSales = (DataLogicSales) app.getBean("com.peltalia.pos.forms.DataLogicSales");
        tdrivers = dlSales.getTableDrivers();
        jeditor = new DriverEditor(dirty);
    }

    /**
     * Obtains the list provider
     *
     * @return
     */
    @Override
    public ListProvider getListProvider() {
        return new ListProviderCreator(tdrivers);
    }

    /**
     * Obtains the save provider
     *
     * @return
     */
    @Override
    public SaveProvider getSaveProvider() {
        return new SaveProvider(tdrivers);
    }

    /**
     * Obtains the vectorer
     *
     * @return
     */
    @Override
    public Vectorer getVectorer() {
        // Indexes 1 and 2 are the array positions DriverEditor fills with name and code.
        return tdrivers.getVectorerBasic(new int[]{1, 2});
    }

    /**
     * Compare creator
     *
     * @return
     */
    @Override
    public ComparatorCreator getComparatorCreator() {
        return tdrivers.getComparatorCreator(new int[]{1, 2});
    }

    @Override
    public ListCellRenderer getListCellRenderer() {
        // The list shows only position 1, the name.
        return new ListCellRendererBasic(tdrivers.getRenderStringBasic(new int[]{1}));
    }

    @Override
    public EditorRecord getEditor() {
        return jeditor;
    }

    /**
     * Get title
     *
     * @return
     */
    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Drivers");
    }
}
