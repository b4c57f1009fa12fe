/*
 * Runs the point-of-sale ticket screen. It holds one active ticket and turns keypad, keyboard and
 * scanner characters into line edits through a small calculator state machine. It keeps taxes,
 * discounts, tariffs and totals in step, and closes the ticket through a payment dialog before
 * saving, printing and optionally mailing or messaging the receipt. Subclasses supply the ticket
 * bag, which chooses the active ticket, and the south component used to pick products. The
 * expected order is init, then activate, which loads taxes, categories, dialogs and barcode
 * settings, then setActiveTicket. Configured script events, run through executeEvent and
 * executeEventAndRefresh, can veto line changes and the close by returning a non-null result, and
 * scripts call back into the panel through ScriptObject.
 */
package com.peltalia.pos.sales;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltalia.basic.BasicException;
import com.peltalia.beans.JNumberDialog;
import com.peltalia.beans.JNumberKeys;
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
import com.peltalia.pos.sales.online.JTicketsOnline;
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
import java.awt.GridLayout;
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapArrayDataSource;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Abstract sales panel laid out as a CardLayout with a "ticket" card and a "null" card; the null
 * card shows while no ticket is active. The panel is also the bean the application looks up, the
 * view that is activated and deactivated, and the TicketsEditor that the ticket bag drives through
 * setActiveTicket and getActiveTicket.
 */
public abstract class JPanelTicket extends JPanel implements BeanFactoryApp, JPanelView, TicketsEditor {

    /**
     * Values for m_iNumberStatusInput and m_iNumberStatusPor. NUMBERVALID means the price or
     * multiplier field holds at least one non-zero digit; NUMBERZERO means it is empty or all
     * zeros, so "0.00" still counts as no amount.
     */
    private final static int NUMBERZERO = 0;
    private final static int NUMBERVALID = 1;

    // Modos de la calculadora
    private final static int NUMBER_INPUTZERO = 0;
    /**
     * Together with NUMBER_INPUTZERO, these four states follow the price field: nothing typed,
     * "0." typed with no significant digit yet, digits before a point, and digits after a point.
     */
    private final static int NUMBER_INPUTZERODEC = 1;
    private final static int NUMBER_INPUTINT = 2;
    private final static int NUMBER_INPUTDEC = 3;
    /**
     * The POR states repeat the same four steps for the multiplier typed after '*'; its text is
     * kept in m_jPor with a leading "x".
     */
    private final static int NUMBER_PORZERO = 4;
    private final static int NUMBER_PORZERODEC = 5;
    private final static int NUMBER_PORINT = 6;
    private final static int NUMBER_PORDEC = 7;
    /**
     * Visual list of the active ticket's lines. Every insert, replace or remove on m_oTicket is
     * repeated here at the same index, so one selection index is valid for both.
     */
    protected JTicketLines m_ticketlines;
    /**
     * Sends rendered templates to the ticket device. m_TTPEmail is built with the extra flag set,
     * and its formatted output is the file closeTicket attaches to the receipt email.
     */
    private TicketParser m_TTP;
    private TicketParser m_TTPEmail;
    /**
     * Active ticket, or null when the bag has none. In that case refreshTicket shows the null
     * card, and handlers that read lines must not run.
     */
    protected TicketInfo m_oTicket;
    /**
     * Context object given together with the ticket. It reaches scripts and templates as "place"
     * and is passed to getName when the ticket label is drawn.
     */
    protected Object m_oTicketExt;
    /**
     * Ticket a refund was made from. Refund discounts are derived from it, and setActiveTicket
     * drops it whenever the new ticket is not a refund.
     */
    private TicketInfo m_oRefundSourceTicket;
    // Estas tres variables nos indican el estado del panel de la calculadora
    private int m_iNumberStatus;
    /**
     * Whether the price field and the multiplier each hold a usable value, as NUMBERZERO or
     * NUMBERVALID. The pair decides what '+', '-', the scale key and product buttons do.
     */
    private int m_iNumberStatusInput;
    private int m_iNumberStatusPor;
    /**
     * Every character typed since the last reset. It is read as a barcode when Enter arrives, and
     * stateToZero replaces it with an empty buffer.
     */
    private StringBuffer m_sBarcode;
    private JTicketsBag m_ticketsbag;

    /**
     * Tax and tax-category queries fetched once in init and listed again on every activate, so
     * database changes appear the next time the panel is shown.
     */
    private SentenceList senttax;
    private SentenceList senttaxcategories;
    private ListKeyed taxcategoriescollection;
    /**
     * Model behind the tax category combo; getInputProduct reads its selected category for amounts
     * typed on the keypad.
     */
    private ComboBoxValModel taxcategoriesmodel;

    /**
     * Taxes in a keyed lookup, handed to templates and scripts as "taxes".
     */
    private ListKeyed taxcollection;

    /**
     * Tax rules built in activate from the current tax list. refreshTicket, closeTicket and the
     * product adders call it, so it must exist before a ticket becomes active.
     */
    private TaxesLogic taxeslogic;

    /**
     * Configurable button panel created in init. Besides its buttons, it supplies the properties
     * read in activate and closeTicket and the event scripts run by executeEvent.
     */
    protected JPanelButtons m_jbtnconfig;
    /**
     * Application view and data access objects, all set in init.
     */
    protected AppView m_App;
    protected DataLogicSystem dlSystem;
    protected DataLogicSales dlSales;
    protected DataLogicCustomers dlCustomers;
    /**
     * Payment dialogs for sales and refunds, recreated on every activate; closeTicket picks one by
     * ticket type.
     */
    private JPaymentSelect paymentdialogreceipt;
    private JPaymentSelect paymentdialogrefund;

    private ComboBoxValModel m_TariffModel;

    protected MessageEmail m_messageEmail;
    /**
     * Barcode settings read in activate. A flag is true when its property exists, and the matching
     * code field holds that property's value, which stateTransition compares with the start of the
     * scanned text.
     */
    private boolean m_PriceEmbedded;
    private boolean m_WeightEmbedded;
    private boolean m_QtyEmbedded;
    private boolean m_CustomerEmbedded;
    private boolean m_PriceWeightEmbedded;
    private boolean m_WeightPriceEmbedded;
    private String m_PriceEmbeddedCode;
    private String m_WeightEmbeddedCode;
    private String m_QtyEmbeddedCode;
    private String m_CustomerCode;
    private String m_PriceWeightEmbeddedCode;
    private String m_WeightPriceEmbeddedCode;

    /**
     * One-shot flag set after a successful attribute edit; the next refreshTicket clears it
     * instead of calling resetSouthComponent.
     */
    private boolean m_disableResetSouthComponentforAttributes = false;
    /**
     * Set while an already closed ticket is being edited. It keeps the stored cash and date, skips
     * the open-cash check in closeTicket and skips kitchen sending in evalScript.
     */
    private boolean m_EditClosedTicket = false;

    /**
     * When the showproductspopup property is "true", activate loads every product into plist, and
     * each typed character opens a popup of products whose code starts with the text typed so far.
     */
    private boolean m_ShowProductsPopup = false;
    private List plist;

    /**
     * Driver chosen for delivery. setActiveTicket clears it, btnDrivers and setDriver fill it, and
     * a chosen driver sends closeTicket down its delivery branch.
     */
    SelectDriver selectdriver;
    /**
     * Remembers the desktop arrangement so it can be restored; compactSalesLayout records which
     * arrangement is on screen now.
     */
    private SalesScreenLayout.DesktopLayout desktopSalesLayout;
    private boolean compactSalesLayout;

    /**
     * Swing components created in initComponents; applyCompactSalesLayout later resizes and
     * regroups several of them for small screens.
     */
    private JButton btnCustomer;
    private JButton btnSplit;
    private JButton btnTariff;
    private JPanel catcontainer;
    private JButton jEditAttributes;
    private JPanel jLblPanel;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel9;
    private JLabel jlblStatus;
    private JPanel m_jButtons;
    private JPanel m_jButtonsExt;
    private JPanel m_jContEntries;
    private JButton m_jDelete;
    private JButton m_jDown;
    private JButton m_jEditLine;
    private JButton m_jEnter;
    private JLabel m_jItems;
    private JTextField m_jKeyFactory;
    private JLabel m_jLblTotalEuros1;
    private JLabel m_jLblTotalEuros2;
    private JLabel m_jLblTotalEuros3;
    private JLabel m_jLblTotalEuros4;
    private JButton m_jList;
    private JNumberKeys m_jNumberKeys;
    private JPanel m_jOptions;
    private JPanel m_jPanContainer;
    private JPanel m_jPanEntries;
    private JPanel m_jPanTicket;
    private JPanel m_jPanTotals;
    private JPanel m_jPanelBag;
    private JPanel m_jPanelCentral;
    private JPanel m_jPanelScripts;
    private JLabel m_jPor;
    private JLabel m_jPrice;
    private JButton m_jRemoveDiscount;
    private JLabel m_jSubtotalEuros;
    private JComboBox m_jTax;
    private JLabel m_jTaxesEuros;
    private JLabel m_jTicketId;
    private JLabel m_jTotalDiscounts;
    private JLabel m_jTotalEuros;
    private JButton m_jUp;
    private JToggleButton m_jaddtax;
    private JButton m_jbtnScale;

    /**
     * Builds the Swing tree, records the desktop arrangement of the main panels before anything
     * moves, and switches to the compact arrangement at once when SalesScreenLayout asks for it.
     * The DesktopLayout has to be captured first, because restore later needs the untouched
     * layout.
     */
    public JPanelTicket() {

        initComponents();
        desktopSalesLayout = new SalesScreenLayout.DesktopLayout(
                m_jPanContainer,
                m_jOptions,
                m_jPanTicket,
                jPanel3,
                m_jPanTotals,
                jPanel2
        );
        if (SalesScreenLayout.isCompact()) {
            applyCompactSalesLayout();
            compactSalesLayout = true;
        }
    }

    @Override
    public void doLayout() {
        // Checks SalesScreenLayout.isCompact on each layout pass once the panel has a real size,
        // and rebuilds only when the answer changed. In that branch the desktop layout is restored
        // first, so compact changes are applied to the original tree and never stacked on an
        // earlier compact one.
        if (desktopSalesLayout != null && getWidth() > 0 && getHeight() > 0) {
            boolean compact = SalesScreenLayout.isCompact();
            if (compact != compactSalesLayout) {
                desktopSalesLayout.restore();
                if (compact) {
                    applyCompactSalesLayout();
                }
                compactSalesLayout = compact;
                revalidate();
                repaint();
            }
        }
        super.doLayout();
    }

    /**
     * Rearranges the screen for small displays. The script button strip is dropped from the
     * options bar, the line buttons become 48x36 and move into a 70-pixel-wide scroll pane beside
     * the lines, and the four totals are rebuilt as a 2x2 grid.
     */
    private void applyCompactSalesLayout() {
        m_jOptions.remove(m_jPanelScripts);

        m_jPanTicket.remove(jPanel5);
        for (Component component : jPanel2.getComponents()) {
            component.setPreferredSize(new Dimension(48, 36));
        }
        JScrollPane actions = SalesScreenLayout.scroll(jPanel5);
        actions.setPreferredSize(new Dimension(70, 0));
        m_jPanTicket.add(actions, BorderLayout.LINE_END);

        // The grid fills row by row, so the first row holds taxes then subtotal and the second
        // holds discounts then total. Labels in the same column get the wider of their two
        // preferred widths, measured before any label is resized.
        jPanel3.setLayout(new GridLayout(2, 2, 8, 4));
        jPanel3.removeAll();
        JLabel[] labels = {m_jLblTotalEuros2, m_jLblTotalEuros3, m_jLblTotalEuros4, m_jLblTotalEuros1};
        JLabel[] values = {m_jTaxesEuros, m_jSubtotalEuros, m_jTotalDiscounts, m_jTotalEuros};
        int[] labelWidths = {
                Math.max(labels[0].getPreferredSize().width, labels[2].getPreferredSize().width),
                Math.max(labels[1].getPreferredSize().width, labels[3].getPreferredSize().width)
        };
        for (int i = 0; i < labels.length; i++) {
            JPanel cell = new JPanel(new BorderLayout(4, 0));
            cell.setOpaque(false);
            // i % 2 picks the column: labels 0 and 2 (taxes, discounts) share labelWidths[0], and
            // labels 1 and 3 (subtotal, total) share labelWidths[1].
            labels[i].setPreferredSize(new Dimension(labelWidths[i % 2], labels[i].getPreferredSize().height));
            labels[i].setHorizontalAlignment(SwingConstants.RIGHT);
            labels[i].setVerticalAlignment(SwingConstants.CENTER);
            cell.add(labels[i], BorderLayout.LINE_START);
            cell.add(values[i], BorderLayout.CENTER);
            // The taxes cell gets an empty strut as wide as the discount button, so its value
            // field ends where the discount value ends in the row below.
            if (i == 0) {
                cell.add(Box.createHorizontalStrut(m_jRemoveDiscount.getPreferredSize().width), BorderLayout.LINE_END);
            }
            if (i == 2) {
                cell.add(m_jRemoveDiscount, BorderLayout.LINE_END);
            }
            jPanel3.add(cell);
        }

        // After the rebuild, the totals panel holds only the grid, at a preferred size of 400x64.
        m_jPanTotals.setLayout(new BorderLayout());
        m_jPanTotals.setPreferredSize(new Dimension(400, 64));
        m_jPanTotals.add(jPanel3, BorderLayout.CENTER);

        // SalesScreenLayout.apply then arranges the remaining main panels for the compact screen.
        SalesScreenLayout.apply(m_jPanContainer, m_jPanTicket, catcontainer, m_jContEntries, m_jOptions, m_jPanelScripts);
    }

    /**
     * Runs once, before the first activate. It fetches the data beans, installs the ticket bag and
     * its null card, creates the line list and the printers, loads the configurable buttons and
     * the subclass's south component, and leaves the panel with no active ticket.
     */
    @Override
    public void init(AppView app) {
        m_App = app;
        // Beans are looked up by class name through the application; the casts expect each name to
        // be registered with that type.
        dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
        dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");

        //Disable Scale button if no Scale exists
        if (m_App.getDeviceScale().existsScale() == false) {
            // Without a scale the button is hidden; the scale branches of stateTransition also
            // check existsScale before reading a weight.
            m_jbtnScale.setVisible(false);
        }

        // creamos el panel de los tickets segun seleccion
        m_ticketsbag = getJTicketsBag();
        // The bag's own component sits at the start of the options bar. Its null component becomes
        // the "null" card that refreshTicket shows when no ticket is active.
        m_jPanelBag.add(m_ticketsbag.getBagComponent(), BorderLayout.LINE_START);
        add(m_ticketsbag.getNullComponent(), "null");

        // El panel de ticket.
        m_ticketlines = new JTicketLines(dlSystem.getResourceAsXML("Ticket.Line"));
        // The line list, whose columns come from the Ticket.Line resource, fills the centre of the
        // ticket area.
        m_jPanelCentral.add(m_ticketlines, java.awt.BorderLayout.CENTER);
        m_TTP = new TicketParser(m_App.getDeviceTicket(), dlSystem, false);
        m_TTPEmail = new TicketParser(m_App.getDeviceTicket(), dlSystem, true);
        m_messageEmail = new MessageEmail();

        // Los botones configurables...
        m_jbtnconfig = new JPanelButtons("Ticket.Buttons", this, m_App);
        // The configurable buttons sit in the extension strip next to the scale button.
        m_jButtonsExt.add(m_jbtnconfig);
        // El panel de los productos o de las lineas...
        catcontainer.add(getSouthComponent(), BorderLayout.CENTER);

        // Only the queries are fetched here; their lists are read in activate. Until then
        // taxeslogic is null and the category model is empty.
        senttax = dlSales.getTaxList();
        senttaxcategories = dlSales.getTaxCategoriesList();
        taxcategoriesmodel = new ComboBoxValModel();

        // stateToZero needs the labels built by initComponents. The ticket fields are nulled
        // afterwards, so the panel starts with no active ticket.
        stateToZero();
        m_oTicket = null;
        m_oTicketExt = null;
        // Alt+Delete triggers the delete-line button through its mnemonic.
        m_jDelete.setMnemonic(KeyEvent.VK_DELETE);
    }

    @Override
    public Object getBean() {
        return this;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    /**
     * Prepares the panel each time it is shown. It creates fresh payment dialogs, reloads taxes
     * and tax categories, sets visibility by permission, reads barcode and popup settings from the
     * button panel, and finally activates the ticket bag.
     */
    @Override
    public void activate() {

        // activo controles visuales
        paymentdialogreceipt = JPaymentSelectReceipt.getDialog(this);
        // Both payment dialogs are created and initialised again on every activate, each with this
        // panel as parent.
        paymentdialogreceipt.init(m_App);

        paymentdialogrefund = JPaymentSelectRefund.getDialog(this);
        paymentdialogrefund.init(m_App);

        // Preselects the tax toggle from the taxesincluded property. While the toggle is on,
        // amounts typed on the keypad and prices from barcodes are treated as tax-inclusive and
        // divided down.
        m_jaddtax.setSelected("true".equals(m_jbtnconfig.getProperty("taxesincluded")));

        // Cargo los impuestos.
        List<TaxInfo> taxlist = senttax.list();

        // Procesamiento de los impuestos.
        taxcollection = new ListKeyed(taxlist);

        // Obtengo las categorias de impuestos y las pongo en un combo
        List taxcategorieslist = senttaxcategories.list();
        // Categories go both into a keyed lookup and into the combo model that getInputProduct
        // reads for keypad items.
        taxcategoriescollection = new ListKeyed(taxcategorieslist);
        taxcategoriesmodel = new ComboBoxValModel(taxcategorieslist);
        m_jTax.setModel(taxcategoriesmodel);
        // With no taxcategoryid property, the first category is chosen if any exist; otherwise the
        // configured key is selected in the model.
        String taxcatid = m_jbtnconfig.getProperty("taxcategoryid");
        if (taxcatid == null) {
            if (m_jTax.getItemCount() > 0) {
                m_jTax.setSelectedIndex(0);
            }
        } else {
            taxcategoriesmodel.setSelectedKey(taxcatid);
        }

        // Impuestos
        taxeslogic = new TaxesLogic(taxlist);

        // Only users with sales.ChangeTaxOptions see the category combo and the tax toggle; a
        // hidden toggle still keeps the state preselected above.
        if (m_App.getAppUserView().getUser().hasPermission("sales.ChangeTaxOptions")) {
            m_jTax.setVisible(true);
            m_jaddtax.setVisible(true);
        } else {
            m_jTax.setVisible(false);
            m_jaddtax.setVisible(false);
        }

        //Tariffs
        if (dlSales.getTariffAreaList().size() > 0) {
            // The tariff button appears only when at least one tariff area is defined.
            btnTariff.setVisible(true);
        } else {
            btnTariff.setVisible(false);
        }

        // leo la configuracion
        String propprice = m_jbtnconfig.getProperty("priceembedded");
        // Each embedded-barcode property is read the same way. A missing property disables that
        // format; a present one enables it and stores its value as the prefix stateTransition
        // matches.
        if (propprice == null) {
            m_PriceEmbedded = false;
            m_PriceEmbeddedCode = null;
        } else {
            m_PriceEmbedded = true;
            m_PriceEmbeddedCode = propprice;
        }

        String propweight = m_jbtnconfig.getProperty("weightembedded");
        if (propweight == null) {
            m_WeightEmbedded = false;
            m_WeightEmbeddedCode = null;
        } else {
            m_WeightEmbedded = true;
            m_WeightEmbeddedCode = propweight;
        }

        String propqty = m_jbtnconfig.getProperty("countembedded");
        if (propqty == null) {
            m_QtyEmbedded = false;
            m_QtyEmbeddedCode = null;
        } else {
            m_QtyEmbedded = true;
            m_QtyEmbeddedCode = propqty;
        }

        String custPrefix = m_jbtnconfig.getProperty("customerembedded");
        if (custPrefix == null) {
            m_CustomerEmbedded = false;
            m_CustomerCode = null;
        } else {
            m_CustomerEmbedded = true;
            m_CustomerCode = custPrefix;
        }

        String proppricewight = m_jbtnconfig.getProperty("priceweightembedded");
        if (proppricewight == null) {
            m_PriceWeightEmbedded = false;
            m_PriceWeightEmbeddedCode = null;
        } else {
            m_PriceWeightEmbedded = true;
            m_PriceWeightEmbeddedCode = proppricewight;
        }

        // The same variable is reused for the weight-price property, which selects the layout with
        // weight before price.
        proppricewight = m_jbtnconfig.getProperty("weightpriceembedded");
        if (proppricewight == null) {
            m_WeightPriceEmbedded = false;
            m_WeightPriceEmbeddedCode = null;
        } else {
            m_WeightPriceEmbedded = true;
            m_WeightPriceEmbeddedCode = proppricewight;
        }

        // The full product list is loaded only when the popup is enabled, and each activate loads
        // it again; showProductPopup reads it without a null check.
        if ("true".equals(m_jbtnconfig.getProperty("showproductspopup"))) {
            m_ShowProductsPopup = true;
            plist = dlSales.getProductsList().list();
        }

        // Permissions are applied on each activation, so a user change takes effect the next time
        // the panel is shown; refreshTicketLinePermissions repeats the line checks when the active
        // ticket changes.
        btnSplit.setEnabled(m_App.getAppUserView().getUser().hasPermission("sales.Split"));

        m_jDelete.setEnabled(canDeleteTicketLines());
        m_jEditLine.setEnabled(canEditTicketLines());
        m_jNumberKeys.setMinusEnabled(canEditTicketLines());
        m_jNumberKeys.setEqualsEnabled(m_App.getAppUserView().getUser().hasPermission("sales.Total"));
        m_jbtnconfig.setPermissions(m_App.getAppUserView().getUser());
        // The bag is activated last, after taxes, dialogs and flags are in place.
        m_ticketsbag.activate();

    }

    /**
     * sales.EditLines alone allows line editing. Without it, editing is allowed only while an
     * online-order bag is editing an order and the user holds sales.EditOnlineOrder.
     */
    private boolean canEditTicketLines() {
        if (m_App.getAppUserView().getUser().hasPermission("sales.EditLines")) {
            return true;
        }
        return m_ticketsbag instanceof JTicketsOnline
                && ((JTicketsOnline) m_ticketsbag).isEditingOnlineOrder()
                && m_App.getAppUserView().getUser().hasPermission("sales.EditOnlineOrder");
    }

    /**
     * Same rule as canEditTicketLines, with sales.DeleteLines as the first test.
     */
    private boolean canDeleteTicketLines() {
        if (m_App.getAppUserView().getUser().hasPermission("sales.DeleteLines")) {
            return true;
        }
        return m_ticketsbag instanceof JTicketsOnline
                && ((JTicketsOnline) m_ticketsbag).isEditingOnlineOrder()
                && m_App.getAppUserView().getUser().hasPermission("sales.EditOnlineOrder");
    }

    @Override
    public boolean deactivate() {
        // The bag decides whether the panel may be left; false keeps the panel active.
        return m_ticketsbag.deactivate();
    }

    /**
     * Subclass hooks: the bag that supplies tickets, the south component placed under the ticket
     * in init, and the reset called when a ticket is shown or cleared.
     */
    protected abstract JTicketsBag getJTicketsBag();

    protected abstract Component getSouthComponent();

    protected abstract void resetSouthComponent();

    /**
     * Has to be set before setActiveTicket if an edited ticket is to keep its stored cash index
     * and date.
     */
    public void setEditClosedticket(boolean value) {
        m_EditClosedTicket = value;
    }

    /**
     * Stores the ticket a refund came from, and at once recomputes the refund's discounts when the
     * active ticket is a refund with a source.
     */
    public void setRefundSourceTicket(TicketInfo source) {
        m_oRefundSourceTicket = source;
        refreshRefundDiscounts();
    }

    /**
     * Makes a ticket active. It stamps user, host, cash and date, clears any driver choice and a
     * stale refund source, runs the ticket.show event and redraws; passing null shows the null
     * card.
     */
    @Override
    public void setActiveTicket(TicketInfo ticket, Object ticketext) {

        m_oTicket = ticket;
        m_oTicketExt = ticketext;
        selectdriver = null;
        // Line permissions depend on the bag's online-editing state, so they are checked again for
        // every new ticket.
        refreshTicketLinePermissions();
        if (m_oTicket != null) {
            m_oTicket.setUser(m_App.getAppUserView().getUser().getUserInfo());
            m_oTicket.setHost(m_App.getProperties().getMachineName());
            boolean isEditingOnline = m_ticketsbag instanceof JTicketsOnline
                    && ((JTicketsOnline) m_ticketsbag).isEditingOnlineOrder();
            // Cash and date are overwritten for new work. A closed ticket being edited keeps them
            // when it already has a cash, and an online order being edited keeps its original
            // date.
            if (!m_EditClosedTicket || m_oTicket.getActiveCash() == null) {
                m_oTicket.setActiveCash(m_App.getActiveCashIndex());
                if (!isEditingOnline) {
                    m_oTicket.setDate(new Date()); // El ticket necesita la fecha de ahora
                }
            }
        }
        // A refund source stays only while the active ticket is itself a refund.
        if (m_oTicket == null || m_oTicket.getTicketType() != TicketInfo.RECEIPT_REFUND) {
            m_oRefundSourceTicket = null;
        }
        refreshRefundDiscounts();
        // ticket.show runs on the new ticket before the redraw, and its result is ignored.
        executeEvent(m_oTicket, ticketext, "ticket.show");
        // visualizo el ticket

        refreshTicket();
        // With a second display, its ticket is cleared and changeImage is called for the new
        // ticket.
        if (StringUtils.m_blsecondDisplayAvailable) {
            m_App.getSecondDisplay().clearTicket();
            m_App.getSecondDisplay().changeImage();
        }
    }

    @Override
    public TicketInfo getActiveTicket() {
        return m_oTicket;
    }

    /**
     * Guarded because it can run before init has set m_App and the bag.
     */
    private void refreshTicketLinePermissions() {
        if (m_App != null && m_ticketsbag != null) {
            m_jDelete.setEnabled(canDeleteTicketLines());
            m_jEditLine.setEnabled(canEditTicketLines());
            m_jNumberKeys.setMinusEnabled(canEditTicketLines());
        }
    }

    /**
     * Redraws everything from m_oTicket. With no ticket it blanks the totals and shows the null
     * card. Otherwise it resolves each line's tax from the current customer, recalculates taxes,
     * rebuilds the line list from scratch, updates the tariff button and totals, and returns key
     * focus to the hidden key field.
     */
    private void refreshTicket() {

        // The panel's own layout is the CardLayout set in initComponents.
        CardLayout cl = (CardLayout) (getLayout());

        if (m_oTicket == null) {
            m_jTicketId.setText(null);
            m_ticketlines.clearTicketLines();
            m_jSubtotalEuros.setText(null);
            m_jTaxesEuros.setText(null);
            m_jTotalEuros.setText(null);
            m_jTotalDiscounts.setText(null);
            m_jRemoveDiscount.setEnabled(false);

            m_jItems.setText(AppLocal.getIntString("label.linescount") + ": 0");

            stateToZero();

            // Muestro el panel de nulos.
            cl.show(this, "null");
            resetSouthComponent();
        } else {
            // Refunds hide the edit-line and product-search buttons; quantity changes still work
            // through the keypad.
            if (m_oTicket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
                m_jEditLine.setVisible(false);
                m_jList.setVisible(false);
            } else {
                m_jEditLine.setVisible(true);
                m_jList.setVisible(true);
            }
            // Pongo toda la transaccion en el panel de cart.

            for (TicketLineInfo oLine : m_oTicket.getLines()) {
                // Tax is resolved again for every line, because it depends on the customer, who
                // may have changed since the line was added.
                oLine.setTaxInfo(taxeslogic.getTaxInfo(oLine.getProductTaxCategoryID(), m_oTicket.getCustomer()));
            }

            // se recalculan los impuestos...
            try {
                // A tax failure is reported, and the redraw continues with whatever totals the
                // ticket holds.
                taxeslogic.calculateTaxes(m_oTicket);
            } catch (TaxesException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotcalculatetaxes")).show(this);
            }

            m_jTicketId.setText(m_oTicket.getName(m_oTicketExt));

            // The list is cleared and refilled, so the selection is lost here; callers such as
            // executeEventAndRefresh restore it afterwards.
            m_ticketlines.clearTicketLines();
            for (int i = 0; i < m_oTicket.getLinesCount(); i++) {
                m_ticketlines.addTicketLine(m_oTicket.getLine(i));
            }
            // A ticket with a tariff shows the first letter of its area name on the button instead
            // of the icon.
            if (m_oTicket.getProperty("TariffArea") != null) {
                btnTariff.setIcon(null);
                btnTariff.setText(m_oTicket.getProperty("TariffArea").substring(0, 1));
            } else {
                btnTariff.setText("");
                btnTariff.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/tariff.png")));
            }

            printPartialTotals();

            stateToZero();

            // Muestro el panel de tickets.
            cl.show(this, "ticket");
            // The flag is consumed here: one refresh skips resetSouthComponent, and later
            // refreshes reset as usual.
            if (m_disableResetSouthComponentforAttributes == true) {
                m_disableResetSouthComponentforAttributes = false;
            } else {
                resetSouthComponent();
            }

            // Clearing the hidden field drops any character left in it before focus returns.
            m_jKeyFactory.setText(null); // para el tema de la pulsada de tecla

            // Y lista la accion
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Focus is requested after pending events have run and the card switch is
                    // done, so keystrokes reach m_jKeyFactory and from there stateTransition.
                    m_jKeyFactory.requestFocus();
                }
            });
        }
    }

    /**
     * Writes the subtotal, tax, discount and total labels. An empty ticket also drops any applied
     * discount, so a discount never outlives the last line.
     */
    private void printPartialTotals() {

        if (m_oTicket.getLinesCount() == 0) {
            m_oTicket.resetDiscounts();
            m_jSubtotalEuros.setText(null);
            m_jTaxesEuros.setText(null);
            m_jTotalEuros.setText(null);
            m_jTotalDiscounts.setText(null);
            m_jRemoveDiscount.setEnabled(false);

            m_jItems.setText(AppLocal.getIntString("label.linescount") + ": 0");
        } else {
            m_jSubtotalEuros.setText(m_oTicket.printSubTotal());
            m_jTaxesEuros.setText(m_oTicket.printTax());
            // Shows "0.00" rather than a blank when no discount is applied, and enables the
            // discount button whenever the ticket has lines.
            if (m_oTicket.getAppliedDiscountTotal() > 0.0) {
                m_jTotalDiscounts.setText(m_oTicket.printAppliedDiscountTotal());
            } else {
                m_jTotalDiscounts.setText("0.00");
            }
            m_jRemoveDiscount.setEnabled(true);
            m_jTotalEuros.setText(m_oTicket.printTotal());

            m_jItems.setText(AppLocal.getIntString("label.linescount") + ": " + m_oTicket.getLinesCount());
        }

        super.repaint();
    }

    /**
     * Does nothing for a null ticket or one without discounts; otherwise clears them, redraws and
     * runs ticket.change.
     */
    private void removeAppliedDiscount(TicketInfo ticket) {
        if (ticket == null || !ticket.hasDiscounts()) {
            return;
        }
        ticket.resetDiscounts();
        refreshTicket();
        executeEventAndRefresh("ticket.change");
    }

    /**
     * Recomputes refund discounts from the source ticket; only a refund that has a source is
     * touched.
     */
    private void refreshRefundDiscounts() {
        if (m_oTicket != null && m_oRefundSourceTicket != null && m_oTicket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
            m_oTicket.deriveRefundDiscountsFrom(m_oRefundSourceTicket);
        }
    }

    /**
     * Flow of the discount button. An empty ticket or a user without button.discount gets a beep.
     * With a discount already applied, the user picks change, remove or cancel; with none, the
     * list of eligible discounts opens at once.
     */
    private void showDiscountSelector() {
        if (m_oTicket == null || m_oTicket.getLinesCount() == 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        if (!m_App.getAppUserView().getUser().hasPermission("button.discount")) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        String action = m_oTicket.hasDiscounts() ? selectDiscountButtonAction() : "change";
        if ("remove".equals(action)) {
            removeAppliedDiscount(m_oTicket);
        } else if (!"cancel".equals(action)) {
            // A null result, from cancelling or from an empty eligible list, leaves the ticket
            // unchanged.
            Object selected = selectManagedDiscount(getEligibleDiscounts(m_oTicket));
            if (selected instanceof DiscountInfo) {
                applyDiscountLine(m_oTicket, (DiscountInfo) selected, null, null);
            }
        }
    }

    /**
     * Returns null without a dialog when nothing is eligible; otherwise the dialog preselects the
     * first discount and returns the chosen one, or null on cancel.
     */
    private Object selectManagedDiscount(List<DiscountInfo> discounts) {
        if (discounts == null || discounts.isEmpty()) {
            return null;
        }
        return JOptionPane.showInputDialog(
                this,
                AppLocal.getIntString("message.selectdiscount"),
                AppLocal.getIntString("button.discount"),
                JOptionPane.PLAIN_MESSAGE,
                null,
                discounts.toArray(),
                discounts.get(0));
    }

    /**
     * Maps the dialog answer to an action: option 0 is "change", option 1 is "remove", and
     * anything else, including closing the dialog, is "cancel".
     */
    private String selectDiscountButtonAction() {
        Object[] options = {
            AppLocal.getIntString("button.change"),
            AppLocal.getIntString("button.removediscount"),
            AppLocal.getIntString("Button.Cancel")
        };
        int answer = JOptionPane.showOptionDialog(
                this,
                AppLocal.getIntString("message.discountapplied"),
                AppLocal.getIntString("button.discount"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                options,
                options[0]);
        if (answer == 0) {
            return "change";
        }
        if (answer == 1) {
            return "remove";
        }
        return "cancel";
    }

    /**
     * Replaces line i with a new version unless the ticket.setline script returns a result. Any
     * non-null result, including the error message from a failing script, vetoes the change.
     * Model, list and selection are updated together, then totals, the customer display and the
     * ticket.change event follow.
     */
    private void paintTicketLine(int i, TicketLineInfo oLine) {

        if (executeEventAndRefresh("ticket.setline", new ScriptArg("index", i), new ScriptArg("line", oLine)) == null) {

            m_oTicket.setLine(i, oLine);
            m_ticketlines.setTicketLine(i, oLine);
            m_ticketlines.setSelectedIndex(i);

            refreshRefundDiscounts();
            visorTicketLine(oLine);
            printPartialTotals();
            stateToZero();

            executeEventAndRefresh("ticket.change");
        }
    }

    /**
     * Builds a line from a product, a quantity and a unit price. The tax comes from the product's
     * category and the ticket's customer, and the product's properties are cloned so the line gets
     * its own table.
     */
    private void addTicketLine(ProductInfoExt oProduct, double dMul, double dPrice) {
        TaxInfo tax = taxeslogic.getTaxInfo(oProduct.getTaxCategoryID(), m_oTicket.getCustomer());
        addTicketLine(new TicketLineInfo(oProduct, dMul, dPrice, tax, (Properties) oProduct.getProperties().clone()));
    }

    /**
     * Adds a prepared line. For normal sales of a real product with positive quantity, sold-out
     * stock is refused first. The ticket.addline script can veto; otherwise a tariff price may
     * replace the sale price, the line is placed, and the display, totals and ticket.change event
     * follow.
     */
    protected void addTicketLine(final TicketLineInfo oLine) {
        if (m_oTicket.getTicketType() == TicketInfo.RECEIPT_NORMAL
                && oLine.getProductID() != null
                && oLine.getMultiply() > 0.0) {
            try {
                // Availability is checked at the application's inventory location. A sold-out
                // product or a lookup error clears the input and adds nothing.
                ItemAvailability.Item available = new ItemAvailability(m_App.getSession())
                        .item(m_App.getInventoryLocation(), oLine.getProductID());
                if (available != null && available.unavailable()) {
                    new MessageInf(MessageInf.SGN_NOTICE, available.name + " is sold out.").show(this);
                    stateToZero();
                    return;
                }
            } catch (BasicException ex) {
                new MessageInf(ex).show(this);
                stateToZero();
                return;
            }
        }
        // The selection before the add decides where a companion line goes.
        int i = m_ticketlines.getSelectedIndex();

        if (StringUtils.m_blsecondDisplayAvailable) {
            // The product image is attached only when a second display is available.
            oLine.setImage(dlSales.getProductImage(oLine.getProductID()));
        }

        if (executeEventAndRefresh("ticket.addline", new ScriptArg("line", oLine), new ScriptArg("index", i)) == null) {

            // With a tariff on the ticket, the tariff's price for this product replaces the sale
            // price when the tariff lists the product.
            if (m_oTicket.getProperty("TariffID") != null) {
                if (oLine.getProductID() != null) {
                    Double tariff = getProductTariffPrice(m_oTicket.getProperty("TariffID"), oLine.getProductID());
                    if (tariff != null) {
                        oLine.setSalePrice(tariff);
                    }
                }
            }

            // Companion lines go right after the selected main line and any companions already
            // following it. Example: lines [A, a1, a2, B] with A selected give i = 1, the loop
            // skips a1 and a2 to i = 3, and the new line goes before B. With nothing selected, i
            // is -1 and the line is refused with a beep.
            if (oLine.isProductCom()) {
                if (i >= 0 && !m_oTicket.getLine(i).isProductCom()) {
                    i++;
                }
                while (i >= 0 && i < m_oTicket.getLinesCount() && m_oTicket.getLine(i).isProductCom()) {
                    i++;
                }
                if (i >= 0) {
                    m_oTicket.insertLine(i, oLine);
                    m_ticketlines.insertTicketLine(i, oLine);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else {
                // All other lines are appended at the end.
                m_oTicket.addLine(oLine);
                m_ticketlines.addTicketLine(oLine);
            }
            refreshRefundDiscounts();
            visorTicketLine(oLine); // Y al visor tambien...
            printPartialTotals(); // Y ver los totales

            stateToZero();

            executeEventAndRefresh("ticket.change");
        }
    }

    /**
     * Removes line i unless ticket.removeline vetoes. Removing a main line also removes the
     * companion lines right after it: from [A, a1, a2, B], removing index 0 leaves [a1, a2, B],
     * then the loop removes a1 and a2, leaving [B]. A companion line is removed alone.
     */
    private void removeTicketLine(int i) {
        if (executeEventAndRefresh("ticket.removeline", new ScriptArg("index", i)) == null) {
            if (m_oTicket.getLine(i).isProductCom()) {
                m_oTicket.removeLine(i);
                m_ticketlines.removeTicketLine(i);
            } else {
                m_oTicket.removeLine(i);
                m_ticketlines.removeTicketLine(i);

                while (i < m_oTicket.getLinesCount() && m_oTicket.getLine(i).isProductCom()) {
                    m_oTicket.removeLine(i);
                    m_ticketlines.removeTicketLine(i);
                }
            }
            refreshRefundDiscounts();
            visorTicketLine(null); // borro el visor
            printPartialTotals(); // pinto los totales parciales

            stateToZero(); // Pongo a cero todo....
            executeEventAndRefresh("ticket.change");
        }
    }

    /**
     * Builds an unnamed product with no code for an amount typed on the keypad. It is taxed with
     * the category chosen in the combo, and tax is taken out of the price when the tax toggle is
     * on.
     */
    private ProductInfoExt getInputProduct() {
        ProductInfoExt oProduct = new ProductInfoExt();
        oProduct.setReference(null);
        oProduct.setCode(null);
        oProduct.setName("");
        oProduct.setTaxCategoryID(((TaxCategoryInfo) taxcategoriesmodel.getSelectedItem()).getID());
        oProduct.setPriceSell(includeTaxes(oProduct.getTaxCategoryID(), getInputValue()));
        return oProduct;
    }

    /**
     * When the tax toggle is on, the value is treated as tax-inclusive: 11.00 at a rate of 0.10
     * gives 11.00 / 1.10 = 10.00. A missing tax counts as rate 0.
     */
    private double includeTaxes(String tcid, double dValue) {

        if (m_jaddtax.isSelected()) {
            TaxInfo tax = taxeslogic.getTaxInfo(tcid, m_oTicket.getCustomer());
            double dTaxRate = tax == null ? 0.0 : tax.getRate();
            return dValue / (1.0 + dTaxRate);
        } else {
            return dValue;
        }
    }

    /**
     * Price text that does not parse, including an empty field, counts as 0.0.
     */
    private double getInputValue() {
        try {
            return Double.parseDouble(m_jPrice.getText());
        } catch (NumberFormatException eNF) {
            return 0.0;
        }
    }

    /**
     * Reads the multiplier after its leading "x", so "x3" gives 3.0. A bare "x" fails to parse and
     * an empty field fails the substring; both give 1.0.
     */
    private double getPorValue() {
        try {
            return Double.parseDouble(m_jPor.getText().substring(1));
        } catch (NumberFormatException eNF) {
            return 1.0;
        } catch (StringIndexOutOfBoundsException eSI) {
            return 1.0;
        }
    }

    /**
     * Clears price and multiplier, starts a new barcode buffer and puts the calculator back in its
     * first state; most operations end here, so the next keystroke starts fresh.
     */
    private void stateToZero() {
        m_jPor.setText("");
        m_jPrice.setText("");
        m_sBarcode = new StringBuffer();
        m_iNumberStatus = NUMBER_INPUTZERO;
        m_iNumberStatusInput = NUMBERZERO;
        m_iNumberStatusPor = NUMBERZERO;
    }

    /**
     * Adds the product with this code. An unknown code or a product outside the catalog gets a
     * beep and a warning; a found product goes through incProduct, which may read the scale.
     */
    private void incProductByCode(String sCode) {

        try {
            ProductInfoExt oProduct = dlSales.getProductInfoByCode(sCode);
            if (oProduct == null) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noproduct")).show2(this);
                stateToZero();
            } else if (!oProduct.inCatlog()) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noproductincatalog")).show(this);
                stateToZero();
            } else {
                incProduct(oProduct);
            }
        } catch (BasicException eData) {
            stateToZero();
            new MessageInf(eData).show(this);
        }
    }

    /**
     * Adds one unit of a product at a price taken from the barcode. With the tax toggle on, that
     * price is treated as tax-inclusive, so 12.10 at a rate of 0.21 becomes 10.00; otherwise it is
     * used as the net price.
     */
    private void incProductByCodePrice(String sCode, double dPriceVat) {

        try {
            ProductInfoExt oProduct = dlSales.getProductInfoByCode(sCode);
            if (oProduct == null) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noproduct")).show(this);
                stateToZero();
            } else if (m_jaddtax.isSelected()) {
                addTicketLine(oProduct, 1.0, dPriceVat / (1.0 + taxeslogic.getTaxInfo(oProduct.getTaxCategoryID(), m_oTicket.getCustomer()).getRate()));
            } else {
                addTicketLine(oProduct, 1.0, dPriceVat);
            }
        } catch (BasicException eData) {
            stateToZero();
            new MessageInf(eData).show(this);
        }
    }

    /**
     * Adds the product with the given quantity or weight as multiplier, at its catalog sale price.
     */
    private void incProductByCodeWeight(String sCode, double dWeight) {
        try {
            ProductInfoExt oProduct = dlSales.getProductInfoByCode(sCode);
            if (oProduct == null) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noproduct")).show(this);
                stateToZero();
            } else {
                addTicketLine(oProduct, dWeight, oProduct.getPriceSell());
            }
        } catch (BasicException eData) {
            stateToZero();
            new MessageInf(eData).show(this);
        }
    }

    /**
     * Adds a product whose barcode holds both a weight and a total price. A zero or negative
     * weight counts as 1. Tax is taken out of the price when a tax applies, and the net price is
     * spread over the weight: 5.50 at rate 0.10 is 5.00 net, and with weight 0.250 the line gets
     * quantity 0.25 at 20.00 each.
     */
    private void incProductByCodePriceWeight(String sCode, double dWeight, double dPriceVat) {
        try {
            ProductInfoExt oProduct = dlSales.getProductInfoByCode(sCode);
            if (oProduct == null) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noproduct")).show(this);
                stateToZero();
            } else {
                if (dWeight <= 0.0) {
                    dWeight = 1.0;
                }
                double dPriceSell = dPriceVat;
                TaxInfo tax = taxeslogic.getTaxInfo(oProduct.getTaxCategoryID(), m_oTicket.getCustomer());
                if (tax != null) {
                    dPriceSell = dPriceVat / (1.0 + tax.getRate());
                }
                addTicketLine(oProduct, dWeight, dPriceSell / dWeight);
            }
        } catch (BasicException eData) {
            stateToZero();
            new MessageInf(eData).show(this);
        }
    }

    /**
     * Scale products are weighed when a scale exists. A null reading adds nothing, a scale error
     * warns and resets the input, and a continuous scale stops listening in the finally block.
     * Other products are added once.
     */
    private void incProduct(ProductInfoExt prod) {

        if (prod.isScale() && m_App.getDeviceScale().existsScale()) {
            try {
                Double value = m_App.getDeviceScale().readWeight();
                if (value != null) {
                    incProduct(value.doubleValue(), prod);
                }
            } catch (ScaleException e) {
                Toolkit.getDefaultToolkit().beep();
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noweight"), e).show(this);
                stateToZero();
            } finally {
                if (m_App.getDeviceScale().isContinuous()) {
                    m_App.getDeviceScale().stopListening();
                }
            }
        } else {
            incProduct(1.0, prod);
        }
    }

    /**
     * Adds the product with dPor as quantity at its catalog price.
     */
    private void incProduct(double dPor, ProductInfoExt oProduct) {
        addTicketLine(oProduct, dPor, oProduct.getPriceSell());
    }

    /**
     * Called when a product is picked from a button or the finder. With nothing typed, one unit
     * (or a weighed amount) is added; a typed amount without multiplier becomes the quantity, so
     * typing 3 and then the product adds three. Any multiplier input gives a beep.
     */
    protected void buttonTransition(ProductInfoExt prod) {
        if (m_iNumberStatusInput == NUMBERZERO && m_iNumberStatusPor == NUMBERZERO) {
            incProduct(prod);
        } else if (m_iNumberStatusInput == NUMBERVALID && m_iNumberStatusPor == NUMBERZERO) {
            incProduct(getInputValue(), prod);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Single entry point for keypad, keyboard and scanner characters. Enter reads the collected
     * characters as a barcode. Every other character is added to that buffer and also moves the
     * calculator, whose state decides what '+', '-', '*', the scale key, space and '=' do.
     */
    private void stateTransition(char cTrans) {

        // Barcode formats are tried in this order: customer prefix, then the 17-character
        // price-and-weight layouts, then the 12-character price, weight and count layouts, then
        // "code*quantity", and finally a plain product code.
        if (cTrans == '\n') {
            if (m_sBarcode.length() > 0) {
                String sCode = m_sBarcode.toString();
                // A customer barcode sets the ticket's customer, runs ticket.customerchanged and
                // redraws. A missing customer or a lookup error warns and keeps the current
                // customer, and the input is cleared either way.
                if (m_CustomerEmbedded && sCode.startsWith(m_CustomerCode)) {
                    try {
                        CustomerInfoExt newcustomer = dlSales.findCustomerExt(sCode);
                        if (newcustomer == null) {
                            Toolkit.getDefaultToolkit().beep();
                            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.nocustomer")).show(this);
                        } else {
                            m_oTicket.setCustomer(newcustomer);
                            m_jTicketId.setText(m_oTicket.getName(m_oTicketExt));
                            executeEventAndRefresh("ticket.customerchanged");
                            refreshTicket();
                        }
                    } catch (BasicException ex) {
                        Toolkit.getDefaultToolkit().beep();
                        new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.nocustomer"), ex).show(this);
                    }
                    stateToZero();
                } else if (sCode.length() >= 17 && m_PriceWeightEmbedded && sCode.startsWith(m_PriceWeightEmbeddedCode)) {
                    // Price-weight layout: the first 7 characters are the product code, characters
                    // 7 to 12 the price in hundredths and 12 to 17 the weight in thousandths, so
                    // "00250" and "01500" give price 2.50 and weight 1.500. Characters after the
                    // 17th are ignored.
                    incProductByCodePriceWeight(sCode.substring(0, 7),
                            Double.parseDouble(sCode.substring(12, 17)) / 1000,
                            Double.parseDouble(sCode.substring(7, 12)) / 100);
                } else if (sCode.length() >= 17 && m_WeightPriceEmbedded && sCode.startsWith(m_WeightPriceEmbeddedCode)) {
                    // The weight-price layout swaps the two fields: characters 7 to 12 hold the
                    // weight and 12 to 17 the price.
                    incProductByCodePriceWeight(sCode.substring(0, 7),
                            Double.parseDouble(sCode.substring(7, 12)) / 1000,
                            Double.parseDouble(sCode.substring(12, 17)) / 100);
                } else if (sCode.length() >= 12 && m_PriceEmbedded && sCode.startsWith(m_PriceEmbeddedCode)) {
                    // Price layout: characters 7 to 12 are the price in hundredths, so "01299"
                    // gives 12.99 for one unit.
                    incProductByCodePrice(sCode.substring(0, 7),
                            Double.parseDouble(sCode.substring(7, 12)) / 100);
                } else if (sCode.length() >= 12 && m_WeightEmbedded && sCode.startsWith(m_WeightEmbeddedCode)) {
                    // Weight layout: characters 7 to 12 are thousandths, so "00750" gives a
                    // quantity of 0.75.
                    incProductByCodeWeight(sCode.substring(0, 7),
                            Double.parseDouble(sCode.substring(7, 12)) / 1000);
                } else if (sCode.length() >= 12 && m_QtyEmbedded && sCode.startsWith(m_QtyEmbeddedCode)) {
                    // Count layout: characters 7 to 12 are a whole count, so "00003" gives a
                    // quantity of 3.
                    incProductByCodeWeight(sCode.substring(0, 7),
                            Double.parseDouble(sCode.substring(7, 12)));
                } else {
                    // Otherwise, "code*quantity" with a numeric quantity, such as "123*2.5", adds
                    // 2.5 of product 123. More than one '*' or a non-numeric quantity falls back
                    // to a plain code lookup of the whole text.
                    String[] codes = sCode.split("\\*");
                    if (codes.length == 2 && StringUtils.isDouble(codes[1])) {
                        incProductByCodeWeight(codes[0], Double.parseDouble(codes[1]));
                    } else {
                        incProductByCode(sCode);
                    }
                }
            } else {
                // Enter with nothing collected only beeps.
                Toolkit.getDefaultToolkit().beep();
            }
        } else {
            // Every other character, digits included, is appended to the barcode buffer before the
            // calculator handles it.
            m_sBarcode.append(cTrans);
            // With the popup enabled, each keystroke shows the products matching the text so far.
            if (m_ShowProductsPopup) {
                showProductPopup(m_sBarcode.toString());
            }
            // The delete character (U+007F) resets all input.
            if (cTrans == '\u007f') {
                stateToZero();
            } else if (cTrans == '0' && m_iNumberStatus == NUMBER_INPUTZERO) {
                // no hay primer numero
                m_jPrice.setText("0");
            } else if ((cTrans == '1' || cTrans == '2' || cTrans == '3' || cTrans == '4' || cTrans == '5' || cTrans == '6' || cTrans == '7' || cTrans == '8' || cTrans == '9') && m_iNumberStatus == NUMBER_INPUTZERO) {
                // A first non-zero digit starts the integer part and makes the amount valid; a
                // leading 0 only shows "0" and leaves the state as it is.
                m_jPrice.setText(Character.toString(cTrans));
                m_iNumberStatus = NUMBER_INPUTINT;
                m_iNumberStatusInput = NUMBERVALID;
            } else if ((cTrans == '0' || cTrans == '1' || cTrans == '2' || cTrans == '3' || cTrans == '4' || cTrans == '5' || cTrans == '6' || cTrans == '7' || cTrans == '8' || cTrans == '9') && m_iNumberStatus == NUMBER_INPUTINT) {
                // Further digits, zeros included, extend the integer part.
                m_jPrice.setText(m_jPrice.getText() + cTrans);
            } else if (cTrans == '.' && m_iNumberStatus == NUMBER_INPUTZERO) {
                // A point before any digit shows "0." and waits for decimals.
                m_jPrice.setText("0.");
                m_iNumberStatus = NUMBER_INPUTZERODEC;
            } else if (cTrans == '.' && m_iNumberStatus == NUMBER_INPUTINT) {
                m_jPrice.setText(m_jPrice.getText() + ".");
                m_iNumberStatus = NUMBER_INPUTDEC;
            } else if (cTrans == '0' && (m_iNumberStatus == NUMBER_INPUTZERODEC || m_iNumberStatus == NUMBER_INPUTDEC)) {
                // Zeros after the point extend the text but do not make the amount valid, so
                // "0.00" still counts as nothing typed.
                m_jPrice.setText(m_jPrice.getText() + cTrans);
            } else if ((cTrans == '1' || cTrans == '2' || cTrans == '3' || cTrans == '4' || cTrans == '5' || cTrans == '6' || cTrans == '7' || cTrans == '8' || cTrans == '9') && (m_iNumberStatus == NUMBER_INPUTZERODEC || m_iNumberStatus == NUMBER_INPUTDEC)) {
                // A non-zero decimal digit makes the amount valid, so "0.5" becomes usable.
                m_jPrice.setText(m_jPrice.getText() + cTrans);
                m_iNumberStatus = NUMBER_INPUTDEC;
                m_iNumberStatusInput = NUMBERVALID;
            } else if (cTrans == '*' && (m_iNumberStatus == NUMBER_INPUTINT || m_iNumberStatus == NUMBER_INPUTDEC)) {
                // '*' after an amount switches input to the multiplier, shown as "x" next to the
                // price.
                m_jPor.setText("x");
                m_iNumberStatus = NUMBER_PORZERO;
            } else if (cTrans == '*' && (m_iNumberStatus == NUMBER_INPUTZERO || m_iNumberStatus == NUMBER_INPUTZERODEC)) {
                // '*' with no amount shows price "0" but leaves the amount invalid, so "*3"
                // followed by '+' sets the selected line's quantity instead of adding a new line.
                m_jPrice.setText("0");
                m_jPor.setText("x");
                m_iNumberStatus = NUMBER_PORZERO;
            } else if (cTrans == '0' && m_iNumberStatus == NUMBER_PORZERO) {
                // The multiplier states follow the price rules: leading zeros and zeros after the
                // point leave it invalid, and a non-zero digit makes it valid.
                m_jPor.setText("x0");
            } else if ((cTrans == '1' || cTrans == '2' || cTrans == '3' || cTrans == '4' || cTrans == '5' || cTrans == '6' || cTrans == '7' || cTrans == '8' || cTrans == '9') && m_iNumberStatus == NUMBER_PORZERO) {
                m_jPor.setText("x" + Character.toString(cTrans));
                m_iNumberStatus = NUMBER_PORINT;
                m_iNumberStatusPor = NUMBERVALID;
            } else if ((cTrans == '0' || cTrans == '1' || cTrans == '2' || cTrans == '3' || cTrans == '4' || cTrans == '5' || cTrans == '6' || cTrans == '7' || cTrans == '8' || cTrans == '9') && m_iNumberStatus == NUMBER_PORINT) {
                m_jPor.setText(m_jPor.getText() + cTrans);
            } else if (cTrans == '.' && m_iNumberStatus == NUMBER_PORZERO) {
                m_jPor.setText("x0.");
                m_iNumberStatus = NUMBER_PORZERODEC;
            } else if (cTrans == '.' && m_iNumberStatus == NUMBER_PORINT) {
                m_jPor.setText(m_jPor.getText() + ".");
                m_iNumberStatus = NUMBER_PORDEC;
            } else if (cTrans == '0' && (m_iNumberStatus == NUMBER_PORZERODEC || m_iNumberStatus == NUMBER_PORDEC)) {
                m_jPor.setText(m_jPor.getText() + cTrans);
            } else if ((cTrans == '1' || cTrans == '2' || cTrans == '3' || cTrans == '4' || cTrans == '5' || cTrans == '6' || cTrans == '7' || cTrans == '8' || cTrans == '9') && (m_iNumberStatus == NUMBER_PORZERODEC || m_iNumberStatus == NUMBER_PORDEC)) {
                m_jPor.setText(m_jPor.getText() + cTrans);
                m_iNumberStatus = NUMBER_PORDEC;
                m_iNumberStatusPor = NUMBERVALID;

            } else if (cTrans == '\u00a7' && m_iNumberStatusInput == NUMBERVALID && m_iNumberStatusPor == NUMBERZERO) {
                // Scale key with a typed price and no multiplier weighs a keypad item and adds it
                // at that price, provided a scale exists and lines may be edited; otherwise it
                // beeps.
                if (m_App.getDeviceScale().existsScale() && canEditTicketLines()) {
                    try {
                        Double value = m_App.getDeviceScale().readWeight();
                        if (value != null) {
                            ProductInfoExt product = getInputProduct();
                            addTicketLine(product, value.doubleValue(), product.getPriceSell());
                        }
                    } catch (ScaleException e) {
                        Toolkit.getDefaultToolkit().beep();
                        new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noweight"), e).show(this);
                        stateToZero();
                    } finally {
                        if (m_App.getDeviceScale().isContinuous()) {
                            m_App.getDeviceScale().stopListening();
                        }
                    }
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else if (cTrans == '\u00a7' && m_iNumberStatusInput == NUMBERZERO && m_iNumberStatusPor == NUMBERZERO) {
                // Scale key with nothing typed weighs the selected line again, replacing its
                // quantity with the reading and making its price positive.
                int i = m_ticketlines.getSelectedIndex();
                if (i < 0) {
                    Toolkit.getDefaultToolkit().beep(); // No hay ninguna line seleccionada
                } else if (m_App.getDeviceScale().existsScale()) {
                    try {
                        Double value = m_App.getDeviceScale().readWeight();
                        if (value != null) {
                            TicketLineInfo newline = new TicketLineInfo(m_oTicket.getLine(i));
                            newline.setMultiply(value.doubleValue());
                            newline.setPrice(Math.abs(newline.getPrice()));
                            paintTicketLine(i, newline);
                        }
                    } catch (ScaleException e) {
                        Toolkit.getDefaultToolkit().beep();
                        new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.noweight"), e).show(this);
                        stateToZero();
                    } finally {
                        if (m_App.getDeviceScale().isContinuous()) {
                            m_App.getDeviceScale().stopListening();
                        }
                    }
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            } else if (cTrans == '+' && m_iNumberStatusInput == NUMBERZERO && m_iNumberStatusPor == NUMBERZERO) {
                // '+' with nothing typed adds one to the selected line. Refund quantities are
                // negative, so one is taken away instead: -2 becomes -3.
                int i = m_ticketlines.getSelectedIndex();
                if (i < 0) {
                    Toolkit.getDefaultToolkit().beep(); // No hay ninguna line seleccionada
                } else {
                    TicketLineInfo newline = new TicketLineInfo(m_oTicket.getLine(i));
                    if (m_oTicket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
                        newline.setMultiply(newline.getMultiply() - 1);
                        paintTicketLine(i, newline);
                    } else {
                        newline.setMultiply(newline.getMultiply() + 1);
                        paintTicketLine(i, newline);
                    }
                }
            } else if (cTrans == '-' && m_iNumberStatusInput == NUMBERZERO && m_iNumberStatusPor == NUMBERZERO && canEditTicketLines()) {
                // '-' with nothing typed moves the selected line's quantity one step toward zero
                // and removes the line on reaching or passing zero: a sale line at 1 is removed,
                // and a refund line at -3 becomes -2.
                int i = m_ticketlines.getSelectedIndex();
                if (i < 0) {
                    Toolkit.getDefaultToolkit().beep(); // No hay ninguna line seleccionada
                } else {
                    TicketLineInfo newline = new TicketLineInfo(m_oTicket.getLine(i));
                    if (m_oTicket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
                        newline.setMultiply(newline.getMultiply() + 1);
                        // On refunds, adding one that brings the quantity to 0 or above removes
                        // the line.
                        if (newline.getMultiply() >= 0) {
                            removeTicketLine(i);
                        } else {
                            paintTicketLine(i, newline);
                        }
                    } else {
                        newline.setMultiply(newline.getMultiply() - 1);
                        if (newline.getMultiply() <= 0) {
                            removeTicketLine(i);
                        } else {
                            paintTicketLine(i, newline);
                        }
                    }
                }
            } else if (cTrans == '+' && m_iNumberStatusInput == NUMBERZERO && m_iNumberStatusPor == NUMBERVALID) {
                // '+' with only a multiplier sets the selected line's quantity to it, negated on
                // refunds, and makes the price positive: "*4" then '+' gives quantity 4 on a sale
                // or -4 on a refund.
                int i = m_ticketlines.getSelectedIndex();
                if (i < 0) {
                    Toolkit.getDefaultToolkit().beep(); // No hay ninguna line seleccionada
                } else {
                    double dPor = getPorValue();
                    TicketLineInfo newline = new TicketLineInfo(m_oTicket.getLine(i));
                    if (m_oTicket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
                        newline.setMultiply(-dPor);
                        newline.setPrice(Math.abs(newline.getPrice()));
                        paintTicketLine(i, newline);
                    } else {
                        newline.setMultiply(dPor);
                        newline.setPrice(Math.abs(newline.getPrice()));
                        paintTicketLine(i, newline);
                    }
                }
            } else if (cTrans == '-' && m_iNumberStatusInput == NUMBERZERO && m_iNumberStatusPor == NUMBERVALID && canEditTicketLines()) {
                // '-' with only a multiplier sets the selected sale line's tax-inclusive price to
                // the multiplier's absolute value, so "*2.50" then '-' prices it at 2.50. Refund
                // lines are left unchanged.
                int i = m_ticketlines.getSelectedIndex();
                if (i < 0) {
                    Toolkit.getDefaultToolkit().beep(); // No hay ninguna line seleccionada
                } else {
                    double dPor = getPorValue();
                    TicketLineInfo newline = new TicketLineInfo(m_oTicket.getLine(i));
                    if (m_oTicket.getTicketType() == TicketInfo.RECEIPT_NORMAL) {
                        newline.setPriceTax(Math.abs(dPor));
                        paintTicketLine(i, newline);
                    }
                }
            } else if (cTrans == '+' && m_iNumberStatusInput == NUMBERVALID && m_iNumberStatusPor == NUMBERZERO && canEditTicketLines()) {
                // '+' with an amount adds one keypad unit at that price.
                ProductInfoExt oProduct = getInputProduct();
                addTicketLine(oProduct, 1.0, oProduct.getPriceSell());
            } else if (cTrans == '-' && m_iNumberStatusInput == NUMBERVALID && m_iNumberStatusPor == NUMBERZERO && canEditTicketLines()) {
                // '-' with an amount adds the keypad unit at a negative price.
                ProductInfoExt oProduct = getInputProduct();
                addTicketLine(oProduct, 1.0, -oProduct.getPriceSell()); // Unidades negativas
            } else if (cTrans == '+' && m_iNumberStatusInput == NUMBERVALID && m_iNumberStatusPor == NUMBERVALID && canEditTicketLines()) {
                // With both an amount and a multiplier, the multiplier becomes the quantity:
                // typing 5, '*', 3, '+' adds 3 units at 5.00.
                ProductInfoExt oProduct = getInputProduct();
                addTicketLine(oProduct, getPorValue(), oProduct.getPriceSell());
            } else if (cTrans == '-' && m_iNumberStatusInput == NUMBERVALID && m_iNumberStatusPor == NUMBERVALID && canEditTicketLines()) {
                ProductInfoExt oProduct = getInputProduct();
                addTicketLine(oProduct, getPorValue(), -oProduct.getPriceSell()); // Unidades negativas
            } else if (cTrans == ' ' || cTrans == '=') {
                // Space or '=' closes a ticket that has lines. After a successful close the bag
                // deletes the ticket; after a failed one the ticket is redrawn. An empty ticket
                // only resets and beeps.
                if (m_oTicket.getLinesCount() > 0) {
                    if (closeTicket(m_oTicket, m_oTicketExt, false, "")) {
                        m_ticketsbag.deleteTicket();
                    } else {
                        refreshTicket();
                    }
                } else {
                    stateToZero();
                    m_sBarcode.setLength(0);
                    Toolkit.getDefaultToolkit().beep();
                }
            } else {
                // Any character matched by no rule above is appended to the price text without
                // changing state.
                m_jPrice.setText(m_jPrice.getText() + cTrans);
            }
        }
    }

    /**
     * Shows a popup under the price label listing products whose code starts with prefix, each
     * labelled "name #code". Choosing one splits the label on " #" and adds the product by code; a
     * label that splits into more than two parts adds nothing.
     */
    private void showProductPopup(String prefix) {
        JPopupMenu jPopUp = new javax.swing.JPopupMenu();
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                String[] sa = ae.getActionCommand().split(" #");
                if (sa.length == 2) {
                    incProductByCode(sa[1]);
                }
            }
        };
        for (int i = 0; i < plist.size(); i++) {
            ProductInfoBasic p = (ProductInfoBasic) plist.get(i);
            if (p.getCode().startsWith(prefix)) {
                JMenuItem item = new JMenuItem(p.getName() + " #" + p.getCode());
                jPopUp.add(item);
                item.addActionListener(listener);
                item.setBackground(Color.white);
            }
        }
        // The popup is not focusable, so focus stays on the key field and typing keeps reaching
        // stateTransition.
        jPopUp.setFocusable(false);

        jPopUp.show(m_jPrice, 0, 30);
    }

    /**
     * Takes payment for a ticket and saves it, returning true when it was saved. It refuses while
     * an online order is being edited, when the cash session has an end date or is not active, and
     * when the user lacks sales.Total. The ticket.total and ticket.save scripts can stop it.
     * Taxes, payments and round-off on the active ticket are reset before returning.
     */
    private boolean closeTicket(TicketInfo ticket, Object ticketext, boolean quickPay, String quickPaymentType) {
        boolean ticketSaved = false;
        // An online order under edit has to be saved or cancelled through its bag first.
        if (m_ticketsbag instanceof JTicketsOnline && ((JTicketsOnline) m_ticketsbag).isEditingOnlineOrder()) {
            new MessageInf(MessageInf.SGN_NOTICE, AppLocal.getIntString("OnlineOrders.SaveOrCancelEditingFirst")).show(this);
            return false;
        }
        // A cash session that already has an end date cannot take sales.
        final Date cashDateEnd = m_App.getActiveCashDateEnd();
        if (cashDateEnd != null) {
            new MessageInf(MessageInf.SGN_NOTICE, AppLocal.getIntString("message.cashsequenceclosed")).show(this);
            return false;
        }

        try {
            boolean cashopen = m_EditClosedTicket; // a closed ticket being edited skips the cash check
            if (!cashopen) {
                // An inactive cash index is refreshed once, and the sale goes ahead only if the
                // refreshed index is active.
                cashopen = dlSales.isCashActive(m_App.getActiveCashIndex());
                if (!cashopen) {
                    // Caja cerrada, recargo el nuevo indice.
                    cashopen = m_App.refreshActiveCash() && dlSales.isCashActive(m_App.getActiveCashIndex());
                }
            }
            // With no open cash after these checks, nothing is charged.
            if (!cashopen) {
                new MessageInf(MessageInf.SGN_NOTICE, AppLocal.getIntString("message.cashsequenceclosed")).show(this);
                return false;
            }
        } catch (BasicException e) {
            // A database error during the cash check cancels the close.
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.databaseconnectionerror"), e).show(this);
            return false;
        }

        // Everything below needs sales.Total; without it the method returns false at once.
        if (m_App.getAppUserView().getUser().hasPermission("sales.Total")) {
            try {
                // A delivery order without a customer has to get one first; closing the finder
                // without a choice cancels the close.
                if (!ensureDeliveryCustomer(ticket)) {
                    return false;
                }
                // When machine.keepalive is "true", the system keepalive runs before totals are
                // computed.
                if (StringUtils.config.getProperty("machine.keepalive").equals("true")) {
                    dlSystem.keepalive();
                }

                //Calculate Taxes
                taxeslogic.calculateTaxes(ticket);
                if (ticket.getTotal() >= 0.0) {
                    ticket.resetPayments(); //Only reset if is sale.
                }
                // Counted item holds are taken before ticket.total runs, put back on the ticket
                // afterwards when there are any, and then passed to checkBill.
                Map holds = ItemAvailability.counted(ticket);
                Object result = executeEvent(ticket, ticketext, "ticket.total");
                if (!holds.isEmpty()) {
                    ItemAvailability.assignCounted(ticket, holds);
                }
                // A non-null result from ticket.total, whether a veto or an error message, ends
                // the close without payment.
                if (result == null) {
                    new ItemAvailability(m_App.getSession())
                            .checkBill(ticket, m_App.getInventoryLocation(), holds);
                    // Taxes are computed again after the bill check, and round-off is then applied
                    // so the payable total includes it.
                    taxeslogic.calculateTaxes(ticket);

                    // Round-off from the button properties is applied before the payable total is
                    // read.
                    applyConfiguredRoundOff(ticket);
                    // cobramos el total....
                    double payableTotal = ticket.getPayableTotal();
                    // The running total is printed with Printer.TicketTotal before the payment
                    // dialog opens.
                    printTicket("Printer.TicketTotal", ticket, ticketext);
                    if (StringUtils.m_blsecondDisplayAvailable) {
                        m_App.getSecondDisplay().changeTicket(m_oTicket);
                    }

                    // Sales use the receipt dialog and every other ticket type the refund dialog;
                    // paymentx passes the same choice to the dialog as text.
                    JPaymentSelect paymentdialog = ticket.getTicketType() == TicketInfo.RECEIPT_NORMAL
                            ? paymentdialogreceipt
                            : paymentdialogrefund;

                    String paymentx = ticket.getTicketType() == TicketInfo.RECEIPT_NORMAL ? "receipt" : "refund";

                    // Printing defaults to on, and email and WhatsApp to off, unless the button
                    // properties say "true".
                    paymentdialog.setPrintSelected("true".equals(m_jbtnconfig.getProperty("printselected", "true")));
                    paymentdialog.setMailSelected("true".equals(m_jbtnconfig.getProperty("emailselected", "false")));
                    paymentdialog.setWhatsappSelected("true".equals(m_jbtnconfig.getProperty("whatsappselected", "false")));
                    // Rounding settings are read as in applyConfiguredRoundOff: the unit defaults
                    // to 1.00 and the custom threshold to 0.50 when they are missing or not
                    // positive.
                    String roundingMode = m_jbtnconfig.getProperty("rounding-mode", "none").trim().toLowerCase();
                    String roundingMethod = m_jbtnconfig.getProperty("rounding-method", "nearest").trim().toLowerCase();
                    paymentdialog.setRoundOffConfig(
                            roundingMode,
                            roundingMethod,
                            parsePositiveDouble(m_jbtnconfig.getProperty("rounding-unit", "1.00"), 1.00d),
                            parsePositiveDouble(m_jbtnconfig.getProperty("rounding-custom-threshold", "0.50"), 0.50d));
                    paymentdialog.setTransactionID(ticket.getTransactionID());
                    // Quick pay books the whole payable total in the given payment type and skips
                    // the dialog.
                    if (quickPay) {
                        paymentdialog.addFastPayment(payableTotal, quickPaymentType);
                    }
                    if (quickPay || paymentdialog.showDialog(ticket.getTotal(), payableTotal, ticket.getCustomer(), paymentx)) {

                        // Only a dialog that was shown may change the customer.
                        if (!quickPay) {
                            ticket.setCustomer(paymentdialog.getCustomer());
                        }
                        // Round-off is taken from the dialog's final payable total, and the chosen
                        // payments then replace any on the ticket.
                        syncRoundOffFromPayment(ticket, paymentdialog, roundingMode, roundingMethod);
                        ticket.setPayments(paymentdialog.getSelectedPayments());
                        ticket.setUser(m_App.getAppUserView().getUser().getUserInfo()); // El usuario que cierra la caja
                        // A new ticket gets the current cash and the payment date; an edited
                        // closed ticket keeps its own.
                        if (!m_EditClosedTicket) {
                            ticket.setActiveCash(m_App.getActiveCashIndex());
                            ticket.setDate(new Date()); // Le pongo la fecha de cobro
                        }
                        // A non-null ticket.save result stops saving, printing and messaging.
                        if (executeEvent(ticket, ticketext, "ticket.save") == null) {
                            // Delivery branch, taken when a driver was chosen here or the ticket
                            // already carries a DeliveryOrder property.
                            if ((selectdriver != null && selectdriver.getDriver() != null) || ticket.getProperty("DeliveryOrder") != null) {

                                // Is order number available on ticket property?
                                String oOrderID = "";
                                boolean deliveryExists = false;
                                // An existing DeliveryOrder id is reused; otherwise a random UUID
                                // becomes the order id and is stored on the ticket before saving.
                                if (ticket.getProperty("DeliveryOrder") != null) {
                                    oOrderID = ticket.getProperty("DeliveryOrder");
                                    deliveryExists = true;
                                } else {
                                    oOrderID = UUID.randomUUID().toString();
                                    ticket.setProperty("DeliveryOrder", oOrderID);
                                }

                                // The Driver property is refreshed only when it already exists and
                                // a driver is chosen.
                                if (ticket.getProperty("Driver") != null) {
                                    if (selectdriver != null && selectdriver.getDriver() != null) {
                                        ticket.setProperty("Driver", selectdriver.getDriver().getName());
                                    }
                                }

                                // The ticket is saved with the inventory location, the receipt
                                // host and the edit flag before the delivery records, which then
                                // link to its id.
                                dlSales.saveTicket(ticket, m_App.getInventoryLocation(), m_App.getReceiptHost(), m_EditClosedTicket);
                                ticketSaved = true;
                                // With a driver, an existing order gets its driver and receipt
                                // updated and a new order is inserted; without a driver, the
                                // existing order is linked to the receipt.
                                if (selectdriver != null && selectdriver.getDriver() != null) {
                                    if (deliveryExists) {
                                        dlSales.updateDeliveryDriverAndReceipt(oOrderID, selectdriver.getDriver().getID(), ticket.getId());
                                    } else {
                                        dlSales.insertDeliveryOrderStandard(oOrderID, selectdriver.getDriver().getID(), ticket.getId());
                                    }
                                } else if (ticket.getProperty("DeliveryOrder") != null) {
                                    dlSales.updateDeliveryAndReceipt(oOrderID, ticket.getId());
                                }

                                // Call finished and delivered
                                if (ticket.getProperty("Call") != null && selectdriver != null && selectdriver.getDriver() != null) {
                                    // The call status is set to 3 only when the ticket has a Call
                                    // property and a driver was picked here; without a driver the
                                    // billed call is ready (2) for dispatch.
                                    dlSales.updateCallStatus(DeliveryCall.CALL_DELIVERED, ticket.getProperty("Call"));
                                } else if (ticket.getProperty("Call") != null) {
                                    dlSales.updateCallStatus(DeliveryCall.CALL_BILLGENERATED, ticket.getProperty("Call"));
                                }
                                // The driver choice also picks the event: ticket.orderassigned
                                // with a driver, ticket.orderprepared without. This calls the
                                // panel's executeEvent, so with no script configured nothing runs.
                                if (selectdriver != null && selectdriver.getDriver() != null) {
                                    executeEvent(ticket, ticketext, "ticket.orderassigned");
                                } else {
                                    executeEvent(ticket, ticketext, "ticket.orderprepared");
                                }

                            } else {

                                // Order is saved...
                                dlSales.saveTicket(ticket, m_App.getInventoryLocation(), m_App.getReceiptHost(), m_EditClosedTicket);
                                ticketSaved = true;
                            }
                            // A ticket from an app order gets that order's status set to 1,
                            // together with the cash index, receipt id and ticket number.
                            if (ticket.getProperty("AppOrder") != null) {
                                dlSales.updateAppOrderStatus(1, m_App.getActiveCashIndex(), ticket.getId(), ticket.getTicketId(), ticket.getProperty("AppOrder"));
                            }
                            ticketSaved = true;
                            // ticket.close receives whether printing was selected, as the script
                            // argument "print".
                            executeEvent(ticket, ticketext, "ticket.close", new ScriptArg("print", paymentdialog.isPrintSelected()));
                            // In this cloud mode, a sale without invoiceType is marked "original"
                            // and a refund "refund". The ticket is then serialised to JSON with
                            // Jackson, kept in StringUtils with the private key resource, and
                            // stored under the ticket id.
                            if (StringUtils.config.getProperty("machine.cloud_mode").equals("ZATCA")) {
                                if (ticket.getTicketType() == TicketInfo.RECEIPT_NORMAL && ticket.getProperty("invoiceType") == null) {
                                    ticket.setProperty("invoiceType", "original");
                                } else if (ticket.getTicketType() == TicketInfo.RECEIPT_REFUND) {
                                    ticket.setProperty("invoiceType", "refund");
                                }
                                ObjectMapper mapper = new ObjectMapper();
                                String jsonInString = mapper.writeValueAsString(ticket);
                                StringUtils.m_sZatcaJson = jsonInString;
                                StringUtils.m_sZatcaPrivateKey = dlSystem.getResourceAsText("zatca.privateKey");
                                dlSales.getZatcaInvoiceInsert(ticket.getId(), jsonInString);
                            }
                            // y se imprime el ticket
                            printTicket(paymentdialog.isPrintSelected()
                                    ? "Printer.Ticket"
                                    : "Printer.Ticket2", ticket, ticketext);

                            // The email is sent only when mail is chosen, email is enabled and the
                            // customer has a valid address. The receipt rendered by printEmail is
                            // attached as a text file named after the ticket id.
                            if (paymentdialog.isMailSelected()) {
                                if (m_messageEmail.isEnabled() && ticket.getCustomer() != null && ticket.getCustomer().getEmail() != null) {
                                    if (StringUtils.isValidEmail(ticket.getCustomer().getEmail())) {
                                        printEmail("Printer.Ticket", ticket, ticketext);
                                        String eReceiptName = "SalesReceipt_" + ticket.printId() + ".txt";
                                        m_messageEmail.SendMailwithAttachment(ticket.getCustomer().getEmail(), "Sales receipt from " + m_App.getProperties().getHost(),
                                                "Dear Customer,\r\n"
                                                + "\r\n"
                                                + "We are happy to offer you the facility of receiving sales receipt on email. "
                                                + "Now, you can access your sales receipt from anywhere in the world. This is something you "
                                                + "cannot do with printed documents.\r\n"
                                                + "\r\n"
                                                + "You can view the attached file in the browser itself or download the file to open it "
                                                + "using any text editor.\r\n"
                                                + "\r\n"
                                                + "Thank you,\r\n"
                                                + "Retail Online Services\r\n"
                                                + "www.retail-services.example",
                                                m_TTPEmail.getFormattedFile(), eReceiptName);
                                    }
                                }
                            }
                            // The WhatsApp template receives the ticket id and total; blank
                            // template and language settings fall back to "sales_receipt" and
                            // "en".
                            if (paymentdialog.isWhatsappSelected()) {
                                if (ticket.getCustomer() != null && ticket.getCustomer().getPhone() != null) {
                                    String template = StringUtils.config.getProperty("whatsapp.receipt_template");
                                    String language = StringUtils.config.getProperty("whatsapp.receipt_language");
                                    MessageWhatsApp.sendTemplateMessage(
                                            ticket.getCustomer().getPhone(),
                                            template == null || template.trim().length() == 0 ? "sales_receipt" : template,
                                            language == null || language.trim().length() == 0 ? "en" : language,
                                            ticket.printId(),
                                            ticket.printTotal());
                                }
                            }
                        }
                    }
                }

            } catch (TaxesException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotcalculatetaxes")).show(this);
                if (m_oTicket.printId() == "") {
                    ticketSaved = false;
                } else {
                    ticketSaved = true;
                }
            } catch (BasicException e) {
                // A data error shows its message and leaves ticketSaved as it was when the error
                // occurred.
                new MessageInf(MessageInf.SGN_WARNING, e.getMessage()).show(this);
            } catch (Exception ex) {
                new MessageInf(MessageInf.SGN_WARNING, ex.getMessage()).show(this);
                if (m_oTicket.printId() == "") {
                    ticketSaved = false;
                } else {
                    ticketSaved = true;
                }
            }

            // The active ticket's taxes, payments and round-off are cleared whatever happened; a
            // ticket that stays open is recalculated on its next refresh.
            m_oTicket.resetTaxes();
            m_oTicket.resetPayments(); // Los pagos se pierden.
            m_oTicket.resetRoundOff();
            return ticketSaved;
        } else {
            // Without sales.Total nothing is checked or reset, and false is returned.
            return ticketSaved;
        }
    }

    /**
     * Lets a delivery order through only if it has a customer. Without one, it explains the
     * requirement, opens the customer finder, loads the chosen customer, links it to any Call,
     * copies the chosen address, runs ticket.customerchanged and redraws. A closed finder or a
     * load error returns false.
     */
    private boolean ensureDeliveryCustomer(TicketInfo ticket) {
        if (ticket.getProperty("DeliveryOrder") == null || ticket.getCustomer() != null) {
            return true;
        }

        JOptionPane.showMessageDialog(this,
                "Customer details are required before billing this delivery order.",
                "Customer Pending",
                JOptionPane.INFORMATION_MESSAGE);

        JCustomerFinder customerFinder = JCustomerFinder.getCustomerFinder(this, dlCustomers, true);
        customerFinder.search(null);
        customerFinder.setVisible(true);

        CustomerInfo selected = customerFinder.getSelectedCustomer();
        if (selected == null) {
            return false;
        }
        try {
            ticket.setCustomer(dlSales.loadCustomerExt(selected.getId()));
            if (ticket.getProperty("Call") != null) {
                dlSales.updateCallCustomer(selected.getId(), ticket.getProperty("Call"));
            }
            if (ticket.getCustomer() != null && customerFinder.getSelectedAddress() != null) {
                ticket.getCustomer().setDeliveryAddress(customerFinder.getSelectedAddress().toString());
                ticket.setProperty("DeliveryAddress", customerFinder.getSelectedAddress().toString());
            }
            executeEventAndRefresh("ticket.customerchanged");
            refreshTicket();
            return true;
        } catch (BasicException e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindcustomer"), e).show(this);
            return false;
        }
    }

    /**
     * Renders a ticket resource as a Velocity template, binding taxes, tax logic, business
     * profile, ticket, place and token, and sends it to the ticket device. token is the ticket id
     * minus the cash session's token: id 105 with token 100 prints 5. A missing resource, a script
     * error or a printer error shows a warning.
     */
    private void printTicket(String sresourcename, TicketInfo ticket, Object ticketext) {

        String sresource = dlSystem.getResourceAsXML(sresourcename);
        if (sresource == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("taxes", taxcollection);
                script.put("taxeslogic", taxeslogic);
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("ticket", ticket);
                // place is the ticket's context object; printLastTicket(String) passes null here.
                script.put("place", ticketext);
                script.put("token", ticket.getTicketId() - m_App.getActiveCashToken());
                m_TTP.printTicket(script.eval(sresource).toString());
            } catch (ScriptException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException eTP) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), eTP).show(this);
            }
        }
    }

    // Renders the e-receipt that is sent by mail
    private void printEmail(String sresourcename, TicketInfo ticket, Object ticketext) {

        String sresource = dlSystem.getResourceAsXML(sresourcename);
        if (sresource == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("taxes", taxcollection);
                script.put("taxeslogic", taxeslogic);
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("ticket", ticket);
                script.put("place", ticketext);
                script.put("token", ticket.getTicketId() - m_App.getActiveCashToken());
                m_TTPEmail.printTicket(script.eval(sresource).toString());
            } catch (ScriptException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException eTP) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), eTP).show(this);
            }
        }
    }

    /**
     * Same as printTicket, without the token binding.
     */
    private void printLastTicket(String sresourcename, TicketInfo ticket, Object ticketext) {

        String sresource = dlSystem.getResourceAsXML(sresourcename);
        if (sresource == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("taxes", taxcollection);
                script.put("taxeslogic", taxeslogic);
                script.put("business", BusinessProfile.current(dlSystem));
                script.put("ticket", ticket);
                script.put("place", ticketext);
                m_TTP.printTicket(script.eval(sresource).toString());
            } catch (ScriptException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException eTP) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintticket"), eTP).show(this);
            }
        }
    }

    /**
     * Returns the tariff price of one product, or null when the tariff does not list it or the
     * lookup fails; the id is quoted as a one-item list for getTariffByProdIds.
     */
    private Double getProductTariffPrice(String tariffid, String productId) {
        try {
            List tariffList = dlSales.getTariffByProdIds(tariffid, "'" + productId + "'");
            if (tariffList.size() > 0) {
                return ((ProductInfoExt) tariffList.get(0)).getPriceSell();
            } else {
                return null;
            }
        } catch (BasicException e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.errorchangetariff"), e).show(this);
            return null;
        }
    }

    /**
     * Reprices every line for a tariff. Product ids are joined into a quoted list: ids a and b
     * build ", 'a', 'b'", and dropping the first character leaves " 'a', 'b'". Lines with a
     * non-negative price take the tariff price when listed and their own price otherwise. Every
     * line is then repainted, which runs the setline and change events.
     */
    private void setTariffPrice(String tariffid) {
        boolean found;
        List tariffList = null;
        try {
            String idlist = "";
            for (int i = 0; i < m_oTicket.getLinesCount(); i++) {
                TicketLineInfo line = m_oTicket.getLine(i);
                if (line.getProductID() != null) {
                    idlist += ", '" + line.getProductID() + "'";
                }
            }
            // With no product lines no query runs and tariffList stays null, so every line keeps
            // its own price.
            if (idlist.length() > 0) {
                idlist = idlist.substring(1);
                tariffList = dlSales.getTariffByProdIds(tariffid, idlist);
            }
        } catch (BasicException e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.errorchangetariff"), e).show(this);
        }
        for (int i = 0; i < m_oTicket.getLinesCount(); i++) {
            found = false;
            TicketLineInfo line = m_oTicket.getLine(i);
            if (line.getPrice() >= 0.0) {
                if (tariffList != null) {
                    for (Iterator it = tariffList.iterator(); it.hasNext() && found == false;) {
                        ProductInfoExt product = (ProductInfoExt) it.next();
                        if (product.getID().equals(line.getProductID())) {
                            line.setSalePrice(product.getPriceSell());
                            found = true;
                        }
                    }
                }
                if (found == false) {
                    line.setSalePrice(line.getPrice());
                }
            }
            paintTicketLine(i, line);
        }
    }

    /**
     * Applies the tariff area whose name equals sTariff; a name that matches nothing changes
     * nothing. Errors are shown, not thrown.
     */
    private void setTariff(String sTariff, TicketInfo ticket, Object ticketext) {

        if (ticket != null) {

            try {
                List tariffList = dlSales.getTariffAreaList();
                for (int i = 0; i < tariffList.size(); i++) {
                    TariffInfo tariff = (TariffInfo) tariffList.get(i);
                    if (tariff.getName().equals(sTariff)) {
                        setTariffPrice(tariff.getID());
                        m_oTicket.setProperty("TariffArea", tariff.getName());
                        m_oTicket.setProperty("TariffID", tariff.getID());
                        btnTariff.setText(tariff.getName().substring(0, 1));
                    }
                }
            } catch (Exception e) {
                new MessageInf(e).show(this);
            }
        }
    }

    /**
     * Picks a driver by name without showing the driver dialog; the dialog object only holds the
     * choice. A name that matches nothing leaves it without a driver and shows a warning.
     */
    private void setDriver(String sDriver, TicketInfo ticket) {
        if (ticket != null) {
            try {
                List driverList = dlSales.getDrivers();
                selectdriver = SelectDriver.getSelectDriver(this, m_App, driverList, dlSystem, null);

                selectdriver.setDriver(null);
                for (Iterator<DriverInfo> i = driverList.iterator(); i.hasNext();) {
                    DriverInfo oValue = i.next();
                    if (oValue.getName().equals(sDriver)) {
                        selectdriver.setDriver(oValue);
                        m_oTicket.setProperty("Driver", oValue.getName());

                    }
                }

                if (selectdriver.getDriver() == null) {
                    new MessageInf(MessageInf.SGN_WARNING, "Driver not found.").show(this);
                }
            } catch (Exception e) {
                new MessageInf(e).show(this);
            }
        }
    }

    /**
     * Compiles the report from the file named by sreport, fills it with one record holding TICKET
     * and PLACE plus the TAXESLOGIC parameter, and prints every page to the printer named by
     * machine.printername. Any failure shows a report-load warning.
     */
    private void printReport(String sreport, TicketInfo ticket, Object ticketext) {

        try {
            JasperReport jr;

            jr = JasperCompileManager.compileReport(sreport);
            Map reportparams = new HashMap();
            reportparams.put("TAXESLOGIC", taxeslogic);

            Map reportfields = new HashMap();
            reportfields.put("TICKET", ticket);
            reportfields.put("PLACE", ticketext);

            // The data source holds exactly one record, a map from field name to value.
            JasperPrint jp = JasperFillManager.fillReport(jr, reportparams, new JRMapArrayDataSource(new Object[]{reportfields}));

            // print the report
            PrintService service = ReportUtils.getPrintService(m_App.getProperties().getProperty("machine.printername"));
            JRPrinterAWT.printPages(jp, 0, jp.getPages().size() - 1, service);

        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotloadreport"), e).show(this);
        }
    }

    /**
     * Loads a report from the classpath, preferring a serialized compiled sreport.ser and
     * otherwise compiling sreport.jrxml. A resource bundle is attached when one is found, then the
     * report is filled and printed as in printReport.
     */
    private void printReport2(String sreport, TicketInfo ticket, Object ticketext) {

        try {
            JasperReport jr;

            // When the .ser stream exists, the try-with-resources below closes it after reading;
            // otherwise the .jrxml stream is opened and closed on its own.
            InputStream in = getClass().getResourceAsStream(sreport + ".ser");
            if (in == null) {
                // read and compile the report
                try (InputStream xin = getClass().getResourceAsStream(sreport + ".jrxml")) {
                    jr = JasperCompileManager.compileReport(JRXmlLoader.load(xin));
                }
            } else {
                // read the compiled reportor
                try (in; ObjectInputStream oin = new ObjectInputStream(in)) {
                    jr = (JasperReport) oin.readObject();
                }
            }

            Map reportparams = new HashMap();
            // try to load the related properties
            try {
                // load locale file
                reportparams.put("REPORT_RESOURCE_BUNDLE", ResourceBundle.getBundle(sreport + ".properties"));
            } catch (MissingResourceException e) {
            }
            // Tax logic is passed as a parameter in every case; a missing bundle is simply ignored
            // above.
            reportparams.put("TAXESLOGIC", taxeslogic);

            Map reportfields = new HashMap();
            reportfields.put("TICKET", ticket);
            reportfields.put("PLACE", ticketext);

            JasperPrint jp = JasperFillManager.fillReport(jr, reportparams, new JRMapArrayDataSource(new Object[]{reportfields}));

            // print the report
            PrintService service = ReportUtils.getPrintService(m_App.getProperties().getProperty("machine.printername"));
            JRPrinterAWT.printPages(jp, 0, jp.getPages().size() - 1, service);

        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotloadreport"), e).show(this);
        }
    }

    /**
     * Updates the customer display: null clears it, and a line is rendered with the
     * Printer.TicketLine template together with the ticket total. A second display, if present,
     * gets the whole ticket in both cases.
     */
    private void visorTicketLine(TicketLineInfo oLine) {
        if (oLine == null) {
            m_App.getDeviceTicket().getDeviceDisplay().clearVisor();
        } else {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.VELOCITY);
                script.put("ticketline", oLine);
                script.put("total", m_oTicket.printTotal());
                m_TTP.printTicket(script.eval(dlSystem.getResourceAsXML("Printer.TicketLine")).toString());
            } catch (ScriptException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintline"), e).show(this);
            } catch (TicketPrinterException eTP) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotprintline"), eTP).show(this);
            }
        }
        if (StringUtils.m_blsecondDisplayAvailable) {
            m_App.getSecondDisplay().changeTicket(m_oTicket);
        }
    }

    /**
     * Runs the script stored in resource against scr. For Script.SendOrder on a ticket with
     * pending kitchen lines, when not editing a closed ticket, those lines are sent first through
     * ItemAvailability with a checkpoint callback, and the bag checkpoints again after the script.
     * Errors are shown and returned as the message object, so callers see a failing script as a
     * non-null veto.
     */
    private Object evalScript(ScriptObject scr, String resource, ScriptArg... args) {

        try {

            // The current line selection is copied into the script object before the script runs.
            scr.setSelectedIndex(m_ticketlines.getSelectedIndex());
            String sCode = dlSystem.getResourceAsXML(resource);
            boolean beforeSend = false;
            if ("Script.SendOrder".equals(resource)
                    && sCode != null
                    && !sCode.trim().isEmpty()
                    && scr.ticket != null
                    && !m_EditClosedTicket
                    && ItemAvailability.hasPendingKitchenLines(scr.ticket)) {
                beforeSend = true;
            }
            if (beforeSend) {
                new ItemAvailability(m_App.getSession())
                        .send(scr.ticket, m_App.getInventoryLocation(), m_App.getAppUserView().getUser().getName(), () -> {
                            m_ticketsbag.checkpointKitchenOrder(scr.ticket);
                        });
            }
            // A null result from the script lets callers proceed with their change.
            Object result = scr.evalScript(sCode, args);
            if (beforeSend) {
                m_ticketsbag.checkpointKitchenOrder(scr.ticket);
            }
            return result;

        } catch (BasicException e) {
            MessageInf msg = new MessageInf(MessageInf.SGN_WARNING, e.getMessage(), e);
            msg.show(this);
            return msg;
        } catch (ScriptException e) {
            MessageInf msg = new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotexecute"), e);
            msg.show(this);
            return msg;
        }
    }

    /**
     * Public entry for buttons; sCode is a resource name that evalScript resolves. The ticket is
     * redrawn afterwards, and the selection the script left in the ScriptObject is restored.
     */
    public void evalScriptAndRefresh(String sCode, ScriptArg... args) {
        if (sCode == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotexecute")).show(this);
        } else {
            ScriptObject scr = new ScriptObject(m_oTicket, m_oTicketExt);
            scr.setSelectedIndex(m_ticketlines.getSelectedIndex());
            evalScript(scr, sCode, args);
            // volvemos a refrescar ticket por si ha cambiado
            refreshTicket();
            setSelectedIndex(scr.getSelectedIndex());
        }
    }

    /**
     * Recalculates the active ticket's taxes and prints it with the named resource; a null name or
     * a tax failure only shows a warning.
     */
    public void printTicket(String sreport) {
        if (sreport == null) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotexecute")).show(this);
        } else {
            // Imprimo el ticket
            try {
                taxeslogic.calculateTaxes(m_oTicket);
                printTicket(sreport, m_oTicket, m_oTicketExt);
            } catch (TaxesException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotcalculatetaxes")).show(this);
            }
        }
    }

    /**
     * Reprints the last saved ticket with no place. A missing ticket, a null resource name, a tax
     * failure and a load error each show their own warning.
     */
    public void printLastTicket(String sreport) {

        try {
            TicketInfo ticket = dlSales.loadLastTicket();
            if (ticket == null) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.notexiststicket")).show(this);
            } else {
                if (sreport == null) {
                    new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotexecute")).show(this);
                } else {
                    // Imprimo el ticket
                    try {
                        taxeslogic.calculateTaxes(ticket);
                        printTicket(sreport, ticket, null);
                    } catch (TaxesException e) {
                        new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotcalculatetaxes")).show(this);
                    }
                }
            }
        } catch (BasicException e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotloadticket"), e).show(this);
        }
    }

    /**
     * Closes a ticket on behalf of a caller outside the panel: the ticket first becomes active
     * with the context string as its place, then closeTicket runs with the given quick-pay choice.
     */
    public boolean closeWithPanelContext(TicketInfo ticket, String panelContext, boolean quickPay, String paymentType) {
        Object ticketext = panelContext;
        setActiveTicket(ticket, ticketext);
        return closeTicket(ticket, ticketext, quickPay, paymentType);
    }

    /**
     * Quick cash payment of the whole total; the bag deletes the ticket on success, and an empty
     * ticket does nothing. payDebt1 and payCard1 work the same way with "debt" and "magcard".
     */
    public void payCash1() {
        try {
            if (m_oTicket.getLinesCount() > 0) {
                if (closeTicket(m_oTicket, m_oTicketExt, true, "cash")) {
                    m_ticketsbag.deleteTicket();
                }
            }
        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, "Payment error.", e).show(this);
        }
    }

    /**
     * Opens the attribute editor as if the attributes button had been pressed.
     */
    public void showProperties1() {
        try {
            jEditAttributesActionPerformed(null);
        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, "Properties error.", e).show(this);
        }
    }

    /**
     * Stock lookup for scripts; a failure is rethrown unchecked so the script sees it.
     */
    public double getStock1(String loc, String code) {

        try {

            return dlSales.getStock(loc, code);

        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Cost lookup for scripts; any failure gives 0.0.
     */
    public double getCost1(String loc, String code) {

        try {

            return dlSales.getCost(loc, code);

        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Price save for scripts; a failure is rethrown unchecked.
     */
    public void savePrice1(double price, String code) {
        try {

            dlSales.savePrice(price, code);

        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void payDebt1() {
        try {
            if (m_oTicket.getLinesCount() > 0) {
                if (closeTicket(m_oTicket, m_oTicketExt, true, "debt")) {
                    m_ticketsbag.deleteTicket();
                }
            }
        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, "Payment error.", e).show(this);
        }
    }

    public void payCard1() {

        try {
            if (m_oTicket.getLinesCount() > 0) {
                if (closeTicket(m_oTicket, m_oTicketExt, true, "magcard")) {
                    m_ticketsbag.deleteTicket();
                }
            }
        } catch (Exception e) {
            new MessageInf(MessageInf.SGN_WARNING, "Payment error.", e).show(this);
        }
    }

    /**
     * Opens the product dialog, gives the result a new random UUID and inserts it; errors are only
     * printed to standard error.
     */
    public void createProduct1() {
        try {
            ProductInfoExt prod = JProductAdd.showMessage(this, m_App, dlSales);
            prod.setID(UUID.randomUUID().toString());
            dlSales.insertProduct(prod);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Looks the line's product up by its printed code, lets the user edit it, and updates
     * reference, code, name, price, category and tax category, keyed by the product id in the
     * seventh parameter.
     */
    public void editProduct1(TicketLineInfo linein) {
        try {
            ProductInfoExt prodin = dlSales.getProductInfoByCode(linein.printCode());
            final ProductInfoExt prod = JProductAdd.showMessage(this, m_App, dlSales, prodin);
            dlSales.updateProduct().exec(new DataParams() {
                @Override
                public void writeValues() {
                    setString(1, prod.getReference());
                    setString(2, prod.getCode());
                    setString(3, prod.getName());
                    setDouble(4, prod.getPriceSell());
                    setString(5, prod.getCategoryID());
                    setString(6, prod.getTaxCategoryID());
                    setString(7, prod.getID());
                }
            });
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Runs the configured script for key against the active ticket and returns null when none is
     * configured. Afterwards the ticket is redrawn and the selection restored, so callers cannot
     * rely on the line list as it was before the call.
     */
    private Object executeEventAndRefresh(String key, ScriptArg... args) {
        String sCode = m_jbtnconfig.getEvent(key);
        if (sCode == null) {
            return null;
        } else {
            ScriptObject scr = new ScriptObject(m_oTicket, m_oTicketExt);
            scr.setSelectedIndex(m_ticketlines.getSelectedIndex());
            Object result = evalScript(scr, sCode, args);
            refreshTicket();
            setSelectedIndex(scr.getSelectedIndex());
            return result;
        }
    }

    /**
     * Runs the configured script for key against the given ticket and place, without redrawing;
     * returns null when nothing is configured.
     */
    private Object executeEvent(TicketInfo ticket, Object ticketext, String key, ScriptArg... args) {
        String sCode = m_jbtnconfig.getEvent(key);
        if (sCode == null) {
            return null;
        } else {
            ScriptObject scr = new ScriptObject(ticket, ticketext);
            return evalScript(scr, sCode, args);
        }
    }

    public String getResourceAsXML(String sresourcename) {
        return dlSystem.getResourceAsXML(sresourcename);
    }

    public BufferedImage getResourceAsImage(String sresourcename) {
        return dlSystem.getResourceAsImage(sresourcename);
    }

    /**
     * Selects line i. An out-of-range index selects the last line and an empty ticket selects
     * nothing: i = 7 on a three-line ticket selects index 2.
     */
    private void setSelectedIndex(int i) {
        if (m_oTicket != null) {
            if (i >= 0 && i < m_oTicket.getLinesCount()) {
                m_ticketlines.setSelectedIndex(i);
            } else {
                if (m_oTicket.getLinesCount() > 0) {
                    m_ticketlines.setSelectedIndex(m_oTicket.getLinesCount() - 1);
                }
            }
        }
    }

    /**
     * Lists the active discounts that apply. The ticket's subtotal before discount must reach the
     * minimum, the discount must give a positive amount, and a required customer category must
     * equal the customer's tax category; a discount with no category applies to anyone. A load
     * error is shown and the list gathered so far is returned.
     */
    private List<DiscountInfo> getEligibleDiscounts(TicketInfo ticket) {
        List<DiscountInfo> eligible = new ArrayList();
        try {
            List discounts = dlSales.getActiveDiscountList().list();
            String customerCategory = ticket.getCustomer() == null ? null : ticket.getCustomer().getTaxCustCategoryID();
            for (Object value : discounts) {
                DiscountInfo discount = (DiscountInfo) value;
                if (ticket.getSubTotalBeforeDiscount() >= discount.getMinTotal()
                        && discount.calculateAmount(ticket) > 0.0) {
                    String requiredCategory = discount.getCustomerCategory();
                    if (requiredCategory == null || requiredCategory.equals(customerCategory)) {
                        eligible.add(discount);
                    }
                }
            }
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }
        return eligible;
    }

    /**
     * Replaces the ticket's discount with one new entry. A managed discount supplies its own
     * amount; a percent is a fraction of the gross before discount, so 0.10 of 50.00 gives 5.00; a
     * fixed amount is capped at that gross, so 80.00 on 50.00 gives 50.00. A zero or negative
     * amount beeps and changes nothing.
     */
    private void applyDiscountLine(TicketInfo ticket, DiscountInfo discount, Double requestedAmount, Double requestedPercent) {
        String id;
        String discountName;
        String type;
        double baseValue;
        double amount;
        if (discount != null) {
            amount = discount.calculateAmount(ticket);
            discountName = discount.getName();
            id = discount.getId();
            type = discount.getType();
            baseValue = discount.getValue();
        } else if (requestedPercent != null) {
            amount = Math.max(0.0, ticket.getGrossTotalBeforeDiscount() * requestedPercent.doubleValue());
            discountName = "Manual Discount " + Formats.PERCENT.formatValue(requestedPercent);
            id = null;
            type = "P";
            baseValue = requestedPercent.doubleValue();
        } else {
            baseValue = Math.max(0.0, requestedAmount == null ? 0.0 : requestedAmount.doubleValue());
            amount = Math.min(baseValue, Math.max(0.0, ticket.getGrossTotalBeforeDiscount()));
            discountName = "Manual Discount";
            id = null;
            type = "A";
        }
        if (amount <= 0.0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        amount = Math.min(amount, Math.max(0.0, ticket.getGrossTotalBeforeDiscount()));
        // Only one discount is kept: any earlier one is cleared before the new entry is added.
        ticket.resetDiscounts();
        ticket.getDiscounts().add(new TicketDiscountInfo(id, discountName, type, baseValue, amount));
        refreshTicket();
        executeEventAndRefresh("ticket.change");
    }

    /**
     * Sets the round-off before payment. Modes none, false and disabled clear it, and manual also
     * clears it here while the payment dialog still receives the mode. Any other mode records the
     * original and the rounded total.
     */
    private void applyConfiguredRoundOff(TicketInfo ticket) {
        if (ticket == null) {
            return;
        }
        String mode = m_jbtnconfig.getProperty("rounding-mode", "none").trim().toLowerCase();
        if ("none".equals(mode) || "false".equals(mode) || "disabled".equals(mode)) {
            ticket.resetRoundOff();
            return;
        }

        String method = m_jbtnconfig.getProperty("rounding-method", "nearest").trim().toLowerCase();
        double unit = parsePositiveDouble(m_jbtnconfig.getProperty("rounding-unit", "1.00"), 1.00d);
        double threshold = parsePositiveDouble(m_jbtnconfig.getProperty("rounding-custom-threshold", "0.50"), 0.50d);
        double originalTotal = ticket.getTotal();
        double roundedTotal = calculateRoundedTotal(originalTotal, method, unit, threshold);
        if ("manual".equals(mode)) {
            ticket.resetRoundOff();
        } else {
            // Both totals pass through RoundUtils.round before they are stored.
            double adjustedTotal = RoundUtils.round(roundedTotal);
            ticket.setRoundOff(RoundUtils.round(originalTotal), adjustedTotal, mode, method);
        }
    }

    /**
     * Records the ticket total and the payable total the dialog ended with as the round-off pair,
     * both rounded by RoundUtils.
     */
    private void syncRoundOffFromPayment(TicketInfo ticket, JPaymentSelect paymentdialog, String mode, String method) {
        double original = RoundUtils.round(ticket.getTotal());
        double payable = RoundUtils.round(paymentdialog.getPayableTotal());
        ticket.setRoundOff(original, payable, mode, method);
    }

    /**
     * Rounds the absolute total to a multiple of unit and puts the sign back. With unit 1.00 and
     * total 12.60, nearest gives 13, down 12 and up 13, while custom with threshold 0.75 gives 12
     * because 0.60 is below it. -12.60 with nearest gives -13. Unknown methods round to nearest.
     */
    private double calculateRoundedTotal(double total, String method, double unit, double threshold) {
        double symbol = total < 0.0 ? -1.0 : 1.0;
        double absolute = Math.abs(total);
        double scaled = absolute / unit;
        double rounded;
        if ("down".equals(method)) {
            rounded = Math.floor(scaled);
        } else if ("up".equals(method)) {
            rounded = Math.ceil(scaled);
        } else if ("custom".equals(method)) {
            double floor = Math.floor(scaled);
            double decimal = scaled - floor;
            rounded = decimal >= threshold ? floor + 1.0 : floor;
        } else {
            rounded = Math.round(scaled);
        }
        return symbol * rounded * unit;
    }

    /**
     * Parses a positive number and falls back for null, blank, unparsable, zero or negative text;
     * "0" gives the fallback, so the unit that divides in calculateRoundedTotal is never zero.
     */
    private double parsePositiveDouble(String value, double fallback) {
        if (value == null || value.trim().length() == 0) {
            return fallback;
        }
        try {
            double parsed = Double.parseDouble(value.trim());
            return parsed > 0.0 ? parsed : fallback;
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Name and value bound into the script engine before a script runs.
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

    /**
     * Scripting facade bound as "sales". It carries the ticket and place a script runs against,
     * plus the selected line index that executeEventAndRefresh reads back afterwards. Many methods
     * forward to the panel and act on its active ticket as well as the carried one.
     */
    public class ScriptObject {

        private TicketInfo ticket;
        private Object place;
        private int selectedIndex;
        /**
         * Set by the first accepted sync, so later calls through the same object send nothing.
         */
        private boolean acceptedSent;

        private ScriptObject(TicketInfo ticket, Object place) {
            this.ticket = ticket;
            this.place = place;
        }

        /**
         * The typed amount is offered to scripts only when it is valid and no multiplier was
         * typed; otherwise 0.0.
         */
        public double getInputValue() {
            if (m_iNumberStatusInput == NUMBERVALID && m_iNumberStatusPor == NUMBERZERO) {

                return JPanelTicket.this.getInputValue();
            } else {
                return 0.0;
            }
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        /**
         * printReport and printTicket render this object's ticket and place, not necessarily the
         * panel's active ticket.
         */
        public void printReport(String rpt) {
            JPanelTicket.this.printReport(rpt, ticket, place);
        }

        public void printTicket(String rpt) {
            JPanelTicket.this.printTicket(rpt, ticket, place);
        }

        /**
         * Records a removed line with a new UUID, the active ticket's date and number, product,
         * quantity, price, properties, user and cash index; failures are only printed.
         */
        public void keepLine(TicketLineInfo line) {

            try {

                dlSystem.execLineRemoved(new Object[]{UUID.randomUUID().toString(), m_oTicket.getDate(), m_oTicket.getTicketId(), line.getProductName(),
                    line.getMultiply(), line.getSalePrice(), line.getProperties(), m_App.getAppUserView().getUser().getName(), m_App.getActiveCashIndex()});

            } catch (BasicException e) {
                System.err.println(e.getMessage());
            }
        }

        /**
         * Saves a history row for a ticket. This object's own ticket gets an order number once,
         * taken from the cash sequence, and the sequence is advanced by writing that number plus
         * one back to TICKETSNUM_ORDER. The row stores the number with the name and contents of
         * the ticket passed in, billing mode, place, time, user and cash.
         */
        public void keepTicket(TicketInfo ticket) {
            try {
                // Si no hay propiedad número de orden...
                if (this.ticket.getProperty("OrderNumber") == null) {
                    this.ticket.setOrderNumber(dlSystem.getNextOrderNumber(m_App.getActiveCashIndex()));
                    this.ticket.setProperty("OrderNumber", this.ticket.getOrderNumber().toString());
                    new StaticSentence(m_App.getSession(), "UPDATE TICKETSNUM_ORDER SET ID=? WHERE MONEY LIKE ?",
                            new SerializerWriteBasic(new Datas[]{Datas.INT, Datas.STRING})).exec(this.ticket.getOrderNumber() + 1, m_App.getActiveCashIndex());
                }
                // The order number is read back from the OrderNumber property as an integer.
                dlSystem.execInsertTicketHistory(new Object[]{UUID.randomUUID().toString(), Integer.parseInt(this.ticket.getProperty("OrderNumber")), ticket.getName(),
                    ticket, JPanelTicket.this.m_ticketsbag.getBillingMode(), place, new Date(), m_App.getAppUserView().getUser().getName(),
                    m_App.getActiveCashIndex()});
            } catch (BasicException e) {
                System.err.println(e.getMessage());
            }
        }

        /**
         * Started is reported to the delivery partner as preparing.
         */
        public void syncDeliveryPartnerOrderStarted() {
            syncDeliveryPartnerOrderPreparing();
        }

        /**
         * Delivery sync applies when the place is a DeliveryCall or the ticket has a non-empty
         * Call property.
         */
        private boolean hasDeliveryContext(String action) {
            if (ticket == null) {
                return false;
            }
            if (place instanceof DeliveryCall) {
                return true;
            }
            if (hasCallId()) {
                return true;
            }
            return false;
        }

        private boolean hasCallId() {
            String property = ticket == null ? null : ticket.getProperty("Call");
            return property != null && property.length() > 0;
        }

        /**
         * Place as trimmed text, or null when it is not a string or is blank.
         */
        private String getPlaceText() {
            if (place instanceof String) {
                String value = ((String) place).trim();
                return value.length() == 0 ? null : value;
            }
            return null;
        }

        /**
         * Each sync builds a connector from the application properties and uses the call-based
         * form when the place is a DeliveryCall, otherwise the ticket-and-place-text form;
         * failures are printed, not thrown.
         */
        public void syncDeliveryPartnerOrderReceived() {
            if (!hasDeliveryContext("syncDeliveryPartnerOrderReceived")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    connector.syncOrderReceived((DeliveryCall) place, ticket);
                } else {
                    connector.syncOrderReceived(ticket, getPlaceText());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        /**
         * Accepted is sent at most once per ScriptObject. The flag is set before the call, so a
         * failed send is not retried through the same object.
         */
        public void syncDeliveryPartnerOrderAccepted() {
            if (!hasDeliveryContext("syncDeliveryPartnerOrderAccepted")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (acceptedSent) {
                    return;
                }
                acceptedSent = true;
                if (place instanceof DeliveryCall) {
                    connector.syncOrderAccepted((DeliveryCall) place, ticket);
                } else {
                    connector.syncOrderAccepted(ticket, getPlaceText());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        public void syncDeliveryPartnerOrderRejected() {
            if (!hasDeliveryContext("syncDeliveryPartnerOrderRejected")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    connector.syncOrderRejected((DeliveryCall) place, ticket);
                } else {
                    connector.syncOrderRejected(ticket, getPlaceText());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        public void syncDeliveryPartnerOrderPreparing() {
            if (!hasDeliveryContext("syncDeliveryPartnerOrderPreparing")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    connector.syncOrderPreparing((DeliveryCall) place, ticket);
                } else {
                    connector.syncOrderPreparing(ticket, getPlaceText());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        /**
         * Prepared is sent to the partner as the ready status.
         */
        public void syncDeliveryPartnerOrderPrepared() {
            if (!hasDeliveryContext("syncDeliveryPartnerOrderPrepared")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    connector.syncOrderReady((DeliveryCall) place, ticket);
                } else {
                    connector.syncOrderReady(ticket, getPlaceText());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        /**
         * Uses the driver chosen in the panel, or null when none was chosen.
         */
        public void syncDeliveryPartnerOrderAssigned() {
            if (!hasDeliveryContext("syncDeliveryPartnerOrderAssigned")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    connector.syncDriverAssigned((DeliveryCall) place, ticket, selectdriver == null ? null : selectdriver.getDriver());
                } else {
                    connector.syncDriverAssigned(ticket, selectdriver == null ? null : selectdriver.getDriver(), getPlaceText());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        /**
         * For a DeliveryCall place, ready and driver assignment are sent together; other places
         * report only the driver assignment.
         */
        public void syncDeliveryPartnerOrderReadyThenAssigned() {
            if (!hasDeliveryContext("syncDeliveryPartnerOrderReadyThenAssigned")) {
                return;
            }
            try {
                DeliveryPartnerConnector connector = new DeliveryPartnerConnector(m_App.getProperties());
                if (place instanceof DeliveryCall) {
                    connector.syncOrderReadyThenDriverAssigned((DeliveryCall) place, ticket, selectdriver == null ? null : selectdriver.getDriver());
                } else {
                    connector.syncDriverAssigned(ticket, selectdriver == null ? null : selectdriver.getDriver(), getPlaceText());
                }
            } catch (Exception e) {
                System.err.println("Delivery partner order sync failed: " + e.getMessage());
            }
        }

        /**
         * When no script is configured for a delivery event key, the partner sync runs directly
         * and null is returned. Other keys, and keys with a configured script, run the script for
         * this ticket and place.
         */
        public Object executeEvent(String eventKey) {
            if (m_jbtnconfig.getEvent(eventKey) == null && syncDeliveryPartnerEvent(eventKey)) {
                return null;
            }
            return JPanelTicket.this.executeEvent(ticket, place, eventKey);
        }

        /**
         * Maps the five delivery event keys to their sync calls and reports whether the key was
         * one of them.
         */
        private boolean syncDeliveryPartnerEvent(String eventKey) {
            if ("ticket.orderreceived".equals(eventKey)) {
                syncDeliveryPartnerOrderReceived();
                return true;
            }
            if ("ticket.orderaccepted".equals(eventKey)) {
                syncDeliveryPartnerOrderAccepted();
                return true;
            }
            if ("ticket.orderrejected".equals(eventKey)) {
                syncDeliveryPartnerOrderRejected();
                return true;
            }
            if ("ticket.orderprepared".equals(eventKey)) {
                syncDeliveryPartnerOrderPrepared();
                return true;
            }
            if ("ticket.orderassigned".equals(eventKey)) {
                syncDeliveryPartnerOrderAssigned();
                return true;
            }
            return false;
        }

        /**
         * iType 0 applies the tariff in every case; any other value applies it only to a ticket
         * that has no tariff area yet.
         */
        public void setTariff(String tariffarea, int iType) {

            if (iType == 0) {
                JPanelTicket.this.setTariff(tariffarea, ticket, place);
            } else {
                if (ticket != null) {
                    if (ticket.getProperty("TariffArea") == null) {
                        JPanelTicket.this.setTariff(tariffarea, ticket, place);
                    }
                }
            }
        }

        public void setDriver(String driver) {
            JPanelTicket.this.setDriver(driver, ticket);
        }

        public void addItemByQuantity(String itemCode, double qty) {
            JPanelTicket.this.incProductByCodeWeight(itemCode, qty);
        }

        public void addItemByPrice(String itemCode, double subPrice) {
            JPanelTicket.this.incProductByCodePrice(itemCode, subPrice);
        }

        /**
         * Asks for a number in a dialog; readText does the same for text.
         */
        public Double readNumber(String text) {
            return JNumberDialog.showEditNumber(
                    JPanelTicket.this,
                    "Input",
                    text,
                    new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/scale2.png")),
                    null
            );
        }

        public void createProduct() {
            JPanelTicket.this.createProduct1();
        }

        public void editProduct(TicketLineInfo linein) {
            JPanelTicket.this.editProduct1(linein);
        }

        public String readText(String text) {
            return JTextDialog.showEditText(
                    JPanelTicket.this,
                    "Input",
                    text,
                    new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/scale2.png"))
            );
        }

        public List getEligibleDiscounts() {
            return JPanelTicket.this.getEligibleDiscounts(ticket);
        }

        /**
         * Same choice dialog as the panel's discount selector, for scripts that build their own
         * list.
         */
        public Object selectDiscount(List discounts) {
            if (discounts == null || discounts.isEmpty()) {
                return null;
            }
            return JOptionPane.showInputDialog(
                    JPanelTicket.this,
                    AppLocal.getIntString("message.selectdiscount"),
                    AppLocal.getIntString("button.discount"),
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    discounts.toArray(),
                    discounts.get(0));
        }

        /**
         * Same answer mapping as selectDiscountButtonAction.
         */
        public String selectAppliedDiscountAction() {
            Object[] options = {
                AppLocal.getIntString("button.change"),
                AppLocal.getIntString("button.removediscount"),
                AppLocal.getIntString("Button.Cancel")
            };
            int answer = JOptionPane.showOptionDialog(
                    JPanelTicket.this,
                    AppLocal.getIntString("message.discountapplied"),
                    AppLocal.getIntString("button.discount"),
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    options,
                    options[0]);
            if (answer == 0) {
                return "change";
            }
            if (answer == 1) {
                return "remove";
            }
            return "cancel";
        }

        public boolean hasAppliedDiscount() {
            return ticket.hasDiscounts();
        }

        public void removeAppliedDiscount() {
            JPanelTicket.this.removeAppliedDiscount(ticket);
        }

        /**
         * The discount helpers all go through applyDiscountLine, so each replaces any discount
         * already on the ticket; the manual percent is a fraction, 0.10 for ten percent.
         */
        public void applyDiscount(DiscountInfo discount) {
            JPanelTicket.this.applyDiscountLine(ticket, discount, null, null);
        }

        public void applyManualDiscountAmount(double amount) {
            JPanelTicket.this.applyDiscountLine(ticket, null, amount, null);
        }

        public void applyManualDiscountPercent(double percent) {
            JPanelTicket.this.applyDiscountLine(ticket, null, null, percent);
        }

        /**
         * Opens the tariff dialog as if the tariff button had been pressed.
         */
        public void selectTariff() {
            JPanelTicket.this.btnTariffActionPerformed(null);
        }

        public void selectDriver() {
            JPanelTicket.this.btnDrivers();
        }

        /**
         * The payment helpers act on the panel's active ticket, not on this object's ticket.
         */
        public void payCash() {
            JPanelTicket.this.payCash1();
        }

        public void showProperties() {
            JPanelTicket.this.showProperties1();
        }

        public void payDebt() {
            JPanelTicket.this.payDebt1();
        }

        public void payCard() {
            JPanelTicket.this.payCard1();
        }

        /**
         * Plain email through the panel's mail sender.
         */
        public void sendEmail(String to, String subject, String body) {
            JPanelTicket.this.m_messageEmail.SendMail(to, subject, body);
        }

        /**
         * WhatsApp template sends pass straight through, with up to five body parameters or any
         * number as an array.
         */
        public void sendWhatsAppTemplate(String to, String templateName, String languageCode) {
            MessageWhatsApp.sendTemplateMessage(to, templateName, languageCode);
        }

        public void sendWhatsAppTemplate(String to, String templateName, String languageCode, String bodyParam1) {
            MessageWhatsApp.sendTemplateMessage(to, templateName, languageCode, bodyParam1);
        }

        public void sendWhatsAppTemplate(String to, String templateName, String languageCode, String bodyParam1, String bodyParam2) {
            MessageWhatsApp.sendTemplateMessage(to, templateName, languageCode, bodyParam1, bodyParam2);
        }

        public void sendWhatsAppTemplate(String to, String templateName, String languageCode, String bodyParam1, String bodyParam2, String bodyParam3) {
            MessageWhatsApp.sendTemplateMessage(to, templateName, languageCode, bodyParam1, bodyParam2, bodyParam3);
        }

        public void sendWhatsAppTemplate(String to, String templateName, String languageCode, String bodyParam1, String bodyParam2, String bodyParam3, String bodyParam4) {
            MessageWhatsApp.sendTemplateMessage(to, templateName, languageCode, bodyParam1, bodyParam2, bodyParam3, bodyParam4);
        }

        public void sendWhatsAppTemplate(String to, String templateName, String languageCode, String bodyParam1, String bodyParam2, String bodyParam3, String bodyParam4, String bodyParam5) {
            MessageWhatsApp.sendTemplateMessage(to, templateName, languageCode, bodyParam1, bodyParam2, bodyParam3, bodyParam4, bodyParam5);
        }

        public void sendWhatsAppTemplate(String to, String templateName, String languageCode, String[] bodyParams) {
            MessageWhatsApp.sendTemplateMessage(to, templateName, languageCode, bodyParams);
        }

        public void sendWhatsAppJson(String phone, String json) {
            MessageWhatsApp.sendTemplateJson(phone, json);
        }

        /**
         * HTTP GET helpers forwarded to AsyncHttpGet, with an optional query string and connect
         * and read timeouts in milliseconds.
         */
        public void httpGetAsync(String url) {
            AsyncHttpGet.send(url);
        }

        public void httpGetAsync(String url, String queryString) {
            AsyncHttpGet.send(url, queryString);
        }

        public void httpGetAsync(String url, int connectTimeoutMs, int readTimeoutMs) {
            AsyncHttpGet.send(url, connectTimeoutMs, readTimeoutMs);
        }

        public void httpGetAsync(String url, String queryString, int connectTimeoutMs, int readTimeoutMs) {
            AsyncHttpGet.send(url, queryString, connectTimeoutMs, readTimeoutMs);
        }

        /**
         * URL helpers for building those requests.
         */
        public String urlParam(String url, String name, Object value) {
            return AsyncHttpGet.appendParameter(url, name, value);
        }

        public String urlEncode(Object value) {
            return AsyncHttpGet.encode(value);
        }

        /**
         * Image changes are ignored when no second display is available.
         */
        public void changeSecondDisplayImage(String sImage) {
            if (StringUtils.m_blsecondDisplayAvailable) {
                JPanelTicket.this.changeSecondDisplayPicture(sImage);
            }
        }

        public void changeSecondDisplayImage(BufferedImage img) {
            if (StringUtils.m_blsecondDisplayAvailable) {
                JPanelTicket.this.changeSecondDisplayPicture(img);
            }
        }

        /**
         * Changes the application's inventory location, which availability checks and saving read.
         */
        public void setInventoryLocation(String sLocation) {
            m_App.setInventoryLocation(sLocation);
        }

        /**
         * Shows a script message in the status line under the totals.
         */
        public void showStatus(String status) {
            jlblStatus.setText(status);
        }

        public String getInventoryLocation() {
            return m_App.getInventoryLocation();
        }

        public double getStock(String location, String idProduct) {
            return JPanelTicket.this.getStock1(location, idProduct);
        }

        /**
         * The single-argument forms pass a null location.
         */
        public double getStock(String idProduct) {
            return JPanelTicket.this.getStock1(null, idProduct);
        }

        public double getCost(String location, String idProduct) {
            return JPanelTicket.this.getCost1(location, idProduct);
        }

        public double getCost(String idProduct) {
            return JPanelTicket.this.getCost1(null, idProduct);
        }

        public void savePrice(double cost, String idProduct) {
            JPanelTicket.this.savePrice1(cost, idProduct);
        }

        public String getReceiptHost() {
            return m_App.getReceiptHost();
        }

        /**
         * Runs BeanShell code with ticket, place, taxes, taxeslogic, user and this object as
         * "sales". Extra arguments are bound afterwards, so one with the same name as a default
         * replaces it.
         */
        public Object evalScript(String code, ScriptArg... args) throws ScriptException {
            ScriptEngine script = ScriptFactory.getScriptEngine(ScriptFactory.BEANSHELL);
            script.put("ticket", ticket);
            script.put("place", place);
            script.put("taxes", taxcollection);
            script.put("taxeslogic", taxeslogic);
            script.put("user", m_App.getAppUserView().getUser());
            script.put("sales", this);
            for (ScriptArg arg : args) {
                script.put(arg.getKey(), arg.getValue());
            }
            return script.eval(code);
        }
    }

    // GEN-BEGIN:initComponents
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        m_jPanContainer = new javax.swing.JPanel();
        m_jOptions = new javax.swing.JPanel();
        m_jButtons = new javax.swing.JPanel();
        m_jTicketId = new javax.swing.JLabel();
        btnCustomer = new javax.swing.JButton();
        btnSplit = new javax.swing.JButton();
        btnTariff = new javax.swing.JButton();
        m_jPanelScripts = new javax.swing.JPanel();
        m_jButtonsExt = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        m_jbtnScale = new javax.swing.JButton();
        m_jPanelBag = new javax.swing.JPanel();
        m_jPanTicket = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        m_jUp = new javax.swing.JButton();
        m_jDown = new javax.swing.JButton();
        m_jDelete = new javax.swing.JButton();
        m_jList = new javax.swing.JButton();
        m_jEditLine = new javax.swing.JButton();
        jEditAttributes = new javax.swing.JButton();
        m_jPanelCentral = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        m_jPanTotals = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        m_jLblTotalEuros2 = new javax.swing.JLabel();
        m_jTaxesEuros = new javax.swing.JLabel();
        m_jLblTotalEuros4 = new javax.swing.JLabel();
        m_jTotalDiscounts = new javax.swing.JLabel();
        m_jRemoveDiscount = new javax.swing.JButton();
        m_jLblTotalEuros3 = new javax.swing.JLabel();
        m_jSubtotalEuros = new javax.swing.JLabel();
        m_jTotalEuros = new javax.swing.JLabel();
        m_jLblTotalEuros1 = new javax.swing.JLabel();
        jLblPanel = new javax.swing.JPanel();
        jlblStatus = new javax.swing.JLabel();
        m_jItems = new javax.swing.JLabel();
        m_jContEntries = new javax.swing.JPanel();
        m_jPanEntries = new javax.swing.JPanel();
        m_jNumberKeys = new com.peltalia.beans.JNumberKeys();
        jPanel9 = new javax.swing.JPanel();
        m_jPrice = new javax.swing.JLabel();
        m_jPor = new javax.swing.JLabel();
        m_jEnter = new javax.swing.JButton();
        m_jTax = new javax.swing.JComboBox<>();
        m_jaddtax = new javax.swing.JToggleButton();
        m_jKeyFactory = new javax.swing.JTextField();
        catcontainer = new javax.swing.JPanel();

        setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        // The panel is a CardLayout: the "ticket" card is added at the end of this method and the
        // "null" card in init.
        setLayout(new java.awt.CardLayout());

        m_jPanContainer.setBackground(new java.awt.Color(0, 102, 102));
        m_jPanContainer.setLayout(new java.awt.BorderLayout());

        m_jOptions.setBackground(new java.awt.Color(0, 102, 102));
        m_jOptions.setLayout(new java.awt.BorderLayout());

        m_jButtons.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);

        m_jTicketId.setBackground(new java.awt.Color(194, 206, 161));
        m_jTicketId.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        m_jTicketId.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        m_jTicketId.setMaximumSize(new java.awt.Dimension(150, 34));
        m_jTicketId.setMinimumSize(new java.awt.Dimension(150, 34));
        m_jTicketId.setOpaque(true);
        m_jTicketId.setPreferredSize(new java.awt.Dimension(150, 34));
        m_jTicketId.setRequestFocusEnabled(false);
        m_jButtons.add(m_jTicketId);

        btnCustomer.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        btnCustomer.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        btnCustomer.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/customer32.png"))); // NOI18N
        btnCustomer.setToolTipText("Select Customer (F1)");
        btnCustomer.setFocusPainted(false);
        btnCustomer.setFocusable(false);
        btnCustomer.setMargin(new java.awt.Insets(0, 0, 0, 0));
        btnCustomer.setMaximumSize(new java.awt.Dimension(48, 36));
        btnCustomer.setMinimumSize(new java.awt.Dimension(48, 36));
        btnCustomer.setPreferredSize(new java.awt.Dimension(48, 36));
        btnCustomer.setRequestFocusEnabled(false);
        btnCustomer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCustomerActionPerformed(evt);
            }
        });
        m_jButtons.add(btnCustomer);

        btnSplit.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        btnSplit.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        btnSplit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/editcut.png"))); // NOI18N
        btnSplit.setToolTipText("Split Bill (F2)");
        btnSplit.setFocusPainted(false);
        btnSplit.setFocusable(false);
        btnSplit.setMargin(new java.awt.Insets(0, 0, 0, 0));
        btnSplit.setMaximumSize(new java.awt.Dimension(48, 36));
        btnSplit.setMinimumSize(new java.awt.Dimension(48, 36));
        btnSplit.setPreferredSize(new java.awt.Dimension(48, 36));
        btnSplit.setRequestFocusEnabled(false);
        btnSplit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSplitActionPerformed(evt);
            }
        });
        m_jButtons.add(btnSplit);

        btnTariff.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        btnTariff.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        btnTariff.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/tariff.png"))); // NOI18N
        btnTariff.setToolTipText("Select Tariff");
        btnTariff.setFocusPainted(false);
        btnTariff.setFocusable(false);
        btnTariff.setMargin(new java.awt.Insets(8, 14, 8, 14));
        btnTariff.setMaximumSize(new java.awt.Dimension(48, 36));
        btnTariff.setMinimumSize(new java.awt.Dimension(48, 36));
        btnTariff.setPreferredSize(new java.awt.Dimension(48, 36));
        btnTariff.setRequestFocusEnabled(false);
        btnTariff.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTariffActionPerformed(evt);
            }
        });
        m_jButtons.add(btnTariff);

        // Ticket name and the customer, split and tariff buttons sit at the start of the options
        // bar.
        m_jOptions.add(m_jButtons, java.awt.BorderLayout.BEFORE_LINE_BEGINS);

        m_jPanelScripts.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanelScripts.setLayout(new java.awt.BorderLayout());

        m_jButtonsExt.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jButtonsExt.setLayout(new javax.swing.BoxLayout(m_jButtonsExt, javax.swing.BoxLayout.LINE_AXIS));

        jPanel1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);

        m_jbtnScale.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jbtnScale.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnScale.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/scale.png"))); // NOI18N
        m_jbtnScale.setText(AppLocal.getIntString("button.scale"));
        m_jbtnScale.setFocusPainted(false);
        m_jbtnScale.setFocusable(false);
        m_jbtnScale.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnScale.setRequestFocusEnabled(false);
        m_jbtnScale.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnScaleActionPerformed(evt);
            }
        });
        jPanel1.add(m_jbtnScale);

        m_jButtonsExt.add(jPanel1);

        m_jPanelScripts.add(m_jButtonsExt, java.awt.BorderLayout.LINE_END);

        m_jOptions.add(m_jPanelScripts, java.awt.BorderLayout.LINE_END);

        m_jPanelBag.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanelBag.setLayout(new java.awt.BorderLayout());
        m_jOptions.add(m_jPanelBag, java.awt.BorderLayout.CENTER);

        m_jPanContainer.add(m_jOptions, java.awt.BorderLayout.NORTH);

        m_jPanTicket.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanTicket.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        m_jPanTicket.setLayout(new java.awt.BorderLayout());

        jPanel5.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel5.setLayout(new java.awt.BorderLayout());

        jPanel2.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
        jPanel2.setLayout(new java.awt.GridLayout(0, 1, 5, 5));

        m_jUp.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jUp.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jUp.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/1uparrow22.png"))); // NOI18N
        m_jUp.setToolTipText("Select Line Up (Up Arrow)");
        m_jUp.setFocusPainted(false);
        m_jUp.setFocusable(false);
        m_jUp.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jUp.setRequestFocusEnabled(false);
        m_jUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jUpActionPerformed(evt);
            }
        });
        jPanel2.add(m_jUp);

        m_jDown.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jDown.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jDown.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/1downarrow22.png"))); // NOI18N
        m_jDown.setToolTipText("Select Line Down (Down Arrow)");
        m_jDown.setFocusPainted(false);
        m_jDown.setFocusable(false);
        m_jDown.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jDown.setRequestFocusEnabled(false);
        m_jDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jDownActionPerformed(evt);
            }
        });
        jPanel2.add(m_jDown);

        m_jDelete.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jDelete.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jDelete.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/removeline.png"))); // NOI18N
        m_jDelete.setToolTipText("Delete Line (Alt+Del)");
        m_jDelete.setFocusPainted(false);
        m_jDelete.setFocusable(false);
        m_jDelete.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jDelete.setRequestFocusEnabled(false);
        m_jDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jDeleteActionPerformed(evt);
            }
        });
        jPanel2.add(m_jDelete);

        m_jList.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jList.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jList.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/search22.png"))); // NOI18N
        m_jList.setToolTipText("Search Product (F6)");
        m_jList.setFocusPainted(false);
        m_jList.setFocusable(false);
        m_jList.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jList.setRequestFocusEnabled(false);
        m_jList.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jListActionPerformed(evt);
            }
        });
        jPanel2.add(m_jList);

        m_jEditLine.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jEditLine.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jEditLine.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/editline.png"))); // NOI18N
        m_jEditLine.setToolTipText("Edit Line (F7)");
        m_jEditLine.setFocusPainted(false);
        m_jEditLine.setFocusable(false);
        m_jEditLine.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jEditLine.setRequestFocusEnabled(false);
        m_jEditLine.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jEditLineActionPerformed(evt);
            }
        });
        jPanel2.add(m_jEditLine);

        jEditAttributes.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        jEditAttributes.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        jEditAttributes.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/properties.png"))); // NOI18N
        jEditAttributes.setToolTipText("Attributes (F8)");
        jEditAttributes.setFocusPainted(false);
        jEditAttributes.setFocusable(false);
        jEditAttributes.setMargin(new java.awt.Insets(8, 14, 8, 14));
        jEditAttributes.setRequestFocusEnabled(false);
        jEditAttributes.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jEditAttributesActionPerformed(evt);
            }
        });
        jPanel2.add(jEditAttributes);

        // Line buttons stack in a one-column grid at the top of the right-hand strip.
        jPanel5.add(jPanel2, java.awt.BorderLayout.NORTH);

        m_jPanTicket.add(jPanel5, java.awt.BorderLayout.LINE_END);

        m_jPanelCentral.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanelCentral.setLayout(new java.awt.BorderLayout());

        jPanel4.setBackground(new java.awt.Color(40, 40, 40));
        jPanel4.setLayout(new java.awt.BorderLayout());

        m_jPanTotals.setBackground(new java.awt.Color(0, 102, 102));
        m_jPanTotals.setLayout(new javax.swing.BoxLayout(m_jPanTotals, javax.swing.BoxLayout.LINE_AXIS));

        jPanel3.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);

        m_jLblTotalEuros2.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jLblTotalEuros2.setText(AppLocal.getIntString("label.taxcash"));
        m_jLblTotalEuros2.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        m_jLblTotalEuros2.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        m_jTaxesEuros.setBackground(new java.awt.Color(100, 150, 255));
        m_jTaxesEuros.setForeground(new java.awt.Color(255, 255, 255));
        m_jTaxesEuros.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jTaxesEuros.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        m_jTaxesEuros.setOpaque(true);
        m_jTaxesEuros.setPreferredSize(new java.awt.Dimension(150, 25));
        m_jTaxesEuros.setRequestFocusEnabled(false);

        m_jLblTotalEuros4.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jLblTotalEuros4.setText(AppLocal.getIntString("label.totaldiscount"));
        m_jLblTotalEuros4.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        m_jLblTotalEuros4.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        m_jTotalDiscounts.setBackground(new java.awt.Color(100, 150, 255));
        m_jTotalDiscounts.setForeground(new java.awt.Color(255, 255, 255));
        m_jTotalDiscounts.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jTotalDiscounts.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        m_jTotalDiscounts.setOpaque(true);
        m_jTotalDiscounts.setPreferredSize(new java.awt.Dimension(110, 25));
        m_jTotalDiscounts.setRequestFocusEnabled(false);

        m_jRemoveDiscount.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jRemoveDiscount.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        m_jRemoveDiscount.setFont(m_jRemoveDiscount.getFont().deriveFont(m_jRemoveDiscount.getFont().getStyle() | java.awt.Font.BOLD));
        m_jRemoveDiscount.setText("%");
        m_jRemoveDiscount.setToolTipText(AppLocal.getIntString("button.discount"));
        m_jRemoveDiscount.setFocusPainted(false);
        m_jRemoveDiscount.setFocusable(false);
        m_jRemoveDiscount.setMargin(new java.awt.Insets(0, 0, 0, 0));
        m_jRemoveDiscount.setMaximumSize(new java.awt.Dimension(28, 25));
        m_jRemoveDiscount.setMinimumSize(new java.awt.Dimension(28, 25));
        m_jRemoveDiscount.setPreferredSize(new java.awt.Dimension(28, 25));
        m_jRemoveDiscount.setRequestFocusEnabled(false);
        m_jRemoveDiscount.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jRemoveDiscountActionPerformed(evt);
            }
        });

        m_jLblTotalEuros3.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jLblTotalEuros3.setText(AppLocal.getIntString("label.subtotalcash"));
        m_jLblTotalEuros3.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        m_jLblTotalEuros3.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        m_jSubtotalEuros.setBackground(new java.awt.Color(100, 150, 255));
        m_jSubtotalEuros.setForeground(new java.awt.Color(255, 255, 255));
        m_jSubtotalEuros.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jSubtotalEuros.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        m_jSubtotalEuros.setOpaque(true);
        m_jSubtotalEuros.setPreferredSize(new java.awt.Dimension(150, 25));
        m_jSubtotalEuros.setRequestFocusEnabled(false);

        m_jTotalEuros.setBackground(new java.awt.Color(0, 57, 249));
        m_jTotalEuros.setFont(m_jTotalEuros.getFont().deriveFont(m_jTotalEuros.getFont().getStyle() | java.awt.Font.BOLD, m_jTotalEuros.getFont().getSize()+4));
        m_jTotalEuros.setForeground(new java.awt.Color(255, 255, 255));
        m_jTotalEuros.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jTotalEuros.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        m_jTotalEuros.setOpaque(true);
        m_jTotalEuros.setPreferredSize(new java.awt.Dimension(150, 25));
        m_jTotalEuros.setRequestFocusEnabled(false);

        m_jLblTotalEuros1.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jLblTotalEuros1.setText(AppLocal.getIntString("label.totalcash"));
        m_jLblTotalEuros1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        m_jLblTotalEuros1.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        // The totals use a GroupLayout from the swing-layout library: the first row holds taxes
        // and subtotal, and the second holds discounts with their button and then the total.
        org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(m_jLblTotalEuros4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(m_jLblTotalEuros2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel3Layout.createSequentialGroup()
                        .add(m_jTaxesEuros, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(jPanel3Layout.createSequentialGroup()
                        .add(m_jTotalDiscounts, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(m_jRemoveDiscount, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(jPanel3Layout.createSequentialGroup()
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(m_jLblTotalEuros3)
                        .add(5, 5, 5)
                        .add(m_jSubtotalEuros, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(jPanel3Layout.createSequentialGroup()
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(m_jLblTotalEuros1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(m_jTotalEuros, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(m_jSubtotalEuros, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(m_jTaxesEuros, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(m_jLblTotalEuros2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(m_jLblTotalEuros3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(m_jTotalEuros, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(m_jTotalDiscounts, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(m_jRemoveDiscount, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(m_jLblTotalEuros4, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(m_jLblTotalEuros1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        m_jPanTotals.add(jPanel3);

        jPanel4.add(m_jPanTotals, java.awt.BorderLayout.LINE_END);

        jLblPanel.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jLblPanel.setLayout(new java.awt.BorderLayout());

        jlblStatus.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jlblStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jlblStatus.setText(" ");
        jlblStatus.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLblPanel.add(jlblStatus, java.awt.BorderLayout.CENTER);

        m_jItems.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jItems.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        m_jItems.setText(" ");
        m_jItems.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLblPanel.add(m_jItems, java.awt.BorderLayout.PAGE_START);

        jPanel4.add(jLblPanel, java.awt.BorderLayout.CENTER);

        m_jPanelCentral.add(jPanel4, java.awt.BorderLayout.SOUTH);

        m_jPanTicket.add(m_jPanelCentral, java.awt.BorderLayout.CENTER);

        m_jPanContainer.add(m_jPanTicket, java.awt.BorderLayout.CENTER);

        m_jContEntries.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jContEntries.setLayout(new java.awt.BorderLayout());

        m_jPanEntries.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanEntries.setLayout(new javax.swing.BoxLayout(m_jPanEntries, javax.swing.BoxLayout.Y_AXIS));

        m_jNumberKeys.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jNumberKeys.addJNumberEventListener(new com.peltalia.beans.JNumberEventListener() {
            public void keyPerformed(com.peltalia.beans.JNumberEvent evt) {
                m_jNumberKeysKeyPerformed(evt);
            }
        });
        m_jPanEntries.add(m_jNumberKeys);

        jPanel9.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel9.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel9.setLayout(new java.awt.GridBagLayout());

        m_jPrice.setBackground(new java.awt.Color(100, 150, 255));
        m_jPrice.setForeground(new java.awt.Color(255, 255, 255));
        m_jPrice.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jPrice.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        m_jPrice.setMaximumSize(new java.awt.Dimension(110, 25));
        m_jPrice.setMinimumSize(new java.awt.Dimension(110, 25));
        m_jPrice.setOpaque(true);
        m_jPrice.setPreferredSize(new java.awt.Dimension(110, 25));
        m_jPrice.setRequestFocusEnabled(false);
        // The price label spans two columns of the entry grid, the multiplier sits to its right,
        // and the barcode button spans both rows at the end.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel9.add(m_jPrice, gridBagConstraints);

        m_jPor.setBackground(new java.awt.Color(100, 150, 255));
        m_jPor.setForeground(new java.awt.Color(255, 255, 255));
        m_jPor.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jPor.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        m_jPor.setMaximumSize(new java.awt.Dimension(22, 25));
        m_jPor.setMinimumSize(new java.awt.Dimension(22, 25));
        m_jPor.setOpaque(true);
        m_jPor.setPreferredSize(new java.awt.Dimension(25, 25));
        m_jPor.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        jPanel9.add(m_jPor, gridBagConstraints);

        m_jEnter.setBackground(new java.awt.Color(255, 255, 255));
        m_jEnter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/barcode.png"))); // NOI18N
        m_jEnter.setFocusPainted(false);
        m_jEnter.setFocusable(false);
        m_jEnter.setMargin(new java.awt.Insets(2, 2, 2, 2));
        m_jEnter.setMaximumSize(new java.awt.Dimension(60, 30));
        m_jEnter.setMinimumSize(new java.awt.Dimension(60, 30));
        m_jEnter.setPreferredSize(new java.awt.Dimension(60, 30));
        m_jEnter.setRequestFocusEnabled(false);
        m_jEnter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jEnterActionPerformed(evt);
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
        jPanel9.add(m_jEnter, gridBagConstraints);

        m_jTax.setFocusable(false);
        m_jTax.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
        jPanel9.add(m_jTax, gridBagConstraints);

        m_jaddtax.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jaddtax.setText("+");
        m_jaddtax.setFocusPainted(false);
        m_jaddtax.setFocusable(false);
        m_jaddtax.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        jPanel9.add(m_jaddtax, gridBagConstraints);

        m_jPanEntries.add(jPanel9);

        // A zero-sized text field holds keyboard focus; its listener forwards typed characters to
        // stateTransition and handles arrow and function keys.
        m_jKeyFactory.setBackground(new java.awt.Color(102, 102, 102));
        m_jKeyFactory.setForeground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        m_jKeyFactory.setBorder(null);
        m_jKeyFactory.setCaretColor(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        m_jKeyFactory.setMaximumSize(new java.awt.Dimension(0, 0));
        m_jKeyFactory.setMinimumSize(new java.awt.Dimension(0, 0));
        m_jKeyFactory.setPreferredSize(new java.awt.Dimension(0, 0));
        m_jKeyFactory.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                m_jKeyFactoryKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                m_jKeyFactoryKeyTyped(evt);
            }
        });
        m_jPanEntries.add(m_jKeyFactory);

        m_jContEntries.add(m_jPanEntries, java.awt.BorderLayout.NORTH);

        m_jPanContainer.add(m_jContEntries, java.awt.BorderLayout.LINE_END);

        catcontainer.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        catcontainer.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        catcontainer.setLayout(new java.awt.BorderLayout());
        m_jPanContainer.add(catcontainer, java.awt.BorderLayout.SOUTH);

        // Added as the "ticket" card.
        add(m_jPanContainer, "ticket");
    }// </editor-fold>
    // GEN-END:initComponents

    private void m_jbtnScaleActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_m_jbtnScaleActionPerformed
        // The scale button sends the section sign, which stateTransition treats as the scale key.
        stateTransition('\u00a7');
    }// GEN-LAST:event_m_jbtnScaleActionPerformed

    /**
     * Opens the line editor for the selected line; a returned line replaces it through
     * paintTicketLine, and a null return leaves it as it was.
     */
    private void m_jEditLineActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_m_jEditLineActionPerformed

        int i = m_ticketlines.getSelectedIndex();
        if (i < 0) {
            Toolkit.getDefaultToolkit().beep(); // No hay ninguna seleccionada
        } else {
            try {
                TicketLineInfo newline = JProductLineEdit.showMessage(this, m_App, m_oTicket.getLine(i));
                if (newline != null) {
                    paintTicketLine(i, newline);
                }
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }
        }
    }// GEN-LAST:event_m_jEditLineActionPerformed

    /**
     * The barcode button acts as Enter, then returns focus to the key field.
     */
    private void m_jEnterActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_m_jEnterActionPerformed

        stateTransition('\n');
        m_jKeyFactory.requestFocus();

    }// GEN-LAST:event_m_jEnterActionPerformed

    private void m_jNumberKeysKeyPerformed(com.peltalia.beans.JNumberEvent evt) {// GEN-FIRST:event_m_jNumberKeysKeyPerformed
        stateTransition(evt.getKey());
    }// GEN-LAST:event_m_jNumberKeysKeyPerformed

    /**
     * The field is emptied on each typed key, so it never builds up text.
     */
    private void m_jKeyFactoryKeyTyped(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_m_jKeyFactoryKeyTyped
        m_jKeyFactory.setText(null);
        stateTransition(evt.getKeyChar());
    }// GEN-LAST:event_m_jKeyFactoryKeyTyped

    /**
     * Deletes the selected line and its companions, or beeps when nothing is selected.
     */
    private void m_jDeleteActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_m_jDeleteActionPerformed

        int i = m_ticketlines.getSelectedIndex();
        if (i < 0) {
            Toolkit.getDefaultToolkit().beep(); // No hay ninguna linea seleccionada
        } else {
            removeTicketLine(i);
        }
    }// GEN-LAST:event_m_jDeleteActionPerformed

    private void m_jUpActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_m_jUpActionPerformed
        m_ticketlines.selectionUp();
    }// GEN-LAST:event_m_jUpActionPerformed

    private void m_jDownActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_m_jDownActionPerformed
        m_ticketlines.selectionDown();
    }// GEN-LAST:event_m_jDownActionPerformed

    /**
     * A product picked in the finder is handled like a product button, so a typed amount becomes
     * its quantity.
     */
    private void m_jListActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_m_jListActionPerformed
        final ProductInfoExt prod = JProductFinder.showMessage(this, dlSales);
        if (prod != null) {
            buttonTransition(prod);
        }
    }// GEN-LAST:event_m_jListActionPerformed

    /**
     * Opens the customer finder at the current customer. The choice, or none, becomes the ticket's
     * customer, loaded in full; in billing mode 3 the Call record's customer is updated too, and a
     * chosen address is copied to the customer and the ticket. The ticket is redrawn even when
     * loading fails.
     */
    private void btnCustomerActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_btnCustomerActionPerformed
        JCustomerFinder finder = JCustomerFinder.getCustomerFinder(this, dlCustomers, true);
        finder.search(m_oTicket.getCustomer());
        finder.setVisible(true);

        try {

            CustomerInfo customer = finder.getSelectedCustomer();
            m_oTicket.setCustomer(customer == null
                    ? null
                    : dlSales.loadCustomerExt(customer.getId()));
            if (m_ticketsbag.getBillingMode() == 3) {
                dlSales.updateCallCustomer(customer == null ? null : customer.getId(), m_oTicket.getProperty("Call"));
            }
            // Delivery address chosen in the finder
            if (m_oTicket.getCustomer() != null && finder.getSelectedAddress() != null) {
                m_oTicket.getCustomer().setDeliveryAddress(finder.getSelectedAddress().toString());
                m_oTicket.setProperty("DeliveryAddress", finder.getSelectedAddress().toString());
            }
            executeEventAndRefresh("ticket.customerchanged");

        } catch (BasicException e) {
            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindcustomer"), e).show(this);
        }
        refreshTicket();
    }// GEN-LAST:event_btnCustomerActionPerformed

    /**
     * Splits a ticket that has lines: the dialog works on a copy of the ticket and on a new ticket
     * with the same customer. When the user confirms and the new ticket closes, the copy becomes
     * the active ticket; otherwise the original stays active unchanged.
     */
    private void btnSplitActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_btnSplitActionPerformed
        if (m_oTicket.getLinesCount() > 0) {
            ReceiptSplit splitdialog = ReceiptSplit.getDialog(this, dlSystem.getResourceAsXML("Ticket.Line"), dlSales, dlCustomers, taxeslogic);
            // Restaurant bags, recognised by class name, get a table button in the split dialog.
            if (m_jPanelBag.getComponents()[0].getClass().getName().equals("com.peltalia.pos.sales.restaurant.JTicketsBagRestaurant")) {
                splitdialog.showTableButton();
            }
            TicketInfo ticket1 = m_oTicket.copyTicket();
            TicketInfo ticket2 = new TicketInfo();
            ticket2.setCustomer(m_oTicket.getCustomer());
            executeEventAndRefresh("ticket.customerchanged");
            if (splitdialog.showDialog(ticket1, ticket2, m_oTicketExt)) {
                if (closeTicket(ticket2, m_oTicketExt, false, "")) {
                    setActiveTicket(ticket1, m_oTicketExt);
                }
            }
        }
    }// GEN-LAST:event_btnSplitActionPerformed

    private void m_jRemoveDiscountActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_m_jRemoveDiscountActionPerformed
        showDiscountSelector();
    }// GEN-LAST:event_m_jRemoveDiscountActionPerformed

    /**
     * Attributes button. With no line selected, it opens ticket-level properties when
     * StringUtils.m_blTicketProperties is set, and beeps otherwise. For a line with an attribute
     * set, the chosen instance and its description are stored on the line; a line without one
     * falls back to the ticket properties editor.
     */
    private void jEditAttributesActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_jEditAttributesActionPerformed
        int i = m_ticketlines.getSelectedIndex();
        if (i < 0) {
            if (StringUtils.m_blTicketProperties) {
                try {
                    JProductAttEdit attedit = JProductAttEdit.getAttributesEditor(this, m_App.getSession());
                    attedit.editTicketAttributes("-1", m_oTicket);
                    attedit.setVisible(true);
                    if (attedit.isOK()) {
                        // rellenar las propiedades
                    }
                } catch (BasicException e) {
                    new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindattributes"), e).show(this);
                }
            } else {
                Toolkit.getDefaultToolkit().beep(); // No hay ninguna line seleccionada
            }
        } else {
            // edito los atributos de la linea
            try {
                TicketLineInfo line = m_oTicket.getLine(i);
                JProductAttEdit attedit = JProductAttEdit.getAttributesEditor(this, m_App.getSession());
                if (line.getProductAttSetId() != null) {
                    attedit.editAttributes(line.getProductAttSetId(), line.getProductAttSetInstId());
                    attedit.setVisible(true);
                    if (attedit.isOK()) {
                        // The Tree should not reset if the user touches Attributes
                        m_disableResetSouthComponentforAttributes = true;
                        // The user chose Product Attribute
                        line.setProductAttSetInstId(attedit.getAttributeSetInst());
                        line.setProductAttSetInstDesc(attedit.getAttributeSetInstDescription());
                        paintTicketLine(i, line);
                    }
                } else {
                    if (StringUtils.m_blTicketProperties) {
                        try {
                            JProductAttEdit attedit1 = JProductAttEdit.getAttributesEditor(this, m_App.getSession());
                            attedit1.editTicketAttributes("-1", m_oTicket);
                            attedit1.setVisible(true);
                            if (attedit1.isOK()) {
                                // rellenar las propiedades
                            }
                        } catch (BasicException e) {
                            new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindattributes"), e).show(this);
                        }
                    }
                }

            } catch (BasicException e) {
                new MessageInf(MessageInf.SGN_WARNING, AppLocal.getIntString("message.cannotfindattributes"), e).show(this);
            }
        }
    }// GEN-LAST:event_jEditAttributesActionPerformed

    /**
     * Handles arrow and function keys from the key field. Arrows move the line selection; F1 opens
     * customer, F2 split, F6 search, F7 edit line and F8 attributes; F3 to F5 click buttons of the
     * ticket bag; F9 to F12 click the first configured button whose mnemonic is that key.
     */
    private void m_jKeyFactoryKeyPressed(java.awt.event.KeyEvent evt) {// GEN-FIRST:event_m_jKeyFactoryKeyPressed

        int keycode = evt.getKeyCode();

        if (keycode == KeyEvent.VK_UP || keycode == KeyEvent.VK_DOWN || (keycode >= KeyEvent.VK_F1 && keycode <= KeyEvent.VK_F12)) {
            Component[] jbuttons = m_jbtnconfig.getComponents();
            JPanel jcontainer;
            // The bag's button container is found from the bag component's class name; any other
            // class is handled as the simple bag.
            String bgname = m_jPanelBag.getComponents()[0].getClass().getName();
            String btnrestaurant = "com.peltalia.pos.sales.restaurant.JTicketsBagRestaurant";
            boolean istablebag = btnrestaurant.equals(bgname);
            if (bgname.equals("com.peltalia.pos.sales.shared.JTicketsBagShared")) {
                // compartir
                jcontainer = (JPanel) ((JTicketsBagShared) m_jPanelBag.getComponents()[0]).getComponents()[0];
            } else if (istablebag) {
                // restaurante
                jcontainer = (JPanel) m_jPanelBag.getComponents()[0];
            } else if (bgname.equals("com.peltalia.pos.sales.delivery.JTicketsBagDeliveryMenu")) {
                // delivery
                jcontainer = (JPanel) m_jPanelBag.getComponents()[0];
            } else if (bgname.equals("com.peltalia.pos.sales.JTicketsBagTicketBag")) {
                // tickets
                jcontainer = (JPanel) ((JTicketsBagTicketBag) m_jPanelBag.getComponents()[0]).getComponents()[0];
            } else {
                // simple
                jcontainer = (JTicketsBagSimple) m_jPanelBag.getComponents()[0];
            }
            if (keycode == KeyEvent.VK_DOWN) {
                m_ticketlines.selectionDown();
            } else if (keycode == KeyEvent.VK_UP) {
                m_ticketlines.selectionUp();
            } else if (keycode == KeyEvent.VK_F1) {
                btnCustomerActionPerformed(null);
            } else if (keycode == KeyEvent.VK_F2) {
                btnSplitActionPerformed(null);
            } else if (keycode == KeyEvent.VK_F3 && evt.isControlDown() && istablebag) {
                // In a restaurant bag, Ctrl+F3 clicks the second bag button and F4 and F5 move one
                // place further, so F3, F4 and F5 reach indexes 0, 2 and 3 there and 0, 1 and 2 in
                // other bags.
                if (jcontainer.getComponentCount() >= 2 && jcontainer.getComponents()[1] != null) {
                    ((JButton) jcontainer.getComponents()[1]).doClick();
                }
            } else if (keycode == KeyEvent.VK_F3) {
                if (jcontainer.getComponents()[0] != null) {
                    ((JButton) jcontainer.getComponents()[0]).doClick();
                }
            } else if (keycode == KeyEvent.VK_F4) {
                int pos = istablebag ? 2 : 1;
                if (jcontainer.getComponentCount() > pos && jcontainer.getComponents()[pos] != null) {
                    ((JButton) jcontainer.getComponents()[pos]).doClick();
                }
            } else if (keycode == KeyEvent.VK_F5) {
                int pos = istablebag ? 3 : 2;
                if (jcontainer.getComponentCount() > pos && jcontainer.getComponents()[pos] != null) {
                    ((JButton) jcontainer.getComponents()[pos]).doClick();
                }
            } else if (keycode == KeyEvent.VK_F6) {
                m_jListActionPerformed(null);
            } else if (keycode == KeyEvent.VK_F7) {
                m_jEditLineActionPerformed(null);
            } else if (keycode == KeyEvent.VK_F8) {
                jEditAttributesActionPerformed(null);
            } else if (keycode == KeyEvent.VK_F9) {
                for (int i = 0; i < jbuttons.length; i++) {
                    JButton button = (JButton) jbuttons[i];
                    if (button.getMnemonic() == KeyEvent.VK_F9) {
                        button.doClick();
                        break;
                    }
                }
            } else if (keycode == KeyEvent.VK_F10) {
                for (int i = 0; i < jbuttons.length; i++) {
                    JButton button = (JButton) jbuttons[i];
                    if (button.getMnemonic() == KeyEvent.VK_F10) {
                        button.doClick();
                        break;
                    }
                }
            } else if (keycode == KeyEvent.VK_F11) {
                for (int i = 0; i < jbuttons.length; i++) {
                    JButton button = (JButton) jbuttons[i];
                    if (button.getMnemonic() == KeyEvent.VK_F11) {
                        button.doClick();
                        break;
                    }
                }
            } else if (keycode == KeyEvent.VK_F12) {
                for (int i = 0; i < jbuttons.length; i++) {
                    JButton button = (JButton) jbuttons[i];
                    if (button.getMnemonic() == KeyEvent.VK_F12) {
                        button.doClick();
                        break;
                    }
                }
            }
        }

    }// GEN-LAST:event_m_jKeyFactoryKeyPressed

    /**
     * Shows the driver dialog. A confirmed choice writes the driver's name to the ticket; a cancel
     * clears selectdriver, so closeTicket does not take the delivery branch for it.
     */
    private void btnDrivers() {
        try {
            List driverList = dlSales.getDrivers();
            selectdriver = SelectDriver.getSelectDriver(this, m_App, driverList, dlSystem, null);
            selectdriver.setVisible(true);
            if (selectdriver.isOK()) {
                if (selectdriver.getDriver() != null) {
                    m_oTicket.setProperty("Driver", selectdriver.getDriver().getName());
                }
            } else {
                selectdriver = null;
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }

    /**
     * Second-display image helpers; errors are shown, not thrown.
     */
    private void changeSecondDisplayPicture(String sImage) {
        try {
            m_App.getSecondDisplay().showImage(sImage);
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }

    private void changeSecondDisplayPicture(BufferedImage img) {
        try {
            m_App.getSecondDisplay().showImage(img);
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }

    /**
     * Lets the user choose a tariff area, stores its name and id on the ticket, reprices every
     * line and shows the first letter of the name on the button.
     */
    private void btnTariffActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_btnTariffActionPerformed
        try {
            SelectTariff selDialog = SelectTariff.getSelectTariff(this, dlSales.getTariffAreaList());
            selDialog.setVisible(true);
            if (selDialog.isOK() && selDialog.getTariff() != null) {
                m_oTicket.setProperty("TariffArea", selDialog.getTariff().getName());
                m_oTicket.setProperty("TariffID", selDialog.getTariff().getID());
                setTariffPrice(selDialog.getTariff().getID());
                btnTariff.setText(selDialog.getTariff().getName().substring(0, 1));
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }// GEN-LAST:event_btnTariffActionPerformed
}
