/*
 * Runs a list-and-editor maintenance screen over a subclass's data. activate loads every row
 * through the list provider, sorts the rows by the comparator for column 0 and fills the list, and
 * the filter field narrows that list on each edit. Selecting a row and pressing New both pass
 * through saveChanges first. Save and Delete write through the save provider, then update the
 * in-memory rows and refill the list. The current row, the inserting flag and the dirty flag
 * decide what the editor holds and whether a save inserts or updates. init must run before
 * activate, because it builds the editor that activate uses.
 */
package com.peltalia.pos.panels;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.JMessageDialog;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.ComparatorCreator;
import com.peltalia.data.loader.Vectorer;
import com.peltalia.data.user.DirtyManager;
import com.peltalia.data.user.EditorRecord;
import com.peltalia.data.user.ListProvider;
import com.peltalia.data.user.SaveProvider;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryApp;
import com.peltalia.pos.forms.JPanelView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Maintenance screen of one table: the rows in a list (sorted, filtered by the text typed above
 * it), the subclass's editor for the selected row, and New, Save and Delete.
 */
public abstract class JPanelTable extends JPanel implements JPanelView, BeanFactoryApp {

    protected AppView app;
    /**
     * Created before the subclass's init() and getEditor() run, so both can already reach it;
     * every load into the editor sets it back to clean.
     */
    protected DirtyManager dirty;

    private final DefaultListModel<Object> model = new DefaultListModel<>();
    private final JList<Object> list = new JList<>(model);
    private final JTextField filter = new JTextField();
    /**
     * All loaded rows, kept sorted by column 0; the list model holds only those that pass the
     * filter.
     */
    private List rows = new ArrayList();
    private EditorRecord editor;
    /**
     * The row shown in the editor, or null when the editor is empty or holds a new record; the
     * selection listener compares it by identity.
     */
    private Object current;
    /**
     * True only from New until a save or another load; together with current it picks insert or
     * update, and when both are unset there is nothing to save.
     */
    private boolean inserting;

    protected abstract void init();

    public abstract ListProvider getListProvider();

    public abstract SaveProvider getSaveProvider();

    public abstract Vectorer getVectorer();

    public abstract ComparatorCreator getComparatorCreator();

    public abstract ListCellRenderer getListCellRenderer();

    public abstract EditorRecord getEditor();

    @Override
    public void init(AppView app) {
        this.app = app;
        dirty = new DirtyManager();
        init();
        editor = getEditor();

        JButton bnew = new JButton(AppLocal.getIntString("Button.Add"));
        bnew.addActionListener(e -> {
            // Pending changes are offered for saving first; if the user cancels or the save fails,
            // the editor keeps its record. Clearing the selection fires the listener with a null
            // row, which the listener ignores.
            if (saveChanges()) {
                list.clearSelection();
                current = null;
                inserting = true;
                editor.writeValueInsert();
                dirty.setDirty(false);
            }
        });
        JButton bsave = new JButton(AppLocal.getIntString("Button.Save"));
        bsave.addActionListener(e -> save());
        JButton bdelete = new JButton(AppLocal.getIntString("button.delete"));
        bdelete.addActionListener(e -> delete());
        JPanel buttons = new JPanel();
        buttons.add(bnew);
        buttons.add(bsave);
        buttons.add(bdelete);

        list.setCellRenderer(getListCellRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            Object row = list.getSelectedValue();
            // Skips adjusting events, cleared selections and reselecting the row already in the
            // editor, which is what fill and the revert below produce. Without this check those
            // calls would loop back here. When the user cancels or the save fails, the highlight
            // returns to the edited row.
            if (!e.getValueIsAdjusting() && row != null && row != current) {
                if (saveChanges()) {
                    edit(row);
                } else {
                    list.setSelectedValue(current, true);
                }
            }
        });
        filter.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                fill();
            }

            public void removeUpdate(DocumentEvent e) {
                fill();
            }

            public void changedUpdate(DocumentEvent e) {
                fill();
            }
        });
        JPanel west = new JPanel(new BorderLayout());
        west.add(filter, BorderLayout.NORTH);
        west.add(new JScrollPane(list), BorderLayout.CENTER);
        west.setPreferredSize(new Dimension(250, 0));

        setLayout(new BorderLayout());
        add(buttons, BorderLayout.NORTH);
        add(west, BorderLayout.WEST);
        add(editor.getComponent(), BorderLayout.CENTER);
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
    public void activate() throws BasicException {
        // Reloads from the provider on each activation and empties the editor instead of keeping
        // an old row object.
        rows = new ArrayList(getListProvider().loadData());
        rows.sort(getComparatorCreator().createComparator(new int[] {0}));
        editor.refresh();
        clearEditor();
        fill();
    }

    @Override
    public boolean deactivate() {
        return saveChanges();
    }

    private void edit(Object row) {
        current = row;
        inserting = false;
        editor.writeValueEdit(row);
        dirty.setDirty(false);
    }

    private void clearEditor() {
        current = null;
        inserting = false;
        editor.writeValueEOF();
        dirty.setDirty(false);
    }

    /** Shows the rows whose column texts contain the filter text. */
    private void fill() {
        // An empty filter matches any row with at least one non-null value, because every string
        // contains ""; a row whose values are all null is never shown.
        String text = filter.getText().toLowerCase();
        model.clear();
        try {
            for (Object row : rows) {
                for (String v : getVectorer().getValues(row)) {
                    if (v != null && v.toLowerCase().contains(text)) {
                        model.addElement(row);
                        break;
                    }
                }
            }
        } catch (BasicException e) {
            JMessageDialog.showMessage(this, new MessageInf(e));
        }
        if (current != null) {
            list.setSelectedValue(current, true);
        }
    }

    /** Unsaved changes: asks to save them; false when the user cancels or saving fails. */
    private boolean saveChanges() {
        // There is nothing to ask about when the editor is clean, or when it holds neither a row
        // nor a new record, as after clearEditor.
        if (!dirty.isDirty() || (current == null && !inserting)) {
            return true;
        }
        int res = JOptionPane.showConfirmDialog(this, AppLocal.getIntString("message.wannasave"),
                AppLocal.getIntString("title.editor"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (res == JOptionPane.YES_OPTION) {
            return save();
        }
        // No drops the changes by marking the editor clean, and the caller then loads another
        // record over them. Cancel or closing the dialog returns false.
        if (res == JOptionPane.NO_OPTION) {
            dirty.setDirty(false);
            return true;
        }
        return false;
    }

    private boolean save() {
        if (current == null && !inserting) {
            return true;
        }
        try {
            Object value = editor.createValue();
            // The value goes to the provider first and into rows only after that call returns, so
            // a failed insert or update leaves the list unchanged.
            if (inserting) {
                getSaveProvider().insertData(value);
                rows.add(value);
            } else {
                getSaveProvider().updateData(value);
                rows.set(rows.indexOf(current), value);
            }
            rows.sort(getComparatorCreator().createComparator(new int[] {0}));
            // The saved value becomes current, which ends inserting and reloads the editor clean;
            // the refill then highlights the value at its sorted place.
            edit(value);
            fill();
            return true;
        } catch (BasicException e) {
            JMessageDialog.showMessage(this, new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.nosave"), e));
            return false;
        }
    }

    private void delete() {
        if (current == null) {
            return;
        }
        // Shows the row in delete mode while asking; answering No puts it back into plain edit
        // mode.
        editor.writeValueDelete(current);
        if (JOptionPane.showConfirmDialog(this, AppLocal.getIntString("message.wannadelete"),
                AppLocal.getIntString("title.editor"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            edit(current);
            return;
        }
        try {
            getSaveProvider().deleteData(current);
            rows.remove(current);
            clearEditor();
            fill();
        } catch (BasicException e) {
            JMessageDialog.showMessage(this, new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.nodelete"), e));
            edit(current);
        }
    }
}
