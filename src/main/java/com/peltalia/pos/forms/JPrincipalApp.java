/*
 * Builds the main panel a logged-in user works in: a collapsible left menu and a right-hand
 * CardLayout area where views are swapped by key. The constructor loads the user's permissions,
 * builds two header buttons and runs a BeanShell menu script that calls the ScriptMenu,
 * ScriptGroup and ScriptSubmenu builders. Menu entries are Actions whose "taskname" value is
 * checked against those permissions. showTask creates views on first use and caches them, only
 * switching when the current view agrees to deactivate; executeTask runs one-shot process beans.
 * Maintenance entries are inner Action classes that mostly hand off to Backup.
 */
package com.peltalia.pos.forms;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.JMessageDialog;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.data.loader.Transaction;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.sales.ItemAvailabilityDialog;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.util.Activate;
import com.peltalia.pos.util.Backup;
import com.peltalia.pos.util.Hashcypher;
import com.peltalia.pos.util.StringUtils;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

/**
 * Swing panel for one logged-in user; its public methods (getNotificator, getNotificatorMenu,
 * activate, deactivate, showTask, executeTask) are how the rest of the program drives it.
 */
public class JPrincipalApp extends JPanel implements AppUserView {
    /**
     * Only used to log failures while loading the menu script in the constructor.
     */
    private static Logger logger = Logger.getLogger("com.peltalia.pos.forms.JPrincipalApp");
    
    /**
     * Owning root app; supplies beans, the database session and the wait cursor, and is closed by
     * the exit and user buttons.
     */
    private JRootApp m_appview;
    private AppUser m_appuser;
    /**
     * Looked up from the bean factory; it provides the menu and SQL resources and performs the
     * password change.
     */
    private DataLogicSystem m_dlSystem;
    
    /**
     * Header button showing the user's name and icon; clicking it closes the app view.
     */
    private JButton m_principalnotificator;
    /**
     * Header button that shows or hides the left menu.
     */
    private JButton m_principalnotificatormenu;
    
    /**
     * View currently shown in the card area, or null while the blank "<NULL>" card is showing;
     * showTask and deactivate ask it to deactivate before anything else is shown.
     */
    private JPanelView m_jLastView;
    /**
     * First permitted action added by any ScriptGroup while the menu is built; activate fires it
     * once and then clears it.
     */
    private Action m_actionfirst;
    
    /** Creates new form JPrincipalApp */
    public JPrincipalApp(JRootApp appview, AppUser appuser) {
        m_appview = appview;	
        m_appuser = appuser;
        
        // Permissions must be filled before the menu script runs, because ScriptGroup.addAction
        // and several ScriptSubmenu adders call hasPermission while the menu is being built.
        m_dlSystem = (DataLogicSystem) m_appview.getBean("com.peltalia.pos.forms.DataLogicSystem");    
        m_appuser.fillPermissions(m_dlSystem); 
        
        m_actionfirst = null;
        m_jLastView = null;
        
        // Both maps must exist before the menu script runs, since addSubmenu writes into
        // m_aPreparedViews during evaluation.
        m_aPreparedViews = new HashMap<>();
        m_aCreatedViews = new HashMap<>();
        
        // Creates m_jPanelLeft, m_jPanelTitle and m_jPanelContainer, which every step below uses.
        initComponents();
        
        // Applied before the menu is built, because the builders copy getComponentOrientation()
        // onto each pane and button they create.
        applyComponentOrientation(appview.getComponentOrientation());
        
    	m_principalnotificator = new JButton();
        
        m_principalnotificator.setBackground(LAFColors.COLOR_BUTTON);   
        m_principalnotificator.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_principalnotificator.setPreferredSize(new Dimension(150, 36));
        
        m_principalnotificator.setText(m_appuser.getName());
        m_principalnotificator.setIcon(m_appuser.getIcon());
   	
        m_principalnotificator.setFocusable(false);
        
        // With right-to-left text the label sits left of the icon, otherwise to its right.
        if (StringUtils.m_blIsRTL)
        	m_principalnotificator.setHorizontalTextPosition(SwingConstants.LEFT);
        else
        	m_principalnotificator.setHorizontalTextPosition(SwingConstants.RIGHT);
        
        m_principalnotificator.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent e) {   
                    	  try
                    	  {                            
                              // Any exception from closing is only printed to standard error; the
                              // panel stays as it is.
                              m_appview.closeAppView();
                          }   
                          catch (Exception ex)
                          {
                              System.err.println(ex.getMessage());
                          } 
                      }
                  });
        
        m_principalnotificatormenu = new JButton();
        
        m_principalnotificatormenu.setBackground(LAFColors.COLOR_BUTTON_START);   
        m_principalnotificatormenu.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_principalnotificatormenu.setPreferredSize(new Dimension(60, 36));
        
        m_principalnotificatormenu.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/menu.png")));
    
        m_principalnotificatormenu.setFocusable(false);
        
        m_principalnotificatormenu.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent e) {     
                    	  try
                    	  { 
                        	  // Flips the current visibility of the menu scroll pane.
                        	  setMenuVisible(!m_jPanelLeft.isVisible());
                          }   
                          catch (Exception ex)
                          {
                              System.err.println(ex.getMessage());
                          } 
                      }
                  });
           
        // The title strip stays hidden until showTask displays a view that returns a non-null
        // title.
        m_jPanelTitle.setVisible(false); 
        m_jPanelLeft.setBorder(null);
        
        m_jPanelLeft.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelLeft.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));         
        m_jPanelLeft.getVerticalScrollBar().setBackground(LAFColors.COLOR_PANEL);  
        // Custom scrollbar look: panel colours for track and thumb, and zero-sized arrow buttons
        // so only the track and thumb are drawn.
        m_jPanelLeft.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
        	
            protected void configureScrollBarColors() {
                this.thumbColor = LAFColors.COLOR_PANEL_LIGHT;
                this.trackColor = LAFColors.COLOR_PANEL;
            }
            protected JButton createDecreaseButton(int orientation) {
                return createArrowButton();
            }
            protected JButton createIncreaseButton(int orientation) {
            	return createArrowButton();  
            }
            private JButton createArrowButton() {
                JButton button = new JButton(); 
                button.setBackground(LAFColors.COLOR_BUTTON); 
                button.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                // Preferred, minimum and maximum sizes are all zero so the layout gives the arrow
                // buttons no space.
                button.setPreferredSize(new Dimension(0, 0));
                button.setMinimumSize(new Dimension(0, 0)); 
                button.setMaximumSize(new Dimension(0, 0));
                return button;
            }
        });
        
        // Registers an empty card under "<NULL>" so showView has a card to show before any view
        // exists; deactivate returns to it.
        m_jPanelContainer.add(new JPanel(), "<NULL>");
        showView("<NULL>");

		try {
			// The menu script comes from the system resource "Menu.PDA" or "Menu.Root" depending
			// on the edition; if evaluating it throws ScriptException, the bundled root template
			// is tried instead.
			m_jPanelLeft.setViewportView(getScriptMenu(m_dlSystem.getResourceAsText(ProductEdition.isPda() ? "Menu.PDA" : "Menu.Root")));
		} catch (ScriptException e) {
			logger.log(Level.SEVERE, "Cannot read Menu.Root resource. Trying defaut menu.", e);
            try {
                 // Fallback menu; if this also fails the error is only logged and the left pane
                 // keeps no menu.
                 m_jPanelLeft.setViewportView(getScriptMenu(StringUtils.readResource("/com/peltalia/pos/templates/Menu.Root.txt")));
            } catch (IOException e1) {
                    logger.log(Level.SEVERE, "Cannot read default menu", e1);
            } catch (ScriptException e1) {
                    logger.log(Level.SEVERE, "Cannot read default menu", e1);
            }
		}

        // The menu starts hidden; the user opens it with the menu button.
        setMenuVisible(false);
    }
    
    public JRootApp getAppview() {
        return m_appview;
    }

	/**
	 * In the PDA edition the passed script is ignored and the bundled PDA template is read
	 * instead. Otherwise one icon path in the script text may be rewritten. The script is then
	 * evaluated in a BeanShell engine with the variable "menu" bound to a fresh ScriptMenu; its
	 * addGroup calls fill the task pane container that is returned.
	 */
	private Component getScriptMenu(String menuscript) throws ScriptException {
        if (ProductEdition.isPda()) {
            try {
                menuscript = StringUtils.readResource("/com/peltalia/pos/templates/Menu.PDA.txt");
            } catch (IOException e) {
                throw new ScriptException("Cannot read PDA menu", e);
            }
        } else {
        	// Text swap on the script source: the entry pairing the driver icon with
        	// "Menu.Waiters" gets the waiter icon. Only that exact text, with a comma and one
        	// space between the two quoted values, matches.
        	if (menuscript != null)
        		menuscript = menuscript.replace("\"/com/peltalia/images/driver.png\", \"Menu.Waiters\"", "\"/com/peltalia/images/waiter.png\", \"Menu.Waiters\"");
        }

        ScriptMenu script = new ScriptMenu();
        ScriptEngine engine = ScriptFactory.getScriptEngine(ScriptFactory.BEANSHELL);
        // The script reaches the builder only through the name "menu", so menu resources must use
        // that name.
        engine.put("menu", script);
        engine.eval(menuscript);
        return script.getTaskPane();
    }
	
    /**
     * Top-level builder handed to the menu script; each addGroup appends one collapsible task pane
     * to the container in call order.
     */
    public class ScriptMenu {

        private JXTaskPaneContainer taskpane;

        /**
         * Private, so only this panel creates it; orientation and background are copied from the
         * outer panel.
         */
        private ScriptMenu() {
            taskpane = new JXTaskPaneContainer();  
            taskpane.applyComponentOrientation(getComponentOrientation());
            taskpane.setBackground(LAFColors.COLOR_PANEL);
        }

        public ScriptGroup addGroup(String groupName) {
            ScriptGroup taskgroup = new ScriptGroup(groupName);
            ((Container) taskpane).add(taskgroup.getTaskGroup());
            return taskgroup;
        }
        
        public JXTaskPaneContainer getTaskPane() {
            return taskpane;
        }
    }
    
    /**
     * One collapsible menu group. It starts invisible and only becomes visible once addAction adds
     * a permitted button, so a group with no permitted entries never shows.
     */
    public class ScriptGroup {

        private JXTaskPane taskgroup;

        private ScriptGroup(String groupName) {
            taskgroup = new JXTaskPane();
            
            taskgroup.applyComponentOrientation(getComponentOrientation());  
            taskgroup.setFocusable(false);
            taskgroup.setRequestFocusEnabled(false);
            taskgroup.setTitle(AppLocal.getIntString(groupName)); 
            
            Container contentPane = taskgroup.getContentPane();
            contentPane.setBackground(LAFColors.COLOR_PANEL_LIGHT); 
            
            ((JComponent) contentPane).setBorder(BorderFactory.createCompoundBorder(
            		BorderFactory.createMatteBorder(0, 0, 0, 0, Color.darkGray),
                    BorderFactory.createEmptyBorder(10, 10, 10, 10)));  
            taskgroup.setVisible(false);
        }

        /**
         * Adds a button that opens the view named viewName; whether it appears depends on the
         * action's "taskname" value checked in addAction.
         */
        public void addPanel(String groupKey, String taskName, String viewName) {
            addAction(new MenuPanelAction(m_appview, groupKey, taskName, viewName));
        }
        
        /**
         * Adds a button that runs classExecuted as a process; subject to the same permission
         * filter in addAction.
         */
        public void addExecution(String groupKey, String taskName, String classExecuted) {
            addAction(new MenuExecAction(m_appview, groupKey, taskName, classExecuted));
        }
        
        /**
         * Registers a JPanelMenu under resourceMenu in m_aPreparedViews so showTask finds it
         * before trying a bean lookup, and adds a button that opens it. The returned builder
         * shares its MenuDefinition with that JPanelMenu, so items the script adds after this
         * returns go into the same definition.
         */
        public ScriptSubmenu addSubmenu(String groupKey, String taskName, String resourceMenu) {
            ScriptSubmenu submenu = new ScriptSubmenu(taskName);
            m_aPreparedViews.put(resourceMenu, new JPanelMenu(submenu.getMenuDefinition()));
            addAction(new MenuPanelAction(m_appview, groupKey, taskName, resourceMenu));
            return submenu;
        }
        
        /**
         * In trial mode an activate entry is added first; both entries carry the taskname
         * "Menu.ChangePassword", so that one permission decides whether either appears.
         */
        public void addChangePasswordAction()
        {
        	if (StringUtils.m_blIsTrial)
        		addAction(new ActivateAction("/com/peltalia/images/activate.png", "Menu.ChangePassword"));
            addAction(new ChangePasswordAction("/com/peltalia/images/password22.png", "Menu.ChangePassword"));
        }
        
        public void addBackupAction()
        {
            addAction(new TakeBackupAction("/com/peltalia/images/backup.png", "Menu.Backup"));
        }
        public void addRestoreBackupAction()
        {
            addAction(new RestoreBackupAction("/com/peltalia/images/restore.png", "Menu.RestoreBackup"));
        }
        
        public void addDeleteTransactions()
        {
            addAction(new DeleteTransactions("/com/peltalia/images/delete_transactions.png", "Menu.DeleteTransactions"));
        }
        
        public void addExecuteSQLAction()
        {
          	addAction(new ExecuteSQLAction("/com/peltalia/images/sql.png", "Menu.SQL"));
        }
        
        public void addResetToOriginal()
        {
         	addAction(new ResetToOriginal("/com/peltalia/images/resetsystem.png", "Menu.ResetToOriginal"));
        }
        
        public void addUpdateSoftware()
        {
             addAction(new UpdateSoftware("/com/peltalia/images/updatesoftware.png", "Menu.UpdateSoftware"));
        }
        
        public void addExitAction()
        {
            addAction(new ExitAction("/com/peltalia/images/gohome.png", "Menu.Exit"));
        }
        
        /**
         * Adds a button only if the user holds the permission named by the action's "taskname"
         * value. The button is added to the group, the group is made visible, and the action is
         * kept as m_actionfirst if none was kept yet.
         */
        private void addAction(Action action) {  
            
            if (m_appuser.hasPermission((String) action.getValue("taskname"))) {
                JButton btn = new JButton(action);
                
                btn.setBackground(LAFColors.COLOR_BUTTON);
                btn.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                btn.setHorizontalAlignment(SwingConstants.LEADING);
                
                Component component = taskgroup.add(btn);
                component.applyComponentOrientation(getComponentOrientation());  
                component.setFocusable(false);
                taskgroup.setVisible(true);

                // m_actionfirst is a field of the outer panel, so this records the first permitted
                // action across all groups. For example, if group A adds nothing permitted and
                // group B's first button is permitted, activate fires B's action.
                if (m_actionfirst == null) {
                    m_actionfirst = action;
                } 
            }
            
        }
        
        public JXTaskPane getTaskGroup() {
            return taskgroup;
        }
    }
    
    /**
     * Builder for a nested menu whose MenuDefinition is keyed by the task name. addPanel,
     * addExecution, addSubmenu, addActivateAction, addChangePasswordAction and addExitAction add
     * items without any permission check. The other maintenance adders check a fixed permission
     * key first, and that key is not always the item's taskname: addExecuteSQLAction checks
     * "Menu.ExecuteSQL" for an item named "Menu.SQL", and addResetToOriginal checks
     * "Menu.ResetSystem".
     */
    public class ScriptSubmenu {

        private MenuDefinition menudef;

        private ScriptSubmenu(String menuDefKey) {
            menudef = new MenuDefinition(menuDefKey);
        }

        /**
         * Besides adding the title, this inserts an item-availability entry right after the title
         * "Menu.StockManagement.Edit", only inside the submenu keyed "Menu.StockManagement" and
         * only outside the PDA edition.
         */
        public void addTitle(String title) {
            menudef.addMenuTitle(title);
            if (!ProductEdition.isPda() && "Menu.StockManagement".equals(menudef.getKey()) && "Menu.StockManagement.Edit".equals(title)) {
                menudef.addMenuItem(new AbstractAction(AppLocal.getIntString("Menu.ItemAvailability"), new ImageIcon(JPrincipalApp.class.getResource("/com/peltalia/images/bookmark.png"))) {
                    public void actionPerformed(ActionEvent evt) {
                        // Opens the availability dialog over this panel, using the root app for
                        // its data access.
                        ItemAvailabilityDialog.show(JPrincipalApp.this, m_appview);
                    }
                });          
            }
        }        
    
        public void addPanel(String groupKey, String taskName, String viewName) {
            menudef.addMenuItem(new MenuPanelAction(m_appview, groupKey, taskName, viewName));
        }
        
        public void addExecution(String groupKey, String taskName, String classExecuted) {
            menudef.addMenuItem(new MenuExecAction(m_appview, groupKey, taskName, classExecuted));
        }
        
        /**
         * Works like ScriptGroup.addSubmenu: the prepared JPanelMenu is stored under resourceMenu
         * and this menu gets an item that opens it.
         */
        public ScriptSubmenu addSubmenu(String groupKey, String taskName, String resourceMenu) {
            ScriptSubmenu submenu = new ScriptSubmenu(taskName);
            m_aPreparedViews.put(resourceMenu, new JPanelMenu(submenu.getMenuDefinition()));
            menudef.addMenuItem(new MenuPanelAction(m_appview, groupKey, taskName, resourceMenu));
            return submenu;
        }
        
        public void addActivateAction()
        {
        	menudef.addMenuItem(new ActivateAction("/com/peltalia/images/activate.png", "Menu.Activate"));
        }
        
        public void addChangePasswordAction()
        {
        	menudef.addMenuItem(new ChangePasswordAction("/com/peltalia/images/password22.png", "Menu.ChangePassword"));
        }
        
        public void addBackupAction()
        {
            if (m_appuser.hasPermission("Menu.Backup"))
            	menudef.addMenuItem(new TakeBackupAction("/com/peltalia/images/backup.png", "Menu.Backup"));
        }
        
        public void addRestoreBackupAction()
        {
            if (m_appuser.hasPermission("Menu.RestoreBackup"))
            	menudef.addMenuItem(new RestoreBackupAction("/com/peltalia/images/restore.png", "Menu.RestoreBackup"));
        }
        
        public void addExecuteSQLAction()
        {
            if (m_appuser.hasPermission("Menu.ExecuteSQL"))
            	menudef.addMenuItem(new ExecuteSQLAction("/com/peltalia/images/sql.png", "Menu.SQL"));
        }
        
        public void addDeleteTransactions()
        {
            if (m_appuser.hasPermission("Menu.DeleteTransactions"))
            	menudef.addMenuItem(new DeleteTransactions("/com/peltalia/images/delete_transactions.png", "Menu.DeleteTransactions"));
        }
        
        public void addResetToOriginal()
        {
            if (m_appuser.hasPermission("Menu.ResetSystem"))
             	menudef.addMenuItem(new ResetToOriginal("/com/peltalia/images/resetsystem.png", "Menu.ResetToOriginal"));
        }
        
        public void addUpdateSoftware()
        {
            if (m_appuser.hasPermission("Menu.UpdateSoftware"))
            	menudef.addMenuItem(new UpdateSoftware("/com/peltalia/images/updatesoftware.png", "Menu.UpdateSoftware"));
        }
        
        public void addExitAction()
        {
        	menudef.addMenuItem(new ExitAction("/com/peltalia/images/gohome.png", "Menu.Exit"));
        }
        
        public MenuDefinition getMenuDefinition() {
            return menudef;
        }
        
    }
    
    /**
     * revalidate makes the BorderLayout lay out the panel again, so the right area takes or gives
     * back the menu's width.
     */
    private void setMenuVisible(boolean visible) {
        m_jPanelLeft.setVisible(visible);
        revalidate();
    }

    public JComponent getNotificator() {
        return m_principalnotificator;
    }  
    
    public JComponent getNotificatorMenu() {
        return m_principalnotificatormenu;
    }  
    
    /**
     * Fires the remembered first menu action once, with a null event, so that action must tolerate
     * a null ActionEvent. Since the field is then cleared and is only set while the menu is built,
     * later calls do nothing.
     */
    public void activate() {
        
        if (m_actionfirst != null) {
            m_actionfirst.actionPerformed(null);
            m_actionfirst = null;
        }
    }
    
    /**
     * Returns true when nothing is shown or the current view agrees to deactivate; in that case
     * the blank card is shown and m_jLastView is cleared. Returns false and changes nothing if the
     * view refuses.
     */
    public boolean deactivate() {

        if (m_jLastView == null) {
            return true;
        } else if (m_jLastView.deactivate()){
            m_jLastView = null;
            showView("<NULL>");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Menu entry with mnemonic X that closes the app view, the same as the user button.
     */
    private class ExitAction extends AbstractAction {
        public ExitAction(String sIcon, String sName) {
            putValue(Action.SMALL_ICON, new ImageIcon(JPrincipalApp.class.getResource(sIcon)));
            putValue(Action.NAME, AppLocal.getIntString(sName));
            putValue("taskname", sName);  
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
        }
        
        public void actionPerformed(ActionEvent evt) {
            m_appview.closeAppView();
        }
    }  
    
    /**
     * Password change entry; sName serves both as the translation key for the label and as the
     * permission taskname.
     */
    private class ChangePasswordAction extends AbstractAction {
        public ChangePasswordAction(String sIcon, String sName) {
            putValue(Action.SMALL_ICON, new ImageIcon(JPrincipalApp.class.getResource(sIcon)));
            putValue(Action.NAME, AppLocal.getIntString(sName));
            putValue("taskname", sName);              
        }
        
        public void actionPerformed(ActionEvent evt) {  
            // Hashcypher.changePassword works from the current password and returns the new value,
            // or null when nothing is to change; on null nothing happens.
            String password = Hashcypher.changePassword(JPrincipalApp.this, m_appuser.getPassword());
            if (password != null) {
                try {
                    // The database is updated first and the in-memory user only after it succeeds,
                    // so a BasicException leaves both holding the old password.
                    m_dlSystem.execChangePassword(new Object[] {password, m_appuser.getId()});
                    m_appuser.setPassword(password);
                } catch (BasicException e) {
                    JMessageDialog.showMessage(JPrincipalApp.this, new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotchangepassword")));
                }       
            }
        }
    } 
    
    /**
     * The label always comes from "Menu.Activate", whatever sName is; sName only sets the taskname
     * used for permission checks.
     */
    private class ActivateAction extends AbstractAction {
        public ActivateAction(String sIcon, String sName) {
            putValue(Action.SMALL_ICON, new ImageIcon(JPrincipalApp.class.getResource(sIcon)));
            putValue(Action.NAME, AppLocal.getIntString("Menu.Activate"));
            putValue("taskname", sName);              
        }
        
        public void actionPerformed(ActionEvent evt) {  
           try {
        		   (new Activate()).activatesaleculator();
            } catch (Exception e) {
                JMessageDialog.showMessage(JPrincipalApp.this, new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.cannotchangepassword")));
            }
        }
    } 
    
    /**
     * Backup entry, blocked in demo mode with a message. In the confirm dialog Yes takes a backup
     * with no SQL, No takes one built from the "SQL.BackupTables" resource, and Cancel or closing
     * does nothing.
     */
    private class TakeBackupAction extends AbstractAction {
        public TakeBackupAction(String sIcon, String sName) {
            putValue(Action.SMALL_ICON, new ImageIcon(JPrincipalApp.class.getResource(sIcon)));
            putValue(Action.NAME, AppLocal.getIntString(sName));
            putValue("taskname", sName);              
        }
        public void actionPerformed(ActionEvent evt) { 
        	if (!StringUtils.m_blIsDemo)
        		try {   
 		            int opt = JOptionPane.showConfirmDialog(JPrincipalApp.this, AppLocal.getIntString("message.backup"), "Bravatra Update", JOptionPane.YES_NO_CANCEL_OPTION);
		            String sql = "";
		            if (opt == JOptionPane.YES_OPTION)
		            	Backup.takeBackup(JPrincipalApp.this, null);
		            else if (opt == JOptionPane.NO_OPTION) {
		            	sql = m_dlSystem.getResourceAsText("SQL.BackupTables");
		            	// Flattens the resource onto one line. The line separator is used as a
		            	// regex, and each double space becomes one per pass, so a run of four
		            	// spaces goes to two and then to one.
		            	sql = sql.replaceAll(System.getProperty("line.separator"), " ");
		            	sql = sql.replaceAll("\n", " ");
		            	sql = sql.replaceAll("\r", " ");
		            	sql = sql.replaceAll("  ", " ");
		            	sql = sql.replaceAll("  ", " "); 
		            	Backup.takeBackup(JPrincipalApp.this, sql);
		            }
			    } catch (Exception e) {
			        // Any failure, including one from reading the resource, is shown to the user
			        // in a message dialog.
			        new MessageInf(e).show(JPrincipalApp.this);
			    }
        	else
        		JOptionPane.showMessageDialog(JPrincipalApp.this, "This feature is not available in demo mode.", "Bravatra", JOptionPane.ERROR_MESSAGE);  
        }
    } 
    
    /**
     * Restore entry; blocked in demo mode, otherwise Backup.restoreBackup runs and any exception
     * is shown in a dialog.
     */
    private class RestoreBackupAction extends AbstractAction {
        public RestoreBackupAction(String sIcon, String sName) {
            putValue(Action.SMALL_ICON, new ImageIcon(JPrincipalApp.class.getResource(sIcon)));
            putValue(Action.NAME, AppLocal.getIntString(sName));
            putValue("taskname", sName);              
        }
        public void actionPerformed(ActionEvent evt) {  
        	if (!StringUtils.m_blIsDemo)
        		try {
        			Backup.restoreBackup(JPrincipalApp.this);
    		    } catch (Exception e) {
    		       new MessageInf(e).show(JPrincipalApp.this);
    		    }
        	else
        		JOptionPane.showMessageDialog(JPrincipalApp.this, "This feature is not available in demo mode.", "Bravatra", JOptionPane.ERROR_MESSAGE);  
        }
    } 
    
    /**
     * SQL form entry; exceptions are only printed to standard output, so the user sees no error
     * dialog.
     */
    private class ExecuteSQLAction extends AbstractAction {
        public ExecuteSQLAction(String sIcon, String sName) {
            putValue(Action.SMALL_ICON, new ImageIcon(JPrincipalApp.class.getResource(sIcon)));
            putValue(Action.NAME, AppLocal.getIntString(sName));
            putValue("taskname", sName);              
        }
        public void actionPerformed(ActionEvent evt) {  
        	try {
                Backup.executeSQLForm(JPrincipalApp.this);
 		    } catch (Exception e) {
 		            System.out.println(e.toString());
 		    }
        }
    } 
    
    /**
     * Deletion needs two confirmations: an OK/Cancel dialog, then typing CONFIRM into a field. The
     * text is compared ignoring case but not trimmed, so "confirm" is accepted and " CONFIRM" is
     * rejected. On success the script runs, a completion message appears and the application
     * restarts.
     */
    private class DeleteTransactions extends AbstractAction {
        public DeleteTransactions(String sIcon, String sName) {
            putValue(Action.SMALL_ICON, new ImageIcon(JPrincipalApp.class.getResource(sIcon)));
            putValue(Action.NAME, AppLocal.getIntString(sName));
            putValue("taskname", sName);              
        }
        public void actionPerformed(ActionEvent evt) {
        	if (!StringUtils.m_blIsDemo) {
        		if (JOptionPane.showConfirmDialog(JPrincipalApp.this, AppLocal.getIntString("message.deletetransactionsconfirmation"), "Bravatra Delete Data", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
        			// Create a JPanel containing a JLabel and a text field
        			JPanel panel = new JPanel();
        			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        			JLabel label = new JLabel("Type 'CONFIRM' to confirm the deletion of transactions:");
        			JTextField textField = new JTextField(10);
        			panel.add(label);
        			panel.add(textField);

        			// Show the confirmation dialog with the new panel
        			int option = JOptionPane.showConfirmDialog(JPrincipalApp.this, panel, "Confirm Delete Transactions", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

        			if (option == JOptionPane.OK_OPTION) {
        				// Get the text from the text field
        				String confirmation = textField.getText();

        				// Check if the confirmation is correct
        				if ("CONFIRM".equalsIgnoreCase(confirmation)) {
        					try {
        						// If the script throws, the completion message and restart are
        						// skipped and the error is shown instead.
        						executeDeleteTransactionsScript();
        						JOptionPane.showMessageDialog(JPrincipalApp.this,
							                          AppLocal.getIntString("message.deletetransactionscompleted"),
							                          "Delete Transactions",
							                          JOptionPane.INFORMATION_MESSAGE);

        						// Restart the application
        						Backup.restartApplication(JPrincipalApp.this);
        					} catch (Exception e) {
        						new MessageInf(e).show(JPrincipalApp.this);
        					}
        				} else {
        					// Confirmation text was incorrect
        					JOptionPane.showMessageDialog(JPrincipalApp.this,
						                          "Incorrect confirmation text. Deletion aborted.",
						                          "Error", JOptionPane.ERROR_MESSAGE);
        				}
        			}
        		}
        	} else {
        		// If in demo mode, show a message indicating the feature is not available
        		JOptionPane.showMessageDialog(JPrincipalApp.this, "This feature is not available in demo mode.",
				                      "Bravatra", JOptionPane.ERROR_MESSAGE);  
        	}
        }
    }
    
 // Method to execute the SQL script
    private void executeDeleteTransactionsScript() throws BasicException {
        // Every statement is parsed and validated before any runs, so a rejected statement stops
        // the whole deletion without touching the database.
        final List statements = getDeleteTransactionsStatements();

        // Statements run in list order inside transact(), each as a new StaticSentence on the app
        // session.
        new Transaction(m_appview.getSession()) {
            @Override
            public Object transact() throws BasicException {
                for (Object sql : statements) {
                    new StaticSentence(m_appview.getSession(), (String) sql).exec();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Reads the "SQL.DeleteTransactions" resource, strips line comments and splits on every
     * semicolon, including one inside a quoted value. Blank pieces are skipped and every other
     * piece is validated. For example "DELETE FROM a; -- note\nUPDATE b SET c=0;" yields "DELETE
     * FROM a" and "UPDATE b SET c=0". A null or blank resource throws BasicException.
     */
    private List<String> getDeleteTransactionsStatements() throws BasicException {
        String sql = m_dlSystem.getResourceAsText("SQL.DeleteTransactions");
        if (sql == null || sql.trim().length() == 0) {
            throw new BasicException("SQL.DeleteTransactions resource is empty.");
        }

        List<String> statements = new ArrayList<String>();
        for (String statement : stripSqlLineComments(sql).split(";")) {
            String cleanStatement = statement.trim();
            if (cleanStatement.length() == 0) {
                continue;
            }
            validateDeleteTransactionsStatement(cleanStatement);
            statements.add(cleanStatement);
        }

        // A resource that holds only comments or semicolons also throws, so the caller never runs
        // an empty list.
        if (statements.isEmpty()) {
            throw new BasicException("SQL.DeleteTransactions resource has no executable statements.");
        }

        return statements;
    }

    /**
     * Lines whose trimmed text starts with "--" are dropped. On other lines everything from the
     * first "--" onward is cut, even inside quotes; for example "UPDATE t SET a=1 -- x" keeps
     * "UPDATE t SET a=1 ". Lines are rejoined with '\n' so the result can be split on semicolons.
     */
    private static String stripSqlLineComments(String sql) {
        StringBuilder cleanSql = new StringBuilder();
        for (String line : sql.split("\\r?\\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            int commentIndex = line.indexOf("--");
            cleanSql.append(commentIndex >= 0 ? line.substring(0, commentIndex) : line).append('\n');
        }
        return cleanSql.toString();
    }

    private static void validateDeleteTransactionsStatement(String statement) throws BasicException {
        // Upper-casing with the English locale keeps the keyword matching the same whatever the
        // default locale is.
        String normalized = statement.trim().toUpperCase(Locale.ENGLISH);
        // Each statement must start with "DELETE FROM " or "UPDATE ", each followed by a single
        // space; "DELETE  FROM" with two spaces is rejected.
        if (!normalized.startsWith("DELETE FROM ") && !normalized.startsWith("UPDATE ")) {
            throw new BasicException("SQL.DeleteTransactions allows only DELETE FROM and UPDATE statements.");
        }

        // Plain substring test on the upper-cased text, so a listed word followed by a space
        // anywhere, even inside a quoted value such as 'drop me', rejects the statement.
        String[] blocked = {"DROP ", "ALTER ", "CREATE ", "TRUNCATE ", "INSERT ", "REPLACE ", "GRANT ", "REVOKE "};
        for (String blockedKeyword : blocked) {
            if (normalized.contains(blockedKeyword)) {
                throw new BasicException("Unsafe statement found in SQL.DeleteTransactions: " + blockedKeyword.trim());
            }
        }
    }
    
    /**
     * Reset entry; hands off to Backup.resetToOriginal and shows any exception in a dialog.
     */
    private class ResetToOriginal extends AbstractAction {
        public ResetToOriginal(String sIcon, String sName) {
            putValue(Action.SMALL_ICON, new ImageIcon(JPrincipalApp.class.getResource(sIcon)));
            putValue(Action.NAME, AppLocal.getIntString(sName));
            putValue("taskname", sName);              
        }
        public void actionPerformed(ActionEvent evt) {                                                
		   try {
		            Backup.resetToOriginal(JPrincipalApp.this);
		    } catch (Exception e) {
		            new MessageInf(e).show(JPrincipalApp.this);
		    }
        }
    } 
    
    /**
     * Update entry; exceptions from Backup.updateSoftware are only printed to standard output.
     */
    private class UpdateSoftware extends AbstractAction {
        public UpdateSoftware(String sIcon, String sName) {
            putValue(Action.SMALL_ICON, new ImageIcon(JPrincipalApp.class.getResource(sIcon)));
            putValue(Action.NAME, AppLocal.getIntString(sName));
            putValue("taskname", sName);              
        }
        public void actionPerformed(ActionEvent evt) {  
        	try {
                Backup.updateSoftware(JPrincipalApp.this);
 		    } catch (Exception e) {
 		            System.out.println(e.toString());
 		    }
        }
    } 
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Layout: the menu scroll pane sits inside jPanel1 at LINE_START, and the right panel
        // holds the title strip at NORTH and the CardLayout view container at CENTER.
        jPanel1 = new javax.swing.JPanel();
        m_jPanelLeft = new javax.swing.JScrollPane();
        m_jPanelRight = new javax.swing.JPanel();
        m_jPanelTitle = new javax.swing.JPanel();
        m_jTitle = new javax.swing.JLabel();
        m_jPanelContainer = new javax.swing.JPanel();

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new java.awt.BorderLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL);
        jPanel1.setLayout(new java.awt.BorderLayout());

        m_jPanelLeft.setBackground(LAFColors.COLOR_PANEL);
        // The vertical scrollbar always shows, so the menu's width stays the same when groups
        // expand or collapse.
        m_jPanelLeft.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jPanel1.add(m_jPanelLeft, java.awt.BorderLayout.CENTER);

        add(jPanel1, java.awt.BorderLayout.LINE_START);

        m_jPanelRight.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelRight.setLayout(new java.awt.BorderLayout());

        m_jPanelTitle.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelTitle.setLayout(new java.awt.BorderLayout());

        m_jTitle.setBackground(LAFColors.COLOR_PANEL);
        m_jTitle.setFont(new java.awt.Font("SansSerif", 1, 18));
        m_jTitle.setForeground(LAFColors.COLOR_LABEL);
        m_jTitle.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, LAFColors.COLOR_PANEL_LIGHT), javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        m_jPanelTitle.add(m_jTitle, java.awt.BorderLayout.NORTH);

        m_jPanelRight.add(m_jPanelTitle, java.awt.BorderLayout.NORTH);

        m_jPanelContainer.setBackground(LAFColors.COLOR_PANEL);
        // showView casts this layout to CardLayout, so it must stay a CardLayout.
        m_jPanelContainer.setLayout(new java.awt.CardLayout());
        m_jPanelRight.add(m_jPanelContainer, java.awt.BorderLayout.CENTER);

        add(m_jPanelRight, java.awt.BorderLayout.CENTER);
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel m_jPanelContainer;
    private javax.swing.JScrollPane m_jPanelLeft;
    private javax.swing.JPanel m_jPanelRight;
    private javax.swing.JPanel m_jPanelTitle;
    private javax.swing.JLabel m_jTitle;
    /**
     * Views registered by submenu builders, keyed by resource name; showTask checks them before
     * asking the bean factory.
     */
    private Map<String, JPanelView> m_aPreparedViews;    
    /**
     * Views already added to the card container, keyed by the same name that is used as their card
     * name.
     */
    private Map<String, JPanelView> m_aCreatedViews;
    
    /**
     * CardLayout.show does nothing for a name that was never added, so an unknown view name leaves
     * the current card showing.
     */
    private void showView(String view) {
        CardLayout cl = (CardLayout)(m_jPanelContainer.getLayout());
        cl.show(m_jPanelContainer, view);    
    }    
    
    public AppUser getUser() {
        return m_appuser;
    }
    
    /**
     * Shows the view named classname under a wait cursor, if the user has that permission.
     */
    public void showTask(String classname) {
        
        m_appview.waitCursorBegin();
        
        if (m_appuser.hasPermission(classname)) {

            JPanelView viewinfo = m_aCreatedViews.get(classname);
            
            // Switches only when no view is current, or when the requested view differs and the
            // current one agrees to deactivate. Asking again for the view already shown does
            // nothing and does not activate it again; a refusal also leaves it in place.
            if ((m_jLastView == null) || (viewinfo != m_jLastView && m_jLastView.deactivate())) {
                if (viewinfo == null) {
                    // No la tengo creada. !Hay que crearla!
                    viewinfo = m_aPreparedViews.get(classname);
                    if (viewinfo == null) {
                        try {
                            viewinfo = (JPanelView) m_appview.getBean(classname);
                        } catch (BeanFactoryException e) {
                            // A failed bean lookup becomes a JPanelNull carrying the error; it is
                            // cached like a real view, so later requests reuse it.
                            viewinfo = new JPanelNull(m_appview, e);
                        }
                    }
                    
                    viewinfo.getComponent().applyComponentOrientation(getComponentOrientation()); 
                    viewinfo.getComponent().setBackground(LAFColors.COLOR_PANEL);
                    // Added to the card container once, under classname, and cached so later
                    // requests skip this block.
                    m_jPanelContainer.add(viewinfo.getComponent(), classname);
                    m_aCreatedViews.put(classname, viewinfo);
                }   
                try {
                    // A failed activation shows an error, but the view still becomes current and
                    // is displayed.
                    viewinfo.activate();
                } catch (BasicException eb) {
                    JMessageDialog.showMessage(this,new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.notactive"), eb));
                }    
                
                m_jLastView = viewinfo;                    

                showView(classname); 
                
                // Show the view's title, if it has one
               	String titulo = viewinfo.getTitle();
               	// The title strip shows only for views with a non-null title; the menu is then
               	// hidden so the view gets the full width.
               	m_jPanelTitle.setVisible(titulo != null);
                m_jTitle.setText(titulo);
                setMenuVisible(false);
            }
        } else {
            JMessageDialog.showMessage(this,new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.notpermissions")));
        }    
        
        m_appview.waitCursorEnd();
    }
    
    /**
     * Gets the bean named classname as a ProcessAction and runs it under a wait cursor, if the
     * user has that permission. A returned message or a BasicException is shown in a dialog, and a
     * failed bean lookup shows a load error. The current view and m_jLastView are left unchanged.
     */
    public void executeTask(String classname) {

        m_appview.waitCursorBegin();
        
        if (m_appuser.hasPermission(classname)) {
            try {
                ProcessAction task = (ProcessAction) m_appview.getBean(classname);
                try {
                    MessageInf msg = task.execute();
                    if (msg != null) {
                        JMessageDialog.showMessage(this, msg);
                    }
                } catch (BasicException e) {
                    JMessageDialog.showMessage(this, new MessageInf(e));
                }
            } catch (BeanFactoryException e) {
                JMessageDialog.showMessage(this, new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("Label.LoadError"), e));
            }
        } else {
            JMessageDialog.showMessage(this,new MessageInf(MessageInf.SGN_DANGER, AppLocal.getIntString("message.notpermissions")));
        }
        
        m_appview.waitCursorEnd();
    }
}
