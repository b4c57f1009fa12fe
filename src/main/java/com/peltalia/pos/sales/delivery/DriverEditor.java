/*
 * Edits one driver record for a table maintenance screen. The record travels as a four-slot array
 * of id, name, code and active flag: the writeValue methods load it into two text fields and a
 * checkbox, and createValue reads it back. Each writeValue method also sets the form's mode:
 * cleared and locked when nothing is selected, given a new id and editable for insert, loaded and
 * locked for delete, loaded and editable for edit. Changes to any field notify the shared
 * DirtyManager, which tracks unsaved changes.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.data.user.DirtyManager;
import com.peltalia.data.user.EditorRecord;
import com.peltalia.format.Formats;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;

import java.awt.Component;
import java.util.UUID;

public class DriverEditor extends javax.swing.JPanel implements EditorRecord {

    /**
     * Record id: null when nothing is selected, a fresh random UUID string for a new row, and
     * otherwise slot 0 of the loaded row.
     */
    private String m_sID;
    private DirtyManager m_dirty;
    
    /** Creates new form DriverEditor */
    public DriverEditor(DirtyManager dirty) {
        initComponents();
        
        m_dirty = dirty;

        // With the manager listening on both documents and the checkbox, any keystroke or toggle
        // marks the record dirty.
        m_jName.getDocument().addDocumentListener(dirty);
        m_jCode.getDocument().addDocumentListener(dirty);
        m_jActive.addActionListener(dirty);

        // The form starts empty and locked until a record is loaded.
        writeValueEOF();
    }

    public void writeValueEOF() {
        m_sID = null;
        m_jName.setText(null);
        m_jCode.setText(null);  
        m_jActive.setSelected(true);
        m_jName.setEnabled(false);
        m_jCode.setEnabled(false);
        m_jActive.setEnabled(false);        
     }
     
    public void writeValueInsert() {
        // A new row gets its key here, so createValue already carries a unique id before the first
        // save.
        m_sID = UUID.randomUUID().toString();
        m_jName.setText(null);
        m_jCode.setText(null);
        m_jActive.setSelected(true);
        m_jName.requestFocus();
        m_jName.setEnabled(true);
        m_jCode.setEnabled(true);
        m_jActive.setEnabled(true);        
    }
    
    public void writeValueDelete(Object value) {
        Object[] afila = (Object[]) value;
        m_sID = Formats.STRING.formatValue(afila[0]);
        m_jName.setText(Formats.STRING.formatValue(afila[1]));
        m_jCode.setText(Formats.STRING.formatValue(afila[2]));
        // A null flag counts as active. A non-null slot must be a Boolean, or the cast throws.
        m_jActive.setSelected(afila[3] == null || ((Boolean) afila[3]).booleanValue()); 
        m_jName.setEnabled(false);
        m_jCode.setEnabled(false);
        m_jActive.setEnabled(false);        
    }
    
    public void writeValueEdit(Object value) {
        Object[] afila = (Object[]) value;
        m_sID = Formats.STRING.formatValue(afila[0]);
        m_jName.setText(Formats.STRING.formatValue(afila[1]));
        m_jCode.setText(Formats.STRING.formatValue(afila[2]));
        m_jActive.setSelected(afila[3] == null || ((Boolean) afila[3]).booleanValue());        
        m_jName.setEnabled(true);
        m_jCode.setEnabled(true);
        m_jActive.setEnabled(true);        
        // The setText calls above fire the document listeners and mark the form dirty, so the flag
        // is cleared after them. If this line ran before the loads, a freshly opened record would
        // show as changed.
        m_dirty.setDirty(false);
    }  
    
    public Object createValue() {       
        // Slot order must match the order the writeValue methods read: id, name, code, active. The
        // checkbox state is autoboxed to a Boolean.
        Object[] afila = new Object[4];
        afila[0] = m_sID;
        afila[1] = m_jName.getText();
        afila[2] = m_jCode.getText();
        afila[3] = m_jActive.isSelected();
        return afila;
    }    
    
    public Component getComponent() {
        return this;
    }    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        m_jName = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        m_jCode = new javax.swing.JTextField();
        m_jActive = new javax.swing.JCheckBox();

        setBackground(LAFColors.COLOR_PANEL);
        // With no layout manager, each child is placed in pixels by the setBounds calls below.
        setLayout(null);

        add(m_jName);
        m_jName.setBounds(100, 20, 300, 25);

        jLabel2.setForeground(LAFColors.COLOR_LABEL);
        jLabel2.setText(AppLocal.getIntString("driver.name"));
        add(jLabel2);
        jLabel2.setBounds(20, 20, 80, 25);

        jLabel3.setForeground(LAFColors.COLOR_LABEL);
        jLabel3.setText(AppLocal.getIntString("driver.code"));
        add(jLabel3);
        jLabel3.setBounds(20, 50, 80, 25);

        add(m_jCode);
        m_jCode.setBounds(100, 50, 300, 25);

        m_jActive.setForeground(LAFColors.COLOR_LABEL);
        m_jActive.setText(AppLocal.getIntString("label.active"));
        m_jActive.setOpaque(false);
        add(m_jActive);
        m_jActive.setBounds(100, 80, 120, 25);

    }

    public void refresh() {
    }
    
    // Variables declaration
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JCheckBox m_jActive;
    private javax.swing.JTextField m_jCode;
    private javax.swing.JTextField m_jName;
    // End of variables declaration

}
