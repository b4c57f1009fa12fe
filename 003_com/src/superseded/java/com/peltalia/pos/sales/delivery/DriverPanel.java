/*
 * Table-maintenance screen for delivery drivers. init fetches the drivers table definition from
 * the sales data-logic bean and builds a DriverEditor bound to the panel's dirty manager. The
 * remaining getters hand the host panel its list, save, sort and render helpers, all built from
 * that same table, so init must run before any of them.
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

	private TableDefinition tableDrivers;
	private DriverEditor editor;

	protected void init() {

		Object o = null;
		DataLogicSales dlSales = (DataLogicSales) app.getBean("com.peltalia.pos.forms.DataLogicSales");
		tableDrivers = dlSales.getTableDrivers();
		o = editor = new DriverEditor(dirty);
	}

	public ListProvider getListProvider() {
		return new ListProviderCreator(tableDrivers);
	}

	public SaveProvider getSaveProvider() {
		return new SaveProvider(tableDrivers);
	}

	public Vectorer getVectorer() {
		// Columns 1 to 3, matching the editor's name, code and active slots, are used for
		// filtering and sorting; column 0, the id, is left out.
		return tableDrivers.getVectorerBasic(new int[]{1, 2, 3});
	}

	public ComparatorCreator getComparatorCreator() {
		return tableDrivers.getComparatorCreator(new int[]{1, 2, 3});
	}

	public ListCellRenderer getListCellRenderer() {
		// Each list entry is rendered from column 1 alone, the driver name slot.
		return new ListCellRendererBasic(tableDrivers.getRenderStringBasic(new int[]{1}));
	}

	public EditorRecord getEditor() {
		return editor;
	}

	public String getTitle() {
		return AppLocal.getIntString("Menu.Drivers");
	}

}
