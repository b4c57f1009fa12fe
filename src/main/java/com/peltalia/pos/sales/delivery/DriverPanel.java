/*
 * Connects the drivers table to the generic table panel. init fetches the table definition and
 * builds the editor. The getters then give the panel list, save, sort and display helpers, all
 * built on that one definition.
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

    protected void init() {

        Object o = null;
        // The table definition comes from the sales data-logic bean, looked up by class name.
        // Every getter below depends on init having run first.
        tdrivers = ((DataLogicSales) app.getBean("com.peltalia.pos.forms.DataLogicSales")).getTableDrivers();

        jeditor = new DriverEditor(dirty);
    }

    public ListProvider getListProvider() {
        return new ListProviderCreator(tdrivers);   
    }

    public SaveProvider getSaveProvider() {
        return new SaveProvider(tdrivers);
    }

    public Vectorer getVectorer() {
        // Positions 1 to 3 are the name, code and active flag in the row layout DriverEditor
        // reads. The id at position 0 is left out of this helper and the comparator below.
        return tdrivers.getVectorerBasic(new int[] {1,2,3});
    }
    public ComparatorCreator getComparatorCreator() {
        return tdrivers.getComparatorCreator(new int[] {1,2,3});
    }
    public ListCellRenderer getListCellRenderer() {
        // Each list entry shows only the driver's name.
        return new ListCellRendererBasic(tdrivers.getRenderStringBasic(new int[] {1}));
    }
    public EditorRecord getEditor() {
        return jeditor;
    }
    public String getTitle() {
        return AppLocal.getIntString("Menu.Drivers");
    }
}
