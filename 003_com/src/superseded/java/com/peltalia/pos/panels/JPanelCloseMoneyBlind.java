/*
 * Swing panel for closing a point-of-sale cash session: the cashier declares counted cash and card
 * amounts, closes the session or prints partial reports, and can browse earlier sessions by
 * station; the panel itself shows no sales totals. init wires the data services and the station
 * combo, and activate reloads the active session through reloadCash. The combo listeners feed
 * loadCloseCash, which replaces the shared m_PaymentsToClose model that every print, update and
 * button state reads. The ready flag, and removing listeners while the combos are refilled, keep
 * selection events from loading sessions mid-update. A cashsequence-start value in the
 * Ticket.Buttons resource decides whether closing starts the next session at once or waits for the
 * start button.
 */
package com.peltalia.pos.panels;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.data.loader.SerializerWriteBasic;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.format.Formats;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryApp;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.panels.PaymentsModel.CloseCashInfo;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.util.MessageEmail;
import com.peltalia.pos.util.ZatcaBillingStatusClient;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class JPanelCloseMoneyBlind extends JPanel implements BeanFactoryApp, JPanelView {

	/**
	 * Set in init; every method below relies on it, so init must run before activate or any button
	 * action.
	 */
	private AppView appView;
	private DataLogicSystem dlSystem;
	/**
	 * Session currently shown, either the active one or one picked from history; ticket scripts
	 * receive it as "payments" and the close, print and declare actions write into it.
	 */
	private PaymentsModel m_PaymentsToClose = null;

	/**
	 * Prints straight to the ticket device.
	 */
	private TicketParser m_TTP;
	/**
	 * Built with the true flag; after a print its getFormattedFile output becomes the mail
	 * attachment.
	 */
	private TicketParser m_TTM;
	private MessageEmail messageEmail;

	/**
	 * Sessions for the selected host; index i matches item i of both sequenceCombo and dateCombo
	 * because loadCashSequence fills all three in one loop.
	 */
	private List<CloseCashInfo> cashSequence;

	/**
	 * While false, the sequence and date listeners ignore selection events caused by programmatic
	 * refills.
	 */
	private boolean ready = false;
	private SentenceList hostList;
	/**
	 * Single instances, because removeItemListener only detaches the very object that was added; a
	 * fresh instance on each refill would leave the old listener attached.
	 */
	private final ChangeCashSequence sequenceListener = new ChangeCashSequence();
	private final ChangeCashSequenceDate dateListener = new ChangeCashSequenceDate();

	private Double actualCash;
	private Double actualCard;
	private String notes;
	
	private String ticketButtons;

	// Creates new form JPanelCloseMoneyBlind
	public JPanelCloseMoneyBlind() {
		initComponents();
	}

	/**
	 * dlSystem must be fetched before the parsers and loadButtons, which both read from it.
	 */
	public void init(AppView app) {

		appView = app;
		dlSystem = (DataLogicSystem) appView.getBean(DataLogicSystem.class.getName());

		m_TTP = new TicketParser(appView.getDeviceTicket(), dlSystem, false);
		m_TTM = new TicketParser(appView.getDeviceTicket(), dlSystem, true);
		messageEmail = new MessageEmail();
		loadButtons();
		try {
			hostList = PaymentsModel.getHosts(app);
			hostCombo.setModel(new ComboBoxValModel(hostList.list()));

			// Prefer this station's own host; otherwise fall back to the first listed host.
			if (hostList.list().indexOf(app.getProperties().getHost()) > -1)
				hostCombo.setSelectedItem(app.getProperties().getHost());
			else
				hostCombo.setSelectedIndex(0);

			// Added only after the initial selection so that setting it above does not trigger a
			// session load; any failure here is printed and the panel stays without a host
			// listener.
			ChangeCashHost CCH = new ChangeCashHost();

			hostCombo.addItemListener(CCH);

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}

	public Object getBean() {
		return this;
	}

	public JComponent getComponent() {
		return this;
	}

	public String getTitle() {
		return AppLocal.getIntString("Menu.CloseCash");
	}

	/**
	 * Each activation discards the shown session and returns to the active one, then enables
	 * history browsing and station switching only for users with the matching permissions.
	 */
	public void activate() {

		reloadCash();

		if (appView.getAppUserView().getUser().hasPermission("closecash.ClosedCashHistory")) {

			sequenceCombo.setEnabled(true);
			dateCombo.setEnabled(true);
		} else {
			sequenceCombo.setEnabled(false);
			dateCombo.setEnabled(false);
		}

		if (appView.getAppUserView().getUser().hasPermission("closecash.ClosedCashStation")) {
			hostCombo.setEnabled(true);
		} else {
			hostCombo.setEnabled(false);
		}

	}

	/**
	 * Always lets the view be left; nothing here is pending.
	 */
	public boolean deactivate() {

		return true;
	}

	/**
	 * On selecting another station, reloads its session list and shows its first session. It does
	 * not check ready; it clears and sets the flag itself, so a host change made inside reloadCash
	 * leaves ready true when it returns.
	 */
	public class ChangeCashHost implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			try {

				if (e.getStateChange() == ItemEvent.SELECTED) {

					ready = false;

					loadCashSequence((String) hostCombo.getSelectedItem());

					if (cashSequence.size() > 0) {
						CloseCashInfo cci = cashSequence.get(0);
						loadCloseCash(cci);
					}
					ready = true;
				}

			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

	}

	/**
	 * Keeps the date combo in step with a sequence pick. Example: picking sequence index 3 while
	 * the date combo is at 0 loads cashSequence[3] and moves the date combo to 3; the date
	 * listener then sees equal indices and does nothing, which stops the two listeners from
	 * calling each other endlessly.
	 */
	public class ChangeCashSequence implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			try {

				if (e.getStateChange() == ItemEvent.SELECTED) {

					if (ready == true) {

						if (sequenceCombo.getSelectedIndex() != dateCombo.getSelectedIndex()) {

							CloseCashInfo cci = cashSequence.get(sequenceCombo.getSelectedIndex());
							loadCloseCash(cci);
							dateCombo.setSelectedIndex(sequenceCombo.getSelectedIndex());
						}
					}
				}

			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

	}

	/**
	 * Mirror of ChangeCashSequence: a date pick loads that session and moves the sequence combo to
	 * the same index.
	 */
	public class ChangeCashSequenceDate implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			try {

				if (e.getStateChange() == ItemEvent.SELECTED) {
					
					if (ready == true) {
						if (sequenceCombo.getSelectedIndex() != dateCombo.getSelectedIndex()) {

							CloseCashInfo cci = cashSequence.get(dateCombo.getSelectedIndex());
							loadCloseCash(cci);
							sequenceCombo.setSelectedIndex(dateCombo.getSelectedIndex());

						}
					}
				}

			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

	}

	/**
	 * Called first whenever a session is loaded, so the buttons start disabled and only the checks
	 * after the load turn them back on.
	 */
	private void disableButtons() {
		closeCashButton.setEnabled(false);
		declareButton.setEnabled(false);
		startSequenceButton.setEnabled(false);
	}

	/**
	 * Close and declare are enabled only when the session has payments or sales; a session with
	 * both at zero cannot be closed from here.
	 */
	private void updateSummary() {

		dateEndField.setText(m_PaymentsToClose.printDateEnd());

		if (m_PaymentsToClose.getPayments() != 0 || m_PaymentsToClose.getSales() != 0) {
			closeCashButton.setEnabled(true);
			declareButton.setEnabled(true);
		}

		updateSequenceButton();
	}

	/**
	 * Rebuilds the model for the active session from appView. The date-end check after
	 * updateSummary disables closing again once the active session already has an end date, for
	 * example after a manual-start close that is waiting for a new session.
	 */
	private void reloadCash() {

		ready = false;
		disableButtons();
		m_PaymentsToClose = PaymentsModel.loadInstance(appView, appView.getActiveCashIndex());

		m_PaymentsToClose.setId(appView.getActiveCashIndex());
		m_PaymentsToClose.setDateEnd(appView.getActiveCashDateEnd());

		updateSummary();

		if (m_PaymentsToClose.getDateEnd() != null) {
			closeCashButton.setEnabled(false);
			declareButton.setEnabled(false);
		}

		// Moving the host combo can fire ChangeCashHost, which loads that host's list and first
		// session; the explicit loadCashSequence call below then refills the list for this
		// station.
		if (hostList != null) {
			if (hostList.list().indexOf(appView.getProperties().getHost()) > -1)
				hostCombo.setSelectedItem(appView.getProperties().getHost());
			else
				hostCombo.setSelectedIndex(0);
		}

		loadCashSequence(appView.getProperties().getHost());

		ready = true;

	}

	/**
	 * Listeners are detached while the combos are emptied and refilled, because each removal and
	 * addition changes the selection and would otherwise call loadCloseCash against a half-built
	 * list. If loading fails, the message is printed and the listeners stay detached until the
	 * next refill.
	 */
	private void loadCashSequence(String m_strHost) {
		try {

			ChangeCashSequence csl = sequenceListener;
			ChangeCashSequenceDate csld = dateListener;

			sequenceCombo.removeItemListener(csl);
			dateCombo.removeItemListener(csld);
			sequenceCombo.removeAllItems();
			dateCombo.removeAllItems();

			cashSequence = PaymentsModel.getCashSequence(appView, m_strHost);

			// Each value is stored by session ID and read straight back, so the item added is
			// always the current session's sequence number or formatted start date.
			Map<String, Object> objMaps = new HashMap<String, Object>();
			Map<String, Object> objMaps1 = new HashMap<String, Object>();

			for (CloseCashInfo val : cashSequence) {

				objMaps.put(val.getID(), String.valueOf(val.getSequence()));
				objMaps1.put(val.getID(), Formats.TIMESTAMP.formatValue(val.getStartDate()));

				Object ccm = objMaps.get(val.getID()); // Sequence
				Object ccm1 = objMaps1.get(val.getID()); // Start Date

				sequenceCombo.addItem(ccm);
				dateCombo.addItem(ccm1);
			}
			sequenceCombo.addItemListener(csl);
			dateCombo.addItemListener(csld);

		} catch (Exception ex) {
			System.out.println(ex.getMessage());

		}

	}

	/**
	 * Builds the model for a historic session and copies into it the values kept in the session
	 * row (declared amounts, notes, print count), which loadInstance is not given here.
	 */
	private void loadCloseCash(CloseCashInfo cci) {

		disableButtons();

		m_PaymentsToClose = PaymentsModel.loadInstance(appView, cci.getID());
		m_PaymentsToClose.setHost(cci.getHost());
		m_PaymentsToClose.setId(cci.getID());
		m_PaymentsToClose.setSequence(cci.getSequence());
		m_PaymentsToClose.setDateStart(cci.getStartDate());
		m_PaymentsToClose.setDateEnd(cci.getEndDate());
		m_PaymentsToClose.setActualCash(cci.getActualCash());
		m_PaymentsToClose.setActualCard(cci.getActualCard());
		m_PaymentsToClose.setNotes(cci.printNotes());
		m_PaymentsToClose.setPrintCount(cci.getPrintCount());

		updateSummary();

		// A session that has an end date is already closed, so it can be viewed and printed but
		// not closed or declared again.
		if (m_PaymentsToClose.getDateEnd() != null) {
			closeCashButton.setEnabled(false);
			declareButton.setEnabled(false);
		}

		updateSequenceButton();

	}
	/**
	 * Comments are removed across lines (the (?s) flag lets .*? span newlines) so that a
	 * commented-out element is never matched by getButtonAttribute; a missing resource becomes an
	 * empty string.
	 */
	private void loadButtons() {
		ticketButtons = dlSystem.getResourceAsXML("Ticket.Buttons");
		ticketButtons = ticketButtons == null ? "" : ticketButtons.replaceAll("(?s)<!--.*?-->", "");
	}

	/**
	 * Trims and ignores case, so " Manual " counts as manual; a missing element or attribute gives
	 * false.
	 */
	private boolean isManualStart() {
		String value = getButtonAttribute("cashsequence-start");
		return "manual".equalsIgnoreCase(value == null ? null : value.trim());
	}

	/**
	 * Returns the double-quoted value attribute of the first element whose tag starts with the
	 * given name, for example "manual" from <cashsequence-start value="manual"/>; single-quoted
	 * values are not matched, and later elements are ignored.
	 */
	private String getButtonAttribute(String buttonClass) {
		if (ticketButtons == null || buttonClass == null) {
			return null;
		}
		Matcher matcher = Pattern.compile("<\\s*" + Pattern.quote(buttonClass) + "\\b[^>]*\\bvalue\\s*=\\s*\"([^\"]*)\"").matcher(ticketButtons);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * In manual mode the button is shown, but enabled only once the active session has an end
	 * date, that is, after it has been closed and before a new one is started.
	 */
	private void updateSequenceButton() {
		boolean manual = isManualStart();
		startSequenceButton.setVisible(manual);
		startSequenceButton.setEnabled(manual && appView.getActiveCashDateEnd() != null);
	}

	/**
	 * Opens a new session for this station: sequence is the host's last sequence plus one (41
	 * gives 42), the index is a fresh random UUID, and end date, declared amounts and notes start
	 * null with print count 0. The row must be inserted before the order number row and the token
	 * lookup, which both use the new index.
	 */
	private void startNewCash(Date dateStart) throws BasicException {
		int nSequence = dlSystem.getSequenceCash(appView.getProperties().getHost()) + 1;

		appView.setActiveCash(
				UUID.randomUUID().toString(),
				nSequence,
				dateStart,
				null,
				null,
				null,
				null,
				0);
		dlSystem.execInsertCash(new Object[] {
			appView.getActiveCashIndex(),
			appView.getProperties().getHost(),
			appView.getActiveCashSequence(),
			appView.getActiveCashDateStart(),
			appView.getActiveCashDateEnd()
		});
		dlSystem.execInsertOrderNumber(new Object[] {1, appView.getActiveCashIndex()});
		appView.setActiveCashToken(dlSystem.getSequenceToken(appView.getActiveCashIndex()));
		appView.setActiveCashOrderNumber(1);
	}

	/**
	 * Fills the named template through the velocity engine with the shown session as "payments"
	 * and prints the result; a missing template, script error or printer error each shows the
	 * cannot-print message instead of throwing.
	 */
	private void printTicket(String sresourcename) {

		String sresource = dlSystem.getResourceAsXML(sresourcename);
		if (sresource == null) {
			new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket")).show(this);
		} else {
			try {
				ScriptEngine script = ScriptFactory.getScriptEngine("velocity");

				script.put("payments", m_PaymentsToClose);
				m_TTP.printTicket(script.eval(sresource).toString());
			} catch (ScriptException e) {
				new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e)
						.show(this);
			} catch (TicketPrinterException e) {
				new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e)
						.show(this);
			}
		}
	}

	/**
	 * Same pipeline as printTicket but through m_TTM, so it must run before getFormattedFile is
	 * read for the mail attachment.
	 */
	private void printMailTicket(String sresourcename) {

		String sresource = dlSystem.getResourceAsXML(sresourcename);
		if (sresource == null) {
			new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket")).show(this);
		} else {
			try {
				ScriptEngine script = ScriptFactory.getScriptEngine("velocity");

				script.put("payments", m_PaymentsToClose);
				m_TTM.printTicket(script.eval(sresource).toString());
			} catch (ScriptException e) {
				new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e)
						.show(this);
			} catch (TicketPrinterException e) {
				new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e)
						.show(this);
			}
		}
	}

	/**
	 * Renders a payment code as the localized text under "transpayment." plus the code, so "cash"
	 * is looked up as "transpayment.cash"; parsing returns the text unchanged.
	 */
	private class TransPaymentFormat extends Formats {

		protected String formatValueInt(Object value) {
			return AppLocal.getIntString("transpayment." + (String) value);
		}

		protected Object parseValueInt(String value) {
			return (String) value;
		}

		public int getAlignment() {
			return JLabel.LEFT;
		}
	}

	/**
	 * Builds the layout: a titled panel with the station, sequence and start-date combos, the
	 * read-only end date and the declare button, and below it a row of start, print and close
	 * buttons pushed to the right by a stretchable gap.
	 */
	private void initComponents() {

		buttonPanel = new javax.swing.JPanel();
		datesPanel = new javax.swing.JPanel();
		sequenceLabel = new javax.swing.JLabel();
		startDateLabel = new javax.swing.JLabel();
		endDateLabel = new javax.swing.JLabel();
		dateEndField = new javax.swing.JTextField();
		sequenceCombo = new javax.swing.JComboBox<>();
		dateCombo = new javax.swing.JComboBox<>();
		hostCombo = new javax.swing.JComboBox<>();
		stationLabel = new javax.swing.JLabel();

		declareButton = new javax.swing.JButton();
		closeCashButton = new javax.swing.JButton();
		printButton = new javax.swing.JButton();
		startSequenceButton = new javax.swing.JButton();

		setBackground(LAFColors.COLOR_PANEL);
		setLayout(new java.awt.BorderLayout());

		buttonPanel.setBackground(LAFColors.COLOR_PANEL);
		buttonPanel.setPreferredSize(new java.awt.Dimension(677, 10));

		datesPanel.setBackground(LAFColors.COLOR_PANEL);
		datesPanel.setBorder(
			  javax.swing.BorderFactory
				 .createTitledBorder(
						null, AppLocal.getIntString("label.datestitle"),
						javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
						javax.swing.border.TitledBorder.DEFAULT_POSITION,
						new java.awt.Font("Tahoma", 0, 11),
						LAFColors.COLOR_LABEL)
		);

		sequenceLabel.setForeground(LAFColors.COLOR_LABEL);
		sequenceLabel.setText(AppLocal.getIntString("label.sequence"));

		startDateLabel.setForeground(LAFColors.COLOR_LABEL);
		startDateLabel.setText(AppLocal.getIntString("Label.StartDate"));

		endDateLabel.setForeground(LAFColors.COLOR_LABEL);
		endDateLabel.setText(AppLocal.getIntString("Label.EndDate"));

		dateEndField.setEditable(false);
		dateEndField.setHorizontalAlignment(javax.swing.JTextField.LEFT);

		stationLabel.setForeground(LAFColors.COLOR_LABEL);
		stationLabel.setText(AppLocal.getIntString("label.station"));

		declareButton.setBackground(LAFColors.COLOR_BUTTON);
		declareButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		declareButton.setText(AppLocal.getIntString("Button.Declare"));
		declareButton.setMaximumSize(new java.awt.Dimension(61, 35));
		declareButton.setMinimumSize(new java.awt.Dimension(61, 35));
		declareButton.setPreferredSize(new java.awt.Dimension(61, 35));
		declareButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				declareCash(evt);
			}
		});

		javax.swing.GroupLayout datesPanelLayout = new javax.swing.GroupLayout(datesPanel);
		datesPanel.setLayout(datesPanelLayout);
		datesPanelLayout.setHorizontalGroup(
			  datesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				 .addGroup(datesPanelLayout.createSequentialGroup()
					  .addContainerGap()
					  .addGroup(datesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
						   .addComponent(endDateLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						   .addComponent(startDateLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						   .addComponent(sequenceLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						   .addComponent(stationLabel, GroupLayout.DEFAULT_SIZE, 129, Short.MAX_VALUE))
					  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					  .addGroup(datesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						   .addComponent(declareButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
						   .addGroup(datesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
								.addComponent(dateCombo, 0, 175, Short.MAX_VALUE)
								.addComponent(sequenceCombo, 0, 175, Short.MAX_VALUE)
								.addComponent(hostCombo, 0, 175, Short.MAX_VALUE)
								.addComponent(dateEndField, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE)))
					  .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		datesPanelLayout.setVerticalGroup(
			  datesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				 .addGroup(GroupLayout.Alignment.TRAILING, datesPanelLayout.createSequentialGroup()
					  .addGroup(datesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						   .addComponent(hostCombo, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						   .addComponent(stationLabel))
					  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					  .addGroup(datesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						   .addComponent(sequenceCombo, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						   .addComponent(sequenceLabel))
					  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					  .addGroup(datesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						   .addComponent(dateCombo, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
						   .addComponent(startDateLabel))
					  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					  .addGroup(datesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						   .addComponent(endDateLabel)
						   .addComponent(dateEndField, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
					  .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					  .addComponent(declareButton, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
					  .addContainerGap(94, Short.MAX_VALUE))
		);

		closeCashButton.setBackground(LAFColors.COLOR_BUTTON);
		closeCashButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		closeCashButton.setText(AppLocal.getIntString("Button.CloseCash"));
		closeCashButton.setMaximumSize(new java.awt.Dimension(83, 30));
		closeCashButton.setMinimumSize(new java.awt.Dimension(83, 30));
		closeCashButton.setPreferredSize(new java.awt.Dimension(83, 30));
		closeCashButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeCash(evt);
			}
		});

		printButton.setBackground(LAFColors.COLOR_BUTTON);
		printButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		printButton.setText(AppLocal.getIntString("Button.PrintCash"));
		printButton.setMaximumSize(new java.awt.Dimension(90, 30));
		printButton.setMinimumSize(new java.awt.Dimension(90, 30));
		printButton.setPreferredSize(new java.awt.Dimension(90, 30));
		printButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				printPartialCash(evt);
			}
		});

		startSequenceButton.setBackground(LAFColors.COLOR_BUTTON);
		startSequenceButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		startSequenceButton.setText(AppLocal.getIntString("Button.StartCashSequence"));
		startSequenceButton.setMaximumSize(new java.awt.Dimension(150, 30));
		startSequenceButton.setMinimumSize(new java.awt.Dimension(150, 30));
		startSequenceButton.setPreferredSize(new java.awt.Dimension(150, 30));
		startSequenceButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				startCash(evt);
			}
		});

		javax.swing.GroupLayout bPL = new javax.swing.GroupLayout(buttonPanel);
		buttonPanel.setLayout(bPL);
		bPL.setHorizontalGroup(
			  bPL.createParallelGroup(GroupLayout.Alignment.LEADING)
				 .addGroup(bPL.createSequentialGroup()
					  .addContainerGap()
					  .addGroup(bPL.createParallelGroup(GroupLayout.Alignment.LEADING)
						   .addComponent(datesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						   .addGroup(bPL.createSequentialGroup()
								.addGap(0, 289, Short.MAX_VALUE)
								.addComponent(startSequenceButton, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(printButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(closeCashButton, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
					  .addContainerGap())
		);
		bPL.setVerticalGroup(
			  bPL.createParallelGroup(GroupLayout.Alignment.LEADING)
				 .addGroup(bPL.createSequentialGroup()
					  .addContainerGap()
					  .addComponent(datesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					  .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					  .addGroup(bPL.createParallelGroup(GroupLayout.Alignment.BASELINE)
						   .addComponent(closeCashButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
						   .addComponent(printButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
						   .addComponent(startSequenceButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
					  .addContainerGap(75, Short.MAX_VALUE))
		);

		add(buttonPanel, java.awt.BorderLayout.CENTER);
	}

	/**
	 * Closing needs both declared amounts on appView, so declare must come first; a renewal
	 * warning is then shown before the confirmation.
	 */
	private void closeCash(java.awt.event.ActionEvent evt) {

		if (appView.getActiveCashActual() == null || appView.getActiveCardActual() == null) {
			new MessageInf(-67108864, AppLocal.getIntString("message.inputactualcash")).show(this);
			return;
		}
		ZatcaBillingStatusClient.showRenewalWarning(this, true);

		if (JOptionPane.showConfirmDialog(this,
				  AppLocal.getIntString("message.wannaclosecash"),
				  AppLocal.getIntString("message.title"),
				  JOptionPane.YES_NO_OPTION,
				  JOptionPane.QUESTION_MESSAGE)
				== JOptionPane.YES_OPTION) {

			Date DateNow = new Date();

			try {
				// Only an open session is written; closing an already closed one skips the update
				// and goes straight to printing.
				if (m_PaymentsToClose.getDateEnd() == null) {
					new StaticSentence(appView.getSession(),
							  "UPDATE CLOSEDCASH SET DATEEND = ?, ACTUALCASH = ?, ACTUALCARD = ?, NOTES = ? WHERE HOST LIKE ? AND MONEY LIKE ?",
							  new SerializerWriteBasic(
										 Datas.TIMESTAMP,
										 Datas.DOUBLE,
										 Datas.DOUBLE,
										 Datas.STRING,
										 Datas.STRING,
										 Datas.STRING))
							  .exec(
										 DateNow,
										 appView.getActiveCashActual(),
										 appView.getActiveCardActual(),
										 appView.getActiveCashNotes(),
										 m_PaymentsToClose.getHost(),
										 m_PaymentsToClose.getId());
				}
			} catch (BasicException eData) {
				// A failed update stops here, so nothing is printed and no new session starts.
				new MessageInf(-67108864, AppLocal.getIntString("message.cannotclosecash"), eData).show(this);
				return;
			}

			try {

				// Read before any new session starts, so the mail subject and file name carry the
				// closed session's number.
				int m_close = m_PaymentsToClose.getSequence();
				if (m_PaymentsToClose.getId().equals(appView.getActiveCashIndex())) {
					m_PaymentsToClose.setDateEnd(DateNow);
					m_PaymentsToClose.setActualCash(appView.getActiveCashActual());
					m_PaymentsToClose.setActualCard(appView.getActiveCardActual());
					m_PaymentsToClose.setNotes(appView.getActiveCashNotes());
					// Manual mode keeps the closed session active with its end date set, leaving
					// the start button to open the next one; otherwise the next session opens now,
					// starting at the same instant this one ended.
					if (isManualStart()) {
						appView.setActiveCash(
								appView.getActiveCashIndex(),
								appView.getActiveCashSequence(),
								appView.getActiveCashDateStart(),
								DateNow,
								appView.getActiveCashActual(),
								appView.getActiveCardActual(),
								appView.getActiveCashNotes(),
								appView.getActiveCashPrintCount());
					} else {
						startNewCash(DateNow);
					}
				}

				printTicket("Printer.CloseCashBlind");
				if (appView.isOnline()) {
					if (messageEmail.isEnabled()) {
						printMailTicket("Printer.CloseCashMail");
						// Spaces in the host name become underscores; for sequence 12 on host
						// "Till 1" the name starts "CC_12_Till_1_".
						String iFile = "CC_" + m_close + "_" + appView.getProperties().getHost() + "_"
								  + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date()) + ".txt";
						String sub = "Sequence " + m_close + " - Close Cash Report from " + appView.getProperties().getHost();
						String content = "Dear Customer,\r\n" + "\r\n"
								  + "We are happy to offer you the facility of receiving reports on email. "
								  + "Now, you can access your reports from anywhere in the world. This is something you cannot do with your printed reports.\r\n"
								  + "\r\n" + "You can view the attached file in the browser itself or download the file to open it "
								  + "using any text editor.\r\n" + "\r\n" + "Thank you,\r\n" + "Cashdesk Reporting Team\r\n"
								  + "www.cashdesk.example";
						iFile = iFile.replace(" ", "_");
						messageEmail.SendMailwithAttachment(messageEmail.getEmailTo(), sub, content, m_TTM.getFormattedFile(), iFile);
					}
				}

				JOptionPane.showMessageDialog(this,
						  AppLocal.getIntString("message.closecashok"),
						  AppLocal.getIntString("message.title"),
						  JOptionPane.INFORMATION_MESSAGE);

			} catch (BasicException eData) {
				new MessageInf(-67108864, AppLocal.getIntString("message.cannotclosecash"), eData).show(this);

			}
			// Refills the session list and returns to the active session, which after an automatic
			// start is the new one.
			try {

				ready = false;
				loadCashSequence(appView.getProperties().getHost());
				reloadCash();
				ready = true;

			} catch (BasicException eData) {

				new MessageInf(-67108864, AppLocal.getIntString("label.noticketstoclose"), eData).show(this);

			}
		}

	}

	/**
	 * If the active session is still open, only the button state is refreshed and nothing starts,
	 * so a stale enabled button cannot open a second session.
	 */
	private void startCash(java.awt.event.ActionEvent evt) {
		try {
			if (appView.getActiveCashDateEnd() == null) {
				updateSequenceButton();
				return;
			}
			startNewCash(new Date());
			ready = false;
			loadCashSequence(appView.getProperties().getHost());
			reloadCash();
			ready = true;

			JOptionPane.showMessageDialog(this,
					  AppLocal.getIntString("message.startcashok"),
					  AppLocal.getIntString("message.title"),
					  JOptionPane.INFORMATION_MESSAGE);
		} catch (BasicException eData) {
			new MessageInf(-67108864, AppLocal.getIntString("message.cannotstartcash"), eData).show(this);
		}
	}

	/**
	 * Prints a partial report. For open cash, the print count, and for the active cash the current
	 * declared values, are saved first.
	 */
	private void printPartialCash(java.awt.event.ActionEvent evt) {
		try {
			// Closed sessions are printed as they are, with no count increment and no database
			// write.
			if (m_PaymentsToClose.getDateEnd() == null) {
				m_PaymentsToClose.setPrintCount(m_PaymentsToClose.getPrintCount() + 1);
				// The declared values are this station's, so another cash stores its count alone.
				if (m_PaymentsToClose.getId().equals(appView.getActiveCashIndex())) {
					new StaticSentence(appView.getSession(),
							  "UPDATE CLOSEDCASH SET PRINTCOUNT=?, ACTUALCASH = ?, ACTUALCARD = ?, NOTES = ? WHERE HOST LIKE ? AND MONEY LIKE ?",
							  new SerializerWriteBasic(
										 Datas.INT,
										 Datas.DOUBLE,
										 Datas.DOUBLE,
										 Datas.STRING,
										 Datas.STRING,
										 Datas.STRING))
							  .exec(
										 m_PaymentsToClose.getPrintCount(),
										 appView.getActiveCashActual(),
										 appView.getActiveCardActual(),
										 appView.getActiveCashNotes(),
										 m_PaymentsToClose.getHost(),
										 m_PaymentsToClose.getId());
				} else {
					new StaticSentence(appView.getSession(), "UPDATE CLOSEDCASH SET PRINTCOUNT = ? WHERE HOST LIKE ? AND MONEY LIKE ?",
							  new SerializerWriteBasic(Datas.INT, Datas.STRING, Datas.STRING))
							  .exec(m_PaymentsToClose.getPrintCount(), m_PaymentsToClose.getHost(), m_PaymentsToClose.getId());
				}
			}
		} catch (BasicException eData) {
			new MessageInf(-67108864, AppLocal.getIntString("message.cannotprintcash"), eData).show(this);
		}
		// Copied to appView for the active cash, because the mail subject and file name read the
		// count from there.
		if (m_PaymentsToClose.getId().equals(appView.getActiveCashIndex())) {
			appView.setActiveCashPrintCount(m_PaymentsToClose.getPrintCount());
		}

		printTicket("Printer.PartialCashBlind");
		if (appView.isOnline()) {
			if (messageEmail.isEnabled()) {
				printMailTicket("Printer.CloseCashMail");
				// Sequence and count come from appView, the active session: sequence 7 at print
				// count 3 on host "Till 1" gives the subject "Sequence 7 #3 - Partial Cash Report
				// from Till 1" and a file name starting "PC_7#3_Till_1_".
				String iFile = "PC_" + appView.getActiveCashSequence() + "#" + appView.getActiveCashPrintCount() + "_" + appView.getProperties().getHost() + "_"
						  + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date()) + ".txt";
				String sub = "Sequence " + appView.getActiveCashSequence() + " #" + appView.getActiveCashPrintCount() + " - Partial Cash Report from " + appView.getProperties().getHost();
				String content = "Dear Customer,\r\n" + "\r\n"
						  + "We are happy to offer you the facility of receiving reports on email. "
						  + "Now, you can access your reports from anywhere in the world. This is something you cannot do with your printed reports.\r\n"
						  + "\r\n" + "You can view the attached file in the browser itself or download the file to open it "
						  + "using any text editor.\r\n" + "\r\n" + "Thank you,\r\n" + "Cashdesk Reporting Team\r\n"
						  + "www.cashdesk.example";
				iFile = iFile.replace(" ", "_");
				messageEmail.SendMailwithAttachment(messageEmail.getEmailTo(), sub, content, m_TTM.getFormattedFile(), iFile);
			}
		}
	}

	/**
	 * isOK is read after setVisible returns. Accepted values go both to appView, which closeCash
	 * checks and writes to the database, and to the shown model, which the ticket templates print.
	 */
	private void declareCash(java.awt.event.ActionEvent evt) {
		JDeclare d = JDeclare.getDeclare(this, appView, dlSystem, m_TTP);
		d.setVisible(true);

		if (d.isOK()) {
			appView.setActiveCashActual(d.getActualCash());
			appView.setActiveCardActual(d.getActualCard());
			appView.setActiveCashNotes(d.getNote());
			m_PaymentsToClose.setActualCash(d.getActualCash());
			m_PaymentsToClose.setActualCard(d.getActualCard());
			m_PaymentsToClose.setNotes(d.getNote());
		}
	}

	/**
	 * For each host, records the ID of the first session in that host's list that has an end date
	 * and loads its payments model, then sets ready.
	 */
	private void preloadCashSequences() {
		try {
			Map<Integer, String> ccm = new HashMap<Integer, String>();
			List<PaymentsModel> listInst = new ArrayList<PaymentsModel>();

			for (int i = 0; i < hostList.list().size(); i++) {
				List<CloseCashInfo> listCC = PaymentsModel.getCashSequence(appView, (String) hostList.list().get(i));
				int k = 0;
				for (int j = 0; j < listCC.size(); j++) {
					if (listCC.get(j).getEndDate() != null) {
						ccm.put(k, listCC.get(j).getID());
						k++;
						break;
					}
				}
				for (int j = 0; j < ccm.size(); j++) {
					PaymentsModel n = PaymentsModel.loadInstance(appView, ccm.get(j));
					listInst.add(n);
				}
			}
			ready = true;

		} catch (BasicException ex) {
		}
	}

	// Variables declaration - do not modify
	private javax.swing.JPanel buttonPanel;
	private javax.swing.JPanel datesPanel;
	private javax.swing.JLabel endDateLabel;
	private javax.swing.JTextField dateEndField;
	/**
	 * Raw combo types: items are the sequence strings, the formatted start dates and the host list
	 * values respectively.
	 */
	private javax.swing.JComboBox sequenceCombo;
	private javax.swing.JComboBox dateCombo;
	private javax.swing.JComboBox hostCombo;

	private javax.swing.JLabel startDateLabel;
	private javax.swing.JLabel stationLabel;
	private javax.swing.JLabel sequenceLabel;

	private javax.swing.JButton declareButton;
	private javax.swing.JButton closeCashButton;
	private javax.swing.JButton printButton;
	/**
	 * Shown only in manual-start mode; see updateSequenceButton.
	 */
	private javax.swing.JButton startSequenceButton;

}
