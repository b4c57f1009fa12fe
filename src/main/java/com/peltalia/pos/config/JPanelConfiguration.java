/*
 * Builds and runs the settings screen: a tabbed set of PanelConfig editors that all read from and
 * write to one AppConfig, which is built from the configuration file named by the application
 * properties. On a PDA edition the prebuilt tabs are discarded and five editors are added in
 * scroll panes; otherwise each editor goes into a prebuilt tab and a Business tab is inserted
 * third. activate reloads every editor from the file, Save pushes every editor's values into the
 * config and writes it, and deactivate asks whether to save when any editor reports changes. One
 * more button reloads from the file and another deletes it after a typed confirmation.
 */
package com.peltalia.pos.config;

import com.peltalia.data.gui.JMessageDialog;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppProperties;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.forms.ProductEdition;
import com.peltalia.pos.util.RenderCheck;
import com.peltalia.pos.util.StringUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JPanelConfiguration extends JPanel implements JPanelView {

    /**
     * Editors in the order they were added. In the non-PDA layout this order matches the tab
     * order, and the tab listener relies on that when it uses index 7 for both.
     */
    private List<PanelConfig> m_panelconfig;
    /**
     * Single configuration object shared by every editor: loadProperties and saveProperties pass
     * it to each one, and the factory reset deletes its backing file.
     */
    private AppConfig config;
    protected AppView m_App;
    private JPanel jPanelDatabase;
    private JPanel jPanelEmail;
    private JPanel jPanelGeneral;
    private JPanel jPanelLocale;
    private JPanel jPanelOnlineStore;
    private JPanel jPanelPayment;
    private JPanel jPanelPeripherals;
    private JPanel jPanelRemoteAccess;
    private JPanel jPanelWhatsApp;
    private JScrollPane jScrollPane1;
    private JLabel jSerial;
    private JTabbedPane jTabbedPane1;
    private JButton jbtnCancel;
    private JButton jbtnRestore;
    private JButton jbtnSave;

    /** Creates new form JPanelConfiguration */
    public JPanelConfiguration(AppView app) {
        this(app, app.getProperties());
        m_App = app;
    }

    
    /**
     * Takes the properties separately so the config file comes from props rather than from app.
     * app may be null, in which case no DataLogicSystem is looked up and the Peripheral and
     * Business editors receive null.
     */
    public JPanelConfiguration(AppView app, AppProperties props) {
        
        m_App = app;
        // Created before initComponents and the editors so every editor later shares this one
        // instance; nothing is read from disk until activate calls loadProperties.
        config = new AppConfig(props.getConfigFile());        
        initComponents();        
        m_panelconfig = new ArrayList<>();
        if (ProductEdition.isPda()){
            // Drops the nine prebuilt tabs. Their empty containers stay in the fields but are
            // never shown, and each editor instead gets its own tab titled by getTitle through
            // addConfigurationPanel.
            jTabbedPane1.removeAll();
            addConfigurationPanel(new JPanelConfigDatabase());
            addConfigurationPanel(new JPanelConfigGeneral());          
            addConfigurationPanel(new JPanelConfigPeripheral(m_App));            
            addConfigurationPanel(new JPanelConfigLocale());   
            addConfigurationPanel(new JPanelConfigPayment()); 
            
            // Factory reset is hidden here; restoreProperties also returns early on PDA.
            jbtnRestore.setVisible(false);
            jSerial.setText("PDA licence");
            
        }else{
            // Each editor's component goes into the matching prebuilt tab container, whose
            // LINE_AXIS BoxLayout lets it fill the tab's width.
            PanelConfig p = new JPanelConfigDatabase();
            m_panelconfig.add(p);
            jPanelDatabase.add(p.getConfigComponent()); 

            p = new JPanelConfigGeneral();
            m_panelconfig.add(p);
            jPanelGeneral.add(p.getConfigComponent());
            
            JPanel panelBusiness = new JPanel();
            panelBusiness.setBackground(LAFColors.COLOR_PANEL);
            panelBusiness.setLayout(new BoxLayout(panelBusiness, BoxLayout.LINE_AXIS));
            // The Business editor needs DataLogicSystem, fetched by class name from the
            // application's bean registry; with no AppView it receives null.
            DataLogicSystem m_DataLogicSystem = null;
            if (m_App != null) {
                m_DataLogicSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
            }
            p = new JPanelConfigBusiness(m_App, m_DataLogicSystem);
            m_panelconfig.add(p);
            panelBusiness.add(p.getConfigComponent());
            // Inserted at index 2 after Database and General, so Peripherals moves to 3 and every
            // later tab shifts by one: Locale 4, Email 5, WhatsApp 6, Payment 7, Online Store 8,
            // Remote Access 9.
            jTabbedPane1.insertTab("Business", null, panelBusiness, null, 2);

            p = new JPanelConfigPeripheral(m_App);
            m_panelconfig.add(p);
            jPanelPeripherals.add(p.getConfigComponent());  
            
            p = new JPanelConfigLocale();
            m_panelconfig.add(p);
            jPanelLocale.add(p.getConfigComponent()); 

            p = new JPanelConfigEmail();
            m_panelconfig.add(p);
            jPanelEmail.add(p.getConfigComponent()); 
            
            p = new JPanelConfigWhatsApp();
            m_panelconfig.add(p);
            jPanelWhatsApp.add(p.getConfigComponent()); 

            p = new JPanelConfigPayment();
            m_panelconfig.add(p);
            jPanelPayment.add(p.getConfigComponent());       
            
            p = new JPanelConfigOnlineStore();
            m_panelconfig.add(p);
            jPanelOnlineStore.add(p.getConfigComponent());      
            
            p = new JPanelConfigRemoteAccess();
            m_panelconfig.add(p);
            jPanelRemoteAccess.add(p.getConfigComponent());    
            
            // Demo builds show a fixed label instead of the serial key from RenderCheck.
            if (StringUtils.m_blIsDemo) jSerial.setText("Key: DEMO"); else jSerial.setText("Key: " + RenderCheck.getSerialKey());
            
            // The payment tab reloads its settings each time it is selected
            jTabbedPane1.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(final ChangeEvent event) {
                    final int index = ((JTabbedPane)event.getSource()).getSelectedIndex();
                    // Index 7 is Payment both as a tab and in m_panelconfig, because the Business
                    // tab and its editor were both placed third. Adding or reordering tabs must
                    // keep the two in step or another editor will reload. The reload reads the
                    // in-memory config without calling config.load().
                    if (index==7) m_panelconfig.get(7).loadProperties(config);
                }});            
        } 
    }
    
    /**
     * Factory reset. It deletes the configuration file through AppConfig, then reloads the
     * editors, which now read whatever AppConfig.load yields with the file gone. If deletion
     * fails, the editors keep their current values and an error dialog is shown.
     */
    private void restoreProperties(){
        if (ProductEdition.isPda()){
            return;
        }else{
            if (config.delete()){
                loadProperties();
            } else {
                // -33554432 is the same MessageInf code used for the save failure below.
                JMessageDialog.showMessage(this, new MessageInf(-33554432, AppLocal.getIntString("message.cannotdeleteconfig")));
            }
        }     
    }
    
 
    /**
     * PDA path only: wraps the editor in a borderless scroll pane so long forms scroll, and
     * appends it as a new tab. List order and tab order stay aligned because both are appended
     * together.
     */
    private void addConfigurationPanel(PanelConfig p){
        m_panelconfig.add(p);
        
        JScrollPane pane = new JScrollPane(p.getConfigComponent());
        pane.setBorder(null);
        jTabbedPane1.addTab(p.getTitle(), pane);
        
    }
    
    
    /**
     * config.load must run before the loop so every editor reads the file's current contents
     * rather than values left in memory.
     */
    private void loadProperties() {

        config.load();

        for (PanelConfig p : m_panelconfig) {
            p.loadProperties(config);
        }
    }

    /**
     * Every editor writes its fields into config before the single save. If the save throws, the
     * edits remain in config and in the editors but nothing reaches disk, and the editors are not
     * reloaded either way.
     */
    private void saveProperties() {

        for (PanelConfig p : m_panelconfig) {
            p.saveProperties(config);
        }

        try {
            config.save();

            // Shown only after save returns normally; nothing here applies the new settings to the
            // running application.
            JOptionPane.showMessageDialog(
                    getParent(), 
                    AppLocal.getIntString("message.restartchanges"), 
                    AppLocal.getIntString("message.title"), 
                    JOptionPane.INFORMATION_MESSAGE
            );
        } catch (IOException eIO) {
            // The IOException is passed along with the localized text.
            JMessageDialog.showMessage(
                    getParent(), 
                    new MessageInf(-33554432, AppLocal.getIntString("message.cannotsaveconfig"), eIO)
            );
        }
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Configuration");
    }

    @Override
    public void activate() {
        // Runs each time the view is shown, so editors start from the file's contents rather than
        // whatever they held when the view was last left.
        loadProperties();
    }

    /**
     * Returns whether the view may be left. If any editor reports hasChanged, the user is asked:
     * Yes saves and leaves, No leaves without saving, and Cancel or closing the dialog returns
     * false and keeps the view open. saveProperties reports its own IOException, so Yes returns
     * true even when writing failed.
     */
    @Override
    public boolean deactivate() {

        boolean changed = false;

        // The loop does not stop at the first change, so hasChanged is called on every editor.
        for (PanelConfig p : m_panelconfig) {
            if (p.hasChanged()) {
                changed = true;
            }
        }

        if (changed) {
            int res = JOptionPane.showConfirmDialog(
                    this, 
                    AppLocal.getIntString("message.wannasave"), 
                    AppLocal.getIntString("title.editor"), 
                    JOptionPane.YES_NO_CANCEL_OPTION, 
                    JOptionPane.QUESTION_MESSAGE
            );

            if (res == JOptionPane.YES_OPTION) {
                saveProperties();
                return true;
            } else if (res == JOptionPane.NO_OPTION) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds nine empty tab containers in the fixed order Database, General, Peripherals, Locale,
     * Email, WhatsApp, Payment, Online Store, Remote Access. The constructor then fills them or,
     * on PDA, removes them.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTabbedPane1 = new JTabbedPane();
        jPanelDatabase = new JPanel();
        jPanelGeneral = new JPanel();
        jPanelPeripherals = new JPanel();
        jPanelLocale = new JPanel();
        jPanelEmail = new JPanel();
        jPanelWhatsApp = new JPanel();
        jPanelPayment = new JPanel();
        jPanelOnlineStore = new JPanel();
        jPanelRemoteAccess = new JPanel();
        jbtnCancel = new JButton();
        jbtnRestore = new JButton();
        jbtnSave = new JButton();
        jSerial = new JLabel();

        setBackground(LAFColors.COLOR_PANEL);

        jScrollPane1.setBackground(LAFColors.COLOR_PANEL);
        jScrollPane1.setBorder(null);
        jScrollPane1.setOpaque(false);

        jTabbedPane1.setBackground(LAFColors.COLOR_PANEL);
        jTabbedPane1.setForeground(LAFColors.COLOR_LABEL);
        jTabbedPane1.setOpaque(true);

        jPanelDatabase.setBackground(LAFColors.COLOR_PANEL);
        jPanelDatabase.setLayout(new BoxLayout(jPanelDatabase, BoxLayout.LINE_AXIS));
        jTabbedPane1.addTab("Database", jPanelDatabase);
        jPanelDatabase.getAccessibleContext().setAccessibleName("");

        jPanelGeneral.setBackground(LAFColors.COLOR_PANEL);
        jPanelGeneral.setLayout(new BoxLayout(jPanelGeneral, BoxLayout.LINE_AXIS));
        jTabbedPane1.addTab("General", jPanelGeneral);

        jPanelPeripherals.setBackground(LAFColors.COLOR_PANEL);
        jPanelPeripherals.setLayout(new BoxLayout(jPanelPeripherals, BoxLayout.LINE_AXIS));
        jTabbedPane1.addTab("Peripherals", jPanelPeripherals);

        jPanelLocale.setBackground(LAFColors.COLOR_PANEL);
        jPanelLocale.setLayout(new BoxLayout(jPanelLocale, BoxLayout.LINE_AXIS));
        jTabbedPane1.addTab("Locale", jPanelLocale);

        jPanelEmail.setBackground(LAFColors.COLOR_PANEL);
        jPanelEmail.setLayout(new BoxLayout(jPanelEmail, BoxLayout.LINE_AXIS));
        jTabbedPane1.addTab("Email", jPanelEmail);
        
        jPanelWhatsApp.setBackground(LAFColors.COLOR_PANEL);
        jPanelWhatsApp.setLayout(new BoxLayout(jPanelWhatsApp, BoxLayout.LINE_AXIS));
        jTabbedPane1.addTab("WhatsApp", jPanelWhatsApp);

        jPanelPayment.setBackground(LAFColors.COLOR_PANEL);
        jPanelPayment.setLayout(new BoxLayout(jPanelPayment, BoxLayout.LINE_AXIS));
        jTabbedPane1.addTab("Payment", jPanelPayment);

        jPanelOnlineStore.setBackground(LAFColors.COLOR_PANEL);
        jPanelOnlineStore.setLayout(new BoxLayout(jPanelOnlineStore, BoxLayout.LINE_AXIS));
        jTabbedPane1.addTab("Online Store", jPanelOnlineStore);
        
        jPanelRemoteAccess.setLayout(new BoxLayout(jPanelRemoteAccess, BoxLayout.LINE_AXIS));
        jTabbedPane1.addTab("Remote Access", jPanelRemoteAccess);

        // The tabbed pane sits inside a scroll pane, so the whole tab set scrolls when the window
        // is smaller than it.
        jScrollPane1.setViewportView(jTabbedPane1);
        jTabbedPane1.getAccessibleContext().setAccessibleDescription("");

        jbtnCancel.setBackground(LAFColors.COLOR_BUTTON);
        jbtnCancel.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        // This button shows the Button.Restore text and reloads from the file; the factory reset
        // is jbtnRestore below, labelled with Button.Factory.
        jbtnCancel.setText(AppLocal.getIntString("Button.Restore"));
        jbtnCancel.setMaximumSize(new Dimension(90, 30));
        jbtnCancel.setMinimumSize(new Dimension(90, 30));
        jbtnCancel.setPreferredSize(new Dimension(90, 30));
        jbtnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jbtnCancelActionPerformed(e);
            }
        });

        jbtnRestore.setBackground(LAFColors.COLOR_BUTTON);
        jbtnRestore.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jbtnRestore.setText(AppLocal.getIntString("Button.Factory"));
        jbtnRestore.setMaximumSize(new Dimension(110, 30));
        jbtnRestore.setMinimumSize(new Dimension(110, 30));
        jbtnRestore.setPreferredSize(new Dimension(110, 30));
        jbtnRestore.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jbtnRestoreActionPerformed(e);
            }
        });

        jbtnSave.setBackground(LAFColors.COLOR_BUTTON);
        jbtnSave.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jbtnSave.setText(AppLocal.getIntString("Button.Save"));
        jbtnSave.setMaximumSize(new Dimension(80, 30));
        jbtnSave.setMinimumSize(new Dimension(80, 30));
        jbtnSave.setPreferredSize(new Dimension(80, 30));
        jbtnSave.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                jbtnSaveActionPerformed(e);
            }
        });

        jSerial.setForeground(LAFColors.COLOR_LABEL);

        // Top: the scroll pane stretches across the width and takes the remaining height. Bottom
        // row: the serial label on the left, then a gap that can grow without limit and pushes
        // Save, factory reset and reload to the right edge, in that order.
        GroupLayout layout = new GroupLayout(this);

        this.setLayout(layout);

        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jSerial)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jbtnSave, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnRestore, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jbtnCancel, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jbtnRestore, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jbtnSave, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jSerial))
                .addContainerGap())
        );
    }

    /**
     * Discards unsaved edits by reloading every editor from the configuration file after Yes; No
     * or closing the dialog changes nothing.
     */
    private void jbtnCancelActionPerformed(ActionEvent e) {

        int res = JOptionPane.showConfirmDialog(
                this, 
                AppLocal.getIntString("message.configrestore"), 
                AppLocal.getIntString("message.title"), 
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.QUESTION_MESSAGE
        );

        if (res == JOptionPane.YES_OPTION) {
            loadProperties();
        }
    }

    /**
     * Two-step guard before deleting the configuration: a Yes/No prompt, then an OK/Cancel dialog
     * whose typed text must match CONFIRM ignoring case. "confirm" passes, but " CONFIRM" with a
     * leading space does not, because the text is not trimmed. Cancel or closing either dialog
     * does nothing and shows no message.
     */
    private void jbtnRestoreActionPerformed(ActionEvent e) {
        // First message
        int firstConfirm = JOptionPane.showConfirmDialog(
                this, 
                AppLocal.getIntString("message.configfactory"), 
                AppLocal.getIntString("message.title"), 
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.QUESTION_MESSAGE
        );

        if (firstConfirm == JOptionPane.YES_OPTION) {
            // Create a custom dialog panel with a text input
            JPanel confirmPanel = new JPanel();
            confirmPanel.setLayout(new BoxLayout(confirmPanel, BoxLayout.Y_AXIS));

            // Create label and text field
            JLabel promptLabel = new JLabel("Type 'CONFIRM' to reset to factory settings:");
            JTextField confirmTextField = new JTextField(10);

            // Add components to panel
            confirmPanel.add(promptLabel);
            confirmPanel.add(confirmTextField);

            // Show confirmation dialog with custom text input
            int secondConfirm = JOptionPane.showConfirmDialog(
                    this, 
                    confirmPanel, 
                    "Confirm Reset", 
                    JOptionPane.OK_CANCEL_OPTION, 
                    JOptionPane.WARNING_MESSAGE
            );

            // Check if user confirmed and entered correct text
            if (secondConfirm == JOptionPane.OK_OPTION) {
                String confirmationText = confirmTextField.getText();

                // equalsIgnoreCase is called on the literal, so null text simply fails the match
                // instead of throwing.
                if ("CONFIRM".equalsIgnoreCase(confirmationText)) {
                    // Proceed with restoring settings
                    restoreProperties();

                    // Show a success message
                    JOptionPane.showMessageDialog(
                            this, 
                            "Factory reset completed successfully!", 
                            "Success", 
                            JOptionPane.INFORMATION_MESSAGE
                    );
                } else {
                    // Incorrect confirmation text
                    JOptionPane.showMessageDialog(
                            this, 
                            "Incorrect confirmation text. Reset aborted.", 
                            "Error", 
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        }
    }                                

    /**
     * Saves at once without a confirmation prompt; only deactivate asks about unsaved changes.
     */
    private void jbtnSaveActionPerformed(ActionEvent e) {
        saveProperties();
    } 
}
