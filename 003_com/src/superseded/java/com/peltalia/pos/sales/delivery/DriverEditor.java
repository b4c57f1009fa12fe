/*
 * Swing form for one driver record, with name and code text fields and an active check box. Values
 * go in and out as a four-slot Object array holding id, name, code and active flag. The host calls
 * one of the writeValue methods to put the form in empty, insert, delete or edit mode, and calls
 * createValue to read the record back. Text edits and check box clicks go to the shared
 * DirtyManager, which is how the host learns the record has changed.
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

public class DriverEditor extends JPanel implements EditorRecord {

	private String driverId;
	private DirtyManager dirtyManager;
	private JLabel nameLabel;
	private JLabel codeLabel;
	private JCheckBox activeBox;
	private JTextField codeField;
	private JTextField nameField;

	/**
	 * initComponents must run first because the listeners attach to fields it creates; the form
	 * then starts in the empty, disabled state.
	 */
	public DriverEditor(DirtyManager dirtyManager) {
		initComponents();
		this.dirtyManager = dirtyManager;
		nameField.getDocument().addDocumentListener(dirtyManager);
		codeField.getDocument().addDocumentListener(dirtyManager);
		activeBox.addActionListener(dirtyManager);
		writeValueEOF();
	}

	public void refresh() {
	}

	/**
	 * Sets the id to null, which createValue passes through unchanged. Every input is cleared and
	 * disabled, and active is left checked.
	 */
	public void writeValueEOF() {
		driverId = null;
		nameField.setText(null);
		codeField.setText(null);
		activeBox.setSelected(true);
		nameField.setEnabled(false);
		codeField.setEnabled(false);
		activeBox.setEnabled(false);
	}

	public void writeValueInsert() {
		// A fresh random UUID string becomes the new record's id, so createValue already carries
		// an id before the row is saved.
		driverId = UUID.randomUUID().toString();
		nameField.setText(null);
		codeField.setText(null);
		activeBox.setSelected(true);
		nameField.requestFocus();
		nameField.setEnabled(true);
		codeField.setEnabled(true);
		activeBox.setEnabled(true);
	}

	/**
	 * Shows the record with all inputs disabled; value must be the four-slot array in the same
	 * order createValue builds.
	 */
	public void writeValueDelete(Object value) {
		Object[] oDriver = (Object[]) value;
		driverId = Formats.STRING.formatValue(oDriver[0]);
		nameField.setText(Formats.STRING.formatValue(oDriver[1]));
		codeField.setText(Formats.STRING.formatValue(oDriver[2]));
		// A null active cell is shown as checked; any other value is cast to Boolean, so a
		// non-Boolean throws ClassCastException.
		activeBox.setSelected(oDriver[3] == null || (Boolean) oDriver[3]);
		nameField.setEnabled(false);
		codeField.setEnabled(false);
		activeBox.setEnabled(false);
	}

	public void writeValueEdit(Object value) {
		Object[] oDriver = (Object[]) value;
		driverId = Formats.STRING.formatValue(oDriver[0]);
		nameField.setText(Formats.STRING.formatValue(oDriver[1]));
		codeField.setText(Formats.STRING.formatValue(oDriver[2]));
		activeBox.setSelected(oDriver[3] == null || (Boolean) oDriver[3]);
		nameField.setEnabled(true);
		codeField.setEnabled(true);
		activeBox.setEnabled(true);
		// Filling the fields fires document events that mark the form dirty, so the flag is
		// cleared afterwards and the record counts as unchanged until the user edits it.
		dirtyManager.setDirty(false);
	}

	/**
	 * Slot order matches the writeValue methods: 0 id, 1 name, 2 code, 3 active as a Boolean.
	 */
	public Object createValue() {
		Object[] oDriver = new Object[4];
		oDriver[0] = driverId;
		oDriver[1] = nameField.getText();
		oDriver[2] = codeField.getText();
		oDriver[3] = activeBox.isSelected();
		return oDriver;
	}

	public Component getComponent() {
		return this;
	}

	private void initComponents() {

		nameField = new JTextField();
		nameLabel = new JLabel();
		codeLabel = new JLabel();
		codeField = new JTextField();
		activeBox = new JCheckBox();

		setBackground(LAFColors.COLOR_PANEL);
		// With a null layout each component is placed by the absolute bounds below: labels at x
		// 20, inputs at x 100, rows 30 pixels apart.
		setLayout(null);

		add(nameField);
		nameField.setBounds(100, 20, 300, 25);

		nameLabel.setForeground(LAFColors.COLOR_LABEL);
		nameLabel.setText(AppLocal.getIntString("driver.name"));
		add(nameLabel);
		nameLabel.setBounds(20, 20, 80, 25);

		codeLabel.setForeground(LAFColors.COLOR_LABEL);
		codeLabel.setText(AppLocal.getIntString("driver.code"));
		add(codeLabel);
		codeLabel.setBounds(20, 50, 80, 25);

		add(codeField);
		codeField.setBounds(100, 50, 300, 25);

		activeBox.setForeground(LAFColors.COLOR_LABEL);
		activeBox.setText(AppLocal.getIntString("label.active"));
		activeBox.setOpaque(false);
		add(activeBox);
		activeBox.setBounds(100, 80, 120, 25);
	}

}
