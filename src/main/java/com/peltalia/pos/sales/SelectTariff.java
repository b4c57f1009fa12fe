/*
 * Lists the given tariffs by name in a modal dialog and records whether one was confirmed. The
 * factory only builds the dialog; the caller shows it with setVisible, then reads isOK and
 * getTariff.
 */
package com.peltalia.pos.sales;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.ticket.TariffInfo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Chooses one tariff area from a list.
 */
public class SelectTariff extends JDialog {

    /**
     * Holds the tariffs as plain Objects; the renderer and getTariff cast each one back to
     * TariffInfo.
     */
    private final JList<Object> list;
    private boolean ok;

    private SelectTariff(java.awt.Window parent, List tariffs) {
        super(parent, AppLocal.getIntString("label.tariff"), ModalityType.APPLICATION_MODAL);
        list = new JList<>(tariffs.toArray());
        list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> l, Object v, int i, boolean s, boolean f) {
                // Renders the tariff's name instead of its toString text; a null entry renders as
                // empty.
                return super.getListCellRendererComponent(l, v == null ? null : ((TariffInfo) v).getName(), i, s, f);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton bok = new JButton(AppLocal.getIntString("Button.OK"));
        bok.addActionListener(e -> {
            // OK with no selection counts as not confirmed, so isOK stays false.
            ok = list.getSelectedValue() != null;
            dispose();
        });
        JButton cancel = new JButton(AppLocal.getIntString("Button.Cancel"));
        cancel.addActionListener(e -> dispose());
        buttons.add(bok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(300, 320);
        setLocationRelativeTo(parent);
    }

    public static SelectTariff getSelectTariff(JPanelTicket parent, List tariffs) {
        return new SelectTariff(SwingUtilities.getWindowAncestor(parent), tariffs);
    }

    public boolean isOK() {
        return ok;
    }

    public TariffInfo getTariff() {
        // Null when nothing is selected; a non-TariffInfo element throws ClassCastException.
        return (TariffInfo) list.getSelectedValue();
    }
}
