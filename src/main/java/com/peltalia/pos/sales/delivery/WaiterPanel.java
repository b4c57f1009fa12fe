/*
 * A table-maintenance screen for waiters. init pulls the waiter table definition from the
 * DataLogicSales bean and builds the editor on the inherited dirty manager. The other methods wrap
 * that same table for listing, saving, sorting and rendering. init must run before any getter,
 * since table and editor stay null until then.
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

public class WaiterPanel extends JPanelTable {
    
     private TableDefinition table;
    private WaiterEditor editor;
    
     @Override
    protected void init() {
        DataLogicSales dl = (DataLogicSales) app.getBean("com.peltalia.pos.forms.DataLogicSales");
        table = dl.getTableWaiters();
        editor = new WaiterEditor(dirty);
    }
    
      public ListProvider getListProvider() {
        return new ListProviderCreator(table);
    }

    public SaveProvider getSaveProvider() {
        return new SaveProvider(table);
    }

    
      /**
       * Indices 1 to 3 skip index 0, which holds the id in the editor's record array.
       */
      public Vectorer getVectorer() {
        return table.getVectorerBasic(new int[] {1, 2, 3});
    }

    public ComparatorCreator getComparatorCreator() {
        return table.getComparatorCreator(new int[] {1, 2, 3});
    }

    /**
     * Each list row shows index 1 only, the name in the editor's array layout.
     */
    public ListCellRenderer getListCellRenderer() {
        return new ListCellRendererBasic(table.getRenderStringBasic(new int[] {1}));
    }

    public EditorRecord getEditor() {
        return editor;
    }

    public String getTitle() {
        return AppLocal.getIntString("Menu.Waiters");
    }
}
