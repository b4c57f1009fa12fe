/*
 * Implements the sales screen that edits one ticket at a time. Keypad, keyboard and scanner
 * characters all pass through processKeyChar, which builds a typed price and multiplier in two
 * labels and, on Enter, space or plus/minus, turns them into product lookups, new lines or edits
 * of the selected line. Keypad and dialog line changes go through setLine, addTicketLine or
 * removeLine, which first offer the change to a configured script event, then update the ticket
 * and the JTicketLines view, re-derive refund discounts and refresh the totals. settleTicket
 * computes taxes and rounding, runs the payment dialog or a fast payment, saves the ticket with
 * any delivery records and prints or sends the receipt. init must run before activate, and
 * activate before tickets are edited, because activate builds the tax logic, payment dialogs and
 * embedded-barcode settings the rest reads; scripts reach the panel through ScriptObject, which
 * wraps one ticket and its place for a single evaluation.
 */
package com.peltalia.pos.sales;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltalia.basic.BasicException;
import com.peltalia.beans.JNumberDialog;
import com.peltalia.beans.JTextDialog;
import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.gui.ListKeyed;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.DataParams;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.data.loader.SerializerWriteBasic;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.format.Formats;
import com.peltalia.pos.config.BusinessProfile;
import com.peltalia.pos.customers.CustomerInfo;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.customers.JCustomerFinder;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryApp;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.inventory.DiscountInfo;
import com.peltalia.pos.inventory.TaxCategoryInfo;
import com.peltalia.pos.panels.JProductFinder;
import com.peltalia.pos.payment.JPaymentSelect;
import com.peltalia.pos.payment.JPaymentSelectReceipt;
import com.peltalia.pos.payment.JPaymentSelectRefund;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.sales.delivery.DeliveryCall;
import com.peltalia.pos.sales.delivery.DeliveryPartnerConnector;
import com.peltalia.pos.sales.delivery.DriverInfo;
import com.peltalia.pos.sales.delivery.SelectDriver;
import com.peltalia.pos.sales.shared.JTicketsBagShared;
import com.peltalia.pos.sales.simple.JTicketsBagSimple;
import com.peltalia.pos.scale.ScaleException;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.ProductInfoBasic;
import com.peltalia.pos.ticket.ProductInfoExt;
import com.peltalia.pos.ticket.TariffInfo;
import com.peltalia.pos.ticket.TaxInfo;
import com.peltalia.pos.ticket.TicketDiscountInfo;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.pos.util.AsyncHttpGet;
import com.peltalia.pos.util.JRPrinterAWT;
import com.peltalia.pos.util.MessageEmail;
import com.peltalia.pos.util.MessageWhatsApp;
import com.peltalia.pos.util.ReportUtils;
import com.peltalia.pos.util.RoundUtils;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;

import javax.print.PrintService;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapArrayDataSource;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.jdesktop.layout.GroupLayout;

/**
 * Subclasses supply the ticket bag that holds open tickets and the component shown under the
 * ticket; the panel itself is a CardLayout with a "ticket" card for editing and a "null" card
 * shown when no ticket is active.
 */
public abstract class JPanelTicket extends JPanel implements BeanFactoryApp, JPanelView, TicketsEditor {

    // quantityState / priceState: nothing entered or value entered
    private static final int INPUT_IDLE = 0;
    /**
     * quantityState and priceState move from INPUT_IDLE to INPUT_ENTRY once a non-zero digit is
     * typed for the price or for the multiplier; resetInput returns both to idle, and
     * processKeyChar picks the action for '+', '-' and the scale key from this pair.
     */
    private static final int INPUT_ENTRY = 1;
    // decimalState: 0 nothing typed, 1..3 price being typed, 4..7 multiplier being typed
    private static final int INPUT_NEW = 0;
    /**
     * INPUT_DECIMAL has the same value, 1, as INPUT_ENTRY, so tests such as quantityState ==
     * INPUT_DECIMAL in buttonTransition and ScriptObject.getInputValue match exactly when a price
     * has been entered.
     */
    private static final int INPUT_DECIMAL = 1;
    /**
     * For the price, INPUT_DECIMAL follows a leading '.', INPUT_SCALE covers the whole part after
     * a first non-zero digit, and INPUT_WHOLE the part after the point.
     */
    private static final int INPUT_SCALE = 2;
    private static final int INPUT_WHOLE = 3;
    /**
     * From INPUT_PRICE on, decimalState tracks the multiplier typed after '*': INPUT_PRICE right
     * after the star, INPUT_SUBMIT in its whole part, INPUT_QUANTITY after a leading '.',
     * INPUT_CANCEL in its decimal part.
     */
    private static final int INPUT_PRICE = 4;
    private static final int INPUT_QUANTITY = 5;
    private static final int INPUT_SUBMIT = 6;
    private static final int INPUT_CANCEL = 7;
    /**
     * Visible list of the active ticket's lines; its selected index is the line that '+', '-', the
     * scale key, edit and delete act on, and every line-changing method keeps it in step with
     * m_oTicket.
     */
    protected JTicketLines m_ticketlines;
    private TicketParser ticketPrinter;
    /**
     * Built with the preview flag; settleTicket prints Printer.Ticket through it and reads the
     * text back with getFormattedFile to attach it to an email receipt.
     */
    private TicketParser ticketPreviewPrinter;
    protected TicketInfo m_oTicket;
    /**
     * Extension object passed to scripts and templates as "place" and to getName for the ticket
     * label; ScriptObject treats it as a DeliveryCall or as a delivery key string when syncing
     * with a delivery partner.
     */
    protected Object m_oTicketExt;
    /**
     * Original sale a refund was made from; while the active ticket is a refund, applyRefundSource
     * re-derives the refund's discounts from it after each line change, and setActiveTicket clears
     * it for any other ticket type.
     */
    private TicketInfo refundSourceTicket;
    /**
     * Position in the typed-input state machine of processKeyChar, one of INPUT_NEW through
     * INPUT_CANCEL.
     */
    private int decimalState;
    private int quantityState;
    private int priceState;
    /**
     * Raw characters typed since the last reset, kept apart from the formatted labels so Enter can
     * treat them as a barcode, an embedded-value code or a code*quantity entry; resetInput
     * replaces it with an empty buffer.
     */
    private StringBuffer inputBuffer;
    /**
     * Supplied by the subclass in init; decides whether the panel may be left, and deleteTicket
     * removes a ticket from it once paid.
     */
    private JTicketsBag ticketsBag;
    /**
     * Queries prepared in init and run in activate, so tax rates and categories are reloaded each
     * time the panel is shown.
     */
    private SentenceList taxList;
    private SentenceList taxCategoriesList;
    private ListKeyed taxCategoriesKeyed;
    /**
     * Backs taxCategoryCombo; its selected category becomes the tax category of custom products
     * typed on the keypad.
     */
    private ComboBoxValModel taxCategoriesModel;

    /**
     * Taxes keyed by ID, passed to print templates and scripts as "taxes".
     */
    private ListKeyed taxesKeyed;
    /**
     * Built in activate from the loaded tax list; resolves a line's TaxInfo from product tax
     * category and customer, and computes the ticket's tax totals.
     */
    private TaxesLogic taxesLogic;
    /**
     * Configurable button panel read from the "Ticket.Buttons" resource; it is also the source of
     * the panel properties (taxes, rounding, embedded codes, message defaults) and of the script
     * bound to each ticket event.
     */
    protected JPanelButtons m_jbtnconfig;

    protected AppView m_App;
    protected DataLogicSystem dlSystem;
    protected DataLogicSales dlSales;
    protected DataLogicCustomers dlCustomers;

    /**
     * Created again on each activate; settleTicket uses the receipt dialog for RECEIPT_NORMAL
     * tickets and the refund dialog for every other type.
     */
    private JPaymentSelect receiptPaymentSelect;
    private JPaymentSelect refundPaymentSelect;
    private ComboBoxValModel spareComboModel;
    protected MessageEmail m_messageEmail;

    /**
     * Each flag is set in activate when the matching property exists, and its code is the prefix
     * an Enter-terminated input must start with to be read as a barcode carrying a price, weight,
     * count, customer, or both price and weight.
     */
    private boolean priceEmbedded, weightEmbedded, countEmbedded, customerEmbedded, priceWeightEmbedded, weightPriceEmbedded;
    private String priceEmbeddedCode, weightEmbeddedCode, countEmbeddedCode, customerEmbeddedCode, priceWeightEmbeddedCode, weightPriceEmbeddedCode;
    /**
     * One-shot flag: onAttributes sets it so the next refreshTicketView keeps the south component
     * instead of resetting it, and refreshTicketView clears it again.
     */
    private boolean skipSouthReset = false;
    /**
     * Besides settleTicket, setActiveTicket also honours it, but still assigns cash and date to a
     * ticket that has no active cash yet.
     */
    private boolean editClosedTicket = false;

    /**
     * Set from the showproductspopup property; when on, every typed character opens a popup of
     * products whose code begins with the input, drawn from productsList.
     */
    private boolean productsPopupEnabled = false;
    /**
     * Loaded once per activate, so popup matches reflect the products as of the last activation.
     */
    private List productsList;

    /**
     * Driver picked for the active ticket, by chooseDriver or a script's setDriver;
     * setActiveTicket clears it, and settleTicket treats a selector holding a driver as a delivery
     * order.
     */
    SelectDriver driverSelector;

    /**
     * The widgets must exist first, because applyCompactLayout rearranges the components that
     * initComponents creates.
     */
    public JPanelTicket() {


        initComponents();

        if (SalesScreenLayout.isCompact()) {
            applyCompactLayout();
        }
    }

    /**
     * Rearranges the panel for compact screens: the line-action buttons move into a scroll pane on the right
     * of the ticket and the totals become a two-by-two grid.
     * Only runs in compact mode - wide layouts keep the original arrangement.
     */
    private void applyCompactLayout() {

        // scaleHolder leaves the top bar here and is passed, with the other containers, to
        // SalesScreenLayout.apply at the end.
        topPanel.remove(scaleHolder);

        // Put the line-action buttons into a scroll pane on the right of the ticket
        centerWrapper.remove(lineButtonsWrapper);
        // Every line-action button gets the same 48 by 36 size so the narrow column holds them
        // uniformly.
        for (Component c : lineButtonsPanel.getComponents()) {
            c.setPreferredSize(new Dimension(48, 36));
        }
        JScrollPane rightColumn = SalesScreenLayout.scroll(lineButtonsWrapper);
        // On the line-end side BorderLayout uses only the preferred width of 70; the height is
        // stretched to the container.
        rightColumn.setPreferredSize(new Dimension(70, 0));
        centerWrapper.add(rightColumn, BorderLayout.LINE_END);

        // Two-by-two totals grid, with the discount button next to the discount value
        totalsPanel.removeAll();
        // GridLayout fills row by row, so tax and subtotal form the first row and discount and
        // total the second; index i % 2 is therefore the column in the loop below.
        totalsPanel.setLayout(new java.awt.GridLayout(2, 2, 8, 4));
        JLabel[] labels = {taxLabel, subtotalLabel, discountLabel, totalLabel};
        JLabel[] values = {taxValueLabel, subtotalValueLabel, discountValueLabel, totalValueLabel};
        // The labels are right-aligned; pin one width per column so the value boxes line up evenly
        int labelWidth = Math.max(labels[0].getPreferredSize().width, labels[2].getPreferredSize().width);
        // Column 0 holds the tax and discount labels, column 1 subtotal and total; each column
        // takes the wider of its two labels, e.g. label widths 40 and 62 give both labels 62.
        int totalWidth = Math.max(labels[1].getPreferredSize().width, labels[3].getPreferredSize().width);
        int[] labelWidths = {labelWidth, totalWidth};
        for (int i = 0; i < labels.length; i++) {
            JPanel row = new JPanel(new BorderLayout(4, 0));
            row.setOpaque(false);
            labels[i].setPreferredSize(new Dimension(labelWidths[i % 2], labels[i].getPreferredSize().height));
            labels[i].setHorizontalAlignment(SwingConstants.RIGHT);
            labels[i].setVerticalAlignment(SwingConstants.CENTER);
            row.add(labels[i], BorderLayout.LINE_START);
            row.add(values[i], BorderLayout.CENTER);
            if (i == 0) {  // a same-size spacer so the tax/discount value boxes span equally wide
                row.add(Box.createHorizontalStrut(percentButton.getPreferredSize().width), BorderLayout.LINE_END);
            }
            if (i == 2) { // attach discount button to the discount box
                row.add(percentButton, BorderLayout.LINE_END);
            }
            totalsPanel.add(row);
        }
        // totalsBox had a horizontal BoxLayout; with BorderLayout CENTER the grid fills the whole
        // fixed 400 by 64 box.
        totalsBox.setLayout(new BorderLayout());
        totalsBox.setPreferredSize(new Dimension(400, 64));
        totalsBox.add(totalsPanel, BorderLayout.CENTER);

        SalesScreenLayout.apply(mainPanel, centerWrapper, southPanel, keypadWrapper, topPanel, scaleHolder);
    }

    /**
     * Wires the panel to the application: fetches the data beans by class name, installs the
     * subclass's ticket bag, the line list, both ticket parsers and the configured buttons, and
     * prepares the tax queries. No ticket is active afterwards; the tax logic and payment dialogs
     * only come into being in activate.
     */
    @Override
    public void init(AppView app) {
        m_App = app;
        dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
        dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");

        // Without a scale the button is hidden; the '§' key path still checks existsScale itself
        // before reading a weight.
        if (!m_App.getDeviceScale().existsScale()) {
            scaleButton.setVisible(false);
        }


        ticketsBag = getJTicketsBag();

        ticketsBagHolder.add(ticketsBag.getBagComponent(), BorderLayout.LINE_START);
        // The bag's null component becomes the "null" card that refreshTicketView shows when there
        // is no active ticket.
        add(ticketsBag.getNullComponent(), "null");

        // Line rendering comes from the "Ticket.Line" resource; onSplit passes the same resource
        // to the split dialog.
        m_ticketlines = new JTicketLines(dlSystem.getResourceAsXML("Ticket.Line"));
        lineHolder.add(m_ticketlines, BorderLayout.CENTER);

        ticketPrinter = new TicketParser(m_App.getDeviceTicket(), dlSystem, false);
        ticketPreviewPrinter = new TicketParser(m_App.getDeviceTicket(), dlSystem, true);

        m_messageEmail = new MessageEmail();

        // Must exist before activate, which reads every panel property and event script through
        // it.
        m_jbtnconfig = new JPanelButtons("Ticket.Buttons", this, m_App);
        managerButtonsPanel.add(m_jbtnconfig);

        // The subclass component sits in southPanel; refreshTicketView asks the subclass to reset
        // it through resetSouthComponent.
        southPanel.add(getSouthComponent(), BorderLayout.CENTER);

        taxList = dlSales.getTaxList();
        taxCategoriesList = dlSales.getTaxCategoriesList();

        // Empty until activate fills a new model with the loaded categories.
        taxCategoriesModel = new ComboBoxValModel();

        // Creates inputBuffer, so key handling finds a buffer even before the first ticket is
        // shown.
        resetInput();

        m_oTicket = null;
        m_oTicketExt = null;

        // With this mnemonic, Alt+Delete presses the delete-line button.
        deleteLineButton.setMnemonic(KeyEvent.VK_DELETE);
    }

    public Object getBean() {
        return this;
    }

    public JComponent getComponent() {
        return this;
    }

    /**
     * Reloads per-activation state: payment dialogs, taxes and tax categories, embedded barcode
     * prefixes, the optional product list and the permission-driven button states. The ticket bag
     * is activated last, after taxesLogic, the dialogs and the button panel permissions are ready.
     */
    public void activate() {
        receiptPaymentSelect = JPaymentSelectReceipt.getDialog(this);
        receiptPaymentSelect.init(m_App);
        refundPaymentSelect = JPaymentSelectRefund.getDialog(this);
        refundPaymentSelect.init(m_App);

        // Only the exact property value "true" starts the toggle selected; when selected, keyed
        // prices are treated as tax-inclusive and divided by 1 + rate.
        taxesIncludedToggle.setSelected("true".equals(m_jbtnconfig.getProperty("taxesincluded")));

        List<TaxInfo> tlist = taxList.list();
        taxesKeyed = new ListKeyed<TaxInfo>(tlist);
        List<TaxCategoryInfo> catlist = taxCategoriesList.list();
        taxCategoriesKeyed = new ListKeyed<TaxCategoryInfo>(catlist);

        taxCategoriesModel = new ComboBoxValModel(catlist);
        taxCategoryCombo.setModel(taxCategoriesModel);

        // A configured taxcategoryid selects that category by key; without it the first category
        // in the combo is chosen, when there is one.
        String tid = m_jbtnconfig.getProperty("taxcategoryid");
        if (tid == null) {
            if (taxCategoryCombo.getItemCount() > 0) {
                taxCategoryCombo.setSelectedIndex(0);
            }
        } else {
            taxCategoriesModel.setSelectedKey(tid);
        }

        taxesLogic = new TaxesLogic(tlist);

        // Only users with sales.ChangeTaxOptions see the tax category combo and the taxes-included
        // toggle; others work with the configured defaults.
        if (m_App.getAppUserView().getUser().hasPermission("sales.ChangeTaxOptions")) {//$NON-NLS-1$
            taxCategoryCombo.setVisible(true);
            taxesIncludedToggle.setVisible(true);
        } else {
            taxCategoryCombo.setVisible(false);
            taxesIncludedToggle.setVisible(false);
        }

        // The tariff button appears only when at least one tariff area exists.
        if (dlSales.getTariffAreaList().size() > 0) {
            tariffButton.setVisible(true);
        } else {
            tariffButton.setVisible(false);
        }

        // Any value present for an embedded-code property enables that barcode type and becomes
        // its prefix; only a missing property turns it off.
        String sprice = m_jbtnconfig.getProperty("priceembedded");
        if (sprice == null) {
            priceEmbedded = false;
            priceEmbeddedCode = null;
        } else {
            priceEmbedded = true;
            priceEmbeddedCode = sprice;
        }

        String sweight = m_jbtnconfig.getProperty("weightembedded");
        if (sweight == null) {
            weightEmbedded = false;
            weightEmbeddedCode = null;
        } else {
            weightEmbedded = true;
            weightEmbeddedCode = sweight;
        }

        String scount = m_jbtnconfig.getProperty("countembedded");
        if (scount == null) {
            countEmbedded = false;
            countEmbeddedCode = null;
        } else {
            countEmbedded = true;
            countEmbeddedCode = scount;
        }

        String scustomer = m_jbtnconfig.getProperty("customerembedded");
        if (scustomer == null) {
            customerEmbedded = false;
            customerEmbeddedCode = null;
        } else {
            customerEmbedded = true;
            customerEmbeddedCode = scustomer;
        }

        String spriceweight = m_jbtnconfig.getProperty("priceweightembedded");
        if (spriceweight == null) {
            priceWeightEmbedded = false;
            priceWeightEmbeddedCode = null;
        } else {
            priceWeightEmbedded = true;
            priceWeightEmbeddedCode = spriceweight;
        }

        String sweightprice = m_jbtnconfig.getProperty("weightpriceembedded");
        if (sweightprice == null) {
            weightPriceEmbedded = false;
            weightPriceEmbeddedCode = null;
        } else {
            weightPriceEmbedded = true;
            weightPriceEmbeddedCode = sweightprice;
        }

        if ("true".equals(m_jbtnconfig.getProperty("showproductspopup"))) {
            productsPopupEnabled = true;
            productsList = dlSales.getProductsList().list();
        }

        // Buttons and keypad keys follow the user's permissions; processKeyChar repeats the
        // sales.EditLines check for '-' and custom-price entries, since keyboard input reaches it
        // without passing through numberKeys.
        splitButton.setEnabled(m_App.getAppUserView().getUser().hasPermission("sales.Split"));
        deleteLineButton.setEnabled(m_App.getAppUserView().getUser().hasPermission("sales.DeleteLines"));
        editLineButton.setEnabled(m_App.getAppUserView().getUser().hasPermission("sales.EditLines"));
        numberKeys.setMinusEnabled(m_App.getAppUserView().getUser().hasPermission("sales.EditLines"));
        numberKeys.setEqualsEnabled(m_App.getAppUserView().getUser().hasPermission("sales.Total"));

        m_jbtnconfig.setPermissions(m_App.getAppUserView().getUser());

        ticketsBag.activate();
    }

    /**
     * Delegates to the bag; false keeps the user on this panel.
     */
    public boolean deactivate() {
        return ticketsBag.deactivate();
    }

    protected abstract JTicketsBag getJTicketsBag();

    protected abstract Component getSouthComponent();

    /**
     * Called from refreshTicketView on each ticket switch or rebuild, unless skipSouthReset was
     * set.
     */
    protected abstract void resetSouthComponent();

    /**
     * @param editClosedticket if true, activeCash and Date are not reset.
     */
    public void setEditClosedticket(boolean editClosedticket) {
        this.editClosedTicket = editClosedticket;
    }

    /**
     * Takes effect at once: when the active ticket is already a refund, its discounts are derived
     * from the new source straight away.
     */
    public void setRefundSourceTicket(TicketInfo refundSourceTicket) {
        this.refundSourceTicket = refundSourceTicket;
        applyRefundSource();
    }
    /**
     * Makes a ticket current, stamping it with the current user and host; unless a closed ticket
     * with an active cash is being edited, it also takes the active cash index and the current
     * date. The driver choice and, for non-refunds, the refund source are dropped because they
     * belonged to the previous ticket. The "ticket.show" script runs on the new ticket, the view
     * is rebuilt and a second display, when present, is cleared; null shows the "null" card.
     */
    public void setActiveTicket(TicketInfo ticket, Object ticketext) {

        m_oTicket = ticket;
        m_oTicketExt = ticketext;
        driverSelector = null;

        if (m_oTicket != null) {

            m_oTicket.setUser(m_App.getAppUserView().getUser().getUserInfo()); // El primero que entra
            m_oTicket.setHost(m_App.getProperties().getMachineName()); // El nombre del host
            if (!editClosedTicket || m_oTicket.getActiveCash()==null) {
                m_oTicket.setActiveCash(m_App.getActiveCashIndex());
                m_oTicket.setDate(new Date()); // Le pongo la fecha de ahora
            }

        }

        if (m_oTicket == null || m_oTicket.getTicketType() != TicketInfo.RECEIPT_REFUND) {
            refundSourceTicket = null;
        }
        // Re-derives refund discounts in case a source ticket was set before this refund became
        // active.
        applyRefundSource();

        // runEventFor runs the script without the view refresh that runEvent would add;
        // refreshTicketView follows right after.
        runEventFor(m_oTicket, m_oTicketExt, "ticket.show");

        refreshTicketView();
        if (StringUtils.m_blsecondDisplayAvailable) {
            m_App.getSecondDisplay().clearTicket();
            m_App.getSecondDisplay().changeImage();
        }
    }

    public TicketInfo getActiveTicket() {
        return m_oTicket;
    }

    /**
     * Rebuilds the whole view from m_oTicket: each line's TaxInfo is looked up again from its tax
     * category and the current customer, taxes are recomputed, the line list is repopulated, and
     * totals, tariff indicator and typed input are reset. A tax failure only shows a warning. Used
     * after changes that can touch many lines, such as customer, tariff, discount or script
     * changes.
     */
    private void refreshTicketView() {

        // The panel's own layout is the CardLayout set in initComponents.
        CardLayout cl = (CardLayout) (getLayout());

        if (m_oTicket == null) {
            ticketNameLabel.setText(null);
            m_ticketlines.clearTicketLines();
            subtotalValueLabel.setText(null);
            taxValueLabel.setText(null);
            totalValueLabel.setText(null);
            discountValueLabel.setText(null);
            percentButton.setEnabled(false);
            linesCountLabel.setText(AppLocal.getIntString("label.linescount")+": 0");

            resetInput();

            cl.show(this, "null");
            resetSouthComponent();

        } else {
            // Hide line editing and product search on refunds
            if (m_oTicket.getTicketType()==1) {
                editLineButton.setVisible(false);
                searchButton.setVisible(false);
            } else {
                editLineButton.setVisible(true);
                searchButton.setVisible(true);
            }


            // Tax is resolved per line again because it depends on the customer, which may have
            // changed since the line was added.
            for (TicketLineInfo line: m_oTicket.getLines()) {
                line.setTaxInfo(taxesLogic.getTaxInfo(line.getProductTaxCategoryID(), m_oTicket.getCustomer()));
            }
            try {
                taxesLogic.calculateTaxes(m_oTicket);
            } catch (TaxesException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotcalculatetaxes")).show(this);
            }
            ticketNameLabel.setText(m_oTicket.getName(m_oTicketExt));

            // Lines are re-added one by one so the list matches the ticket's order exactly,
            // auxiliary lines included.
            m_ticketlines.clearTicketLines();
            for (int i = 0; i < m_oTicket.getLinesCount(); i++) {
                m_ticketlines.addTicketLine(m_oTicket.getLine(i));
            }

            // Show the tariff area initial on the tariff button
            if (m_oTicket.getProperty("TariffArea") != null) {
                tariffButton.setIcon(null);
                // Only the first character of the tariff area name is shown on the button, e.g. an
                // area named "Evening" shows "E".
                tariffButton.setText(m_oTicket.getProperty("TariffArea").substring(0, 1));
            } else {
                tariffButton.setText("");
                tariffButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/tariff.png")));
            }

            refreshTotals();
            resetInput();
            cl.show(this, "ticket");

            if (skipSouthReset) {
                skipSouthReset = false;
            } else {
                resetSouthComponent();
            }

            // activo el teclado...
            hiddenInputField.setText(null);
            // Focus is requested after pending events are processed, so keystrokes and scanner
            // input reach the hidden field's key listener instead of a clicked button.
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    hiddenInputField.requestFocus();
                }
            });
        }
    }

    /**
     * Updates only totals and line count, not the line list; single-line changes use it instead of
     * the full refreshTicketView. With no lines left, any ticket discount is removed so an emptied
     * ticket carries none.
     */
    private void refreshTotals() {
        if (m_oTicket.getLinesCount() == 0) {
            m_oTicket.resetDiscounts();
            subtotalValueLabel.setText(null);
            taxValueLabel.setText(null);
            totalValueLabel.setText(null);
            discountValueLabel.setText(null);
            percentButton.setEnabled(false);
            linesCountLabel.setText(AppLocal.getIntString("label.linescount")+": 0");
        } else {
            subtotalValueLabel.setText(m_oTicket.printSubTotal());
            taxValueLabel.setText(m_oTicket.printTax());
            // A ticket without an applied discount shows the fixed text "0.00" rather than a
            // formatted amount.
            if (m_oTicket.getAppliedDiscountTotal() > 0.0) {
                discountValueLabel.setText(m_oTicket.printAppliedDiscountTotal());
            } else {
                discountValueLabel.setText("0.00");
            }
            // The discount button is enabled only while the ticket has lines, matching the check
            // in onDiscount.
            percentButton.setEnabled(true);
            totalValueLabel.setText(m_oTicket.printTotal());
            linesCountLabel.setText(AppLocal.getIntString("label.linescount")+": "+m_oTicket.getLinesCount());
        }

        super.repaint();
    }

    /**
     * Does nothing for a null ticket or one without discounts, so no event fires needlessly;
     * otherwise clears the discounts, rebuilds the view and runs "ticket.change".
     */
    private void resetTicketDiscounts(TicketInfo ticket) {
        if (ticket == null || !ticket.hasDiscounts()) {
            return;
        }
        ticket.resetDiscounts();
        refreshTicketView();
        runEvent("ticket.change");
    }

    /**
     * Acts only on a refund with a known source ticket; called after every line change so the
     * refund's discounts follow the lines currently being returned.
     */
    private void applyRefundSource() {
        if (m_oTicket != null && refundSourceTicket != null && m_oTicket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
            m_oTicket.deriveRefundDiscountsFrom(refundSourceTicket);
        }
    }

    /**
     * Discount entry from the % button: beeps when there are no lines or the user lacks
     * button.discount. With a discount applied, the user chooses change, remove or cancel;
     * choosing change, or having no discount yet, lists the discounts that qualify for this ticket
     * and applies the picked one in place of any earlier discount.
     */
    private void onDiscount() {
        if (m_oTicket == null || m_oTicket.getLinesCount() == 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        if (!m_App.getAppUserView().getUser().hasPermission("button.discount")) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        String action = m_oTicket.hasDiscounts() ? askAppliedDiscountAction() : "change";
        if ("remove".equals(action)) {
            resetTicketDiscounts(m_oTicket);
            return;
        }
        if ("cancel".equals(action)) {
            return;
        }

        // A null selection, from a cancelled dialog or from no eligible discount (selectDiscount2
        // then opens no dialog), leaves the ticket as it is.
        Object selected = selectDiscount2(findEligibleDiscounts(m_oTicket));
        if (selected instanceof DiscountInfo) {
            applyDiscount2(m_oTicket, (DiscountInfo) selected, null, null);
        }
    }

    private Object selectDiscount2(List<DiscountInfo> eligibleDiscounts) {
        if (eligibleDiscounts == null || eligibleDiscounts.isEmpty()) {
            return null;
        }

        return JOptionPane.showInputDialog(
                this,
                AppLocal.getIntString("message.selectdiscount"),
                AppLocal.getIntString("button.discount"),
                JOptionPane.PLAIN_MESSAGE,
                null,
                eligibleDiscounts.toArray(),
                eligibleDiscounts.get(0));
    }

    /**
     * Maps the dialog result to an action: button 0 (YES_OPTION) is change, button 1 (NO_OPTION)
     * is remove, and the cancel button or closing the dialog gives cancel.
     */
    private String askAppliedDiscountAction() {
        Object[] options = {AppLocal.getIntString("button.change"),
            AppLocal.getIntString("button.removediscount"),
            AppLocal.getIntString("Button.Cancel")};
        int result = JOptionPane.showOptionDialog(
                this,
                AppLocal.getIntString("message.discountapplied"),
                AppLocal.getIntString("button.discount"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                options,
                options[0]);

        if (result == JOptionPane.YES_OPTION) {
            return "change";
        } else if (result == JOptionPane.NO_OPTION) {
            return "remove";
        }
        return "cancel";
    }

    /**
     * Replaces one line. The "ticket.setline" script gets first say: any non-null result,
     * including the message runScript returns when the script fails, leaves the ticket untouched.
     * Otherwise ticket and list are updated, the line stays selected, refund discounts are
     * re-derived, the line is echoed to the customer display, totals refresh, typed input is
     * cleared and "ticket.change" runs.
     */
    private void setLine(int index, TicketLineInfo oLine) {
        if (runEvent("ticket.setline", new ScriptArg("index", index), new ScriptArg("line", oLine)) == null) {
            m_oTicket.setLine(index, oLine);
            m_ticketlines.setTicketLine(index, oLine);
            m_ticketlines.setSelectedIndex(index);

            applyRefundSource();
            printLineToDisplay(oLine);
            refreshTotals();
            resetInput();
            runEvent("ticket.change");
        }
    }

    /**
     * Tax is resolved for the current customer so the line carries its TaxInfo from the start; the
     * product properties are cloned so the line's own property table is separate from the
     * product's.
     */
    private void addProductWithPrice(ProductInfoExt oProduct, double dMul, double dPrice) {
        TaxInfo tax = taxesLogic.getTaxInfo(oProduct.getTaxCategoryID(), m_oTicket.getCustomer());
        addTicketLine(new TicketLineInfo(oProduct, dMul, dPrice, tax, (Properties) (oProduct.getProperties().clone())));
    }



    /**
     * Adds a line where its kind requires. The "ticket.addline" script may take over: a non-null
     * result skips the insert. An active tariff (TariffID property) overrides the sale price when
     * it lists the product. Auxiliary lines (isProductCom) go after the selected main line and the
     * auxiliaries already following it, e.g. lines [A, a1, B] with A selected put the new line at
     * index 2; with no selection the line is refused with a beep. Other lines are appended.
     */
    protected void addTicketLine(final TicketLineInfo oLine) {

        // Read before the script runs, so the insert position reflects the user's selection and
        // not the one the script leaves behind.
        int i = m_ticketlines.getSelectedIndex();

        // Product image for the second display
        if (StringUtils.m_blsecondDisplayAvailable) {
            oLine.setImage(dlSales.getProductImage(oLine.getProductID()));
        }

        Object product = runEvent("ticket.addline", new ScriptArg("line", oLine), new ScriptArg("index", i));

        if (product == null) {

            // Lines without a product ID keep the price they were created with.
            if (m_oTicket.getProperty("TariffID") != null) {                  
                if (oLine.getProductID() != null) {                            
                    Double tariffPrice = findTariffPrice(m_oTicket.getProperty("TariffID"), oLine.getProductID());
                    if (tariffPrice != null) {
                        oLine.setSalePrice(tariffPrice);
                    }
                }
            }

            if (oLine.isProductCom()) {

                // Es un producto auxiliar

                // Ahora añado productos auxiliares en un lado u otro segun el caso...
                if (i >= 0 && !m_oTicket.getLine(i).isProductCom()) {
                    // A selected main line moves the insert point past itself; a selected
                    // auxiliary line does not, and the loop below then skips it together with its
                    // neighbours.
                    i++;
                }

                // Me salto todas las lineas de producto compuesto
                while (i >= 0 && i < m_oTicket.getLinesCount() && m_oTicket.getLine(i).isProductCom()) {
                    i++;
                }

                // i is still -1 here only when nothing was selected.
                if (i >= 0) {
                    m_oTicket.insertLine(i, oLine);
                    m_ticketlines.insertTicketLine(i, oLine);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }

            } else {

                // Es un producto normal
                m_oTicket.addLine(oLine);
                m_ticketlines.addTicketLine(oLine);
            }

            // Same follow-up as setLine: refund discounts, customer display, totals, input reset
            // and "ticket.change".
            applyRefundSource();
            printLineToDisplay(oLine);
            refreshTotals();
            resetInput();
            runEvent("ticket.change");
        }
    }



    /**
     * Deletes a line unless the "ticket.removeline" script returns non-null. Deleting an auxiliary
     * line removes only that line; deleting a main line also removes the auxiliary lines right
     * after it, e.g. [A, a1, a2, B] minus A leaves [B]. The customer display is cleared instead of
     * showing a line.
     */
    private void removeLine(int i) {
        if (runEvent("ticket.removeline", new ScriptArg("index", i)) == null) {

            if (m_oTicket.getLine(i).isProductCom()) {
                // fue un producto auxiliar lo que borre
                m_oTicket.removeLine(i);
                m_ticketlines.removeTicketLine(i);
            } else {
                m_oTicket.removeLine(i);
                m_ticketlines.removeTicketLine(i);
                // Conmprobemos si tambien se ha de eliminar el siguiente
                while (i < m_oTicket.getLinesCount() && m_oTicket.getLine(i).isProductCom()) {
                    // Indices shift down after each removal, so i keeps pointing at the next
                    // candidate.
                    m_oTicket.removeLine(i);
                    m_ticketlines.removeTicketLine(i);
                }
            }

            applyRefundSource();
            printLineToDisplay(null);
            refreshTotals();
            resetInput();
            runEvent("ticket.change");
        }
    }

    /**
     * Builds an unnamed product from the keypad: tax category from the combo, sale price from the
     * typed price, made net of tax when the taxes-included toggle is on. Needs a category selected
     * in the combo.
     */
    private ProductInfoExt createCustomProduct() {
        ProductInfoExt oProduct = new ProductInfoExt();
        oProduct.setReference(null);
        oProduct.setCode(null);
        oProduct.setName("");
        oProduct.setTaxCategoryID(((TaxCategoryInfo) taxCategoriesModel.getSelectedItem()).getID());
        oProduct.setPriceSell(toNetPrice(oProduct.getTaxCategoryID(), readInputPrice()));
        return oProduct;
    }

    /**
     * Strips tax from a tax-inclusive amount, e.g. 11.00 at rate 0.10 gives 10.00; with the toggle
     * off the value is returned as is, and a missing tax divides by 1.0.
     */
    private double toNetPrice(String taxCategoryID, double dValue) {
        if (taxesIncludedToggle.isSelected()) {
            TaxInfo tax = taxesLogic.getTaxInfo(taxCategoryID, m_oTicket.getCustomer());
            return dValue / (1.0 + (tax == null ? 0.0 : tax.getRate()));
        }
        return dValue;
    }

    /**
     * The typed price lives in quantityLabel; an empty or unparsable label, such as after letters
     * were typed, reads as 0.0.
     */
    private double readInputPrice() {
        try {
            return Double.parseDouble(quantityLabel.getText());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * multiplyLabel holds "x" followed by the typed multiplier, e.g. "x2.5" reads 2.5; an empty
     * label or a bare "x" reads 1.0, so a missing multiplier means one unit.
     */
    private double readInputMultiplier() {
        try {
            return Double.parseDouble(multiplyLabel.getText().substring(1));
        } catch (NumberFormatException eNF) {
            return 1.0;
        } catch (StringIndexOutOfBoundsException eI) {
            return 1.0;
        }
    }

    /**
     * Clears both labels and the raw buffer and returns all three states to their start; called
     * after each completed or failed action so the next keystroke begins a new entry.
     */
    private void resetInput() {
        multiplyLabel.setText("");
        quantityLabel.setText("");
        inputBuffer = new StringBuffer();
        decimalState = INPUT_NEW;
        quantityState = INPUT_IDLE;
        priceState = INPUT_IDLE;
    }

    /**
     * Looks up a scanned or typed code and adds the product through the scale path; an unknown
     * code or a product outside the catalogue beeps, warns and clears the input, and database
     * errors also clear the input before the message is shown.
     */
    private void addProductByCode(String code) {
        try {
            ProductInfoExt product = dlSales.getProductInfoByCode(code);
            if (product == null) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noproduct")).show2(this);
                resetInput();
            } else {
                if (product.inCatlog()) {
                    addProductWithScale(product);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                    new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noproductincatalog")).show(this);
                    resetInput();
                }
            }
        } catch (BasicException eData) {
            resetInput();
            new MessageInf(eData).show(this);
        }
    }

    /**
     * Adds one unit at a price read from a barcode; with taxes included the price is converted to
     * net, e.g. 5.50 at rate 0.10 becomes 5.00.
     */
    private void addProductByPrice(String code, double dPrice) {
        try {
            ProductInfoExt product = dlSales.getProductInfoByCode(code);
            if (product == null) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noproduct")).show(this);
                resetInput();
            } else {
                if (taxesIncludedToggle.isSelected()) {
                    addProductWithPrice(product, 1.0, dPrice / (1.0 + taxesLogic.getTaxInfo(product.getTaxCategoryID(), m_oTicket.getCustomer()).getRate()));
                } else {
                    addProductWithPrice(product, 1.0, dPrice);
                }
            }

        } catch (BasicException eData)  {
            resetInput();
            new MessageInf(eData).show(this);
        }
    }



    /**
     * Adds the product in the given quantity at its catalogue sale price; used for weight and
     * count barcodes, code*quantity entries and the script helper addItemByQuantity.
     */
    private void addProductByQuantity(String code, double dPor) {
        try {
            ProductInfoExt product = dlSales.getProductInfoByCode(code);
            if (product == null) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noproduct")).show(this);
                resetInput();
            } else {
                addProductWithPrice(product, dPor, product.getPriceSell());
            }
        } catch (BasicException eData) {
            resetInput();
            new MessageInf(eData).show(this);
        }
    }



    /**
     * Derives a net unit price from a barcode carrying both a total and a quantity: total / (1 +
     * rate) / quantity. E.g. total 12.50, quantity 0.5 and rate 0.10 give 12.50 / 1.10 / 0.5 ≈
     * 22.73 per unit, so the taxed line total is again 12.50. A zero or negative quantity counts
     * as 1.
     */
    private void addProductByCodeWithPrice(String code, double dMul, double dTotal) {
        try {
            ProductInfoExt product = dlSales.getProductInfoByCode(code);
            if (product == null) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noproduct")).show(this);
                resetInput();
            } else {
                // find price according tax method
                if (dMul<=0.0) {
                    dMul = 1.0;
                }

                double dPrice = dTotal;
                TaxInfo tax = taxesLogic.getTaxInfo(product.getTaxCategoryID(), m_oTicket.getCustomer());
                if (tax != null) {
                    dPrice /= (1.0 + tax.getRate());
                }
                dPrice /= dMul;
                addProductWithPrice(product, dMul, dPrice);
            }
        } catch (BasicException eData) {
            resetInput();
            new MessageInf(eData).show(this);
        }
    }

    /**
     * Weighs scale products when a scale exists and uses the weight as quantity; a null weight
     * adds nothing. Other products, or any product when no scale exists, are added as one unit. A
     * continuous scale stops listening afterwards whether or not the read succeeded.
     */
    private void addProductWithScale(ProductInfoExt oProduct) {
        if (oProduct.isScale() && m_App.getDeviceScale().existsScale()) {
            try {
                Double value = m_App.getDeviceScale().readWeight();
                if (value != null) {
                    addProductQuantity(value, oProduct);
                }
            } catch (ScaleException e) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noweight"), e).show(this);
                resetInput();
            } finally {
                if (m_App.getDeviceScale().isContinuous()) {
                    m_App.getDeviceScale().stopListening();
                }
            }
        } else {
            addProductQuantity(1.0, oProduct);//$NON-NLS-1$
        }
    }
    private void addProductQuantity(double quantity, ProductInfoExt oProduct) {
        addProductWithPrice(oProduct, quantity, oProduct.getPriceSell());
    }

    /**
     * Entry point for adding a chosen product, e.g. from the product finder: with nothing typed it
     * takes the scale path; with a typed price and no multiplier that number becomes the quantity,
     * so typing 3 then choosing a product adds 3 units; with a multiplier typed it only beeps.
     */
    protected void buttonTransition(ProductInfoExt oProduct) {
        if (quantityState == INPUT_IDLE && priceState == INPUT_IDLE) {
            addProductWithScale(oProduct);
        } else if (quantityState == INPUT_DECIMAL && priceState == INPUT_IDLE) {
            addProductQuantity(readInputPrice(), oProduct);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    // Handles one typed or keypad character: builds the price and multiplier input, or acts on the ticket
    private void processKeyChar(char cTrans) {
        // Enter ends an entry: the raw buffer, not the labels, is interpreted, trying in order
        // customer codes, 17-character price+weight and weight+price barcodes, 12-character price,
        // weight and count barcodes, then code*quantity and finally a plain product code. The
        // first matching prefix wins, so overlapping prefixes resolve in this order.
        if (cTrans == '\n') {
            if (inputBuffer.length() > 0) {
                String cCode = inputBuffer.toString();

                // Customer codes need only the prefix, no minimum length; the whole input is
                // passed to findCustomerExt, and the input is reset whether or not a customer is
                // found.
                if (customerEmbedded==true && cCode.startsWith(customerEmbeddedCode)) {
                    try {
                        CustomerInfoExt customer = dlSales.findCustomerExt(cCode);
                        if (customer == null) {
                            Toolkit.getDefaultToolkit().beep();
                            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.nocustomer")).show(this);
                        } else {
                            m_oTicket.setCustomer(customer);
                            ticketNameLabel.setText(m_oTicket.getName(m_oTicketExt));
                            runEvent("ticket.customerchanged");
                            refreshTicketView();
                        }
                    } catch (BasicException eData) {
                        Toolkit.getDefaultToolkit().beep();
                        new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.nocustomer"), eData).show(this);
                    }
                    resetInput();
                } else if (cCode.length() >= 17 && priceWeightEmbedded==true && cCode.startsWith(priceWeightEmbeddedCode)) {
                    // The first seven characters, which begin with the prefix, are the product
                    // code; characters 7-11 are the total in hundredths and 12-16 the quantity in
                    // thousandths, e.g. 2000123, 01250, 00500 give code 2000123, total 12.50 and
                    // quantity 0.5.
                    String productCode = cCode.substring(0, 7);
                    double dTotal = Double.parseDouble(cCode.substring(7, 12)) / 100;
                    double dMul = Double.parseDouble(cCode.substring(12, 17)) / 1000;
                    addProductByCodeWithPrice(productCode, dMul, dTotal);
                } else if (cCode.length() >= 17  && weightPriceEmbedded==true && cCode.startsWith(weightPriceEmbeddedCode)) {
                    // Same 17-character layout with the two fields swapped: quantity in
                    // thousandths at 7-11, total in hundredths at 12-16.
                    String productCode = cCode.substring(0, 7);
                    double dMul = Double.parseDouble(cCode.substring(7, 12)) / 1000;
                    double dTotal = Double.parseDouble(cCode.substring(12, 17)) / 100;
                    addProductByCodeWithPrice(productCode, dMul, dTotal);
                } else if (cCode.length() >= 12 && priceEmbedded==true && cCode.startsWith(priceEmbeddedCode)) {
                    // Price barcode: seven-character code, then five digits of price in
                    // hundredths, e.g. 01999 gives 19.99.
                    addProductByPrice(cCode.substring(0, 7), Double.parseDouble(cCode.substring(7, 12)) / 100);
                } else if (cCode.length() >= 12  && weightEmbedded==true && cCode.startsWith(weightEmbeddedCode)) {
                    // Weight barcode: the five digits are thousandths, e.g. 01250 gives a quantity
                    // of 1.25.
                    addProductByQuantity(cCode.substring(0, 7), Double.parseDouble(cCode.substring(7, 12)) / 1000);
                } else if (cCode.length() >= 12 && countEmbedded==true && cCode.startsWith(countEmbeddedCode)) {
                    // Count barcode: the five digits are a whole count, e.g. 00003 adds three
                    // units.
                    addProductByQuantity(cCode.substring(0, 7), Double.parseDouble(cCode.substring(7, 12)));
                } else {
                    // Input such as "ABC123*4" adds 4 of product ABC123; anything else, including
                    // two stars or a non-numeric quantity, is looked up as a plain code.
                    String[] temp = cCode.split("\\*");
                    if (temp.length == 2 && StringUtils.isDouble(temp[1])) {
                        addProductByQuantity(temp[0], Double.parseDouble(temp[1]));
                    } else {
                        addProductByCode(cCode);
                    }
                }
            } else {
                // Enter with nothing typed only beeps.
                Toolkit.getDefaultToolkit().beep();
            }
        } else {

            // otros caracteres
            inputBuffer.append(cTrans);



            // The popup is rebuilt on every character, listing the products whose code starts with
            // everything typed so far.
            if (productsPopupEnabled == true) {
                showProductMenu(inputBuffer.toString());
            }



            // The DEL character discards the whole entry.
            if (cTrans == KeyEvent.VK_DELETE) {
                resetInput();
            } else if (cTrans == '0' && decimalState == INPUT_NEW) {
                // A leading zero shows "0" but leaves the state at INPUT_NEW and quantityState
                // idle, so '+' after it still acts on the selected line.
                quantityLabel.setText("0");
            } else if ((cTrans == '1'
                    || cTrans == '2'
                    || cTrans == '3'
                    || cTrans == '4'
                    || cTrans == '5'
                    || cTrans == '6'
                    || cTrans == '7'
                    || cTrans == '8'
                    || cTrans == '9') && decimalState == INPUT_NEW) {
                // The first non-zero digit starts the price's whole part and marks a price as
                // entered.
                quantityLabel.setText(Character.toString(cTrans));
                decimalState = INPUT_SCALE;
                quantityState = INPUT_ENTRY;
            } else if ((cTrans == '0'
                    || cTrans == '1'
                    || cTrans == '2'
                    || cTrans == '3'
                    || cTrans == '4'
                    || cTrans == '5'
                    || cTrans == '6'
                    || cTrans == '7'
                    || cTrans == '8'
                    || cTrans == '9') && decimalState == INPUT_SCALE) {
                quantityLabel.setText(quantityLabel.getText() + cTrans);
            } else if (cTrans == '.' && decimalState == INPUT_NEW) {
                // A leading point shows "0."; no price counts as entered until a non-zero digit
                // follows, so "0." then '+' still acts on the selected line.
                quantityLabel.setText("0.");
                decimalState = INPUT_DECIMAL;
            } else if (cTrans == '.' && decimalState == INPUT_SCALE) {
                quantityLabel.setText(quantityLabel.getText() + ".");
                decimalState = INPUT_WHOLE;
            } else if (cTrans == '0'
                    && (decimalState == INPUT_DECIMAL || decimalState == INPUT_WHOLE)) {
                quantityLabel.setText(quantityLabel.getText() + cTrans);
            } else if ((cTrans == '1'
                    || cTrans == '2'
                    || cTrans == '3'
                    || cTrans == '4'
                    || cTrans == '5'
                    || cTrans == '6'
                    || cTrans == '7'
                    || cTrans == '8'
                    || cTrans == '9')
                    && (decimalState == INPUT_DECIMAL || decimalState == INPUT_WHOLE)) {
                quantityLabel.setText(quantityLabel.getText() + cTrans);
                decimalState = INPUT_WHOLE;
                quantityState = INPUT_ENTRY;
            } else if (cTrans == '*' && (decimalState == INPUT_SCALE || decimalState == INPUT_WHOLE)) {
                // '*' after a price switches to multiplier entry; multiplyLabel shows "x" until
                // digits follow.
                multiplyLabel.setText("x");
                decimalState = INPUT_PRICE;
            } else if (cTrans == '*' && (decimalState == INPUT_NEW || decimalState == INPUT_DECIMAL)) {
                // '*' with no price typed sets the price label to "0" but leaves quantityState
                // idle, so a following multiplier and '+' set the selected line's quantity instead
                // of adding a product.
                quantityLabel.setText("0");
                multiplyLabel.setText("x");
                decimalState = INPUT_PRICE;
            } else if (cTrans == '0' && decimalState == INPUT_PRICE) {
                multiplyLabel.setText("x0");
            } else if ((cTrans == '1'
                    || cTrans == '2'
                    || cTrans == '3'
                    || cTrans == '4'
                    || cTrans == '5'
                    || cTrans == '6'
                    || cTrans == '7'
                    || cTrans == '8'
                    || cTrans == '9') && decimalState == INPUT_PRICE) {
                // The first non-zero multiplier digit marks the multiplier as entered; a lone "x0"
                // leaves priceState idle.
                multiplyLabel.setText("x" + Character.toString(cTrans));
                decimalState = INPUT_SUBMIT;
                priceState = INPUT_ENTRY;
            } else if ((cTrans == '0'
                    || cTrans == '1'
                    || cTrans == '2'
                    || cTrans == '3'
                    || cTrans == '4'
                    || cTrans == '5'
                    || cTrans == '6'
                    || cTrans == '7'
                    || cTrans == '8'
                    || cTrans == '9') && decimalState == INPUT_SUBMIT) {
                multiplyLabel.setText(multiplyLabel.getText() + cTrans);
            } else if (cTrans == '.' && decimalState == INPUT_PRICE) {
                multiplyLabel.setText("x0.");
                decimalState = INPUT_QUANTITY;
            } else if (cTrans == '.' && decimalState == INPUT_SUBMIT) {
                multiplyLabel.setText(multiplyLabel.getText() + ".");
                decimalState = INPUT_CANCEL;
            } else if (cTrans == '0'
                    && (decimalState == INPUT_QUANTITY || decimalState == INPUT_CANCEL)) {
                multiplyLabel.setText(multiplyLabel.getText() + cTrans);
            } else if ((cTrans == '1'
                    || cTrans == '2'
                    || cTrans == '3'
                    || cTrans == '4'
                    || cTrans == '5'
                    || cTrans == '6'
                    || cTrans == '7'
                    || cTrans == '8'
                    || cTrans == '9')
                    && (decimalState == INPUT_QUANTITY || decimalState == INPUT_CANCEL)) {
                // Digits after the multiplier's point; a non-zero one marks the multiplier as
                // entered, e.g. "x0.5".
                multiplyLabel.setText(multiplyLabel.getText() + cTrans);
                decimalState = INPUT_CANCEL;
                priceState = INPUT_ENTRY;

            } else if (cTrans == '§' && quantityState == INPUT_ENTRY && priceState == INPUT_IDLE) {
                // Scale key with a typed price and no multiplier, for users with sales.EditLines
                // and an attached scale: weighs an item and adds a custom product at the typed
                // unit price, e.g. price 4.00 and weight 0.75 give a line of 0.75 × 4.00.
                if (m_App.getDeviceScale().existsScale() && m_App.getAppUserView().getUser().hasPermission("sales.EditLines")) {
                    try {
                        Double value = m_App.getDeviceScale().readWeight();
                        if (value != null) {
                            ProductInfoExt oProduct = createCustomProduct();
                            addProductWithPrice(oProduct, value, oProduct.getPriceSell());
                        }
                    } catch (ScaleException e) {
                        Toolkit.getDefaultToolkit().beep();
                        new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noweight"), e).show(this);
                        resetInput();
                    } finally {
                        if (m_App.getDeviceScale().isContinuous()) {
                            m_App.getDeviceScale().stopListening();
                        }
                    }
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else if (cTrans == '§' && quantityState == INPUT_IDLE && priceState == INPUT_IDLE) {
                // Scale key with nothing typed re-weighs the selected line: its multiplier becomes
                // the weight and its price is made positive.
                int i = m_ticketlines.getSelectedIndex();
                if (i < 0) {
                    Toolkit.getDefaultToolkit().beep();
                } else if (m_App.getDeviceScale().existsScale()) {
                    try {
                        Double value = m_App.getDeviceScale().readWeight();
                        if (value != null) {
                            // A copy is edited and handed to setLine, so a script veto leaves the
                            // original line as it was.
                            TicketLineInfo newline = new TicketLineInfo(m_oTicket.getLine(i));
                            newline.setMultiply(value);
                            newline.setPrice(Math.abs(newline.getPrice()));
                            setLine(i, newline);
                        }
                    } catch (ScaleException e) {
                        Toolkit.getDefaultToolkit().beep();
                        new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noweight"), e).show(this);
                        resetInput();
                    } finally {
                        if (m_App.getDeviceScale().isContinuous()) {
                            m_App.getDeviceScale().stopListening();
                        }
                    }
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else if (cTrans == '+' && priceState == INPUT_IDLE && quantityState == INPUT_IDLE) {
                int i = m_ticketlines.getSelectedIndex(); // Intentamos modificar cantidad
                if (i < 0) {
                    Toolkit.getDefaultToolkit().beep();
                } else {
                    TicketLineInfo newline = new TicketLineInfo(m_oTicket.getLine(i));
                    // Refund lines carry negative quantities, so '+' subtracts one there and adds
                    // one on other tickets.
                    if (m_oTicket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
                        newline.setMultiply(newline.getMultiply() - 1.0);
                        setLine(i, newline);
                    } else {
                        newline.setMultiply(newline.getMultiply() + 1.0);
                        setLine(i, newline);
                    }
                }
            } else if (cTrans == '-' && priceState == INPUT_IDLE && quantityState == INPUT_IDLE && m_App.getAppUserView().getUser().hasPermission("sales.EditLines")) {
                int i = m_ticketlines.getSelectedIndex(); // Intentamos modificar cantidad
                if (i < 0) {
                    Toolkit.getDefaultToolkit().beep();
                } else {
                    TicketLineInfo newline = new TicketLineInfo(m_oTicket.getLine(i));
                    // On a refund '-' moves the quantity toward zero and removes the line once it
                    // reaches zero or above, e.g. -1 becomes 0 and the line goes; on a sale a
                    // quantity of 1 becomes 0 and is removed, while 3 becomes 2.
                    if (m_oTicket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
                        newline.setMultiply(newline.getMultiply() + 1.0);
                        if (newline.getMultiply() >= 0.0) {
                            removeLine(i);
                        } else {
                            setLine(i, newline);
                        }
                    } else {
                        newline.setMultiply(newline.getMultiply() - 1.0);
                        if (newline.getMultiply() <= 0.0) {
                            removeLine(i);
                        } else {
                            setLine(i, newline);
                        }
                    }
                }
            } else if (cTrans == '+' && quantityState == INPUT_IDLE && priceState == INPUT_ENTRY) {
                // Se ha de cambiar la cantidad con el valor del visor
                int i = m_ticketlines.getSelectedIndex();
                if (i < 0) {
                    Toolkit.getDefaultToolkit().beep();
                } else {
                    // A typed multiplier without a price, e.g. "*3" then '+', sets the selected
                    // line's quantity to 3, or to -3 on a refund, and makes the price positive.
                    double dPor = readInputMultiplier();
                    TicketLineInfo newline = new TicketLineInfo(m_oTicket.getLine(i));
                    if (m_oTicket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
                        newline.setMultiply(-dPor);
                        newline.setPrice(Math.abs(newline.getPrice()));
                        setLine(i, newline);
                    } else {
                        newline.setMultiply(dPor);
                        newline.setPrice(Math.abs(newline.getPrice()));
                        setLine(i, newline);
                    }
                }


            } else if (cTrans == '-' && quantityState == INPUT_IDLE && priceState == INPUT_ENTRY && m_App.getAppUserView().getUser().hasPermission("sales.EditLines")) {
                // Sets the price of the selected line from the multiplier; not on refunds
                int i = m_ticketlines.getSelectedIndex();
                if (i < 0) {
                    Toolkit.getDefaultToolkit().beep();
                } else {
                    // The typed multiplier is passed to setPriceTax as the selected line's new
                    // price, e.g. "*2.50" then '-' gives 2.50; only RECEIPT_NORMAL tickets change.
                    double dMul = readInputMultiplier();
                    TicketLineInfo newline = new TicketLineInfo(m_oTicket.getLine(i));
                    if (m_oTicket.getTicketType() == TicketInfo.RECEIPT_NORMAL) {
                        newline.setPriceTax(Math.abs(dMul));
                        setLine(i, newline);
                    }
                }

            } else if (cTrans == '+' && quantityState == INPUT_ENTRY && priceState == INPUT_IDLE && m_App.getAppUserView().getUser().hasPermission("sales.EditLines")) {
                // Typed price then '+', with sales.EditLines: adds a one-unit custom product at
                // that price; '-' in the next branch adds the same with the price negated.
                ProductInfoExt oProduct = createCustomProduct();
                addProductWithPrice(oProduct, 1.0, oProduct.getPriceSell());
            } else if (cTrans == '-' && quantityState == INPUT_ENTRY && priceState == INPUT_IDLE && m_App.getAppUserView().getUser().hasPermission("sales.EditLines")) {
                ProductInfoExt oProduct = createCustomProduct();
                addProductWithPrice(oProduct, 1.0, -oProduct.getPriceSell());
            } else if (cTrans == '+' && priceState == INPUT_DECIMAL && quantityState == INPUT_DECIMAL && m_App.getAppUserView().getUser().hasPermission("sales.EditLines")) {
                // Price and multiplier both typed, e.g. "2.50*3" then '+': adds a custom line of 3
                // units at 2.50; '-' negates the price.
                ProductInfoExt oProduct = createCustomProduct();
                addProductWithPrice(oProduct, readInputMultiplier(), oProduct.getPriceSell());
            } else if (cTrans == '-' && priceState == INPUT_DECIMAL && quantityState == INPUT_DECIMAL && m_App.getAppUserView().getUser().hasPermission("sales.EditLines")) {
                ProductInfoExt oProduct = createCustomProduct();
                addProductWithPrice(oProduct, readInputMultiplier(), -oProduct.getPriceSell());
            } else if (cTrans == ' ' || cTrans == '=') { // Espacio significa elegir.
                // Space or '=' settles the ticket; on success the bag removes it, otherwise the
                // view is rebuilt from the ticket as settleTicket left it.
                if (m_oTicket.getLinesCount() > 0) {
                    if (settleTicket(m_oTicket, m_oTicketExt, false, "")) {
                        ticketsBag.deleteTicket();
                    } else {
                        refreshTicketView();
                    }
                } else {
                    resetInput();
                    inputBuffer.setLength(0);
                    Toolkit.getDefaultToolkit().beep();
                }
            } else {
                // Se añade el caracter a la cantidad
                quantityLabel.setText(quantityLabel.getText() + cTrans);
            }
        }
    }

    /**
     * Shows a popup under the price label listing the products whose code starts with the search
     * term; choosing one adds it by code. Each item's action command is "name #code" and the
     * listener takes the part after " #", so a name that itself contains " #" splits into more
     * than two parts and adds nothing.
     */
    private void showProductMenu(String searchTerm) {

        // create pop-up menu
        final JPopupMenu menu = new JPopupMenu();

        // add action listener
        ActionListener menuListener = new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                String[] temp = ev.getActionCommand().split(" #");
                if (temp.length == 2) {
                    addProductByCode(temp[1]);
                }
            }
        };

        // search for items whose code starts with the typed text
        for (int i = 0; i < productsList.size(); i++) {

            //generate the menu item
            ProductInfoBasic productInfoBasic = (ProductInfoBasic) productsList.get(i);

            if (productInfoBasic.getCode().startsWith(searchTerm)) {
                JMenuItem menuItem = new JMenuItem(productInfoBasic.getName());
                menuItem.setActionCommand(productInfoBasic.getName() + " #" + productInfoBasic.getCode());
                menu.add(menuItem);
                menuItem.addActionListener(menuListener);
                menuItem.setBackground(Color.white);
            }
        }

        // the menu must not take the focus
        menu.setFocusable(false);
        // Non-focusable, so the hidden input field keeps the keyboard and further typing refines
        // the search.
        menu.show(quantityLabel, 0, 30);
    }

    /**
     * Closes a ticket through payment. Refused when the cash session has an end date or the user
     * lacks sales.Total. Otherwise delivery orders must have a customer, taxes and rounding are
     * computed, a "ticket.total" script may take over by returning non-null, the payment dialog or
     * a fast payment collects payments, a "ticket.save" script may veto saving, and then the
     * ticket and any delivery records are saved, "ticket.close" runs and the receipt is printed,
     * emailed or sent. Returns true once saving succeeded.
     */
    private boolean settleTicket(final TicketInfo ticket, final Object ticketExt, final boolean fastPayment, final String fastPaymentMethod) {
        boolean result = false;
        if (m_App.getActiveCashDateEnd() != null) {
            new MessageInf(MessageInf.SGN_NOTICE, AppLocal.getIntString("message.cashsequenceclosed")).show(this);//$NON-NLS-1$
            result = false;
        } else if (m_App.getAppUserView().getUser().hasPermission("sales.Total")) { //$NON-NLS-1$
            try {
                // Cancelling the customer prompt for a delivery order aborts the whole settlement
                // with nothing saved.
                if (!checkDeliveryCustomer(ticket)) {
                    return false;
                }
                // When machine.keepalive is "true", dlSystem.keepalive runs before the payment
                // flow starts.
                if (StringUtils.config.getProperty("machine.keepalive").equals("true")) {
                    dlSystem.keepalive();
                }

                taxesLogic.calculateTaxes(ticket);
                // Payments are cleared only for non-negative totals; a ticket with a negative
                // total keeps its payments.
                if (ticket.getTotal() >= 0.0) {
                    ticket.resetPayments(); //Only reset if is sale
                }
                Object oshared = runEventFor(ticket, ticketExt, "ticket.total");
                if (oshared == null) {
                    // applyRounding records the configured round-off before the payable total is
                    // read for the dialog and for fast payments.
                    applyRounding(ticket);
                    double roundedTotal = ticket.getPayableTotal();
                    // Customer-facing output, the Printer.TicketTotal template and the second
                    // display, is updated before the payment dialog opens.
                    printTicketResource("Printer.TicketTotal", ticket, ticketExt);
                    if (StringUtils.m_blsecondDisplayAvailable) {
                        m_App.getSecondDisplay().changeTicket(m_oTicket);
                    }

                    JPaymentSelect paymentDialog;
                    String receiptKind;
                    if (ticket.getTicketType() == TicketInfo.RECEIPT_NORMAL) {
                        paymentDialog = receiptPaymentSelect;
                        receiptKind = "receipt";
                    } else {
                        paymentDialog = refundPaymentSelect;
                        receiptKind = "refund";
                    }
                    // Dialog defaults come from panel properties: print is on unless printselected
                    // says otherwise, email and WhatsApp are off unless enabled, and only the
                    // exact string "true" turns one on.
                    paymentDialog.setPrintSelected("true".equals(m_jbtnconfig.getProperty("printselected", "true")));
                    paymentDialog.setMailSelected("true".equals(m_jbtnconfig.getProperty("emailselected", "false")));
                    paymentDialog.setWhatsappSelected("true".equals(m_jbtnconfig.getProperty("whatsappselected", "false")));
                    // The dialog gets the same rounding settings as applyRounding, with an invalid
                    // or non-positive unit or threshold falling back to 1.00 and 0.50.
                    String roundMode = m_jbtnconfig.getProperty("rounding-mode", "none").trim().toLowerCase();
                    String roundMethod = m_jbtnconfig.getProperty("rounding-method", "nearest").trim().toLowerCase();
                    paymentDialog.setRoundOffConfig(
                            roundMode,
                            roundMethod,
                            parsePositive(m_jbtnconfig.getProperty("rounding-unit", "1.00"), 1.00),
                            parsePositive(m_jbtnconfig.getProperty("rounding-custom-threshold", "0.50"), 0.50));

                    // Show the transaction ID in the payment screen
                    paymentDialog.setTransactionID(ticket.getTransactionID());

                    // A fast payment pays exactly the rounded total with the given method name,
                    // "cash", "debt" or "magcard" from the pay helpers, and keeps the ticket's
                    // customer.
                    if (fastPayment) {
                        paymentDialog.addFastPayment(roundedTotal, fastPaymentMethod);
                    }

                    // Fast payment skips the payment dialog
                    if (fastPayment || paymentDialog.showDialog(ticket.getTotal(), roundedTotal, ticket.getCustomer(), receiptKind)) {
                        if (!fastPayment) {
                            ticket.setCustomer(paymentDialog.getCustomer());
                        }
                        // The round-off is recorded again from the dialog's payable total after
                        // payment, so the saved round-off matches what was paid.
                        applyRoundOff(ticket, paymentDialog, roundMode, roundMethod);
                        ticket.setPayments(paymentDialog.getSelectedPayments());

                        // The cashier taking payment replaces the user stamped when the ticket
                        // became active.
                        ticket.setUser(m_App.getAppUserView().getUser().getUserInfo()); // El usuario que cobra
                        if (editClosedTicket==false) { // keep ActiveCash and Date when editing a closed ticket
                            ticket.setActiveCash(m_App.getActiveCashIndex());
                            ticket.setDate(new Date()); // Le pongo la fecha de cobro
                        }

                        // A non-null result from "ticket.save" skips saving, printing and sending,
                        // and the method then returns false.
                        Object generatedToken = runEventFor(ticket, ticketExt, "ticket.save");
                        if (generatedToken == null) {

                            // Delivery path, taken when a driver has been chosen or the ticket
                            // already belongs to a delivery order. A new order (mode 0) gets a
                            // random UUID stored as DeliveryOrder before saving; an existing one
                            // (mode 1) keeps its ID.
                            if (driverSelector != null && driverSelector.getDriver() != null || ticket.getProperty("DeliveryOrder") != null) {
                               String deliveryId;
                               int mode = 0;
                               
                               if (ticket.getProperty("DeliveryOrder") != null) {
                                   deliveryId = ticket.getProperty("DeliveryOrder");
                                   mode = 1;
                               } else {
                                   deliveryId = UUID.randomUUID().toString();
                                   ticket.setProperty("DeliveryOrder", deliveryId);
                               }
                               
                               // The Driver property is refreshed only when the ticket already has
                               // one, as chooseDriver and setDriverByName set it.
                               if (ticket.getProperty("Driver") != null && driverSelector != null && driverSelector.getDriver() != null) {
                                 ticket.setProperty("Driver", driverSelector.getDriver().getName());
                               }


                               dlSales.saveTicket(ticket, m_App.getInventoryLocation(),m_App.getReceiptHost());
                               
                               // Delivery rows link delivery ID, driver ID and ticket ID: a new
                               // order inserts a row, an existing one updates driver and receipt,
                               // and an existing order without a driver updates only the receipt.
                               if (driverSelector != null && driverSelector.getDriver() != null) {
                                   if (mode == 0) {                                       
                                       dlSales.insertDeliveryOrderStandard(deliveryId, driverSelector.getDriver().getID(), ticket.getId());
                                   } else {
                                     dlSales.updateDeliveryDriverAndReceipt(deliveryId, driverSelector.getDriver().getID(), ticket.getId());
                                   }
                               } else {
                                 if (ticket.getProperty("DeliveryOrder") != null) {
                                   dlSales.updateDeliveryAndReceipt(deliveryId, ticket.getId());  
                                 }
                               }
                               
                               // A linked call (Call property) gets its status updated only when a
                               // driver is assigned.
                               if (ticket.getProperty("Call") != null && driverSelector != null && driverSelector.getDriver() != null) {
                                   dlSales.updateCallStatus(3, ticket.getProperty("Call"));
                               } 
                               
                               
                               // These events run here only if a script is configured for them;
                               // ScriptObject.executeEvent is the path that falls back to
                               // delivery-partner syncs.
                               if (driverSelector != null && driverSelector.getDriver() != null) {
                                  runEventFor(ticket, ticketExt, "ticket.orderassigned");
                                } else {
                                  runEventFor(ticket, ticketExt, "ticket.orderprepared");
                               }
                            } else {                                                                                   
                              dlSales.saveTicket(ticket, m_App.getInventoryLocation(),m_App.getReceiptHost());
                            
                            }

                            // Tickets carrying an AppOrder property also update that order's
                            // status with the active cash, the ticket ID and the ticket number.
                            if(ticket.getProperty("AppOrder") != null) {                                

                            dlSales.updateAppOrderStatus(1, m_App.getActiveCashIndex(), ticket.getId(), ticket.getTicketId(), ticket.getProperty("AppOrder"));

                            }                          
                            
                            // result becomes true as soon as the ticket is saved; printing and
                            // sending follow it.
                            result = true;
                            // The close script receives a "print" argument telling whether the
                            // user chose to print.
                            runEventFor(ticket, ticketExt, "ticket.close",
                                    new ScriptArg("print", paymentDialog.isPrintSelected()));

                            // For this cloud mode the ticket type sets the invoiceType property:
                            // type 0 gets "original" unless one is already set, type 1 gets
                            // "refund"; the ticket is then serialized to JSON with Jackson, kept
                            // in StringUtils together with the private-key resource, and stored
                            // against the ticket ID.
                            if (StringUtils.config.getProperty("machine.cloud_mode").equals("ZATCA")) {
                                // fill proper invoice type before saving the invoice
                                if (ticket.getTicketType() == 0 && ticket.getProperty("invoiceType") == null) {
                                    ticket.setProperty("invoiceType", "original");
                                } else if (ticket.getTicketType() == 1) {
                                    ticket.setProperty("invoiceType", "refund");
                                }
                                // Create json for zatca
                                ObjectMapper Obj = new ObjectMapper();
                                String jsonStr = Obj.writeValueAsString(ticket);
                                StringUtils.m_sZatcaJson = jsonStr;
                                StringUtils.m_sZatcaPrivateKey = dlSystem.getResourceAsText("zatca.privateKey");
                                // Store the json for zatca
                                dlSales.getZatcaInvoiceInsert(ticket.getId(), jsonStr);
                            }

                            // Imprimo el ticket
                            printTicketResource(paymentDialog.isPrintSelected() ? "Printer.Ticket" : "Printer.Ticket2", ticket, ticketExt);

                            // Send the receipt as a text attachment
                            if (paymentDialog.isMailSelected() && m_messageEmail.isEnabled() && ticket.getCustomer() != null && ticket.getCustomer().getEmail() != null && StringUtils.isValidEmail(ticket.getCustomer().getEmail())) {
                                // The attachment is the preview parser's text output of
                                // Printer.Ticket, named after the printed ticket ID, e.g.
                                // SalesReceipt_42.txt; it is sent only when email is chosen and
                                // enabled and the customer has a valid address.
                                printTicketPreview("Printer.Ticket", ticket, ticketExt);
                                String filename = "SalesReceipt_" + ticket.printId() + ".txt";
                                m_messageEmail.SendMailwithAttachment(ticket.getCustomer().getEmail(), "Sales receipt from " + m_App.getProperties().getHost(),
                                        "Dear Customer,\r\n\r\n"
                                        + "We are happy to offer you the facility of receiving sales receipt on email. Now, you can access your sales receipt from anywhere in the world. This is something you cannot do with printed documents.\r\n\r\n"
                                        + "You can view the attached file in the browser itself or download the file to open it using any text editor.\r\n\r\n"
                                        + "Thank you,\r\n"
                                        + "Acme Retail Online Services\r\n"
                                        + "www.acmeretail.example",
                                        ticketPreviewPrinter.getFormattedFile(),
                                        filename);
                            }

                            // Send the receipt through a WhatsApp template message
                            if (paymentDialog.isWhatsappSelected() && ticket.getCustomer() != null && ticket.getCustomer().getPhone() !=null  ) {
                                // Template name and language come from configuration, falling back
                                // to "sales_receipt" and "en" when blank; the printed ticket ID
                                // and total fill the template.
                                String whatsappTemplate =    StringUtils.config.getProperty("whatsapp.receipt_template");
                                String whatsappLanguage =   StringUtils.config.getProperty("whatsapp.receipt_language");
                                MessageWhatsApp.sendTemplateMessage(ticket.getCustomer().getPhone(),
                                        (whatsappTemplate == null || whatsappTemplate.trim().length() == 0) ? "sales_receipt" : whatsappTemplate, 
                                        (whatsappLanguage == null || whatsappLanguage.trim().length() == 0) ? "en" : whatsappLanguage, 
                                        ticket.printId(),
                                        ticket.printTotal());
                                
                            }
                        }
                    } else {
                        result = false;
                    }
                }
            } catch (TaxesException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotcalculatetaxes")).show(this);//$NON-NLS-1$
                if (m_oTicket.printId() == "") {
                    result = false;
                } else {
                    result = true;
                }

            } catch (BasicException e) {
                new MessageInf(MessageInf.SGN_WARNING, e.getMessage()).show(this);//$NON-NLS-1$
                if (m_oTicket.printId() == "") {
                    result = false;
                } else {
                    result = true;
                }
            } catch (Exception e) {
                new MessageInf(MessageInf.SGN_WARNING, e.getMessage()).show(this);//$NON-NLS-1$
                if (m_oTicket.printId() == "") {
                    result = false;
                } else {
                    result = true;
                }
            }
            // Taxes, payments and round-off are cleared on m_oTicket after every attempt that
            // passed the permission check, so a cancelled payment starts afresh next time.
            m_oTicket.resetTaxes();
            m_oTicket.resetPayments();
            m_oTicket.resetRoundOff();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Only delivery orders without a customer need action: the user is told, a customer finder
     * opens, and the chosen customer is loaded in full, linked to any call and given the chosen
     * delivery address. Returns false when nothing is chosen or loading fails, which stops
     * settleTicket.
     */
    private boolean checkDeliveryCustomer(TicketInfo ticket) {
        if (ticket.getProperty("DeliveryOrder") == null || ticket.getCustomer() != null) {
            return true;
        }
        JOptionPane.showMessageDialog(this, "Customer details are required before billing this delivery order.", "Customer Pending", JOptionPane.INFORMATION_MESSAGE);
        JCustomerFinder finder = JCustomerFinder.getCustomerFinder(this, dlCustomers, true);
        finder.search(null);
        finder.setVisible(true);
        CustomerInfo customer = finder.getSelectedCustomer();
        if (customer == null) {
            return false;
        }
        try {
            ticket.setCustomer(dlSales.loadCustomerExt(customer.getId()));
            if (ticket.getProperty("Call") != null) {
                dlSales.updateCallCustomer(customer.getId(), ticket.getProperty("Call"));
            }
            if (ticket.getCustomer() != null && finder.getSelectedAddress() != null) {
                ticket.getCustomer().setDeliveryAddress(finder.getSelectedAddress().toString());
                ticket.setProperty("DeliveryAddress", finder.getSelectedAddress().toString());
            }
            runEvent("ticket.customerchanged");
            refreshTicketView();
            return true;
        } catch (BasicException e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindcustomer"), e).show(this);
            return false;
        }
    }

    /**
     * Renders an XML resource with Velocity and prints it. Templates see taxes, taxeslogic,
     * business, ticket, place and token, the ticket number counted from the active cash's starting
     * token, e.g. ticket 105 with cash token 100 prints token 5. A missing resource or a script or
     * printer error only shows a warning.
     */
    private void printTicketResource(String resource, TicketInfo ticket, Object ticketEXT) {

        String sresource = dlSystem.getResourceAsXML(resource);

        if (sresource == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("taxes", taxesKeyed);
                script.put("taxeslogic", taxesLogic);
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("ticket", ticket);
                script.put("place", ticketEXT);
                // token counts tickets from the start of the active cash
                script.put("token", ticket.getTicketId() - m_App.getActiveCashToken());

                ticketPrinter.printTicket(script.eval(sresource).toString());
            } catch (ScriptException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            }
        }
    }

    /**
     * Same variables as printTicketResource, but the output goes to the preview parser, from which
     * settleTicket reads the formatted text for email.
     */
    private void printTicketPreview(String resource, TicketInfo ticket, Object ticketEXT) {
        String sresource = dlSystem.getResourceAsXML(resource);
        if (sresource == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("taxes", taxesKeyed);
                script.put("taxeslogic", taxesLogic);
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("ticket", ticket);
                script.put("place", ticketEXT);
                script.put("token", ticket.getTicketId() - m_App.getActiveCashToken());
                ticketPreviewPrinter.printTicket(script.eval(sresource).toString());
            } catch (ScriptException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            }
        }
    }

    // Same as printTicketResource, without the token
    private void printTicketNoToken(String resource, TicketInfo ticket, Object place) {
        String template = dlSystem.getResourceAsXML(resource);
        if (template == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("taxes", taxesKeyed);
                script.put("taxeslogic", taxesLogic);
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("ticket", ticket);
                script.put("place", place);
                ticketPrinter.printTicket(script.eval(template).toString());
            } catch (ScriptException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            }
        }
    }

    /**
     * Returns the tariff's sale price for one product, or null when the tariff does not list it or
     * the lookup fails after a warning; the ID is wrapped in quotes because getTariffByProdIds
     * takes the same quoted list reapplyTariff builds.
     */
    private Double findTariffPrice(String tariffidx, String productID) {
        try {
            List<ProductInfoExt> productstariff = dlSales.getTariffByProdIds(tariffidx, "'" + productID + "'");
            if (productstariff.size() > 0) {
                return productstariff.get(0).getPriceSell();
            } else {
                return null;
            }
        } catch (BasicException e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.errorchangetariff"), e).show(this);
            return null;
        }
    }

    /**
     * Reprices every line for a tariff: the lines' product IDs are gathered into one quoted list,
     * tariff prices are fetched in one query, and each line's sale price becomes its tariff price
     * or, when missing, its own price again. Each line then passes through setLine, which fires
     * "ticket.setline" and refreshes totals per line. After a lookup error the price list stays
     * empty, so every line falls back to its own price.
     */
    private void reapplyTariff(String tariffidx) {
        List<ProductInfoExt> productstariff = new ArrayList<ProductInfoExt>();

        try {
            // E.g. two lines give ", 'P1', 'P2'"; substring(1) drops the leading comma.
            String productids = "";
            for (int i = 0; i < m_oTicket.getLinesCount(); i++) {
                TicketLineInfo oLine = m_oTicket.getLine(i);
                if (oLine.getProductID() != null) {
                    productids += ", '" + oLine.getProductID() + "'";
                }
            }
            if (productids.length() > 0) {
                productstariff = dlSales.getTariffByProdIds(tariffidx, productids.substring(1));
            }
        } catch (BasicException e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.errorchangetariff"), e).show(this);

        }

        for (int i = 0; i < m_oTicket.getLinesCount(); i++) {
            boolean found = false;
            TicketLineInfo oLine = m_oTicket.getLine(i);
            if (oLine.getPrice()>=0) { // Skip negative price lines
                Iterator<ProductInfoExt> it = productstariff.iterator();
                while (it.hasNext() && !found) {
                    ProductInfoExt pr = it.next();
                    if (pr.getID().equals(oLine.getProductID())) {
                        oLine.setSalePrice(pr.getPriceSell());
                        found = true;
                    }
                }
                if (!found) {
                    oLine.setSalePrice(oLine.getPrice());
                }
            }
            setLine(i, oLine);
        }
    }

    /**
     * Finds the tariff area by exact name and applies it: lines are repriced first, then
     * TariffArea and TariffID are stored so lines added later take tariff prices, and the button
     * shows the initial. An unknown name changes nothing and a null ticket is ignored; repricing
     * and properties act on m_oTicket.
     */
    private void setTariffArea(String tariffnamex, final TicketInfo ticket, final Object ticketext) {

        if (ticket != null) {
            try {
                List<TariffInfo> tariffareas = dlSales.getTariffAreaList();
                for (int i = 0; i < tariffareas.size(); i++) {
                    TariffInfo ti = tariffareas.get(i);
                    if (ti.getName().equals(tariffnamex)) {
                        reapplyTariff(ti.getID());
                        m_oTicket.setProperty("TariffArea", ti.getName());
                        m_oTicket.setProperty("TariffID", ti.getID());

                        tariffButton.setText(ti.getName().substring(0, 1));

                    }
                }
            } catch (Exception e) {
                new MessageInf(e).show(this);

            }
        }

    }

    /**
     * Picks a driver by exact name for scripts without showing the selector: the selector is
     * created, each matching driver is set in turn so the last match wins, and its name is stored
     * in the Driver property. No match leaves no driver and shows a warning; settleTicket then
     * does not treat the ticket as driver-assigned.
     */
    private void setDriverByName(String driverNameX, TicketInfo ticket) {
        if (ticket != null) {
            try {
                List<DriverInfo> drivers = dlSales.getDrivers();
                driverSelector = SelectDriver.getSelectDriver(this, m_App, drivers, dlSystem, null);
                driverSelector.setDriver(null);
                for (DriverInfo dr : drivers) {
                    if (dr.getName().equals(driverNameX)) {
                        driverSelector.setDriver(dr);
                        m_oTicket.setProperty("Driver", dr.getName());                        
                    }
                }
                if (driverSelector.getDriver() == null) {
                    new MessageInf(MessageInf.SGN_WARNING, "Driver not found.").show(this);
                }
            } catch (Exception e) {
                new MessageInf(e).show(this);
            }
        }
    }

    /**
     * Compiles the report from the given file path on every call, fills it with one data row
     * holding TICKET and PLACE plus the TAXESLOGIC parameter, and prints all pages to the printer
     * named by machine.printername; any failure only shows a report warning.
     */
    private void printReport2(String resourcefile, TicketInfo ticket, Object ticketext) {
        try {
            JasperReport jr = JasperCompileManager.compileReport(resourcefile);

            Map reportparams = new HashMap();
            reportparams.put("TAXESLOGIC", taxesLogic);

            Map reportdata = new HashMap();
            reportdata.put("TICKET", ticket);
            reportdata.put("PLACE", ticketext);

            JasperPrint jp = JasperFillManager.fillReport(jr, reportparams, new JRMapArrayDataSource(new Object[]{reportdata}));

            PrintService service = ReportUtils.getPrintService(m_App.getProperties().getProperty("machine.printername"));
            JRPrinterAWT.printPages(jp, 0, jp.getPages().size() - 1, service);
        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotloadreport"), e).show(this);
        }
    }

    /**
     * Loads the report from the classpath: a precompiled resourcefile.ser is deserialized when
     * present, otherwise resourcefile.jrxml is compiled. A matching resource bundle is attached
     * when found and silently skipped when missing; data, parameters and printing follow
     * printReport2.
     */
    private void printReportResource(String resourcefile, TicketInfo ticket, Object ticketext) {

        try {
            // Primero obtenemos el script

            InputStream in = getClass().getResourceAsStream(resourcefile + ".ser");
            JasperReport jr;
            if (in == null) {
                // no la tenemos serializada
                InputStream xin = getClass().getResourceAsStream(resourcefile + ".jrxml");
                try {
                    jr = JasperCompileManager.compileReport(JRXmlLoader.load(xin));
                } finally {
                    if (xin != null) {
                        xin.close();
                    }
                }
            } else {
                try {
                    ObjectInputStream oin = new ObjectInputStream(in);
                    jr = (JasperReport) oin.readObject();
                    oin.close();
                } finally {
                    in.close();
                }
            }

            Map reportparams = new HashMap();
            try {
                reportparams.put("REPORT_RESOURCE_BUNDLE", ResourceBundle.getBundle(resourcefile + ".properties"));
            } catch (MissingResourceException e) {
            }
            reportparams.put("TAXESLOGIC", taxesLogic);

            Map reportdata = new HashMap();
            reportdata.put("TICKET", ticket);
            reportdata.put("PLACE", ticketext);

            JasperPrint jp = JasperFillManager.fillReport(jr, reportparams, new JRMapArrayDataSource(new Object[]{reportdata}));
            PrintService service = ReportUtils.getPrintService(m_App.getProperties().getProperty("machine.printername"));
            JRPrinterAWT.printPages(jp, 0, jp.getPages().size() - 1, service);
        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotloadreport"), e).show(this);
        }
    }

    /**
     * Echoes a line and the running total to the device through the Printer.TicketLine template;
     * null clears the customer display instead. The second display, when available, gets the whole
     * ticket either way.
     */
    private void printLineToDisplay(TicketLineInfo line) {
        if (line == null) {
            m_App.getDeviceTicket().getDeviceDisplay().clearVisor();
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("ticketline", line);
                script.put("total", m_oTicket.printTotal());
                ticketPrinter.printTicket(script.eval(dlSystem.getResourceAsXML("Printer.TicketLine")).toString());
            } catch (ScriptException script) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintline"), script).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintline"), e).show(this);
            }
        }
        if (StringUtils.m_blsecondDisplayAvailable) {
            m_App.getSecondDisplay().changeTicket(m_oTicket);
        }
    }

    /**
     * Evaluates the script resource named resourcescript with the current selection passed in. On
     * a script error the message is shown and returned, so callers that read non-null as "handled"
     * skip their default action after a failing script.
     */
    private Object runScript(ScriptObject script, String resourcescript, ScriptArg... args) {
        try {
            script.setSelectedIndex(m_ticketlines.getSelectedIndex());
            return script.evalScript(dlSystem.getResourceAsXML(resourcescript), args);
        } catch (ScriptException e) {
            MessageInf message = new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotexecute"), e);
            message.show(this);
            return message;
        }
    }

    /**
     * Runs the script resource named by code against the active ticket, then rebuilds the view and
     * restores the selection the script left, falling back to the last line.
     */
    public void evalScriptAndRefresh(final String code, ScriptArg... args) {

        if (code == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotexecute")).show(this);
        } else {
            ScriptObject script = new ScriptObject(m_oTicket, m_oTicketExt);
            script.setSelectedIndex(m_ticketlines.getSelectedIndex());
            runScript(script, code, args);

            refreshTicketView();
            selectLineIndex(script.getSelectedIndex());
        }
    }

    /**
     * Taxes are recalculated first so the template prints current tax totals.
     */
    public void printTicket(String sresourcename) {
        if (sresourcename == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotexecute")).show(this);
        } else {
            try {
                taxesLogic.calculateTaxes(m_oTicket);
                printTicketResource(sresourcename, m_oTicket, m_oTicketExt);
            } catch (TaxesException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotcalculatetaxes")).show(this);
            }
        }
    }

    /**
     * Reprints the most recently saved ticket with no place object, recalculating its taxes before
     * printing.
     */
    public void printLastTicket(String sresourcename) {
        try {
            TicketInfo ticket = dlSales.loadLastTicket();

            if (ticket == null) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.notexiststicket")).show(this);
            } else if (sresourcename == null) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotexecute")).show(this);
            } else {
                try {
                    taxesLogic.calculateTaxes(ticket);
                    printTicketResource(sresourcename, ticket, null);
                } catch (TaxesException e) {
                    new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotcalculatetaxes")).show(this);
                }
            }
        } catch (BasicException e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotloadticket"), e).show(this);
        }
    }

    /**
     * Entry for other panels: the ticket becomes active first, so the view and settleTicket's
     * final resets act on it.
     */
    public boolean closeWithPanelContext(TicketInfo ticket, String ticketext, boolean fastPayment, String fastPaymentMethod) {
        setActiveTicket(ticket, ticketext);
        return settleTicket(ticket, ticketext, fastPayment, fastPaymentMethod);
    }

    
    /**
     * Pays the active ticket in cash without the payment dialog.
     */
    public void payCash1() {
        // Fast cash payment of the active ticket; an empty ticket is ignored and a settled one
        // leaves the bag.
        try {
            if (m_oTicket.getLinesCount() > 0) {
                if (settleTicket(m_oTicket, m_oTicketExt, true, "cash")) {
                    ticketsBag.deleteTicket();
                }
            }
        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, "Payment error.", e).show(this);
        }
    }
    

    
    /**
     * Show item attribute properties
     */
    public void showProperties1() {
        try {
            onAttributes(null);
        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, "Properties error.", e).show(this);
        }
    }
    
    
    /**
     * A failed lookup throws, so callers can tell no stock from an error.
     */
    public double getStock1(String locationx, String productID) {
        // The location may be null, as the single-argument ScriptObject overload passes it.
        double vx=0;
        try {
            vx = dlSales.getStock(locationx, productID);
        } catch (Exception e) {        
            throw new IllegalStateException(e.getMessage(), e);
        }
        return vx;
    }
    
    /**
     * Unlike getStock1, a failed cost lookup is swallowed and returns 0.
     */
    public double getCost1(String locationx, String productID) {
        double vx=0;
        try {
            vx = dlSales.getCost(locationx, productID);
        } catch (Exception e) {        
        }
        return vx;
    }

    /**
     * Failures are rethrown unchecked so the calling script sees them.
     */
    public void savePrice1(double price, String productID) {
        try {
            dlSales.savePrice(price, productID);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
    
    /**
     * Same as payCash1 with the payment method "debt".
     */
    public void payDebt1() {
        try {
            if (m_oTicket.getLinesCount() > 0) {
                if (settleTicket(m_oTicket, m_oTicketExt, true, "debt")) {
                    ticketsBag.deleteTicket();
                }
            }
        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, "Payment error.", e).show(this);
        }
    }
    
    
    /**
     * Same as payCash1 with the payment method "magcard".
     */
    public void payCard1() {
        try {
            if (m_oTicket.getLinesCount() > 0) {
                if (settleTicket(m_oTicket, m_oTicketExt, true, "magcard")) {
                    ticketsBag.deleteTicket();
                }
            }
        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, "Payment error.", e).show(this);
        }
    }
    
    
    /**
     * Inserts the product from the add dialog with a fresh random UUID as its ID; errors go only
     * to standard error.
     */
    public void createProduct1() {
        try {
            ProductInfoExt prodExt= JProductAdd.showMessage(this, m_App, dlSales);           
            prodExt.setID(UUID.randomUUID().toString());
            dlSales.insertProduct(prodExt);        
        } catch (Exception e) {
            System.err.println(e.getMessage());           
        }
    }
    /**
     * Looks up the line's product by its printed code, edits it in the add dialog, and writes back
     * reference, code, name, sale price, category and tax category against the product's ID, as
     * parameters 1 to 7.
     */
    public void editProduct1(TicketLineInfo line) {
        try {
            // 1. Get the product by code 2. Edit it in the product dialog
            ProductInfoExt pxA;
            ProductInfoExt pxB;
            pxA= dlSales.getProductInfoByCode(line.printCode());                       
            pxB= JProductAdd.showMessage(this, m_App, dlSales, pxA);
        
                        
            // 3. Update product ext
            dlSales.updateProduct().exec(new DataParams() { public void writeValues() {                       
                        setString(1, pxB.getReference());                        
                        setString(2, pxB.getCode());
                        setString(3, pxB.getName());                                                
                        setDouble(4,pxB.getPriceSell());
                        setString(5, pxB.getCategoryID());                        
                        setString(6, pxB.getTaxCategoryID());
                        setString(7, pxB.getID());                                               
                        }});                            
        } catch (Exception e) {
            System.err.println(e.getMessage());               
            
        }
    }
            


    /**
     * Runs the script configured for an event against the active ticket, or returns null at once
     * when none is configured. After the script the view is rebuilt and the selection set to the
     * index the script left; callers use a non-null result to skip their own default action.
     */
    private Object runEvent(String eventkey, ScriptArg... args) {
        String code = m_jbtnconfig.getEvent(eventkey);

        if (code == null) {
            return null;
        } else {
            ScriptObject script = new ScriptObject(m_oTicket, m_oTicketExt);
            script.setSelectedIndex(m_ticketlines.getSelectedIndex());
            Object result = runScript(script, code, args);

            refreshTicketView();
            selectLineIndex(script.getSelectedIndex());

            return result;
        }
    }

    /**
     * Like runEvent, but for any ticket and without refreshing the view or selection, as needed
     * when the ticket is not, or not yet, the displayed one.
     */
    private Object runEventFor(TicketInfo ticket, Object ticketext, String eventkey, ScriptArg... args) {
        String code = m_jbtnconfig.getEvent(eventkey);

        if (code == null) {
            return null;
        } else {
            ScriptObject script = new ScriptObject(ticket, ticketext);
            return runScript(script, code, args);
        }
    }

    // Funciones de ayuda
    public String getResourceAsXML(String sresourcename) {
        return dlSystem.getResourceAsXML(sresourcename);
    }

    public BufferedImage getResourceAsImage(String sresourcename) {
        return dlSystem.getResourceAsImage(sresourcename);
    }

    /**
     * Selects iIndex when valid, otherwise the last line, e.g. -1 on a three-line ticket selects
     * index 2; an empty or null ticket selects nothing.
     */
    private void selectLineIndex(int iIndex) {

        if (m_oTicket != null) {
            if (iIndex >= 0 && iIndex < m_oTicket.getLinesCount()) {
                m_ticketlines.setSelectedIndex(iIndex);
            } else if (m_oTicket.getLinesCount() > 0) {
                m_ticketlines.setSelectedIndex(m_oTicket.getLinesCount() - 1);
            }
        }
    }

    /**
     * Filters the active discounts for a ticket, dropping those that need a higher pre-discount
     * subtotal, those worth nothing on this ticket, and those tied to a customer category other
     * than the customer's tax category; a ticket without a customer keeps only discounts with no
     * category. A failed load shows the error and returns an empty list.
     */
    private List<DiscountInfo> findEligibleDiscounts(TicketInfo ticket) {
        List<DiscountInfo> eligibleDiscounts = new ArrayList<DiscountInfo>();
        try {
            List<DiscountInfo> discountList = dlSales.getActiveDiscountList().list();
            String customerTaxCategory = ticket.getCustomer() == null ? null : ticket.getCustomer().getTaxCustCategoryID();
            for (DiscountInfo discountInfo : discountList) {
                // A configured Min Order Value gates the discount on the pre-discount subtotal of the bill.
                if (ticket.getSubTotalBeforeDiscount() < discountInfo.getMinTotal()) {
                    continue;
                }
                if (discountInfo.calculateAmount(ticket) <= 0.0) {
                    continue;
                }
                String customerCategory = discountInfo.getCustomerCategory();
                if (customerCategory != null && !customerCategory.equals(customerTaxCategory)) {
                    continue;
                }
                eligibleDiscounts.add(discountInfo);
            }
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }
        return eligibleDiscounts;
    }

    /**
     * Applies a single ticket discount in place of any earlier one, from one of three sources: a
     * DiscountInfo computes its own amount; a percent is a fraction of the gross total before
     * discount, e.g. 0.10 of 80.00 gives 8.00; a plain amount is used as given. The amount is
     * capped at the gross total, so 100.00 off a 60.00 ticket records 60.00, and a zero or
     * negative result beeps and changes nothing.
     */
    private void applyDiscount2(TicketInfo ticket, DiscountInfo discountInfo, Double amount, Double percent) {
        double discountAmount;
        String discountName;
        String discountId = null;
        String discountType;
        double discountValue;

        if (discountInfo != null) {
            discountAmount = discountInfo.calculateAmount(ticket);
            discountName = discountInfo.getName();
            discountId = discountInfo.getId();
            discountType = discountInfo.getType();
            discountValue = discountInfo.getValue();
        } else if (percent != null) {
            discountAmount = Math.max(0.0, ticket.getGrossTotalBeforeDiscount() * percent);
            discountName = "Manual Discount " + Formats.PERCENT.formatValue(percent);
            discountType = "P";
            discountValue = percent;
        } else {
            // A missing or negative amount counts as 0 and is rejected by the check below.
            discountValue = Math.max(0.0, amount == null ? 0.0 : amount);
            discountAmount = Math.min(discountValue, Math.max(0.0, ticket.getGrossTotalBeforeDiscount()));
            discountName = "Manual Discount";
            discountType = "A";
        }

        if (discountAmount <= 0.0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        discountAmount = Math.min(discountAmount, Math.max(0.0, ticket.getGrossTotalBeforeDiscount()));
        ticket.resetDiscounts();
        ticket.getDiscounts().add(new TicketDiscountInfo(discountId, discountName, discountType, discountValue, discountAmount));
        refreshTicketView();
        runEvent("ticket.change");
    }

    /**
     * Sets the ticket's round-off from the rounding-mode, -method, -unit and -custom-threshold
     * properties. Modes none, false and disabled clear it, and manual clears it here too, leaving
     * settleTicket to record the dialog's total through applyRoundOff; any other mode records the
     * original and rounded totals, both passed through RoundUtils.round.
     */
    private void applyRounding(TicketInfo ticket) {
        if (ticket == null) {
            return;
        }

        String mode = m_jbtnconfig.getProperty("rounding-mode", "none").trim().toLowerCase();
        if ("none".equals(mode) || "false".equals(mode) || "disabled".equals(mode)) {
            ticket.resetRoundOff();
            return;
        }

        String method = m_jbtnconfig.getProperty("rounding-method", "nearest").trim().toLowerCase();
        double unit = parsePositive(m_jbtnconfig.getProperty("rounding-unit", "1.00"), 1.00);
        double threshold = parsePositive(m_jbtnconfig.getProperty("rounding-custom-threshold", "0.50"), 0.50);

        double originalTotal = ticket.getTotal();
        double roundedTotal = roundValue(originalTotal, method, unit, threshold);

        if ("manual".equals(mode)) {
            ticket.resetRoundOff();
            return;
        }

        roundedTotal = RoundUtils.round(roundedTotal);
        ticket.setRoundOff(RoundUtils.round(originalTotal), roundedTotal, mode, method);
    }

    private void applyRoundOff(TicketInfo ticket, JPaymentSelect paymentDialog, String mode, String method) {
        ticket.setRoundOff(RoundUtils.round(ticket.getTotal()), RoundUtils.round(paymentDialog.getPayableTotal()), mode, method);
    }

    /**
     * Rounds the magnitude to a multiple of unit and restores the sign, so negative totals round
     * symmetrically. For 12.37 with unit 0.05 (247.4 units), down and nearest give 12.35, up gives
     * 12.40, and custom with threshold 0.5 gives 12.35 since the fraction 0.4 is below it; the
     * threshold is a fraction of one unit, so threshold 0.3 rounds 12.37 up to 12.40.
     */
    private double roundValue(double value, String method, double unit, double threshold) {
        double sign = value < 0.0 ? -1.0 : 1.0;
        double scaled = Math.abs(value) / unit;

        double roundedUnits;
        if ("down".equals(method)) {
            roundedUnits = Math.floor(scaled);
        } else if ("up".equals(method)) {
            roundedUnits = Math.ceil(scaled);
        } else if ("custom".equals(method)) {
            double floor = Math.floor(scaled);
            double fraction = scaled - floor;
            roundedUnits = fraction >= threshold ? floor + 1.0 : floor;
        } else {
            roundedUnits = Math.round(scaled);
        }

        return sign * roundedUnits * unit;
    }

    /**
     * Falls back to defaultValue for null, blank, unparsable, zero or negative input, e.g. "0.05"
     * gives 0.05 and "-1" gives the default.
     */
    private double parsePositive(String value, double defaultValue) {
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            double number = Double.parseDouble(value.trim());
            return number > 0.0 ? number : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Named value handed to a script; evalScript puts each one into the engine under its key after
     * the standard variables, so an argument can replace one of them.
     */
    public static class ScriptArg {

        private String key;
        private Object value;

        public ScriptArg(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }

    // environment for scripting
    public class ScriptObject {

        /**
         * A new ScriptObject is created for each script run in runEvent, runEventFor and
         * evalScriptAndRefresh, so these fields live for one evaluation.
         */
        private TicketInfo ticketInfo;
        private Object place;
        private int selectedIndex;
        /**
         * Guards syncDeliveryPartnerOrderAccepted within one script run; every new ScriptObject
         * starts with it false.
         */
        private boolean deliveryAccepted;

        /**
         * Private, so only this panel creates script environments; the caller sets the selected
         * index before the script runs.
         */
        private ScriptObject(TicketInfo ticketInfo, Object place) {
            this.ticketInfo = ticketInfo;
            this.place = place;
        }

        /**
         * Gives scripts the typed price only when one was entered with no multiplier, the same
         * condition buttonTransition uses; otherwise 0.0.
         */
        public double getInputValue() {
            return quantityState == INPUT_DECIMAL && priceState == INPUT_IDLE
                    ? readInputPrice() : 0.0;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        /**
         * Prints a Jasper report for this ticket.
         */
        public void printReport(String resourcefile) {
            printReport2(resourcefile, ticketInfo, place);
        }

        /**
         * Prints a ticket resource for this ticket.
         */
        public void printTicket(String resourcefile) {
            printTicketResource(resourcefile, ticketInfo, place);
        }

        /**
         * Records a removed line.
         */
        public void keepLine(TicketLineInfo oldline) {
            // Writes a removed-line record: a random ID, the date and number of the active ticket
            // m_oTicket, the product name, quantity, sale price and properties of the removed
            // line, the user name and the active cash index; errors are only printed.
            try {
            dlSystem.execLineRemoved(new Object[]{UUID.randomUUID().toString(), 
                                                  m_oTicket.getDate(), 
                                                  m_oTicket.getTicketId(), 
                                                  oldline.getProductName(), 
                                                  oldline.getMultiply(), 
                                                  oldline.getSalePrice(),                            
                                                  oldline.getProperties(),                                 
                                                  m_App.getAppUserView().getUser().getName(),                                                  
                                                  m_App.getActiveCashIndex()});                    
            } catch (BasicException e) {    
                System.err.println(e.getMessage());
            }
        }
                
                
        
        /**
         * Saves the ticket to the ticket history.
         * Gets and reserves an order number first if the ticket has none.
         */
        public void keepTicket( TicketInfo ticket) {
            // Stores a history row for a ticket. When the script's ticket has no OrderNumber
            // property, the next order number for the active cash is fetched, stored on it, and
            // the TICKETSNUM_ORDER counter is set to that number plus one. The row holds a random
            // ID, that order number, the passed ticket's name and object, the bag's billing mode,
            // the place, the current time, the user and the active cash; errors are only printed.
            try {

            if (ticketInfo.getProperty("OrderNumber")==null) {        
                ticketInfo.setOrderNumber(dlSystem.getNextOrderNumber(m_App.getActiveCashIndex()));  
                ticketInfo.setProperty("OrderNumber", ticketInfo.getOrderNumber().toString());
                new StaticSentence(m_App.getSession()
                        ,"UPDATE TICKETSNUM_ORDER SET ID=? WHERE MONEY LIKE ?"
                        , new SerializerWriteBasic(Datas.INT, Datas.STRING)).exec(ticketInfo.getOrderNumber()+1,m_App.getActiveCashIndex());        
            }
                
            dlSystem.execInsertTicketHistory(new Object[]{UUID.randomUUID().toString(), 
                                                  Integer.parseInt(ticketInfo.getProperty("OrderNumber")), 
                                                  ticket.getName(), 
                                                  ticket, 
                                                  ticketsBag.getBillingMode(),
                                                  place,                                                                                                   
                                                  new Date(),
                                                  m_App.getAppUserView().getUser().getName(),                                                  
                                                  m_App.getActiveCashIndex()});                    
            } catch (BasicException e) {    
                System.err.println(e.getMessage());
            }
        }
                
        /**
         * A started order is reported to the partner as preparing.
         */
        public void syncDeliveryPartnerOrderStarted() {
            syncDeliveryPartnerOrderPreparing();
        }

        /**
         * Syncing applies only to a ticket that came from a delivery call: a DeliveryCall place or
         * a non-empty Call property.
         */
        private boolean canSyncDelivery(String eventName) {
            if (ticketInfo == null) {
                return false;
            }
            if (place instanceof DeliveryCall || hasCallId()) {
                return true;
            }
            return false;
        }

        private boolean hasCallId() {
            String callId = ticketInfo == null ? null : ticketInfo.getProperty("Call");
            return callId != null && callId.length() > 0;
        }

        /**
         * A string place, trimmed, is the key passed to the partner connector; any other place, or
         * a blank string, gives null.
         */
        private String getDeliveryKey() {
            if (!(place instanceof String)) {
                return null;
            }
            String value = ((String) place).trim();
            return value.length() == 0 ? null : value;
        }

        /**
         * Each sync method checks eligibility, builds a connector from the app properties and
         * passes either the DeliveryCall or the ticket with its delivery key; failures are printed
         * and never reach the script.
         */
        public void syncDeliveryPartnerOrderReceived() {
            if (!canSyncDelivery("syncDeliveryPartnerOrderReceived")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    connector.syncOrderReceived((DeliveryCall) place, ticketInfo);
                } else {
                    connector.syncOrderReceived(ticketInfo, getDeliveryKey());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        public void syncDeliveryPartnerOrderAccepted() {
            if (!canSyncDelivery("syncDeliveryPartnerOrderAccepted")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                // The accepted state is sent at most once per ScriptObject, that is once per
                // script run, however often a script calls this.
                if (deliveryAccepted) {
                    return;
                }
                deliveryAccepted = true;
                if (place instanceof DeliveryCall) {
                    connector.syncOrderAccepted((DeliveryCall) place, ticketInfo);
                } else {
                    connector.syncOrderAccepted(ticketInfo, getDeliveryKey());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        public void syncDeliveryPartnerOrderRejected() {
            if (!canSyncDelivery("syncDeliveryPartnerOrderRejected")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    connector.syncOrderRejected((DeliveryCall) place, ticketInfo);
                } else {
                    connector.syncOrderRejected(ticketInfo, getDeliveryKey());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        public void syncDeliveryPartnerOrderPreparing() {
            if (!canSyncDelivery("syncDeliveryPartnerOrderPreparing")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    connector.syncOrderPreparing((DeliveryCall) place, ticketInfo);
                } else {
                    connector.syncOrderPreparing(ticketInfo, getDeliveryKey());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        public void syncDeliveryPartnerOrderPrepared() {
            if (!canSyncDelivery("syncDeliveryPartnerOrderPrepared")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    // The prepared state is reported to the partner as order ready.
                    connector.syncOrderReady((DeliveryCall) place, ticketInfo);
                } else {
                    connector.syncOrderReady(ticketInfo, getDeliveryKey());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        public void syncDeliveryPartnerOrderAssigned() {
            if (!canSyncDelivery("syncDeliveryPartnerOrderAssigned")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    // The assigned driver is the one held by driverSelector, or null when none was
                    // chosen.
                    connector.syncDriverAssigned((DeliveryCall) place, ticketInfo, driverSelector == null ? null : driverSelector.getDriver());
                } else {
                    connector.syncDriverAssigned(ticketInfo, driverSelector == null ? null : driverSelector.getDriver(), getDeliveryKey());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        public void syncDeliveryPartnerOrderReadyThenAssigned() {
            if (!canSyncDelivery("syncDeliveryPartnerOrderReadyThenAssigned")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    connector.syncOrderReadyThenDriverAssigned((DeliveryCall) place, ticketInfo, driverSelector == null ? null : driverSelector.getDriver());
                } else {
                    // Without a DeliveryCall place only the driver assignment is sent, not the
                    // ready state.
                    connector.syncDriverAssigned(ticketInfo, driverSelector == null ? null : driverSelector.getDriver(), getDeliveryKey());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        /**
         * Lets a script trigger another event on the same ticket and place. When no script is
         * configured for the event and its name is ticket.orderreceived, orderaccepted,
         * orderrejected, orderprepared or orderassigned, the matching partner sync runs directly;
         * otherwise the configured script, if any, runs and its result is returned.
         */
        public Object executeEvent(String eventName) {
            // handleSyncEvent is reached only when no script exists, so a configured script always
            // replaces the built-in sync.
            if (m_jbtnconfig.getEvent(eventName) == null && handleSyncEvent(eventName)) {
                return null;
            }
            return runEventFor(ticketInfo, place, eventName);
        }

        private boolean handleSyncEvent(String eventName) {
            if ("ticket.orderreceived".equals(eventName)) {
                syncDeliveryPartnerOrderReceived();
                return true;
            }
            if ("ticket.orderaccepted".equals(eventName)) {
                syncDeliveryPartnerOrderAccepted();
                return true;
            }
            if ("ticket.orderrejected".equals(eventName)) {
                syncDeliveryPartnerOrderRejected();
                return true;
            }
            if ("ticket.orderprepared".equals(eventName)) {
                syncDeliveryPartnerOrderPrepared();
                return true;
            }
            if ("ticket.orderassigned".equals(eventName)) {
                syncDeliveryPartnerOrderAssigned();
                return true;
            }
            return false;
        }

        /**
         * Assign or change a Tariff Area.
         *
         * @param areaNameX
         * @param changeFlag 0 forces change, other values assign only when undefined
         */
        public void setTariff(String areaNameX, int changeFlag) {
            if (changeFlag == 0) {
                setTariffArea(areaNameX, ticketInfo, place);
            } else {
                if (ticketInfo != null) {
                    if (ticketInfo.getProperty("TariffArea") == null) {
                        setTariffArea(areaNameX, ticketInfo, place);
                    }
                }
            }
        }

        public void setDriver(String driverNameX) {
            setDriverByName(driverNameX, ticketInfo);
        }

        /**
         * Adds an item with given product code as well as quantity.
         *
         * @param code
         * @param amount
         */
        public void addItemByQuantity(String code, double amount) {
            addProductByQuantity(code, amount);
        }

        /**
         * Adds one unit at the given price, converted to net when the taxes-included toggle is on,
         * as for price barcodes.
         */
        public void addItemByPrice(String code, double amount) {
            addProductByPrice(code, amount);
        }

        /**
         * Present a decimal input box for product quantity price or other use.
         */
        public Double readNumber(String title) {
            // Opens the number dialog over the panel with the scale icon and returns the value it
            // gives back.
            ImageIcon newIcon =  new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/scale2.png"));
            return JNumberDialog.showEditNumber(JPanelTicket.this, "Input", title, newIcon, null);
        }
        
        
        /**
         * Add Products
         */

        public void createProduct() {
            createProduct1();
        }

        public void editProduct(TicketLineInfo x) {
            editProduct1(x);
        }


        /**
         * Present a text box for inputing customer name etc.
         */        
        public String readText(String title) {
            ImageIcon newIcon =  new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/scale2.png"));
            return JTextDialog.showEditText(JPanelTicket.this, "Input", title, newIcon);
            
        }

        /**
         * Same filtering as the % button, applied to this script's ticket.
         */
        public List getEligibleDiscounts() {
            return findEligibleDiscounts(ticketInfo);
        }

        /**
         * Script versions of the panel's discount dialogs, behaving like selectDiscount2 and
         * askAppliedDiscountAction.
         */
        public Object selectDiscount(List eligibleDiscounts) {
            if (eligibleDiscounts == null || eligibleDiscounts.isEmpty()) {
                return null;
            }
            return JOptionPane.showInputDialog(
                    JPanelTicket.this,
                    AppLocal.getIntString("message.selectdiscount"),
                    AppLocal.getIntString("button.discount"),
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    eligibleDiscounts.toArray(),
                    eligibleDiscounts.get(0));
        }

        public String selectAppliedDiscountAction() {
            Object[] options = {AppLocal.getIntString("button.change"),
                AppLocal.getIntString("button.removediscount"),
                AppLocal.getIntString("Button.Cancel")};
            int result = JOptionPane.showOptionDialog(
                    JPanelTicket.this,
                    AppLocal.getIntString("message.discountapplied"),
                    AppLocal.getIntString("button.discount"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    options,
                    options[0]);

            if (result == JOptionPane.YES_OPTION) {
                return "change";
            } else if (result == JOptionPane.NO_OPTION) {
                return "remove";
            }
            return "cancel";
        }

        public boolean hasAppliedDiscount() {
            return ticketInfo.hasDiscounts();
        }

        /**
         * When a discount was present this also rebuilds the view and fires "ticket.change".
         */
        public void removeAppliedDiscount() {
            resetTicketDiscounts(ticketInfo);
        }

        public void applyDiscount(DiscountInfo discountInfo) {
            applyDiscount2(ticketInfo, discountInfo, null, null);
        }

        /**
         * Manual discounts follow applyDiscount2: an amount is capped at the gross total, and a
         * percent is a fraction, e.g. 0.15 for fifteen percent.
         */
        public void applyManualDiscountAmount(double amount) {
            applyDiscount2(ticketInfo, null, amount, null);
        }

        public void applyManualDiscountPercent(double percent) {
            applyDiscount2(ticketInfo, null, null, percent);
        }

        /**
         * Opens the tariff dialog for the active ticket, as the tariff button does.
         */
        public void selectTariff() {
            onTariff(null);
        }

        /**
         * Opens the driver dialog; cancelling it clears any driver chosen before.
         */
        public void selectDriver() {
            chooseDriver();
        }

        /**
         * Fast payments act on the active ticket, not on this script's ticket.
         */
        public void payCash() {
            payCash1();
        }        
        
        public void showProperties() {
            showProperties1();
        }  

        public void payDebt() {
            payDebt1();
        }


        public void payCard() {
            payCard1();
        }


        public void sendEmail(String address, String subject, String message) {
            m_messageEmail.SendMail(address, subject, message);
        }


        /**
         * The messaging helpers pass straight through to MessageWhatsApp; the number of text
         * parameters picks the overload.
         */
        public void sendWhatsAppTemplate(String number, String template, String lang) {
            MessageWhatsApp.sendTemplateMessage(number, template, lang);
        }

        public void sendWhatsAppTemplate(String number, String template, String lang, String txt1) {
            MessageWhatsApp.sendTemplateMessage(number, template, lang, txt1);
        }

        public void sendWhatsAppTemplate(String number, String template, String lang, String txt1, String txt2) {
            MessageWhatsApp.sendTemplateMessage(number, template, lang, txt1,txt2);
        }

        public void sendWhatsAppTemplate(String number, String template, String lang, String txt1, String txt2,String txt3) {
            MessageWhatsApp.sendTemplateMessage(number, template, lang, txt1,txt2,txt3);
        }

        public void sendWhatsAppTemplate(String number, String template, String lang, String txt1, String txt2,String txt3,String txt4) {
            MessageWhatsApp.sendTemplateMessage(number, template, lang, txt1,txt2,txt3,txt4);
        }

        public void sendWhatsAppTemplate(String number, String template, String lang, String txt1, String txt2,String txt3,String txt4,String txt5) {
            MessageWhatsApp.sendTemplateMessage(number, template, lang, txt1,txt2,txt3,txt4,txt5);
        }
        
         public void sendWhatsAppTemplate(String number, String template, String lang, String params[]) {
            MessageWhatsApp.sendTemplateMessage(number, template, lang, params);
        }

        public void sendWhatsAppJson(String number,  String jsonPayload) {
            MessageWhatsApp.sendTemplateJson(number,  jsonPayload);
        }

        public void httpGetAsync(String url) {
            AsyncHttpGet.send(url);
        }

        public void httpGetAsync(String url, String params) {
            AsyncHttpGet.send(url, params);
        }

        /**
         * Overloads add a parameter string and a timeout in milliseconds with a number of tries,
         * all passed to AsyncHttpGet.
         */
        public void httpGetAsync(String url, int timeoutMs, int tries) {
            AsyncHttpGet.send(url, timeoutMs, tries);
        }

        public void httpGetAsync(String url, String params, int timeoutMs, int tries) {
            AsyncHttpGet.send(url, params, timeoutMs, tries);
        }

        public String urlParam(String baseUrl, String name, Object value) {
            return AsyncHttpGet.appendParameter(baseUrl, name, value);
        }

        public String urlEncode(Object value) {
            return AsyncHttpGet.encode(value);
        }



        /**
         * Image changes are ignored when no second display is available.
         */
        public void changeSecondDisplayImage(String imageResource) {
            if (StringUtils.m_blsecondDisplayAvailable) {
                showSecondDisplayImage(imageResource);
            }
        }

        public void changeSecondDisplayImage(BufferedImage imageResource) {
            if (StringUtils.m_blsecondDisplayAvailable) {
                showSecondDisplayImage(imageResource);
            }
        }

        public void setInventoryLocation(String location) {
            m_App.setInventoryLocation(location);
        }

        /**
         * Shows text in the status line under the ticket.
         */
        public void showStatus(String text) {
            statusLabel.setText(text);
        }

        public String getInventoryLocation() {
            return m_App.getInventoryLocation();
        }
        
        /**
         * The overloads without a location pass null as the location.
         */
        public double getStock(String location, String productID) {
            return getStock1(location,productID);
        }
        public double getStock(String productID) {
            return getStock1(null,productID);
        }
        public double getCost(String location, String productID) {
            return getCost1(location,productID);
        }
        public double getCost(String productID) {
            return getCost1(null,productID);
        }
        public void savePrice(double price, String productID) {
            savePrice1(price,productID);
        }
        
        public String getReceiptHost() {
            return m_App.getReceiptHost();
        }

        /**
         * Evaluates the given script text with BeanShell. Scripts see ticket, place, taxes,
         * taxeslogic, user and sales (this object), then the arguments, which are put last and can
         * replace a standard name; script errors propagate to runScript.
         */
        public Object evalScript(String scriptId, ScriptArg... args)
                throws ScriptException {
            ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.BEANSHELL);
            script.put("ticket", ticketInfo);
            script.put("place", place);
            script.put("taxes", taxesKeyed);
            script.put("taxeslogic", taxesLogic);
            script.put("user", m_App.getAppUserView().getUser());
            script.put("sales", this);
            for (ScriptArg arg : args) {
                script.put(arg.getKey(), arg.getValue());
            }
            return script.eval(scriptId);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Builds the widget tree: mainPanel, the "ticket" card, holds the top bar with customer,
        // split and tariff buttons, the bag holder and scale area; the line area with line-action
        // buttons and totals; the keypad with input labels and the hidden key field on the right;
        // and the south panel. init later fills the holders created here with the line list, bag
        // and button panel.
        java.awt.GridBagConstraints gridBagConstraints;

        mainPanel = new javax.swing.JPanel();
        topPanel = new javax.swing.JPanel();
        customerButtonsPanel = new javax.swing.JPanel();
        ticketNameLabel = new javax.swing.JLabel();
        customerButton = new javax.swing.JButton();
        splitButton = new javax.swing.JButton();
        tariffButton = new javax.swing.JButton();
        scaleHolder = new javax.swing.JPanel();
        managerButtonsPanel = new javax.swing.JPanel();
        scalePanel = new javax.swing.JPanel();
        scaleButton = new javax.swing.JButton();
        ticketsBagHolder = new javax.swing.JPanel();
        centerWrapper = new javax.swing.JPanel();
        lineButtonsWrapper = new javax.swing.JPanel();
        lineButtonsPanel = new javax.swing.JPanel();
        lineUpButton = new javax.swing.JButton();
        lineDownButton = new javax.swing.JButton();
        deleteLineButton = new javax.swing.JButton();
        searchButton = new javax.swing.JButton();
        editLineButton = new javax.swing.JButton();
        attributesButton = new javax.swing.JButton();
        lineHolder = new javax.swing.JPanel();
        totalsOuterPanel = new javax.swing.JPanel();
        totalsBox = new javax.swing.JPanel();
        totalsPanel = new javax.swing.JPanel();
        taxLabel = new javax.swing.JLabel();
        taxValueLabel = new javax.swing.JLabel();
        discountLabel = new javax.swing.JLabel();
        discountValueLabel = new javax.swing.JLabel();
        percentButton = new javax.swing.JButton();
        subtotalLabel = new javax.swing.JLabel();
        subtotalValueLabel = new javax.swing.JLabel();
        totalValueLabel = new javax.swing.JLabel();
        totalLabel = new javax.swing.JLabel();
        statusPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        linesCountLabel = new javax.swing.JLabel();
        keypadWrapper = new javax.swing.JPanel();
        numberPanel = new javax.swing.JPanel();
        numberKeys = new com.peltalia.beans.JNumberKeys();
        inputPanel = new javax.swing.JPanel();
        quantityLabel = new javax.swing.JLabel();
        multiplyLabel = new javax.swing.JLabel();
        barcodeButton = new javax.swing.JButton();
        taxCategoryCombo = new javax.swing.JComboBox<>();
        taxesIncludedToggle = new javax.swing.JToggleButton();
        hiddenInputField = new javax.swing.JTextField();
        southPanel = new javax.swing.JPanel();

        setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        // CardLayout: refreshTicketView switches between the "ticket" card added at the end and
        // the "null" card added in init.
        setLayout(new java.awt.CardLayout());

        mainPanel.setBackground(new java.awt.Color(0, 102, 102));
        mainPanel.setLayout(new java.awt.BorderLayout());

        topPanel.setBackground(new java.awt.Color(0, 102, 102));
        topPanel.setLayout(new java.awt.BorderLayout());

        customerButtonsPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);

        ticketNameLabel.setBackground(new java.awt.Color(194, 206, 161));
        ticketNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        ticketNameLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        ticketNameLabel.setMaximumSize(new java.awt.Dimension(150, 34));
        ticketNameLabel.setMinimumSize(new java.awt.Dimension(150, 34));
        ticketNameLabel.setOpaque(true);
        ticketNameLabel.setPreferredSize(new java.awt.Dimension(150, 34));
        ticketNameLabel.setRequestFocusEnabled(false);
        customerButtonsPanel.add(ticketNameLabel);

        customerButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        customerButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        customerButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/customer32.png"))); // NOI18N
        customerButton.setToolTipText("Select Customer (F1)");
        customerButton.setFocusPainted(false);
        // Toolbar buttons are not focusable, so clicking them leaves keyboard focus in the hidden
        // input field.
        customerButton.setFocusable(false);
        customerButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        customerButton.setMaximumSize(new java.awt.Dimension(48, 36));
        customerButton.setMinimumSize(new java.awt.Dimension(48, 36));
        customerButton.setPreferredSize(new java.awt.Dimension(48, 36));
        customerButton.setRequestFocusEnabled(false);
        customerButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCustomer(evt);
            }
        });
        customerButtonsPanel.add(customerButton);

        splitButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        splitButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        splitButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/editcut.png"))); // NOI18N
        splitButton.setToolTipText("Split Bill (F2)");
        splitButton.setFocusPainted(false);
        splitButton.setFocusable(false);
        splitButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        splitButton.setMaximumSize(new java.awt.Dimension(48, 36));
        splitButton.setMinimumSize(new java.awt.Dimension(48, 36));
        splitButton.setPreferredSize(new java.awt.Dimension(48, 36));
        splitButton.setRequestFocusEnabled(false);
        splitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSplit(evt);
            }
        });
        customerButtonsPanel.add(splitButton);

        tariffButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        tariffButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        tariffButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/tariff.png"))); // NOI18N
        tariffButton.setToolTipText("Select Tariff");
        tariffButton.setFocusPainted(false);
        tariffButton.setFocusable(false);
        tariffButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
        tariffButton.setMaximumSize(new java.awt.Dimension(48, 36));
        tariffButton.setMinimumSize(new java.awt.Dimension(48, 36));
        tariffButton.setPreferredSize(new java.awt.Dimension(48, 36));
        tariffButton.setRequestFocusEnabled(false);
        tariffButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onTariff(evt);
            }
        });
        customerButtonsPanel.add(tariffButton);

        topPanel.add(customerButtonsPanel, java.awt.BorderLayout.LINE_START);

        scaleHolder.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        scaleHolder.setLayout(new java.awt.BorderLayout());

        managerButtonsPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        managerButtonsPanel.setLayout(new javax.swing.BoxLayout(managerButtonsPanel, javax.swing.BoxLayout.LINE_AXIS));

        scalePanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);

        scaleButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        scaleButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        scaleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/scale.png"))); // NOI18N
        scaleButton.setText(AppLocal.getIntString("button.scale")
        );
        scaleButton.setFocusPainted(false);
        scaleButton.setFocusable(false);
        scaleButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
        scaleButton.setRequestFocusEnabled(false);
        scaleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onScale(evt);
            }
        });
        scalePanel.add(scaleButton);

        managerButtonsPanel.add(scalePanel);

        scaleHolder.add(managerButtonsPanel, java.awt.BorderLayout.LINE_END);

        topPanel.add(scaleHolder, java.awt.BorderLayout.LINE_END);

        ticketsBagHolder.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        ticketsBagHolder.setLayout(new java.awt.BorderLayout());
        topPanel.add(ticketsBagHolder, java.awt.BorderLayout.CENTER);

        mainPanel.add(topPanel, java.awt.BorderLayout.NORTH);

        centerWrapper.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        centerWrapper.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        centerWrapper.setLayout(new java.awt.BorderLayout());

        lineButtonsWrapper.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        lineButtonsWrapper.setLayout(new java.awt.BorderLayout());

        lineButtonsPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        lineButtonsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
        // One column with any number of rows, so the line-action buttons stack vertically.
        lineButtonsPanel.setLayout(new java.awt.GridLayout(0, 1, 5, 5));

        lineUpButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        lineUpButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        lineUpButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/1uparrow22.png"))); // NOI18N
        lineUpButton.setToolTipText("Select Line Up (Up Arrow)");
        lineUpButton.setFocusPainted(false);
        lineUpButton.setFocusable(false);
        lineUpButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
        lineUpButton.setRequestFocusEnabled(false);
        lineUpButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onLineUp(evt);
            }
        });
        lineButtonsPanel.add(lineUpButton);

        lineDownButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        lineDownButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        lineDownButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/1downarrow22.png"))); // NOI18N
        lineDownButton.setToolTipText("Select Line Down (Down Arrow)");
        lineDownButton.setFocusPainted(false);
        lineDownButton.setFocusable(false);
        lineDownButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
        lineDownButton.setRequestFocusEnabled(false);
        lineDownButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onLineDown(evt);
            }
        });
        lineButtonsPanel.add(lineDownButton);

        deleteLineButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        deleteLineButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        deleteLineButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/removeline.png"))); // NOI18N
        deleteLineButton.setToolTipText("Delete Line (Alt+Del)");
        deleteLineButton.setFocusPainted(false);
        deleteLineButton.setFocusable(false);
        deleteLineButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
        deleteLineButton.setRequestFocusEnabled(false);
        deleteLineButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onDeleteLine(evt);
            }
        });
        lineButtonsPanel.add(deleteLineButton);

        searchButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        searchButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        searchButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/search22.png"))); // NOI18N
        searchButton.setToolTipText("Search Product (F6)");
        searchButton.setFocusPainted(false);
        searchButton.setFocusable(false);
        searchButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
        searchButton.setRequestFocusEnabled(false);
        searchButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onSearchProduct(evt);
            }
        });
        lineButtonsPanel.add(searchButton);

        editLineButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        editLineButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        editLineButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/editline.png"))); // NOI18N
        editLineButton.setToolTipText("Edit Line (F7)");
        editLineButton.setFocusPainted(false);
        editLineButton.setFocusable(false);
        editLineButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
        editLineButton.setRequestFocusEnabled(false);
        editLineButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onEditLine(evt);
            }
        });
        lineButtonsPanel.add(editLineButton);

        attributesButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        attributesButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        attributesButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/properties.png"))); // NOI18N
        attributesButton.setToolTipText("Attributes (F8)");
        attributesButton.setFocusPainted(false);
        attributesButton.setFocusable(false);
        attributesButton.setMargin(new java.awt.Insets(8, 14, 8, 14));
        attributesButton.setRequestFocusEnabled(false);
        attributesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAttributes(evt);
            }
        });
        lineButtonsPanel.add(attributesButton);

        // NORTH keeps the buttons at their natural height at the top of the column.
        lineButtonsWrapper.add(lineButtonsPanel, java.awt.BorderLayout.NORTH);

        centerWrapper.add(lineButtonsWrapper, java.awt.BorderLayout.LINE_END);

        lineHolder.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        lineHolder.setLayout(new java.awt.BorderLayout());

        totalsOuterPanel.setBackground(new java.awt.Color(40, 40, 40));
        totalsOuterPanel.setLayout(new java.awt.BorderLayout());

        totalsBox.setBackground(new java.awt.Color(0, 102, 102));
        totalsBox.setLayout(new javax.swing.BoxLayout(totalsBox, javax.swing.BoxLayout.LINE_AXIS));

        totalsPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);

        taxLabel.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        taxLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        taxLabel.setText(AppLocal.getIntString("label.taxcash"));
        taxLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        taxLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        taxValueLabel.setBackground(new java.awt.Color(100, 150, 255));
        taxValueLabel.setForeground(new java.awt.Color(255, 255, 255));
        taxValueLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        taxValueLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        taxValueLabel.setOpaque(true);
        taxValueLabel.setPreferredSize(new java.awt.Dimension(150, 25));
        taxValueLabel.setRequestFocusEnabled(false);

        discountLabel.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        discountLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        discountLabel.setText( AppLocal.getIntString("label.totaldiscount")
        );
        discountLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        discountLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        discountValueLabel.setBackground(new java.awt.Color(100, 150, 255));
        discountValueLabel.setForeground(new java.awt.Color(255, 255, 255));
        discountValueLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        discountValueLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        discountValueLabel.setOpaque(true);
        discountValueLabel.setPreferredSize(new java.awt.Dimension(110, 25));
        discountValueLabel.setRequestFocusEnabled(false);

        percentButton.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        percentButton.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        percentButton.setFont(percentButton.getFont().deriveFont(percentButton.getFont().getStyle() | java.awt.Font.BOLD));
        percentButton.setText("%");
        percentButton.setToolTipText(AppLocal.getIntString("button.discount"));
        percentButton.setFocusPainted(false);
        percentButton.setFocusable(false);
        percentButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        percentButton.setMaximumSize(new java.awt.Dimension(28, 25));
        percentButton.setMinimumSize(new java.awt.Dimension(28, 25));
        percentButton.setPreferredSize(new java.awt.Dimension(28, 25));
        percentButton.setRequestFocusEnabled(false);
        percentButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onPercentDiscount(evt);
            }
        });

        subtotalLabel.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        subtotalLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        subtotalLabel.setText(AppLocal.getIntString("label.subtotalcash"));
        subtotalLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        subtotalLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        subtotalValueLabel.setBackground(new java.awt.Color(100, 150, 255));
        subtotalValueLabel.setForeground(new java.awt.Color(255, 255, 255));
        subtotalValueLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        subtotalValueLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        subtotalValueLabel.setOpaque(true);
        subtotalValueLabel.setPreferredSize(new java.awt.Dimension(150, 25));
        subtotalValueLabel.setRequestFocusEnabled(false);

        totalValueLabel.setBackground(new java.awt.Color(0, 57, 249));
        totalValueLabel.setFont(totalValueLabel.getFont().deriveFont(totalValueLabel.getFont().getStyle() | java.awt.Font.BOLD, totalValueLabel.getFont().getSize()+4));
        totalValueLabel.setForeground(new java.awt.Color(255, 255, 255));
        totalValueLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        totalValueLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        totalValueLabel.setOpaque(true);
        totalValueLabel.setPreferredSize(new java.awt.Dimension(150, 25));
        totalValueLabel.setRequestFocusEnabled(false);

        totalLabel.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        totalLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        totalLabel.setText( AppLocal.getIntString("label.totalcash")
        );
        totalLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        totalLabel.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        // Two rows: tax and subtotal above, discount with the % button and total below;
        // applyCompactLayout replaces this layout with a grid in compact mode.
        GroupLayout totalsPanelLayout = new GroupLayout(totalsPanel);
        totalsPanel.setLayout(totalsPanelLayout);
        totalsPanelLayout.setHorizontalGroup(
            totalsPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(totalsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(totalsPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(discountLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(taxLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(totalsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(totalsPanelLayout.createSequentialGroup()
                        .add(taxValueLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(totalsPanelLayout.createSequentialGroup()
                        .add(discountValueLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(percentButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .add(totalsPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(totalsPanelLayout.createSequentialGroup()
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(subtotalLabel)
                        .add(5, 5, 5)
                        .add(subtotalValueLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .add(totalsPanelLayout.createSequentialGroup()
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(totalLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(totalValueLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        totalsPanelLayout.setVerticalGroup(
            totalsPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(totalsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(totalsPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(subtotalValueLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(taxValueLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(taxLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(subtotalLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(totalsPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(totalValueLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(discountValueLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(percentButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(discountLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(totalLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        totalsBox.add(totalsPanel);

        totalsOuterPanel.add(totalsBox, java.awt.BorderLayout.LINE_END);

        statusPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        statusPanel.setLayout(new java.awt.BorderLayout());

        statusLabel.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        statusLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        statusLabel.setText(" ");
        statusLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        statusPanel.add(statusLabel, java.awt.BorderLayout.CENTER);

        linesCountLabel.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        linesCountLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        linesCountLabel.setText(" ");
        linesCountLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        // The line count sits above the centred status text that scripts set through showStatus.
        statusPanel.add(linesCountLabel, java.awt.BorderLayout.PAGE_START);

        totalsOuterPanel.add(statusPanel, java.awt.BorderLayout.CENTER);

        lineHolder.add(totalsOuterPanel, java.awt.BorderLayout.SOUTH);

        centerWrapper.add(lineHolder, java.awt.BorderLayout.CENTER);

        mainPanel.add(centerWrapper, java.awt.BorderLayout.CENTER);

        keypadWrapper.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        keypadWrapper.setLayout(new java.awt.BorderLayout());

        numberPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        numberPanel.setLayout(new javax.swing.BoxLayout(numberPanel, javax.swing.BoxLayout.Y_AXIS));

        numberKeys.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        // Keypad presses enter the same processKeyChar path as typed keys.
        numberKeys.addJNumberEventListener(new com.peltalia.beans.JNumberEventListener() {
            public void keyPerformed(com.peltalia.beans.JNumberEvent evt) {
                onNumberKey(evt);
            }
        });
        numberPanel.add(numberKeys);

        inputPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        inputPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Row 0 holds the price label, multiplier label and barcode button, which spans both rows;
        // row 1 the tax category combo and taxes-included toggle.
        inputPanel.setLayout(new java.awt.GridBagLayout());

        quantityLabel.setBackground(new java.awt.Color(100, 150, 255));
        quantityLabel.setForeground(new java.awt.Color(255, 255, 255));
        quantityLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        quantityLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        quantityLabel.setMaximumSize(new java.awt.Dimension(110, 25));
        quantityLabel.setMinimumSize(new java.awt.Dimension(110, 25));
        quantityLabel.setOpaque(true);
        quantityLabel.setPreferredSize(new java.awt.Dimension(110, 25));
        quantityLabel.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        inputPanel.add(quantityLabel, gridBagConstraints);

        multiplyLabel.setBackground(new java.awt.Color(100, 150, 255));
        multiplyLabel.setForeground(new java.awt.Color(255, 255, 255));
        multiplyLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        multiplyLabel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        multiplyLabel.setMaximumSize(new java.awt.Dimension(22, 25));
        multiplyLabel.setMinimumSize(new java.awt.Dimension(22, 25));
        multiplyLabel.setOpaque(true);
        multiplyLabel.setPreferredSize(new java.awt.Dimension(25, 25));
        multiplyLabel.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        inputPanel.add(multiplyLabel, gridBagConstraints);

        barcodeButton.setBackground(new java.awt.Color(255, 255, 255));
        barcodeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/barcode.png"))); // NOI18N
        barcodeButton.setFocusPainted(false);
        barcodeButton.setFocusable(false);
        barcodeButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
        barcodeButton.setMaximumSize(new java.awt.Dimension(60, 30));
        barcodeButton.setMinimumSize(new java.awt.Dimension(60, 30));
        barcodeButton.setPreferredSize(new java.awt.Dimension(60, 30));
        barcodeButton.setRequestFocusEnabled(false);
        barcodeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBarcode(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        inputPanel.add(barcodeButton, gridBagConstraints);

        taxCategoryCombo.setFocusable(false);
        taxCategoryCombo.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        inputPanel.add(taxCategoryCombo, gridBagConstraints);

        taxesIncludedToggle.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        taxesIncludedToggle.setText("+");
        taxesIncludedToggle.setFocusPainted(false);
        taxesIncludedToggle.setFocusable(false);
        taxesIncludedToggle.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        inputPanel.add(taxesIncludedToggle, gridBagConstraints);

        numberPanel.add(inputPanel);

        // Zero-sized, with text and caret in the panel colour, so it stays invisible yet can hold
        // focus and receive keyboard and scanner input.
        hiddenInputField.setBackground(new java.awt.Color(102, 102, 102));
        hiddenInputField.setForeground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        hiddenInputField.setBorder(null);
        hiddenInputField.setCaretColor(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        hiddenInputField.setMaximumSize(new java.awt.Dimension(0, 0));
        hiddenInputField.setMinimumSize(new java.awt.Dimension(0, 0));
        hiddenInputField.setPreferredSize(new java.awt.Dimension(0, 0));
        // keyPressed handles navigation and function keys; keyTyped handles the characters of an
        // entry.
        hiddenInputField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                onKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                onKeyTyped(evt);
            }
        });
        numberPanel.add(hiddenInputField);

        keypadWrapper.add(numberPanel, java.awt.BorderLayout.NORTH);

        mainPanel.add(keypadWrapper, java.awt.BorderLayout.LINE_END);

        southPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        southPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        southPanel.setLayout(new java.awt.BorderLayout());
        mainPanel.add(southPanel, java.awt.BorderLayout.SOUTH);

        // Added under the name "ticket", the card refreshTicketView shows when a ticket is active.
        add(mainPanel, "ticket");
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The scale button sends the '§' character that processKeyChar treats as the scale key.
     */
    private void onScale(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onScale
       processKeyChar('\u00A7');
    }//GEN-LAST:event_onScale

    /**
     * Edits the selected line in the line dialog; a null result means no change, otherwise the
     * edited line goes through setLine and its script check.
     */
    private void onEditLine(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onEditLine
        int i = m_ticketlines.getSelectedIndex();
        if (i < 0) {
            Toolkit.getDefaultToolkit().beep();
        } else {
            try {
                TicketLineInfo newline = JProductLineEdit.showMessage(this, m_App, m_oTicket.getLine(i));
                if (newline != null) {
                    // line has been modified
                    setLine(i, newline);
                }
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }
        }
    }//GEN-LAST:event_onEditLine

    /**
     * Acts like Enter on the current entry, then returns focus to the hidden field because the
     * button click took it.
     */
    private void onBarcode(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onBarcode
        processKeyChar('\n');
        hiddenInputField.requestFocus();
    }//GEN-LAST:event_onBarcode

    private void onNumberKey(com.peltalia.beans.JNumberEvent evt) {//GEN-FIRST:event_onNumberKey
        processKeyChar(evt.getKey());
    }//GEN-LAST:event_onNumberKey

    /**
     * The field is cleared on every key so it never accumulates text; the entry lives in
     * inputBuffer.
     */
    private void onKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_onKeyTyped
        hiddenInputField.setText(null);
        processKeyChar(evt.getKeyChar());
    }//GEN-LAST:event_onKeyTyped

    /**
     * Deletes the selected line along with its auxiliary lines; beeps when nothing is selected.
     */
    private void onDeleteLine(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onDeleteLine
        int i = m_ticketlines.getSelectedIndex();
        if (i < 0) {
            Toolkit.getDefaultToolkit().beep();
        } else {
            removeLine(i);
        }
    }//GEN-LAST:event_onDeleteLine

    private void onLineUp(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onLineUp
        m_ticketlines.selectionUp();
    }//GEN-LAST:event_onLineUp

    private void onLineDown(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onLineDown
        m_ticketlines.selectionDown();
    }//GEN-LAST:event_onLineDown

    /**
     * The found product is added as a product button would add it, so a typed quantity applies.
     */
    private void onSearchProduct(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onSearchProduct
        ProductInfoExt product = JProductFinder.showMessage(this, dlSales);
        if (product != null) {
            buttonTransition(product);
        }
    }//GEN-LAST:event_onSearchProduct

    /**
     * Lets the user choose a customer, or none, for the active ticket and loads the full customer
     * record. In billing mode 3 the linked call is updated too, with a null customer ID when none
     * was chosen. A chosen address becomes both the customer's and the ticket's delivery address,
     * and the view is rebuilt even after a lookup error.
     */
    private void onCustomer(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onCustomer
        JCustomerFinder finder = JCustomerFinder.getCustomerFinder(this, dlCustomers, true);
        finder.search(m_oTicket.getCustomer());
        finder.setVisible(true);
        try {
            CustomerInfo selectedCustomer = finder.getSelectedCustomer();
            m_oTicket.setCustomer(selectedCustomer == null ? null : dlSales.loadCustomerExt(selectedCustomer.getId()));
            if (ticketsBag.getBillingMode() == 3) {
                dlSales.updateCallCustomer(selectedCustomer == null ? null : selectedCustomer.getId(), m_oTicket.getProperty("Call"));
            }
            if (m_oTicket.getCustomer() != null && finder.getSelectedAddress() != null) {
                m_oTicket.getCustomer().setDeliveryAddress(finder.getSelectedAddress().toString());
                m_oTicket.setProperty("DeliveryAddress", finder.getSelectedAddress().toString());
            }
            runEvent("ticket.customerchanged");
        } catch (BasicException e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindcustomer"), e).show(this);
        }
        refreshTicketView();
    }//GEN-LAST:event_onCustomer

    /**
     * Splits a non-empty ticket: a copy of the active ticket is the kept part and a new ticket
     * with the same customer receives the lines moved in the split dialog. Only when the split
     * part is settled does the kept copy become the active ticket; otherwise the original stays
     * active.
     */
    private void onSplit(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onSplit
        if (m_oTicket.getLinesCount() > 0) {
            ReceiptSplit splitdialog = ReceiptSplit.getDialog(this, dlSystem.getResourceAsXML("Ticket.Line"), dlSales, dlCustomers, taxesLogic);
            // restaurant mode shows the table button
            Component myComponent = ticketsBagHolder.getComponents()[0];
            // The restaurant bag, recognised by its class name, gets an extra table button in the
            // split dialog.
            if (myComponent.getClass().getName().equals("com.peltalia.pos.sales.restaurant.JTicketsBagRestaurant")) {
                splitdialog.showTableButton();
            }

            TicketInfo keptTicket = m_oTicket.copyTicket();
            TicketInfo splitTicket = new TicketInfo();
            splitTicket.setCustomer(m_oTicket.getCustomer());
            runEvent("ticket.customerchanged");

            if (splitdialog.showDialog(keptTicket, splitTicket, m_oTicketExt)) {
                if (settleTicket(splitTicket, m_oTicketExt, false, "")) {
                    setActiveTicket(keptTicket, m_oTicketExt);
                }
            }
        }
    }//GEN-LAST:event_onSplit

    /**
     * With no line selected, edits ticket-level attributes when ticket properties are enabled,
     * else beeps. A line whose product has an attribute set gets that instance edited, and the new
     * instance ID and description go through setLine with the south component kept; lines without
     * an attribute set fall back to ticket-level attributes.
     */
    private void onAttributes(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onAttributes
        int i = m_ticketlines.getSelectedIndex();
        if (i < 0) {
            if (StringUtils.m_blTicketProperties) {
                try {
                    JProductAttEdit attedit = JProductAttEdit.getAttributesEditor(this, m_App.getSession());
                    attedit.editTicketAttributes("-1", m_oTicket);
                    attedit.setVisible(true);
                    if (attedit.isOK()) {
                        //cambio de atributos
                    }
                } catch (BasicException e) {
                    new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindattributes"), e).show(this);
                }
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } else {
            try {
                TicketLineInfo oLine = m_oTicket.getLine(i);
                JProductAttEdit attedit = JProductAttEdit.getAttributesEditor(this, m_App.getSession());
                if (oLine.getProductAttSetId() != null) {
                    attedit.editAttributes(oLine.getProductAttSetId(), oLine.getProductAttSetInstId());
                    attedit.setVisible(true);
                    if (attedit.isOK()) {
                        // The user pressed the ok button
                        skipSouthReset = true;
                        oLine.setProductAttSetInstId(attedit.getAttributeSetInst());
                        oLine.setProductAttSetInstDesc(attedit.getAttributeSetInstDescription());
                        setLine(i, oLine);
                    }
                } else {
                    if (StringUtils.m_blTicketProperties) {
                        try {
                            JProductAttEdit attedit2 = JProductAttEdit.getAttributesEditor(this, m_App.getSession());
                            attedit2.editTicketAttributes("-1", m_oTicket);
                            attedit2.setVisible(true);
                            if (attedit2.isOK()) {
                                //cambio de atributos
                            }
                        } catch (BasicException ex) {
                            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindattributes"), ex).show(this);
                        }
                    }
                }
            } catch (BasicException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindattributes"), e).show(this);
            }
        }
    }//GEN-LAST:event_onAttributes

    /**
     * Keyboard shortcuts: arrows select lines, F1-F8 run the panel actions and the ticket bag toolbar
     * buttons, F9-F12 click the configured button with that mnemonic.
     *
     * @param evt
     */
    private void onKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_onKeyPressed
        int i = evt.getKeyCode();
        if (i == KeyEvent.VK_UP || i == KeyEvent.VK_DOWN || (i >= KeyEvent.VK_F1 && i <= KeyEvent.VK_F12)) {
            Component[] bttns = m_jbtnconfig.getComponents();
            JPanel southToolbar;
            // The toolbar whose buttons F3-F5 click comes from the bag component in the top bar,
            // chosen by its class: the bag's first child for the shared and ticket-bag modes, the
            // bag itself for restaurant and delivery-menu modes, and otherwise the bag cast to
            // JTicketsBagSimple.
            Component myComponent = ticketsBagHolder.getComponents()[0];
            String mode = myComponent.getClass().getName();
            boolean restMode = "com.peltalia.pos.sales.restaurant.JTicketsBagRestaurant".equals(mode);

            if (mode.equals("com.peltalia.pos.sales.shared.JTicketsBagShared")) {
                southToolbar = (JPanel) ((JTicketsBagShared) ticketsBagHolder.getComponents()[0]).getComponents()[0];
            } else if (restMode) {
                southToolbar = (JPanel) ticketsBagHolder.getComponents()[0];
            } else if (mode.equals("com.peltalia.pos.sales.delivery.JTicketsBagDeliveryMenu")) {
                southToolbar = (JPanel) ticketsBagHolder.getComponents()[0];
            } else if (mode.equals("com.peltalia.pos.sales.JTicketsBagTicketBag")) {
                southToolbar = (JPanel) ((JTicketsBagTicketBag) ticketsBagHolder.getComponents()[0]).getComponents()[0];
            } else {
                southToolbar = (JTicketsBagSimple) ticketsBagHolder.getComponents()[0];
            }

            if (i == KeyEvent.VK_DOWN) {
                m_ticketlines.selectionDown();
            } else if (i == KeyEvent.VK_UP) {
                m_ticketlines.selectionUp();
            } else if (i == KeyEvent.VK_F1) {
                onCustomer(null);
            } else if (i == KeyEvent.VK_F2) {
                onSplit(null);
            } else if (i == KeyEvent.VK_F3 && evt.isControlDown() && restMode) {
                // Ctrl+F3 in restaurant mode clicks the second toolbar button; plain F3 clicks the
                // first in every mode.
                if (southToolbar.getComponentCount() >= 2 && southToolbar.getComponents()[1] != null) {
                    ((JButton) southToolbar.getComponents()[1]).doClick();
                }
            } else if (i == KeyEvent.VK_F3) {
                if (southToolbar.getComponents()[0] != null) {
                    ((JButton) southToolbar.getComponents()[0]).doClick();
                }
            } else if (i == KeyEvent.VK_F4) {
                // the restaurant toolbar has one more button before these
                int index = restMode ? 2 : 1;
                // F4 clicks button 1, or button 2 in restaurant mode; F5 likewise clicks 2 or 3; a
                // missing button is skipped.
                if (southToolbar.getComponentCount() > index && southToolbar.getComponents()[index] != null) {
                    ((JButton) southToolbar.getComponents()[index]).doClick();
                }
            } else if (i == KeyEvent.VK_F5) {
                int index = restMode ? 3 : 2;
                if (southToolbar.getComponentCount() > index && southToolbar.getComponents()[index] != null) {
                    ((JButton) southToolbar.getComponents()[index]).doClick();
                }
            } else if (i == KeyEvent.VK_F6) {
                onSearchProduct(null);
            } else if (i == KeyEvent.VK_F7) {
                onEditLine(null);
            } else if (i == KeyEvent.VK_F8) {
                onAttributes(null);
            } else if (i == KeyEvent.VK_F9) {
                // F9-F12 click the first configured button whose mnemonic is that key; every
                // component of the button panel is cast to JButton.
                for (Component btn: bttns) {
                    JButton btnx = (JButton) btn;
                    if (btnx.getMnemonic() == KeyEvent.VK_F9) {
                        btnx.doClick();
                        break;
                    }
                }
            } else if (i == KeyEvent.VK_F10) {
                for (Component btn: bttns) {
                    JButton btnx = (JButton) btn;
                    if (btnx.getMnemonic() == KeyEvent.VK_F10) {
                        btnx.doClick();
                        break;
                    }
                }
            } else if (i == KeyEvent.VK_F11) {
                for (Component btn: bttns) {
                    JButton btnx = (JButton) btn;
                    if (btnx.getMnemonic() == KeyEvent.VK_F11) {
                        btnx.doClick();
                        break;
                    }
                }
            } else if (i == KeyEvent.VK_F12) {
                for (Component btn: bttns) {
                    JButton btnx = (JButton) btn;
                    if (btnx.getMnemonic() == KeyEvent.VK_F12) {
                        btnx.doClick();
                        break;
                    }
                }
            }
        }
    }//GEN-LAST:event_onKeyPressed

    /**
     * Shows the driver dialog for the active ticket. Confirming stores the chosen driver's name in
     * the Driver property and keeps the selector, which settleTicket reads; cancelling sets
     * driverSelector to null, so the ticket is no longer treated as driver-assigned.
     */
    private void chooseDriver() {
        try {
            List<DriverInfo> drivers = dlSales.getDrivers();
            driverSelector = SelectDriver.getSelectDriver(this, m_App, drivers,  dlSystem, null);
            driverSelector.setVisible(true);
            if (driverSelector.isOK()) {                
                if (driverSelector.getDriver() != null) {
                    m_oTicket.setProperty("Driver", driverSelector.getDriver().getName());
                }
            } else {
                driverSelector = null;
                    
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }
    
    
    /**
     * Shows an image given by its path on the second display.
     *
     * @param image
     */
    private void showSecondDisplayImage(String image) {
        try {
            m_App.getSecondDisplay().showImage(image);

        } catch (Exception e) {

            new MessageInf(e).show(this);
        }
    }

    /**
     * Shows an image on the second display.
     */
    private void showSecondDisplayImage(BufferedImage image) {
        try {
            m_App.getSecondDisplay().showImage(image);
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }
    /**
     * Selects a tariff area and reprices the ticket lines.
     *
     * @param evt
     */
    private void onTariff(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onTariff
        // Stores the chosen tariff area's name and ID on the active ticket, reprices every line
        // and shows the area's initial; cancelling or choosing nothing leaves the ticket
        // unchanged, and any error, including loading the areas, shows a message.
        try {
            List<TariffInfo> tariffareas = dlSales.getTariffAreaList();
            SelectTariff stdialog = SelectTariff.getSelectTariff(this, tariffareas);
            stdialog.setVisible(true);
            if (stdialog.isOK() && stdialog.getTariff() != null) {
                m_oTicket.setProperty("TariffArea", stdialog.getTariff().getName());
                m_oTicket.setProperty("TariffID", stdialog.getTariff().getID());
                reapplyTariff(stdialog.getTariff().getID());
                tariffButton.setText(stdialog.getTariff().getName().substring(0, 1));
            }

        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }//GEN-LAST:event_onTariff

    private void onPercentDiscount(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onPercentDiscount
        onDiscount();
    }//GEN-LAST:event_onPercentDiscount
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton attributesButton;
    private javax.swing.JButton barcodeButton;
    private javax.swing.JPanel centerWrapper;
    private javax.swing.JButton customerButton;
    private javax.swing.JPanel customerButtonsPanel;
    private javax.swing.JButton deleteLineButton;
    private javax.swing.JLabel discountLabel;
    private javax.swing.JLabel discountValueLabel;
    private javax.swing.JButton editLineButton;
    private javax.swing.JTextField hiddenInputField;
    private javax.swing.JPanel inputPanel;
    private javax.swing.JPanel keypadWrapper;
    private javax.swing.JPanel lineButtonsPanel;
    private javax.swing.JPanel lineButtonsWrapper;
    private javax.swing.JButton lineDownButton;
    private javax.swing.JPanel lineHolder;
    private javax.swing.JButton lineUpButton;
    private javax.swing.JLabel linesCountLabel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel managerButtonsPanel;
    private javax.swing.JLabel multiplyLabel;
    private javax.swing.JPanel numberPanel;
    private com.peltalia.beans.JNumberKeys numberKeys;
    private javax.swing.JButton percentButton;
    private javax.swing.JLabel quantityLabel;
    private javax.swing.JButton scaleButton;
    private javax.swing.JPanel scaleHolder;
    private javax.swing.JPanel scalePanel;
    private javax.swing.JButton searchButton;
    private javax.swing.JPanel southPanel;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JLabel subtotalLabel;
    private javax.swing.JLabel subtotalValueLabel;
    private javax.swing.JButton splitButton;
    private javax.swing.JComboBox taxCategoryCombo;
    private javax.swing.JLabel taxLabel;
    private javax.swing.JToggleButton taxesIncludedToggle;
    private javax.swing.JLabel taxValueLabel;
    private javax.swing.JLabel ticketNameLabel;
    private javax.swing.JPanel ticketsBagHolder;
    private javax.swing.JButton tariffButton;
    private javax.swing.JLabel totalLabel;
    private javax.swing.JPanel totalsBox;
    private javax.swing.JPanel totalsOuterPanel;
    private javax.swing.JPanel totalsPanel;
    private javax.swing.JLabel totalValueLabel;
    private javax.swing.JPanel topPanel;
    // End of variables declaration//GEN-END:variables

}
