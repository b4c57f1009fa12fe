/*
 * Swing panel where the user enters a date range and chooses print, email or save, then runs a
 * report named by a resource. printPOSReport loads the resource XML and takes the SQL from its sql
 * CDATA block. It replaces $startDate and $endDate with JDBC timestamp escapes, reads the query
 * results into DynSql rows and wraps them in a POSReport. It then evaluates the whole XML as a
 * Velocity template that can see posreport, startDate and endDate. The result goes to the plain
 * ticket parser for printing, or to the formatting parser for an email attachment or a saved text
 * file. init must run before any report, since it sets up the data logic, both parsers and the
 * static date formats that POSReport and DynSql also read.
 */
package com.peltalia.pos.reports;

import com.peltalia.basic.BasicException;
import com.peltalia.beans.JCalendarDialog;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.data.loader.SerializerReadClass;
import com.peltalia.data.loader.SerializerWriteString;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.format.Formats;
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

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public class JPanelPOSReports extends JPanel implements BeanFactoryApp, JPanelView {
    private AppView appView;
    private DataLogicSystem dataLogic;
    private POSReportsModel reportsModel = null;
    /**
     * Used only for the print option.
     */
    private TicketParser ticketParser;
    /**
     * Built with the true flag and used for email and save. After printTicket, the output is read
     * back through getFormattedFile or getFormattedTicket.
     */
    private TicketParser formatTicketParser;
    protected JPanelPOSReportButtons m_jbtnconfig;
    /**
     * Static and shared by every panel instance and by the nested POSReport and DynSql. Each init
     * call replaces both formats.
     */
    private static DateFormat datetimeFormat;
    private static DateFormat sqlTimestampFormat;
    private MessageEmail emailSender;
    private javax.swing.JButton endDateButton;
    private javax.swing.JButton startDateButton;
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JLabel startDateLabel;
    private javax.swing.JLabel endDateLabel;
    private javax.swing.JPanel borderPanel;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JPanel buttonsPanel;
    private javax.swing.JPanel datePanel;
    private javax.swing.JRadioButton mailRadio;
    private javax.swing.JRadioButton printRadio;
    private javax.swing.JRadioButton saveRadio;
    private javax.swing.JTextField endDateField;
    private javax.swing.JTextField startDateField;

    /**
     * Creates new form JPanelPOSReports
     */
    public JPanelPOSReports() {
        initComponents();
    }
    
    @Override
    public void init(AppView appView) {
        this.appView = appView;
        // The bean is looked up by its class name string and cast.
        this.dataLogic = (DataLogicSystem) this.appView.getBean("com.peltalia.pos.forms.DataLogicSystem");
        this.ticketParser = new TicketParser(this.appView.getDeviceTicket(), this.dataLogic, false);
        this.formatTicketParser = new TicketParser(this.appView.getDeviceTicket(), this.dataLogic, true);
        // The button panel is given this panel as a reference.
        m_jbtnconfig = new JPanelPOSReportButtons("POS.Reports", this.appView, this.dataLogic, this);
        // The pattern comes from the format.datetime property. It is used to parse the date fields
        // and to format dates shown in reports.
        this.datetimeFormat = new SimpleDateFormat(this.appView.getProperties().getProperty("format.datetime"));
        // Fixed pattern for the JDBC {ts '...'} escape, independent of the user's display format.
        this.sqlTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // buttonsPanel exists only after initComponents has run in the constructor, so this add
        // relies on init following construction.
        this.buttonsPanel.add(m_jbtnconfig);
    }

    @Override
    public javax.swing.JComponent getComponent() {
        return this;
    }
    
    @Override
    public void activate() {
        // Permissions are reapplied for the current user each time the panel is shown.
        m_jbtnconfig.setPermissions(this.appView.getAppUserView().getUser());
    }

    @Override
    public boolean deactivate() {
        // Leaving the panel is always allowed.
        return true;
    }
    
    @Override
    public String getTitle() {
        return "POS Reports";
    }
    
    @Override
    public Object getBean() {
        return this;
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Generated form code: the components are created here and positioned with absolute pixel
        // coordinates inside datePanel.
        buttonGroup = new javax.swing.ButtonGroup();
        borderPanel = new javax.swing.JPanel();
        contentPanel = new javax.swing.JPanel();
        datePanel = new javax.swing.JPanel();
        startDateLabel = new javax.swing.JLabel();
        startDateField = new javax.swing.JTextField();
        endDateLabel = new javax.swing.JLabel();
        endDateField = new javax.swing.JTextField();
        startDateButton = new javax.swing.JButton();
        endDateButton = new javax.swing.JButton();
        saveRadio = new javax.swing.JRadioButton();
        printRadio = new javax.swing.JRadioButton();
        mailRadio = new javax.swing.JRadioButton();
        buttonsPanel = new javax.swing.JPanel();

        setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.LINE_AXIS));

        borderPanel.setLayout(new java.awt.BorderLayout());

        contentPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);

        datePanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        datePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(null, AppLocal.getIntString("label.bydates"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), com.peltalia.pos.config.LAFColors.COLOR_LABEL)); // NOI18N
        datePanel.setMaximumSize(new java.awt.Dimension(32767, 150));
        datePanel.setMinimumSize(new java.awt.Dimension(450, 150));
        datePanel.setPreferredSize(new java.awt.Dimension(450, 150));
        datePanel.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        startDateLabel.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        startDateLabel.setText(AppLocal.getIntString("Label.StartDate")); // NOI18N
        datePanel.add(startDateLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 30, 120, -1));
        datePanel.add(startDateField, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 30, 200, 25));

        endDateLabel.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        endDateLabel.setText(AppLocal.getIntString("Label.EndDate")); // NOI18N
        datePanel.add(endDateLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 70, 120, -1));
        datePanel.add(endDateField, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 70, 200, 25));

        startDateButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        startDateButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        startDateButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/date.png"))); // NOI18N
        startDateButton.setMaximumSize(new java.awt.Dimension(49, 30));
        startDateButton.setMinimumSize(new java.awt.Dimension(49, 30));
        startDateButton.setPreferredSize(new java.awt.Dimension(49, 30));
        startDateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pickStartDate(evt);
            }
        });
        datePanel.add(startDateButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(360, 30, -1, -1));

        endDateButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        endDateButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        endDateButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/date.png"))); // NOI18N
        endDateButton.setMaximumSize(new java.awt.Dimension(49, 30));
        endDateButton.setMinimumSize(new java.awt.Dimension(49, 30));
        endDateButton.setPreferredSize(new java.awt.Dimension(49, 30));
        endDateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pickEndDate(evt);
            }
        });
        datePanel.add(endDateButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(360, 70, -1, -1));

        // All three radio buttons share one ButtonGroup, so only one output mode is selected at a
        // time.
        buttonGroup.add(saveRadio);
        saveRadio.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pos_messages"); // NOI18N
        saveRadio.setText(bundle.getString("posreport.save")); // NOI18N
        saveRadio.setOpaque(false);
        datePanel.add(saveRadio, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 110, -1, -1));

        buttonGroup.add(printRadio);
        printRadio.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        // Print is the default output mode.
        printRadio.setSelected(true);
        printRadio.setText(bundle.getString("posreport.print")); // NOI18N
        printRadio.setOpaque(false);
        datePanel.add(printRadio, new org.netbeans.lib.awtextra.AbsoluteConstraints(150, 110, -1, -1));

        buttonGroup.add(mailRadio);
        mailRadio.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        mailRadio.setText(bundle.getString("posreport.mail")); // NOI18N
        mailRadio.setOpaque(false);
        datePanel.add(mailRadio, new org.netbeans.lib.awtextra.AbsoluteConstraints(220, 110, -1, -1));

        contentPanel.add(datePanel);

        buttonsPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        buttonsPanel.setMinimumSize(new java.awt.Dimension(495, 200));
        buttonsPanel.setPreferredSize(new java.awt.Dimension(32767, 32767));
        contentPanel.add(buttonsPanel);

        borderPanel.add(contentPanel, java.awt.BorderLayout.CENTER);

        add(borderPanel);
    }// </editor-fold>//GEN-END:initComponents
    
    private void pickStartDate(java.awt.event.ActionEvent evt) {
        Date dInit;
        try {
            // The current field text seeds the calendar. Empty or unparseable text gives null, and
            // the dialog then opens with its own default.
            dInit = (Date)Formats.TIMESTAMP.parseValue(this.startDateField.getText());
        } catch (BasicException e) {
            dInit = null;
        }
        Date d = JCalendarDialog.showCalendarTimeHours(this, dInit);
        // A null result means the dialog was cancelled, and the field keeps its text.
        if (d != null) {
            this.startDateField.setText(Formats.TIMESTAMP.formatValue(d));
        }
    }
    
    private void pickEndDate(java.awt.event.ActionEvent evt) {
        Date dInit;
        try {
            dInit = (Date)Formats.TIMESTAMP.parseValue(this.endDateField.getText());
        } catch (BasicException e) {
            dInit = null;
        }
        // Same flow as pickStartDate, applied to the end date field.
        Date d = JCalendarDialog.showCalendarTimeHours(this, dInit);
        if (d != null) {
            this.endDateField.setText(Formats.TIMESTAMP.formatValue(d));
        }
    }
    
    /**
     * Any exception, whether unparseable text or a null argument failing on trim, gives false and
     * is not reported. Parsing uses datetimeFormat, so init must have run.
     */
    public boolean isValidDate(String dateVal) {
        boolean ret;
        try {
            this.datetimeFormat.parse(dateVal.trim());
            ret = true;
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Runs the report stored under xmlResoure and sends it to the output chosen by the radio
     * buttons. Every failure is shown to the user as a message and is not thrown.
     */
    public void printPOSReport(String xmlResoure) {
        String xml = this.dataLogic.getResourceAsXML(xmlResoure);
        if (xml != null) {
            try {
                // substringBetween returns null when the delimiters are missing. In that case, and
                // for an empty SQL block, the method returns with no output and no message.
                String dynSql = StringUtils.substringBetween(xml, "<sql><![CDATA[", "]]></sql>");
                if (dynSql !=null && !"".equals(dynSql)) {
                    // Only reports whose SQL mentions $startDate require a valid start date. Other
                    // reports ignore the field.
                    if (dynSql.contains("$startDate")) { // Validations for ranged reports
                        if (!isValidDate(this.startDateField.getText())) {
                            new MessageInf(-33554432, "Please enter a valid start date.", null).show(this);
                            return;                            
                        } else {
                            Date startDate = this.datetimeFormat.parse(this.startDateField.getText());
                            // replace substitutes every occurrence, producing text of the form {ts
                            // 'yyyy-MM-dd HH:mm:ss'} from the parsed start date.
                            dynSql = dynSql.replace("$startDate", "{ts '" + this.sqlTimestampFormat.format(startDate) + "'}");
                        }
                    }
                    if (dynSql.contains("$endDate")) { // Validations for ranged reports
                        if (!isValidDate(this.endDateField.getText())) {
                            new MessageInf(-33554432, "Please enter a valid end date.", null).show(this);
                            return;                            
                        } else {
                            Date endDate   = this.datetimeFormat.parse(this.endDateField.getText());
                            dynSql = dynSql.replace("$endDate", "{ts '" + this.sqlTimestampFormat.format(endDate) + "'}");
                        }
                    }
                    POSReport posReport = new POSReport();
                    posReport.rows = new ArrayList<DynSql>();
                    // The placeholder-free SQL runs against the current session, and each result
                    // row becomes one DynSql.
                    List<DynSql> dynSqlList = new StaticSentence(this.appView.getSession(), dynSql, SerializerWriteString.INSTANCE, new SerializerReadClass(DynSql.class)).list();
                    // rows holds exactly what list() returned, including null.
                    if (dynSqlList == null) {
                        posReport.rows = null;
                    } else {
                        posReport.rows = dynSqlList;
                    }
                    // The template is the entire resource XML, sql block included. The date fields
                    // are passed as the raw text the user typed.
                    ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                    script.put("posreport", posReport);
                    script.put("startDate", this.startDateField.getText());
                    script.put("endDate", this.endDateField.getText());
                    if (this.mailRadio.isSelected()) { // Email Report.
                        emailSender = new MessageEmail();
                        // Email needs the app to be online and email to be enabled. Otherwise only
                        // an information dialog is shown.
                        if (this.appView.isOnline() && emailSender.isEnabled()) {
                            // The evaluated text goes through the formatting parser first, because
                            // the attachment is read from it afterward.
                            this.formatTicketParser.printTicket(script.eval(xml).toString());
                            // Spaces are replaced after concatenation. For example, resource
                            // "Sales Report" on host "till 1" gives "Sales_Report_till_1_"
                            // followed by the current time in yyyy-MM-dd_HH:mm:ss and ".txt".
                            String filename = (xmlResoure + "_" + this.appView.getProperties().getHost() + "_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date()) + ".txt").replace(" ", "_");
                            String subject = xmlResoure + " from " + this.appView.getProperties().getHost();
                            try {
                                emailSender.SendMailwithAttachment(emailSender.getEmailTo(), subject, "Dear Customer,\r\n"
                                                    + "\r\n"
                                                    + "We are happy to offer you the facility of receiving reports on email. Now, you can access your reports from anywhere in the world. This is something you cannot do with your printed reports.\r\n"
                                                    + "\r\n"
                                                    + "You can view the attached file in the browser itself or download the file to open it using any text editor.\r\n"
                                                    + "\r\n"
                                                    + "Thank you,\r\n"
                                                    + "Tillwise Online Services\r\n"
                                                    + "www.tillwise.example", this.formatTicketParser.getFormattedFile(), filename);
                            } catch (Exception e) {
                                // A send failure is shown to the user and is not rethrown.
                                new MessageInf(-33554432, AppLocal.getIntString("message.cannotsendmail"), e).show(this);
                            }
                        } else {
                            JOptionPane.showMessageDialog(this, "Please make sure internet is connected and email is configured."
                                    , "POS Report Email"
                                    , JOptionPane.INFORMATION_MESSAGE);
                        }
                    } else if (this.saveRadio.isSelected()) { // Download on local system for saving
                        this.formatTicketParser.printTicket(script.eval(xml).toString());
                        String text2Save = this.formatTicketParser.getFormattedTicket();
                        // This is only the name suggested in the chooser. The user may pick any
                        // file.
                        String filename = (xmlResoure + ".txt").replace(" ", "_");
                        File file = new File(filename); 
                        JFileChooser fileChooser = new JFileChooser();
                        fileChooser.setSelectedFile(file);
                        // Any result other than approval, such as cancel or a dialog error, ends
                        // the method without writing.
                        int result = fileChooser.showSaveDialog(this);
                        if (result == JFileChooser.APPROVE_OPTION) {
                            file = fileChooser.getSelectedFile();
                        } else {
                            return;
                        }
                        try { 
                            // try-with-resources closes the writer even when the write fails.
                            // FileWriter uses the platform default charset.
                            try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
                                out.write(text2Save);
                            }
                            JOptionPane.showMessageDialog(this
                                    , "File Saved."
                                    , "POS Report Save"
                                    , JOptionPane.INFORMATION_MESSAGE);
                        } catch (IOException ie) { 
                            JOptionPane.showMessageDialog(this
                                    , ie.getMessage()
                                    , "POS Report Save"
                                    , JOptionPane.ERROR_MESSAGE);
                        }
                    } else { // Or Print Report.
                        // Runs when neither email nor save is selected.
                        this.ticketParser.printTicket(script.eval(xml).toString());
                    }
                }
            } catch (ScriptException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (Exception e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);

            }
        } else {
            // Shown when no resource XML exists under the given name.
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket")).show(this);
        }
    }
    
    /**
     * The object templates see as posreport. It holds the query rows and gives templates rounding,
     * totals, counts and date helpers.
     */
    public static class POSReport {
        private List<DynSql> rows;
        
        public List<DynSql> getResult() {
            return rows;
        }
        
        /**
         * places > 0 scales, rounds half up and scales back. For example, 3.14159 with 2 places
         * gives 314.159, which rounds to 314 and returns 3.14. Zero or negative places round to a
         * whole number, so 2.6 gives 3.0.
         */
        public double roundDouble(double val, int places) {
            if (places > 0) {
                double scaled = Math.round(val * Math.pow(10, places));
                double factor = Math.pow(10, places);
                return scaled / factor;
            } else {
                return Math.round(val);
            }
        }
        
        public String formatCurrency(Double value) {
            return Formats.CURRENCY.formatValue(value);
        }
        
        /**
         * Sums the column over all rows through DynSql.getDouble, so null or missing cells add 0
         * and non-Double cells throw ClassCastException.
         */
        public double getTotal(int columnNum) {
            double total = 0.0;
            for (int i = 0; i < rows.size(); i++) {
                total = total + rows.get(i).getDouble(columnNum);
            }
            return total;
        }
        
        /**
         * Same sum as getTotal, returned as currency text.
         */
        public String printTotal(int columnNum) {
            double total = 0.0;
            for (int i = 0; i < rows.size(); i++) {
                total = total + rows.get(i).getDouble(columnNum);
            }
            return Formats.CURRENCY.formatValue(total);
        }
        
        public int printCount() {
            return rows.size();
        }
        
        public String printDate() {
            // Uses the static datetimeFormat set in init, so it follows the format.datetime
            // property.
            return JPanelPOSReports.datetimeFormat.format(new Date());
        }
        
        public String printDateFormatted(String format) {
            try {
                // An invalid pattern makes SimpleDateFormat throw, and the exception message is
                // returned as the text shown in the report.
                return new SimpleDateFormat(format).format(new Date());
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }
    }
    
    /**
     * One result row. Columns are indexed from 0 in templates, while readValues reads JDBC-style
     * 1-based fields, so column 0 is the first SQL column.
     */
    public static class DynSql implements SerializableRead {
        private ArrayList<Object> values;
        
        public DynSql() {
            values = new ArrayList<Object>();
        }
        
        @Override
        public void readValues(DataRead dr) throws BasicException {
            // For a row with three fields, getObject(1), getObject(2) and getObject(3) fill
            // values[0], values[1] and values[2].
            for (int i = 1; i <= dr.getDataField().length; i++) {
                values.add(dr.getObject(i));
            }
        }
        
        public String printValue(int columnNum) {
            // An index at or past the column count gives an empty string, as does a null value.
            if (columnNum < values.size()) {
                if (values.get(columnNum) != null) {
                    // The value is XML-encoded because the template output is parsed as ticket
                    // XML.
                    return com.peltalia.pos.util.StringUtils.encodeXML(values.get(columnNum).toString());
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
        
        public String printCurrency(int columnNum) {
            if (columnNum < values.size()) {
                // A null cell formats as zero through getDouble.
                return Formats.CURRENCY.formatValue(getDouble(columnNum));
            } else {
                return "";
            }
        }
        
        public double getDouble(int columnNum) {
            if (columnNum < values.size()) {
                if (values.get(columnNum) != null) {
                    // A non-null cell must hold a Double. Any other type throws
                    // ClassCastException, while null or out-of-range columns give 0.
                    return (Double) values.get(columnNum);
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
        
        public int getInteger(int columnNum) {
            if (columnNum < values.size()) {
                if (values.get(columnNum) != null) {
                    // A non-null cell must hold an Integer, or the cast throws.
                    return (Integer) values.get(columnNum);
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
        
        public String printDate(int columnNum) {
            if (columnNum < values.size()) {
                if (values.get(columnNum) != null) {
                    try {
                        // A value that is not a Date fails the cast, and the catch turns that into
                        // an empty string.
                        return JPanelPOSReports.datetimeFormat.format((Date) values.get(columnNum));
                    } catch (Exception ex) {
                        return "";
                    }
                } else {
                    return "";
                }
            } else {
                return "";
            }
        }
    }
}
