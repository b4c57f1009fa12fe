/*
 * Tells the user that the database connection failed and offers Close, Restart and Database
 * Settings buttons. Each button stores its own code in ACTSTATUS and disposes the dialog. The
 * constructor sets a global button UI, builds the components, then overwrites their texts with
 * fixed English strings and loads the window icon. ACTSTATUS is the only place the user's choice
 * is recorded.
 */
package com.peltalia.pos.util;

import com.peltalia.beans.BravatraButtonUI2;
import com.peltalia.pos.forms.JRootFrame;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class DatabaseDialog extends javax.swing.JDialog {
    
    /**
     * 0 until a button is pressed. 1 means Close, 2 Restart and 3 Database Settings. Closing
     * through the window frame leaves it at 0.
     */
    public int ACTSTATUS = 0;
    private JButton closeButton;
    private JButton restartButton;
    private JButton settingsButton;
    private JLabel messageLabel;
    private JLabel logoLabel;
    private JPanel mainPanel;
    private JPanel buttonPanel;

    /** Creates the database setup dialog. */
    public DatabaseDialog(JFrame parent, boolean modal) {
        // With modal true, setVisible(true) blocks the caller until one of the handlers disposes
        // the dialog.
        super(parent, modal);
        
        //set the fancy looks
        UIManager.put("ButtonUI", BravatraButtonUI2.class.getName());

        
        // initComponents must run first, because applyTexts uses the labels and buttons it
        // creates.
        initComponents();
        applyTexts();
        try {
            // This replaces the null icon set in initComponents. An IOException only prints its
            // message, leaving the dialog without an icon.
            setIconImage(ImageIO.read(JRootFrame.class.getResourceAsStream("/com/peltalia/images/favicon.png")));
        } catch (IOException ex) {
             System.err.println(ex.getMessage());
        }
    }

    /**
     * These fixed strings replace the title and the bundle-based button texts set in
     * initComponents, so the last assignment decides what is shown.
     */
    private void applyTexts() {
        setTitle("Bravatra Database Setup");
        // Swing renders the HTML text, which centers and wraps the multi-line message inside the
        // label.
        messageLabel.setText("<html>"
        		+ "<div style='text-align:center;'>"
        		+ "<b>Database connection failed</b><br><br>"
        		+ "Bravatra needs MySQL to start.<br>"
        		+ "Use <b>Database Settings</b> to choose this machine's MySQL database<br>"
        		+ "or point this POS to the main Bravatra database on your network."
        		+ "</div>"
        		+ "</html>");
        messageLabel.setToolTipText("Configure MySQL connection details, then restart Bravatra.");
        closeButton.setText("Close");
        restartButton.setText("Restart");
        settingsButton.setText("Database Settings");
        settingsButton.setToolTipText("Open Bravatra configuration and update the MySQL database URL, user, and password.");
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        mainPanel = new javax.swing.JPanel();
        messageLabel = new javax.swing.JLabel();
        logoLabel = new javax.swing.JLabel();
        buttonPanel = new javax.swing.JPanel();
        closeButton = new javax.swing.JButton();
        restartButton = new javax.swing.JButton();
        settingsButton = new javax.swing.JButton();

        // Disposing the window this way calls no handler, which is why ACTSTATUS can stay 0.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Bravatra Configuration Error");
        setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        setIconImage(null);
        setMinimumSize(new java.awt.Dimension(600, 300));
        setResizable(false);
        // The content pane holds only mainPanel, laid out along the line axis.
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.LINE_AXIS));

        mainPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        mainPanel.setMinimumSize(new java.awt.Dimension(200, 200));
        mainPanel.setPreferredSize(new java.awt.Dimension(200, 200));
        mainPanel.setLayout(new java.awt.BorderLayout());

        // The message font is five points larger than the label's default.
        messageLabel.setFont(messageLabel.getFont().deriveFont(messageLabel.getFont().getSize() + 5f));
        messageLabel.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        messageLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        messageLabel.setText("Database Error!");
        messageLabel.setMaximumSize(new java.awt.Dimension(50, 40));
        messageLabel.setMinimumSize(new java.awt.Dimension(50, 40));
        messageLabel.setPreferredSize(new java.awt.Dimension(50, 40));
        // The center region of BorderLayout gives the message whatever space the logo and button
        // rows leave.
        mainPanel.add(messageLabel, java.awt.BorderLayout.CENTER);

        logoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // getResource returns null if the image is missing from the classpath.
        logoLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/logosmall.png")));
        logoLabel.setMaximumSize(new java.awt.Dimension(200, 80));
        logoLabel.setMinimumSize(new java.awt.Dimension(200, 80));
        logoLabel.setPreferredSize(new java.awt.Dimension(200, 80));
        mainPanel.add(logoLabel, java.awt.BorderLayout.PAGE_START);

        buttonPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        buttonPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        buttonPanel.setMaximumSize(new java.awt.Dimension(150, 50));
        buttonPanel.setMinimumSize(new java.awt.Dimension(150, 50));
        buttonPanel.setPreferredSize(new java.awt.Dimension(150, 50));

        closeButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        closeButton.setFont(closeButton.getFont().deriveFont(closeButton.getFont().getSize() + 1f));
        closeButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        closeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/exit.png")));
        // ResourceBundle throws MissingResourceException if the bundle or a key is absent.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pos_messages");
        closeButton.setText(bundle.getString("Button.Close")); // NOI18N
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onClose(evt);
            }
        });
        buttonPanel.add(closeButton);

        restartButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        restartButton.setFont(restartButton.getFont().deriveFont(restartButton.getFont().getSize() + 1f));
        restartButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        restartButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/restart.png")));
        restartButton.setText(bundle.getString("Button.Restart")); // NOI18N
        restartButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onRestart(evt);
            }
        });
        buttonPanel.add(restartButton);

        // settingsButton gets no text here; applyTexts supplies it.
        settingsButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        settingsButton.setFont(settingsButton.getFont().deriveFont(settingsButton.getFont().getSize() + 1f));
        settingsButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        settingsButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/package_settings.png")));
        settingsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSettings(evt);
            }
        });
        buttonPanel.add(settingsButton);

        mainPanel.add(buttonPanel, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(mainPanel);

        // pack sizes the dialog from its components' preferred sizes. The fixed sizes set above,
        // including the 600x300 minimum, shape the result.
        pack();
    }//GEN-END:initComponents

    private void onSettings(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onSettings
        // Settings, Restart and Close each set their own code before dispose, so the code is in
        // place once the window has closed.
        ACTSTATUS = 3;
        dispose();
    }//GEN-LAST:event_onSettings

    private void onRestart(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onRestart
        // Code 2 records a Restart request.
        ACTSTATUS = 2;
        dispose();
    }//GEN-LAST:event_onRestart

    private void onClose(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onClose
        // Code 1 records an explicit Close, as opposed to 0 for closing through the frame.
        ACTSTATUS = 1;
        dispose();
    }//GEN-LAST:event_onClose
        
}
