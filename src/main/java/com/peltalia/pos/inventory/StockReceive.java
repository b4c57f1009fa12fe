/*
 * Receives stock from an external receipt into this terminal's inventory. A reference typed by the
 * user is resolved one of two ways: a value holding "#" is looked up as a receipt in the local
 * database, and any other value is fetched as JSON from a remote sales service. The receipt's
 * lines are shown in an inventory line table with running totals. On confirmation, each line
 * becomes a stock diary movement at the terminal's inventory location, and product buy costs are
 * updated by the configured costing rule. A purchase invoice with its lines and per-tax totals is
 * then written for the supplier, and an inventory ticket is printed. The loaded receipt lives in
 * m_ticket, and the isDirect flag set at load time decides which cost queries run at save, so a
 * receipt must be loaded, and activate must have filled locations and taxes, before saving.
 */
package com.peltalia.pos.inventory;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.gui.ListKeyed;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.DataParams;
import com.peltalia.data.loader.SentenceExec;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.format.Formats;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.suppliers.DataLogicSuppliers;
import com.peltalia.pos.suppliers.SupplierInfoExt;
import com.peltalia.pos.ticket.CategoryInfo;
import com.peltalia.pos.ticket.ProductInfoExt;
import com.peltalia.pos.ticket.TaxInfo;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.pos.ticket.TicketReceive;
import com.peltalia.pos.ticket.TicketTaxInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Panel shown by the host application through JPanelView; activate must run before any save
 * because it is what fills the locations model and the tax lists used by saveData.
 */
public class StockReceive extends JPanel implements JPanelView {

    /**
     * Source of the data beans, the sumup.url and receipt host settings, the inventory location,
     * the logged-in user and the ticket printing device.
     */
    private AppView m_App;
    private DataLogicSystem m_dlSystem;
    private DataLogicSales m_dlSales;
    /**
     * Ticket printer parser over the application's ticket device; only printTicket sends output to
     * it.
     */
    private TicketParser m_TTP;
    /**
     * Locations query kept from construction; it is only listed in activate, so m_LocationsModel
     * stays empty until then.
     */
    private SentenceList m_sentlocations;
    /**
     * Replaced with a loaded model in activate; saveData selects the terminal's inventory location
     * in it and reads the selected LocationInfo for the record.
     */
    private ComboBoxValModel m_LocationsModel;
    private DataLogicSuppliers dlsuppliers;
    private SupplierInfoExt supplier;
    /**
     * Lines of the receipt being received; addLine appends to it, clearInvoice and stateToInsert
     * empty it, and printPartialTotals and saveData read its count and totals.
     */
    private JInventoryLines m_invlines;

    /**
     * Static, so one parser is shared by every instance and built only on the first construction
     * that finds a Ticket.Buttons resource.
     */
    private static SAXParser m_sp = null;
    /**
     * Filled by ResourcePropertiesHandler from the Ticket.Buttons resource; saveData reads its
     * "inventorycosting" key and uses "last" when it is absent.
     */
    private Properties props;

    /**
     * Tax query listed in the constructor and again in activate to rebuild taxeslogic, so tax
     * changes are picked up each time the panel is shown.
     */
    private SentenceList senttax;
    private SentenceList senttaxcategories;
    private ListKeyed taxcategoriescollection;
    private ComboBoxValModel taxcategoriesmodel;
    private ListKeyed taxcollection;
    /**
     * Maps a tax category ID to a TaxInfo for each line; addLine and getInvoice depend on it, and
     * it stays null if the constructor's tax load fails until activate rebuilds it.
     */
    private TaxesLogic taxeslogic;

    /**
     * Receipt currently shown; null means nothing is loaded, which blocks the Receive handler, and
     * stateToInsert sets it back to null after a completed save.
     */
    private TicketReceive m_ticket;
    /**
     * True when the receipt came from the local database through the "#" route and false when it
     * came from the remote service; saveData uses it to pick the cost update statement and the
     * cost lookup, and to decide whether the receipt's receive status is updated.
     */
    private boolean isDirect = false;

    /**
     * Parses the remote receipt's DATENEW text; a value not in this exact pattern throws a
     * ParseException that getInvoice shows to the user and no receipt is loaded.
     */
    private final SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    // Set the components
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JPanel jLblPanel;
    private javax.swing.JPanel jPanel10;
    private javax.swing.JPanel jPanel11;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JLabel jlblStatus;
    private javax.swing.JPanel m_jContEntries;
    private javax.swing.JButton m_jEquals;
    private javax.swing.JLabel m_jItems;
    private javax.swing.JLabel m_jLblTotalEuros1;
    private javax.swing.JLabel m_jLblTotalEuros2;
    private javax.swing.JLabel m_jLblTotalEuros3;
    private javax.swing.JPanel m_jOptions;
    private javax.swing.JPanel m_jPanContainer;
    private javax.swing.JPanel m_jPanEntries;
    private javax.swing.JPanel m_jPanTicket;
    private javax.swing.JPanel m_jPanTotals;
    private javax.swing.JPanel m_jPanelBag;
    private javax.swing.JPanel m_jPanelCentral;
    private javax.swing.JTextField m_jReference;
    private javax.swing.JLabel m_jSubtotalEuros;
    private javax.swing.JLabel m_jTaxesEuros;
    private javax.swing.JLabel m_jTotalEuros;
    private javax.swing.JButton m_jbtndate;
    private javax.swing.JTextField m_jdate;
    private javax.swing.JTextField m_jsupplier;

    /** Creates new form StockReceive */
    public StockReceive(AppView m_App) {

        // The bean names must match what the AppView registers, as the casts would fail on any
        // other type.
        this.m_App = m_App;
        this.m_dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        this.m_dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
        this.dlsuppliers = (DataLogicSuppliers) m_App.getBean("com.peltalia.pos.suppliers.DataLogicSuppliers");

        // Built before initComponents and kept for the panel's lifetime; printTicket is its only
        // user.
        m_TTP = new TicketParser(m_App.getDeviceTicket(), m_dlSystem, false);

        // Inicializo componentes visuales...
        initComponents();

        // Only the query is stored here; the empty model created next is what saveData would see
        // if activate never ran.
        m_sentlocations = m_dlSales.getLocationsList();
        m_LocationsModel = new ComboBoxValModel();

        // Each element of the resource with a value attribute becomes one property; for example an
        // element inventorycosting with value wac makes saveData use weighted average costing.
        props = new Properties();
        String resourcebuttons = m_dlSystem.getResourceAsXML("Ticket.Buttons");
        if (resourcebuttons != null) {
            try {
                // The parser is created lazily and only once, then reused for every later panel
                // instance.
                if (m_sp == null) {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    // no external entities are resolved while reading the resource
                    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    m_sp = spf.newSAXParser();
                }
                // A parse failure stops reading at that point, so props keeps only the keys read
                // before it and saveData falls back to "last" costing if the key was not reached.
                m_sp.parse(new InputSource(new StringReader(resourcebuttons)), new ResourcePropertiesHandler());
            } catch (SAXException eSAX) {
            } catch (ParserConfigurationException ePC) {
            } catch (IOException eIO) {
            }
        }

        // Inicializo objeto lineas...
        m_invlines = new JInventoryLines();
        // Must follow initComponents, since jPanel5 is only created there; the line table fills
        // the centre of the central panel above the totals row.
        jPanel5.add(m_invlines, java.awt.BorderLayout.CENTER);

        // inicializo supplier...
        supplier = null;

        // A failure here only prints the message; taxeslogic then remains null until activate
        // builds it, so loading a receipt before activation would fail when a line is added.
        try {
            senttax = m_dlSales.getTaxList();
            senttaxcategories = m_dlSales.getTaxCategoriesList();
            taxcategoriesmodel = new ComboBoxValModel();
            List tlist = senttax.list();
            taxeslogic = new TaxesLogic(tlist);
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }


        // Pressing Enter in the reference field fires this action and loads the receipt, the same
        // as the search button next to it.
        AbstractAction goFnRunnable = new AbstractAction() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                loadInvoice();
            }
        };
        m_jReference.addActionListener(goFnRunnable);
    }

    /**
     * Chooses the lookup route from the reference text and resets the panel first, so a failed
     * lookup always leaves an empty panel with the Receive button disabled.
     */
    private void loadInvoice() {
        // A blank or whitespace-only reference does nothing, leaving the current receipt on
        // screen.
        if (m_jReference.getText().trim().length() > 0) {
            clearInvoice();
            // A reference such as ABC#42 goes to the local database, but only when a receipt host
            // is configured; without one the text falls to the remote route, where parsing it as
            // an integer fails.
            if (m_jReference.getText().contains("#") && !m_App.getReceiptHost().equals("")) {
                isDirect = true;
                readInvoice(m_jReference.getText());
            } else {
                // The remote route needs a non-empty sumup.url property; otherwise the user is
                // told the service is not configured.
                if (m_App.getProperties().getProperty("sumup.url") != null && !m_App.getProperties().getProperty("sumup.url").equals("")) {
                    isDirect = false;
                    try {
                        // The untrimmed text is parsed, so a value such as " 42" with a leading
                        // space, or any non-numeric reference, shows the not-exists message
                        // instead of calling the service.
                        getInvoice(m_App.getProperties().getProperty("sumup.url"), Integer.parseInt(m_jReference.getText()));
                    } catch (NumberFormatException e) {
                        new MessageInf(-33554432, AppLocal.getIntString("message.notexiststicket")).show(this);
                    }
                } else {
                    new MessageInf(-33554432, "Service not configured!").show(this);
                }
            }
        }
    }

    /**
     * Loads a receipt from the local database for a reference of the form text#number and shows it
     * only if it belongs to the configured receipt host.
     */
    private void readInvoice(String receipt) {
        String[] params = receipt.split("#");

        // Exactly one "#" is required; "A#B#C" gives three parts and "A#" gives one, and both are
        // ignored without any message.
        if (params.length == 2) {
            try {
                // The number after "#" is parsed as the integer argument and the text before it is
                // passed as the third argument; a non-numeric tail throws and is reported by the
                // catch below.
                TicketReceive r = m_dlSales.loadTicketReceive(0, Integer.parseInt(params[1]), params[0]);
                // The receipt is accepted only if it exists, has a customer, and that customer's
                // search key equals the receipt host setting.
                if (r == null || r.getCustomer() == null || !r.getCustomer().getSearchkey().equals(m_App.getReceiptHost())) {
                    new MessageInf(-33554432, AppLocal.getIntString("message.notexiststicket")).show(this);
                } else {
                    m_ticket = r;

                    // As in showInvoice, the date field is filled from the receipt.
                    m_jsupplier.setText(r.getProperty("Host"));
                    m_jdate.setText(Formats.TIMESTAMP.formatValue(r.getDate()));
                    m_invlines.clear();
                    for (int i = 0; i < r.getLinesCount(); i++) {
                        TicketLineInfo l = r.getLine(i);
                        // Each line's product is reloaded by its ID so the inventory line carries
                        // the local product record, with the receipt's quantity and sale price as
                        // quantity and price.
                        addLine(m_dlSales.getProductInfo(l.getProductID()), l.getMultiply(), l.getSalePrice());
                    }
                    // A receive status of 0 means not yet received and enables Receive; any other
                    // value keeps it disabled so the same receipt cannot be received twice from
                    // here.
                    if (m_ticket.getReceivedStatus() == 0) {
                        m_jEquals.setEnabled(true);
                    } else {
                        m_jEquals.setEnabled(false);
                    }
                }
            } catch (Exception e) {
                // Failures here are shown to the user; the panel stays as clearInvoice left it.
                System.err.println(e.getMessage());
                new MessageInf(-33554432, e.getMessage()).show(this);
            }
        }
    }

    /**
     * Renders m_ticket after getInvoice has built it; with no ticket the not-exists message is
     * shown.
     */
    private void showInvoice() {
        if (m_ticket != null) {
            try {
                m_jsupplier.setText(m_ticket.getProperty("Host"));
                m_jdate.setText(Formats.TIMESTAMP.formatValue(m_ticket.getDate()));
                m_invlines.clear();
                for (int i = 0; i < m_ticket.getLinesCount(); i++) {
                    TicketLineInfo l = m_ticket.getLine(i);
                    // addLine recalculates the totals after every line, so the totals row is
                    // current once the loop ends.
                    addLine(m_dlSales.getProductInfo(l.getProductID()), l.getMultiply(), l.getSalePrice());
                }
                // getInvoice sets status 1 for a reference already recorded as received, which
                // lands here and keeps Receive disabled.
                if (m_ticket.getReceivedStatus() == 0) {
                    m_jEquals.setEnabled(true);
                } else {
                    m_jEquals.setEnabled(false);
                }
            } catch (Exception e) {
                new MessageInf(-33554432, e.getMessage()).show(this);
            }
        } else {
            new MessageInf(-33554432, AppLocal.getIntString("message.notexiststicket")).show(this);
        }
    }

    /**
     * Resets the fields and the line table, then recomputes totals so the lines-count label reads
     * zero; m_ticket is cleared last so nothing shown refers to a stale receipt.
     */
    private void clearInvoice() {
        m_jsupplier.setText("");
        m_jdate.setText("");
        m_invlines.clear();
        m_jEquals.setEnabled(false);
        printPartialTotals();
        m_ticket = null;
    }

    /**
     * Fetches a receipt from the remote service, creating any category or product that is not
     * known locally, and builds a TicketReceive from it before showing it.
     */
    private void getInvoice(String sumupurl, int ticket) {
        try {
            String serviceUrl = sumupurl + "/sales/getreceipt";
            // For ticket 15 the path appended to the configured base is /sales/getreceipt/15/
            // followed by the terminal's inventory location.
            String getUrl = "/" + ticket + "/" + m_App.getInventoryLocation();
            URL url = new URL(serviceUrl + getUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);

            StringBuilder builder = new StringBuilder("");
            // The whole body is read and joined without line breaks before JSON parsing; a
            // response status of 400 or above makes getInputStream throw an IOException, which the
            // final catch shows to the user.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    builder.append(inputLine);
                }
            } finally {
                con.disconnect();
            }
            JSONObject jo = new JSONObject(builder.toString());
            // The status must be the string "1"; a numeric value in the JSON would not equal it
            // and would fall into the message branches.
            if (jo.get("status").equals("1")) {
                TicketReceive t = null;
                JSONObject receiptdata = (JSONObject) jo.get("receipt");

                // The receipt's ID and parsed DATENEW become the ticket's ID and date, and HOST is
                // stored as the "Host" property that later fills the supplier field.
                t = new TicketReceive(receiptdata.getString("ID"), simpleDate.parse(receiptdata.getString("DATENEW")));
                t.setProperty("Host", receiptdata.getString("HOST"));

                JSONArray receiptlines = jo.getJSONArray("receiptlines");
                for (int j = 0; j < receiptlines.length(); j++) {
                    JSONObject receiptline = receiptlines.getJSONObject(j);

                    // A product is matched by barcode first, then by name, and only when both fail
                    // is a new product created from the line's data.
                    ProductInfoExt product = m_dlSales.getProductInfoByCode(receiptline.getString("CODE"));
                    if (product == null) {
                        product = m_dlSales.getProductInfoByName(receiptline.getString("PRODUCTNAME"));
                        if (product == null) {
                            CategoryInfo mycategory = m_dlSales.getCategoryByName(receiptline.getString("CATEGORYNAME"));
                            // A missing category is created with a random UUID so the new product
                            // can point at it.
                            if (mycategory == null) {
                                // insert new category   
                                mycategory = new CategoryInfo(UUID.randomUUID().toString(), receiptline.getString("CATEGORYNAME"), null);
                                String res = m_dlSales.insertCategory(mycategory);
                                // Any result other than "1" is shown to the user but processing
                                // continues, and the product is still created with this category's
                                // ID.
                                if (!res.equals("1")) {
                                    new MessageInf(-33554432, "New Category: " + mycategory.getName() + "(" + res + ")").show(this);
                                }
                            }

                            // insert new product
                            product = new ProductInfoExt();
                            product.setID(receiptline.getString("ID"));
                            product.setReference(receiptline.getString("REFERENCE"));
                            product.setCode(receiptline.getString("CODE"));
                            product.setName(receiptline.getString("PRODUCTNAME"));
                            // Boolean.valueOf gives true only for "true" in any letter case; every
                            // other value, including "1" or "yes", gives false.
                            product.setCom(Boolean.valueOf(receiptline.getString("ISCOM")));
                            product.setScale(Boolean.valueOf(receiptline.getString("ISSCALE")));
                            // PRICEBUY and PRICESELL must be numeric strings, as a parse failure
                            // aborts the whole receipt through the generic catch.
                            product.setPriceBuy(Double.parseDouble(receiptline.getString("PRICEBUY")));
                            product.setPriceSell(Double.parseDouble(receiptline.getString("PRICESELL")));
                            product.setCategoryID(mycategory.getID());
                            product.setTaxCategoryID(receiptline.getString("TAXCAT"));
                            String res = m_dlSales.insertProduct(product);
                            if (!res.equals("1")) {
                                new MessageInf(-33554432, "New Product: " + product.getName() + "(" + res + ")").show(this);
                            }
                        }
                    }

                    // The tax comes from the product's tax category, whether the product was found
                    // locally or just created.
                    TaxInfo tax = taxeslogic.getTaxInfo(product.getTaxCategoryID());
                    // Each line gets its own copy of the product's Properties, so later changes to
                    // the line's properties do not touch the product's object.
                    t.addLine(new TicketLineInfo(product, receiptline.getDouble("UNITS"), receiptline.getDouble("PRICE"), tax, (Properties) product.getProperties().clone()));
                }

                // m_ticket must be set before showInvoice, which reads it rather than taking a
                // parameter.
                m_ticket = t;
                // A reference already recorded as received is marked with status 1, which makes
                // showInvoice keep the Receive button disabled.
                if (m_dlSales.isReceiptReceived(m_jReference.getText())) {
                    m_ticket.setReceivedStatus(1);
                }
                showInvoice();
            } else if (jo.get("status").equals("0")) {
                new MessageInf(-33554432, jo.get("message").toString()).show(this);
            } else {
                new MessageInf(-33554432, jo.get("message").toString()).show(this);
            }
        } catch (UnknownHostException ex) {
            new MessageInf(-33554432, ex.getMessage()).show(this);
        } catch (JSONException ex) {
            new MessageInf(-33554432, ex.getMessage()).show(this);
        } catch (Exception ex) {
            new MessageInf(-33554432, ex.getMessage()).show(this);
        }
    }

    public String getTitle() {
        return AppLocal.getIntString("Menu.StockMovement");
    }

    public javax.swing.JComponent getComponent() {
        return this;
    }

    /**
     * Runs each time the panel is shown, reloading locations and taxes so saves use current data,
     * then resets the view to an empty receipt.
     */
    public void activate() {

        List tlist = m_sentlocations.list();
        m_LocationsModel = new ComboBoxValModel(tlist);

        List taxlist = senttax.list();
        taxcollection = new ListKeyed(taxlist);

        tlist = senttaxcategories.list();
        taxcategoriescollection = new ListKeyed(tlist);

        // taxeslogic is rebuilt from the same tax list just read, replacing the one from the
        // constructor.
        taxeslogic = new TaxesLogic(taxlist);

        // inicializo la vista...
        supplier = null;
        stateToInsert();

    }    

    /**
     * Returns the panel to its empty state; the Receive handler uses the null m_ticket left by
     * this method to know that a save completed.
     */
    public void stateToInsert() {
        this.m_jdate.setText("");
        this.m_invlines.clear();
        this.m_ticket = null;
        
        // Setting null text clears the reference field, so a new reference must be typed before
        // another load.
        m_jReference.setText(null);
        m_jsupplier.setText(null);     

        printPartialTotals();
        
    }

    /**
     * Always returns true, so the host may switch away at any time.
     */
    public boolean deactivate() {
        return true;
    }

    /**
     * Turns one receipt line into an inventory line with the tax for the product's tax category
     * and refreshes the totals row.
     */
    private void addLine(ProductInfoExt product, double dPor, double dPrice) {
        TaxInfo tax = taxeslogic.getTaxInfo(product.getTaxCategoryID(), null);
        m_invlines.addLine(new InventoryLine(product, dPor, dPrice, tax));
        printPartialTotals();
    }

    /**
     * Builds the purchase record from the loaded receipt and the panel fields, writes it, then
     * resets the view; any BasicException leaves the receipt on screen.
     */
    private void saveData() {
        try {
            // The date is read back from the read-only date field, which only readInvoice and
            // showInvoice fill from the receipt's own date.
            Date date = (Date) Formats.TIMESTAMP.parseValue(m_jdate.getText());

            // setting defaults...
            MovementReason reason = MovementReason.IN_PURCHASE;  // Purchase
            // Selects the terminal's inventory location; this relies on activate having loaded the
            // locations, since the model built in the constructor is empty.
            m_LocationsModel.setSelectedKey(m_App.getInventoryLocation());

            // The supplier is looked up by the text of the supplier field, which holds the
            // receipt's Host value.
            supplier = m_dlSales.loadSupplierExt(m_jsupplier.getText());
            // The message does not stop the save; with a null supplier the stock movements are
            // still written but no purchase invoice rows are.
            if (supplier == null) {
                new MessageInf(-67108864, "Supplier not found. Cannot create purchase invoice.").show(this);
            }

            saveData(new InventoryRecord(
                    date,
                    reason,
                    (LocationInfo) m_LocationsModel.getSelectedItem(),
                    m_invlines.getLines(),
                    supplier, m_jReference.getText()));

            // Only receipts loaded from the local database have their receive status updated here.
            if (m_ticket != null && isDirect) {
                m_dlSales.updateReceiveStatus(m_ticket.getId());
            }            
            // Reached only when nothing above threw, which is what lets the Receive handler treat
            // a null m_ticket as success.
            stateToInsert();

        } catch (BasicException e) {
            new MessageInf(-67108864, AppLocal.getIntString("message.cannotsaveinventorydata"), e).show(this);
        }
    }

    /**
     * Writes a stock diary movement for each line, updates buy costs for purchases, writes the
     * purchase invoice with its lines and tax totals when a supplier is set, prints the inventory
     * ticket and clears the supplier.
     */
    private void saveData(final InventoryRecord dinv) throws BasicException {

        Date dNow = new Date();

        SentenceExec inventoryinsert = m_dlSales.getStockDiaryInsert();
        // The costing rule comes from the Ticket.Buttons resource and defaults to "last" when no
        // inventorycosting value was read.
        String costing = props.getProperty("inventorycosting", "last");
        SentenceExec updatecostbuy = null;
        // The locally loaded route updates the cost per location and product, while the remote
        // route updates the product's buy price alone; the parameters written later follow this
        // choice.
        if (isDirect) {
            updatecostbuy = m_dlSales.updateProductCost();
        } else {
            updatecostbuy = m_dlSales.updatePriceBuy();
        }

        // The loop runs to the row count of m_invlines but reads the lines from dinv, so both must
        // hold the same number of lines.
        for (int i = 0; i < m_invlines.getCount(); i++) {

            final InventoryLine invLine = dinv.getLines().get(i);
            // A product with no materials list moves itself; a product with materials moves each
            // material instead.
            List list = m_dlSales.getMaterialsProd(invLine.getProductID(), null);
            if (list.isEmpty()) {
                // The movement is stamped with the current time rather than the record's date, and
                // the quantity passes through the reason's samesignum before being written.
                inventoryinsert.exec(
                        UUID.randomUUID().toString(),
                        dNow,
                        dinv.getReason().getKey(),
                        dinv.getLocation().getID(),
                        invLine.getProductID(),
                        invLine.getProductAttSetInstId(),
                        dinv.getReason().samesignum(invLine.getMultiply()),
                        invLine.getPrice(),
                        dinv.getSupplier());

                // Actualizo el costo del producto en la BD si no es receta...
                //---------------------------------------------------------------------------------------
                if (dinv.getReason() == MovementReason.IN_PURCHASE) {

                    final Double cprice;
                    Double stock = m_dlSales.findProductStock(dinv.getLocation().getID(), invLine.getProductID(), null);
                    Double cost = 0.0;
                    // The current cost is looked up for this location on the local route, and with
                    // a null location on the remote route.
                    if (isDirect) {
                        cost = m_dlSales.getCost(dinv.getLocation().getID(), invLine.getProductID());
                    } else {
                        cost = m_dlSales.getCost(null, invLine.getProductID());
                    }
                    switch (costing) {
                        case "last":
                            invLine.setCurrentPriceBuy(invLine.getPrice());
                            break;
                        // For example a current cost of 7 and a line price of 5 gives 7, the
                        // higher of the two.
                        case "maximum":
                            if (cost >= invLine.getPrice()) {
                                cprice = cost;
                            } else {
                                cprice = invLine.getPrice();
                            }
                            invLine.setCurrentPriceBuy(cprice);
                            break;
                        // With the same numbers, cost 7 and price 5, the lower value 5 is kept.
                        case "minimum":
                            if (cost <= invLine.getPrice()) {
                                cprice = cost;
                            } else {
                                cprice = invLine.getPrice();
                            }
                            invLine.setCurrentPriceBuy(cprice);
                            break;
                        // With cost 7 and price 5 the new cost is (7 + 5) / 2 = 6, ignoring
                        // quantities.
                        case "average":
                            cprice = (cost + invLine.getPrice()) / 2.0;
                            invLine.setCurrentPriceBuy(cprice);
                            break;
                        case "wac":
                            // Example: current buy price 8, stock 10, received 4, line price 5 gives
                            // (8 * 6 + 5 * 4) / 10 = 6.8. With stock at or below zero the line price
                            // is used.
                            if (stock > 0.0) {
                                cprice = (invLine.getCurrentPriceBuy() * (stock - invLine.getMultiply()) + invLine.getPrice() * invLine.getMultiply()) / stock;
                                invLine.setCurrentPriceBuy(cprice);
                            } else {
                                invLine.setCurrentPriceBuy(invLine.getPrice());
                            }
                            break;
                        // Any other value, including "disabled", sets the line's cost to the
                        // stored cost unchanged.
                        default:
                            invLine.setCurrentPriceBuy(cost);
                            break;
                    }

                    // With "disabled" the computed cost is kept on the line but nothing is written
                    // to the database.
                    if (!costing.equals("disabled")) {
                        if (isDirect) {
                            // The parameter order is cost, location, product, matching the
                            // per-location statement chosen above.
                            updatecostbuy.exec(new DataParams() {
                                public void writeValues() {
                                    setDouble(1, invLine.getCurrentPriceBuy());
                                    setString(2, dinv.getLocation().getID());
                                    setString(3, invLine.getProductID());
                                }
                            });

                        } else {
                            // The parameter order is cost, then product, matching the buy price
                            // statement chosen above.
                            updatecostbuy.exec(new DataParams() {
                                public void writeValues() {
                                    setDouble(1, invLine.getCurrentPriceBuy());
                                    setString(2, invLine.getProductID());
                                }
                            });
                        }
                    }
                }
            } else {
                // Each material moves the line quantity times its amount at the line price divided
                // by that amount; for example 3 units of a product needing 2 of a material at
                // price 10 moves 6 units at 5 each, stamped with the record's date and no
                // attribute set.
                for (MaterialProdInfo mat : (List<MaterialProdInfo>) list) {
                    inventoryinsert.exec(
                            UUID.randomUUID().toString(),
                            dinv.getDate(),
                            dinv.getReason().getKey(),
                            dinv.getLocation().getID(),
                            mat.getID(), null,
                            dinv.getReason().samesignum(invLine.getMultiply() * mat.getAmount()),
                            invLine.getPrice() / mat.getAmount(),
                            dinv.getSupplier());
                }
            }
        }

        // No supplier means no purchase invoice; the stock movements above are already written
        // either way.
        if (dinv.getSupplier() != null) {

            /*
             * save data into de purchase invoice...
             */
            if (dinv.getReason() == MovementReason.IN_PURCHASE || dinv.getReason() == MovementReason.OUT_REFUND) {
                SentenceExec purchaseheader = m_dlSales.getPurchaseInvoiceInsert();

                // One ID ties the header, its lines and its tax rows together.
                final String invoiceId = UUID.randomUUID().toString();
                // The header stores the receipt reference, the supplier, the record date, the
                // current user, the time of writing and a signed integer whose sign follows the
                // reason.
                purchaseheader.exec(new DataParams() {
                    public void writeValues() {
                        setString(1, invoiceId);
                        setString(2, dinv.getReference());
                        setString(3, dinv.getSupplier().getId());
                        setTimestamp(4, dinv.getDate());
                        setString(5, m_App.getAppUserView().getUser().getId());
                        setTimestamp(6, new Date());
                        if (dinv.getReason() == MovementReason.OUT_REFUND) {
                            setInt(7, -2);
                        } else {
                            setInt(7, 2);
                        }

                    }
                });

                SentenceExec purchaselines = m_dlSales.getPurchaseInvoiceLineInsert();
                for (int i = 0; i < m_invlines.getCount(); i++) {
                    final InventoryLine iline = dinv.getLines().get(i);

                    // Each invoice line gets a random ID and the product, quantity, price and tax
                    // of one inventory line, with the quantity negated for refunds.
                    purchaselines.exec(new DataParams() {
                        public void writeValues() {
                            setString(1, UUID.randomUUID().toString());
                            setString(2, invoiceId);
                            setString(3, iline.getProductID());
                            if (dinv.getReason() == MovementReason.OUT_REFUND) {
                                setDouble(4, iline.getMultiply() * -1);
                            } else {
                                setDouble(4, iline.getMultiply() * 1);
                            }
                            setDouble(5, iline.getPrice());
                            setString(6, iline.getTaxInfo().getId());
                        }
                    });
                }

                // Per-line amounts are summed into one TicketTaxInfo per tax ID before any tax row
                // is written.
                SentenceExec purchasetaxes = m_dlSales.getPurchaseInvoiceTaxInsert();
                List<TicketTaxInfo> aTaxes = new ArrayList();
                for (int i = 0; i < m_invlines.getCount(); i++) {
                    final InventoryLine iline = dinv.getLines().get(i);
                    // A fresh TicketTaxInfo is made for every line but kept only when its tax ID
                    // is not yet in the list; for example lines A at 10 times 2, A at 5 times 1
                    // and B at 4 times 1 give A 25 and B 4.
                    final TicketTaxInfo tax = new TicketTaxInfo(iline.getTaxInfo());
                    boolean createNew = true;
                    if (aTaxes.size() > 0) {
                        // Entries are unique by tax ID, so at most one entry matches and the
                        // amount is added once.
                        for (int a = 0; a < aTaxes.size(); a++) {
                            if (aTaxes.get(a).getTaxInfo().getId().equals(iline.getTaxInfo().getId())) {
                                aTaxes.get(a).add(iline.getPrice() * iline.getMultiply());
                                createNew = false;
                            }
                        }

                        if (createNew) {
                            aTaxes.add(tax);
                            tax.add(iline.getPrice() * iline.getMultiply());
                        }

                    } else {
                        aTaxes.add(tax);
                        tax.add(iline.getPrice() * iline.getMultiply());
                    }
                }
                // One tax row is written per distinct tax ID, with subtotal and tax taken from the
                // summed TicketTaxInfo and both negated for refunds.
                for (int a = 0; a < aTaxes.size(); a++) {
                    final TicketTaxInfo tax = aTaxes.get(a);
                    purchasetaxes.exec(new DataParams() {
                        public void writeValues() {
                            setString(1, UUID.randomUUID().toString());
                            setString(2, invoiceId);
                            setString(3, tax.getTaxInfo().getId());
                            if (dinv.getReason() == MovementReason.OUT_REFUND) {
                                setDouble(4, tax.getSubTotal() * -1.0);
                                setDouble(5, tax.getTax() * -1.0);
                            } else {
                                setDouble(4, tax.getSubTotal());
                                setDouble(5, tax.getTax());
                            }
                        }
                    });
                }
            }
        }

        // Printing comes after every database write; a print failure only shows a message and does
        // not throw, so the save still counts as done.
        printTicket(dinv);

        //inicializo la vista con valores por defecto!
        supplier = null;
        this.m_jsupplier.setText(null);

    }

    /**
     * Renders the Printer.Inventory template with the record bound as inventoryrecord and sends
     * the result to the ticket printer.
     */
    private void printTicket(InventoryRecord dinv) {

        String sresource = m_dlSystem.getResourceAsXML("Printer.Inventory");
        // Without the template resource nothing is printed and the user is told the ticket cannot
        // be printed.
        if (sresource == null) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket")).show(this);
        } else {

            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("inventoryrecord", dinv);
                // The evaluated template text is what the ticket parser prints, so template errors
                // surface here as ScriptException.
                m_TTP.printTicket(script.eval(sresource).toString());
            } catch (ScriptException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            } catch (TicketPrinterException e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            }
        }
    }

    /**
     * SAX handler that copies attribute values from the Ticket.Buttons resource into props; only
     * startElement does any work.
     */
    private class ResourcePropertiesHandler extends DefaultHandler {

        public void startDocument() {
        }

        public void endDocument() {
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Elements named button or event are skipped even when they carry a value, so only
            // setting-style elements reach props; a repeated element name overwrites the earlier
            // value.
            if (!"button".equals(qName) && !"event".equals(qName)) {
                if (attributes.getValue("value") != null) {
                    props.setProperty(qName, attributes.getValue("value"));
                }
            }
        }

        public void endElement(String uri, String localName, String qName) {
        }

        public void characters(char[] ch, int start, int length) {
        }
    }

    /**
     * Builds the component tree: the root card layout holds jPanel10, whose "ticket" card is a
     * container with the ticket panel in the centre and an entries column at its end. The ticket
     * panel has the reference, date and supplier fields with the Receive button on top, and the
     * central area with the line table and the totals row below.
     */
    private void initComponents() {

        jPanel10 = new javax.swing.JPanel();
        m_jPanContainer = new javax.swing.JPanel();
        m_jPanTicket = new javax.swing.JPanel();
        m_jPanelCentral = new javax.swing.JPanel();
        jPanel5 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        m_jPanTotals = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        m_jLblTotalEuros2 = new javax.swing.JLabel();
        m_jTaxesEuros = new javax.swing.JLabel();
        m_jLblTotalEuros3 = new javax.swing.JLabel();
        m_jSubtotalEuros = new javax.swing.JLabel();
        m_jTotalEuros = new javax.swing.JLabel();
        m_jLblTotalEuros1 = new javax.swing.JLabel();
        jLblPanel = new javax.swing.JPanel();
        jlblStatus = new javax.swing.JLabel();
        m_jItems = new javax.swing.JLabel();
        m_jOptions = new javax.swing.JPanel();
        m_jPanelBag = new javax.swing.JPanel();
        jPanel11 = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        m_jsupplier = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        m_jdate = new javax.swing.JTextField();
        jLabel11 = new javax.swing.JLabel();
        m_jReference = new javax.swing.JTextField();
        m_jEquals = new javax.swing.JButton();
        m_jbtndate = new javax.swing.JButton();
        m_jContEntries = new javax.swing.JPanel();
        m_jPanEntries = new javax.swing.JPanel();

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new java.awt.CardLayout());

        jPanel10.setBackground(LAFColors.COLOR_PANEL);
        jPanel10.setLayout(new java.awt.CardLayout());

        m_jPanContainer.setBackground(LAFColors.COLOR_PANEL);
        m_jPanContainer.setLayout(new java.awt.BorderLayout());

        m_jPanTicket.setBackground(LAFColors.COLOR_PANEL);
        m_jPanTicket.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        m_jPanTicket.setLayout(new java.awt.BorderLayout());

        m_jPanelCentral.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelCentral.setLayout(new java.awt.BorderLayout());

        jPanel5.setBackground(LAFColors.COLOR_PANEL);
        jPanel5.setLayout(new java.awt.BorderLayout());
        // jPanel5 is left empty here; the constructor adds the inventory line table to its centre.
        m_jPanelCentral.add(jPanel5, java.awt.BorderLayout.CENTER);

        jPanel4.setBackground(LAFColors.COLOR_PANEL);
        jPanel4.setLayout(new java.awt.BorderLayout());

        m_jPanTotals.setBackground(LAFColors.COLOR_PANEL);
        m_jPanTotals.setLayout(new javax.swing.BoxLayout(m_jPanTotals, javax.swing.BoxLayout.LINE_AXIS));

        jPanel3.setBackground(LAFColors.COLOR_PANEL);

        m_jLblTotalEuros2.setForeground(LAFColors.COLOR_LABEL);
        m_jLblTotalEuros2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jLblTotalEuros2.setText(AppLocal.getIntString("label.taxcash")); // NOI18N
        m_jLblTotalEuros2.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        m_jLblTotalEuros2.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        // The three value labels share size and colouring and are filled only by
        // printPartialTotals.
        m_jTaxesEuros.setBackground(new java.awt.Color(100, 150, 255));
        m_jTaxesEuros.setForeground(new java.awt.Color(255, 255, 255));
        m_jTaxesEuros.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jTaxesEuros.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        m_jTaxesEuros.setOpaque(true);
        m_jTaxesEuros.setPreferredSize(new java.awt.Dimension(150, 25));
        m_jTaxesEuros.setRequestFocusEnabled(false);

        m_jLblTotalEuros3.setForeground(LAFColors.COLOR_LABEL);
        m_jLblTotalEuros3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jLblTotalEuros3.setText(AppLocal.getIntString("label.subtotalcash")); // NOI18N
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

        m_jLblTotalEuros1.setForeground(LAFColors.COLOR_LABEL);
        m_jLblTotalEuros1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        m_jLblTotalEuros1.setText(AppLocal.getIntString("label.totalcash")); // NOI18N
        m_jLblTotalEuros1.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        m_jLblTotalEuros1.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);

        // Taxes sit on the left, and subtotal and total are stacked at the right edge, with the
        // stretchable gap between them taking any extra width.
        org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(m_jLblTotalEuros2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 85, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(m_jTaxesEuros, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false)
                    .add(jPanel3Layout.createSequentialGroup()
                        .add(m_jLblTotalEuros3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 68, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(5, 5, 5)
                        .add(m_jSubtotalEuros, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                    .add(jPanel3Layout.createSequentialGroup()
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
                    .add(m_jLblTotalEuros1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The totals block is placed at the line end of jPanel4, which sits at the bottom of the
        // central area.
        m_jPanTotals.add(jPanel3);

        jPanel4.add(m_jPanTotals, java.awt.BorderLayout.LINE_END);

        jLblPanel.setBackground(LAFColors.COLOR_PANEL);
        jLblPanel.setLayout(new java.awt.BorderLayout());

        jlblStatus.setForeground(LAFColors.COLOR_LABEL);
        jlblStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // A single space keeps the label's height when empty, so the layout does not jump when
        // text appears.
        jlblStatus.setText(" "); // NOI18N
        jlblStatus.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLblPanel.add(jlblStatus, java.awt.BorderLayout.CENTER);

        m_jItems.setForeground(LAFColors.COLOR_LABEL);
        m_jItems.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        m_jItems.setText(" "); // NOI18N
        m_jItems.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        // Shows the line count written by printPartialTotals above the status label.
        jLblPanel.add(m_jItems, java.awt.BorderLayout.PAGE_START);

        jPanel4.add(jLblPanel, java.awt.BorderLayout.CENTER);

        m_jPanelCentral.add(jPanel4, java.awt.BorderLayout.SOUTH);

        m_jPanTicket.add(m_jPanelCentral, java.awt.BorderLayout.CENTER);

        m_jOptions.setBackground(LAFColors.COLOR_PANEL);
        m_jOptions.setLayout(new java.awt.BorderLayout());

        m_jPanelBag.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelBag.setLayout(new java.awt.BorderLayout());

        jPanel11.setBackground(LAFColors.COLOR_PANEL);

        jLabel10.setForeground(LAFColors.COLOR_LABEL);
        jLabel10.setText(AppLocal.getIntString("label.supplier")); // NOI18N

        m_jsupplier.setHorizontalAlignment(javax.swing.JTextField.LEFT);
        // Disabled so it can only be filled from a loaded receipt; saveData looks the supplier up
        // by this text.
        m_jsupplier.setEnabled(false);

        jLabel1.setForeground(LAFColors.COLOR_LABEL);
        jLabel1.setText(AppLocal.getIntString("label.stockdate")); // NOI18N

        // Read-only, since saveData parses this text back into the record date.
        m_jdate.setEditable(false);

        jLabel11.setForeground(LAFColors.COLOR_LABEL);
        jLabel11.setText(AppLocal.getIntString("label.reference")); // NOI18N

        m_jEquals.setBackground(new java.awt.Color(0, 197, 91));
        m_jEquals.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jEquals.setText("Receive"); // NOI18N
        // Starts disabled; only readInvoice and showInvoice enable it, and only for a receipt not
        // yet received.
        m_jEquals.setEnabled(false);
        m_jEquals.setFocusPainted(false);
        m_jEquals.setFocusable(false);
        m_jEquals.setMargin(new java.awt.Insets(8, 16, 8, 16));
        m_jEquals.setMaximumSize(new java.awt.Dimension(56, 44));
        m_jEquals.setMinimumSize(new java.awt.Dimension(56, 44));
        m_jEquals.setPreferredSize(new java.awt.Dimension(56, 44));
        m_jEquals.setRequestFocusEnabled(false);
        m_jEquals.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jEqualsActionPerformed(evt);
            }
        });

        m_jbtndate.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtndate.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        // The search button beside the reference field runs loadInvoice, the same as pressing
        // Enter in that field.
        m_jbtndate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/search.png"))); // NOI18N
        m_jbtndate.setMaximumSize(new java.awt.Dimension(49, 30));
        m_jbtndate.setMinimumSize(new java.awt.Dimension(49, 30));
        m_jbtndate.setPreferredSize(new java.awt.Dimension(49, 30));
        m_jbtndate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtndateActionPerformed(evt);
            }
        });

        // Labels sit in one column and the fields, the search button and the Receive button in a
        // second, with a wide trailing gap keeping the form at the left.
        org.jdesktop.layout.GroupLayout jPanel11Layout = new org.jdesktop.layout.GroupLayout(jPanel11);
        jPanel11.setLayout(jPanel11Layout);
        jPanel11Layout.setHorizontalGroup(
            jPanel11Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel11Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel11Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(jLabel10, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                    .add(jLabel11, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                    .add(jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .add(19, 19, 19)
                .add(jPanel11Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(m_jEquals, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 149, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(m_jsupplier, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 200, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jPanel11Layout.createSequentialGroup()
                        .add(jPanel11Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                            .add(m_jReference, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 200, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                            .add(m_jdate, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 200, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(m_jbtndate, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 40, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(594, Short.MAX_VALUE))
        );
        // Rows run reference with the search button, then date, then supplier, with the Receive
        // button aligned below in the fields column.
        jPanel11Layout.setVerticalGroup(
            jPanel11Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel11Layout.createSequentialGroup()
                .addContainerGap(13, Short.MAX_VALUE)
                .add(jPanel11Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel11Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(m_jReference, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                        .add(jLabel11))
                    .add(m_jbtndate, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jPanel11Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(m_jdate, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jLabel1))
                .add(5, 5, 5)
                .add(jPanel11Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jPanel11Layout.createSequentialGroup()
                        .add(jPanel11Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                            .add(jLabel10)
                            .add(m_jsupplier, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 25, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
                        .add(0, 0, Short.MAX_VALUE))
                    .add(2, jPanel11Layout.createSequentialGroup()
                        .add(4, 36, Short.MAX_VALUE)
                        .add(m_jEquals, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 32, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        m_jPanelBag.add(jPanel11, java.awt.BorderLayout.CENTER);

        m_jOptions.add(m_jPanelBag, java.awt.BorderLayout.CENTER);

        m_jPanTicket.add(m_jOptions, java.awt.BorderLayout.NORTH);

        m_jPanContainer.add(m_jPanTicket, java.awt.BorderLayout.CENTER);

        m_jContEntries.setBackground(LAFColors.COLOR_PANEL);
        m_jContEntries.setLayout(new java.awt.BorderLayout());

        m_jPanEntries.setBackground(LAFColors.COLOR_PANEL);
        m_jPanEntries.setLayout(new javax.swing.BoxLayout(m_jPanEntries, javax.swing.BoxLayout.Y_AXIS));
        m_jContEntries.add(m_jPanEntries, java.awt.BorderLayout.PAGE_START);

        m_jPanContainer.add(m_jContEntries, java.awt.BorderLayout.LINE_END);

        // The root shows this single card, so the panel always displays the receipt view.
        jPanel10.add(m_jPanContainer, "ticket");

        add(jPanel10, "card2");
    }

    /**
     * Requires a loaded receipt with at least one line and a yes answer; the button is disabled
     * before saving so a second click cannot start another save.
     */
    private void m_jEqualsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_m_jEqualsActionPerformed
        if (m_ticket != null && m_invlines.getCount() > 0) {
            int res = JOptionPane.showConfirmDialog(null, "Would you like to update stock?",
                    "Warning", JOptionPane.YES_NO_OPTION);
            if (res == JOptionPane.YES_OPTION) {
                m_jEquals.setEnabled(false);
                saveData();
                // stateToInsert clears m_ticket only when the save completed.
                if (m_ticket == null) {
                    new MessageInf(-83886080, "Stock updated!").show(this);
                }
            }
        }
    }//GEN-LAST:event_m_jEqualsActionPerformed

    /**
     * Despite the handler's name, this button only reloads the receipt from the reference field.
     */
    private void m_jbtndateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_m_jbtndateActionPerformed
        loadInvoice();
    }//GEN-LAST:event_m_jbtndateActionPerformed

    /**
     * Returns false for any text Double.parseDouble rejects, including null; values such as "NaN"
     * or "1e3" count as numbers.
     */
    public static boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With no lines the value labels are cleared and the count reads 0; otherwise subtotal, tax
     * and total come from the line table's own formatted totals.
     */
    private void printPartialTotals() {

        if (m_invlines.getCount() == 0) {
            m_jSubtotalEuros.setText(null);
            m_jTaxesEuros.setText(null);
            m_jTotalEuros.setText(null);
            m_jItems.setText(AppLocal.getIntString("label.linescount") + ": 0");
        } else {
            m_jSubtotalEuros.setText(m_invlines.printSubTotal());
            m_jTaxesEuros.setText(m_invlines.printTax());
            m_jTotalEuros.setText(m_invlines.printTotal());
            m_jItems.setText(AppLocal.getIntString("label.linescount") + ": " + m_invlines.getCount());
        }
        // Repaints so the new totals show at once after lines are added or cleared.
        super.repaint();
    }

    /**
     * Keeps the supplier member and the supplier field in step; a null supplier clears both.
     */
    private void assignSupplier(SupplierInfoExt supplier) {

        if (supplier == null) {
            this.supplier = null;
            m_jsupplier.setText(null);
        } else {
            this.supplier = supplier;
            m_jsupplier.setText(supplier.getName());
        }
    }

}
