/*
 * A Swing form for one waiter record, laid out with fixed pixel positions, whose text edits and
 * checkbox clicks all report to the shared DirtyManager. The writeValue methods put the form into
 * its blank, insert, edit or delete state. createValue packs the fields into a four-element array
 * in the same order that writeValueEdit reads.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.data.user.DirtyManager;
import com.peltalia.data.user.EditorRecord;
import com.peltalia.format.Formats;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;

import java.awt.Component;
import java.util.UUID;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WaiterEditor extends JPanel implements EditorRecord {
    
     private final JTextField name = new JTextField();
    private final JTextField code = new JTextField();
    private final JCheckBox active = new JCheckBox(AppLocal.getIntString("label.active"));
    private final DirtyManager dirty;
    private String id;
    
    public WaiterEditor(DirtyManager dirty) {
        this.dirty = dirty;

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(null);

        JLabel nameLabel = new JLabel(AppLocal.getIntString("waiter.name"));
        nameLabel.setForeground(LAFColors.COLOR_LABEL);

        JLabel codeLabel = new JLabel(AppLocal.getIntString("waiter.code"));
        codeLabel.setForeground(LAFColors.COLOR_LABEL);

        active.setForeground(LAFColors.COLOR_LABEL);
        active.setOpaque(false);

        add(nameLabel);
        nameLabel.setBounds(20, 20, 80, 25);

        add(name);
        name.setBounds(100, 20, 300, 25);

        add(codeLabel);
        codeLabel.setBounds(20, 50, 80, 25);

        add(code);
        code.setBounds(100, 50, 300, 25);

        add(active);
        active.setBounds(100, 80, 120, 25);

        name.getDocument().addDocumentListener(dirty);
        code.getDocument().addDocumentListener(dirty);
        active.addActionListener(dirty);

          // Starts cleared and disabled until a record is loaded or an insert begins.
          writeValueEOF();
    }
    
      /**
       * Blank state with no id and every field locked; the active box still defaults to checked.
       */
      public void writeValueEOF() {
        id = null;
        name.setText(null);
        code.setText(null);
        active.setSelected(true);
        setFieldsEnabled(false);
    }
    
      private void setFieldsEnabled(boolean on) {
        name.setEnabled(on);
        code.setEnabled(on);
        active.setEnabled(on);
    }
    


    /**
     * The random UUID string gives the new record its key before it is ever saved.
     */
    public void writeValueInsert() {
        id = UUID.randomUUID().toString();
        name.setText(null);
        code.setText(null);
        active.setSelected(true);
        setFieldsEnabled(true);
        name.requestFocus();
    }


      /**
       * Expects an array laid out as id, name, code, active, as createValue builds it. The dirty
       * flag is reset last because setText fires the document listeners, which would otherwise
       * mark a freshly loaded record as changed.
       */
      public void writeValueEdit(Object value) {
        Object[] records = (Object[]) value;
        id = Formats.STRING.formatValue(records[0]);
        name.setText(Formats.STRING.formatValue(records[1]));
        code.setText(Formats.STRING.formatValue(records[2]));
        // A null flag counts as active: null checks the box, Boolean.FALSE clears it.
        active.setSelected(records[3] == null || Boolean.TRUE.equals(records[3]));
        setFieldsEnabled(true);
        dirty.setDirty(false);
    }
            
    /**
     * Loads the record the same way as an edit, then locks the fields so it is shown read-only.
     */
    public void writeValueDelete(Object value) {
        writeValueEdit(value);
        setFieldsEnabled(false);
    }
    
    /**
     * In the blank state the id slot is null.
     */
    public Object createValue() {
        return new Object[] {
            id,
            name.getText(),
            code.getText(),
            active.isSelected()
        };
    }

    public Component getComponent() {
        return this;
    }

    public void refresh() {
    }
    
}
