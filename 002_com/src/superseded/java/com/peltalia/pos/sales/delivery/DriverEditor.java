/*
 * Swing form for one driver record, exchanged as a three-element array {id, name, code}. Each
 * writeValue method sets the id and both text fields, and enables the fields only for insert and
 * edit. createValue reads them back into a new array. Both fields report document changes to the
 * shared DirtyManager, so typing marks the record dirty.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.basic.BasicException;
import com.peltalia.data.user.DirtyManager;
import com.peltalia.data.user.EditorRecord;
import com.peltalia.format.Formats;
import com.peltalia.pos.forms.AppLocal;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DriverEditor extends JPanel implements EditorRecord {

    private String m_sID;
    private DirtyManager m_dirty;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JTextField m_jCode;
    private JTextField m_jName;

    /**
     * Creates new form DriverEditor
     *
     * @param dirty
     */
    public DriverEditor(DirtyManager dirty) {
        initComponents();
        m_dirty = dirty;
        m_jName.getDocument().addDocumentListener(dirty);
        m_jCode.getDocument().addDocumentListener(dirty);
        // Starts in the empty, disabled state until the framework supplies a record.
        writeValueEOF();
    }

    /**
     * Write eof Value
     */
    @Override
    public void writeValueEOF() {
        m_sID = null;
        m_jName.setText(null);
        m_jCode.setText(null);
        m_jName.setEnabled(false);
        m_jCode.setEnabled(false);
    }

    /**
     * Write insert Value
     */
    @Override
    public void writeValueInsert() {
        // A new UUID gives the inserted record its key, which createValue later returns in
        // position 0.
        m_sID = java.util.UUID.randomUUID().toString();
        m_jName.setText(null);
        m_jCode.setText(null);
        m_jName.setEnabled(true);
        m_jCode.setEnabled(true);
    }

    /**
     * Write a delete Value
     *
     * @param value
     */
    @Override
    public void writeValueDelete(Object value) {
        // value must be an Object[] of at least three elements in id, name, code order; fields
        // stay disabled so the record is shown but not editable.
        Object[] bank = (Object[]) value;
        m_sID = Formats.STRING.formatValue(bank[0]);
        m_jName.setText(Formats.STRING.formatValue(bank[1]));
        m_jCode.setText(Formats.STRING.formatValue(bank[2]));
        m_jName.setEnabled(false);
        m_jCode.setEnabled(false);
    }

    /**
     * Write an edit Value
     *
     * @param value
     */
    @Override
    public void writeValueEdit(Object value) {
        Object[] bank = (Object[]) value;
        m_sID = Formats.STRING.formatValue(bank[0]);
        m_jName.setText(Formats.STRING.formatValue(bank[1]));
        m_jCode.setText(Formats.STRING.formatValue(bank[2]));
        m_jName.setEnabled(true);
        m_jCode.setEnabled(true);
        // setText above fires document events that mark the record dirty, so the flag is cleared
        // after loading.
        m_dirty.setDirty(false);
    }

    /**
     * Get an edited Value
     *
     * @return
     * @throws BasicException
     */
    @Override
    public Object createValue() throws BasicException {
        Object[] bank = new Object[3];
        bank[0] = m_sID;
        bank[1] = m_jName.getText();
        // After setText(null) an untouched field returns an empty string here, not null.
        bank[2] = m_jCode.getText();
        return bank;
    }

    /**
     * Get editor component
     *
     * @return
     */
    @Override
    public java.awt.Component getComponent() {
        return this;
    }

    /**
     * Refresh editor
     */
    @Override
    public void refresh() {
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    //GEN-BEGIN:initComponents
    private void initComponents() {
        m_jName = new JTextField();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        m_jCode = new JTextField();

        // With no layout manager each component is placed by the absolute bounds given below.
        setLayout(null);

        add(m_jName);
        m_jName.setBounds(100, 20, 200, 25);

        jLabel2.setText(AppLocal.getIntString("driver.name")); // NOI18N
        add(jLabel2);
        jLabel2.setBounds(20, 20, 80, 25);

        jLabel3.setText(AppLocal.getIntString("driver.code")); // NOI18N
        add(jLabel3);
        jLabel3.setBounds(20, 50, 80, 25);
        add(m_jCode);
        m_jCode.setBounds(100, 50, 60, 25);
    }// </editor-fold>
    //GEN-END:initComponents
}
