/*
 * Shows the close-cash report of one station's cash sequence, with payment and sales totals, and
 * lets the user declare counted amounts, print a partial report, close the sequence and, in manual
 * mode, start the next one. init sets up the tables and the station combo, and activate reloads
 * the active sequence through loadSequences and refreshReport. The two sequence combos switch the
 * view to an earlier sequence through loadSequence. Every reload runs clearReport and then
 * fillReport from the shared payments field, and the combo listeners rely on the listenersActive
 * flag and a same-index check so that syncing one combo from the other cannot loop. Closing and
 * printing update the CLOSEDCASH table, print a velocity-template ticket and, when online with
 * mail enabled, mail a copy.
 */
package com.peltalia.pos.panels;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.gui.TableRendererBasic;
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
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.util.MessageEmail;
import com.peltalia.pos.util.ZatcaBillingStatusClient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Acts as both the bean handed out by getBean and the view component handed out by getComponent,
 * so one instance serves both roles.
 */
public class JPanelCloseMoney extends JPanel implements BeanFactoryApp, JPanelView {
   private AppView appView;
   private DataLogicSystem dataLogic;
   /**
    * The report currently on screen. It is replaced on every refreshReport or loadSequence call,
    * and the ticket templates, the print count updates and the close logic all read it.
    */
   private PaymentsModel payments = null;
   /**
    * Prints paper tickets. It is built with the false flag in init, while mailTicketParser is
    * built with true, and the formatted file of the latter is what gets mailed.
    */
   private TicketParser ticketParser;
   private TicketParser mailTicketParser;
   private MessageEmail mailSender;
   /**
    * Holds the sequences of the station chosen last, in the same order as the items of both
    * sequence combos, so a combo index picks the matching record here.
    */
   private List<PaymentsModel.CloseCashInfo> closeCashInfos;
   ChangeCashSequence sequenceListener = new ChangeCashSequence();
   ChangeCashSequenceDate sequenceDateListener = new ChangeCashSequenceDate();
   ChangeCashHost hostListener = new ChangeCashHost();
   /**
    * Set to false while the combos are being refilled, so that ChangeCashSequence ignores the
    * selection events that the refill itself produces.
    */
   private boolean listenersActive = true;
   /**
    * Stays null if PaymentsModel.getHosts throws in init, which is why refreshReport checks it
    * before touching hostCombo.
    */
   private SentenceList hosts;
   /**
    * Text of the Ticket.Buttons resource with XML comments removed, or an empty string when the
    * resource is missing. findButtonValue searches it for settings such as the manual sequence
    * start.
    */
   private String buttonsTemplate;
   private JLabel ticketsLabel;
   private JLabel sequenceLabel;
   private JLabel taxLabel;
   private JLabel stationLabel;
   private JLabel discountLabel;
   private JLabel startDateLabel;
   private JLabel endDateLabel;
   private JLabel totalCashLabel;
   private JLabel salesLabel;
   private JLabel subtotalLabel;
   private JLabel salesTotalLabel;
   private JLabel expectedCashLabel;
   private JPanel mainPanel;
   private JPanel datesPanel;
   private JPanel paymentsPanel;
   private JPanel salesPanel;
   private JComboBox hostCombo;
   private JComboBox sequenceCombo;
   private JComboBox sequenceDateCombo;
   private JTextField totalCashField;
   private JButton closeCashButton;
   private JTextField paymentsField;
   private JButton declareButton;
   private JTextField expectedCashField;
   private JTextField dateEndField;
   private JButton printCashButton;
   private JButton startSequenceButton;
   private JTextField salesField;
   private JTextField discountField;
   private JTextField grossBaseField;
   private JTextField taxField;
   private JTextField salesTotalField;
   private JScrollPane salesScroll;
   private JScrollPane paymentsScroll;
   private JTable paymentsTable;
   private JTable salesTable;

   public JPanelCloseMoney() {
      this.initComponents();
   }

   /**
    * Must run before activate because it sets appView, dataLogic and the parsers that every later
    * method uses. The station combo listener is added only after the first selection, so selecting
    * the local host here does not trigger a sequence reload.
    */
   @Override
   public void init(AppView app) {
      this.appView = app;
      this.dataLogic = (DataLogicSystem)this.appView.getBean("com.peltalia.pos.forms.DataLogicSystem");
      this.ticketParser = new TicketParser(this.appView.getDeviceTicket(), this.dataLogic, false);
      this.mailTicketParser = new TicketParser(this.appView.getDeviceTicket(), this.dataLogic, true);
      this.mailSender = new MessageEmail();
      this.loadButtonsTemplate();
      // Payments table columns are rendered as payment type (localized by PaymentTypeFormat), a
      // currency amount and a plain string, matching the three column widths set in fillReport.
      this.paymentsTable.setDefaultRenderer(Object.class, new TableRendererBasic(new Formats[]{new PaymentTypeFormat(), Formats.CURRENCY, Formats.STRING}));
      // Mode 3 is JTable.AUTO_RESIZE_LAST_COLUMN and selection mode 0 is
      // ListSelectionModel.SINGLE_SELECTION. The sales table below uses the same settings.
      this.paymentsTable.setAutoResizeMode(3);
      this.paymentsScroll.getVerticalScrollBar().setPreferredSize(new Dimension(25, 25));
      this.paymentsTable.getTableHeader().setReorderingAllowed(false);
      this.paymentsTable.setRowHeight(25);
      this.paymentsTable.getSelectionModel().setSelectionMode(0);
      // Sales table columns are a string followed by three currency amounts.
      this.salesTable.setDefaultRenderer(Object.class, new TableRendererBasic(new Formats[]{Formats.STRING, Formats.CURRENCY, Formats.CURRENCY, Formats.CURRENCY}));
      this.salesTable.setAutoResizeMode(3);
      this.salesScroll.getVerticalScrollBar().setPreferredSize(new Dimension(25, 25));
      this.salesTable.getTableHeader().setReorderingAllowed(false);
      this.salesTable.setRowHeight(25);
      this.salesTable.getSelectionModel().setSelectionMode(0);
      this.paymentsTable.setBackground(LAFColors.LCD_BACK);
      this.paymentsTable.setFillsViewportHeight(true);
      this.paymentsTable.setSelectionBackground(LAFColors.LCD_BACK_LIGHT);
      this.paymentsTable.setSelectionForeground(new Color(0, 0, 0));
      this.salesTable.setBackground(LAFColors.LCD_BACK);
      this.salesTable.setFillsViewportHeight(true);
      this.salesTable.setSelectionBackground(LAFColors.LCD_BACK_LIGHT);
      this.salesTable.setSelectionForeground(new Color(0, 0, 0));
      this.paymentsTable.setGridColor(LAFColors.LCD_BACK_LIGHT);
      this.salesTable.setGridColor(LAFColors.LCD_BACK_LIGHT);
      this.paymentsScroll.setBackground(LAFColors.LCD_BACK);
      this.paymentsScroll.getVerticalScrollBar().setBackground(LAFColors.LCD_BACK);
      // Custom scroll bar look: the thumb and track take the LCD colours, and the arrow buttons
      // are replaced by zero-size buttons, so only the 25-pixel-wide thumb track remains.
      this.paymentsScroll.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
         @Override
         protected void configureScrollBarColors() {
            this.thumbColor = LAFColors.LCD_BACK_LIGHT;
            this.trackColor = LAFColors.LCD_BACK;
         }

         @Override
         protected JButton createDecreaseButton(int orientation) {
            return this.createZeroSizeButton();
         }

         @Override
         protected JButton createIncreaseButton(int orientation) {
            return this.createZeroSizeButton();
         }

         // Fixing preferred, minimum and maximum sizes at 0 by 0 keeps the layout from reserving
         // any space for the arrow buttons.
         private JButton createZeroSizeButton() {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(0, 0));
            button.setMinimumSize(new Dimension(0, 0));
            button.setMaximumSize(new Dimension(0, 0));
            return button;
         }
      });
      this.salesScroll.setBackground(LAFColors.LCD_BACK);
      this.salesScroll.getVerticalScrollBar().setBackground(LAFColors.LCD_BACK);
      // Same arrowless scroll bar styling as the payments table, applied to the sales table.
      this.salesScroll.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
         @Override
         protected void configureScrollBarColors() {
            this.thumbColor = LAFColors.LCD_BACK_LIGHT;
            this.trackColor = LAFColors.LCD_BACK;
         }

         @Override
         protected JButton createDecreaseButton(int orientation) {
            return this.createZeroSizeButton();
         }

         @Override
         protected JButton createIncreaseButton(int orientation) {
            return this.createZeroSizeButton();
         }

         private JButton createZeroSizeButton() {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(0, 0));
            button.setMinimumSize(new Dimension(0, 0));
            button.setMaximumSize(new Dimension(0, 0));
            return button;
         }
      });

      try {
         this.hosts = PaymentsModel.getHosts(app);
         this.hostCombo.setModel(new ComboBoxValModel(this.hosts.list()));
         // Selects the host from the local properties when it is among the known hosts, and
         // otherwise falls back to the first host. For example, with hosts [A, B] and local host
         // C, index 0 (A) is chosen. An empty host list makes setSelectedIndex(0) throw, and the
         // catch below only prints the message.
         if (this.hosts.list().indexOf(app.getProperties().getHost()) > -1) {
            this.hostCombo.setSelectedItem(app.getProperties().getHost());
         } else {
            this.hostCombo.setSelectedIndex(0);
         }

         this.hostCombo.addItemListener(this.hostListener);
      } catch (Exception ex) {
         // Any failure only reaches standard output, so the panel still opens with an empty
         // station combo.
         System.out.println(ex.getMessage());
      }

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
   public String getTitle() {
      return AppLocal.getIntString("Menu.CloseCash");
   }

   /**
    * Reloads everything every time the panel is shown. Listeners are muted while loadSequences
    * refills the combos, so the refill cannot load a past sequence over the active one that
    * refreshReport then shows.
    */
   @Override
   public void activate() {
      this.listenersActive = false;
      this.loadSequences(this.appView.getProperties().getHost());
      this.refreshReport();
      this.listenersActive = true;
      // Browsing past sequences needs the closecash.ClosedCashHistory permission, and switching
      // station needs closecash.ClosedCashStation. Without them the combos stay fixed on the
      // active cash of the local station.
      if (this.appView.getAppUserView().getUser().hasPermission("closecash.ClosedCashHistory")) {
         this.sequenceCombo.setEnabled(true);
         this.sequenceDateCombo.setEnabled(true);
      } else {
         this.sequenceCombo.setEnabled(false);
         this.sequenceDateCombo.setEnabled(false);
      }

      if (this.appView.getAppUserView().getUser().hasPermission("closecash.ClosedCashStation")) {
         this.hostCombo.setEnabled(true);
      } else {
         this.hostCombo.setEnabled(false);
      }

   }

   @Override
   public boolean deactivate() {
      return true;
   }

   /**
    * Refills both sequence combos from PaymentsModel.getCashSequence for the given host. Item i of
    * each combo and element i of closeCashInfos describe the same sequence, and both listeners
    * depend on that alignment.
    */
   private void loadSequences(String host) {
      try {
         this.sequenceCombo.removeAllItems();
         this.sequenceDateCombo.removeAllItems();
         this.closeCashInfos = PaymentsModel.getCashSequence(this.appView, host);
         // The maps are keyed by sequence ID, and each formatted value is read back straight after
         // being put, so the text inserted at position i is always the current record's. If two
         // records shared an ID, the map entry would be overwritten, yet each record would still
         // get its own combo item.
         Map<Object, Object> seqList = new HashMap();
         Map<Object, Object> seqDateList = new HashMap();
         int i = 0;

         for(Iterator<PaymentsModel.CloseCashInfo> iterator = this.closeCashInfos.iterator(); iterator.hasNext(); ++i) {
            PaymentsModel.CloseCashInfo s = iterator.next();
            seqList.put(s.getID(), String.valueOf(s.getSequence()));
            // The date combo shows each sequence's start date in the TIMESTAMP format, so the two
            // combos are two views of the same list.
            seqDateList.put(s.getID(), Formats.TIMESTAMP.formatValue(s.getStartDate()));
            Object seq = seqList.get(s.getID());
            Object seqDate = seqDateList.get(s.getID());
            this.sequenceCombo.insertItemAt(seq, i);
            this.sequenceDateCombo.insertItemAt(seqDate, i);
         }

         // With an empty list, i stays 0 and nothing is selected. Otherwise both combos start on
         // element 0 of the list returned by getCashSequence.
         if (i > 0) {
            this.sequenceCombo.setSelectedIndex(0);
            this.sequenceDateCombo.setSelectedIndex(0);
         }
      } catch (Exception ex) {
         // If loading fails part way, the combos keep whatever items were inserted before the
         // error, and closeCashInfos may still hold the previous list.
         System.out.println(ex.getMessage());
      }

   }

   /**
    * Reacts to a new station choice by refilling the sequence combos for that station. It does not
    * reload the report; that happens only when a sequence is picked afterwards.
    */
   public class ChangeCashHost implements ItemListener {
      @Override
      public void itemStateChanged(ItemEvent evt) {
         try {
            // State change 1 is ItemEvent.SELECTED, so the paired DESELECTED event of the same
            // change is ignored.
            if (evt.getStateChange() == 1 && evt.getSource() == JPanelCloseMoney.this.hostCombo) {
               JPanelCloseMoney.this.loadSequences((String)JPanelCloseMoney.this.hostCombo.getSelectedItem());
               if (JPanelCloseMoney.this.closeCashInfos.size() > 0) {
                  PaymentsModel.CloseCashInfo s = JPanelCloseMoney.this.closeCashInfos.get(0);
               }
            }
         } catch (Exception ex) {
            System.out.println(ex.getMessage());
         }

      }
   }

   /**
    * Loads the sequence picked in the sequence combo and moves the date combo to the same index.
    * The index-mismatch test stops the loop: when the date combo's listener fires, both indexes
    * are already equal, so it does nothing.
    */
   public class ChangeCashSequence implements ItemListener {
      @Override
      public void itemStateChanged(ItemEvent evt) {
         try {
            // Example: the user picks item 2 while the date combo shows 0. The indexes differ, so
            // sequence 2 is loaded and the date combo moves to 2. Its listener then sees 2 == 2
            // and returns.
            if (JPanelCloseMoney.this.listenersActive && evt.getStateChange() == 1 && evt.getSource() == JPanelCloseMoney.this.sequenceCombo && JPanelCloseMoney.this.sequenceCombo.getSelectedIndex() != JPanelCloseMoney.this.sequenceDateCombo.getSelectedIndex()) {
               PaymentsModel.CloseCashInfo s = JPanelCloseMoney.this.closeCashInfos.get(JPanelCloseMoney.this.sequenceCombo.getSelectedIndex());
               JPanelCloseMoney.this.loadSequence(s);
               JPanelCloseMoney.this.sequenceDateCombo.setSelectedIndex(JPanelCloseMoney.this.sequenceCombo.getSelectedIndex());
            }
         } catch (Exception ex) {
            System.out.println(ex.getMessage());
         }

      }
   }

   /**
    * Mirror of ChangeCashSequence, driven by the date combo. It does not check listenersActive, so
    * during refills it is held off by removing it in refreshReport and by the equal-index test.
    */
   public class ChangeCashSequenceDate implements ItemListener {
      @Override
      public void itemStateChanged(ItemEvent evt) {
         try {
            if (evt.getStateChange() == 1 && evt.getSource() == JPanelCloseMoney.this.sequenceDateCombo && JPanelCloseMoney.this.sequenceCombo.getSelectedIndex() != JPanelCloseMoney.this.sequenceDateCombo.getSelectedIndex()) {
               PaymentsModel.CloseCashInfo s = JPanelCloseMoney.this.closeCashInfos.get(JPanelCloseMoney.this.sequenceDateCombo.getSelectedIndex());
               JPanelCloseMoney.this.loadSequence(s);
               JPanelCloseMoney.this.sequenceCombo.setSelectedIndex(JPanelCloseMoney.this.sequenceDateCombo.getSelectedIndex());
            }
         } catch (Exception ex) {
            System.out.println(ex.getMessage());
         }

      }
   }

   /**
    * Blanks every total and table and disables all four buttons. fillReport then re-enables only
    * what the loaded report allows, so a report with no activity keeps every action disabled.
    */
   private void clearReport() {
      this.printCashButton.setEnabled(false);
      this.closeCashButton.setEnabled(false);
      this.startSequenceButton.setEnabled(false);
      this.declareButton.setEnabled(false);
      this.paymentsField.setText(null);
      this.totalCashField.setText(null);
      this.expectedCashField.setText(null);
      this.salesField.setText(null);
      this.grossBaseField.setText(null);
      this.discountField.setText(null);
      this.taxField.setText(null);
      this.salesTotalField.setText(null);
      this.paymentsTable.setModel(new DefaultTableModel());
      this.salesTable.setModel(new DefaultTableModel());
   }

   /**
    * Fills the fields only when the report has payments or sales. When both are 0, the fields stay
    * empty and the print, close and declare buttons stay disabled from clearReport, but the end
    * date and the two tables are still set.
    */
   private void fillReport() {
      this.dateEndField.setText(this.payments.printDateEnd());
      if (this.payments.getPayments() != 0 || this.payments.getSales() != 0) {
         this.printCashButton.setEnabled(true);
         this.closeCashButton.setEnabled(true);
         this.declareButton.setEnabled(true);
         this.paymentsField.setText(this.payments.printPayments());
         this.totalCashField.setText(this.payments.printPaymentsTotal());
         this.expectedCashField.setText(this.payments.printExpectedCash());
         this.salesField.setText(this.payments.printSales());
         this.grossBaseField.setText(this.payments.printSalesGrossBase());
         this.discountField.setText(this.payments.printDiscountTotal());
         this.taxField.setText(this.payments.printSalesTaxes());
         this.salesTotalField.setText(this.payments.printSalesTotal());
      }

      // Column widths are reapplied after every setModel, because a new model rebuilds the column
      // model. The payments table expects at least three columns and the sales table at least two,
      // or getColumn throws.
      this.paymentsTable.setModel(this.payments.getPaymentsModel());
      TableColumnModel tcm = this.paymentsTable.getColumnModel();
      tcm.getColumn(0).setPreferredWidth(150);
      tcm.getColumn(0).setResizable(false);
      tcm.getColumn(1).setPreferredWidth(100);
      tcm.getColumn(1).setResizable(false);
      tcm.getColumn(2).setPreferredWidth(150);
      tcm.getColumn(2).setResizable(true);
      this.salesTable.setModel(this.payments.getSalesModel());
      tcm = this.salesTable.getColumnModel();
      tcm.getColumn(0).setPreferredWidth(150);
      tcm.getColumn(0).setResizable(false);
      tcm.getColumn(1).setPreferredWidth(100);
      tcm.getColumn(1).setResizable(false);
      // Visibility and enabling of the start button do not depend on the report's totals, so it is
      // decided separately through updateStartButton.
      this.updateStartButton();
   }

   /**
    * Shows the station's active cash. The sequence listeners are detached first, so that clearing
    * and reloading cannot trigger loadSequence for a past sequence, and they are attached again at
    * the end.
    */
   private void refreshReport() {
      this.sequenceCombo.removeItemListener(this.sequenceListener);
      this.sequenceDateCombo.removeItemListener(this.sequenceDateListener);
      this.clearReport();
      // The active cash index from the app view selects the record. Its end date also comes from
      // the app view, so in manual mode a sequence that is closed but not yet followed by a new
      // one still shows as closed.
      this.payments = PaymentsModel.loadInstance(this.appView, this.appView.getActiveCashIndex());
      this.payments.setId(this.appView.getActiveCashIndex());
      this.payments.setDateEnd(this.appView.getActiveCashDateEnd());
      this.fillReport();
      // A report with an end date is already closed, so only printing stays enabled.
      if (this.payments.getDateEnd() != null) {
         this.closeCashButton.setEnabled(false);
         this.declareButton.setEnabled(false);
      }

      if (this.hosts != null) {
      // Puts the station combo back on the local host. If it showed another station before, the
      // host listener fires and reloads the sequence lists for the local station.
      if (this.hosts.list().indexOf(this.appView.getProperties().getHost()) > -1) {
         this.hostCombo.setSelectedItem(this.appView.getProperties().getHost());
      } else {
         this.hostCombo.setSelectedIndex(0);
      }
      }

      this.sequenceCombo.addItemListener(this.sequenceListener);
      this.sequenceDateCombo.addItemListener(this.sequenceDateListener);
   }

   /**
    * Shows a past or current sequence chosen in a combo. The loaded model's host, ID, sequence,
    * dates, declared amounts, notes and print count are overwritten from the CloseCashInfo record,
    * and the close buttons then reflect whether that record has an end date.
    */
   private void loadSequence(PaymentsModel.CloseCashInfo cashInfo) {
      this.clearReport();
      this.payments = PaymentsModel.loadInstance(this.appView, cashInfo.getID());
      this.payments.setHost(cashInfo.getHost());
      this.payments.setId(cashInfo.getID());
      this.payments.setSequence(cashInfo.getSequence());
      this.payments.setDateStart(cashInfo.getStartDate());
      this.payments.setDateEnd(cashInfo.getEndDate());
      this.payments.setActualCash(cashInfo.getActualCash());
      this.payments.setActualCard(cashInfo.getActualCard());
      this.payments.setNotes(cashInfo.printNotes());
      this.payments.setPrintCount(cashInfo.getPrintCount());
      this.fillReport();
      if (this.payments.getDateEnd() != null) {
         this.closeCashButton.setEnabled(false);
         this.declareButton.setEnabled(false);
      }

      this.updateStartButton();
   }

   /**
    * Loaded once in init, so changes to the Ticket.Buttons resource take effect only for a newly
    * initialized panel.
    */
   private void loadButtonsTemplate() {
      this.buttonsTemplate = this.dataLogic.getResourceAsXML("Ticket.Buttons");
      if (this.buttonsTemplate == null) {
         this.buttonsTemplate = "";
      } else {
         // (?s) lets the dot match line breaks and .*? is non-greedy, so each comment is removed
         // on its own. For example, "<a/><!-- x\ny --><b/>" becomes "<a/><b/>". A commented-out
         // setting therefore cannot be picked up by findButtonValue.
         this.buttonsTemplate = this.buttonsTemplate.replaceAll("(?s)<!--.*?-->", "");
      }

   }

   /**
    * True only when the cashsequence-start setting is "manual", ignoring case and surrounding
    * spaces; for example " Manual " counts. A missing setting gives null, and
    * "manual".equalsIgnoreCase(null) is false, so the default is automatic start.
    */
   private boolean isManualSequenceStart() {
      String mode = this.findButtonValue("cashsequence-start");
      return "manual".equalsIgnoreCase(mode == null ? null : mode.trim());
   }

   // Reads the value attribute of the first element with the given tag name in the buttons template.
   private String findButtonValue(String id) {
      // A null template or a null id both yield null rather than an exception.
      if (this.buttonsTemplate != null && id != null) {
         // Example: in "<cashsequence-start value=\"manual\"/>", the pattern matches "<", the
         // quoted tag name, the word boundary, any characters up to value="…", and group 1 is
         // "manual". Because \b is satisfied between a letter and a hyphen, a longer tag name that
         // continues with a hyphen also matches.
         Matcher m = Pattern.compile("<\\s*" + Pattern.quote(id) + "\\b[^>]*\\bvalue\\s*=\\s*\"([^\"]*)\"").matcher(this.buttonsTemplate);
         return m.find() ? m.group(1) : null;
      } else {
         return null;
      }
   }

   /**
    * The button exists only in manual mode. It is enabled only when the active cash has an end
    * date, i.e. it was closed and no new sequence has started yet.
    */
   private void updateStartButton() {
      boolean manual = this.isManualSequenceStart();
      this.startSequenceButton.setVisible(manual);
      this.startSequenceButton.setEnabled(manual && this.appView.getActiveCashDateEnd() != null);
   }

   /**
    * Opens the next cash sequence for the local host. The number is one above what getSequenceCash
    * returns: with 41 it becomes 42. The new record has a random UUID, starts at the given date,
    * and has no end date, declared amounts or notes, and a print count of 0.
    */
   private void startNewCash(Date now) throws BasicException {
      int seq = this.dataLogic.getSequenceCash(this.appView.getProperties().getHost()) + 1;
      this.appView.setActiveCash(UUID.randomUUID().toString(), seq, now, null, null, null, null, 0);
      // The app view is set first, so the insert reads its index, sequence and dates back from
      // there. The end date written here is null.
      this.dataLogic.execInsertCash(new Object[]{this.appView.getActiveCashIndex(), this.appView.getProperties().getHost(), this.appView.getActiveCashSequence(), this.appView.getActiveCashDateStart(), this.appView.getActiveCashDateEnd()});
      // Order numbering for the new cash starts at 1, both in the table and in the app view below.
      this.dataLogic.execInsertOrderNumber(new Object[]{1, this.appView.getActiveCashIndex()});
      // The token is read after the inserts, for the new cash index.
      this.appView.setActiveCashToken(this.dataLogic.getSequenceToken(this.appView.getActiveCashIndex()));
      this.appView.setActiveCashOrderNumber(1);
   }

   /**
    * Renders the named template with the velocity engine, which sees the current report as
    * "payments", and sends the result to the paper ticket parser. A missing template or a
    * rendering or printer error only shows a message and does not stop the caller.
    */
   private void printTicket(String ticketTemp) {
      String sresource = this.dataLogic.getResourceAsXML(ticketTemp);
      if (sresource == null) {
         (new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"))).show(this);
      } else {
         try {
            ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
            script.put("payments", this.payments);
            this.ticketParser.printTicket(script.eval(sresource).toString());
         } catch (ScriptException ex) {
            (new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), ex)).show(this);
         } catch (TicketPrinterException ex) {
            (new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), ex)).show(this);
         }

      }
   }

   /**
    * Same rendering as printTicket, but through the mail parser, whose formatted file is then
    * attached to the report mail.
    */
   private void printMailTicket(String ticketTemp) {
      String sresource = this.dataLogic.getResourceAsXML(ticketTemp);
      if (sresource == null) {
         (new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"))).show(this);
      } else {
         try {
            ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
            script.put("payments", this.payments);
            this.mailTicketParser.printTicket(script.eval(sresource).toString());
         } catch (ScriptException ex) {
            (new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), ex)).show(this);
         } catch (TicketPrinterException ex) {
            (new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), ex)).show(this);
         }

      }
   }

   /**
    * Builds the fixed layout: the dates panel (station, sequence, start date, end date) over the
    * payments panel, then the sales panel, then a row of start, print and close buttons aligned
    * right. In the GroupLayout calls, -1 is DEFAULT_SIZE, -2 is PREFERRED_SIZE and 32767 is
    * Short.MAX_VALUE.
    */
   private void initComponents() {
      JPanelCloseMoney.this.mainPanel = new JPanel();
      JPanelCloseMoney.this.datesPanel = new JPanel();
      JPanelCloseMoney.this.sequenceLabel = new JLabel();
      JPanelCloseMoney.this.startDateLabel = new JLabel();
      JPanelCloseMoney.this.endDateLabel = new JLabel();
      JPanelCloseMoney.this.dateEndField = new JTextField();
      JPanelCloseMoney.this.sequenceCombo = new JComboBox();
      JPanelCloseMoney.this.sequenceDateCombo = new JComboBox();
      JPanelCloseMoney.this.hostCombo = new JComboBox();
      JPanelCloseMoney.this.stationLabel = new JLabel();
      JPanelCloseMoney.this.paymentsPanel = new JPanel();
      JPanelCloseMoney.this.paymentsScroll = new JScrollPane();
      JPanelCloseMoney.this.paymentsTable = new JTable();
      JPanelCloseMoney.this.ticketsLabel = new JLabel();
      JPanelCloseMoney.this.paymentsField = new JTextField();
      JPanelCloseMoney.this.totalCashLabel = new JLabel();
      JPanelCloseMoney.this.totalCashField = new JTextField();
      JPanelCloseMoney.this.expectedCashField = new JTextField();
      JPanelCloseMoney.this.expectedCashLabel = new JLabel();
      JPanelCloseMoney.this.declareButton = new JButton();
      JPanelCloseMoney.this.salesPanel = new JPanel();
      JPanelCloseMoney.this.salesTotalField = new JTextField();
      JPanelCloseMoney.this.salesScroll = new JScrollPane();
      JPanelCloseMoney.this.salesTable = new JTable();
      JPanelCloseMoney.this.taxField = new JTextField();
      JPanelCloseMoney.this.grossBaseField = new JTextField();
      JPanelCloseMoney.this.discountField = new JTextField();
      JPanelCloseMoney.this.salesField = new JTextField();
      JPanelCloseMoney.this.salesLabel = new JLabel();
      JPanelCloseMoney.this.subtotalLabel = new JLabel();
      JPanelCloseMoney.this.discountLabel = new JLabel();
      JPanelCloseMoney.this.taxLabel = new JLabel();
      JPanelCloseMoney.this.salesTotalLabel = new JLabel();
      JPanelCloseMoney.this.closeCashButton = new JButton();
      JPanelCloseMoney.this.printCashButton = new JButton();
      JPanelCloseMoney.this.startSequenceButton = new JButton();
      this.setBackground(LAFColors.COLOR_PANEL);
      this.setLayout(new BorderLayout());
      JPanelCloseMoney.this.mainPanel.setBackground(LAFColors.COLOR_PANEL);
      JPanelCloseMoney.this.datesPanel.setBackground(LAFColors.COLOR_PANEL);
      JPanelCloseMoney.this.datesPanel.setBorder(BorderFactory.createTitledBorder(null, AppLocal.getIntString("label.datestitle"), 0, 0, new Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL));
      JPanelCloseMoney.this.sequenceLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.sequenceLabel.setText(AppLocal.getIntString("label.sequence"));
      JPanelCloseMoney.this.startDateLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.startDateLabel.setText(AppLocal.getIntString("Label.StartDate"));
      JPanelCloseMoney.this.endDateLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.endDateLabel.setText(AppLocal.getIntString("Label.EndDate"));
      JPanelCloseMoney.this.dateEndField.setEditable(false);
      // Alignment 2 is SwingConstants.LEFT. The total fields below use 4, SwingConstants.RIGHT, so
      // amounts line up on the right.
      JPanelCloseMoney.this.dateEndField.setHorizontalAlignment(2);
      JPanelCloseMoney.this.stationLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.stationLabel.setText(AppLocal.getIntString("label.station"));
      GroupLayout datesPanelLayout = new GroupLayout(JPanelCloseMoney.this.datesPanel);
      JPanelCloseMoney.this.datesPanel.setLayout(datesPanelLayout);
      // Labels share one column sized to the widest label, and each input sits in a fixed
      // 175-pixel column, so the four rows line up.
      datesPanelLayout.setHorizontalGroup(datesPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(datesPanelLayout.createSequentialGroup().addContainerGap().addGroup(datesPanelLayout.createParallelGroup(Alignment.LEADING, false).addComponent(JPanelCloseMoney.this.endDateLabel, Alignment.TRAILING, -1, -1, 32767).addComponent(JPanelCloseMoney.this.startDateLabel, -1, -1, 32767).addComponent(JPanelCloseMoney.this.sequenceLabel, -1, -1, 32767).addComponent(JPanelCloseMoney.this.stationLabel, -1, 129, 32767)).addPreferredGap(ComponentPlacement.RELATED).addGroup(datesPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(JPanelCloseMoney.this.dateEndField, -2, 175, -2).addComponent(JPanelCloseMoney.this.sequenceDateCombo, -2, 175, -2).addComponent(JPanelCloseMoney.this.sequenceCombo, -2, 175, -2).addComponent(JPanelCloseMoney.this.hostCombo, -2, 175, -2)).addContainerGap(-1, 32767)));
      datesPanelLayout.setVerticalGroup(datesPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, datesPanelLayout.createSequentialGroup().addGroup(datesPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.hostCombo, -2, 25, -2).addComponent(JPanelCloseMoney.this.stationLabel)).addPreferredGap(ComponentPlacement.RELATED, -1, 32767).addGroup(datesPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.sequenceCombo, -2, 25, -2).addComponent(JPanelCloseMoney.this.sequenceLabel)).addPreferredGap(ComponentPlacement.RELATED).addGroup(datesPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.sequenceDateCombo, -2, 25, -2).addComponent(JPanelCloseMoney.this.startDateLabel)).addPreferredGap(ComponentPlacement.RELATED).addGroup(datesPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.endDateLabel).addComponent(JPanelCloseMoney.this.dateEndField, -2, 25, -2)).addContainerGap()));
      JPanelCloseMoney.this.paymentsPanel.setBackground(LAFColors.COLOR_PANEL);
      JPanelCloseMoney.this.paymentsPanel.setBorder(BorderFactory.createTitledBorder(null, AppLocal.getIntString("label.paymentstitle"), 0, 0, new Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL));
      JPanelCloseMoney.this.paymentsScroll.setBackground(LAFColors.LCD_BACK);
      JPanelCloseMoney.this.paymentsScroll.setMinimumSize(new Dimension(450, 140));
      JPanelCloseMoney.this.paymentsScroll.setPreferredSize(new Dimension(450, 140));
      JPanelCloseMoney.this.paymentsTable.setBackground(LAFColors.LCD_BACK);
      JPanelCloseMoney.this.paymentsTable.setFocusable(false);
      JPanelCloseMoney.this.paymentsTable.setIntercellSpacing(new Dimension(0, 1));
      JPanelCloseMoney.this.paymentsTable.setRequestFocusEnabled(false);
      JPanelCloseMoney.this.paymentsTable.setShowVerticalLines(false);
      JPanelCloseMoney.this.paymentsScroll.setViewportView(JPanelCloseMoney.this.paymentsTable);
      JPanelCloseMoney.this.ticketsLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.ticketsLabel.setText(AppLocal.getIntString("Label.Tickets"));
      JPanelCloseMoney.this.paymentsField.setEditable(false);
      JPanelCloseMoney.this.paymentsField.setBackground(new Color(100, 150, 255));
      JPanelCloseMoney.this.paymentsField.setForeground(new Color(255, 255, 255));
      JPanelCloseMoney.this.paymentsField.setHorizontalAlignment(4);
      JPanelCloseMoney.this.paymentsField.setBorder(BorderFactory.createEtchedBorder());
      JPanelCloseMoney.this.totalCashLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.totalCashLabel.setText(AppLocal.getIntString("label.totalcash"));
      JPanelCloseMoney.this.totalCashField.setEditable(false);
      JPanelCloseMoney.this.totalCashField.setBackground(new Color(0, 57, 249));
      JPanelCloseMoney.this.totalCashField.setForeground(new Color(255, 255, 255));
      JPanelCloseMoney.this.totalCashField.setHorizontalAlignment(4);
      JPanelCloseMoney.this.totalCashField.setBorder(BorderFactory.createEtchedBorder());
      JPanelCloseMoney.this.expectedCashField.setEditable(false);
      JPanelCloseMoney.this.expectedCashField.setBackground(new Color(100, 150, 255));
      JPanelCloseMoney.this.expectedCashField.setForeground(new Color(255, 255, 255));
      JPanelCloseMoney.this.expectedCashField.setHorizontalAlignment(4);
      JPanelCloseMoney.this.expectedCashField.setBorder(BorderFactory.createEtchedBorder());
      JPanelCloseMoney.this.expectedCashLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.expectedCashLabel.setText(AppLocal.getIntString("Label.ExpectedCash"));
      JPanelCloseMoney.this.declareButton.setBackground(LAFColors.COLOR_BUTTON);
      JPanelCloseMoney.this.declareButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
      JPanelCloseMoney.this.declareButton.setText(AppLocal.getIntString("Button.Declare"));
      JPanelCloseMoney.this.declareButton.setMaximumSize(new Dimension(61, 35));
      JPanelCloseMoney.this.declareButton.setMinimumSize(new Dimension(61, 35));
      JPanelCloseMoney.this.declareButton.setPreferredSize(new Dimension(61, 35));
      JPanelCloseMoney.this.declareButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            JPanelCloseMoney.this.onDeclare(evt);
         }
      });
      GroupLayout paymentsPanelLayout = new GroupLayout(JPanelCloseMoney.this.paymentsPanel);
      JPanelCloseMoney.this.paymentsPanel.setLayout(paymentsPanelLayout);
      // The payments table keeps a fixed 430-pixel width, and the three total rows plus the
      // declare button are stacked in a column 36 pixels to its right.
      paymentsPanelLayout.setHorizontalGroup(paymentsPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(paymentsPanelLayout.createSequentialGroup().addContainerGap().addComponent(JPanelCloseMoney.this.paymentsScroll, -2, 430, -2).addGap(36, 36, 36).addGroup(paymentsPanelLayout.createParallelGroup(Alignment.TRAILING).addGroup(paymentsPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(paymentsPanelLayout.createSequentialGroup().addComponent(JPanelCloseMoney.this.ticketsLabel, -2, 90, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(JPanelCloseMoney.this.paymentsField, -2, 100, -2)).addGroup(paymentsPanelLayout.createSequentialGroup().addComponent(JPanelCloseMoney.this.totalCashLabel, -2, 90, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(JPanelCloseMoney.this.totalCashField, -2, 100, -2))).addGroup(paymentsPanelLayout.createSequentialGroup().addComponent(JPanelCloseMoney.this.expectedCashLabel, -2, 90, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(JPanelCloseMoney.this.expectedCashField, -2, 100, -2)).addComponent(JPanelCloseMoney.this.declareButton, -2, 100, -2)).addContainerGap(284, 32767)));
      paymentsPanelLayout.setVerticalGroup(paymentsPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(paymentsPanelLayout.createSequentialGroup().addGroup(paymentsPanelLayout.createParallelGroup(Alignment.LEADING, false).addComponent(JPanelCloseMoney.this.paymentsScroll, -2, 140, -2).addGroup(paymentsPanelLayout.createSequentialGroup().addGroup(paymentsPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.ticketsLabel).addComponent(JPanelCloseMoney.this.paymentsField, -2, 25, -2)).addPreferredGap(ComponentPlacement.RELATED).addGroup(paymentsPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.totalCashLabel).addComponent(JPanelCloseMoney.this.totalCashField, -2, 25, -2)).addPreferredGap(ComponentPlacement.RELATED).addGroup(paymentsPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.expectedCashLabel).addComponent(JPanelCloseMoney.this.expectedCashField, -2, 25, -2)).addGap(18, 18, 18).addComponent(JPanelCloseMoney.this.declareButton, -1, -1, 32767))).addContainerGap(20, 32767)));
      JPanelCloseMoney.this.salesPanel.setBackground(LAFColors.COLOR_PANEL);
      JPanelCloseMoney.this.salesPanel.setBorder(BorderFactory.createTitledBorder(null, AppLocal.getIntString("label.salestitle"), 0, 0, new Font("Tahoma", 0, 11), LAFColors.COLOR_LABEL));
      JPanelCloseMoney.this.salesTotalField.setEditable(false);
      JPanelCloseMoney.this.salesTotalField.setBackground(new Color(0, 57, 249));
      JPanelCloseMoney.this.salesTotalField.setForeground(new Color(255, 255, 255));
      JPanelCloseMoney.this.salesTotalField.setHorizontalAlignment(4);
      JPanelCloseMoney.this.salesTotalField.setBorder(BorderFactory.createEtchedBorder());
      JPanelCloseMoney.this.salesScroll.setBackground(LAFColors.LCD_BACK);
      JPanelCloseMoney.this.salesScroll.setMinimumSize(new Dimension(450, 140));
      JPanelCloseMoney.this.salesScroll.setPreferredSize(new Dimension(450, 140));
      JPanelCloseMoney.this.salesTable.setBackground(LAFColors.LCD_BACK);
      JPanelCloseMoney.this.salesTable.setFocusable(false);
      JPanelCloseMoney.this.salesTable.setIntercellSpacing(new Dimension(0, 1));
      JPanelCloseMoney.this.salesTable.setRequestFocusEnabled(false);
      JPanelCloseMoney.this.salesTable.setShowVerticalLines(false);
      JPanelCloseMoney.this.salesScroll.setViewportView(JPanelCloseMoney.this.salesTable);
      JPanelCloseMoney.this.taxField.setEditable(false);
      JPanelCloseMoney.this.taxField.setBackground(new Color(100, 150, 255));
      JPanelCloseMoney.this.taxField.setForeground(new Color(255, 255, 255));
      JPanelCloseMoney.this.taxField.setHorizontalAlignment(4);
      JPanelCloseMoney.this.taxField.setBorder(BorderFactory.createEtchedBorder());
      JPanelCloseMoney.this.grossBaseField.setEditable(false);
      JPanelCloseMoney.this.grossBaseField.setBackground(new Color(100, 150, 255));
      JPanelCloseMoney.this.grossBaseField.setForeground(new Color(255, 255, 255));
      JPanelCloseMoney.this.grossBaseField.setHorizontalAlignment(4);
      JPanelCloseMoney.this.grossBaseField.setBorder(BorderFactory.createEtchedBorder());
      JPanelCloseMoney.this.discountField.setEditable(false);
      JPanelCloseMoney.this.discountField.setBackground(new Color(100, 150, 255));
      JPanelCloseMoney.this.discountField.setForeground(new Color(255, 255, 255));
      JPanelCloseMoney.this.discountField.setHorizontalAlignment(4);
      JPanelCloseMoney.this.discountField.setBorder(BorderFactory.createEtchedBorder());
      JPanelCloseMoney.this.salesField.setEditable(false);
      JPanelCloseMoney.this.salesField.setBackground(new Color(100, 150, 255));
      JPanelCloseMoney.this.salesField.setForeground(new Color(255, 255, 255));
      JPanelCloseMoney.this.salesField.setHorizontalAlignment(4);
      JPanelCloseMoney.this.salesField.setBorder(BorderFactory.createEtchedBorder());
      JPanelCloseMoney.this.salesLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.salesLabel.setText(AppLocal.getIntString("label.sales"));
      JPanelCloseMoney.this.subtotalLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.subtotalLabel.setText(AppLocal.getIntString("label.subtotalcash"));
      JPanelCloseMoney.this.discountLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.discountLabel.setText(AppLocal.getIntString("label.discount"));
      JPanelCloseMoney.this.taxLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.taxLabel.setText(AppLocal.getIntString("label.taxcash"));
      JPanelCloseMoney.this.salesTotalLabel.setForeground(LAFColors.COLOR_LABEL);
      JPanelCloseMoney.this.salesTotalLabel.setText(AppLocal.getIntString("label.totalcash"));
      GroupLayout salesPanelLayout = new GroupLayout(JPanelCloseMoney.this.salesPanel);
      JPanelCloseMoney.this.salesPanel.setLayout(salesPanelLayout);
      // The sales table is 430 pixels wide, and its five total rows sit 30 pixels to the right,
      // each with a 90-pixel label and a 100-pixel field.
      salesPanelLayout.setHorizontalGroup(salesPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(salesPanelLayout.createSequentialGroup().addContainerGap().addComponent(JPanelCloseMoney.this.salesScroll, -2, 430, -2).addGap(30, 30, 30).addGroup(salesPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(salesPanelLayout.createSequentialGroup().addComponent(JPanelCloseMoney.this.salesLabel, -2, 90, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(JPanelCloseMoney.this.salesField, -2, 100, -2)).addGroup(salesPanelLayout.createSequentialGroup().addComponent(JPanelCloseMoney.this.subtotalLabel, -2, 90, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(JPanelCloseMoney.this.grossBaseField, -2, 100, -2)).addGroup(salesPanelLayout.createSequentialGroup().addComponent(JPanelCloseMoney.this.discountLabel, -2, 90, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(JPanelCloseMoney.this.discountField, -2, 100, -2)).addGroup(salesPanelLayout.createSequentialGroup().addComponent(JPanelCloseMoney.this.taxLabel, -2, 90, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(JPanelCloseMoney.this.taxField, -2, 100, -2)).addGroup(salesPanelLayout.createSequentialGroup().addComponent(JPanelCloseMoney.this.salesTotalLabel, -2, 90, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(JPanelCloseMoney.this.salesTotalField, -2, 100, -2))).addContainerGap(-1, 32767)));
      salesPanelLayout.setVerticalGroup(salesPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(salesPanelLayout.createSequentialGroup().addGroup(salesPanelLayout.createParallelGroup(Alignment.LEADING).addComponent(JPanelCloseMoney.this.salesScroll, -2, 140, -2).addGroup(salesPanelLayout.createSequentialGroup().addGroup(salesPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.salesLabel).addComponent(JPanelCloseMoney.this.salesField, -2, 25, -2)).addPreferredGap(ComponentPlacement.RELATED).addGroup(salesPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.subtotalLabel).addComponent(JPanelCloseMoney.this.grossBaseField, -2, 25, -2)).addPreferredGap(ComponentPlacement.RELATED).addGroup(salesPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.discountLabel).addComponent(JPanelCloseMoney.this.discountField, -2, 25, -2)).addPreferredGap(ComponentPlacement.RELATED).addGroup(salesPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.taxLabel).addComponent(JPanelCloseMoney.this.taxField, -2, 25, -2)).addPreferredGap(ComponentPlacement.RELATED).addGroup(salesPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(JPanelCloseMoney.this.salesTotalLabel).addComponent(JPanelCloseMoney.this.salesTotalField, -2, 25, -2)))).addContainerGap(16, 32767)));
      JPanelCloseMoney.this.closeCashButton.setBackground(LAFColors.COLOR_BUTTON);
      JPanelCloseMoney.this.closeCashButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
      JPanelCloseMoney.this.closeCashButton.setText(AppLocal.getIntString("Button.CloseCash"));
      JPanelCloseMoney.this.closeCashButton.setMaximumSize(new Dimension(100, 30));
      JPanelCloseMoney.this.closeCashButton.setMinimumSize(new Dimension(100, 30));
      JPanelCloseMoney.this.closeCashButton.setPreferredSize(new Dimension(100, 30));
      JPanelCloseMoney.this.closeCashButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            JPanelCloseMoney.this.onCloseCash(evt);
         }
      });
      JPanelCloseMoney.this.printCashButton.setBackground(LAFColors.COLOR_BUTTON);
      JPanelCloseMoney.this.printCashButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
      JPanelCloseMoney.this.printCashButton.setText(AppLocal.getIntString("Button.PrintCash"));
      JPanelCloseMoney.this.printCashButton.setMaximumSize(new Dimension(90, 30));
      JPanelCloseMoney.this.printCashButton.setMinimumSize(new Dimension(90, 30));
      JPanelCloseMoney.this.printCashButton.setPreferredSize(new Dimension(90, 30));
      JPanelCloseMoney.this.printCashButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            JPanelCloseMoney.this.onPrintCash(evt);
         }
      });
      JPanelCloseMoney.this.startSequenceButton.setBackground(LAFColors.COLOR_BUTTON);
      JPanelCloseMoney.this.startSequenceButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
      JPanelCloseMoney.this.startSequenceButton.setText(AppLocal.getIntString("Button.StartCashSequence"));
      JPanelCloseMoney.this.startSequenceButton.setMaximumSize(new Dimension(150, 30));
      JPanelCloseMoney.this.startSequenceButton.setMinimumSize(new Dimension(150, 30));
      JPanelCloseMoney.this.startSequenceButton.setPreferredSize(new Dimension(150, 30));
      JPanelCloseMoney.this.startSequenceButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            JPanelCloseMoney.this.onStartCash(evt);
         }
      });
      GroupLayout mainPanelLayout = new GroupLayout(JPanelCloseMoney.this.mainPanel);
      JPanelCloseMoney.this.mainPanel.setLayout(mainPanelLayout);
      // The leading zero-to-max gap pushes the three action buttons to the right edge. The start
      // button keeps its slot even when hidden in automatic mode.
      mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, mainPanelLayout.createSequentialGroup().addContainerGap().addGroup(mainPanelLayout.createParallelGroup(Alignment.TRAILING).addComponent(JPanelCloseMoney.this.datesPanel, Alignment.LEADING, -1, -1, 32767).addGroup(mainPanelLayout.createSequentialGroup().addGap(0, 0, 32767).addComponent(JPanelCloseMoney.this.startSequenceButton, -2, 150, -2).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(JPanelCloseMoney.this.printCashButton, -2, 100, -2).addPreferredGap(ComponentPlacement.UNRELATED).addComponent(JPanelCloseMoney.this.closeCashButton, -2, 100, -2)).addComponent(JPanelCloseMoney.this.salesPanel, Alignment.LEADING, -1, -1, 32767).addComponent(JPanelCloseMoney.this.paymentsPanel, Alignment.LEADING, -1, -1, 32767)).addContainerGap()));
      mainPanelLayout.setVerticalGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(mainPanelLayout.createSequentialGroup().addContainerGap().addComponent(JPanelCloseMoney.this.datesPanel, -2, -1, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(JPanelCloseMoney.this.paymentsPanel, -2, -1, -2).addPreferredGap(ComponentPlacement.RELATED).addComponent(JPanelCloseMoney.this.salesPanel, -2, -1, -2).addGap(1, 1, 1).addGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING, false).addComponent(JPanelCloseMoney.this.startSequenceButton, -1, 40, 32767).addComponent(JPanelCloseMoney.this.printCashButton, -1, 40, 32767).addComponent(JPanelCloseMoney.this.closeCashButton, -1, 40, 32767)).addContainerGap(33, 32767)));
      this.add(JPanelCloseMoney.this.mainPanel, "Center");
   }

   /**
    * Closes the sequence on screen only after both counted cash and counted card amounts were
    * declared. Otherwise it shows the input message and changes nothing.
    */
   private void onCloseCash(ActionEvent evt) {
      if (this.appView.getActiveCashActual() != null && this.appView.getActiveCardActual() != null) {
         // A renewal warning is shown first, before the user is asked to confirm.
         ZatcaBillingStatusClient.showRenewalWarning(this, true);
         // optionType 0 is YES_NO_OPTION and messageType 3 is QUESTION_MESSAGE. A result of 0 is
         // YES_OPTION, so any other answer, including closing the dialog, leaves the cash open.
         if (JOptionPane.showConfirmDialog(this, AppLocal.getIntString("message.wannaclosecash"), AppLocal.getIntString("message.title"), 0, 3) == 0) {
            // One timestamp serves as both the stored end date and the start of a new sequence in
            // automatic mode, so the two never differ.
            Date dateEnd = new Date();

            try {
               if (false) {
                  throw (BasicException) null;
               }
               // The row is updated only while the report is still open, which keeps a closed
               // sequence's end date and amounts unchanged. The row is matched by station host and
               // sequence ID, and the declared values come from the app view rather than from the
               // report.
               if (this.payments.getDateEnd() == null) {
                  (new StaticSentence(this.appView.getSession(), "UPDATE CLOSEDCASH SET DATEEND = ?, ACTUALCASH = ?, ACTUALCARD = ?, NOTES = ? WHERE HOST LIKE ? AND MONEY LIKE ?", new SerializerWriteBasic(new Datas[]{Datas.TIMESTAMP, Datas.DOUBLE, Datas.DOUBLE, Datas.STRING, Datas.STRING, Datas.STRING}))).exec(new Object[]{dateEnd, this.appView.getActiveCashActual(), this.appView.getActiveCardActual(), this.appView.getActiveCashNotes(), this.payments.getHost(), this.payments.getId()});
               }
            } catch (BasicException ex) {
               (new MessageInf(-67108864, AppLocal.getIntString("message.cannotclosecash"), ex)).show(this);
               // Returns on a failed update, so nothing is printed and no new sequence is opened
               // for a cash that was not marked closed.
               return;
            }

            try {
               // Read before any change, so the mail name and subject carry the number of the
               // sequence that was closed, not the new one.
               int seq = this.payments.getSequence();
               // The app view is touched only when the closed report is the active cash. Closing a
               // past sequence from the combos only updates its table row and prints it.
               if (this.payments.getId().equals(this.appView.getActiveCashIndex())) {
                  this.payments.setDateEnd(dateEnd);
                  this.payments.setActualCash(this.appView.getActiveCashActual());
                  this.payments.setActualCard(this.appView.getActiveCardActual());
                  this.payments.setNotes(this.appView.getActiveCashNotes());
                  // In manual mode the active cash stays the same but gets the end date, so
                  // updateStartButton enables the start button after the refresh. In automatic
                  // mode startNewCash opens the next sequence at once.
                  if (this.isManualSequenceStart()) {
                     this.appView.setActiveCash(this.appView.getActiveCashIndex(), this.appView.getActiveCashSequence(), this.appView.getActiveCashDateStart(), dateEnd, this.appView.getActiveCashActual(), this.appView.getActiveCardActual(), this.appView.getActiveCashNotes(), this.appView.getActiveCashPrintCount());
                  } else {
                     this.startNewCash(dateEnd);
                  }
               }

               this.printTicket("Printer.CloseCash");
               if (this.appView.isOnline() && this.mailSender.isEnabled()) {
                  this.printMailTicket("Printer.CloseCashMail");
                  // Example: sequence 7 on host "Front Desk" gives a name starting with
                  // "CC_7_Front_Desk_", followed by the time in yyyy-MM-dd_HH:mm:ss form and
                  // ".txt". Only spaces are replaced, so the colons of the time remain.
                  String fileName = "CC_" + seq + "_" + this.appView.getProperties().getHost() + "_" + (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(new Date()) + ".txt";
                  String subject = "Sequence " + seq + " - Close Cash Report from " + this.appView.getProperties().getHost();
                  fileName = fileName.replace(" ", "_");
                  this.mailSender.SendMailwithAttachment(this.mailSender.getEmailTo(), subject, "Dear Customer,\r\n\r\nWe are happy to offer you the facility of receiving reports on email. Now, you can access your reports from anywhere in the world. This is something you cannot do with your printed reports.\r\n\r\nYou can view the attached file in the browser itself or download the file to open it using any text editor.\r\n\r\nThank you,\r\nAcme Online Services\r\nwww.acme-pos.example", this.mailTicketParser.getFormattedFile(), fileName);
               }

               JOptionPane.showMessageDialog(this, AppLocal.getIntString("message.closecashok"), AppLocal.getIntString("message.title"), 1);
            } catch (BasicException ex) {
               (new MessageInf(-67108864, AppLocal.getIntString("message.cannotclosecash"), ex)).show(this);
            }

            try {
               if (false) {
                  throw (BasicException) null;
               }
               // The refresh runs whether or not printing succeeded. Listeners are muted as in
               // activate, so the view returns to the active cash, which in automatic mode is the
               // new sequence.
               this.listenersActive = false;
               this.loadSequences(this.appView.getProperties().getHost());
               this.refreshReport();
               this.listenersActive = true;
            } catch (BasicException ex) {
               (new MessageInf(-67108864, AppLocal.getIntString("label.noticketstoclose"), ex)).show(this);
            }
         }

      } else {
         (new MessageInf(-67108864, AppLocal.getIntString("message.inputactualcash"))).show(this);
      }
   }

   /**
    * Starts the next sequence when the active one has been closed. If the active cash is still
    * open, it only re-evaluates the button state, so a stale enabled button cannot open a second
    * sequence.
    */
   private void onStartCash(ActionEvent evt) {
      try {
         if (this.appView.getActiveCashDateEnd() == null) {
            this.updateStartButton();
            return;
         }

         // The new sequence starts now, unlike in onCloseCash, where it starts at the close
         // timestamp.
         this.startNewCash(new Date());
         this.listenersActive = false;
         this.loadSequences(this.appView.getProperties().getHost());
         this.refreshReport();
         this.listenersActive = true;
         JOptionPane.showMessageDialog(this, AppLocal.getIntString("message.startcashok"), AppLocal.getIntString("message.title"), 1);
      } catch (BasicException ex) {
         (new MessageInf(-67108864, AppLocal.getIntString("message.cannotstartcash"), ex)).show(this);
      }

   }

   /**
    * Prints a partial report of the sequence on screen. A failure in the print count update only
    * shows a message, and the ticket is still printed afterwards.
    */
   private void onPrintCash(ActionEvent evt) {
      try {
         if (false) {
            throw (BasicException) null;
         }
         // The print count goes up and is persisted only while the report is open. Reprinting a
         // closed report leaves its count unchanged. The declared amounts are this station's, so
         // they are saved together with the count only for the active cash.
         if (this.payments.getDateEnd() == null) {
            this.payments.setPrintCount(this.payments.getPrintCount() + 1);
            if (this.payments.getId().equals(this.appView.getActiveCashIndex())) {
               (new StaticSentence(this.appView.getSession(), "UPDATE CLOSEDCASH SET PRINTCOUNT=?, ACTUALCASH = ?, ACTUALCARD = ?, NOTES = ? WHERE HOST LIKE ? AND MONEY LIKE ?", new SerializerWriteBasic(new Datas[]{Datas.INT, Datas.DOUBLE, Datas.DOUBLE, Datas.STRING, Datas.STRING, Datas.STRING}))).exec(new Object[]{this.payments.getPrintCount(), this.appView.getActiveCashActual(), this.appView.getActiveCardActual(), this.appView.getActiveCashNotes(), this.payments.getHost(), this.payments.getId()});
            } else {
               (new StaticSentence(this.appView.getSession(), "UPDATE CLOSEDCASH SET PRINTCOUNT = ? WHERE HOST LIKE ? AND MONEY LIKE ?", new SerializerWriteBasic(new Datas[]{Datas.INT, Datas.STRING, Datas.STRING}))).exec(new Object[]{this.payments.getPrintCount(), this.payments.getHost(), this.payments.getId()});
            }
         }
      } catch (BasicException ex) {
         (new MessageInf(-67108864, AppLocal.getIntString("message.cannotprintcash"), ex)).show(this);
      }

      // Keeps the app view's print count in step with the active cash, so later partial prints and
      // the mail name use the new count.
      if (this.payments.getId().equals(this.appView.getActiveCashIndex())) {
         this.appView.setActiveCashPrintCount(this.payments.getPrintCount());
      }
      this.printTicket("Printer.PartialCash");
      if (this.appView.isOnline() && this.mailSender.isEnabled()) {
         this.printMailTicket("Printer.CloseCashMail");
         // The name and subject use the active cash's sequence and print count from the app view,
         // not the values of the report on screen. For sequence 7, count 3 and host "Till 2", the
         // name starts with "PC_7#3_Till_2_".
         String fileName = "PC_" + this.appView.getActiveCashSequence() + "#" + this.appView.getActiveCashPrintCount() + "_" + this.appView.getProperties().getHost() + "_" + (new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss")).format(new Date()) + ".txt";
         String subject = "Sequence " + this.appView.getActiveCashSequence() + " #" + this.appView.getActiveCashPrintCount() + " - Partial Cash Report from " + this.appView.getProperties().getHost();
         fileName = fileName.replace(" ", "_");
         this.mailSender.SendMailwithAttachment(this.mailSender.getEmailTo(), subject, "Dear Customer,\r\n\r\nWe are happy to offer you the facility of receiving reports on email. Now, you can access your reports from anywhere in the world. This is something you cannot do with your printed reports.\r\n\r\nYou can view the attached file in the browser itself or download the file to open it using any text editor.\r\n\r\nThank you,\r\nAcme Online Services\r\nwww.acme-pos.example", this.mailTicketParser.getFormattedFile(), fileName);
      }

   }

   /**
    * Opens the declare dialog and reads the counted cash, card and note from it after setVisible
    * returns. Nothing changes unless the dialog reports OK.
    */
   private void onDeclare(ActionEvent evt) {
      JDeclare dcMoney = JDeclare.getDeclare(this, this.appView, this.dataLogic, this.ticketParser);
      dcMoney.setVisible(true);
      if (dcMoney.isOK()) {
         // The values go to the app view, where onCloseCash and onPrintCash read them for the
         // database update, and to the report, where the ticket templates see them through
         // "payments".
         this.appView.setActiveCashActual(dcMoney.getActualCash());
         this.appView.setActiveCardActual(dcMoney.getActualCard());
         this.appView.setActiveCashNotes(dcMoney.getNote());
         this.payments.setActualCash(dcMoney.getActualCash());
         this.payments.setActualCard(dcMoney.getActualCard());
         this.payments.setNotes(dcMoney.getNote());
      }

   }

   /**
    * Goes through each known station and, for each, looks at its sequences in the order returned
    * by getCashSequence. The first one with an end date is stored under key 0, so SeqId holds at
    * most one entry and later stations overwrite it. The model for that entry is then loaded and
    * added to payModDetailsList once per station.
    */
   private void collectClosedSequences() {
      try {
         if (false) {
            throw (BasicException) null;
         }
         Map<Integer, String> SeqId = new HashMap();
         List<PaymentsModel> payModDetailsList = new ArrayList();

         for (int h = 0; h < this.hosts.list().size(); h++) {
            List<PaymentsModel.CloseCashInfo> CCInfo = PaymentsModel.getCashSequence(this.appView, (String)this.hosts.list().get(h));
            int count = 0;

            for (int p = 0; p < CCInfo.size(); p++) {
               if (CCInfo.get(p).getEndDate() != null) {
                  SeqId.put(count, CCInfo.get(p).getID());
                  count++;
                  break;
               }
            }

            for (int p = 0; p < SeqId.size(); p++) {
               payModDetailsList.add(PaymentsModel.loadInstance(this.appView, SeqId.get(Integer.valueOf(p))));
            }

            for (int p = 0; p < SeqId.size(); p++) {
            }
         }
      } catch (BasicException ex) {
      }

   }

   /**
    * Renders the payment-type column by looking up the localized text "transpayment." plus the
    * stored type code. For example, a value "cash" is shown as the text of transpayment.cash.
    */
   private class PaymentTypeFormat extends Formats {
      private PaymentTypeFormat() {
      }

      @Override
      protected String formatValueInt(Object value) {
         // The value is cast to String, so a non-String cell value throws ClassCastException.
         return AppLocal.getIntString("transpayment." + (String)value);
      }

      @Override
      protected Object parseValueInt(String value) {
         // Parsing returns the text unchanged, so no reverse lookup from localized text to type
         // code takes place.
         return value;
      }

      @Override
      public int getAlignment() {
         return 2;
      }
   }
}
