/*
 * Runs the sales data access, mostly through the exec, find and list helpers, which wrap a new
 * PreparedSentence on the session that init stores. Methods that return SentenceList, SentenceExec
 * or TableDefinition give the caller an unexecuted statement; the others run at once. saveTicket
 * is the main write path: in one Transaction it may first call deleteTicketRows, then numbers the
 * ticket and writes receipt, ticket, lines, stock, payments, customer balances and taxes. Reads go
 * the other way: loadTicketWhere reads the head row, and completeTicket restores discounts,
 * customer, lines and payments. Ticket discounts are stored in the receipt's attribute XML
 * (receiptAttributes) and restored from it (completeTicket).
 */
package com.peltalia.pos.forms;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.PreparedSentence;
import com.peltalia.data.loader.SentenceExec;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.data.loader.SequenceForSQLite;
import com.peltalia.data.loader.SerializerRead;
import com.peltalia.data.loader.SerializerReadBasic;
import com.peltalia.data.loader.SerializerReadClass;
import com.peltalia.data.loader.SerializerWriteBasic;
import com.peltalia.data.loader.SerializerWriteString;
import com.peltalia.data.loader.Session;
import com.peltalia.data.loader.TableDefinition;
import com.peltalia.data.loader.Transaction;
import com.peltalia.data.loader.ImageUtils;
import com.peltalia.format.Formats;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.inventory.DiscountInfo;
import com.peltalia.pos.inventory.LocationInfo;
import com.peltalia.pos.inventory.MaterialProdInfo;
import com.peltalia.pos.inventory.TaxCategoryInfo;
import com.peltalia.pos.payment.PaymentInfo;
import com.peltalia.pos.payment.PaymentInfoTicket;
import com.peltalia.pos.sales.ItemAvailability;
import com.peltalia.pos.sales.delivery.DriverInfo;
import com.peltalia.pos.sales.delivery.WaiterInfo;
import com.peltalia.pos.suppliers.SupplierInfoExt;
import com.peltalia.pos.ticket.CategoryInfo;
import com.peltalia.pos.ticket.ProductInfoBasic;
import com.peltalia.pos.ticket.ProductInfoExt;
import com.peltalia.pos.ticket.TariffInfo;
import com.peltalia.pos.ticket.TaxInfo;
import com.peltalia.pos.ticket.TicketDiscountInfo;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.pos.ticket.TicketReceive;
import com.peltalia.pos.ticket.TicketTaxInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Data access for sales: products, taxes, tariffs, customers, receipts, stock, purchases,
 * deliveries and app orders.
 */
public class DataLogicSales extends BeanFactoryDataSingle {

    /**
     * One-letter aliases for the column types that fill the Datas arrays passed to exec, find and
     * list.
     */
    private static final Datas S = Datas.STRING;
    private static final Datas D = Datas.DOUBLE;
    private static final Datas I = Datas.INT;
    private static final Datas T = Datas.TIMESTAMP;
    private static final Datas B = Datas.BYTES;

    /**
     * The order in which ProductInfoExt is read. getTariffByProdIds repeats it with TP.PRICESELL
     * in eighth place, so the tariff price replaces the sell price.
     */
    private static final String PRODUCT_COLUMNS = "P.ID, P.REFERENCE, P.CODE, P.NAME, P.ISCOM, P.ISSCALE, P.PRICEBUY, "
            + "P.PRICESELL, P.TAXCAT, P.CATEGORY, P.ATTRIBUTES, P.INCAT";
    /**
     * The same eight columns, in the same order, that completeTicket reads as X.ID through
     * X.RATEORDER into positions 6 to 13.
     */
    private static final String TAX_COLUMNS = "ID, NAME, CATEGORY, CUSTCATEGORY, PARENTID, RATE, RATECASCADE, RATEORDER";
    /**
     * Ends in a space so a WHERE clause can be appended. The outer join keeps a ticket whose
     * PERSON matches no PEOPLE row, with the P columns null.
     */
    private static final String TICKET_SELECT = "SELECT T.ID, T.TICKETTYPE, T.TICKETID, R.DATENEW, R.MONEY, R.ATTRIBUTES, "
            + "P.ID, P.NAME, T.CUSTOMER, T.SUPPLIER, P.ROLE FROM RECEIPTS R JOIN TICKETS T ON R.ID = T.ID "
            + "LEFT OUTER JOIN PEOPLE P ON T.PERSON = P.ID ";

    /** The account head of every saved receipt: the one the schema ships. */
    private static final String DEFAULT_ACCOUNTHEAD = "0";

    /** Stock movement reasons written to STOCKDIARY.REASON. */
    private static final int REASON_SALE = -1;
    /**
     * saveTicket chooses this for a line with negative units and REASON_SALE otherwise.
     */
    private static final int REASON_REFUND = 1;

    /**
     * Null until init; every helper and sentence uses it.
     */
    private Session s;

    public DataLogicSales() {
    }

    @Override
    public void init(Session s) {
        this.s = s;
    }

    /**
     * Builds a writer that binds parameters with these types, in order.
     */
    private static SerializerWriteBasic w(Datas... d) {
        return new SerializerWriteBasic(d);
    }

    /**
     * Each call builds a new statement. The types array must match params in count and order. The
     * returned row count lets addStock tell an update from a miss.
     */
    private int exec(String sql, Datas[] types, Object... params) {
        return new PreparedSentence(s, sql, w(types)).exec(params);
    }

    /**
     * Returns the row read by r for the first match; callers test null as no match.
     */
    private Object find(String sql, Datas[] types, SerializerRead r, Object... params) {
        return new PreparedSentence(s, sql, w(types), r).find(params);
    }

    /**
     * Every row is read by r, so the element type depends on the reader.
     */
    private List list(String sql, Datas[] types, SerializerRead r, Object... params) {
        return new PreparedSentence(s, sql, w(types), r).list(params);
    }

    /**
     * Turns a property set into UTF-8 XML bytes for the BYTES attribute columns. An IOException
     * gives null, so the column is written empty.
     */
    private static byte[] toXML(Properties p) {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            p.storeToXML(o, null, "UTF-8");
            return o.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reverse of toXML. Null or unreadable bytes give an empty set, so completeTicket can read
     * attributes without checking them.
     */
    private static Properties fromXML(byte[] b) {
        Properties p = new Properties();
        if (b != null) {
            try {
                p.loadFromXML(new ByteArrayInputStream(b));
            } catch (IOException e) {
                // an unreadable attribute set is read as empty
            }
        }
        return p;
    }

    // Sentences

    public final SentenceList getTaxList() {
        // No parameters, so there is no writer.
        return new PreparedSentence(s, "SELECT " + TAX_COLUMNS + " FROM TAXES ORDER BY NAME", null,
                new SerializerReadClass(TaxInfo.class));
    }

    public final SentenceList getTaxCategoriesList() {
        return new PreparedSentence(s, "SELECT ID, NAME FROM TAXCATEGORIES ORDER BY NAME", null,
                new SerializerReadClass(TaxCategoryInfo.class));
    }

    public final SentenceList getTaxCustCategoriesList() {
        // Rows come back as Object[] of two strings, ID and NAME.
        return new PreparedSentence(s, "SELECT ID, NAME FROM TAXCUSTCATEGORIES ORDER BY NAME", null,
                new SerializerReadBasic(new Datas[]{S, S}));
    }

    /** ID, REFERENCE, CODE, NAME of every catalogued product. */
    public final SentenceList getProductsList() {
        // Only products with INCAT true are listed; the true literal comes from the database in
        // use.
        return new PreparedSentence(s, "SELECT ID, REFERENCE, CODE, NAME FROM PRODUCTS WHERE INCAT = " + s.DB.TRUE()
                + " ORDER BY NAME", null, new SerializerReadClass(ProductInfoBasic.class));
    }

    public final SentenceList getCategoriesList() {
        return new PreparedSentence(s, "SELECT ID, NAME, IMAGE FROM CATEGORIES ORDER BY NAME", null,
                new SerializerReadClass(CategoryInfo.class));
    }

    public final SentenceList getLocationsList() {
        return new PreparedSentence(s, "SELECT ID, NAME, ADDRESS FROM LOCATIONS ORDER BY NAME", null,
                new SerializerReadClass(LocationInfo.class));
    }

    public final SentenceList getBanksList() {
        // the bank panel's combo shows and records the name
        return new PreparedSentence(s, "SELECT ID, NAME FROM BANKS ORDER BY NAME", null,
                dr -> dr.getString(2));
    }

    /** Active discounts valid now (no dates meaning always). */
    public final SentenceList getActiveDiscountList() throws BasicException {
        return new PreparedSentence(s, "SELECT ID, NAME, DISCOUNTTYPE, DISCOUNTVALUE, ACTIVE, VALIDFROM, VALIDTO, CUSTCATEGORY, "
                + "MINTOTAL, NOTES FROM DISCOUNTS WHERE ACTIVE = " + s.DB.TRUE()
                + " AND (VALIDFROM IS NULL OR VALIDFROM <= CURRENT_TIMESTAMP) AND (VALIDTO IS NULL OR VALIDTO >= CURRENT_TIMESTAMP)"
                + " ORDER BY NAME", null, new SerializerReadClass(DiscountInfo.class));
    }

    /** Params: id, date, reason, location, product, attribute instance, units, price, supplier. */
    public final SentenceExec getStockDiaryInsert() {
        // Each exec call opens one transaction that writes the diary row and moves STOCKCURRENT by
        // the same units. Here units are added as given, so p[6] = 5 raises stock by 5; saveTicket
        // negates instead. It returns 1 whatever the insert count.
        return new SentenceExecTransaction() {
            @Override
            protected int execInTransaction(Object[] p) {
                // p[8] may be a SupplierInfoExt, an id or null; supplierId reduces it to the id.
                DataLogicSales.this.exec("INSERT INTO STOCKDIARY (ID, DATENEW, REASON, LOCATION, PRODUCT, ATTRIBUTESETINSTANCE_ID, UNITS, PRICE, SUPPLIER) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", new Datas[]{S, T, I, S, S, S, D, D, S},
                        p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], supplierId(p[8]));
                // Location, product and attribute instance are p[3], p[4] and p[5].
                addStock((String) p[3], (String) p[4], (String) p[5], ((Number) p[6]).doubleValue());
                return 1;
            }
        };
    }

    /**
     * Any value that is not a SupplierInfoExt, including null or a plain id, passes through
     * unchanged.
     */
    private static Object supplierId(Object supplier) {
        return supplier instanceof SupplierInfoExt ? ((SupplierInfoExt) supplier).getId() : supplier;
    }

    /** Params: id, reference, supplier, delivery date, person, date, status. */
    public final SentenceExec getPurchaseInvoiceInsert() {
        // Returned unexecuted; the caller runs it with the parameters in the listed order.
        return new PreparedSentence(s, "INSERT INTO PURCHASEINVOICE (ID, REFERENCE, SUPPLIERID, DELIVERYDATE, PERSON, DATENEW, STATUS) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", null);
    }

    /** Params: id, invoice, product, units, price, tax. */
    public final SentenceExec getPurchaseInvoiceLineInsert() {
        return new PreparedSentence(s, "INSERT INTO PURCHASEINVOICELINES (ID, PIID, PRODUCT, UNITS, PRICE, TAXID) VALUES (?, ?, ?, ?, ?, ?)", null);
    }

    /** Params: id, invoice, tax, base, amount. */
    public final SentenceExec getPurchaseInvoiceTaxInsert() {
        return new PreparedSentence(s, "INSERT INTO PURCHASEINVOICETAXES (ID, PIID, TAXID, BASEAMOUNT, TAXAMOUNT) VALUES (?, ?, ?, ?, ?)", null);
    }

    /** Params: reference, code, name, sell price, category, tax category, id. */
    public final SentenceExec updateProduct() {
        return new PreparedSentence(s, "UPDATE PRODUCTS SET REFERENCE = ?, CODE = ?, NAME = ?, PRICESELL = ?, CATEGORY = ?, TAXCAT = ? "
                + "WHERE ID = ?", null);
    }

    /** Params: cost, location, product. */
    public final SentenceExec updateProductCost() {
        return new PreparedSentence(s, "UPDATE STOCKCURRENT SET COST = ? WHERE LOCATION = ? AND PRODUCT = ?", null);
    }

    /** Params: buy price, product. */
    public final SentenceExec updatePriceBuy() {
        return new PreparedSentence(s, "UPDATE PRODUCTS SET PRICEBUY = ? WHERE ID = ?", null);
    }

    public final TableDefinition getTableDrivers() {
        // The int array marks column 0, ID, as the key of the table definition.
        return new TableDefinition(s, "DRIVERS", new String[]{"ID", "DRIVERNAME", "CODE", "ACTIVE"},
                new Datas[]{S, S, S, Datas.BOOLEAN}, new Formats[]{Formats.STRING, Formats.STRING, Formats.STRING, Formats.STRING},
                new int[]{0});
    }

    public final TableDefinition getTableWaiters() {
        return new TableDefinition(s, "WAITERS", new String[]{"ID", "NAME", "CODE", "ACTIVE"},
                new Datas[]{S, S, S, Datas.BOOLEAN}, new Formats[]{Formats.STRING, Formats.STRING, Formats.STRING, Formats.STRING},
                new int[]{0});
    }

    // Products and catalogue

    private ProductInfoExt findProduct(String where, String value) {
        // The where text holds one ? that value fills. With no match, the result is null.
        return (ProductInfoExt) find("SELECT " + PRODUCT_COLUMNS + " FROM PRODUCTS P WHERE " + where, new Datas[]{S},
                new SerializerReadClass(ProductInfoExt.class), value);
    }

    public final ProductInfoExt getProductInfoByCode(String code) throws BasicException {
        return findProduct("P.CODE = ?", code);
    }

    public final ProductInfoExt getProductInfoByName(String name) throws BasicException {
        return findProduct("P.NAME = ?", name);
    }

    public final ProductInfoExt getProductInfo(String id) throws BasicException {
        return findProduct("P.ID = ?", id);
    }

    /** The catalogued products of a category, by name. */
    public final List<ProductInfoExt> getProductCatalog(String category) {
        return list("SELECT " + PRODUCT_COLUMNS + " FROM PRODUCTS P WHERE P.INCAT = " + s.DB.TRUE()
                + " AND P.CATEGORY = ? ORDER BY P.NAME", new Datas[]{S}, new SerializerReadClass(ProductInfoExt.class), category);
    }

    public final BufferedImage getProductImage(String id) {
        // A missing product or an empty IMAGE passes null bytes on to ImageUtils.readImage.
        byte[] img = (byte[]) find("SELECT IMAGE FROM PRODUCTS WHERE ID = ?", new Datas[]{S},
                dr -> dr.getBytes(1), id);
        return ImageUtils.readImage(img);
    }

    public final CategoryInfo getCategoryByName(String name) throws BasicException {
        return (CategoryInfo) find("SELECT ID, NAME, IMAGE FROM CATEGORIES WHERE NAME = ?", new Datas[]{S},
                new SerializerReadClass(CategoryInfo.class), name);
    }

    /** Returns "1" when the product row was inserted. */
    public final String insertProduct(ProductInfoExt p) throws BasicException {
        // INCAT is set to true in the statement itself, and the attributes are stored as XML. The
        // row count becomes text, so one inserted row returns "1".
        return Integer.toString(exec("INSERT INTO PRODUCTS (ID, REFERENCE, CODE, NAME, PRICEBUY, PRICESELL, CATEGORY, TAXCAT, ISCOM, "
                + "ISSCALE, INCAT, ATTRIBUTES) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + s.DB.TRUE() + ", ?)",
                new Datas[]{S, S, S, S, D, D, S, S, Datas.BOOLEAN, Datas.BOOLEAN, B},
                p.getID(), p.getReference(), p.getCode(), p.getName(), p.getPriceBuy(), p.getPriceSell(), p.getCategoryID(),
                p.getTaxCategoryID(), p.isCom(), p.isScale(), toXML(p.getProperties())));
    }

    /** Returns "1" when the category row was inserted. */
    public final String insertCategory(CategoryInfo c) throws BasicException {
        // Only ID and NAME are written; the image is left unset.
        return Integer.toString(exec("INSERT INTO CATEGORIES (ID, NAME) VALUES (?, ?)", new Datas[]{S, S}, c.getID(), c.getName()));
    }

    /** Sets the sell price of the product with the given code. */
    public final void savePrice(double price, String code) throws BasicException {
        // Updates every product with this code, however many there are.
        exec("UPDATE PRODUCTS SET PRICESELL = ? WHERE CODE = ?", new Datas[]{D, S}, price, code);
    }

    // Tariffs

    public final List getTariffAreaList() {
        // No parameters, so the types array is empty. Rows are ordered by TARIFFORDER and then
        // NAME.
        return list("SELECT ID, NAME FROM TARIFFAREAS ORDER BY TARIFFORDER, NAME", new Datas[0],
                new SerializerReadClass(TariffInfo.class));
    }

    /**
     * The products of the list (a quoted, comma separated id list) that have a price in the
     * tariff, with that price as their sell price.
     */
    public final List getTariffByProdIds(String tariffid, String quotedIds) throws BasicException {
        List<String> ids = new ArrayList<>();
        // Keeps only entries quoted in single quotes and strips the quotes. "'a', 'b',x" gives [a,
        // b]; x is dropped.
        for (String id : quotedIds.split(",")) {
            String t = id.trim();
            if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
                ids.add(t.substring(1, t.length() - 1));
            }
        }
        // With no usable id, no query runs and an empty list is returned.
        if (ids.isEmpty()) {
            return new ArrayList();
        }
        // One type for the tariff id plus one per product id. With [a, b], the query ends in "IN
        // (?, ?)" and the parameters are [tariffid, a, b].
        Datas[] types = new Datas[ids.size() + 1];
        java.util.Arrays.fill(types, S);
        List<Object> params = new ArrayList<>();
        params.add(tariffid);
        params.addAll(ids);
        return list("SELECT P.ID, P.REFERENCE, P.CODE, P.NAME, P.ISCOM, P.ISSCALE, P.PRICEBUY, TP.PRICESELL, P.TAXCAT, P.CATEGORY, "
                + "P.ATTRIBUTES, P.INCAT FROM PRODUCTS P JOIN TARIFFAREASPROD TP ON TP.PRODUCTID = P.ID WHERE TP.TARIFFID = ? AND P.ID IN ("
                + String.join(", ", java.util.Collections.nCopies(ids.size(), "?")) + ")", types,
                new SerializerReadClass(ProductInfoExt.class), params.toArray());
    }

    // Customers and suppliers

    private CustomerInfoExt findCustomer(String where, String value) {
        // A null value skips the query. The columns and reader are those of DataLogicCustomers, so
        // this stays in step with it. Addresses are not loaded here.
        return value == null ? null : (CustomerInfoExt) find("SELECT " + DataLogicCustomers.CUSTOMER_COLUMNS
                + " FROM CUSTOMERS WHERE " + where, new Datas[]{S}, DataLogicCustomers.CUSTOMER_READ, value);
    }

    /** The visible customer whose card is the scanned code. */
    public final CustomerInfoExt findCustomerExt(String card) throws BasicException {
        // Matches the card exactly, among visible customers only.
        return findCustomer("CARD = ? AND VISIBLE = " + s.DB.TRUE(), card);
    }

    public final CustomerInfoExt loadCustomerExt(String id) throws BasicException {
        return findCustomer("ID = ?", id);
    }

    /** The customer whose search key or phone is the caller's number, with its delivery addresses. */
    public final CustomerInfoExt loadCustomerExt2(String id) throws BasicException {
        // One value is bound three times. "0551234" finds a customer whose search key, PHONE or
        // PHONE2 equals it, visible or not.
        CustomerInfoExt c = id == null ? null : (CustomerInfoExt) find("SELECT " + DataLogicCustomers.CUSTOMER_COLUMNS
                + " FROM CUSTOMERS WHERE SEARCHKEY = ? OR PHONE = ? OR PHONE2 = ?", new Datas[]{S, S, S},
                DataLogicCustomers.CUSTOMER_READ, id, id, id);
        if (c != null) {
            // A DataLogicCustomers on the same session gives the address query, and the addresses
            // go on the found record.
            DataLogicCustomers dl = new DataLogicCustomers();
            dl.init(s);
            dl.getAddressesList(c.getId()).forEach(c::addAddress);
        }
        return c;
    }

    public final SupplierInfoExt loadSupplierExt(String id) throws BasicException {
        // Only checks that the id exists; the SupplierInfoExt carries just that id.
        Object[] row = id == null ? null : (Object[]) find("SELECT ID FROM SUPPLIERS WHERE ID = ?", new Datas[]{S},
                new SerializerReadBasic(new Datas[]{S}), id);
        return row == null ? null : new SupplierInfoExt((String) row[0]);
    }

    // Tickets

    private TicketInfo loadTicketWhere(String where, Datas[] types, Object... params) {
        // The where text and its typed parameters follow TICKET_SELECT. Only a found ticket is
        // completed.
        TicketInfo ticket = (TicketInfo) find(TICKET_SELECT + where, types, new SerializerReadClass(TicketInfo.class), params);
        if (ticket != null) {
            completeTicket(ticket);
        }
        return ticket;
    }

    /**
     * Key prefix of the discount entries that receiptAttributes writes and completeTicket reads
     * back.
     */
    private static final String DISCOUNT = "ticket.discount.";

    /** The ticket properties plus its discounts (DISCOUNT + n + .id/.name/.type/.value/.amount). */
    private static Properties receiptAttributes(TicketInfo ticket) {
        // Works on a clone, so the discount keys go into the stored XML without being added to the
        // live ticket. Two discounts give keys ticket.discount.0.* and ticket.discount.1.*.
        Properties p = (Properties) ticket.getProperties().clone();
        for (int i = 0; i < ticket.getDiscounts().size(); i++) {
            TicketDiscountInfo d = ticket.getDiscounts().get(i);
            String k = DISCOUNT + i;
            p.setProperty(k + ".name", d.getName());
            p.setProperty(k + ".type", d.getType());
            p.setProperty(k + ".value", Double.toString(d.getValue()));
            p.setProperty(k + ".amount", Double.toString(d.getAmount()));
            // The id is written only when set; completeTicket then reads null for it.
            if (d.getId() != null) {
                p.setProperty(k + ".id", d.getId());
            }
        }
        return p;
    }

    /** Fills the customer, discounts, lines and payments of a ticket read from RECEIPTS and TICKETS. */
    private void completeTicket(TicketInfo ticket) {
        Properties p = ticket.getProperties();
        // Stops at the first index with no .name, so a gap ends the list. Removing the keys takes
        // them out of the ticket's properties. parseDouble undoes Double.toString.
        for (int i = 0; p.getProperty(DISCOUNT + i + ".name") != null; i++) {
            String k = DISCOUNT + i;
            ticket.getDiscounts().add(new TicketDiscountInfo((String) p.remove(k + ".id"), (String) p.remove(k + ".name"),
                    (String) p.remove(k + ".type"), Double.parseDouble((String) p.remove(k + ".value")),
                    Double.parseDouble((String) p.remove(k + ".amount"))));
        }
        // The customer read with the ticket is replaced by the full record loaded by its id; no
        // customer stays null.
        String customerId = ticket.getCustomer() == null ? null : ticket.getCustomer().getId();
        ticket.setCustomer(loadCustomerExt(customerId));
        // The inner join drops a line whose TAXID matches no TAXES row. ORDER BY L.LINE brings
        // back the index that saveTicket writes.
        List<TicketLineInfo> lines = list("SELECT L.PRODUCT, L.ATTRIBUTESETINSTANCE_ID, L.UNITS, L.PRICE, L.ATTRIBUTES, X.ID, X.NAME, "
                + "X.CATEGORY, X.CUSTCATEGORY, X.PARENTID, X.RATE, X.RATECASCADE, X.RATEORDER FROM TICKETLINES L JOIN TAXES X "
                + "ON L.TAXID = X.ID WHERE L.TICKET = ? ORDER BY L.LINE", new Datas[]{S}, dr -> {
                    // A null RATE counts as 0.0, and a null RATECASCADE as false.
                    Double rate = dr.getDouble(11);
                    TaxInfo tax = new TaxInfo(dr.getString(6), dr.getString(7), dr.getString(8), dr.getString(9),
                            dr.getString(10), rate == null ? 0.0 : rate, Boolean.TRUE.equals(dr.getBoolean(12)), dr.getInt(13));
                    // The name and tax category of the line come from its stored attributes,
                    // product.name and product.taxcategoryid. Every attribute is then copied onto
                    // the line.
                    Properties attr = fromXML(dr.getBytes(5));
                    TicketLineInfo line = new TicketLineInfo(dr.getString(1), attr.getProperty("product.name"),
                            attr.getProperty("product.taxcategoryid"), dr.getDouble(3), dr.getDouble(4), tax);
                    for (String key : attr.stringPropertyNames()) {
                        line.setProperty(key, attr.getProperty(key));
                    }
                    line.setProductAttSetInstId(dr.getString(2));
                    return line;
                }, ticket.getId());
        ticket.setLines(lines);
        // Only PAYMENT and TOTAL are read; the transaction id becomes null.
        List<PaymentInfo> payments = list("SELECT PAYMENT, TOTAL FROM PAYMENTS WHERE RECEIPT = ?", new Datas[]{S},
                dr -> new PaymentInfoTicket(dr.getDouble(2), dr.getString(1), null), ticket.getId());
        ticket.setPayments(payments);
    }

    public final TicketInfo loadTicket(int tickettype, Integer ticketid) throws BasicException {
        return loadTicketWhere("WHERE T.TICKETTYPE = ? AND T.TICKETID = ?", new Datas[]{I, I}, tickettype, ticketid);
    }

    /** The most recent sale. */
    public final TicketInfo loadLastTicket() throws BasicException {
        // Takes the highest number among normal receipts. With none, MAX gives null and this
        // returns null; otherwise a second query loads that ticket.
        Object[] row = (Object[]) find("SELECT MAX(TICKETID) FROM TICKETS WHERE TICKETTYPE = ?", new Datas[]{I},
                new SerializerReadBasic(new Datas[]{I}), TicketInfo.RECEIPT_NORMAL);
        return row == null || row[0] == null ? null : loadTicket(TicketInfo.RECEIPT_NORMAL, (Integer) row[0]);
    }

    public final TicketInfo getReceipt(String id) throws BasicException {
        return loadTicketWhere("WHERE T.ID = ?", new Datas[]{S}, id);
    }

    /** The customer's most recent receipt. */
    public final TicketInfo geCustomerLastOrder(String customerId) throws BasicException {
        // The ordering and limit follow the where text, so find gets the newest receipt of type 0.
        return loadTicketWhere("WHERE T.CUSTOMER = ? AND T.TICKETTYPE = 0 ORDER BY R.DATENEW DESC LIMIT 1", new Datas[]{S}, customerId);
    }

    /** A receipt of the given host read as goods to receive. */
    public final TicketReceive loadTicketReceive(int tickettype, int ticketid, String host) throws BasicException {
        // The host is part of the match, so the same number on another host is not found.
        TicketInfo t = loadTicketWhere("WHERE T.TICKETTYPE = ? AND T.TICKETID = ? AND T.HOST = ?", new Datas[]{I, I, S},
                tickettype, ticketid, host);
        if (t == null) {
            return null;
        }
        TicketReceive r = new TicketReceive(t.getId(), t.getDate());
        r.setCustomer(t.getCustomer());
        for (String key : t.getProperties().stringPropertyNames()) {
            r.setProperty(key, t.getProperty(key));
        }
        r.setProperty("Host", host);
        // STATUS is read in its own query; null counts as 0, the value saveTicket writes.
        Object[] status = (Object[]) find("SELECT STATUS FROM TICKETS WHERE ID = ?", new Datas[]{S},
                new SerializerReadBasic(new Datas[]{I}), t.getId());
        r.setReceivedStatus(status == null || status[0] == null ? 0 : (Integer) status[0]);
        for (TicketLineInfo l : t.getLines()) {
            r.addLine(l);
        }
        return r;
    }

    public final boolean isReceiptReceived(String reference) throws BasicException {
        // True when a purchase invoice already has this reference.
        return find("SELECT ID FROM PURCHASEINVOICE WHERE REFERENCE = ?", new Datas[]{S},
                new SerializerReadBasic(new Datas[]{S}), reference) != null;
    }

    public final void updateReceiveStatus(String ticketId) throws BasicException {
        // 1 marks the ticket received; saveTicket inserts 0.
        exec("UPDATE TICKETS SET STATUS = 1 WHERE ID = ?", new Datas[]{S}, ticketId);
    }

    /** True while the cash session is open (no end date). */
    public final boolean isCashActive(String cashIndex) throws BasicException {
        // Open means CLOSEDCASH has this index with no DATEEND.
        return find("SELECT MONEY FROM CLOSEDCASH WHERE MONEY = ? AND DATEEND IS NULL", new Datas[]{S},
                new SerializerReadBasic(new Datas[]{S}), cashIndex) != null;
    }

    /**
     * Saves a paid ticket in one transaction: RECEIPTS, TICKETS, TICKETLINES (with their stock
     * movement), PAYMENTS (and the customer's debt and points) and TAXLINES. A new ticket takes the
     * next number of its type. An edited closed ticket replaces its stored rows.
     */
    public final void saveTicket(final TicketInfo ticket, final String location, final String receiptHost,
            final boolean editClosedTicket) throws BasicException {
        new Transaction<Void>(s) {
            @Override
            protected Void transact() throws BasicException {
                // Deleting first undoes the stock, debt and points of the stored version and frees
                // its ID, so the rows below can be inserted again under the same ID.
                if (editClosedTicket) {
                    deleteTicketRows(ticket.getId(), location);
                }
                // 0 means not numbered yet. A refund draws from TICKETSNUM_REFUND, a payment from
                // TICKETSNUM_PAYMENT and anything else from TICKETSNUM. An edited ticket that
                // already has a number keeps it.
                if (ticket.getTicketId() == 0) {
                    String seq = ticket.getTicketType() == TicketInfo.RECEIPT_REFUND ? "TICKETSNUM_REFUND"
                            : ticket.getTicketType() == TicketInfo.RECEIPT_PAYMENT ? "TICKETSNUM_PAYMENT" : "TICKETSNUM";
                    ticket.setTicketId(((Number) new SequenceForSQLite(s, seq).find((Object) null)).intValue());
                }
                // The attributes include the discounts from receiptAttributes, and every receipt
                // gets DEFAULT_ACCOUNTHEAD.
                exec("INSERT INTO RECEIPTS (ID, MONEY, DATENEW, ATTRIBUTES, ACCOUNTHEAD) VALUES (?, ?, ?, ?, ?)", new Datas[]{S, S, T, B, S},
                        ticket.getId(), ticket.getActiveCash(), ticket.getDate(), toXML(receiptAttributes(ticket)), DEFAULT_ACCOUNTHEAD);
                // STATUS starts at 0. Customer and supplier go in as null when absent, but the
                // ticket must have a user.
                exec("INSERT INTO TICKETS (ID, TICKETTYPE, TICKETID, PERSON, CUSTOMER, SUPPLIER, STATUS, HOST) VALUES (?, ?, ?, ?, ?, ?, 0, ?)",
                        new Datas[]{S, I, I, S, S, S, S}, ticket.getId(), ticket.getTicketType(), ticket.getTicketId(),
                        ticket.getUser().getId(), ticket.getCustomer() == null ? null : ticket.getCustomer().getId(),
                        ticket.getSupplier() == null ? null : ticket.getSupplier().getId(), receiptHost);
                // Portions of tracked items not yet taken by a kitchen send are taken with the sale.
                ItemAvailability.assignCounted(ticket, new ItemAvailability(s).bill(ticket, location, ItemAvailability.counted(ticket)));
                for (int i = 0; i < ticket.getLinesCount(); i++) {
                    TicketLineInfo l = ticket.getLine(i);
                    // LINE holds the loop index, which loadTicket's ORDER BY L.LINE uses to
                    // restore the order. UNITS holds getMultiply.
                    exec("INSERT INTO TICKETLINES (TICKET, LINE, PRODUCT, ATTRIBUTESETINSTANCE_ID, UNITS, PRICE, TAXID, ATTRIBUTES) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Datas[]{S, I, S, S, D, D, S, B}, ticket.getId(), i,
                            l.getProductID(), l.getProductAttSetInstId(), l.getMultiply(), l.getPrice(), l.getTaxInfo().getId(),
                            toXML(l.getProperties()));
                    // Lines without a product write no diary row and do not move stock.
                    if (l.getProductID() != null) {
                        // Units are negated: a sale of 2 writes -2 with REASON_SALE, and a refund
                        // line of -1 writes +1 with REASON_REFUND. STOCKCURRENT moves by the same
                        // amount.
                        exec("INSERT INTO STOCKDIARY (ID, DATENEW, REASON, LOCATION, PRODUCT, ATTRIBUTESETINSTANCE_ID, UNITS, PRICE) "
                                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Datas[]{S, T, I, S, S, S, D, D}, UUID.randomUUID().toString(),
                                ticket.getDate(), l.getMultiply() < 0.0 ? REASON_REFUND : REASON_SALE, location, l.getProductID(),
                                l.getProductAttSetInstId(), -l.getMultiply(), l.getPrice());
                        addStock(location, l.getProductID(), l.getProductAttSetInstId(), -l.getMultiply());
                    }
                }
                // Loyalty points: the points the sale earned (set by the points payment page) are
                // added to the customer's balance and the points paid with are taken off. An edited
                // closed ticket keeps the points its first save earned.
                double points = ticket.getCustomer() == null || editClosedTicket ? 0.0 : ticket.getCustomer().getPointsEarned();
                for (PaymentInfo p : ticket.getPayments()) {
                    // Points spent as payment come off the balance. For example, 12 earned and a
                    // points payment of 5 add 7. On an edited ticket, earned counts as 0, so the
                    // same payment subtracts 5 after deleteTicketRows has added the old one back.
                    points -= "points".equals(p.getName()) ? p.getTotal() : 0.0;
                    exec("INSERT INTO PAYMENTS (ID, RECEIPT, PAYMENT, TOTAL, TRANSID) VALUES (?, ?, ?, ?, ?)", new Datas[]{S, S, S, D, S},
                            UUID.randomUUID().toString(), ticket.getId(), p.getName(), p.getTotal(), p.getTransactionID());
                    // A debt payment raises CURDEBT by its total and a debtpaid payment lowers it.
                    // A debt of 30 adds 30 and a debtpaid of 10 takes 10 off; a null CURDEBT
                    // counts as 0. Each such payment also sets CURDATE to the ticket date.
                    if (("debt".equals(p.getName()) || "debtpaid".equals(p.getName())) && ticket.getCustomer() != null) {
                        exec("UPDATE CUSTOMERS SET CURDEBT = COALESCE(CURDEBT, 0) + ?, CURDATE = ? WHERE ID = ?", new Datas[]{D, T, S},
                                "debt".equals(p.getName()) ? p.getTotal() : -p.getTotal(), ticket.getDate(), ticket.getCustomer().getId());
                    }
                }
                // A net change of zero skips the update.
                if (points != 0.0 && ticket.getCustomer() != null) {
                    exec("UPDATE CUSTOMERS SET POINTS = COALESCE(POINTS, 0) + ? WHERE ID = ?", new Datas[]{D, S},
                            points, ticket.getCustomer().getId());
                }
                // A null tax list writes no TAXLINES.
                if (ticket.getTaxes() != null) {
                    for (TicketTaxInfo tax : ticket.getTaxes()) {
                        exec("INSERT INTO TAXLINES (ID, RECEIPT, TAXID, BASE, AMOUNT) VALUES (?, ?, ?, ?, ?)", new Datas[]{S, S, S, D, D},
                                UUID.randomUUID().toString(), ticket.getId(), tax.getTaxInfo().getId(), tax.getSubTotal(), tax.getTax());
                    }
                }
                return null;
            }
        }.execute();
    }

    public final void saveTicket(TicketInfo ticket, String location, String receiptHost) throws BasicException {
        saveTicket(ticket, location, receiptHost, false);
    }

    /**
     * Removes the stored rows of a receipt, puts the stock its lines took back and takes its
     * debt and points payments off the customer.
     */
    private void deleteTicketRows(String id, String location) {
        // The customer comes from the stored row, not from the edited ticket, so the balances of
        // whoever was charged before are reversed.
        Object[] t = (Object[]) find("SELECT CUSTOMER FROM TICKETS WHERE ID = ?", new Datas[]{S},
                new SerializerReadBasic(new Datas[]{S}), id);
        String customer = t == null ? null : (String) t[0];
        if (customer != null) {
            List<Object[]> pays = list("SELECT PAYMENT, TOTAL FROM PAYMENTS WHERE RECEIPT = ?", new Datas[]{S},
                    new SerializerReadBasic(new Datas[]{S, D}), id);
            for (Object[] p : pays) {
                double total = p[1] == null ? 0.0 : (Double) p[1];
                // Undoes saveTicket's change: debt takes the total off CURDEBT, and debtpaid adds
                // it back through the subtraction of -total.
                if ("debt".equals(p[0]) || "debtpaid".equals(p[0])) {
                    exec("UPDATE CUSTOMERS SET CURDEBT = COALESCE(CURDEBT, 0) - ? WHERE ID = ?", new Datas[]{D, S},
                            "debt".equals(p[0]) ? total : -total, customer);
                } else if ("points".equals(p[0])) {
                    // Points spent on the old receipt go back to the balance. Points earned are
                    // left in place, which matches saveTicket crediting none on an edit.
                    exec("UPDATE CUSTOMERS SET POINTS = COALESCE(POINTS, 0) + ? WHERE ID = ?", new Datas[]{D, S},
                            total, customer);
                }
            }
        }
        // The stored units are added back. A sale of 2 took -2 from STOCKCURRENT, so this adds 2,
        // at the location passed in.
        List<Object[]> lines = list("SELECT PRODUCT, ATTRIBUTESETINSTANCE_ID, UNITS FROM TICKETLINES WHERE TICKET = ? AND PRODUCT IS NOT NULL",
                new Datas[]{S}, new SerializerReadBasic(new Datas[]{S, S, D}), id);
        for (Object[] l : lines) {
            addStock(location, (String) l[0], (String) l[1], (Double) l[2]);
        }
        // Rows pointing at the receipt go before TICKETS and RECEIPTS. Each entry is completed
        // with " = ?", as in "DELETE FROM TICKETS WHERE ID = ?".
        for (String table : new String[]{"TAXLINES WHERE RECEIPT", "PAYMENTS WHERE RECEIPT", "TICKETLINES WHERE TICKET",
            "TICKETS WHERE ID", "RECEIPTS WHERE ID"}) {
            exec("DELETE FROM " + table + " = ?", new Datas[]{S}, id);
        }
    }

    /** Adds units to the current stock of a product, creating its row when needed. */
    private void addStock(String location, String product, String attsetinst, double units) {
        // The instance is bound twice so a null instance matches rows whose instance is also null,
        // which = alone never matches.
        int n = exec("UPDATE STOCKCURRENT SET UNITS = UNITS + ? WHERE LOCATION = ? AND PRODUCT = ? AND "
                + "(ATTRIBUTESETINSTANCE_ID = ? OR (ATTRIBUTESETINSTANCE_ID IS NULL AND ? IS NULL))",
                new Datas[]{D, S, S, S, S}, units, location, product, attsetinst, attsetinst);
        // No matching row yet: one is created holding these units. A first sale of 2 creates a row
        // with -2.
        if (n == 0) {
            exec("INSERT INTO STOCKCURRENT (LOCATION, PRODUCT, ATTRIBUTESETINSTANCE_ID, UNITS) VALUES (?, ?, ?, ?)",
                    new Datas[]{S, S, S, D}, location, product, attsetinst, units);
        }
    }

    /** Replaces the payments of a saved receipt with the ticket's payments. */
    public final void settlePayment(final TicketInfo ticket) throws BasicException {
        new Transaction<Void>(s) {
            @Override
            protected Void transact() throws BasicException {
                // All stored payments are replaced. Debt and points balances are not touched here,
                // unlike in saveTicket.
                exec("DELETE FROM PAYMENTS WHERE RECEIPT = ?", new Datas[]{S}, ticket.getId());
                for (PaymentInfo p : ticket.getPayments()) {
                    exec("INSERT INTO PAYMENTS (ID, RECEIPT, PAYMENT, TOTAL, TRANSID) VALUES (?, ?, ?, ?, ?)", new Datas[]{S, S, S, D, S},
                            UUID.randomUUID().toString(), ticket.getId(), p.getName(), p.getTotal(), p.getTransactionID());
                }
                // The person changes only when the ticket has a user.
                if (ticket.getUser() != null) {
                    exec("UPDATE TICKETS SET PERSON = ? WHERE ID = ?", new Datas[]{S, S}, ticket.getUser().getId(), ticket.getId());
                }
                return null;
            }
        }.execute();
    }

    /** Settles a saved receipt in cash in the given cash session, by the given user. */
    public final void settlePayment2(final TicketInfo ticket, final String cashIndex, final String userId) throws BasicException {
        new Transaction<Void>(s) {
            @Override
            protected Void transact() throws BasicException {
                exec("DELETE FROM PAYMENTS WHERE RECEIPT = ?", new Datas[]{S}, ticket.getId());
                // One cash payment for the ticket total replaces any others.
                exec("INSERT INTO PAYMENTS (ID, RECEIPT, PAYMENT, TOTAL) VALUES (?, ?, 'cash', ?)", new Datas[]{S, S, D},
                        UUID.randomUUID().toString(), ticket.getId(), ticket.getTotal());
                // Moves the receipt into the given cash session and sets the person to the given
                // user.
                exec("UPDATE RECEIPTS SET MONEY = ? WHERE ID = ?", new Datas[]{S, S}, cashIndex, ticket.getId());
                exec("UPDATE TICKETS SET PERSON = ? WHERE ID = ?", new Datas[]{S, S}, userId, ticket.getId());
                return null;
            }
        }.execute();
    }

    // Stock

    private Double number(String sql, Object... params) {
        // Every parameter is typed STRING, and the first column is read as a double. An aggregate
        // over no rows gives null, which the callers turn into 0.0.
        Datas[] types = new Datas[params.length];
        java.util.Arrays.fill(types, S);
        Object[] row = (Object[]) find(sql, types, new SerializerReadBasic(new Datas[]{D}), params);
        return row == null ? null : (Double) row[0];
    }

    /** Units in stock of the product with the given code, in the location or in all of them. */
    public final double getStock(String location, String code) throws BasicException {
        // A null location sums the product over all locations.
        Double d = location == null
                ? number("SELECT SUM(C.UNITS) FROM STOCKCURRENT C JOIN PRODUCTS P ON C.PRODUCT = P.ID WHERE P.CODE = ?", code)
                : number("SELECT SUM(C.UNITS) FROM STOCKCURRENT C JOIN PRODUCTS P ON C.PRODUCT = P.ID WHERE C.LOCATION = ? AND P.CODE = ?",
                        location, code);
        return d == null ? 0.0 : d;
    }

    public final Double findProductStock(String location, String product, Object attsetinst) throws BasicException {
        Double d = number("SELECT SUM(UNITS) FROM STOCKCURRENT WHERE LOCATION = ? AND PRODUCT = ?", location, product);
        return d == null ? 0.0 : d;
    }

    /** The cost of the product in the location, or its buy price without a location. */
    public final Double getCost(Object location, String product) throws BasicException {
        Double d = location == null
                ? number("SELECT PRICEBUY FROM PRODUCTS WHERE ID = ?", product)
                : number("SELECT MAX(COST) FROM STOCKCURRENT WHERE LOCATION = ? AND PRODUCT = ?", location, product);
        return d == null ? 0.0 : d;
    }

    /** The materials a product is made of (MATERIAL, AMOUNT). */
    public final List getMaterialsProd(String product, Object attsetinst) throws BasicException {
        return list("SELECT MATERIAL, AMOUNT FROM PRODUCTS_MAT WHERE PRODUCT = ?", new Datas[]{S},
                new SerializerReadClass(MaterialProdInfo.class), product);
    }

    // Drivers, waiters, deliveries, calls and app orders

    public final List getDrivers() throws BasicException {
        // Only active drivers, ordered by name; no parameters.
        return list("SELECT ID, DRIVERNAME, CODE, ACTIVE FROM DRIVERS WHERE ACTIVE = " + s.DB.TRUE() + " ORDER BY DRIVERNAME",
                new Datas[0], new SerializerReadClass(DriverInfo.class));
    }

    public final List<WaiterInfo> getWaiters() throws BasicException {
        return list("SELECT ID, NAME, CODE, ACTIVE FROM WAITERS WHERE ACTIVE = " + s.DB.TRUE() + " ORDER BY NAME",
                new Datas[0], new SerializerReadClass(WaiterInfo.class));
    }

    public final void insertDeliveryOrderStandard(String orderId, String driverId, String ticketId) throws BasicException {
        // ORDERTYPE is set to 0 in the statement itself.
        exec("INSERT INTO DELIVERYORDERS (ID, DRIVERID, RECEIPT, ORDERTYPE) VALUES (?, ?, ?, 0)", new Datas[]{S, S, S},
                orderId, driverId, ticketId);
    }

    public final void updateDeliveryAndReceipt(String orderId, String ticketId) throws BasicException {
        exec("UPDATE DELIVERYORDERS SET RECEIPT = ? WHERE ID = ?", new Datas[]{S, S}, ticketId, orderId);
    }

    public final void updateDeliveryDriverAndReceipt(String orderId, String driverId, String ticketId) throws BasicException {
        exec("UPDATE DELIVERYORDERS SET DRIVERID = ?, RECEIPT = ? WHERE ID = ?", new Datas[]{S, S, S}, driverId, ticketId, orderId);
    }

    public final void updateCallStatus(int status, String callId) throws BasicException {
        exec("UPDATE CALLS SET STATUS = ? WHERE ID = ?", new Datas[]{I, S}, status, callId);
    }

    public final void updateCallCustomer(String customerId, String callId) throws BasicException {
        exec("UPDATE CALLS SET CUSTOMER = ? WHERE ID = ?", new Datas[]{S, S}, customerId, callId);
    }

    public final void updateAppOrderStatus(int status, String cashIndex, String ticketId, int ticketNumber, String appOrderId)
            throws BasicException {
        exec("UPDATE APPORDERS SET STATUS = ?, MONEY = ?, RECEIPT = ?, TICKETID = ? WHERE ID = ?", new Datas[]{I, S, S, I, S},
                status, cashIndex, ticketId, ticketNumber, appOrderId);
    }

    public final void updateAppOrderTable(String appOrderId, String placeId) throws BasicException {
        exec("UPDATE APPORDERS SET TABLEID = ? WHERE ID = ?", new Datas[]{S, S}, placeId, appOrderId);
    }

    public final void deleteAppOrder(String appOrderId) throws BasicException {
        exec("DELETE FROM APPORDERS WHERE ID = ?", new Datas[]{S}, appOrderId);
    }

    /** Stores the e-invoice JSON of a receipt. */
    public final void getZatcaInvoiceInsert(String ticketId, String json) throws BasicException {
        exec("INSERT INTO ZATCAINVOICES (RECEIPT, CONTENT) VALUES (?, ?)", new Datas[]{S, S}, ticketId, json);
    }

    /** A statement run as one transaction over the varargs it is given. */
    private abstract class SentenceExecTransaction implements SentenceExec {

        /**
         * Does the work of one exec call; it runs inside the transaction that exec opens.
         */
        protected abstract int execInTransaction(Object[] params);

        @Override
        public int exec() {
            return exec(new Object[0]);
        }

        @Override
        public int exec(Object params) {
            // An Object[] argument is spread as the parameter list, and any other value becomes a
            // one-element list, so exec("x") passes {"x"}.
            return exec(params instanceof Object[] ? (Object[]) params : new Object[]{params});
        }

        @Override
        public int exec(final Object... params) {
            // Each call opens its own Transaction on the session, and execInTransaction's
            // statements, including addStock, run inside it.
            return new Transaction<Integer>(s) {
                @Override
                protected Integer transact() {
                    return execInTransaction(params);
                }
            }.execute();
        }
    }
}
