/*
 * Modal dialog that picks a value for each attribute of an attribute set. Each attribute gets one
 * editable combo offering its stored values plus a blank. editAttributes or editTicketAttributes
 * fills the form through load, and the caller then shows the dialog. OK runs accept, which joins
 * the non-blank values into a description. For a ticket it writes the values as ticket properties;
 * otherwise it reuses a stored instance with the same values or inserts a new one. isOK and the
 * getters report the outcome once the dialog closes.
 */
package com.peltalia.pos.sales;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.PreparedSentence;
import com.peltalia.data.loader.SerializerReadBasic;
import com.peltalia.data.loader.SerializerWriteBasic;
import com.peltalia.data.loader.Session;
import com.peltalia.data.loader.Transaction;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Chooses the values of the attributes of an attribute set (ATTRIBUTEUSE, ATTRIBUTEVALUE): for a
 * ticket line, stored as an ATTRIBUTESETINSTANCE; for a ticket, stored as ticket properties.
 */
public class JProductAttEdit extends JDialog {

    /**
     * Every query parameter and column here is read and written as a string.
     */
    private static final Datas S = Datas.STRING;

    private final Session s;
    private final JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
    private final List<String[]> attributes = new ArrayList<>();
    private final List<JComboBox<String>> boxes = new ArrayList<>();
    private String attsetid;
    /**
     * Set by accept only when no ticket is being edited.
     */
    private String attsetinstid;
    private String description;
    private TicketInfo ticket;
    /**
     * Set only on OK; Cancel just disposes, so isOK stays false.
     */
    private boolean ok;

    private JProductAttEdit(java.awt.Window parent, Session s) {
        super(parent, AppLocal.getIntString("label.attributes"), ModalityType.APPLICATION_MODAL);
        this.s = s;
        JPanel buttons = new JPanel();
        JButton bok = new JButton(AppLocal.getIntString("Button.OK"));
        bok.addActionListener(e -> accept());
        JButton cancel = new JButton(AppLocal.getIntString("Button.Cancel"));
        cancel.addActionListener(e -> dispose());
        buttons.add(bok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /**
     * The dialog is owned by the window holding the panel and is application modal, so showing it
     * blocks until OK or Cancel.
     */
    public static JProductAttEdit getAttributesEditor(javax.swing.JPanel parent, Session s) {
        return new JProductAttEdit(SwingUtilities.getWindowAncestor(parent), s);
    }

    /**
     * Binds every parameter as a string, so the number of params must match the placeholders in
     * sql. read gives one type per selected column.
     */
    private List<Object[]> rows(String sql, Datas[] read, Object... params) {
        Datas[] types = new Datas[params.length];
        java.util.Arrays.fill(types, S);
        return new PreparedSentence(s, sql, new SerializerWriteBasic(types), new SerializerReadBasic(read)).list(params);
    }

    /** Loads the attributes of the set with their possible values; current(name) gives the value shown. */
    private void load(String setid, java.util.function.Function<String[], String> current) {
        attsetid = setid;
        attributes.clear();
        boxes.clear();
        // Clears earlier rows so the same dialog can be loaded again. attributes and boxes stay
        // index-aligned, which accept and sameValues rely on.
        fields.removeAll();
        for (Object[] a : rows("SELECT A.ID, A.NAME FROM ATTRIBUTEUSE AU JOIN ATTRIBUTE A ON AU.ATTRIBUTE_ID = A.ID "
                + "WHERE AU.ATTRIBUTESET_ID = ? ORDER BY AU.LINENO", new Datas[]{S, S}, setid)) {
            String[] attr = {(String) a[0], (String) a[1]};
            JComboBox<String> box = new JComboBox<>();
            box.setEditable(true);
            // The leading blank item lets an attribute be left unset; accept reads it as an empty
            // string.
            box.addItem("");
            for (Object[] v : rows("SELECT VALUE FROM ATTRIBUTEVALUE WHERE ATTRIBUTE_ID = ? ORDER BY VALUE", new Datas[]{S}, attr[0])) {
                box.addItem((String) v[0]);
            }
            String value = current.apply(attr);
            // A missing value shows the blank item. A value that is not in the list still shows,
            // because the box is editable.
            box.setSelectedItem(value == null ? "" : value);
            attributes.add(attr);
            boxes.add(box);
            fields.add(new JLabel(attr[1]));
            fields.add(box);
        }
        pack();
        setLocationRelativeTo(getOwner());
    }

    /** Edits the attribute instance of a line of the given set; a null instance starts empty. */
    public void editAttributes(String attsetid, String attsetinstid) throws BasicException {
        // Clears any ticket from an earlier use, so accept stores an instance rather than ticket
        // properties.
        ticket = null;
        // A null instance means nothing is stored yet, so every attribute starts blank.
        List<Object[]> values = attsetinstid == null ? new ArrayList<>()
                : rows("SELECT ATTRIBUTE_ID, VALUE FROM ATTRIBUTEINSTANCE WHERE ATTRIBUTESETINSTANCE_ID = ?", new Datas[]{S, S}, attsetinstid);
        load(attsetid, attr -> {
            for (Object[] v : values) {
                if (attr[0].equals(v[0])) {
                    return (String) v[1];
                }
            }
            return null;
        });
    }

    /** Edits the ticket properties named by the attributes of the set. */
    public void editTicketAttributes(String attsetid, TicketInfo ticket) throws BasicException {
        load(attsetid, attr -> ticket.getProperty(attr[1]));
        // Set after load; accept then writes each value into the ticket property named after its
        // attribute.
        this.ticket = ticket;
    }

    private void accept() {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < attributes.size(); i++) {
            Object v = boxes.get(i).getSelectedItem();
            String value = v == null ? "" : v.toString().trim();
            if (ticket != null) {
                ticket.setProperty(attributes.get(i)[1], value);
            }
            // Blank values are left out of the description, so "Red", "", "XL" give "Red, XL".
            if (!value.isEmpty()) {
                parts.add(value);
            }
        }
        description = String.join(", ", parts);
        if (ticket == null) {
            // A matching description only makes an instance a candidate. Dropped blanks or commas
            // inside values can join different value sets into the same text, so sameValues
            // decides.
            List<Object[]> same = rows("SELECT ID FROM ATTRIBUTESETINSTANCE WHERE ATTRIBUTESET_ID = ? AND DESCRIPTION = ?",
                    new Datas[]{S}, attsetid, description);
            String found = null;
            for (Object[] c : same) {
                if (sameValues((String) c[0])) {
                    found = (String) c[0];
                    break;
                }
            }
            // Reuses the matching instance's ID; otherwise a new instance is stored.
            attsetinstid = found == null ? insertInstance() : found;
        }
        ok = true;
        dispose();
    }

    /**
     * True when each attribute's chosen value equals the value stored for the instance, with a
     * missing row or null value counted as empty. Rows for attributes outside the set are ignored.
     */
    private boolean sameValues(String instid) {
        List<Object[]> values = rows("SELECT ATTRIBUTE_ID, VALUE FROM ATTRIBUTEINSTANCE WHERE ATTRIBUTESETINSTANCE_ID = ?",
                new Datas[]{S, S}, instid);
        for (int i = 0; i < attributes.size(); i++) {
            Object v = boxes.get(i).getSelectedItem();
            String value = v == null ? "" : v.toString().trim();
            String stored = "";
            for (Object[] r : values) {
                if (attributes.get(i)[0].equals(r[0]) && r[1] != null) {
                    stored = (String) r[1];
                }
            }
            if (!value.equals(stored)) {
                return false;
            }
        }
        return true;
    }

    private String insertInstance() {
        final String id = UUID.randomUUID().toString();
        // The instance row and its value rows are written inside one Transaction under a fresh
        // UUID.
        new Transaction<Void>(s) {
            @Override
            protected Void transact() {
                new PreparedSentence(s, "INSERT INTO ATTRIBUTESETINSTANCE (ID, ATTRIBUTESET_ID, DESCRIPTION) VALUES (?, ?, ?)",
                        new SerializerWriteBasic(S, S, S)).exec(id, attsetid, description);
                for (int i = 0; i < attributes.size(); i++) {
                    Object v = boxes.get(i).getSelectedItem();
                    // Every attribute of the set gets a row, even a blank one. A null selection
                    // stores a null value.
                    new PreparedSentence(s, "INSERT INTO ATTRIBUTEINSTANCE (ID, ATTRIBUTESETINSTANCE_ID, ATTRIBUTE_ID, VALUE) VALUES (?, ?, ?, ?)",
                            new SerializerWriteBasic(S, S, S, S)).exec(UUID.randomUUID().toString(), id, attributes.get(i)[0],
                            v == null ? null : v.toString().trim());
                }
                return null;
            }
        }.execute();
        return id;
    }

    public boolean isOK() {
        return ok;
    }

    public String getAttributeSetInst() {
        return attsetinstid;
    }

    public String getAttributeSetInstDescription() {
        return description;
    }
}
