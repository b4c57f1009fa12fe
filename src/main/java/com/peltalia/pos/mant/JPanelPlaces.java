/*
 * Lists restaurant places with their floor in a read-only table and offers one button that
 * switches to the restaurant sales task in layout mode. init builds the table model and button
 * once. activate refills the rows from the database each time the panel is shown, so edits made in
 * the layout editor appear on return.
 */
package com.peltalia.pos.mant;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.SerializerReadBasic;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryApp;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The restaurant tables: lists the places by floor and opens the table layout editor, which is
 * the restaurant map in layout mode (tables are added and moved there, and its Save and Cancel
 * come back here).
 */
public class JPanelPlaces extends JPanel implements JPanelView, BeanFactoryApp {

    private AppView m_App;
    private DefaultTableModel m_places;

    @Override
    public void init(AppView app) {
        m_App = app;
        // Column 0 holds the floor name and column 1 the place name, the same order as the SELECT.
        // The model starts with no rows.
        m_places = new DefaultTableModel(new Object[]{AppLocal.getIntString("label.floor"), AppLocal.getIntString("label.name")}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        JButton jbtnLayout = new JButton(AppLocal.getIntString("button.tablelayout"),
                new ImageIcon(getClass().getResource("/com/peltalia/images/floors.png")));
        jbtnLayout.addActionListener(e -> editLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEADING));
        buttons.add(jbtnLayout);

        setLayout(new BorderLayout());
        add(buttons, BorderLayout.NORTH);
        add(new JScrollPane(new JTable(m_places)), BorderLayout.CENTER);
    }

    @Override
    public Object getBean() {
        return this;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Tables");
    }

    @Override
    public void activate() throws BasicException {
        // Rows are cleared first so repeated activations do not stack duplicates. If the query
        // then throws, the table stays empty and the exception goes to the caller.
        m_places.setRowCount(0);
        // The inner join lists only places whose FLOOR matches a floor row. Rows are sorted by
        // floor name, then place name.
        for (Object row : new StaticSentence(m_App.getSession(),
                "SELECT F.NAME, P.NAME FROM PLACES P JOIN FLOORS F ON P.FLOOR = F.ID ORDER BY F.NAME, P.NAME",
                null, new SerializerReadBasic(new Datas[]{Datas.STRING, Datas.STRING})).list()) {
            // Each row is a two-element Object[] of strings in column order, matching the model's
            // two columns.
            m_places.addRow((Object[]) row);
        }
    }

    @Override
    public boolean deactivate() {
        return true;
    }

    /** Opens the restaurant map in layout mode. */
    private void editLayout() {
        // The static flag is set before the task switch so it is already true when the restaurant
        // task is shown.
        StringUtils.m_blTableLayoutRunning = true;
        m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketRestaurant");
    }
}
