/*
 * Swing panel for closing the active cash sequence without showing the expected totals, and for
 * browsing earlier sequences by station, sequence number or start date. The m_PaymentsToClose
 * field is the sequence being shown. The loadData overloads fill it, and the declare, close and
 * print handlers read it or change it. m_sentcash holds the sequences of the chosen station in the
 * same order as the items of the sequence and date combos. The comboEvent flag and the removal of
 * listeners keep those combos from reloading data while they are filled in code. init must run
 * before activate, because activate reads the AppView and the host list that init stores.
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
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.util.MessageEmail;
import com.peltalia.pos.util.ZatcaBillingStatusClient;

import java.awt.BorderLayout;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Acts as its own bean and its own view: getBean and getComponent both return this panel instance.
 */
public class JPanelCloseMoneyBlind extends JPanel implements BeanFactoryApp, JPanelView{
    
    private AppView m_App;
    private DataLogicSystem m_dlSystem;   
    /**
     * Sequence currently on screen; each loadData call replaces it, and the close, print and
     * declare handlers work on whichever instance is held at the time.
     */
    private PaymentsModel m_PaymentsToClose = null;   
    private TicketParser m_TTP;
    /**
     * Built like m_TTP but with the last flag true; only printEmail renders into it, and its
     * getFormattedFile output becomes the mail attachment.
     */
    private TicketParser m_TTPEmail;
    private MessageEmail m_messageEmail;
    /**
     * The item at index i in m_cbSequence and m_cbStartDate describes m_sentcash.get(i), because
     * loadCCCombos adds both items in one pass over this list.
     */
    private List<PaymentsModel.CloseCashInfo> m_sentcash; 
    /**
     * The sequence and date listeners act only while this is true; the reload paths clear it first
     * and set it again when they finish.
     */
    private boolean comboEvent=false;  
    private SentenceList hosts;
    /**
     * Kept as fixed instances so loadCCCombos can detach and reattach the very same listener
     * objects.
     */
    private final ChangeCashSequence cc = new ChangeCashSequence();
    private final ChangeCashSequenceDate ccd = new ChangeCashSequenceDate();
    private Double m_actualCash;
    private Double m_actualCard;
    private String m_Note;
    /**
     * Ticket.Buttons resource text with its XML comments removed, or an empty string when the
     * resource is missing; searched by getTicketButtonsValue.
     */
    private String ticketbuttons;
    private JLabel jLabel11;
    private JLabel jLabel13;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel4;
    private JComboBox m_cbHost;
    private JComboBox m_cbSequence;
    private JComboBox m_cbStartDate;
    private JButton m_jCloseCash;
    private JButton m_jDeclare;
    private JTextField m_jMaxDate;
    private JButton m_jPrintCash;
    private JButton m_jStartCash;
           
    /** Creates new form JPanelCloseMoneyBlind */
    public JPanelCloseMoneyBlind() {
        // Only builds the widgets; nothing is loaded until init supplies the AppView.
        initComponents();
    }
    
    /**
     * Gets the data bean, builds the print and mail parsers, loads the button config and fills the
     * station combo, preferring this machine's own host and otherwise taking the first entry.
     */
    @Override
    public void init(AppView app) {
        
        m_App = app;
        m_dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        m_TTP = new TicketParser(m_App.getDeviceTicket(), m_dlSystem, false);
        m_TTPEmail = new TicketParser(m_App.getDeviceTicket(), m_dlSystem, true);
        m_messageEmail = new MessageEmail();
        loadTicketButtonsConfig();
       
        try {
            hosts = PaymentsModel.getHosts(m_App);
            m_cbHost.setModel(new ComboBoxValModel(hosts.list()));               
            if (hosts.list().indexOf(m_App.getProperties().getHost())>-1)
            {m_cbHost.setSelectedItem(m_App.getProperties().getHost());}
            else {m_cbHost.setSelectedIndex(0);}
            // The host listener is attached only after the first selection is made, so that
            // selection does not trigger ChangeCashHost.
            ChangeCashHost cchh;           
            cchh = new ChangeCashHost();
            m_cbHost.addItemListener(cchh);
        }
        catch(Exception e){System.out.println(e.getMessage());}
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
     * Runs each time the panel is shown: reloads the active sequence, then enables the history
     * combos only with closecash.ClosedCashHistory and the station combo only with
     * closecash.ClosedCashStation.
     */
    @Override
    public void activate() {
        
        loadData();
        if (m_App.getAppUserView().getUser().hasPermission("closecash.ClosedCashHistory")){
        m_cbSequence.setEnabled(true);
        m_cbStartDate.setEnabled(true); 
        }
        else {
        m_cbSequence.setEnabled(false);
        m_cbStartDate.setEnabled(false);        
        }
        if (m_App.getAppUserView().getUser().hasPermission("closecash.ClosedCashStation")){
        m_cbHost.setEnabled(true);}
        else{m_cbHost.setEnabled(false);}
    }
    
    @Override
    public boolean deactivate() {
        return true;
    }
    
    /**
     * Detaches both listeners before clearing and refilling, because adding the first item to an
     * empty JComboBox selects it and would otherwise make them load data for each rebuild. If
     * getCashSequence throws, the listeners stay detached until a later call completes.
     */
    private void loadCCCombos(String host) {
        try{
            m_cbSequence.removeItemListener(cc);
            m_cbStartDate.removeItemListener(ccd);
            m_cbSequence.removeAllItems();        
            m_cbStartDate.removeAllItems(); 
              
            m_sentcash = PaymentsModel.getCashSequence(m_App, host);
            Map sequencemap = new HashMap();
            Map datemap = new HashMap();
            // Both maps are keyed by sequence ID and only return the values just stored, so each
            // combo gets the sequence number or the formatted start timestamp of the same list
            // entry.
            for(PaymentsModel.CloseCashInfo l : m_sentcash) {
                sequencemap.put(l.getID(), String.valueOf(l.getSequence()));
                datemap.put(l.getID(), Formats.TIMESTAMP.formatValue(l.getStartDate()));
                Object seq = sequencemap.get(l.getID());
                Object sta = datemap.get(l.getID());
                m_cbSequence.addItem(seq);
                m_cbStartDate.addItem(sta);
            }
          
            m_cbSequence.addItemListener(cc);
            m_cbStartDate.addItemListener(ccd); 
         }
        catch(Exception e){System.out.println(e.getMessage());}     
    }
    
    /**
     * When a station is chosen, reloads its sequence lists and shows the first sequence in its
     * list. If that station has no sequences, the previously shown m_PaymentsToClose stays on
     * screen.
     */
    public class ChangeCashHost implements java.awt.event.ItemListener {
        
        @Override
        public void itemStateChanged(ItemEvent e)  {      
            try {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                comboEvent = false;
                loadCCCombos((String) m_cbHost.getSelectedItem());                      
                if (m_sentcash.size() > 0) {
                PaymentsModel.CloseCashInfo l = m_sentcash.get(0);
                loadData(l);
                }
                comboEvent = true;                    
                } 
            }                  
            catch(Exception ex){System.out.println(ex.getMessage());}
        }
    }
    
    /**
     * Selecting a sequence number loads that list entry and moves the date combo to the same
     * index. Example: sequence goes to index 2 while the date is at 0, so m_sentcash.get(2) is
     * loaded and the date is set to 2; the date listener then sees 2 == 2 and does nothing, which
     * ends the echo.
     */
    public class ChangeCashSequence implements java.awt.event.ItemListener {
        
        @Override
        public void itemStateChanged(ItemEvent e)  {      
            try {
                if (e.getStateChange() == ItemEvent.SELECTED && comboEvent == true) {                    
                if(m_cbSequence.getSelectedIndex() != m_cbStartDate.getSelectedIndex()) {               
                PaymentsModel.CloseCashInfo l = m_sentcash.get(m_cbSequence.getSelectedIndex());
                loadData(l);
                m_cbStartDate.setSelectedIndex(m_cbSequence.getSelectedIndex());
                } 
                }    
            }           
            catch(Exception ex){System.out.println(ex.getMessage());}
        }
    }
    
    /**
     * Mirror of ChangeCashSequence: a chosen start date loads the entry at its index and moves the
     * sequence combo to match, and the equal-index check stops the echo back.
     */
    public class ChangeCashSequenceDate implements java.awt.event.ItemListener {
        
        @Override
        public void itemStateChanged(ItemEvent e)  {     
            try{
                if (e.getStateChange() == ItemEvent.SELECTED && comboEvent == true) { 
               
                if (m_cbSequence.getSelectedIndex() != m_cbStartDate.getSelectedIndex()) {                     
                PaymentsModel.CloseCashInfo l = m_sentcash.get(m_cbStartDate.getSelectedIndex());
                loadData(l);
                m_cbSequence.setSelectedIndex(m_cbStartDate.getSelectedIndex()); 
                } 
                } 
            }   
            catch(Exception ex){System.out.println(ex.getMessage());}
        }
    }
    
    /**
     * Disables the close, declare and start buttons; setData and updateStartCashButtonState enable
     * them again only when their conditions hold.
     */
    private void resetData() {
        m_jCloseCash.setEnabled(false);
        m_jDeclare.setEnabled(false);
        m_jStartCash.setEnabled(false);
    }
    
    /**
     * Shows the end date, then enables close and declare only when the sequence has non-zero
     * payments or sales; with both at 0 the buttons stay disabled.
     */
    private void setData() {
        m_jMaxDate.setText(m_PaymentsToClose.printDateEnd());
              
        if (m_PaymentsToClose.getPayments() != 0 || m_PaymentsToClose.getSales() != 0){
        m_jCloseCash.setEnabled(true);    
        m_jDeclare.setEnabled(true);    
        } 
       
        updateStartCashButtonState();
    }
    
    /**
     * Shows the app's active sequence, taking its ID and end date from AppView rather than from
     * the loaded row, and disables closing when that end date is set. If setting the station combo
     * here changes its selection, ChangeCashHost runs and reloads the combos and m_PaymentsToClose
     * for that station's first listed sequence.
     */
    private void loadData() {        
        comboEvent = false;
        resetData();
        m_PaymentsToClose = PaymentsModel.loadInstance(m_App, m_App.getActiveCashIndex());
        m_PaymentsToClose.setId(m_App.getActiveCashIndex());
        m_PaymentsToClose.setDateEnd(m_App.getActiveCashDateEnd());        
        // LOAD MAIN DATA 
        setData();
    
        if (m_PaymentsToClose.getDateEnd() != null) {
        m_jCloseCash.setEnabled(false);   
        m_jDeclare.setEnabled(false);            
        }
        
        if (hosts != null) {
        if (hosts.list().indexOf(m_App.getProperties().getHost())>-1){
                m_cbHost.setSelectedItem(m_App.getProperties().getHost());}
                else {m_cbHost.setSelectedIndex(0);}
        }
        loadCCCombos(m_App.getProperties().getHost());
        comboEvent = true;;
    }
    
    /**
     * Shows a sequence picked from a combo, copying host, number, dates, declared figures, notes
     * and print count from the list entry onto the freshly loaded model.
     */
    private void loadData(PaymentsModel.CloseCashInfo l) {
     
        resetData();
        
        m_PaymentsToClose = PaymentsModel.loadInstance(m_App, l.getID());
        m_PaymentsToClose.setHost(l.getHost());
        m_PaymentsToClose.setId(l.getID());
        m_PaymentsToClose.setSequence(l.getSequence());
        m_PaymentsToClose.setDateStart(l.getStartDate());
        m_PaymentsToClose.setDateEnd(l.getEndDate());
        m_PaymentsToClose.setActualCash(l.getActualCash());
        m_PaymentsToClose.setActualCard(l.getActualCard());
        m_PaymentsToClose.setNotes(l.printNotes());
        m_PaymentsToClose.setPrintCount(l.getPrintCount());
        
        // LOAD MAIN DATA 
        setData();      
    
        if (m_PaymentsToClose.getDateEnd() != null) {
        m_jCloseCash.setEnabled(false);   
        m_jDeclare.setEnabled(false);            
        }
        updateStartCashButtonState();
    }
    
    /**
     * Strips comments so that a commented-out element is never found by the value regex; (?s) lets
     * a comment span lines, and the lazy match keeps text between two comments.
     */
    private void loadTicketButtonsConfig() {
        ticketbuttons = m_dlSystem.getResourceAsXML("Ticket.Buttons");
        ticketbuttons = ticketbuttons == null ? "" : ticketbuttons.replaceAll("(?s)<!--.*?-->", "");
    }
    
    /**
     * True only when the value is "manual" after trimming, in any letter case; a missing element
     * gives null and so false.
     */
    private boolean isManualCashSequenceStart() {
        String sStart = getTicketButtonsValue("cashsequence-start");
        return "manual".equalsIgnoreCase(sStart == null ? null : sStart.trim());
    }
    
    /**
     * Returns the quoted value attribute of the first element whose tag starts with this name, or
     * null. Example: <cashsequence-start value="manual"/> yields "manual". Pattern.quote makes the
     * name literal, and only double-quoted values match.
     */
    private String getTicketButtonsValue(String name) {
        if (ticketbuttons == null || name == null) {
            return null;
        }
        Pattern p = Pattern.compile("<\\s*" + Pattern.quote(name) + "\\b[^>]*\\bvalue\\s*=\\s*\"([^\"]*)\"");
        Matcher m = p.matcher(ticketbuttons);
        return m.find() ? m.group(1) : null;
    }
    
    /**
     * The start button shows only in manual mode and is enabled only when the app's active
     * sequence, not the one on screen, already has an end date.
     */
    private void updateStartCashButtonState() {
        boolean manualStart = isManualCashSequenceStart();
        m_jStartCash.setVisible(manualStart);
        m_jStartCash.setEnabled(manualStart && m_App.getActiveCashDateEnd() != null);
    }
    
    /**
     * The new sequence number is the host's current maximum plus one; for example, a maximum of 41
     * gives 42. It gets a random UUID, starts at dDate, has no end date and a print count of 0.
     */
    private void startNewCashSequence(Date dDate) throws BasicException {
        int iMaxSeq = m_dlSystem.getSequenceCash(m_App.getProperties().getHost());
        // AppView must be updated first, because the insert and the order-number row read their
        // values back from it.
        m_App.setActiveCash(UUID.randomUUID().toString(), iMaxSeq + 1, dDate, null, null, null, null, 0);
        m_dlSystem.execInsertCash(new Object[] {m_App.getActiveCashIndex(), m_App.getProperties().getHost(), m_App.getActiveCashSequence(), m_App.getActiveCashDateStart(), m_App.getActiveCashDateEnd()});
        m_dlSystem.execInsertOrderNumber(new Object[] {1, m_App.getActiveCashIndex()});
        // The token is fetched only after the insert, once the new sequence row exists.
        m_App.setActiveCashToken(m_dlSystem.getSequenceToken(m_App.getActiveCashIndex()));
        m_App.setActiveCashOrderNumber(1);
    }
    
    /**
     * Evaluates the named template with Velocity, binding the shown model as "payments", and sends
     * the result to the ticket printer. A missing resource or a script or printer error only shows
     * a message.
     */
    private void printPayments(String report) {
        String sreport = m_dlSystem.getResourceAsXML(report);
        if (sreport == null) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("payments", m_PaymentsToClose);
                m_TTP.printTicket(script.eval(sreport).toString());
            } catch (ScriptException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            }
        }
    }
    
    /**
     * Same as printPayments but renders into m_TTPEmail, whose formatted output is later sent as
     * the mail attachment.
     */
    private void printEmail(String report) {
        String sreport = m_dlSystem.getResourceAsXML(report);
        if (sreport == null) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("payments", m_PaymentsToClose);
                m_TTPEmail.printTicket(script.eval(sreport).toString());
            } catch (ScriptException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            }
        }
    }

    /**
     * Turns a payment code into localized text by looking up "transpayment." plus the code, so
     * "cash" uses the key transpayment.cash; parsing returns the text unchanged.
     */
    private class PaymentTypeFormat extends Formats {       
        
        @Override
        protected String formatValueInt(Object value) {
            return AppLocal.getIntString("transpayment." + (String) value);
        }
        
        @Override
        protected Object parseValueInt(String value) {
            return value;
        }
        
        @Override
        public int getAlignment() {
            return SwingConstants.LEFT;
        }        
    }
    /**
     * Builds the form: jPanel4 holds the station, sequence, start and end date rows and the
     * declare button, and jPanel1 places jPanel4 above a right-aligned row of start, print and
     * close buttons.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jPanel4 = new JPanel();
        jLabel11 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        m_jMaxDate = new JTextField();
        m_cbSequence = new JComboBox<>();
        m_cbStartDate = new JComboBox<>();
        m_cbHost = new JComboBox<>();
        jLabel13 = new JLabel();
        m_jDeclare = new JButton();
        m_jCloseCash = new JButton();
        m_jPrintCash = new JButton();
        m_jStartCash = new JButton();

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new BorderLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL);
        jPanel1.setPreferredSize(new Dimension(677, 10));

        jPanel4.setBackground(LAFColors.COLOR_PANEL);
        jPanel4.setBorder(BorderFactory.createTitledBorder(null, AppLocal.getIntString("label.datestitle"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 11), LAFColors.COLOR_LABEL));

        jLabel11.setForeground(LAFColors.COLOR_LABEL);
        jLabel11.setText(AppLocal.getIntString("label.sequence"));

        jLabel2.setForeground(LAFColors.COLOR_LABEL);
        jLabel2.setText(AppLocal.getIntString("Label.StartDate"));

        jLabel3.setForeground(LAFColors.COLOR_LABEL);
        jLabel3.setText(AppLocal.getIntString("Label.EndDate"));

        // Read-only, because setData writes the end date of the shown sequence here.
        m_jMaxDate.setEditable(false);
        m_jMaxDate.setHorizontalAlignment(SwingConstants.LEFT);

        jLabel13.setForeground(LAFColors.COLOR_LABEL);
        jLabel13.setText(AppLocal.getIntString("label.station"));

        m_jDeclare.setBackground(LAFColors.COLOR_BUTTON);
        m_jDeclare.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jDeclare.setText(AppLocal.getIntString("Button.Declare"));
        m_jDeclare.setMaximumSize(new Dimension(61, 35));
        m_jDeclare.setMinimumSize(new Dimension(61, 35));
        m_jDeclare.setPreferredSize(new Dimension(61, 35));
        m_jDeclare.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                m_jDeclareActionPerformed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel3, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel11, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel13, GroupLayout.DEFAULT_SIZE, 129, Short.MAX_VALUE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(m_jDeclare, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                    .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(m_cbStartDate, 0, 175, Short.MAX_VALUE)
                        .addComponent(m_cbSequence, 0, 175, Short.MAX_VALUE)
                        .addComponent(m_cbHost, 0, 175, Short.MAX_VALUE)
                        .addComponent(m_jMaxDate, GroupLayout.DEFAULT_SIZE, 175, Short.MAX_VALUE)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(m_cbHost, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel13))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(m_cbSequence, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel11))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(m_cbStartDate, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(m_jMaxDate, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(m_jDeclare, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(94, Short.MAX_VALUE))
        );

        m_jCloseCash.setBackground(LAFColors.COLOR_BUTTON);
        m_jCloseCash.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jCloseCash.setText(AppLocal.getIntString("Button.CloseCash"));
        m_jCloseCash.setMaximumSize(new Dimension(83, 30));
        m_jCloseCash.setMinimumSize(new Dimension(83, 30));
        m_jCloseCash.setPreferredSize(new Dimension(83, 30));
        m_jCloseCash.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                m_jCloseCashActionPerformed(evt);
            }
        });

        m_jPrintCash.setBackground(LAFColors.COLOR_BUTTON);
        m_jPrintCash.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jPrintCash.setText(AppLocal.getIntString("Button.PrintCash"));
        m_jPrintCash.setMaximumSize(new Dimension(90, 30));
        m_jPrintCash.setMinimumSize(new Dimension(90, 30));
        m_jPrintCash.setPreferredSize(new Dimension(90, 30));
        m_jPrintCash.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                m_jPrintCashActionPerformed(evt);
            }
        });

        m_jStartCash.setBackground(LAFColors.COLOR_BUTTON);
        m_jStartCash.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jStartCash.setText(AppLocal.getIntString("Button.StartCashSequence"));
        m_jStartCash.setMaximumSize(new Dimension(150, 30));
        m_jStartCash.setMinimumSize(new Dimension(150, 30));
        m_jStartCash.setPreferredSize(new Dimension(150, 30));
        m_jStartCash.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                m_jStartCashActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(0, 289, Short.MAX_VALUE)
                        .addComponent(m_jStartCash, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(m_jPrintCash, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(m_jCloseCash, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
               .addContainerGap()
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(m_jCloseCash, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addComponent(m_jPrintCash, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addComponent(m_jStartCash, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(75, Short.MAX_VALUE))
        );

        add(jPanel1, BorderLayout.CENTER);
    }

    /**
     * Closing requires declared cash and card figures, which the declare handler stores in
     * AppView; without them it only shows a prompt. After a warning and a user confirmation it
     * closes, prints, optionally mails, and then reloads the form.
     */
    private void m_jCloseCashActionPerformed(ActionEvent evt) {

        // Precondicion satisfecha
        if (m_App.getActiveCashActual() == null || m_App.getActiveCardActual() == null ) {
            new MessageInf(-67108864, AppLocal.getIntString("message.inputactualcash")).show(this);        
        } else {
         ZatcaBillingStatusClient.showRenewalWarning(this, true);
            try {
                if (PaymentsModel.confirmCashClose(this, m_App))
                {
                    Date closeingdate = new Date();
                    try {                        
                        // Fase I - cerrar caja
                        if (m_PaymentsToClose.getDateEnd() == null) {
                            // Runs only for an open sequence. The DATEEND IS NULL condition means
                            // a sequence already closed elsewhere updates 0 rows.
                            int updatecash = new StaticSentence(m_App.getSession(), 
                                    "UPDATE CLOSEDCASH SET DATEEND = ?, ACTUALCASH = ?, ACTUALCARD = ?, NOTES = ? WHERE HOST = ? AND MONEY = ? AND DATEEND IS NULL",
                                    new SerializerWriteBasic(Datas.TIMESTAMP, Datas.DOUBLE, Datas.DOUBLE, Datas.STRING, Datas.STRING, Datas.STRING)).exec(closeingdate, m_App.getActiveCashActual(), m_App.getActiveCardActual(), m_App.getActiveCashNotes(), m_PaymentsToClose.getHost(), m_PaymentsToClose.getId());                        
                            
                            // Any count other than exactly 1 stops before printing and before any
                            // change to the app state.
                            if (updatecash != 1) {
                                JOptionPane.showMessageDialog(this, AppLocal.getIntString("message.cashsequenceclosed"), AppLocal.getIntString("message.title"), JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                        }

                        // Fase II - imprimir el ticket
                    } catch (BasicException e) {
                        new MessageInf(-67108864, AppLocal.getIntString("message.cannotclosecash"), e).show(this);
                        return;
                    }

                    try {              
                         // Read before the app state changes, because the mail subject needs the
                         // number of the sequence that was closed.
                         int close_cc_sequence = m_PaymentsToClose.getSequence();
                        
                            // Only closing the app's own active sequence changes AppView: the
                            // displayed model gets the closing figures, and then manual mode keeps
                            // the same sequence with an end date, which lets the start button
                            // enable, while the default mode opens the next sequence at the
                            // closing time.
                            if (m_PaymentsToClose.getId().equals(m_App.getActiveCashIndex())){
                                m_PaymentsToClose.setDateEnd(closeingdate);
                                m_PaymentsToClose.setActualCash(m_App.getActiveCashActual());
                                m_PaymentsToClose.setActualCard(m_App.getActiveCardActual());
                                m_PaymentsToClose.setNotes(m_App.getActiveCashNotes());


                                if (isManualCashSequenceStart()) {
                                    m_App.setActiveCash(m_App.getActiveCashIndex(), m_App.getActiveCashSequence(), m_App.getActiveCashDateStart(), closeingdate, m_App.getActiveCashActual(), m_App.getActiveCardActual(), m_App.getActiveCashNotes(), m_App.getActiveCashPrintCount());
                                } else {
                                    startNewCashSequence(closeingdate);
                                }
                                
                            }


                        
                        //Print CLOSE CASH BLIND
                        
                        printPayments("Printer.CloseCashBlind");
                        

                         // Mail goes only when online and mail is enabled. Example name: sequence
                         // 42 on host "Till 1" gives CC_42_Till_1_ followed by the formatted time
                         // and .txt, with spaces turned into underscores across the whole name.
                         if (m_App.isOnline() && m_messageEmail.isEnabled()) {
                            printEmail("Printer.CloseCashMail");
                            
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
                            String SubjectFile = "CC_" + close_cc_sequence + "_" + m_App.getProperties().getHost() + "_" + dateFormat.format(new Date()) + ".txt";
                            String Subject = "Sequence " + close_cc_sequence + " - Close Cash Report from " + m_App.getProperties().getHost();
                            String FinalSubjectFile = SubjectFile.replace(" ", "_");
                            
                            m_messageEmail.SendMailwithAttachment(m_messageEmail.getEmailTo(),Subject, "Dear Customer,\r\n" +
                                "\r\n" +
                                "We are happy to offer you the facility of receiving reports on email. Now, you can access your reports from anywhere in the world. This is something you cannot do with your printed reports.\r\n" +
                                "\r\n" +
                                "You can view the attached file in the browser itself or download the file to open it using any text editor.\r\n" +
                                "\r\n" +
                                "Thank you,\r\n" +
                                "Example Retail Online Services\r\n" +
                                "www.reports.example"
                               ,m_TTPEmail.getFormattedFile(), FinalSubjectFile);
                         }
                        
                        
                        // Reached only when no BasicException was thrown while updating state or
                        // opening the new sequence.
                        JOptionPane.showMessageDialog(this, AppLocal.getIntString("message.closecashok"), AppLocal.getIntString("message.title"), JOptionPane.INFORMATION_MESSAGE); 

                    } catch (BasicException ePrint) {
                        new MessageInf(-67108864, AppLocal.getIntString("message.cannotclosecash"), ePrint).show(this);
                    }

                    // Fase III - reinicio del formulario
                    comboEvent =false;
                    // Runs even after a print-phase error, so the combos and buttons reflect the
                    // database after any close that succeeded.
                    loadCCCombos(m_App.getProperties().getHost());         
                    loadData();
                    comboEvent =true;
                }
            } catch (BasicException ec) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotclosecash"), ec).show(this);
            }            
        }
    }

    /**
     * If the app's active sequence is still open, it only refreshes the button state and returns;
     * otherwise it opens a new sequence now and reloads the view.
     */
    private void m_jStartCashActionPerformed(ActionEvent evt) {

        try {
            if (m_App.getActiveCashDateEnd() == null) {
                updateStartCashButtonState();
                return;
            }
            startNewCashSequence(new Date());
            comboEvent =false;
            loadCCCombos(m_App.getProperties().getHost());
            loadData();
            comboEvent =true;
            JOptionPane.showMessageDialog(this, AppLocal.getIntString("message.startcashok"), AppLocal.getIntString("message.title"), JOptionPane.INFORMATION_MESSAGE);
        } catch (BasicException e) {
            new MessageInf(-67108864, AppLocal.getIntString("message.cannotstartcash"), e).show(this);
        }
    }
    
    /**
     * Partial report. For an open sequence the print count goes up by one and is stored before
     * printing, together with the currently declared figures when it is this station's active
     * sequence, so the printout and mail show the new count. A closed sequence is printed with its
     * count unchanged.
     */
    private void m_jPrintCashActionPerformed(ActionEvent evt) {
        
        // The count is raised and stored only for an open sequence. The active one also saves the
        // declared figures, so the database matches what gets printed.
        try {
            if(m_PaymentsToClose.getDateEnd() == null) {
               
                m_PaymentsToClose.setPrintCount(m_PaymentsToClose.getPrintCount() + 1);
                if (m_PaymentsToClose.getId().equals(m_App.getActiveCashIndex())) {
                    new StaticSentence(m_App.getSession(), "UPDATE CLOSEDCASH SET PRINTCOUNT=?, ACTUALCASH = ?, ACTUALCARD = ?, NOTES = ? WHERE HOST LIKE ? AND MONEY LIKE ?"
                        , new SerializerWriteBasic(Datas.INT, Datas.DOUBLE, Datas.DOUBLE, Datas.STRING, Datas.STRING, Datas.STRING)).exec(m_PaymentsToClose.getPrintCount(), m_App.getActiveCashActual(), m_App.getActiveCardActual(), m_App.getActiveCashNotes(), m_PaymentsToClose.getHost(), m_PaymentsToClose.getId());
                } else {
                    new StaticSentence(m_App.getSession(), "UPDATE CLOSEDCASH SET PRINTCOUNT = ? WHERE HOST LIKE ? AND MONEY LIKE ?"
                        , new SerializerWriteBasic(Datas.INT, Datas.STRING, Datas.STRING)).exec(m_PaymentsToClose.getPrintCount(), m_PaymentsToClose.getHost(), m_PaymentsToClose.getId());
                }
            }    
        } catch (BasicException e) {
                    // On a database error the count stays raised in memory, and printing still
                    // goes ahead.
                    new MessageInf(-67108864, AppLocal.getIntString("message.cannotprintcash"), e).show(this);        
        }
        // Copies the count into AppView so the mail name and subject below show it.
        if (m_PaymentsToClose.getId().equals(m_App.getActiveCashIndex())) {
            m_App.setActiveCashPrintCount(m_PaymentsToClose.getPrintCount());
        }
        printPayments("Printer.PartialCashBlind");

        if (m_App.isOnline() && m_messageEmail.isEnabled()) {
            printEmail("Printer.CloseCashMail");

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            // Name and subject use AppView's active sequence and print count, not the shown
            // sequence; for example, sequence 42 with count 3 gives PC_42#3_ followed by the host
            // and the time.
            String SubjectFile = "PC_" + m_App.getActiveCashSequence() + "#" + m_App.getActiveCashPrintCount() + "_" + m_App.getProperties().getHost() + "_" + dateFormat.format(new Date()) + ".txt";
            String Subject = "Sequence " + m_App.getActiveCashSequence() + " #" + m_App.getActiveCashPrintCount() + " - Partial Cash Report from " + m_App.getProperties().getHost();
            String FinalSubjectFile = SubjectFile.replace(" ", "_");

            m_messageEmail.SendMailwithAttachment(m_messageEmail.getEmailTo(),Subject, "Dear Customer,\r\n" +
                    "\r\n" +
                    "We are happy to offer you the facility of receiving reports on email. Now, you can access your reports from anywhere in the world. This is something you cannot do with your printed reports.\r\n" +
                    "\r\n" +
                    "You can view the attached file in the browser itself or download the file to open it using any text editor.\r\n" +
                    "\r\n" +
                    "Thank you,\r\n" +
                    "Example Retail Online Services\r\n" +
                    "www.reports.example"
                   ,m_TTPEmail.getFormattedFile(), FinalSubjectFile);   
        }         
    }

    /**
     * Reads the dialog after setVisible returns. Only when it reports OK are the figures copied
     * both into AppView, which the close handler checks, and into the shown model, which the print
     * templates read.
     */
    private void m_jDeclareActionPerformed(ActionEvent evt) {

        JDeclare declare = JDeclare.getDeclare(this, m_App, m_dlSystem, m_TTP);
        declare.setVisible(true);

        if (declare.isOK()) {
            m_App.setActiveCashActual(declare.getActualCash());
            m_App.setActiveCardActual(declare.getActualCard());
            m_App.setActiveCashNotes(declare.getNote());
            
            m_PaymentsToClose.setActualCash(declare.getActualCash());
            m_PaymentsToClose.setActualCard(declare.getActualCard());
            m_PaymentsToClose.setNotes(declare.getNote());
        }
    }
    
    /**
     * For each host, takes the first sequence in its list that has an end date and stores its ID
     * under key 0, since the counter restarts at 0 and the loop breaks after one hit. The model
     * for that key is then loaded. Example: hosts A and B with first closed IDs x and y give {0:x}
     * and load x, then {0:y} and load y. A BasicException is ignored.
     */
    private void loadCombinedData() {
        try {
            Map closedCashIDs = new HashMap();
            List<PaymentsModel> combinedClosedCash = new ArrayList<>();
            
            for (int ix = 0; ix < hosts.list().size(); ix++) {
                List<PaymentsModel.CloseCashInfo> combinedCashSequence = PaymentsModel.getCashSequence(m_App, (String) hosts.list().get(ix));
                int sequence = 0;
                for (int j = 0; j < combinedCashSequence.size(); j++ ) {
                    if (combinedCashSequence.get(j).getEndDate() != null)
                    {
                        closedCashIDs.put(sequence,combinedCashSequence.get(j).getID());
                    
                        sequence = sequence + 1;
                        break;
                    }
                }  
                for (int j = 0; j < closedCashIDs.size(); j++ ) {
                    combinedClosedCash.add(PaymentsModel.loadInstance(m_App, (String) closedCashIDs.get(j)));
                }
                
                for (int j = 0; j < closedCashIDs.size(); j++ ) {
                }

            }

            comboEvent = true;
        } catch (BasicException e) {
                 
        }
    }
    
}
