/*
 * Shows a modal dialog with a text editor and an on-screen keyboard, and returns the entered text
 * or null. The static showEditText overloads find the window that holds the given component and
 * build the dialog as its child. They then set the title, message and icon and block in
 * setVisible(true) until the dialog hides. OK copies the editor's text into m_value before
 * disposing, while Cancel and closing the window dispose without touching it, so it keeps the null
 * set in init. Button labels come from a resource bundle that is loaded once into a static field
 * shared by every instance.
 */
package com.peltalia.beans;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class JTextDialog extends javax.swing.JDialog {

	/**
	 * Filled lazily by the first init call and reused by every later dialog; initComponents reads
	 * the button labels from it, so it must be loaded before initComponents runs.
	 */
	private static LocaleResources m_resources;
	
	/**
	 * Result read by showEditText once the modal dialog returns: null after Cancel or window
	 * close, otherwise the editor text at the moment OK was pressed.
	 */
	private String m_value;

    /** Creates new form JTextDialog */
    public JTextDialog(Frame parent, boolean modal) {
        super(parent, modal);
		init();
    }

    /** Creates new form JTextDialog */
    public JTextDialog(Dialog parent, boolean modal) {
        super(parent, modal);
		init();
	}

	/**
	 * The steps run in this order because the resources must be loaded before initComponents reads
	 * the button texts, and the default-button and keyboard wiring need the components that
	 * initComponents creates; with jcmdOK as default button, Enter acts like pressing OK.
	 */
	private void init() {
		if (m_resources == null) {
			m_resources = new LocaleResources();
			m_resources.addBundleName("beans_messages");
		}
        initComponents();
        setLocationRelativeTo(getParent());
        getRootPane().setDefaultButton(jcmdOK);

		// The keyboard panel is attached to the text editor before the editor is reset, emptied
		// and activated, so each dialog starts blank.
		m_jtext.addEditorKeys(m_jKeys);
		m_jtext.reset();
		m_jtext.setText("");
        m_jtext.activate();

		m_value = null;
	}

	/**
	 * Three-argument private overload, separate from JDialog.setTitle(String), which it calls for
	 * the window title; the message and icon go into the label at the top, and a null message or
	 * icon leaves that part of the label empty.
	 */
	private void setTitle(String title, String message, Icon icon) {
		setTitle(title);
		m_lblMessage.setText(message);
		m_lblMessage.setIcon(icon);
	}

	// Metodos estaticos de edicion
	public static String showEditText(Component parent, String title) {
		return showEditText(parent, title, null, null);
	}
	
	public static String showEditText(Component parent, String title, String message) {
		return showEditText(parent, title, message, null);
	}

	public static String showEditText(Component parent, String title, String message, Icon icon) {

		// The parent must sit inside a Frame or a Dialog: a Frame takes the first constructor, and
		// every other window is cast to Dialog.
		Window window = SwingUtilities.windowForComponent(parent);

		JTextDialog myMsg;
		if (window instanceof Frame) {
			myMsg = new JTextDialog((Frame) window, true);
		} else {
			myMsg = new JTextDialog((Dialog) window, true);
		}
		myMsg.setTitle(title, message, icon);
		// The dialog is modal, so this call blocks until OK, Cancel or closing hides it, and the
		// m_value read next is final.
		myMsg.setVisible(true);
		return myMsg.m_value;
	}
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jcmdOK = new javax.swing.JButton();
        jcmdCancel = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jPanelGrid = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        m_jtext = new com.peltalia.editor.JEditorStringKB();
        m_jKeys = new com.peltalia.editor.JEditorKB();
        m_jPanelTitle = new javax.swing.JPanel();
        m_lblMessage = new javax.swing.JLabel();

        // Closing through the window frame goes to formWindowClosing, which behaves like Cancel.
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        jcmdOK.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        jcmdOK.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        jcmdOK.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png"))); // NOI18N
        jcmdOK.setText(m_resources.getString("button.ok"));
        jcmdOK.setMargin(new java.awt.Insets(8, 16, 8, 16));
        jcmdOK.setMaximumSize(new java.awt.Dimension(97, 45));
        jcmdOK.setMinimumSize(new java.awt.Dimension(97, 45));
        jcmdOK.setPreferredSize(new java.awt.Dimension(97, 45));
        jcmdOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdOKActionPerformed(evt);
            }
        });
        jPanel1.add(jcmdOK);

        jcmdCancel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        jcmdCancel.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        jcmdCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_cancel.png"))); // NOI18N
        jcmdCancel.setText(m_resources.getString("button.cancel"));
        jcmdCancel.setMargin(new java.awt.Insets(8, 16, 8, 16));
        jcmdCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jcmdCancelActionPerformed(evt);
            }
        });
        jPanel1.add(jcmdCancel);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        jPanel2.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.LINE_AXIS));

        jPanelGrid.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanelGrid.setLayout(new javax.swing.BoxLayout(jPanelGrid, javax.swing.BoxLayout.LINE_AXIS));

        jPanel3.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel3.setLayout(new javax.swing.BoxLayout(jPanel3, javax.swing.BoxLayout.Y_AXIS));

        jPanel4.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel4.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel4.setLayout(new java.awt.BorderLayout());

        m_jtext.setName(""); // NOI18N
        jPanel4.add(m_jtext, java.awt.BorderLayout.PAGE_END);

        jPanel3.add(jPanel4);

        m_jKeys.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel3.add(m_jKeys);

        jPanelGrid.add(jPanel3);

        jPanel2.add(jPanelGrid);

        getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

        m_jPanelTitle.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        m_jPanelTitle.setLayout(new java.awt.BorderLayout());

        m_lblMessage.setBackground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_lblMessage.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_lblMessage.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, com.peltalia.pos.config.LAFColors.COLOR_PANEL), javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        m_jPanelTitle.add(m_lblMessage, java.awt.BorderLayout.CENTER);

        getContentPane().add(m_jPanelTitle, java.awt.BorderLayout.NORTH);

        // setLocationRelativeTo(null) centres the dialog on the screen here, but init then calls
        // setLocationRelativeTo(getParent()), which decides the final position.
        setSize(new java.awt.Dimension(584, 431));
        setLocationRelativeTo(null);
    }

    /**
     * The text is stored before dispose so that showEditText, resuming after setVisible, finds it
     * in m_value.
     */
    private void jcmdOKActionPerformed(java.awt.event.ActionEvent evt) {
		m_value = m_jtext.getText();
        setVisible(false);
		dispose();
    }

    /**
     * m_value is not set here, so showEditText returns the null left by init.
     */
    private void jcmdCancelActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
		dispose();
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        setVisible(false);
		dispose();
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanelGrid;
    private javax.swing.JButton jcmdCancel;
    private javax.swing.JButton jcmdOK;
    private com.peltalia.editor.JEditorKB m_jKeys;
    private javax.swing.JPanel m_jPanelTitle;
    private com.peltalia.editor.JEditorStringKB m_jtext;
    private javax.swing.JLabel m_lblMessage;
}
