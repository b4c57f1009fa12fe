/*
 * Builds a modal dialog with one label and spinner per denomination and a running total. The
 * constructor parses the denomination list, fills m_values and m_counts at matching indexes, and
 * wires every spinner so any change recomputes getTotal(). The caller shows the dialog and, once
 * OK disposes it, reads getTotal().
 */
package com.peltalia.pos.panels;

import com.peltalia.format.Formats;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Modal counter of the notes and coins in the drawer: a count per denomination, and getTotal() gives
 * the amount counted. The denominations are the resource "Cash.Denominations" (values separated by
 * commas) when it exists.
 */
public class JCountCash extends JDialog {

    /**
     * Used when the resource is missing or blank.
     */
    private static final String DENOMINATIONS = "500,200,100,50,20,10,5,2,1,0.50,0.25,0.10,0.05";

    private double[] m_values;
    private JSpinner[] m_counts;
    private final JLabel m_jTotal = new JLabel();

    public JCountCash(Frame parent, DataLogicSystem dlSystem, String title) {
        super(parent, AppLocal.getIntString(title), true);
        // A null dlSystem skips the lookup and falls back to the default list.
        String res = dlSystem == null ? null : dlSystem.getResourceAsText("Cash.Denominations");
        // Splits on commas along with the spaces around them: "20 , 10" gives "20" and "10". The
        // outer trim removes leading and trailing spaces that split would leave behind.
        String[] denoms = (res == null || res.trim().isEmpty() ? DENOMINATIONS : res.trim()).split("\\s*,\\s*");
        m_values = new double[denoms.length];
        m_counts = new JSpinner[denoms.length];
        JPanel rows = new JPanel(new GridLayout(0, 2, 10, 4));
        for (int i = 0; i < denoms.length; i++) {
            // An entry that is not a number makes the constructor throw NumberFormatException.
            // Rows appear in list order.
            m_values[i] = Double.parseDouble(denoms[i]);
            // Each count starts at 0 and ranges from 0 to 100000 in steps of 1.
            m_counts[i] = new JSpinner(new SpinnerNumberModel(0, 0, 100000, 1));
            // Every change recomputes the whole sum rather than adjusting the previous total.
            m_counts[i].addChangeListener(e -> m_jTotal.setText(Formats.CURRENCY.formatValue(getTotal())));
            rows.add(new JLabel(Formats.CURRENCY.formatValue(m_values[i]), JLabel.RIGHT));
            rows.add(m_counts[i]);
        }
        JButton ok = new JButton(AppLocal.getIntString("Button.OK"));
        // OK only disposes the dialog. The spinners keep their values, so getTotal() still works
        // afterwards.
        ok.addActionListener(e -> dispose());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(new JLabel(AppLocal.getIntString("label.totalcash")));
        bottom.add(m_jTotal);
        bottom.add(ok);
        getContentPane().add(rows, BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        m_jTotal.setText(Formats.CURRENCY.formatValue(0.0));
        pack();
        setLocationRelativeTo(parent);
    }

    /** The sum of each denomination times its count. */
    public double getTotal() {
        double total = 0.0;
        for (int i = 0; i < m_values.length; i++) {
            // For example, 3 notes of 20 and 4 coins of 0.25 give 60 + 1 = 61.0.
            total += m_values[i] * ((Number) m_counts[i].getValue()).doubleValue();
        }
        return total;
    }
}
