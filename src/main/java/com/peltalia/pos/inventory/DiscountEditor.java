/*
 * Edits one discount record in a Swing form, holding it as a ten-slot Object array: id, name,
 * type, value, active, valid from, valid to, customer category key, minimum total and notes. The
 * framework loads a record through the writeValue methods, which fill the inputs through setValues
 * and switch them on or off through setEnabledFields. It reads the record back through
 * createValue, which builds a new array in the same slot order. Every input reports changes to the
 * shared DirtyManager. The customer-category combo has no model until activate runs, and both
 * setValues and createValue allow for that. The selected type decides whether the value text is
 * shown and read with the percent format or the plain double format.
 */
package com.peltalia.pos.inventory;

import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.loader.IKeyed;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.data.user.DirtyManager;
import com.peltalia.data.user.EditorRecord;
import com.peltalia.format.Formats;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;

import java.awt.Color;
import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class DiscountEditor extends JPanel implements EditorRecord {

    /**
     * Key of the record on screen. It is null after writeValueEOF, a new random UUID string after
     * writeValueInsert, and slot 0 of the loaded row after an edit or delete load. createValue
     * returns it unchanged as slot 0.
     */
    private Object m_oId;
    /**
     * Query for the customer categories; activate runs it again on each call, so the combo shows
     * the rows as they are at that moment.
     */
    private final SentenceList taxcustcatsent;
    /**
     * Stays null until activate builds it. Until then category selection is skipped on load and
     * read back as null.
     */
    private ComboBoxValModel custcatmodel;
    /**
     * Fixed model with two entries keyed by DiscountInfo.TYPE_PERCENT and TYPE_AMOUNT. Its
     * selected key picks the number format used for the value field in createValue.
     */
    private final ComboBoxValModel typemodel;

    public DiscountEditor(AppView app, DirtyManager dirty) {

        // The sales data bean is looked up by its class-name string and cast.
        taxcustcatsent = ((DataLogicSales) app.getBean("com.peltalia.pos.forms.DataLogicSales")).getTaxCustCategoriesList();
        typemodel = new ComboBoxValModel(Arrays.asList(
                new ComboItem(DiscountInfo.TYPE_PERCENT, AppLocal.getIntString("label.discountpercent")),
                new ComboItem(DiscountInfo.TYPE_AMOUNT, AppLocal.getIntString("label.discountamount"))
        ));

        // Must run before the listener and model calls below, because it creates every input
        // field; they are null until then.
        initComponents();

        m_jType.setModel(typemodel);

        // Text fields report edits through their documents; the combos and the checkbox report
        // through action events.
        m_jName.getDocument().addDocumentListener(dirty);
        m_jType.addActionListener(dirty);
        m_jValue.getDocument().addDocumentListener(dirty);
        m_jActive.addActionListener(dirty);
        m_jValidFrom.getDocument().addDocumentListener(dirty);
        m_jValidTo.getDocument().addDocumentListener(dirty);
        m_jCustCategory.addActionListener(dirty);
        m_jMinTotal.getDocument().addDocumentListener(dirty);
        m_jNotes.getDocument().addDocumentListener(dirty);

        // The panel starts with no record shown: blank fields, all disabled.
        writeValueEOF();
    }

    public void activate() {

        // A null entry is inserted at index 0, so the category list begins with a blank choice for
        // records that have no category.
        List li = taxcustcatsent.list();
        li.add(0, null);
        custcatmodel = new ComboBoxValModel(li);
        // Each call replaces the model, which drops any category chosen in the earlier model.
        m_jCustCategory.setModel(custcatmodel);
    }

    @Override
    public void refresh() {
    }

    @Override
    public void writeValueEOF() {
        // Active is passed as Boolean.FALSE on purpose, because setValues would show a null active
        // as checked.
        m_oId = null;
        setValues(null, null, null, Boolean.FALSE, null, null, null, null, null);
        setEnabledFields(false);
    }

    @Override
    public void writeValueInsert() {
        // The key is generated before the record is first saved, so createValue already returns it
        // in slot 0. A new record defaults to the percent type and the active state.
        m_oId = UUID.randomUUID().toString();
        setValues(null, DiscountInfo.TYPE_PERCENT, null, Boolean.TRUE, null, null, null, null, null);
        setEnabledFields(true);
        m_jName.requestFocus();
    }

    @Override
    public void writeValueDelete(Object value) {
        // The row has the id at index 0, followed by the nine field values in the order setValues
        // takes them. The fields stay disabled, so the record is shown read-only.
        Object[] dis = (Object[]) value;
        m_oId = dis[0];
        setValues(dis[1], dis[2], dis[3], dis[4], dis[5], dis[6], dis[7], dis[8], dis[9]);
        setEnabledFields(false);
    }

    @Override
    public void writeValueEdit(Object value) {
        // Uses the same row layout as writeValueDelete, but leaves the fields editable.
        Object[] dis = (Object[]) value;
        m_oId = dis[0];
        setValues(dis[1], dis[2], dis[3], dis[4], dis[5], dis[6], dis[7], dis[8], dis[9]);
        setEnabledFields(true);
    }

    @Override
    public Object createValue() {

        // Slot order matches what writeValueEdit and writeValueDelete read, so a row can
        // round-trip through the editor.
        Object[] dis = new Object[10];
        dis[0] = m_oId;
        dis[1] = m_jName.getText();
        dis[2] = typemodel.getSelectedKey();
        // The value is parsed with the same format choice that setValues used to display it:
        // percent for TYPE_PERCENT, double otherwise.
        dis[3] = DiscountInfo.TYPE_PERCENT.equals(dis[2])
                ? Formats.PERCENT.parseValue(m_jValue.getText())
                : Formats.DOUBLE.parseValue(m_jValue.getText());
        dis[4] = m_jActive.isSelected();
        dis[5] = Formats.TIMESTAMP.parseValue(m_jValidFrom.getText());
        dis[6] = Formats.TIMESTAMP.parseValue(m_jValidTo.getText());
        // Null when activate has not built the category model yet.
        dis[7] = custcatmodel == null ? null : custcatmodel.getSelectedKey();
        Object minTotal = Formats.DOUBLE.parseValue(m_jMinTotal.getText());
        // A null parse result is stored as 0.0, so slot 8 is never null. DiscountInfo.readValues
        // applies the same 0.0 default when a row is loaded.
        dis[8] = minTotal == null ? Double.valueOf(0.0) : minTotal;
        dis[9] = m_jNotes.getText();

        return dis;
    }

    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * The parameters follow the record's array slots 1 to 9.
     */
    private void setValues(Object name, Object type, Object value, Object active,
            Object valid, Object validto, Object custcat, Object total, Object notes) {
        m_jName.setText(Formats.STRING.formatValue(name));
        typemodel.setSelectedKey(type);
        // The format follows the type argument, not the combo's selection. A null or TYPE_AMOUNT
        // type falls to the double format.
        if (DiscountInfo.TYPE_PERCENT.equals(type)) {
            m_jValue.setText(Formats.PERCENT.formatValue(value));
        } else {
            m_jValue.setText(Formats.DOUBLE.formatValue(value));
        }
        // A null active value shows as checked, which only writeValueEOF avoids by passing FALSE.
        m_jActive.setSelected(active == null ? true : ((Boolean) active).booleanValue());
        m_jValidFrom.setText(Formats.TIMESTAMP.formatValue(valid));
        m_jValidTo.setText(Formats.TIMESTAMP.formatValue(validto));
        // Skipped before activate, so a record loaded that early shows no category.
        if (custcatmodel != null) {
            custcatmodel.setSelectedKey(custcat);
        }
        m_jMinTotal.setText(Formats.DOUBLE.formatValue(total));
        m_jNotes.setText(Formats.STRING.formatValue(notes));
    }

    /**
     * Switches all nine inputs together, so the whole record is either editable or read-only.
     */
    private void setEnabledFields(boolean value) {
        m_jName.setEnabled(value);
        m_jType.setEnabled(value);
        m_jValue.setEnabled(value);
        m_jActive.setEnabled(value);
        m_jValidFrom.setEnabled(value);
        m_jValidTo.setEnabled(value);
        m_jCustCategory.setEnabled(value);
        m_jMinTotal.setEnabled(value);
        m_jNotes.setEnabled(value);
    }

    /**
     * Builds the inputs and the labels and arranges them in a two-column GroupLayout, with labels
     * on the left and inputs on the right.
     */
    private void initComponents() {

        setBackground(LAFColors.COLOR_PANEL);

        m_jName = new JTextField();
        m_jType = new JComboBox<>();
        m_jValue = new JTextField();
        m_jActive = new JCheckBox(AppLocal.getIntString("label.active"));
        m_jValidFrom = new JTextField();
        m_jValidTo = new JTextField();
        m_jCustCategory = new JComboBox<>();
        m_jMinTotal = new JTextField();
        m_jNotes = new JTextField();

        // The checkbox is made transparent so the panel colour shows behind it.
        m_jActive.setOpaque(false);
        m_jActive.setForeground(LAFColors.COLOR_LABEL);

        // Called only after every field above exists, because it styles them in place.
        styleInputFields();
        JLabel nameLabel = label("Label.Name");
        JLabel typeLabel = label("label.discounttype");
        JLabel valueLabel = label("label.discountvalue");
        JLabel validLabel = label("label.validfrom");
        JLabel validToLabel = label("label.validto");
        JLabel custLabel = label("label.custtaxcategory");
        JLabel totalLabel = label("label.mintotal");
        JLabel notesLabel = label("label.notes");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        // Sizes are given as minimum, preferred and maximum widths. The value and minimum-total
        // fields get a narrower range than the text fields and combos.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(nameLabel)
                        .addComponent(typeLabel)
                        .addComponent(valueLabel)
                        .addComponent(validLabel)
                        .addComponent(validToLabel)
                        .addComponent(custLabel)
                        .addComponent(totalLabel)
                        .addComponent(notesLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(m_jName, 260, 420, 520)
                        .addComponent(m_jType, 260, 420, 520)
                        .addComponent(m_jValue, 120, 180, 220)
                        .addComponent(m_jActive)
                        .addComponent(m_jValidFrom, 260, 420, 520)
                        .addComponent(m_jValidTo, 260, 420, 520)
                        .addComponent(m_jCustCategory, 260, 420, 520)
                        .addComponent(m_jMinTotal, 120, 180, 220)
                        .addComponent(m_jNotes, 260, 420, 520))
        );
        // Each label and its field share one baseline-aligned row. The active checkbox takes a row
        // of its own with no label.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(row(layout, nameLabel, m_jName))
                .addGroup(row(layout, typeLabel, m_jType))
                .addGroup(row(layout, valueLabel, m_jValue))
                .addComponent(m_jActive)
                .addGroup(row(layout, validLabel, m_jValidFrom))
                .addGroup(row(layout, validToLabel, m_jValidTo))
                .addGroup(row(layout, custLabel, m_jCustCategory))
                .addGroup(row(layout, totalLabel, m_jMinTotal))
                .addGroup(row(layout, notesLabel, m_jNotes))
        );
    }

    private JLabel label(String key) {
        JLabel jLabel = new JLabel(AppLocal.getIntString(key));
        jLabel.setForeground(LAFColors.COLOR_LABEL);
        return jLabel;
    }

    private void styleInputFields() {
        styleField(m_jName);
        styleField(m_jValue);
        styleField(m_jValidFrom);
        styleField(m_jValidTo);
        styleField(m_jMinTotal);
        styleField(m_jNotes);
        styleField(m_jType);
        styleField(m_jCustCategory);
    }

    /**
     * Takes any Component, but sets a border only on JComponent instances.
     */
    private void styleField(Component component) {
        component.setBackground(Color.WHITE);
        component.setForeground(Color.BLACK);
        if (component instanceof JComponent) {
            ((JComponent) component).setBorder(BorderFactory.createEtchedBorder());
        }
    }

    /**
     * Builds one form row so that the label text lines up with the field's baseline.
     */
    private GroupLayout.ParallelGroup row(GroupLayout layout, Component label, Component field) {
        return layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(label)
                .addComponent(field);
    }

    private JTextField m_jName;
    private JComboBox m_jType;
    private JTextField m_jValue;
    private JCheckBox m_jActive;
    private JTextField m_jValidFrom;
    private JTextField m_jValidTo;
    private JComboBox m_jCustCategory;
    private JTextField m_jMinTotal;
    private JTextField m_jNotes;

    /**
     * Combo entry whose key is what the ComboBoxValModel selection stores and returns. Its
     * toString supplies the text the combo displays.
     */
    private static class ComboItem implements IKeyed {

        private final String key;
        private final String label;

        ComboItem(String key, String label) {
            this.key = key;
            this.label = label;
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
