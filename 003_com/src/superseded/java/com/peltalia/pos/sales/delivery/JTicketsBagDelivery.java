/*
 * Runs the telephone-order screen of the sales panel. Caller ids arrive from USB HID caller-id
 * boxes, the on-screen keypad or the hidden text field, and newCall turns each into a call record;
 * loadCalls then redraws the records into the waiting, ready and history tabs. Clicking a call
 * acts on its status: new and pending calls get a customer and a shared ticket, which is locked
 * and handed to the ticket editor; ready calls get a driver and move to status 3; assigned calls
 * open a receipt preview. Settings come from StringUtils.config and the Ticket.Buttons resource,
 * whose event entries name beanshell resources that ScriptObject runs at order milestones. The
 * shared state is m_curcall plus the editor's active ticket: activateCall sets both, updateTicket
 * and deleteTicket save or drop the ticket and clear both, and deactivate saves the ticket and
 * clears only the editor.
 */
package com.peltalia.pos.sales.delivery;

import com.codeminders.hidapi.AD101;
import com.codeminders.hidapi.AD102;
import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;
import com.codeminders.hidapi.LineMessage;
import com.peltalia.basic.BasicException;
import com.peltalia.beans.JNumberEvent;
import com.peltalia.beans.JNumberEventListener;
import com.peltalia.beans.JTelephoneKeys;
import com.peltalia.data.gui.ListKeyed;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.config.BusinessProfile;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.customers.CustomerInfo;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.customers.JCustomerFinder;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.JTicketsBag;
import com.peltalia.pos.sales.SelectTicketHistory;
import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.sales.TicketsEditor;
import com.peltalia.pos.sales.restaurant.SelectTable;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.AsyncHttpGet;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.UIManager;

public class JTicketsBagDelivery extends JTicketsBag {

	/**
	 * Returned by getBagComponent, so the host sales panel shows this menu as the bag area while
	 * this panel is the map card.
	 */
	private JTicketsBagDeliveryMenu deliveryMenu;

	/**
	 * Call whose ticket is in the editor. CallActionListener and activateCall set it; updateTicket
	 * and deleteTicket clear it. deactivate, updateTicket and deleteTicket read it to know which
	 * shared ticket id to save or delete.
	 */
	private DeliveryCall m_curcall;

	private DataLogicReceipts dlReceipts = null;

	private DataLogicSales dlSales = null;

	private DataLogicCustomers dlCustomers;

	protected DataLogicSystem dlSystem;

	private ListKeyed taxesList;

	private TaxesLogic taxesLogic;

	private TicketParser ticketParser;

	private JCallTab history;

	private JCallTab active;

	private JCallTab waiting;

	/**
	 * Replaced wholesale on every loadCalls, so CallActionListener instances keep references to
	 * DeliveryCall objects from the load that built their buttons.
	 */
	private List<DeliveryCall> calls;

	/**
	 * Characters typed since the last reset: digits plus a leading c/C or k/K command prefix.
	 * resetInput replaces it with an empty buffer.
	 */
	private StringBuffer input;

	/**
	 * From telephone.device, set to "1" only when lines are being opened and the setting is null.
	 * It is stored as the call id of every call this panel creates and passed to getCallLog as a
	 * filter.
	 */
	private String deviceId;

	private AD101 m_hid;

	private AD102 m_hid102;

	private LineObserver lineObserver;

	/**
	 * Paths of the matching HID devices. The position of each path is also the line id given to
	 * the device and the index of its label in RedLed.
	 */
	private ArrayList<String> device_path;

	private ArrayList<JLabel> RedLed;

	private ImageIcon icon_status;

	/**
	 * Static, so one native library load attempt serves every instance of this panel in the
	 * process.
	 */
	private static boolean libraryLoaded = false;

	/**
	 * Ticket.Buttons resource with XML comments stripped, so findEventCode and findButtonValue
	 * skip commented-out entries.
	 */
	private String buttonsXml;

	/**
	 * lastInput and lastCallTime drive newCall's 30-second repeat suppression; both change only
	 * after a call is stored successfully.
	 */
	private String lastInput = "";
	private Date lastCallTime = new Date();
	private SimpleDateFormat dateYYMMDD = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
	
	/**
	 * Last iStatus seen by handleAd102Update across all lines; the status-4 branch uses it so a
	 * run of status-4 messages raises at most one call.
	 */
	public int previLineStatus = 0;
	
	/**
	 * Velocity-free beanshell label script for call buttons; the empty string disables label
	 * scripts, and loadCalls then skips loading tickets unless the timer is on.
	 */
	private String callLabelXml;
	private boolean callTimer = false;
	
	/**
	 * Passed to every JCallTab that loadCalls builds; Call.AlertAfter sets it, falling back to 20,
	 * not to DEFAULT_ALERT_MINUTES.
	 */
	private int alertAfterMinutes = 0;

	/**
	 * Fallback for Call.ActiveIncomingMinutes in getActiveMinutes.
	 */
	private static final int DEFAULT_ALERT_MINUTES = 60;
	private static final int DEFAULT_ACTIVE_LIMIT = 100;
	/**
	 * Period of refreshTimer in milliseconds: one reload per minute while Call.Timer is on.
	 */
	private static final int REFRESH_PERIOD_MS = 60000;

	private Timer refreshTimer;

	private JComboBox<String> ch_option;

	private JList<CustomerInfoExt> phoneList;
	private JScrollPane phoneScroll;
	private JPopupMenu phonePopup;
	private boolean phoneAutoComplete = false;
	/**
	 * Set when a keyPressed Enter already accepted a phone suggestion, so the keyTyped '\n' that
	 * follows is dropped instead of being handled a second time.
	 */
	private boolean skipTypedEnter = false;
	
	/**
	 * SelectCall dialog from selectCallByName or selectCallByTooltip; while it is visible,
	 * activateCall skips locking the call.
	 */
	SelectCall usr;

	/**
	 * Creates new form JTicketsBagDelivery
	 * 
	 * @param app
	 * @param panelticket
	 */
	public JTicketsBagDelivery(AppView app, TicketsEditor panelticket) {
		// Fetches the data-logic beans before initComponents, then builds the UI in a fixed order:
		// buildStatusFilter adds to jDelPanel3, so it must run after initComponents has created
		// that panel. HID lines open only when both ids are non-empty; a null id still counts as
		// configured here.
		super(app, panelticket);

		dlReceipts = (DataLogicReceipts) app.getBean("com.peltalia.pos.sales.DataLogicReceipts");
		dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
		dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
		dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");

		calls = new ArrayList<>();

		deliveryMenu = new JTicketsBagDeliveryMenu(app, this);

		m_curcall = null;

		ticketParser = new TicketParser(m_App.getDeviceTicket(), dlSystem, false);

		initComponents();

		initPhoneList();

		buildStatusFilter();

		m_jTicketLabel.setOpaque(true);

		String vendorId = StringUtils.config.getProperty("telephone.vendor");

		String productId = StringUtils.config.getProperty("telephone.product");

		String driver = StringUtils.config.getProperty("telephone.version");

		deviceId = StringUtils.config.getProperty("telephone.device");

		boolean bOpenLine = true;

		// Only an empty string disables the lines; a missing property (null) leaves bOpenLine true
		// and is handled by the driver branch below.
		if ("".equals(vendorId))
			bOpenLine = false;

		if ("".equals(productId))
			bOpenLine = false;

		if (bOpenLine) {
			if (deviceId == null)
				deviceId = "1";

			// StringUtils.m_blIsHidLoaded is shared across the process, so only the first instance
			// that succeeds loads the library and opens devices; later instances skip both.
			if (!StringUtils.m_blIsHidLoaded)
				loadHidLibrary();

			if (libraryLoaded) {
				if (!StringUtils.m_blIsHidLoaded) {
					// The flag is set before openLines runs, so a failure while opening devices
					// does not lead a later instance to retry.
					StringUtils.m_blIsHidLoaded = true;

					// Driver "1", or no driver setting, opens lines as AD101 and falls back to
					// built-in ids when a setting is null. Any other driver opens AD102 lines with
					// the configured ids.
					if (driver == null || driver.equals("1")) {
						if (vendorId == null || productId == null || "".equals(vendorId) || "".equals(productId))
							openLines(Integer.parseInt("1256"), Integer.parseInt("24594"), 1);
						else
							openLines(Integer.parseInt(vendorId), Integer.parseInt(productId), 1);
					} else
						openLines(Integer.parseInt(vendorId), Integer.parseInt(productId), 2);
				}
			}
		}

		// Each toolbar button is shown only when the user holds the matching permission; the three
		// task buttons use the task class names as permission keys.
		m_jDelTicket.setVisible(m_App.getAppUserView().getUser().hasPermission("UnlockTable"));

		m_jNewTicket.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketRestaurant"));

		m_jOL.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketOnline"));

		m_jStandard.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketStandard"));

		m_jTicketHistory.setVisible(m_App.getAppUserView().getUser().hasPermission("TicketHistory"));

		buttonsXml = dlSystem.getResourceAsXML("Ticket.Buttons");

		if (buttonsXml != null)
			buttonsXml = buttonsXml.replaceAll("(?s)<!--.*?-->", "");
		
		// Must run after buttonsXml is loaded and cleaned, because loadPhoneAutocomplete reads it.
		phoneAutoComplete = loadPhoneAutocomplete();
		
		callLabelXml = dlSystem.getResourceAsXML("Call.Label");
		if (callLabelXml == null)
			callLabelXml = "";
		
		String timerFlag = StringUtils.config.getProperty("Call.Timer");

		// Accepts "true" in any letter case with surrounding spaces; any other value, or a missing
		// property, leaves the timer off.
		if (timerFlag != null && timerFlag.trim().toLowerCase().equals("true")) {
			callTimer = true;
		}
		
		String alertAfter = StringUtils.config.getProperty("Call.AlertAfter");

		try {
			// A missing or non-numeric Call.AlertAfter falls back to 20 minutes.
			alertAfterMinutes = Integer.parseInt(alertAfter);
		} catch (NumberFormatException | NullPointerException e) {
			alertAfterMinutes = 20;
		}
		
		if (callTimer) {
			// A Swing Timer fires on the event dispatch thread, so loadCalls can touch the panels
			// directly here.
			refreshTimer = new Timer(REFRESH_PERIOD_MS, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// Refresh the call list
					loadCalls();
				}
			});
			refreshTimer.start();
		}
	}

	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed"
	// desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Builds a single card named "map" that holds the toolbar, a vertical split with pending
		// orders above ready orders, and a right column with the caller label, keypad, hidden
		// input field and call history.
		jDelPanel2 = new javax.swing.JPanel();
		jPanelTables4 = new javax.swing.JPanel();
		splitPanel = new javax.swing.JPanel();
		jScrollSplitPane = new javax.swing.JSplitPane();
		active_panel = new javax.swing.JPanel();
		waiting_scroll = new javax.swing.JPanel();
		waiting_panel = new javax.swing.JPanel();
		jPanelButtons3 = new javax.swing.JPanel();
		m_jRefreshTicket = new javax.swing.JButton();
		m_jDelTicket = new javax.swing.JButton();
		m_jTicketHistory = new javax.swing.JButton();
		m_jNewTicket = new javax.swing.JButton();
		m_jOL = new javax.swing.JButton();
		m_jStandard = new javax.swing.JButton();
		jDelPanel3 = new javax.swing.JPanel();
		jTicketsBagTelephone = new javax.swing.JPanel();
		jTicketsBagDelivery = new javax.swing.JPanel();
		m_jTicketLabel = new javax.swing.JLabel();
		telephoneKeys = new JTelephoneKeys();
		m_txtInput = new javax.swing.JTextField();
		history_panel = new javax.swing.JPanel();

		setBackground(LAFColors.COLOR_PANEL);
		setLayout(new java.awt.CardLayout());

		jDelPanel2.setBackground(LAFColors.COLOR_PANEL);
		jDelPanel2.setLayout(new java.awt.BorderLayout());

		jPanelTables4.setBackground(LAFColors.COLOR_PANEL);
		jPanelTables4.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
		jPanelTables4.setLayout(new java.awt.BorderLayout());

		splitPanel.setBackground(LAFColors.COLOR_PANEL);
		splitPanel.setLayout(new java.awt.BorderLayout());

		jScrollSplitPane.setBackground(LAFColors.COLOR_PANEL);
		jScrollSplitPane.setBorder(null);
		jScrollSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		// 0.5 shares extra height equally between the pending (top) and ready (bottom) halves.
		jScrollSplitPane.setResizeWeight(0.5);

		active_panel.setBackground(LAFColors.COLOR_PANEL);
		active_panel.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
				AppLocal.getIntString("delivery.readyfordelivery"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL));
		active_panel.setFocusable(false);
		active_panel.setLayout(new java.awt.BorderLayout());
		// In a vertical split the right component is the bottom one, so ready orders sit below
		// pending orders.
		jScrollSplitPane.setRightComponent(active_panel);

		waiting_scroll.setBackground(LAFColors.COLOR_PANEL);
		waiting_scroll.setLayout(new javax.swing.BoxLayout(waiting_scroll, javax.swing.BoxLayout.LINE_AXIS));

		waiting_panel.setBackground(LAFColors.COLOR_PANEL);
		waiting_panel.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
				AppLocal.getIntString("delivery.pendingorders"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL));
		waiting_panel.setFocusable(false);
		waiting_panel.setLayout(new java.awt.BorderLayout());
		waiting_scroll.add(waiting_panel);

		jScrollSplitPane.setLeftComponent(waiting_scroll);
		splitPanel.add(jScrollSplitPane, java.awt.BorderLayout.CENTER);
		jPanelTables4.add(splitPanel, java.awt.BorderLayout.CENTER);

		jPanelButtons3.setBackground(LAFColors.COLOR_PANEL);
		jPanelButtons3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		m_jRefreshTicket.setBackground(LAFColors.COLOR_BUTTON);
		m_jRefreshTicket.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		m_jRefreshTicket.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/reload.png")));
		m_jRefreshTicket.setText(AppLocal.getIntString("button.reloadticket"));
		m_jRefreshTicket.setFocusPainted(false);
		m_jRefreshTicket.setFocusable(false);
		m_jRefreshTicket.setMargin(new java.awt.Insets(8, 14, 8, 14));
		m_jRefreshTicket.setRequestFocusEnabled(false);
		m_jRefreshTicket.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				refreshTicket(evt);
			}
		});
		jPanelButtons3.add(m_jRefreshTicket);

		m_jDelTicket.setBackground(LAFColors.COLOR_BUTTON);
		m_jDelTicket.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		m_jDelTicket.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/unlock.png")));
		m_jDelTicket.setText(AppLocal.getIntString("button.unlockticket"));
		m_jDelTicket.setFocusPainted(false);
		m_jDelTicket.setFocusable(false);
		m_jDelTicket.setMargin(new java.awt.Insets(8, 14, 8, 14));
		m_jDelTicket.setRequestFocusEnabled(false);
		m_jDelTicket.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				deleteTicket(evt);
			}
		});
		jPanelButtons3.add(m_jDelTicket);

		m_jTicketHistory.setBackground(LAFColors.COLOR_BUTTON);
		m_jTicketHistory.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		m_jTicketHistory.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/orderhistory.png")));
		m_jTicketHistory.setText(AppLocal.getIntString("button.tickethistory"));
		m_jTicketHistory.setFocusPainted(false);
		m_jTicketHistory.setFocusable(false);
		m_jTicketHistory.setMargin(new java.awt.Insets(8, 14, 8, 14));
		m_jTicketHistory.setRequestFocusEnabled(false);
		m_jTicketHistory.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showHistory(evt);
			}
		});
		jPanelButtons3.add(m_jTicketHistory);

		m_jNewTicket.setBackground(LAFColors.COLOR_BUTTON);
		m_jNewTicket.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		m_jNewTicket.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/restaurant16.png")));
		m_jNewTicket.setText(AppLocal.getIntString("Menu.Restaurant"));
		m_jNewTicket.setFocusPainted(false);
		m_jNewTicket.setFocusable(false);
		m_jNewTicket.setMargin(new java.awt.Insets(8, 14, 8, 14));
		m_jNewTicket.setRequestFocusEnabled(false);
		m_jNewTicket.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showRestuarant(evt);
			}
		});
		jPanelButtons3.add(m_jNewTicket);

		m_jOL.setBackground(LAFColors.COLOR_BUTTON);
		m_jOL.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		m_jOL.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/online22.png")));
		m_jOL.setText(AppLocal.getIntString("Menu.Online"));
		m_jOL.setFocusPainted(false);
		m_jOL.setFocusable(false);
		m_jOL.setMargin(new java.awt.Insets(8, 14, 8, 14));
		m_jOL.setRequestFocusEnabled(false);
		m_jOL.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showOnline(evt);
			}
		});
		jPanelButtons3.add(m_jOL);

		m_jStandard.setBackground(LAFColors.COLOR_BUTTON);
		m_jStandard.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		m_jStandard.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/sales16.png")));
		m_jStandard.setText(AppLocal.getIntString("Menu.Standard"));
		m_jStandard.setFocusPainted(false);
		m_jStandard.setFocusable(false);
		m_jStandard.setMargin(new java.awt.Insets(8, 14, 8, 14));
		m_jStandard.setRequestFocusEnabled(false);
		m_jStandard.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showStandard(evt);
			}
		});
		jPanelButtons3.add(m_jStandard);

		jPanelTables4.add(jPanelButtons3, java.awt.BorderLayout.PAGE_START);

		jDelPanel2.add(jPanelTables4, java.awt.BorderLayout.CENTER);

		jDelPanel3.setBackground(LAFColors.COLOR_PANEL);
		jDelPanel3.setLayout(new java.awt.BorderLayout());

		jTicketsBagTelephone.setBackground(LAFColors.COLOR_PANEL);
		jTicketsBagTelephone.setLayout(new javax.swing.BoxLayout(jTicketsBagTelephone, javax.swing.BoxLayout.Y_AXIS));

		jTicketsBagDelivery.setBackground(LAFColors.COLOR_PANEL);
		jTicketsBagDelivery.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 0, 5));
		jTicketsBagDelivery.setPreferredSize(new java.awt.Dimension(110, 40));
		jTicketsBagDelivery.setLayout(new java.awt.GridBagLayout());

		m_jTicketLabel.setBackground(new java.awt.Color(0, 57, 249));
		m_jTicketLabel.setFont(m_jTicketLabel.getFont().deriveFont(m_jTicketLabel.getFont().getSize() + 4f));
		m_jTicketLabel.setForeground(new java.awt.Color(255, 255, 255));
		m_jTicketLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		m_jTicketLabel.setVerticalAlignment(javax.swing.SwingConstants.BOTTOM);
		m_jTicketLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
		m_jTicketLabel.setMaximumSize(new java.awt.Dimension(10, 6));
		m_jTicketLabel.setMinimumSize(new java.awt.Dimension(10, 6));
		m_jTicketLabel.setOpaque(true);
		m_jTicketLabel.setPreferredSize(new java.awt.Dimension(100, 35));
		m_jTicketLabel.setRequestFocusEnabled(false);
		m_jTicketLabel.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		jTicketsBagDelivery.add(m_jTicketLabel, gridBagConstraints);

		jTicketsBagTelephone.add(jTicketsBagDelivery);

		telephoneKeys.addJNumberEventListener(new JNumberEventListener() {
			public void keyPerformed(JNumberEvent evt) {
				keypad(evt);
			}
		});
		jTicketsBagTelephone.add(telephoneKeys);

		// The field has zero size and uses the panel background for text and caret, so it stays
		// invisible. It exists to hold keyboard focus so that typed keys reach m_txtInputKeyTyped.
		m_txtInput.setBackground(LAFColors.COLOR_PANEL);
		m_txtInput.setForeground(UIManager.getDefaults().getColor("Panel.background"));
		m_txtInput.setBorder(null);
		m_txtInput.setCaretColor(UIManager.getDefaults().getColor("Panel.background"));
		m_txtInput.setMinimumSize(new java.awt.Dimension(0, 0));
		m_txtInput.setPreferredSize(new java.awt.Dimension(0, 0));
		m_txtInput.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyPressed(java.awt.event.KeyEvent evt) {
				m_txtInputKeyPressed(evt);
			}

			public void keyTyped(java.awt.event.KeyEvent evt) {
				m_txtInputKeyTyped(evt);
			}
		});
		jTicketsBagTelephone.add(m_txtInput);

		jDelPanel3.add(jTicketsBagTelephone, java.awt.BorderLayout.NORTH);

		history_panel.setBackground(LAFColors.COLOR_PANEL);
		history_panel.setBorder(javax.swing.BorderFactory.createTitledBorder(null,
				AppLocal.getIntString("delivery.callhistory"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL));
		history_panel.setFocusable(false);
		history_panel.setLayout(new java.awt.BorderLayout());
		jDelPanel3.add(history_panel, java.awt.BorderLayout.CENTER);

		jDelPanel2.add(jDelPanel3, java.awt.BorderLayout.LINE_END);

		// The only card; activate and viewTables show it by this key.
		add(jDelPanel2, "map");
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Evaluates the named resource as a Velocity template with business, taxes, ticket and place
	 * bound, and sends the output to the ticket printer. A missing resource, a script error or a
	 * printer error each show the same cannot-print message and nothing is printed.
	 */
	public void printTicket(String sresourcename, TicketInfo ticket, Object ticketext) {

		String sresource = dlSystem.getResourceAsXML(sresourcename);

		if (sresource == null) {
			MessageInf msg = new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"));
			msg.show(this);
		} else {
			try {
				ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
				script.put("business", BusinessProfile.current(dlSystem));
				script.put("taxes", taxesList);
				script.put("taxeslogic", taxesLogic);
				script.put("ticket", ticket);
				script.put("place", ticketext);

				ticketParser.printTicket(script.eval(sresource).toString());

			} catch (ScriptException e) {
				MessageInf msg = new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e);
				msg.show(this);
			} catch (TicketPrinterException e) {
				MessageInf msg = new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e);
				msg.show(this);
			}
		}
	}

	/**
	 * Same bindings as printTicket but returns the rendered text instead of printing; it returns
	 * null when the resource is missing or the script fails.
	 */
	private String evalTicketScript(DataLogicSystem dlSystem, String ticketType, TicketInfo ticket, String resource) {
		String sresource = dlSystem.getResourceAsXML(resource);

		if (sresource != null) {
			try {
				ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
				script.put("business", BusinessProfile.current(dlSystem));
				script.put("taxes", taxesList);
				script.put("taxeslogic", taxesLogic);
				script.put("ticket", ticket);
				script.put("place", ticketType);

				return script.eval(sresource).toString();
			} catch (ScriptException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Reloads calls before clearing the editor, so the panel opens on the current call list with
	 * an empty input and no active ticket.
	 */
	@Override
	public void activate() {
		loadCalls();

		resetInput();

		m_panelticket.setActiveTicket(null, null);

		deliveryMenu.activate();

		showCard("map");
	}

	/**
	 * When a call is open with a ticket, the ticket is saved under the call's id and the editor is
	 * emptied. A save failure only shows a message, and the method returns true in every case, so
	 * deactivation is never refused.
	 */
	@Override
	public boolean deactivate() {
		if (m_curcall != null) {
			if (m_panelticket.getActiveTicket() == null) {
			} else {
				try {
					dlReceipts.updateSharedTicket(m_curcall.getId(), m_panelticket.getActiveTicket());
				} catch (BasicException e) {
					MessageInf msg = new MessageInf(e);
					msg.show(this);
				}

				loadCalls();

				m_panelticket.setActiveTicket(null, null);
			}
		}

		return true;
	}

	/**
	 * The host panel shows this component in the bag area while a ticket is being edited.
	 */
	@Override
	protected JComponent getBagComponent() {
		return deliveryMenu;
	}

	/**
	 * Returned when no ticket is active, which puts the call map back in view.
	 */
	@Override
	protected JComponent getNullComponent() {
		return this;
	}

	/**
	 * Shows the map card and reloads the call list; the result is true in every case.
	 */
	public boolean viewTables(CustomerInfo customer) {

		showCard("map");

		loadCalls();

		return true;
	}

	public boolean viewTables() {

		return viewTables(null);
	}

	/**
	 * Stores a call for callerId unless the same caller id was stored within the last 30 seconds.
	 * For example, a second ring from the same number 20 s later is ignored, while one 31 s later
	 * is stored. The difference is whole seconds from integer division.
	 */
	public void newCall(String callerId, String callId) {

		long difference = (new Date().getTime() - lastCallTime.getTime()) / 1000;

		if (!lastInput.equals(callerId) || difference > 30) {
			try {
				// Looks the caller up by a first key and then by a second lookup; the found
				// customer's id is linked to the call.
				CustomerInfoExt ext = dlSales.loadCustomerExt(callerId);

				if (ext == null) {
					ext = dlSales.loadCustomerExt2(callerId);
				}

				if (ext == null) {
					dlReceipts.insertCall(
							new DeliveryCall(callerId, callId, m_App.getActiveCashIndex(), null));
					
					// Two beeps mark a caller with no customer record; one beep marks a known
					// customer.
					Toolkit.getDefaultToolkit().beep();
					Toolkit.getDefaultToolkit().beep();
				} else {
					dlReceipts.insertCall(new DeliveryCall(callerId, callId,
							m_App.getActiveCashIndex(), ext.getId()));
					
					Toolkit.getDefaultToolkit().beep();
				}
				// Updated only after insertCall succeeded, so a failed insert does not suppress a
				// retry of the same number.
				lastInput = callerId;
				lastCallTime = new Date();
			} catch (BasicException e) {
				MessageInf msg = new MessageInf(e);
				msg.show(this);
			}
		}
	}

	/**
	 * Handles Enter or + with empty input: it stores a call named "Customer pending" whose call id
	 * is deviceId. The call is prepared and opened right away, so no customer finder is shown
	 * (isCustomerPendingCall lets CallActionListener skip it later).
	 */
	private void createPendingCall() {

		try {
			DeliveryCall call = new DeliveryCall("Customer pending", deviceId, m_App.getActiveCashIndex(),
					null);
			dlReceipts.insertCall(call);

			TicketInfo ticket = prepareCallTicket(call);

			call.setOrder(true);

			activateCall(call, ticket);

		} catch (BasicException e) {
			MessageInf msg = new MessageInf(e);
			msg.show(this);
		}
	}

	/**
	 * Saves the editor's ticket under the current call, forgets the call, reloads the list and
	 * empties the editor. With no current call it only reloads and empties the editor.
	 */
	public void updateTicket() {

		if (m_curcall == null) {
		} else {
			try {
				dlReceipts.updateSharedTicket(m_curcall.getId(), m_panelticket.getActiveTicket());
			} catch (BasicException e) {
				MessageInf msg = new MessageInf(e);
				msg.show(this);
			}

			m_curcall = null;
		}

		loadCalls();

		m_panelticket.setActiveTicket(null, null);
	}

	/**
	 * Returns the previous order of the active ticket's customer. It returns null when no ticket
	 * is active, when the ticket has no customer, or when the lookup throws.
	 */
	public TicketInfo getLastOrder() {

		if (m_panelticket.getActiveTicket() != null) {
			if (m_panelticket.getActiveTicket().getCustomer() != null) {
				try {
					return dlSales.geCustomerLastOrder(m_panelticket.getActiveTicket().getCustomerId());
				} catch (Exception e) {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The same value is passed as the ticket type to insertSharedTicket, getOpenTickets and
	 * getTicketHistory in this class.
	 */
	@Override
	public int getBillingMode() {

		return 3;
	}

	/**
	 * Drops the shared ticket of the current call, then reloads and empties the editor. A failed
	 * delete only shows a message, and the call is still forgotten.
	 */
	@Override
	public void deleteTicket() {

		if (m_curcall == null) {
		} else {
			String id = m_curcall.getId();

			try {
				dlReceipts.deleteSharedTicket(id);
			} catch (BasicException e) {
				MessageInf msg = new MessageInf(e);
				msg.show(this);
			}

			m_curcall = null;
		}

		loadCalls();
		m_panelticket.setActiveTicket(null, null);
	}

	/**
	 * Refuses when a receipt already exists for the call. Without a ticket.delete entry in
	 * Ticket.Buttons it deletes the delivery row, resets the call to status 0 and drops the shared
	 * ticket. With the entry, the event.delete script runs first, and only a null result lets the
	 * deletion go ahead.
	 */
	public void deleteTicket2() {

		try {
			if (dlReceipts.getDeliveryReceiptID(m_curcall.getId()) == null) {
				
				if (!buttonsXml.contains("key=\"ticket.delete\"")) {
					dlReceipts.deleteDelivery(m_curcall.getDeliveryId());
					dlReceipts.updateCallStatus(0, m_curcall.getId());
					deleteTicket();
				} else {

					String deleteEvent = dlSystem.getResourceAsXML("event.delete");
					String script_id = m_panelticket.getActiveTicket().getId();
					// Here the script's call binding is the ticket id string, not a DeliveryCall,
					// so partner sync methods on this object do nothing.
					ScriptObject scr_obj = new ScriptObject(m_panelticket.getActiveTicket(), script_id);
					Object result = scr_obj.evalScript(deleteEvent);

					if (result == null) {
						dlReceipts.deleteDelivery(m_curcall.getDeliveryId());
						dlReceipts.updateCallStatus(0, m_curcall.getId());
						deleteTicket();
					}
				}
			} else {
				MessageInf msg = new MessageInf(-67108864,
						"Cannot delete. A Receipt is already generated for this Call.");
				msg.show(this);
			}
		} catch (Exception e) {
			// Any failure, including one from the script, is shown with the exception's own
			// message.
			MessageInf msg = new MessageInf(-16777216, e.getMessage());
			msg.show(this);
		}
	}

	/**
	 * Clears the label, the typed buffer and any suggestions, and returns focus to the hidden
	 * field so the next key is captured.
	 */
	private void resetInput() {
		m_jTicketLabel.setText("");
		input = new StringBuffer();
		hidePhoneList();
		m_txtInput.requestFocus();
	}

	/**
	 * Rebuilds all three tabs from scratch on each call, because removeAll and fresh JCallTab
	 * objects drop every old button and listener. Status 2 calls go to the ready tab, status 1
	 * calls go to the pending tab, and every call that matches the chosen filter also goes to the
	 * history tab. The history tab is what selectCallByName and selectCallByTooltip search.
	 */
	public void loadCalls() {
		try {
			history_panel.removeAll();
			active_panel.removeAll();
			waiting_panel.removeAll();

			history = new JCallTab(alertAfterMinutes);
			active = new JCallTab(alertAfterMinutes);
			waiting = new JCallTab(alertAfterMinutes);

			history.applyComponentOrientation(getComponentOrientation());
			active.applyComponentOrientation(getComponentOrientation());
			waiting.applyComponentOrientation(getComponentOrientation());

			history_panel.add(history, BorderLayout.CENTER);
			active_panel.add(active, BorderLayout.CENTER);
			waiting_panel.add(waiting, BorderLayout.CENTER);

			calls.clear();

			// Build the statuses array based on user option
			calls = dlReceipts.getCallLog(m_App.getActiveCashIndex(), deviceId,
					getStatusFilterArray(), getActiveMinutes(), getActiveLimit());

			if (!calls.isEmpty()) {
				for (int j = 0; j < calls.size(); j++) {
					String call = "";
					long call_counter = 0;
					if (calls.get(j).getStatus() == 2) {
						// A ticket is read only when a label script or the timer needs it;
						// otherwise the stored call name is used with no database access.
						if (callLabelXml.equals("") && !callTimer) {
							call = calls.get(j).getName();
						} else {
							try {
								// Ready calls already have a receipt, so their ticket and timer
								// start come from the receipt and its date.
								TicketInfo ticket = dlSales.getReceipt(calls.get(j).getReceiptId());

								if (!callLabelXml.equals("")) {
									call = evalCallScript(ticket, callLabelXml, calls.get(j));
								} else {
									call = calls.get(j).getName();
								}

								if (callTimer) {
									calls.get(j).setTimer(ticket.getDate());
									call_counter = calls.get(j).getCounter();
								}
							} catch (BasicException e) {
								MessageInf msg = new MessageInf(e);
								msg.show(this);
							}
						}
						
						active.addButton(call, new CallActionListener(
								calls.get(j), this), calls.get(j).getCallerId(),
								calls.get(j).getCallId(), calls.get(j).getStatus(),
								call_counter, callTimer);

					} else if (calls.get(j).getStatus() == 1) {
						if (callLabelXml.equals("") && !callTimer) {
							call = calls.get(j).getName();
						} else {
							try {
								// Pending calls have no receipt yet, so the editable shared ticket
								// is read; its own timer value seeds the countdown.
								TicketInfo ticket = dlReceipts.getSharedTicket(calls.get(j).getId());

								if (!callLabelXml.equals("")) {
									call = evalCallScript(ticket, callLabelXml, calls.get(j));
								} else {
									call = calls.get(j).getName();
								}

								// The null check matters here because a pending call may have no
								// shared ticket yet.
								if (callTimer && ticket != null) {
									calls.get(j).setTimer(ticket.getTimer());
									call_counter = calls.get(j).getCounter();
								}
							} catch (BasicException e) {
								MessageInf msg = new MessageInf(e);
								msg.show(this);
							}
						}
						
						waiting.addButton(call, new CallActionListener(
								calls.get(j), this), calls.get(j).getCallerId(),
								calls.get(j).getCallId(), calls.get(j).getStatus(),
								call_counter, callTimer);
					}

					if (matchesFilter(calls.get(j))) {
						// History buttons always use the plain call name, with no counter and no
						// timer.
						history.addButton(calls.get(j).getName(), new CallActionListener(
								calls.get(j), this), calls.get(j).getCallerId(),
								calls.get(j).getCallId(), calls.get(j).getStatus(), 0, false);
					}
				}

				history_panel.revalidate();
				waiting_panel.revalidate();
				active_panel.revalidate();
			}

			// Clears the hidden field and asks for focus again on the event queue, so the request
			// runs after the current event, such as a dialog closing, has finished.
			m_txtInput.setText(null);
			
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					m_txtInput.requestFocus();
				}
			});

		} catch (BasicException e) {
			MessageInf msg = new MessageInf(e);
			msg.show(this);
		}
	}

	/**
	 * Returns null both when the call has no shared ticket and, after a message, when the read
	 * fails.
	 */
	private TicketInfo loadSharedTicket(DeliveryCall call) {

		try {
			return dlReceipts.getSharedTicket(call.getId());
		} catch (BasicException e) {
			MessageInf msg = new MessageInf(e);
			msg.show(this);

			return null;
		}
	}

	/**
	 * Runs the label script with the ticket and the call bound; a null result gives an empty
	 * label, and an error shows a message and also gives an empty label.
	 */
	private String evalCallScript(TicketInfo ticket, String script, Object line) {

		try {
			Object obj = new ScriptObject(ticket, line).evalScript(script);

			if (obj == null) {
				return "";
			} else {
				return obj.toString();
			}
		} catch (Exception e) {
			MessageInf msg = new MessageInf(e);
			msg.show(this);

			return "";
		}
	}

	/**
	 * Returns null after showing a message when the attributes can't be read.
	 */
	private Properties loadTicketProperties(String id) {

		try {
			return dlReceipts.getTicketProperties(id);
		} catch (Exception e) {
			MessageInf msg = new MessageInf(e);
			msg.show(this);

			return null;
		}
	}

	/**
	 * Locks the call for the current user only when there is a ticket and no SelectCall dialog is
	 * showing. The call and ticket are then made current even if locking failed, and the caller id
	 * goes to the editor with the ticket.
	 */
	private void activateCall(DeliveryCall call, TicketInfo ticket) {

		try {
			if (ticket == null) {
			} else if (usr == null || (usr != null && !usr.isVisible())) {
				dlReceipts.lockTable(call.getId(), m_App.getAppUserView().getUser().getName());
			}
		} catch (Exception e) {
			MessageInf msg = new MessageInf(e);
			msg.show(this);
		}

		m_curcall = call;
		m_panelticket.setActiveTicket(ticket, call.getCallerId());
	}

	/**
	 * Three outcomes: an existing shared ticket is reused; a call that already has a receipt gets
	 * a message and null; otherwise a new delivery order is created. The new order gets a random
	 * id, status 1 and a ticket that carries the DeliveryOrder, CallId and Call properties.
	 */
	private TicketInfo prepareCallTicket(DeliveryCall call) throws BasicException {

		TicketInfo ticket;

		ticket = loadSharedTicket(call);

		if (ticket != null) {
			// the shared ticket of the call is reused
		} else if (dlReceipts.getDeliveryReceiptID(call.getId()) != null) {
			MessageInf msg = new MessageInf(-67108864, "An order is already taken for this Call.");
			msg.show(this);

			return null;
		} else {
			ticket = new TicketInfo();
			ticket.setCustomer(call.getCustomer());

			call.setDeliveryId(UUID.randomUUID().toString());
			dlReceipts.insertDeliveryOrder(call.getDeliveryId(), call.getId());
			dlReceipts.updateCallStatus(1, call.getId());

			ticket.setProperty("DeliveryOrder", call.getDeliveryId());
			ticket.setProperty("CallId", call.getCallId());
			ticket.setProperty("Call", call.getId());

			// Runs before insertSharedTicket so that any change the received-order script makes to
			// the ticket is included in the stored copy.
			evalEventScript(ticket, call, "ticket.deliveryorderreceived");

			dlReceipts.insertSharedTicket(call.getId(), ticket, 3,
					m_App.getAppUserView().getUser().getName());
		}

		return ticket;
	}

	/**
	 * Matches the typed text against the component names of history buttons. One match is clicked,
	 * which runs its CallActionListener. Several matches open a SelectCall chooser held in usr. No
	 * match beeps and shows a message.
	 */
	private void selectCallByName(String name) {

		Component[] buttons = history.getButtons();

		List list = new ArrayList<>();

		if (buttons.length > 0) {

			for (int b = 0; b < buttons.length; b++) {
				JButton btn = (JButton) buttons[b];

				if (btn.getName().equals(name)) {
					list.add(btn);
				}
			}

		}

		if (list.size() > 0) {

			if (list.size() == 1) {
				((JButton) list.get(0)).doClick();
			} else {
				usr = SelectCall.getSelectDriver(this, list);
				usr.setVisible(true);
			}
		} else {
			Toolkit.getDefaultToolkit().beep();
			
			MessageInf msg = new MessageInf(-33554432,
					AppLocal.getIntString("message.nocall"));

			msg.show(this);
		}
	}

	/**
	 * Same flow as selectCallByName, but it compares the typed text with each history button's
	 * tooltip.
	 */
	private void selectCallByTooltip(String tooltip) {

		Component[] buttons = history.getButtons();

		List list = new ArrayList<>();

		if (buttons.length > 0) {

			for (int b = 0; b < buttons.length; b++) {
				JButton btn = (JButton) buttons[b];

				if (btn.getToolTipText().equals(tooltip)) {
					list.add(btn);
				}
			}

		}

		if (list.size() > 0) {

			if (list.size() == 1) {
				((JButton) list.get(0)).doClick();
			} else {
				usr = SelectCall.getSelectDriver(this, list);
				usr.setVisible(true);
			}
		} else {
			Toolkit.getDefaultToolkit().beep();
			
			MessageInf msg = new MessageInf(-33554432,
					AppLocal.getIntString("message.nocall"));

			msg.show(this);
		}
	}

	/**
	 * One instance per call button, holding the DeliveryCall from the load that built the button;
	 * what it does depends on that call's status when clicked.
	 */
	private class CallActionListener implements ActionListener {

		private DeliveryCall m_call;
		private Component main;

		public CallActionListener(DeliveryCall call, Component parent) {
			m_call = call;
			main = parent;
		}

		/**
		 * Status 0 or 1: open the order. Status 2: choose a driver and move the call to 3. Status
		 * 3: preview the receipt. Other statuses do nothing.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			if (m_call.getStatus() == 0 || m_call.getStatus() == 1) {
				try {
					String lockuser = dlReceipts.isTableLocked(m_call.getId());

					// A lock held by anyone, including the current user, stops the click here. If
					// the lock check itself throws, a message is shown but the order still opens.
					if (lockuser != null) {
						MessageInf msg = new MessageInf(-33554432,
								AppLocal.getIntString("message.calllocked") + lockuser);

						msg.show(JTicketsBagDelivery.this);

						return;
					}
				} catch (Exception ex) {
					MessageInf msg = new MessageInf(ex);
					msg.show(JTicketsBagDelivery.this);
				}

				m_curcall = m_call;

				// The finder opens prefilled with the caller id. If nothing is chosen, the call
				// stays without a customer and the ticket is created without one.
				if (m_call.getCustomer() == null && !m_call.isCustomerPendingCall()) {
					JCustomerFinder finder = JCustomerFinder.getCustomerFinder(main, dlCustomers);
					finder.search(null);
					finder.setSearchKey(m_call.getCallerId());
					finder.setVisible(true);

					if (finder.getSelectedCustomer() == null) {
					} else {
						try {
							m_call.setCustomer(
									dlSales.loadCustomerExt(finder.getSelectedCustomer().getId()));

							dlReceipts.updateCallCustomer(m_call);
						} catch (BasicException eb) {
							MessageInf msg = new MessageInf(-33554432,
									AppLocal.getIntString("message.cannotfindcustomer"), eb);
							msg.show(main);
						}
					}
				}

				// Load or create the ticket of the call
				TicketInfo ticket = null;

				try {
					ticket = prepareCallTicket(m_call);
				} catch (BasicException ex) {
					MessageInf msg = new MessageInf(ex);
					msg.show(JTicketsBagDelivery.this);
				}

				// A null ticket (receipt already taken or load failure) reloads the list so the
				// button's stale status is replaced.
				if (ticket == null) {
					loadCalls();

					m_curcall = null;
				} else {
					m_call.setOrder(true);
					activateCall(m_call, ticket);
				}

			} else if (m_call.getStatus() == 2) {
				
				try {
					List driverList = dlReceipts.getDrivers();
					// This local usr is a SelectDriver and is separate from the usr field that
					// activateCall checks.
					SelectDriver usr = SelectDriver.getSelectDriver(JTicketsBagDelivery.this, m_App,
							driverList, dlSystem, dlSales.getReceipt(m_call.getReceiptId()));
					usr.setVisible(true);

					if (usr.isOK()) {

						if (usr.getDriver() != null) {
							dlReceipts.updateDeliveryDriver(usr.getDriver().getID(), m_call.getDeliveryId());

							TicketInfo ticket = dlSales.getReceipt(m_call.getReceiptId());

							Properties props = loadTicketProperties(m_call.getReceiptId());
							
							// The driver name is written into the receipt's stored attributes as a
							// Properties XML blob; an IOException while serialising is ignored and
							// the attributes stay as they were.
							props.setProperty("Driver", usr.getDriver().getName());
							
							try {
								ByteArrayOutputStream allprops = new ByteArrayOutputStream();
								props.storeToXML(allprops, AppLocal.APP_NAME, "UTF-8");
								dlReceipts.setReceiptAttributes(m_call.getReceiptId(), allprops);
							} catch (IOException eproperties) {
							}

							// Receives the chosen driver, so syncDeliveryPartnerOrderAssigned
							// inside the script can report it.
							evalEventScriptWithDriver(ticket, m_call,
									"ticket.orderassigned", usr.getDriver());
						}

						// The call moves to status 3 whenever the dialog ends with OK, whether or
						// not a driver was chosen.
						dlReceipts.updateCallStatus(3, m_call.getId());
						
						if (buttonsXml != null && buttonsXml.contains("key=\"ticket.driverselected\"")) {
							try {
								String resource = dlSystem.getResourceAsXML("event.driverselected");
								// Runs only when Ticket.Buttons mentions ticket.driverselected and
								// the event.driverselected resource is non-blank; errors are
								// printed, not shown.
								if (resource.trim().length() > 0) {
									TicketInfo ticket = dlSales.getReceipt(m_call.getReceiptId());
									new ScriptObject(ticket, usr.getDriver()).evalScript(resource);
								}
							} catch (Exception enc) {
								System.err.println(enc.getMessage());
							}
						}
						loadCalls();
					}

				} catch (Exception eb) {
					MessageInf msg = new MessageInf(eb);
					msg.show(JTicketsBagDelivery.this);
				}

			} else if (m_call.getStatus() == 3) {
				try {
					// The receipt is rendered with the Printer.TicketPreview resource in a
					// read-only history window.
					JOrderHistory histFrame = JOrderHistory.getOrderHistory(JTicketsBagDelivery.this,
							m_App, dlSystem, dlSales.getReceipt(m_call.getReceiptId()),
							"Printer.TicketPreview");

					histFrame.setVisible(true);
				} catch (Exception eb) {
					MessageInf msg = new MessageInf(eb);
					msg.show(JTicketsBagDelivery.this);
				}
			}
		}
	}

	/**
	 * Bound as "sales" in every beanshell event and label script, so its public methods form the
	 * script-side API: printing, asynchronous HTTP GETs and delivery-partner status syncs.
	 */
	public class ScriptObject {

		private TicketInfo ticket;
		private Object ticketext;
		private DriverInfo driver;

		/**
		 * Leaves driver null, so syncDeliveryPartnerOrderAssigned from such a script reports no
		 * driver.
		 */
		private ScriptObject(TicketInfo ticket, Object ticketext) {
			this(ticket, ticketext, null);
		}

		private ScriptObject(TicketInfo ticket, Object ticketext, DriverInfo chosenDriver) {
			this.ticket = ticket;
			this.ticketext = ticketext;
			this.driver = chosenDriver;
		}

		/**
		 * Prints through the outer printTicket, using this object's ticket and extension as the
		 * ticket and place bindings.
		 */
		public void printTicket(String sresourcename) {
			JTicketsBagDelivery.this.printTicket(sresourcename, ticket, ticketext);
		}

		public void httpGetAsync(String url) {
			AsyncHttpGet.send(url);
		}

		public void httpGetAsync(String url, String paramName) {
			AsyncHttpGet.send(url, paramName);
		}

		public void httpGetAsync(String url, int connectTimeoutMs, int readTimeoutMs) {
			AsyncHttpGet.send(url, connectTimeoutMs, readTimeoutMs);
		}

		public void httpGetAsync(String url, String paramName, int connectTimeoutMs, int readTimeoutMs) {
			AsyncHttpGet.send(url, paramName, connectTimeoutMs, readTimeoutMs);
		}

		public String urlParam(String url, String name, Object value) {
			return AsyncHttpGet.appendParameter(url, name, value);
		}

		public String urlEncode(Object value) {
			return AsyncHttpGet.encode(value);
		}
		
		/**
		 * Each sync method acts only when a ticket is bound and the call binding is a
		 * DeliveryCall, builds a new connector from the application properties, and prints any
		 * failure to stderr instead of raising it to the script.
		 */
		public void syncDeliveryPartnerOrderReceived() {
			if (ticket != null && ticketext instanceof DeliveryCall) {
				try {
					DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
					connector.syncOrderReceived((DeliveryCall) ticketext, ticket);
				} catch (Exception ex) {
					System.err.println("Delivery partner order sync failed: " + ex.getMessage());
				}
			}
		}

		public void syncDeliveryPartnerOrderAccepted() {
			if (ticket != null && ticketext instanceof DeliveryCall) {
				try {
					DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
					connector.syncOrderAccepted((DeliveryCall) ticketext, ticket);
				} catch (Exception ex) {
					System.err.println("Delivery partner order sync failed: " + ex.getMessage());
				}
			}
		}

		public void syncDeliveryPartnerOrderRejected() {
			if (ticket != null && ticketext instanceof DeliveryCall) {
				try {
					DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
					connector.syncOrderRejected((DeliveryCall) ticketext, ticket);
				} catch (Exception ex) {
					System.err.println("Delivery partner order sync failed: " + ex.getMessage());
				}
			}
		}

		public void syncDeliveryPartnerOrderPreparing() {
			if (ticket != null && ticketext instanceof DeliveryCall) {
				try {
					DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
					connector.syncOrderPreparing((DeliveryCall) ticketext, ticket);
				} catch (Exception ex) {
					System.err.println("Delivery partner order sync failed: " + ex.getMessage());
				}
			}
		}

		/**
		 * Reports the order as ready to the connector.
		 */
		public void syncDeliveryPartnerOrderPrepared() {
			if (ticket != null && ticketext instanceof DeliveryCall) {
				try {
					DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
					connector.syncOrderReady((DeliveryCall) ticketext, ticket);
				} catch (Exception ex) {
					System.err.println("Delivery partner order sync failed: " + ex.getMessage());
				}
			}
		}

		public void syncDeliveryPartnerOrderAssigned() {
			if (ticket != null && ticketext instanceof DeliveryCall) {
				try {
					DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
					connector.syncDriverAssigned((DeliveryCall) ticketext, ticket, driver);
				} catch (Exception ex) {
					System.err.println("Delivery partner order sync failed: " + ex.getMessage());
				}
			}
		}

		/**
		 * Delegates unchanged to syncDeliveryPartnerOrderAssigned.
		 */
		public void syncDeliveryPartnerOrderReadyThenAssigned() {
			syncDeliveryPartnerOrderAssigned();
		}

		/**
		 * The call binding is whatever ticketext holds: a DeliveryCall for label and event
		 * scripts, the ticket id for event.delete, and a DriverInfo for event.driverselected.
		 */
		public Object evalScript(String script) throws ScriptException {
			ScriptEngine script2 = ScriptFactory.getScriptEngine("beanshell");
			script2.put("ticket", ticket);
			script2.put("call", ticketext);
			script2.put("taxes", taxesList);
			script2.put("taxeslogic", taxesLogic);
			script2.put("user", m_App.getAppUserView().getUser());
			script2.put("sales", this);

			return script2.eval(script);
		}
	}

	/**
	 * deliveryEvent is a resource name, read through the DataLogicSystem bean fetched again on
	 * each run. A script error shows a message and returns that MessageInf, so callers get a
	 * non-null result on failure.
	 */
	private Object runScript(ScriptObject scr_obj, String deliveryEvent) {
		try {
			dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");

			String script = dlSystem.getResourceAsXML(deliveryEvent);

			return scr_obj.evalScript(script);
		} catch (ScriptException e) {
			MessageInf msg = new MessageInf(-33554432,
					AppLocal.getIntString("message.cannotexecute"), e);
			msg.show(this);

			return msg;
		}
	}

	/**
	 * Runs the event script for key with no driver bound.
	 */
	private Object evalEventScript(TicketInfo ticket, Object ticketext, String key) {
		return evalEventScriptWithDriver(ticket, ticketext, key, null);
	}

	/**
	 * Returns null without running anything when Ticket.Buttons has no event entry for the key;
	 * otherwise it returns runScript's result.
	 */
	private Object evalEventScriptWithDriver(TicketInfo ticket, Object ticketext, String key,
			DriverInfo chosenDriver) {
		String code = findEventCode(key);
		if (code == null) {
			return null;
		}

		ScriptObject scr_obj = new ScriptObject(ticket, ticketext, chosenDriver);
		return runScript(scr_obj, code);
	}

	/**
	 * Finds the first tag of the form event ... key="K" ... code="X" and returns X, the resource
	 * name to run. key must come before code inside the same tag; Pattern.quote makes dots in a
	 * key such as ticket.orderassigned match literally.
	 */
	private String findEventCode(String key) {
		if (buttonsXml == null || key == null) {
			return null;
		}

		Pattern pattern = Pattern.compile(
				"<\\s*event\\b[^>]*\\bkey\\s*=\\s*\"" + Pattern.quote(key) + "\"[^>]*\\bcode\\s*=\\s*\"([^\"]*)\"");
		Matcher matcher = pattern.matcher(buttonsXml);
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

	/**
	 * The layout is a CardLayout, set in initComponents, so the cast holds.
	 */
	private void showCard(String key) {
		((CardLayout) this.getLayout()).show(this, key);
	}

	/**
	 * Generated component fields, all created in initComponents.
	 */
	private javax.swing.JPanel active_panel;
	private javax.swing.JPanel history_panel;
	private javax.swing.JPanel waiting_scroll;
	private javax.swing.JPanel waiting_panel;
	private javax.swing.JPanel jDelPanel2;
	private javax.swing.JPanel jDelPanel3;
	private javax.swing.JPanel jPanelButtons3;
	private javax.swing.JPanel jPanelTables4;
	private javax.swing.JPanel splitPanel;
	private javax.swing.JButton m_jDelTicket;
	private javax.swing.JButton m_jNewTicket;
	private javax.swing.JButton m_jOL;
	private javax.swing.JButton m_jStandard;
	private javax.swing.JButton m_jRefreshTicket;
	private javax.swing.JButton m_jTicketHistory;
	private javax.swing.JSplitPane jScrollSplitPane;
	private javax.swing.JLabel m_jTicketLabel;
	private javax.swing.JPanel jTicketsBagDelivery;
	private javax.swing.JTextField m_txtInput;
	private javax.swing.JPanel jTicketsBagTelephone;

	/**
	 * Single entry point for keyboard and keypad input. Enter and + with empty input open a
	 * pending call. Enter with a leading c/C or k/K selects a call by name or tooltip; any other
	 * input becomes a new call. DEL clears, - removes the last character, = opens the customer
	 * finder, and any other key beeps.
	 */
	private void handleKeyChar(char c) {
		if (c == '\n') {
			if (input.length() > 0) {
				// An open suggestion list takes precedence: Enter calls the highlighted customer
				// instead of the typed digits.
				if (acceptPhoneSelection()) {
					return;
				}
				String number = input.toString();
				// The length check sends a lone "c" or "k" to newCall as the number itself; "c12"
				// searches names for "12".
				if ((number.startsWith("c") || number.startsWith("C")) && number.length() > 1) {
					selectCallByName(number.substring(1, number.length()));
					loadCalls();

				} else if ((number.startsWith("K") || number.startsWith("k")) && number.length() > 1) {
					selectCallByTooltip(number.substring(1, number.length()));
					loadCalls();
				} else {
					newCall(number, deviceId);
					loadCalls();
				}
				resetInput();
			} else {
				createPendingCall();
			}
		} else if (c == '\u007f') {
			resetInput();
		} else if (c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7'
				|| c == '8' || c == '9' || c == 'k' || c == 'c' || c == 'K' || c == 'C') {
			input.append(c);
			m_jTicketLabel.setText(input.toString());
			updatePhoneList();
		} else if (c == '-') {
			if (input != null && input.length() > 0) {
				input = input.deleteCharAt(input.length() - 1);
				m_jTicketLabel.setText(input.toString());
				updatePhoneList();
			}
		} else if (c == '+') {
			// Unlike Enter, + never uses the suggestion list or the c/k prefixes: the whole buffer
			// is taken as the caller id.
			if (input.length() > 0) {
				newCall(input.toString(), deviceId);
				loadCalls();

				resetInput();
			} else {
				createPendingCall();
			}
		} else if (c == '=') {
			if (acceptPhoneSelection()) {
				return;
			}
			JCustomerFinder finder = JCustomerFinder.getCustomerFinder(this, dlCustomers);
			finder.search(null);
			finder.setVisible(true);

			if (finder.getSelectedCustomer() == null) {
			} else {
				// The chosen customer's search key is used as the caller id of the new call.
				newCall(finder.getSelectedCustomer().getSearchkey(), deviceId);
				loadCalls();
			}
		} else {
			java.awt.Toolkit.getDefaultToolkit().beep();
		}
	}

	/**
	 * The list and the popup are not focusable, so keyboard focus stays in the hidden field and
	 * arrow keys keep reaching m_txtInputKeyPressed. A double click accepts the row like Enter.
	 */
	private void initPhoneList() {
		phoneList = new JList<>();
		phoneList.setFocusable(false);
		phoneList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		phoneList.setCellRenderer(new CustomerCellRenderer());
		phoneList.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (e.getClickCount() >= 2) {
					acceptPhoneSelection();
				}
			}
		});

		phoneScroll = new JScrollPane(phoneList);
		phoneScroll.setPreferredSize(new java.awt.Dimension(220, 90));
		phoneScroll.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 90));

		phonePopup = new JPopupMenu();
		phonePopup.setFocusable(false);
		phonePopup.setBorder(javax.swing.BorderFactory.createLineBorder(LAFColors.COLOR_PANEL_LIGHT));
		phonePopup.add(phoneScroll);
	}

	/**
	 * Suggests customers whose phone starts with the typed digits when Ticket.Buttons enables
	 * phoneautocomplete. The search needs at least two characters and no c/k prefix, so "5" or
	 * "c5" hides the list and "55" queries it. The first row is preselected, and a lookup error
	 * just hides the list.
	 */
	private void updatePhoneList() {
		if (!phoneAutoComplete) {
			hidePhoneList();
			return;
		}

		String prefix = input == null ? "" : input.toString();
		boolean numericPrefix = prefix.length() >= 2
				&& !prefix.startsWith("c")
				&& !prefix.startsWith("C")
				&& !prefix.startsWith("k")
				&& !prefix.startsWith("K");

		if (!numericPrefix) {
			hidePhoneList();
			return;
		}

		try {
			List<CustomerInfoExt> customers = dlCustomers.findCustomersByPhonePrefix(prefix);
			if (customers == null || customers.isEmpty()) {
				hidePhoneList();
			} else {
				phoneList.setListData(customers
						.toArray(new CustomerInfoExt[customers.size()]));
				phoneList.setSelectedIndex(0);
				showPhonePopup();
			}
		} catch (BasicException e) {
			hidePhoneList();
		}
	}

	/**
	 * Enabled only by a phoneautocomplete tag whose value is "true" in any letter case, spaces
	 * trimmed.
	 */
	private boolean loadPhoneAutocomplete() {
		String enabled = findButtonValue("phoneautocomplete");
		return "true".equalsIgnoreCase(enabled == null ? null : enabled.trim());
	}

	/**
	 * Returns the value attribute of the first tag named buttonName in Ticket.Buttons, or null
	 * when there is no such tag or no resource.
	 */
	private String findButtonValue(String buttonName) {
		if (buttonsXml == null) {
			return null;
		}

		Pattern pattern = Pattern.compile(
				"<\\s*" + Pattern.quote(buttonName) + "\\b[^>]*\\bvalue\\s*=\\s*\"([^\"]*)\"");
		Matcher matcher = pattern.matcher(buttonsXml);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Worked example: a label at x 300 gives a width of min(220, 288) = 220 and x = -232, because
	 * 300 is at least 232. A label at x 100 gives a width of max(90, 88) = 90 and x = -90, because
	 * 100 is less than 102, so the popup touches the label.
	 */
	private void showPhonePopup() {
		if (phonePopup == null) {
			return;
		}

		int gap = 12;
		java.awt.Point point = javax.swing.SwingUtilities.convertPoint(
				m_jTicketLabel.getParent(),
				m_jTicketLabel.getLocation(),
				this);
		int availableWidth = Math.max(0, point.x);
		int width = Math.max(90, availableWidth - gap);
		int preferredWidth = Math.max(m_jTicketLabel.getWidth(), 220);
		width = Math.max(90, Math.min(preferredWidth, width));
		// Open to the left of the label when there is room for it
		int x = availableWidth >= width + gap ? -width - gap : -width;

		phoneScroll.setPreferredSize(new java.awt.Dimension(width, 90));
		phonePopup.pack();

		// Hiding first makes show reposition and resize a popup that is already open.
		if (phonePopup.isVisible()) {
			phonePopup.setVisible(false);
		}
		phonePopup.show(m_jTicketLabel, x, 0);
	}

	private void hidePhoneList() {
		if (phoneList != null) {
			phoneList.setListData(new CustomerInfoExt[0]);
		}
		if (phonePopup != null) {
			phonePopup.setVisible(false);
		}
	}

	/**
	 * Returns true only after starting a call. That needs a visible popup and a selected customer
	 * with a non-empty search key, which becomes the caller id. Otherwise it returns false and the
	 * caller goes on with its own handling.
	 */
	private boolean acceptPhoneSelection() {
		if (phonePopup == null || !phonePopup.isVisible()) {
			return false;
		}

		Object selected = phoneList.getSelectedValue();
		if (!(selected instanceof CustomerInfoExt)) {
			return false;
		}

		CustomerInfoExt customer = (CustomerInfoExt) selected;
		if (customer.getSearchkey() == null || customer.getSearchkey().length() == 0) {
			return false;
		}

		newCall(customer.getSearchkey(), deviceId);
		loadCalls();
		resetInput();
		return true;
	}

	/**
	 * Moves the highlight by direction and clamps it to the list. For example, with 3 rows, down
	 * from row 2 stays at 2, and up from row 0 stays at 0; with nothing selected, the first press
	 * selects row 0.
	 */
	private void moveSelection(int direction) {
		if (phonePopup == null || !phonePopup.isVisible()) {
			return;
		}

		int max = phoneList.getModel().getSize();
		if (max == 0) {
			return;
		}

		int selected = phoneList.getSelectedIndex();
		if (selected < 0) {
			selected = 0;
		} else {
			selected += direction;
		}

		if (selected < 0) {
			selected = 0;
		} else if (selected >= max) {
			selected = max - 1;
		}

		phoneList.setSelectedIndex(selected);
		phoneList.ensureIndexIsVisible(selected);
	}

	/**
	 * Shows each suggestion as "phone - name", falling back to the search key when the phone is
	 * null or empty.
	 */
	private class CustomerCellRenderer extends javax.swing.DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			javax.swing.JLabel label = (javax.swing.JLabel) super.getListCellRendererComponent(list, value, index,
					isSelected, cellHasFocus);
			if (value instanceof CustomerInfoExt) {
				CustomerInfoExt customer = (CustomerInfoExt) value;
				String phone = customer.getPhone() == null || customer.getPhone().length() == 0
						? customer.getSearchkey()
						: customer.getPhone();
				label.setText(phone + " - " + customer.getName());
			}
			return label;
		}
	}

	private void buildStatusFilter() {
		// The order of these six entries is the index mapping that selectedStatusCodes relies on;
		// adding or reordering entries means changing that switch too.
		ch_option = new JComboBox<>(new String[] {
				AppLocal.getIntString("delivery.status.active"),
				AppLocal.getIntString("delivery.status.new"),
				AppLocal.getIntString("delivery.status.pending"),
				AppLocal.getIntString("delivery.status.ready"),
				AppLocal.getIntString("delivery.status.assigned"),
				AppLocal.getIntString("delivery.status.all")
		});

		// Panel holding the status filter
		JPanel filterPanel = new JPanel(new BorderLayout(2, 2));
		filterPanel.setBackground(LAFColors.COLOR_PANEL);
		filterPanel.setBorder(javax.swing.BorderFactory
				.createEmptyBorder(2, 4, 2, 4));
		
		// Kept unfocusable so choosing a filter doesn't take focus from the hidden input field.
		ch_option.setFocusable(false);
		ch_option.setRequestFocusEnabled(false);
		
		// Each selection change reloads the call list with the new filter.
		ch_option.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				loadCalls();
			}
		});

		filterPanel.add(ch_option, BorderLayout.CENTER);
		jDelPanel3.add(filterPanel, BorderLayout.SOUTH);
	}

	// Call statuses: 0 new, 1 pending, 2 ready, 3 assigned; null means all
	private int[] selectedStatusCodes() {
		// A null combo counts as index 0, the active view of statuses 0, 1 and 2.
		int selectedIndex = ch_option == null ? 0 : ch_option.getSelectedIndex();
		switch (selectedIndex) {
		case 1:
			return new int[] { 0 };
		case 2:
			return new int[] { 1 };
		case 3:
			return new int[] { 2 };
		case 4:
			return new int[] { 3 };
		case 5:
			return null;
		default:
			return new int[] { 0, 1, 2 };
		}
	}

	/**
	 * True for the first entry and before the combo exists; only then do the config limits below
	 * apply.
	 */
	private boolean isAllStatusSelected() {
		return ch_option == null || ch_option.getSelectedIndex() == 0;
	}

	/**
	 * Outside the active view this returns 0, so getCallLog receives 0 for both minutes and limit.
	 */
	private int getActiveMinutes() {
		return isAllStatusSelected()
				? getConfigInt("Call.ActiveIncomingMinutes", DEFAULT_ALERT_MINUTES)
				: 0;
	}

	private int getActiveLimit() {
		return isAllStatusSelected()
				? getConfigInt("Call.ActiveLimit", DEFAULT_ACTIVE_LIMIT)
				: 0;
	}

	/**
	 * A missing, blank, non-numeric, zero or negative value gives the fallback. For example, "0"
	 * or "-5" returns fallback, while " 45 " returns 45.
	 */
	private int getConfigInt(String name, int fallback) {
		String value = StringUtils.config == null ? null : StringUtils.config.getProperty(name);
		if (value == null || value.trim().length() == 0) {
			return fallback;
		}
		try {
			int parsed = Integer.parseInt(value.trim());
			return parsed > 0 ? parsed : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Worked examples: "new" {0} gives [0,1,2], "pending" {1} gives [1,2], "assigned" {3} gives
	 * [1,2,3], and "all" gives null. The array is sized as 2 plus the optional entries, which
	 * matches the two statuses that are always set.
	 */
	private int[] getStatusFilterArray() {
		int[] statuses = selectedStatusCodes();
		if (statuses == null) {
			return null;
		}

		// pending and ready calls are always loaded
		boolean available = false;
		boolean pending = true;
		boolean ready = true;
		boolean assigned = false;

		for (int i = 0; i < statuses.length; i++) {
			switch (statuses[i]) {
			case 0:
				available = true;
				break;
			case 1:
				pending = true;
				break;
			case 2:
				ready = true;
				break;
			case 3:
				assigned = true;
				break;
			default:
				break;
			}
		}

		int[] values = new int[2 + (available ? 1 : 0) + (assigned ? 1 : 0)];
		int pos = 0;
		if (available) {
			values[pos++] = 0;
		}
		if (pending) {
			values[pos++] = 1;
		}
		if (ready) {
			values[pos++] = 2;
		}
		if (assigned) {
			values[pos++] = 3;
		}
		return values;
	}

	/**
	 * Decides history membership only: with "all" every call passes, otherwise the call's status
	 * must be in the selected set. For example, the "ready" filter puts only status 2 calls in
	 * history.
	 */
	private boolean matchesFilter(DeliveryCall call) {
		int[] statuses = selectedStatusCodes();
		if (statuses == null) {
			return true;
		}
		for (int i = 0; i < statuses.length; i++) {
			if (statuses[i] == call.getStatus()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Connects one HID device to this panel. The constructor registers as observer and runs the
	 * device on its own thread, and m_deviceType selects the message parser. Caller ids are posted
	 * to the event queue before newCall and loadCalls run.
	 */
	public class LineObserver implements Observer {

		Thread hid_thread;
		int m_deviceType;

		public LineObserver(AD101 hid) {

			hid.addObserver(this);

			// The device object is itself the Runnable, so its read loop runs on this new thread
			// and its notifications arrive from it.
			hid_thread = new Thread(hid);
			hid_thread.start();

			m_deviceType = 1;
		}

		public LineObserver(AD102 hid) {

			hid.addObserver(this);

			hid_thread = new Thread(hid);
			hid_thread.start();

			m_deviceType = 2;
		}

		@Override
		public void update(Observable o, Object obj) {
			if (m_deviceType == 1) {
				handleAd101Update(o, obj);
			} else {
				handleAd102Update(o, obj);
			}
		}

		/**
		 * Known status strings map to label icons for the device's line; any other non-empty
		 * string is treated as a caller id.
		 */
		private void handleAd101Update(Observable o, Object obj) {

			if(obj.toString().equals("0b")) {
				
				setLineIcon(((AD101)o).getLineId(), 0);
			} else if (obj.toString().equals("09")) {
				
				setLineIcon(((AD101)o).getLineId(), 1);
			} else if (obj.toString().equals("07")) {
				
				setLineIcon(((AD101)o).getLineId(), 2);
			} else if (obj.toString().equals("08")) {
				
				setLineIcon(((AD101)o).getLineId(), 3);
			} else if (obj.toString().equals("00")) {
				
				setLineIcon(((AD101)o).getLineId(), -1);
			} else if (!obj.toString().equals("")) {
				final String callerId = obj.toString();
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						newCall(callerId, deviceId);
						loadCalls();
					}
				});
			}
		}

		/**
		 * LineMessage carries the line, a status kind and a value. Line status kinds update the
		 * channel's LineStatus text and icon; Ring On with a caller id longer than 3 characters
		 * raises a call. Voltage kinds update the stored voltage and icon. Kind 4 raises a call
		 * from the stored caller id.
		 */
		private void handleAd102Update(Observable o, Object obj) {
			LineMessage note = (LineMessage) obj;
			int line = note.iLine;
			AD102 m_hid102 = (AD102) o;
			
			switch (note.iStatus) {
                case 1: // LineStatus
                    
                    switch(note.iValue) {
                        case 1: // Disconnect
                            m_hid102.getChannel().LineStatus = "Disconnect";
                            
                            setLineIcon(note.iLine, 0);
							
                            break;
                            
                        case 2: // Idle
                            // Idle clears the caller id and DTMF buffer so a later ring can't
                            // reuse an old number.
                            m_hid102.getChannel().LineStatus = "Idle";
                            
                            m_hid102.getChannel().CallerId = "";
                            m_hid102.getChannel().Dtmf = "";
                            
                            break;
                            
                        case 3: // Dialing
                            m_hid102.getChannel().LineStatus = "Dialing";
                            
                            break;
                            
                        case 4: // Ring On
                            m_hid102.getChannel().LineStatus = "Ring On";
							
                            if (!"".equals(m_hid102.getChannel().CallerId.trim()) && m_hid102.getChannel().CallerId.trim().length() > 3) {
                                // Non-digits are removed before the call is raised. The channel is
                                // then reset to Idle and emptied, so the next ring message doesn't
                                // raise the same call again.
                                final String ringId = m_hid102.getChannel().CallerId.replaceAll("[^\\d]", "");
                                EventQueue.invokeLater(() -> { newCall(ringId, deviceId); loadCalls(); });
                                
                                m_hid102.getChannel().LineStatus = "Idle";
                                
                                m_hid102.getChannel().CallerId = "";
                                m_hid102.getChannel().Dtmf = "";
                            }
							
							setLineIcon(note.iLine, 2);
                            
                            break;
                            
                        case 5: // Ring Off
                            m_hid102.getChannel().LineStatus = "Ring Off";
							
                            setLineIcon(note.iLine, 0);
                            
                            break;
                            
                        case 6: // Incoming Call
                            m_hid102.getChannel().LineStatus = "Incoming Call";
                            
                            break;
                            
                        case 7: // Outgoing Call
                            m_hid102.getChannel().LineStatus = "Outgoing Call";
                            
                            break;
                    }
                    
                    break;
                    
                case 2: // LineVoltage
                	
                	int voltOld = m_hid102.getChannel().LineVoltage;
                	int voltNew = note.iValue;
                	
                	boolean replace = false;

                	// Store the voltage when it changes by 10% or more
                	if (voltOld == 0) 
                		replace=true;
                	else if (Math.abs(voltOld - voltNew) * 100 / voltOld >= 10) 
                		replace=true;
                	
                	if (replace)
                		m_hid102.getChannel().LineVoltage = note.iValue;
                	
                	// A zero reading shows the disconnected icon, since option 5 falls to the
                	// default case.
                	if (note.iValue==0) 
                		setLineIcon(note.iLine, 5);
                	else
                		setLineIcon(note.iLine, 1);
                	
                    break;
                    
                case 4:
                	
                	System.out.println("One: " + m_hid102.getChannel().CallerId + "-" + previLineStatus);
                	
                	// previLineStatus blocks a repeat only while messages of kind 4 follow each
                	// other. The caller id is used as stored, without removing non-digits, and
                	// newCall's 30-second check catches remaining repeats.
                	if (m_hid102.getChannel().CallerId.length() > 3 && previLineStatus != 4) {
	                	final String lineId = m_hid102.getChannel().CallerId;
	                	EventQueue.invokeLater(() -> { newCall(lineId, deviceId); loadCalls(); });
                	}
                    
                    break;
            }
			
			// Shared across every line and both handlers, so a message on one line affects the
			// kind-4 check on another.
			previLineStatus = note.iStatus;
		}
	}

	// Telephone lines
	
	public final void openLines(int vendorId, int productId, int lineVendor) {

		// Lists all HID devices and keeps the paths whose vendor and product ids both match. For
		// each path it adds a "Line n" label to the toolbar and starts a device with line id i,
		// which is also that label's index for setLineIcon. lineVendor 1 uses AD101, and any other
		// value uses AD102.
		device_path = new ArrayList<>();
		RedLed = new ArrayList<>();

		try {
			HIDDeviceInfo[] hid_info = HIDManager.getInstance().listDevices();

			if (hid_info != null) {
				for (int i = 0; i < hid_info.length; i++) {
					if (hid_info[i].getVendor_id() == vendorId
							&& hid_info[i].getProduct_id() == productId) {
						device_path.add(hid_info[i].getPath());
					}
				}

				for (int i = 0; i < device_path.size(); i++) {
					try {
						JLabel lbl = new JLabel("Line " + (i + 1),
								new javax.swing.ImageIcon(getClass()
										.getResource(
												"/com/peltalia/images/linedisconnected.png")),
								javax.swing.SwingConstants.CENTER);
						
						lbl.setForeground(LAFColors.COLOR_LABEL);

						// The label is added before the device is created, so a device that fails
						// to open still leaves a label and keeps later indexes aligned.
						RedLed.add(lbl);

						jPanelButtons3.add(lbl);

						if (lineVendor == 1) {
							// m_hid, m_hid102 and lineObserver hold only the last device opened;
							// earlier ones keep running through their own threads.
							m_hid = new AD101(device_path.get(i), i);
							lineObserver = new LineObserver(m_hid);
						} else {
							m_hid102 = new AD102(device_path.get(i), i);
							lineObserver = new LineObserver(m_hid102);
						}
					} catch (Exception ed) {

						System.err.println(ed.getMessage());
					}
				}
			}
		} catch (IOException ed) {
			System.err.println(ed.getMessage());
			ed.printStackTrace();
		}
	}

	/**
	 * Records whether the native library loaded; an exception counts as not loaded and is printed.
	 */
	private static void loadHidLibrary() {

		try {
			libraryLoaded = ClassPathLibraryLoader.loadNativeHIDLibrary();
			
		} catch (Exception e) {
			libraryLoaded = false;
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Options 0 and 2 show the inactive icon, 1 shows the connected icon, and every other option
	 * (3, 5, -1 and so on) shows the disconnected icon. index must be a line id that openLines
	 * gave a label to.
	 */
	private void setLineIcon(int index, int option) {
		
		switch (option) {
		case 0:
			icon_status = new ImageIcon(getClass().getResource("/com/peltalia/images/lineinactive.png"));
			break;
		case 1:
			icon_status = new ImageIcon(getClass().getResource("/com/peltalia/images/lineconnected.png"));
			break;
		case 2:
			icon_status = new ImageIcon(getClass().getResource("/com/peltalia/images/lineinactive.png"));
			break;
		default:
			icon_status = new ImageIcon(getClass().getResource("/com/peltalia/images/linedisconnected.png"));
			break;
		}
		
		RedLed.get(index).setIcon(icon_status);
	}

	// Telephone keyboard keys

	private JTelephoneKeys telephoneKeys;

	/**
	 * Arrow keys only act while suggestions are visible, and are consumed so the caret doesn't
	 * move. Enter is consumed only when it accepted a suggestion.
	 */
	private void m_txtInputKeyPressed(java.awt.event.KeyEvent evt) {
		int keyCode = evt.getKeyCode();
		if (keyCode == KeyEvent.VK_UP) {
			moveSelection(-1);
			evt.consume();
		} else if (keyCode == KeyEvent.VK_DOWN) {
			moveSelection(1);
			evt.consume();
		} else if (keyCode == KeyEvent.VK_ENTER) {
			if (acceptPhoneSelection()) {
				evt.consume();
				// Without this flag the following keyTyped '\n' would meet an input that
				// acceptPhoneSelection has just cleared and open an extra pending call.
				skipTypedEnter = true;
			}
		}
	}

	private void m_txtInputKeyTyped(java.awt.event.KeyEvent evt) {
		// Clears the field on every keystroke; the typed text lives in input, not in the field.
		m_txtInput.setText(null);
		// The flag is cleared by the next typed key even if that key isn't Enter, so it can't
		// suppress a later Enter.
		if (skipTypedEnter) {
			skipTypedEnter = false;
			if (evt.getKeyChar() == '\n') {
				return;
			}
		}
		handleKeyChar(evt.getKeyChar());
	}

	/**
	 * On-screen keypad presses go through the same handler as typed keys.
	 */
	private void keypad(JNumberEvent evt) {
		handleKeyChar(evt.getKey());
	}

	private void refreshTicket(java.awt.event.ActionEvent evt) {
		loadCalls();
	}

	/**
	 * Offers every open delivery ticket plus the login-session unlock entries. A login-session
	 * entry is cleared through clearLoginSession; any other entry is unlocked as a table.
	 */
	private void deleteTicket(java.awt.event.ActionEvent evt) {

		try {
			List lockedTables = dlReceipts.getOpenTickets(3);
			lockedTables.addAll(dlSystem.getLoginSessionUnlockList());

			SelectTable usr = SelectTable.getSelectTable(this, lockedTables);
			usr.setVisible(true);

			if (usr.isOK()) {
				if (usr.getTable() == null) {
				} else if (dlSystem.isLoginSessionResourceName(usr.getTable().getId())) {
					dlSystem.clearLoginSession(usr.getTable().getId());
				} else {
					dlReceipts.unlockTable(usr.getTable().getId());
				}
			}
		} catch (Exception e) {
			MessageInf msg = new MessageInf(e);
			msg.show(this);
		}
	}

	/**
	 * Lists past tickets of type 3 for the active cash session in a history dialog.
	 */
	private void showHistory(java.awt.event.ActionEvent evt) {

		try {
			List historyTickets = dlReceipts
					.getTicketHistory(3,
							m_App.getActiveCashIndex());

			SelectTicketHistory usr = SelectTicketHistory.getSelectTicketHistory(this, m_App,
					dlSystem, historyTickets);

			usr.setVisible(true);

		} catch (Exception e) {
			MessageInf msg = new MessageInf(e);
			msg.show(this);
		}
	}

	/**
	 * Switches to the restaurant task; the other two handlers switch to the online and standard
	 * tasks the same way.
	 */
	private void showRestuarant(java.awt.event.ActionEvent evt) {
		m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketRestaurant");
	}

	private void showOnline(java.awt.event.ActionEvent evt) {
		m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketOnline");
	}

	private void showStandard(java.awt.event.ActionEvent evt) {
		m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketStandard");
	}
}
