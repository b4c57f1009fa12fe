/*
 * Shows a modal dialog with the update history page rendered as HTML and lets the user either
 * launch the updater window or cancel. showhistory builds a fresh dialog on each call and blocks
 * until it closes. Its Update button calls update, which constructs the updater, hides this frame
 * and shows the updater, reporting any startup exception in an error box.
 */
package com.peltalia.pos.update;

import com.bravatra.updater.Updater;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class UpdateInfo extends JFrame {

	private JEditorPane infoPane;
	private JScrollPane scp;
	private JButton ok;
	private JButton cancel;

	
	public UpdateInfo() {
		
	}
	
	public void showhistory(String currentversion, String availableversion){
		
		JDialog dlg = new JDialog(this,"",Dialog.ModalityType.DOCUMENT_MODAL);
		dlg.setTitle("Salecualtor Update");
			
		scp = new JScrollPane(infoPane);
		infoPane = new JEditorPane();
		infoPane.setEditable(false);
		infoPane.setContentType("text/html");
		try {
			// If loading the page throws, a fixed HTML notice takes its place, so the dialog still
			// opens with readable content.
			infoPane.setPage("http://www.pos-vendor.example/update/history.html");
		} catch (Exception e) {
			infoPane.setContentType("text/html");
			infoPane.setText("<html>Could not load</html>");
		}
		
		scp = new JScrollPane();
		scp.setViewportView(infoPane);	
	
		ok = new JButton("Update");
		ok.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
			
		// Both button actions act on the enclosing UpdateInfo frame, so dispose() here closes that
		// frame rather than the dialog.
		cancel = new JButton("Cancel");
		cancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		
		Container c = dlg.getContentPane();
		c.setLayout(new BorderLayout());
		c.add(new JScrollPane(infoPane),BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttons.add(ok);
		buttons.add(cancel);
		c.add(buttons, BorderLayout.SOUTH);
		
		dlg.pack();
		dlg.setSize(500, 400);
		// setModal(true) switches the dialog to application modality, so the setVisible call below
		// blocks until the dialog is closed.
		dlg.setModal(true);
		dlg.setLocationRelativeTo(dlg.getParent());
		dlg.setVisible(true);
	}

	private void update(){
		try{
		Updater updaterframe=new Updater("");
		setVisible(false); // hide this frame
		updaterframe.setVisible(true);
		
	}catch(Exception ex){
		ex.printStackTrace();
		JOptionPane.showMessageDialog(null, "The updater could not be started.", "Salecualtor Update", JOptionPane.ERROR_MESSAGE);
	}
	}

}
