/*
 * Gathers the figures for one cash session's closing report. loadInstance runs a fixed set of SQL
 * queries keyed by the session id, then only those optional queries whose section names appear in
 * the CloseCash.Reports resource, and finally the statements stored in the SQL.CloseCash resource.
 * Each result row is read into one of the nested SerializableRead row classes, and the model keeps
 * the lists and totals in fields that its print and get methods format or aggregate for report
 * templates and for two Swing table models. emptyInstance builds a zero-filled model without
 * touching the database. getSalesByCard, getSalesByCurrency, getVoucherDenomination and
 * getSalesByProperty group the raw rows on each call rather than at load time, and
 * getSalesByProperty also rebuilds the total that printPropertySalesTotal shows.
 */
package com.peltalia.pos.panels;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.data.loader.SerializerRead;
import com.peltalia.data.loader.SerializerReadBasic;
import com.peltalia.data.loader.SerializerReadClass;
import com.peltalia.data.loader.SerializerWriteString;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.format.Formats;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.reports.CaselessProperties;
import com.peltalia.pos.util.SMS;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.pos.util.TransliterateArabic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

/**
 * Instances come only from the two static factories, since the constructor is private.
 * loadInstance leaves the list field of every optional section that is not enabled at null, while
 * emptyInstance fills most list fields with empty lists.
 */
public class PaymentsModel {
/**
 * loadInstance copies host, user, sequence, start date and print count from the application's
 * active cash session; id, end date, actual cash, actual card and notes are filled only through
 * their setters.
 */
private String m_sHost;
    private String m_sUser;
    private String m_sId;
    private int m_iSeq;
    private Date m_dDateStart;
    private Date m_dDateEnd;
    private Double m_dActualCash;
    private Double m_dActualCard;
    private String m_sNotes;
    private int m_iPrintCount;
    
    /**
     * Payment count and sum for the session. The sum stays null when the session has no payments,
     * because SQL SUM over no rows yields NULL; getTotal turns that into 0.0.
     */
    private Integer m_iPayments;
    private Double m_dPaymentsTotal;
    private List<PaymentsLine> m_lpayments;

    /**
     * Set only by emptyInstance or by an enabled SALES_PRODUCTS section; the matching getters
     * unbox these values, so they need one of the two to have run.
     */
    private Integer m_iProductSalesRows;
    private Double m_dProductSalesTotalUnits;
    private Double m_dProductSalesTotal;
    private Double m_dProductSalesCost;
    /**
     * Rebuilt by every getSalesByProperty call; loading only resets it to zero, and it stays null
     * when SALES_BY_ATTRIBUTE is not enabled.
     */
    private Double m_dPropertySalesTotal;
    private List<ProductSalesLine> m_lproductsales;
    private List<ProductStockLine> m_lproductstock;
    private List<SalesWithAttributes> m_lsaleswithattributes;
    private List<SalesByCheque> m_lsalesbycheque;
    private List<SalesByOnline> m_lsalesbyonline;
    private List<SalesByCash> m_lsalesbycash;
    private List<SalesByCard> m_lsalesbycard;
    private List<SalesByVoucherLines> m_lsalesbyvoucherlines;
    private List<SalesByCurrency> m_lsalesbycurrency;
    private List<CustomerLines> m_lcustomerpayments;
    private List<SalesReturns> m_lsalesreturns;
    private List<RemovedLines> m_lremovedlines;
    private List<SalesByUser> m_lsalesbyusers;
    private List<SalesTickets> m_lsalestickets;
    private List<PurchaseTickets> m_lpurchasetickets;
    private List<SalesTicketsDelivery> m_lsalesticketsdelivery;
    /**
     * One entry per executed SQL.CloseCash statement, in statement order, and an entry may itself
     * be null; the whole field is null when the resource has no content.
     */
    private ArrayList<List<DynSql>> m_ldynsqllist;
    
    /**
     * Localization keys for the payments table headers; getPaymentsModel takes its column count
     * from this array's length.
     */
    private final static String[] ACCOUNTHEADERS = {"Label.Payment", "label.totalcash", "Label.AccountHead"};

    /**
     * Null rather than zero means the aggregate query returned no row; getSales maps that to 0,
     * while the print methods pass the null on to the formatter.
     */
    private Integer m_iSales;
    private Double m_dSalesBase;
    private Double m_dSalesTaxes;

    /**
     * Purchase figures in the same nullable style; m_dPurchaseTotal is filled from the sum of the
     * invoice base amounts.
     */
    private Integer m_iPurchase;
    private Double m_dPurchaseTotal;
    private Double m_dPurchaseTaxes;
    
    private List<SalesLine> m_lsales; // Sales with taxes        
    
    /**
     * Localization keys for the two columns of getSalesModel: tax category name, then tax amount.
     */
    private final static String[] SALEHEADERS = {"label.taxcash", "label.totalcash"};
    
    /** Creates a new instance of PaymentsModel */
    private PaymentsModel() {
    }
    
    /**
     * Counts and totals start at zero and most lists empty, so getters that unbox or iterate find
     * values to work on; the sales and purchase figures are set to null on purpose, matching a
     * load whose aggregate query returned no row.
     */
    public static PaymentsModel emptyInstance() {
        
        PaymentsModel p = new PaymentsModel();

        p.m_iPayments = new Integer(0);
        p.m_dPaymentsTotal = new Double(0.0);
        p.m_lpayments = new ArrayList<>();
        
        p.m_iProductSalesRows = new Integer(0);
        p.m_dProductSalesTotalUnits = new Double(0.0);
        p.m_dProductSalesTotal = new Double(0.0);
        p.m_dProductSalesCost = new Double(0.0);
        p.m_dPropertySalesTotal = new Double(0.0);
        p.m_lproductsales = new ArrayList<>();
        p.m_lproductstock = new ArrayList<>();
        p.m_lsaleswithattributes = new ArrayList<>();
        p.m_lsalesbycheque = new ArrayList<>();
        p.m_lsalesbyonline = new ArrayList<>();
        p.m_lsalesbycash = new ArrayList<>();
        p.m_lsalesbycard = new ArrayList<>();
        p.m_lsalesbyvoucherlines = new ArrayList<>();
        p.m_lsalesbycurrency = new ArrayList<>();
        p.m_lcustomerpayments = new ArrayList<>();
        p.m_lsalesreturns = new ArrayList<>();
        p.m_lsalesbyusers = new ArrayList<>();
        p.m_lsalestickets = new ArrayList<>();
        p.m_lsalesticketsdelivery = new ArrayList<>();
        
        p.m_iSales = null;
        p.m_dSalesBase = null;
        p.m_dSalesTaxes = null;

        p.m_iPurchase = null;     
        p.m_dPurchaseTotal = null;
        p.m_dPurchaseTaxes = null;
        
        p.m_lsales = new ArrayList<>();
        
        return p;
    }

    /**
     * Lists every closed-cash row of one host, highest sequence first, each read into a
     * CloseCashInfo in the column order of the SELECT.
     */
    public static List<CloseCashInfo> getCashSequence(AppView app, String host) throws BasicException {
        List ccinfo = new StaticSentence(app.getSession()
                , "SELECT MONEY, HOSTSEQUENCE, DATESTART, DATEEND, HOST, ACTUALCASH, ACTUALCARD, NOTES, PRINTCOUNT FROM CLOSEDCASH WHERE HOST = ? ORDER BY HOSTSEQUENCE DESC"
                , SerializerWriteString.INSTANCE
                , new SerializerReadClass(CloseCashInfo.class)).list(host);
        // The raw list is cast unchecked; a null from the sentence is passed straight back to the
        // caller.
        if (ccinfo != null) {
            List<CloseCashInfo> lst = (List<CloseCashInfo>) ccinfo;
            return lst;
        } else {
            return null;
        }
    }

    /**
     * Returns an unexecuted sentence that yields each distinct host name as a String; the caller
     * runs it with list().
     */
    public static SentenceList getHosts(AppView app) {
        return new StaticSentence(app.getSession() 
                , "SELECT HOST FROM CLOSEDCASH GROUP BY HOST"
                , null
                , new SerializerRead() {
                    public Object readValues(DataRead dr) throws BasicException {
                        return dr.getString(1);
                    }
                });
    }
    
    /**
     * Asks the cashier to confirm closing the cash; true only for Yes.
     */
    public static boolean confirmCashClose(java.awt.Component parent, AppView app) {
        return javax.swing.JOptionPane.showConfirmDialog(parent, AppLocal.getIntString("message.wannaclosecash"),
                AppLocal.getIntString("message.title"), javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.QUESTION_MESSAGE) == javax.swing.JOptionPane.YES_OPTION;
    }

    /**
     * Returns a sentence for the SQL.CloseCash resource content. The LIKE pattern holds no
     * wildcard characters, so it matches that name exactly, and loadInstance reads only the first
     * row.
     */
    public static SentenceList getSQLCloseCash(AppView app) {
            return new StaticSentence(app.getSession()
                    , "SELECT CONTENT FROM RESOURCES WHERE NAME LIKE 'SQL.CloseCash'"
                    , null
                    , new SerializerRead() {
                        public Object readValues(DataRead dr) throws BasicException {
                            return dr.getString(1);
                        }
                    });
    }
    
    /**
     * Same shape as getSQLCloseCash for the CloseCash.Reports resource, whose text lists the
     * optional report sections separated by semicolons.
     */
    public static SentenceList getReportSections(AppView app) {
            return new StaticSentence(app.getSession()
                    , "SELECT CONTENT FROM RESOURCES WHERE NAME LIKE 'CloseCash.Reports'"
                    , null
                    , new SerializerRead() {
                        public Object readValues(DataRead dr) throws BasicException {
                            return dr.getString(1);
                        }
                    });
    }
    /**
     * Passes cashindex as the single parameter of every query. Order: header values, payment
     * totals and lines, sales, taxes, purchases and tax categories always run; then each optional
     * section named in CloseCash.Reports; then the SQL.CloseCash statements. Any BasicException
     * from a query propagates and no model is returned.
     */
    public static PaymentsModel loadInstance(AppView app, String cashindex) throws BasicException {
        
        PaymentsModel p = new PaymentsModel();
        
        // Propiedades
        p.m_sHost = app.getProperties().getHost();
        // These values come from the application's active cash session, not from cashindex; host,
        // sequence, start date and print count have setters for a caller that needs another
        // session's values.
        p.m_sUser = app.getAppUserView().getUser().getName();
        p.m_iSeq = app.getActiveCashSequence();
        p.m_dDateStart = app.getActiveCashDateStart();
        // End date stays null until setDateEnd is called.
        p.m_dDateEnd = null;
        p.m_iPrintCount = app.getActiveCashPrintCount();
        
        // An aggregate without GROUP BY returns one row even with no payments, so this usually
        // gives count 0 and a NULL sum, i.e. m_iPayments 0 and m_dPaymentsTotal null; the null
        // branch covers a missing row.
        Object[] valtickets = (Object[]) new StaticSentence(app.getSession(), "SELECT COUNT(*), SUM(PAYMENTS.TOTAL) FROM PAYMENTS, RECEIPTS WHERE PAYMENTS.RECEIPT = RECEIPTS.ID AND RECEIPTS.MONEY = ?"
                , SerializerWriteString.INSTANCE
                , new SerializerReadBasic(new Datas[] {Datas.INT, Datas.DOUBLE})).find(cashindex);
        if (valtickets == null) {
            p.m_iPayments = 0;
            p.m_dPaymentsTotal = 0.0;
        } else {
            p.m_iPayments = (Integer) valtickets[0];
            p.m_dPaymentsTotal = (Double) valtickets[1];
        }

        // One PaymentsLine per combination of payment type, account head and note, carrying the
        // summed total. The inner join on ACCOUNTHEADS leaves out receipts without a matching
        // account head.
        List l = new StaticSentence(app.getSession()
                , "SELECT PAYMENTS.PAYMENT, SUM(PAYMENTS.TOTAL), ACCOUNTHEADS.NAME, PAYMENTS.NOTES"
                + " FROM RECEIPTS JOIN PAYMENTS ON PAYMENTS.RECEIPT = RECEIPTS.ID JOIN ACCOUNTHEADS ON ACCOUNTHEADS.ID = RECEIPTS.ACCOUNTHEAD WHERE RECEIPTS.MONEY = ? GROUP BY PAYMENTS.PAYMENT, RECEIPTS.ACCOUNTHEAD, PAYMENTS.NOTES"
                , SerializerWriteString.INSTANCE
                , new SerializerReadClass(PaymentsLine.class)).list(cashindex);
        // A null result becomes an empty list, so m_lpayments is never null after loading and
        // printExpectedCash and the table model can iterate it.
        if (l == null) {
            p.m_lpayments = new ArrayList<>();
        } else {
            p.m_lpayments = l;
        }
        
        Object[] recsales = (Object[]) new StaticSentence(app.getSession()
                , "SELECT COUNT(DISTINCT RECEIPTS.ID), SUM(TICKETLINES.UNITS * TICKETLINES.PRICE) "
                + "FROM RECEIPTS, TICKETLINES "
                + "WHERE RECEIPTS.ID = TICKETLINES.TICKET AND RECEIPTS.MONEY = ?"
                , SerializerWriteString.INSTANCE
                , new SerializerReadBasic(new Datas[] {Datas.INT, Datas.DOUBLE})).find(cashindex);
        if (recsales == null) {
            p.m_iSales = null;
            p.m_dSalesBase = null;
        } else {
            p.m_iSales = (Integer) recsales[0];
            p.m_dSalesBase = (Double) recsales[1];
        }
        
        // Total of all tax lines on this session's receipts, kept apart so printSalesTotal can add
        // it to the base.
        Object[] rectaxes = (Object[]) new StaticSentence(app.getSession()
                , "SELECT SUM(TAXLINES.AMOUNT) "
                + "FROM RECEIPTS, TAXLINES "
                + "WHERE RECEIPTS.ID = TAXLINES.RECEIPT AND RECEIPTS.MONEY = ?"
                , SerializerWriteString.INSTANCE
                , new SerializerReadBasic(new Datas[] {Datas.DOUBLE})).find(cashindex);
        if (rectaxes == null) {
            p.m_dSalesTaxes = null;
        } else {
            p.m_dSalesTaxes = (Double) rectaxes[0];
        }
        
        // Purchase invoices are not linked to the session id: the query takes invoices with status
        // 2 or -2 whose delivery date falls on or after the session's start date and, when the
        // session has an end date, on or before it; an open session has no upper bound. DATE()
        // drops the time, so whole start and end days count.
        Object[] recpurchase = (Object[]) new StaticSentence(app.getSession()
                , "SELECT COUNT(DISTINCT PI.ID), SUM(PT.BASEAMOUNT), SUM(PT.TAXAMOUNT) "
                + "FROM CLOSEDCASH CC, PURCHASEINVOICE PI, PURCHASEINVOICETAXES PT "
                + "WHERE PI.ID = PT.PIID AND "
                + "(PI.DELIVERYDATE>= DATE(CC.DATESTART) AND IF(CC.DATEEND IS NULL, 1=1 , PI.DELIVERYDATE<=DATE(CC.DATEEND))) AND "
                + "(PI.STATUS =2 OR PI.STATUS=-2) AND "
                + "CC.MONEY = ?"
                , SerializerWriteString.INSTANCE
                , new SerializerReadBasic(new Datas[] {Datas.INT, Datas.DOUBLE, Datas.DOUBLE})).find(cashindex);
        if (recpurchase == null) {
            p.m_iPurchase = null;
            p.m_dPurchaseTotal = null;
            p.m_dPurchaseTaxes = null;
        } else {
            p.m_iPurchase = (Integer) recpurchase[0];
            p.m_dPurchaseTotal = (Double) recpurchase[1];
            p.m_dPurchaseTaxes = (Double) recpurchase[2];
        }

        // Tax sums grouped by tax category name, read into SalesLine rows for getSaleLines and
        // getSalesModel.
        List<SalesLine> asales = new StaticSentence(app.getSession()
               , "SELECT TAXCATEGORIES.NAME, SUM(TAXLINES.AMOUNT) FROM "
               + "RECEIPTS, TAXLINES, TAXES, TAXCATEGORIES "
               + "WHERE RECEIPTS.ID = TAXLINES.RECEIPT AND TAXLINES.TAXID = TAXES.ID "
               + "AND TAXES.CATEGORY = TAXCATEGORIES.ID AND RECEIPTS.MONEY = ?"
               + "GROUP BY TAXCATEGORIES.NAME"
               , SerializerWriteString.INSTANCE
               , new SerializerReadClass(SalesLine.class)).list(cashindex);
        if (asales == null) {
           p.m_lsales = new ArrayList<>();
        } else {
           p.m_lsales = asales;
        }
        
        // Stays empty when the resource has no content, and then none of the optional sections
        // below runs.
        String reportsections = "";            
        List sqlRpt = getReportSections(app).list();
        if (!sqlRpt.isEmpty() && sqlRpt.get(0) != null) {
            
            // Splits the resource text on semicolons and blanks each piece containing '--'
            // anywhere, which disables that section. The pieces are joined with '; ' and a final
            // ';' is appended, so every remaining name is directly followed by a semicolon:
            // 'SALES_PRODUCTS;--STOCK_DIARY;PAYMENTS_CARD' becomes 'SALES_PRODUCTS; ;
            // PAYMENTS_CARD;'.
            List<String> list = new ArrayList<>(Arrays.asList(sqlRpt.get(0).toString().split(";")));
            for (int iii=0; iii<list.size();iii++) {
                if (list.get(iii).contains("--")) {
                   list.set(iii, "");
                }

            }
            reportsections = String.join("; ", list);
            reportsections = reportsections + ";";
        }

        // Each check is a plain substring test, so a section runs only when its name sits directly
        // before a semicolon; 'SALES_PRODUCTS ;' with a space does not match.
        if (reportsections.contains("SALES_PRODUCTS;"))
        {
            // One aggregate row over the session's ticket lines: line count, units, value
            // including tax and cost at the product's buy price; 2 units at 10.00 with rate 0.05
            // add (10.00 + 0.50) × 2 = 21.00. Lines without a product add nothing to the cost SUM,
            // and GROUP BY yields no row for a session with no lines, which lands in the zero
            // branch.
            Object[] valproductsales = (Object[]) new StaticSentence(app.getSession()
                    , "SELECT COUNT(*), SUM(TICKETLINES.UNITS), SUM((TICKETLINES.PRICE + TICKETLINES.PRICE * TAXES.RATE ) * TICKETLINES.UNITS), SUM(PRODUCTS.PRICEBUY * TICKETLINES.UNITS)"
                        + " FROM TICKETLINES JOIN TICKETS ON TICKETS.ID = TICKETLINES.TICKET JOIN RECEIPTS ON TICKETS.ID = RECEIPTS.ID AND RECEIPTS.MONEY = ? JOIN TAXES ON TAXES.ID = TICKETLINES.TAXID"
                        + " LEFT JOIN PRODUCTS ON TICKETLINES.PRODUCT = PRODUCTS.ID GROUP BY RECEIPTS.MONEY", SerializerWriteString.INSTANCE
                    , new SerializerReadBasic(new Datas[] {Datas.INT, Datas.DOUBLE, Datas.DOUBLE, Datas.DOUBLE})).find(cashindex);
            if (valproductsales == null) {
                p.m_iProductSalesRows = new Integer(0);
                p.m_dProductSalesTotalUnits = new Double(0.0);
                p.m_dProductSalesTotal = new Double(0.0);
                p.m_dProductSalesCost = new Double(0.0);
            } else {
                p.m_iProductSalesRows = (Integer) valproductsales[0];
                p.m_dProductSalesTotalUnits = (Double) valproductsales[1];
                p.m_dProductSalesTotal = (Double) valproductsales[2];
                p.m_dProductSalesCost = (Double) valproductsales[3];
            }
            // Per-product rows grouped by display name: the product's name or, for lines without a
            // product, the 'product.name' entry pulled from the line's XML attributes with MySQL
            // ExtractValue. Products sharing a name merge into one row; rows are ordered by parent
            // category, category, then name.
            List products = new StaticSentence(app.getSession()
                   , "SELECT IF(PRODUCTS.NAME is not null,PRODUCTS.NAME,CONVERT(ExtractValue(CAST(TICKETLINES.ATTRIBUTES AS binary), \"//entry[@key=\\\"product.name\\\"]\") USING utf8)) AS PNAME, SUM(TICKETLINES.UNITS), SUM(TICKETLINES.PRICE * TICKETLINES.UNITS), TAXES.RATE, CATEGORIES.NAME, T.NAME AS PARENTCATEGORY, PRODUCTS.PRICEBUY, PRODUCTS.PRICESELL"
                   + " FROM TICKETLINES JOIN TICKETS ON TICKETS.ID = TICKETLINES.TICKET JOIN RECEIPTS ON TICKETS.ID = RECEIPTS.ID AND RECEIPTS.MONEY = ? JOIN CLOSEDCASH ON CLOSEDCASH.MONEY=RECEIPTS.MONEY" 
                   + " JOIN TAXES ON TAXES.ID = TICKETLINES.TAXID"
                   + " LEFT JOIN PRODUCTS ON PRODUCTS.ID = TICKETLINES.PRODUCT"
                   + " LEFT JOIN CATEGORIES LEFT JOIN CATEGORIES T ON CATEGORIES.PARENTID = T.ID ON PRODUCTS.CATEGORY=CATEGORIES.ID GROUP BY PNAME ORDER BY T.NAME, CATEGORIES.NAME, PNAME "
                   , SerializerWriteString.INSTANCE
                   , new SerializerReadClass(ProductSalesLine.class)).list(cashindex);
            if (products == null) {
               p.m_lproductsales = new ArrayList<>();
            } else {
               p.m_lproductsales = products;
           }
        }
        if (reportsections.contains("SALES_BY_ATTRIBUTE;"))
        {
           // Fetches every payment of a sale ticket (type 0) with its receipt's attribute XML;
           // grouping by an attribute happens later in getSalesByProperty, which is why the total
           // is zeroed in both branches here.
           List saleswithattributes = new StaticSentence(app.getSession()
                   , "SELECT PAYMENTS.TOTAL, RECEIPTS.ATTRIBUTES FROM PAYMENTS, RECEIPTS, TICKETS"
                   + " WHERE PAYMENTS.RECEIPT = RECEIPTS.ID AND TICKETS.ID=RECEIPTS.ID AND TICKETS.TICKETTYPE=0 AND RECEIPTS.MONEY = ?"
                   , SerializerWriteString.INSTANCE
                   , new SerializerReadClass(SalesWithAttributes.class)).list(cashindex);
           if (saleswithattributes == null) {
              p.m_lsaleswithattributes = new ArrayList<>();
              p.m_dPropertySalesTotal = new Double(0.0);
           } else {
              p.m_lsaleswithattributes = saleswithattributes;
              p.m_dPropertySalesTotal = new Double(0.0);
           }
        }
        if (reportsections.contains("PAYMENTS_CARD;"))
        {
           // Card payments are those typed 'magcard'; TRANSID carries the text that SalesByCard
           // splits to find the bank name.
           List salesbycard = new StaticSentence(app.getSession()
                   , "SELECT PAYMENTS.TOTAL, PAYMENTS.TRANSID FROM PAYMENTS, RECEIPTS WHERE PAYMENTS.PAYMENT='magcard' AND PAYMENTS.RECEIPT = RECEIPTS.ID AND RECEIPTS.MONEY = ? "
                   , SerializerWriteString.INSTANCE
                   , new SerializerReadClass(SalesByCard.class)).list(cashindex);
           if (salesbycard == null) {
              p.m_lsalesbycard = new ArrayList<>();
           } else {
              p.m_lsalesbycard = salesbycard;
          }
        }
        if (reportsections.contains("PAYMENTS_CHEQUE;"))
        {
           // Cheque payments ordered by ticket number; SalesByCheque splits TRANSID into number,
           // bank and date.
           List salesbycheque = new StaticSentence(app.getSession()
                   , "SELECT TICKETS.TICKETID, PAYMENTS.TOTAL, PAYMENTS.TRANSID FROM TICKETS, PAYMENTS, RECEIPTS WHERE TICKETS.ID=RECEIPTS.ID AND PAYMENTS.PAYMENT='cheque' AND PAYMENTS.RECEIPT = RECEIPTS.ID AND RECEIPTS.MONEY = ? ORDER BY TICKETS.TICKETID"
                   , SerializerWriteString.INSTANCE
                   , new SerializerReadClass(SalesByCheque.class)).list(cashindex);
           if (salesbycheque == null) {
              p.m_lsalesbycheque = new ArrayList<>();
           } else {
              p.m_lsalesbycheque = salesbycheque;
          }
        }
        if (reportsections.contains("PAYMENTS_ONLINE;"))
        {
           // Online payments read with the column order ticket number, TRANSID, total that
           // SalesByOnline expects.
           List salesbyonline = new StaticSentence(app.getSession()
                   , "SELECT TICKETS.TICKETID, PAYMENTS.TRANSID, PAYMENTS.TOTAL FROM TICKETS, PAYMENTS, RECEIPTS WHERE TICKETS.ID=RECEIPTS.ID AND PAYMENTS.PAYMENT='online' AND PAYMENTS.RECEIPT = RECEIPTS.ID AND RECEIPTS.MONEY = ? ORDER BY TICKETS.TICKETID"
                   , SerializerWriteString.INSTANCE
                   , new SerializerReadClass(SalesByOnline.class)).list(cashindex);
           if (salesbyonline == null) {
              p.m_lsalesbyonline = new ArrayList<>();
           } else {
              p.m_lsalesbyonline = salesbyonline;
           }
        }
        if (reportsections.contains("PAYMENTS_CASH;"))
        {
           // Cash payments, selected with the same column order as the online query so SalesByCash
           // can read them alike.
           List salesbycash = new StaticSentence(app.getSession()
                   , "SELECT TICKETS.TICKETID, PAYMENTS.TRANSID, PAYMENTS.TOTAL FROM TICKETS, PAYMENTS, RECEIPTS WHERE TICKETS.ID=RECEIPTS.ID AND PAYMENTS.PAYMENT='cash' AND PAYMENTS.RECEIPT = RECEIPTS.ID AND RECEIPTS.MONEY = ? ORDER BY TICKETS.TICKETID"
                   , SerializerWriteString.INSTANCE
                   , new SerializerReadClass(SalesByCash.class)).list(cashindex);
           if (salesbycash == null) {
              p.m_lsalesbycash = new ArrayList<>();
           } else {
              p.m_lsalesbycash = salesbycash;
           }
        }
        if (reportsections.contains("PAYMENTS_CURRENCY;"))
        {
           // Only the TRANSID of 'currency' payments is fetched; getSalesByCurrency parses and
           // groups it on demand.
           List currencydenominations = new StaticSentence(app.getSession()
               , "SELECT PAYMENTS.TRANSID FROM PAYMENTS, RECEIPTS WHERE PAYMENTS.PAYMENT='currency' AND PAYMENTS.RECEIPT = RECEIPTS.ID AND RECEIPTS.MONEY = ?"
               , SerializerWriteString.INSTANCE
               , new SerializerReadClass(SalesByCurrency.class)).list(cashindex);
            // Unlike the card, cheque, online and cash sections, a null result leaves this list
            // null; getSalesByCurrency checks for that.
            if (currencydenominations == null) {
               p.m_lsalesbycurrency = null;
            } else {
               p.m_lsalesbycurrency = currencydenominations;
           }
        }
        if (reportsections.contains("PAYMENTS_VOUCHER;"))
        {
           // Voucher payments use the type 'paperin'; getVoucherDenomination parses their TRANSID
           // text later.
           List denominations = new StaticSentence(app.getSession()
            , "SELECT PAYMENTS.TRANSID FROM PAYMENTS, RECEIPTS WHERE PAYMENTS.PAYMENT='paperin' AND PAYMENTS.RECEIPT = RECEIPTS.ID AND RECEIPTS.MONEY = ?"
            , SerializerWriteString.INSTANCE
            , new SerializerReadClass(SalesByVoucherLines.class)).list(cashindex);
           if (denominations == null) {
              p.m_lsalesbyvoucherlines = null;
           } else {
              p.m_lsalesbyvoucherlines = denominations;
          }
        }
        if (reportsections.contains("PAYMENTS_CUSTOMER;"))
        {
           // Every payment on tickets that have a customer; the inner join on CUSTOMERS leaves out
           // tickets whose customer id has no matching row.
           List customerpayments = new StaticSentence(app.getSession()
               , "SELECT C.NAME, C.CARD,  T.TICKETID, T.TICKETTYPE, P.PAYMENT, P.TOTAL  FROM TICKETS T, RECEIPTS R, PAYMENTS P, CUSTOMERS C   WHERE T.CUSTOMER IS NOT NULL AND T.ID = R.ID AND R.ID=P.RECEIPT AND T.CUSTOMER=C.ID AND R.MONEY = ? ORDER BY T.TICKETID"
               , SerializerWriteString.INSTANCE
               , new SerializerReadClass(CustomerLines.class)).list(cashindex);
            if (customerpayments == null) {
               p.m_lcustomerpayments = null;
            } else {
               p.m_lcustomerpayments = customerpayments;
            }
        }
        if (reportsections.contains("SALES_RETURNS;"))
        {
            // Lines of refund tickets (type 1) with product name, null when the line has no
            // product, and tax rate, ordered by ticket number.
            List salesreturns = new StaticSentence(app.getSession()
                   , "SELECT T.TICKETID, P.NAME, TL.UNITS, TL.PRICE, TAXES.RATE FROM TICKETLINES TL  JOIN TICKETS T ON TL.TICKET=T.ID AND T.TICKETTYPE=1   LEFT JOIN PRODUCTS P ON TL.PRODUCT=P.ID JOIN TAXES ON TAXES.ID = TL.TAXID  JOIN RECEIPTS R ON T.ID = R.ID WHERE R.MONEY = ? ORDER BY T.TICKETID"
                , SerializerWriteString.INSTANCE
                , new SerializerReadClass(SalesReturns.class)).list(cashindex);
                if (salesreturns == null) {
                    p.m_lsalesreturns = null;
                } else {
                    p.m_lsalesreturns = salesreturns;
                }
        }
        if (reportsections.contains("SALES_BY_USER;"))
        {
            // Per user: first and last receipt time and the summed units times price over that
            // user's ticket lines in the session, ordered by name.
            List salesbyusers = new StaticSentence(app.getSession()
                   , "SELECT PEOPLE.NAME, MIN(RECEIPTS.DATENEW) AS STARTDATE, MAX(RECEIPTS.DATENEW) AS ENDDATE, "
                           + " SUM(TICKETLINES.UNITS * TICKETLINES.PRICE) AS TOTAL FROM "
                           + " PEOPLE, RECEIPTS, TICKETS, TICKETLINES WHERE PEOPLE.ID = TICKETS.PERSON AND RECEIPTS.ID = TICKETS.ID  "
                           + " AND TICKETS.ID = TICKETLINES.TICKET AND RECEIPTS.MONEY = ? GROUP BY PEOPLE.NAME ORDER BY PEOPLE.NAME"
                , SerializerWriteString.INSTANCE
                , new SerializerReadClass(SalesByUser.class)).list(cashindex);
                if (salesbyusers == null) {
                    p.m_lsalesbyusers = null;
                } else {
                    p.m_lsalesbyusers = salesbyusers;
                }
        }
        if (reportsections.contains("SALES_LOG;"))
        {
            // One row per receipt of type 0 or 1, ordered by time; payments are summed through a
            // LEFT JOIN, and taxes come from a subquery already summed per receipt, so tax lines
            // do not multiply the rows.
            List salestickets = new StaticSentence(app.getSession()
                   , "SELECT RECEIPTS.DATENEW AS TICKET_DATE, TICKETS.TICKETID AS TICKET_NO, TICKETS.TICKETTYPE AS TICKET_TYPE,"
                           + " SUM(PAYMENTS.TOTAL) AS MONEY, SUM(T.TAX) AS TAX, CUSTOMERS.NAME AS CUSTOMER, CUSTOMERS.TAXID AS TAXID, RECEIPTS.ATTRIBUTES"
                           + " FROM RECEIPTS JOIN TICKETS ON RECEIPTS.ID = TICKETS.ID AND (TICKETS.TICKETTYPE=0 OR TICKETS.TICKETTYPE=1)"
                           + " LEFT JOIN PAYMENTS ON RECEIPTS.ID = PAYMENTS.RECEIPT LEFT JOIN (SELECT RECEIPT, SUM(TAXLINES.AMOUNT) AS TAX FROM TAXLINES GROUP BY RECEIPT) T"
                           + " ON T.RECEIPT=RECEIPTS.ID LEFT JOIN CUSTOMERS ON TICKETS.CUSTOMER = CUSTOMERS.ID WHERE RECEIPTS.MONEY = ?"
                           + " GROUP BY RECEIPTS.ID"
                           + " ORDER BY RECEIPTS.DATENEW"
                , SerializerWriteString.INSTANCE
                , new SerializerReadClass(SalesTickets.class)).list(cashindex);
                if (salestickets == null) {
                    p.m_lsalestickets = null;
                } else {
                    p.m_lsalestickets = salestickets;
                }
        }
        if (reportsections.contains("PURCHASE_LOG;"))
        {
            // One row per purchase invoice in the session's date window, using the same date and
            // status filter as the purchase totals above; base and tax are summed over the
            // invoice's tax rows.
            List purchasetickets = new StaticSentence(app.getSession()
                    , "SELECT P.DELIVERYDATE AS PI_DATE, P.REFERENCE AS PI_NO, P.STATUS, SUM(PT.BASEAMOUNT) AS MONEY, SUM(PT.TAXAMOUNT) AS TAX, "
                            + " S.NAME AS SUPPLIER, S.TAXID AS TRN "
                            + " FROM CLOSEDCASH CC, PURCHASEINVOICE P JOIN PURCHASEINVOICETAXES PT ON PT.PIID = P.ID JOIN SUPPLIERS S ON P.SUPPLIERID=S.ID "
                            + " WHERE (P.DELIVERYDATE>= DATE(CC.DATESTART) AND IF(CC.DATEEND IS NULL, 1=1 , P.DELIVERYDATE<=DATE(CC.DATEEND))) AND (P.STATUS =2 OR P.STATUS=-2) AND CC.MONEY = ?"
                            + " GROUP BY P.ID ORDER BY P.DELIVERYDATE "
                    , SerializerWriteString.INSTANCE
                    , new SerializerReadClass(PurchaseTickets.class)).list(cashindex);
                    if (purchasetickets == null) {
                    p.m_lpurchasetickets = null;
                    } else {
                    p.m_lpurchasetickets = purchasetickets;
                }
        }
        if (reportsections.contains("SALES_DELIVERY;"))
        {            
            // Receipts of this session that have a DELIVERYORDERS row, with line value, customer,
            // caller id and driver, grouped per ticket and ordered by driver name.
            List salesticketsdelivery = new StaticSentence(app.getSession()
                    , "SELECT TICKETS.TICKETID AS TICKET_NO, RECEIPTS.DATENEW AS TICKET_DATE, SUM(TICKETLINES.UNITS * TICKETLINES.PRICE) AS MONEY,"
                        + " CUSTOMERS.NAME AS CUSTOMER, CALLS.CALLERID, DRIVERS.DRIVERNAME"
                        + " FROM RECEIPTS"
                        + " LEFT JOIN TICKETS ON RECEIPTS.ID = TICKETS.ID"
                        + " LEFT JOIN TICKETLINES ON TICKETLINES.TICKET = TICKETS.ID"
                        + " LEFT JOIN CUSTOMERS ON TICKETS.CUSTOMER = CUSTOMERS.ID"
                        + " , DELIVERYORDERS"
                        + " LEFT JOIN CALLS ON DELIVERYORDERS.CALLID=CALLS.ID"
                        + " LEFT JOIN DRIVERS ON DELIVERYORDERS.DRIVERID=DRIVERS.ID"
                        + " WHERE RECEIPTS.ID = DELIVERYORDERS.RECEIPT AND RECEIPTS.MONEY = ?"
                        + " GROUP BY TICKETLINES.TICKET ORDER BY DRIVERS.DRIVERNAME"
                , SerializerWriteString.INSTANCE
                , new SerializerReadClass(SalesTicketsDelivery.class)).list(cashindex);
                if (salesticketsdelivery == null) {
                    p.m_lsalesticketsdelivery = null;
                } else {
                    p.m_lsalesticketsdelivery = salesticketsdelivery;
                }
        }        
        if (reportsections.contains("REMOVED_LINES;"))
        {
        // Removed lines are stored with the session id directly, so no join is needed; oldest
        // first.
        List removedlines = new StaticSentence(app.getSession()
                   , "SELECT DATENEW, TICKETID, PRODUCT, UNITS, PRICE, ATTRIBUTES, PERSON FROM LINESREMOVED WHERE MONEY = ?"
                           + " ORDER BY DATENEW"
                , SerializerWriteString.INSTANCE
                , new SerializerReadClass(RemovedLines.class)).list(cashindex);
                if (removedlines == null) {
                    p.m_lremovedlines = null;
                } else {
                    p.m_lremovedlines = removedlines;
                }
        }
        if (reportsections.contains("STOCK_DIARY;"))
        {
            // One row per product with stock diary movements inside the session window: positive
            // movements summed as stock in, negative ones as stock out (a negative number), and
            // the current quantity summed over all STOCKCURRENT rows of the product. This filter
            // compares full timestamps, not dates, and an open session has no end bound.
            List productstock = new StaticSentence(app.getSession()
                   , "SELECT PRODUCTS.NAME, PRODUCTS.PRICEBUY, CATEGORIES.NAME,"
                            + " (SELECT SUM(UNITS) FROM STOCKDIARY WHERE UNITS>0 AND PRODUCT=SC.PRODUCT AND DATENEW >=CLOSEDCASH.DATESTART "
                            + "AND IF(CLOSEDCASH.DATEEND IS NULL, 1, DATENEW <=CLOSEDCASH.DATEEND) GROUP BY PRODUCT) AS STOCKIN, "
                            + "(SELECT SUM(UNITS) FROM STOCKDIARY WHERE UNITS<0 AND PRODUCT=SC.PRODUCT AND DATENEW >=CLOSEDCASH.DATESTART "
                            + "AND IF(CLOSEDCASH.DATEEND IS NULL, 1, DATENEW <=CLOSEDCASH.DATEEND) GROUP BY PRODUCT) AS STOCKOUT, "
                            + "(SELECT SUM(UNITS) FROM STOCKCURRENT WHERE PRODUCT=SC.PRODUCT GROUP BY PRODUCT) AS CURRENTSTOCK FROM STOCKDIARY SC "
                            + "JOIN CLOSEDCASH ON CLOSEDCASH.MONEY = ? "
                            + "JOIN PRODUCTS ON PRODUCTS.ID = SC.PRODUCT "
                            + "JOIN CATEGORIES ON PRODUCTS.CATEGORY=CATEGORIES.ID "
                            + "WHERE SC.DATENEW >=CLOSEDCASH.DATESTART AND IF(CLOSEDCASH.DATEEND IS NULL, 1, SC.DATENEW <=CLOSEDCASH.DATEEND) "
                            + "GROUP BY SC.PRODUCT ORDER BY CATEGORIES.NAME, PRODUCTS.NAME "
                    , SerializerWriteString.INSTANCE
                    , new SerializerReadClass(ProductStockLine.class)).list(cashindex);
                    if (productstock == null) {
                    p.m_lproductstock = new ArrayList<>();
                    } else {
                    p.m_lproductstock = productstock;
                }
        }        
        // The SQL.CloseCash query runs once for the emptiness check, again for the null check and
        // a third time to read the text; only the first row's content is used.
        if (!getSQLCloseCash(app).list().isEmpty() && (getSQLCloseCash(app).list().get(0)) != null)
        {
            String strsql = getSQLCloseCash(app).list().get(0).toString();

            p.m_ldynsqllist = new ArrayList<>();
            // Runs every piece that is not blank and does not begin with '--'; the test uses the
            // untrimmed piece, so only a piece whose very first characters are '--' is skipped.
            String[] sqllines = strsql.split(";");
            for (String sqlline : sqllines) {                                   
                if (sqlline.trim().length() > 0)
                {
                    if (!sqlline.startsWith("--"))
                    {
                        // Each statement gets cashindex as its parameter, and every row becomes a
                        // DynSql holding all its columns as strings.
                        List sqlresult = new StaticSentence(app.getSession()
                          , sqlline
                          , SerializerWriteString.INSTANCE
                          , new SerializerReadClass(DynSql.class)).list(cashindex);

                        List<DynSql> dynlist;
                        if (sqlresult == null) {
                          dynlist = null;
                        } else {
                          dynlist = sqlresult;
                        }                
                        // Appending here keeps the list index aligned with the executed
                        // statements, so skipped pieces leave no gap.
                        p.m_ldynsqllist.add(dynlist);
                    } 
                }
            }
        }

        
        return p;
        
    }
    
    /**
     * Unboxes m_iPayments, which both factories set.
     */
    public int getPayments() {
        return m_iPayments;
    }
    
    /**
     * Maps the null sum of a session without payments to 0.0.
     */
    public double getTotal() {
        return m_dPaymentsTotal == null
                ? 0.0
                : m_dPaymentsTotal;
    }
    
    public String getHost() {
        return m_sHost;
    }
    
    public void setHost(String host) {
        m_sHost = host;
    }
    
    public String getId() {
        return m_sId;
    }
    
    public void setId(String id) {
        m_sId = id;
    }    
    
    public int getSequence() {
        return m_iSeq;
    }
    
    public void setSequence(int seq) {
        m_iSeq = seq;
    }    
    
    public java.util.Date getDateStart() {
        return m_dDateStart;
    }
    
    public void setDateStart(java.util.Date dValue) {
        m_dDateStart = dValue;
    }
    
    public void setDateEnd(java.util.Date dValue) {
        m_dDateEnd = dValue;
    }

    public java.util.Date getDateEnd() {
        return m_dDateEnd;
    }

    public void setActualCash(Double value) {
        m_dActualCash = value;
    }

    public void setActualCard(Double value) {
        m_dActualCard = value;
    }

    public void setNotes(String notes) {
        m_sNotes = notes;
    }

    public int getPrintCount() {
        return m_iPrintCount;
    }

    public void setPrintCount(int count) {
        m_iPrintCount = count;
    }

    /**
     * Formats the amount given to setActualCash; the field is null until that setter runs.
     */
    public String printActualCash() {
        return Formats.CURRENCY.formatValue(m_dActualCash);
    }

    public String printActualCard() {
        return Formats.CURRENCY.formatValue(m_dActualCard);
    }

    /**
     * Escapes XML special characters; most print methods returning free text do the same.
     */
    public String printNotes() {
        return StringUtils.encodeXML(m_sNotes);
    }
    
    public String printHost() {
        return StringUtils.encodeXML(m_sHost);
    }    

    public String printUserName() {
        return StringUtils.encodeXML(m_sUser);
    }    
    public String printSequence() {
        return Formats.INT.formatValue(m_iSeq);
    }        

    public String printDateStart() {
        return Formats.TIMESTAMP.formatValue(m_dDateStart);
    }  
    
    public String printDateEnd() {
        return Formats.TIMESTAMP.formatValue(m_dDateEnd);
    }    

    public String printPayments() {
        return Formats.INT.formatValue(m_iPayments);
    }
    
    public String printPaymentsTotal() {
        return Formats.CURRENCY.formatValue(m_dPaymentsTotal);
    }

    public List<PaymentsLine> getPaymentLines() {        
        return m_lpayments;
    }
           
    /**
     * Returns 0 when the sales query gave no row, while printSales hands the null to the
     * formatter.
     */
    public int getSales() {
        return m_iSales == null
                ? 0
                : m_iSales;
    }
    
    public String printSales() {
        return Formats.INT.formatValue(m_iSales);
    }
    
    public String printSalesBase() {
        return Formats.CURRENCY.formatValue(m_dSalesBase);
    }
    
    public String printSalesTaxes() {
        return Formats.CURRENCY.formatValue(m_dSalesTaxes);
    }
    
    /**
     * Base plus taxes, or null when either is missing: 100.00 and 5.00 print as 105.00.
     */
    public String printSalesTotal() {
        return Formats.CURRENCY.formatValue(m_dSalesBase == null
                ? null
                : m_dSalesTaxes == null
              ? null
              : m_dSalesBase + m_dSalesTaxes);
    }
    
    /**
     * The cash the drawer should hold: the sum of the cash payment lines (cash, cash refunds, cash
     * in and out).
     */
    public String printExpectedCash() {
        // Adds every payment line whose type begins with 'cash' and whose value is not null; lines
        // typed 'cash' 50.00 and 'magcard' 30.00 give 50.00, and an empty list gives 0.
        double cash = 0.0;
        for (PaymentsLine l : m_lpayments) {
            if (l.getType() != null && l.getType().startsWith("cash") && l.getValue() != null) {
                cash += l.getValue();
            }
        }
        return Formats.CURRENCY.formatValue(cash);
    }

    /**
     * The sales lines before ticket discounts.
     */
    public String printSalesGrossBase() {
        return Formats.CURRENCY.formatValue(m_dSalesBase);
    }

    /**
     * Ticket discounts: gross base plus taxes less what was paid, for example 100 + 5 - 95 = 10.
     */
    public String printDiscountTotal() {
        if (m_dSalesBase == null || m_dSalesTaxes == null || m_dPaymentsTotal == null) {
            return Formats.CURRENCY.formatValue(null);
        }
        // Values within half a cent of zero print as zero, so floating-point residue does not
        // show: 100.00 + 5.00 - 104.999 leaves 0.001 and prints as zero.
        double d = m_dSalesBase + m_dSalesTaxes - m_dPaymentsTotal;
        return Formats.CURRENCY.formatValue(Math.abs(d) < 0.005 ? 0.0 : d);
    }
    
    public String printPurchase() {
        return Formats.INT.formatValue(m_iPurchase);
    }    
    
    public String printPurchaseTotal() {
        return Formats.CURRENCY.formatValue(m_dPurchaseTotal);
    }
        
    public String printPurchaseTaxes() {
        return Formats.CURRENCY.formatValue(m_dPurchaseTaxes);
    } 
        
    public String printPurchaseBase() {
        // Subtracts the tax sum from m_dPurchaseTotal, or null when either is missing: 200.00 and
        // 20.00 give 180.00.
        return Formats.CURRENCY.formatValue(m_dPurchaseTotal == null
                ? null
                : m_dPurchaseTaxes == null
              ? null
              : m_dPurchaseTotal - m_dPurchaseTaxes);
    }
            
    public List<SalesLine> getSaleLines() {
       return m_lsales;
    }
        
    /**
     * Widens the Integer count to double; like the other product sales getters it unboxes, so it
     * needs emptyInstance or an enabled SALES_PRODUCTS section.
     */
    public double getProductSalesRows() {
        return m_iProductSalesRows;
    }
    
    public String printProductSalesRows() {
        return Formats.INT.formatValue(m_iProductSalesRows);
    }
    
    public double getProductSalesTotalUnits() {
        return m_dProductSalesTotalUnits;
    }
    
    public String printProductSalesTotalUnits() {
        return Formats.DOUBLE.formatValue(m_dProductSalesTotalUnits);
    }

    public double getProductSalesTotal() {
        return m_dProductSalesTotal;
    }    
    
    public String printProductSalesTotal() {
        return Formats.CURRENCY.formatValue(m_dProductSalesTotal);
    }

    public double getProductSalesCost() {
        return m_dProductSalesCost;
    }

    public String printProductSalesCost() {
        return Formats.CURRENCY.formatValue(m_dProductSalesCost);
    }
    
    public String printProductSalesDifference() {
        // Sales total less cost, e.g. 150.00 and 100.00 print 50.00; without a cost sum the total
        // itself is printed.
        if (m_dProductSalesCost != null) 
        {
            return Formats.CURRENCY.formatValue(m_dProductSalesTotal  - m_dProductSalesCost);
        } else {
            return Formats.CURRENCY.formatValue(m_dProductSalesTotal);
        }
                
    }
    
    public String printProductSalesDifferencePct() {
        if (m_dProductSalesCost != null) 
        {
            // Sales total divided by cost, times 100: 150.00 over 100.00 gives 150; '*' is
            // returned when there is no cost sum.
            return Formats.INT.formatValue(((m_dProductSalesTotal / m_dProductSalesCost) * 100));
        } else {
            return "*";
        }
                
    }
    
    public List<ProductSalesLine> getProductSalesLines() {
        return m_lproductsales;
    }
    
    
    public List<ProductStockLine> getProductStockLines() {
        return m_lproductstock;
    }
    
    public List<RemovedLines> getRemovedLines() {
        return m_lremovedlines;
    }
    
    /**
     * Null unless SQL.CloseCash had content; index i holds the rows of the i-th executed
     * statement.
     */
    public ArrayList<List<DynSql>> getSQLResult() {
        return m_ldynsqllist;
    } 
    
    /**
     * Groups the card lines by bank name on each call: a bank's first line starts an entry with
     * its amount and count 1, later lines add their amount and raise the count. Lines bank A
     * 10.00, bank B 5.00, bank A 7.00 give A 17.00 in 2 payments and B 5.00 in 1, sorted by name.
     * An exception is printed and the entries built so far are returned.
     */
    public List<SalesByCard> getSalesByCard() {
        List<SalesByCard> salesbycard = new ArrayList<>();
        Boolean blUpdate = false;
        if (m_lsalesbycard.size() > 0) {

        try {            
            for (int i = 0; i < m_lsalesbycard.size();i++)
            {
                SalesByCard sp = m_lsalesbycard.get(i);
                // Bank names in the new list are unique, so at most one entry matches; blUpdate
                // records whether one did and is reset before the next line.
                for (int j = 0; j<salesbycard.size();j++)
                {

                    // SalesByCard.readValues never leaves m_BankName null, so this equals call
                    // cannot throw.
                    if (salesbycard.get(j).m_BankName.equals(sp.m_BankName))
                    {
                        salesbycard.get(j).m_dAmount = salesbycard.get(j).m_dAmount + sp.m_dAmount;
                        SalesByCard card = salesbycard.get(j);
                        card.m_iPayments++;
                        blUpdate =true;
                    }
                }
                if (blUpdate == false)
                {
                    // Copies rather than reuses the source line, so merging never changes
                    // m_lsalesbycard and repeated calls give the same result.
                    salesbycard.add(new SalesByCard());
                    salesbycard.get(salesbycard.size()-1).m_BankInfo = sp.m_BankInfo;
                    salesbycard.get(salesbycard.size()-1).m_BankName = sp.m_BankName;
                    salesbycard.get(salesbycard.size()-1).m_dAmount = sp.m_dAmount;
                    salesbycard.get(salesbycard.size()-1).m_iPayments = sp.m_iPayments;
                }
                blUpdate =false;
            }
            
        } catch (Exception e) {
                System.out.println("Property Error " + e.toString());
        }
         CardComparator comparator = new CardComparator();
         Collections.sort(salesbycard, comparator);
        }
    return salesbycard;
    }
    
    public List<SalesByCheque> getSalesByCheque() {
        return m_lsalesbycheque;
    }    
    
    public List<SalesByOnline> getSalesByOnline() {
        return m_lsalesbyonline;
    }  
    
    public List<SalesByCash> getSalesByCash() {
        return m_lsalesbycash;
    }    
    
    public List<SalesTickets> getSalesTickets() {
        return m_lsalestickets;
    }    
    
    public List<PurchaseTickets> getPurchaseTickets() {
        return m_lpurchasetickets;
    }    
    
    public List<SalesTicketsDelivery> getDeliveryTickets() {
        return m_lsalesticketsdelivery;
    }  
    public List<CustomerLines> getCustomerPayments() {
        return m_lcustomerpayments;
    }    
    
    public List<SalesReturns> getSalesReturns() {
        return m_lsalesreturns;
    }
    
    public List<SalesByUser> getSalesByUser() {
        return m_lsalesbyusers;
    }
    
    /**
     * Returns 0.0 for text that is not a number, such as '12,5'; a null argument makes
     * Double.parseDouble throw NullPointerException, which is not caught here.
     */
    public double parseDouble(String val) {
        try {
            return Double.parseDouble(val);
        } catch(NumberFormatException nfe) {
            return 0.0;
        }
    }     
    
    /**
     * Returns 0 for text that is not an integer, including '3.0' and null, since Integer.parseInt
     * reports each with NumberFormatException.
     */
    public int parseInt(String val) {
        try {
            return Integer.parseInt(val);
        } catch(NumberFormatException nfe) {
            return 0;
        }
    }     
    
    /**
     * Scales by ten to the power of decimals, rounds half up with Math.round and scales back:
     * 1.236 with 2 gives round(123.6) = 124, then 1.24. Zero or negative decimals round to a whole
     * number, e.g. 7.5 gives 8.
     */
    public double roundDouble(double val, int decimals) {
        if (decimals>0) {
            return Math.round(val*Math.pow(10,decimals))/Math.pow(10,decimals);
        } else {
            return Math.round(val);
        }
    }   
    /**
     * Truncates toward zero through intValue before formatting, so 3.9 prints as 3; a null
     * argument throws.
     */
    public String formatInt(Double val) {
         return Formats.INT.formatValue(val.intValue());
    }

    public String formatCurrency(Double val) {
         return Formats.CURRENCY.formatValue(val);
    }    
    
    /**
     * Each currency line is read as four comma-separated fields, name, total, rate and given;
     * lines of the same name merge by adding total and given and keeping the first rate.
     * 'USD,10,3.67,36.70' and 'USD,5,3.67,18.35' give USD total 15 and given 55.05, sorted by
     * name. Lines with fewer than four fields, including the empty text stored for a null TRANSID,
     * are skipped; a non-numeric field throws NumberFormatException out of this method.
     */
    public List<CurrencyDenomination> getSalesByCurrency() {        
        List<CurrencyDenomination> lCurrency = new ArrayList<>();
        
        
        boolean match = false;
        // A null source list gives an empty result rather than null, unlike
        // getVoucherDenomination.
        if (m_lsalesbycurrency == null) {
            return lCurrency;
        }
        for (int i = 0; i < m_lsalesbycurrency.size(); i++) 
        {
            SalesByCurrency vl = m_lsalesbycurrency.get(i);
            String[] vSplit = vl.m_CurrencyInfo.split(",");
            if (vSplit.length >= 4)
            {
                CurrencyDenomination vd = new CurrencyDenomination();
                vd.m_sCurrency = vSplit[0].trim();
                vd.m_dTotal = new Double(vSplit[1]);
                vd.m_dRate = new Double(vSplit[2]);
                vd.m_dGiven = new Double(vSplit[3]);
                match = false;
                for (int k = 0; k < lCurrency.size(); k++) {
                    if (lCurrency.get(k).m_sCurrency.equals(vd.m_sCurrency))
                    {
                        lCurrency.get(k).m_dTotal = lCurrency.get(k).m_dTotal + vd.m_dTotal;
                        lCurrency.get(k).m_dGiven = lCurrency.get(k).m_dGiven + vd.m_dGiven;
                        match = true;
                    }
                }
                if (match == false) 
                {
                    lCurrency.add(vd);
                }

            }
        }

        CurrencyComparator comparator = new CurrencyComparator();
        Collections.sort(lCurrency, comparator);
        
        return lCurrency;
    } 
    
    /**
     * Each voucher line holds comma-separated entries of the form name##denomination=count; each
     * entry becomes a VoucherDenomination with total count times denomination, and entries with
     * equal name and denomination merge by adding count and total. 'Gift##50=2' and 'Gift##50=1'
     * give Gift, 50, count 3, total 150. Entries without '##' are skipped; the result is sorted by
     * name, or null when m_lsalesbyvoucherlines is null.
     */
    public List<VoucherDenomination> getVoucherDenomination() {
        List<VoucherDenomination> lVoucher = new ArrayList<>();
        
        
        boolean match = false;
        if (m_lsalesbyvoucherlines != null)
        {
        for (int i = 0; i < m_lsalesbyvoucherlines.size(); i++) 
        {
            SalesByVoucherLines vl = m_lsalesbyvoucherlines.get(i);
            String[] vSplit = vl.m_VoucherInfo.split(",");
            if (vSplit.length > 0)
            {
                for (int j = 0; j<vSplit.length; j++)
                {
                    String[] vName = vSplit[j].split("=");
                    if (vName.length > 0)
                    {
                        String[] vDenom = vName[0].split("##");
                        if (vDenom.length > 1)
                        {
                            VoucherDenomination vd = new VoucherDenomination();
                            vd.m_VoucherName = vDenom[0].trim();
                            vd.m_Denomination = Double.parseDouble(vDenom[1]);
                            vd.m_dCount = Integer.parseInt(vName[1]);
                            vd.m_dVoucherTotal = vd.m_dCount * vd.m_Denomination;
                            match = false;
                            for (int k = 0; k < lVoucher.size(); k++) {
                                // Denominations compare by Double value, so entries written '50'
                                // and '50.0' merge.
                                if (lVoucher.get(k).m_VoucherName.equals(vd.m_VoucherName) && lVoucher.get(k).m_Denomination.equals(vd.m_Denomination))
                                {
                                    lVoucher.get(k).m_dCount = lVoucher.get(k).m_dCount + vd.m_dCount;
                                    lVoucher.get(k).m_dVoucherTotal = lVoucher.get(k).m_dVoucherTotal + vd.m_dVoucherTotal;
                                    match = true;
                                }
                            }
                            if (match == false) 
                            {
                                lVoucher.add(vd);
                            }
                            
                        }
                    }
                }
            }
        }

        VoucherComparator comparator = new VoucherComparator();
        Collections.sort(lVoucher, comparator);
        
        return lVoucher;
        } else {
             return null;
        }
    }     
    
    /**
     * Orders by voucher name with the case-sensitive String.compareTo, so 'Zeta' sorts before
     * 'alpha'; Collections.sort is stable, so equal names keep their order. Being an inner class,
     * it needs an enclosing PaymentsModel instance.
     */
    public class VoucherComparator implements Comparator<VoucherDenomination> {
     
    @Override
    public int compare(VoucherDenomination vd1, VoucherDenomination vd2) {
        if (vd1.m_VoucherName.compareTo(vd2.m_VoucherName) > 0)
        {
            return 1;
        } else if (vd1.m_VoucherName.compareTo(vd2.m_VoucherName) < 0)
         {
        return -1;
        } else {
            return 0;
        }
    }
}   
    /**
     * Same ordering, by currency name.
     */
    public class CurrencyComparator implements Comparator<CurrencyDenomination> {
     
    @Override
    public int compare(CurrencyDenomination vd1, CurrencyDenomination vd2) {
        if (vd1.m_sCurrency.compareTo(vd2.m_sCurrency) > 0)
        {
            return 1;
        } else if (vd1.m_sCurrency.compareTo(vd2.m_sCurrency) < 0)
         {
        return -1;
        } else {
            return 0;
        }
    }
}

    /**
     * Same ordering, by bank name; the empty name given to lines without a bank sorts first.
     */
    public class CardComparator implements Comparator<SalesByCard> {
     
    @Override
    public int compare(SalesByCard vd1, SalesByCard vd2) {
        if (vd1.m_BankName.compareTo(vd2.m_BankName) > 0)
        {
            return 1;
        } else if (vd1.m_BankName.compareTo(vd2.m_BankName) < 0)
         {
        return -1;
        } else {
            return 0;
        }
    }
}
    
    /**
     * Shows the total left by the latest getSalesByProperty call; before any call it is the zero
     * set at load, or null when SALES_BY_ATTRIBUTE was not enabled.
     */
    public String printPropertySalesTotal() {
        return Formats.CURRENCY.formatValue(m_dPropertySalesTotal);
    }    
    
    /**
     * Groups the attribute-bearing payments by one attribute's value, looked up through each row's
     * CaselessProperties; a payment without it goes under 'Standard', and values differing only in
     * case merge into the first spelling, adding amount and count. Payments 10.00 'Red', 5.00
     * 'red' and 4.00 without the attribute give Red 15.00 in 2 and Standard 4.00 in 1, in order of
     * first appearance, and set the total to 19.00. Returns null when the rows were never loaded;
     * an exception is printed and the partial list returned.
     */
    public ArrayList<SalesByProperty> getSalesByProperty(String propertyName) {
        ArrayList<SalesByProperty> salesbyproperty = new ArrayList<>();
        // Resetting here keeps repeated calls from adding the amounts twice; the total covers
        // every payment, whatever property is asked for.
        m_dPropertySalesTotal = new Double(0.0);
        if (m_lsaleswithattributes != null) {
           if (m_lsaleswithattributes.size() > 0) {

           try {            
               for (int i = 0; i < m_lsaleswithattributes.size();i++)
               {
                   SalesWithAttributes swa = m_lsaleswithattributes.get(i);
                   SalesByProperty sp = new SalesByProperty();
                   if  (swa.getAttributes().getProperty(propertyName) != null)
                   {
                      sp.setPropertyName(m_lsaleswithattributes.get(i).getAttributes().getProperty(propertyName));
                   } else
                   {
                      sp.setPropertyName("Standard");
                   }
                   sp.setSaleAmount(m_lsaleswithattributes.get(i).getSaleAmount());
                   sp.setCount(1);
                   m_dPropertySalesTotal = m_dPropertySalesTotal + m_lsaleswithattributes.get(i).getSaleAmount();
                   Boolean blUpdate = false;
                   if (salesbyproperty.size() > 0)
                   {
                        for (int j = 0; j<salesbyproperty.size();j++)
                        {

                           SalesByProperty sbp = salesbyproperty.get(j);
                           //Check to see if already introduced
                           if (sp.getPropertyValue().compareToIgnoreCase(sbp.getPropertyValue())==0)
                           {
                               sbp.setSaleAmount(sbp.getSaleAmount()+ sp.getSaleAmount());
                               sbp.setCount((sbp.getCount() + 1 ));
                               salesbyproperty.set(j, sbp);
                               blUpdate = true;
                           }
                        if (blUpdate==true)
                        {
                           // Setting j to the size ends the scan after the first match.
                           j = salesbyproperty.size();
                        }
                        }
                    if (blUpdate==false)
                    {
                       salesbyproperty.add(sp);
                    }
                }

               else
               {
                    salesbyproperty.add(sp);
                }
           }
       } catch (Exception e) {
               System.out.println("Property Error " + e.toString());
       }
       }
         return salesbyproperty;
       } else {
           return null;

       }        
    }
    
    /**
     * Lists the attribute's value for each payment that has it, one entry per payment with no
     * merging, so repeated values repeat; payments without it are left out. Null when the rows
     * were never loaded.
     */
    public ArrayList<ValueByProperty> getValueByProperty(String propertyName) {
        ArrayList<ValueByProperty> valuebyproperty = new ArrayList<>();
        if (m_lsaleswithattributes != null) {
           if (m_lsaleswithattributes.size() > 0) {

           try {            
               for (int i = 0; i < m_lsaleswithattributes.size();i++)
               {
                   SalesWithAttributes swa = m_lsaleswithattributes.get(i);
                   ValueByProperty vp = new ValueByProperty();
                   if  (swa.getAttributes().getProperty(propertyName) != null)
                   {
                      vp.setPropertyValue(swa.getAttributes().getProperty(propertyName));
                      valuebyproperty.add(vp);
                   }
               }
       } catch (Exception e) {
               System.out.println("Property Error " + e.toString());
       }
       }
         return valuebyproperty;
       } else {
           return null;

       }        
    }        
    
    /**
     * Table model read live from m_lpayments on every call, so it reflects the list as it stands;
     * header names are looked up in AppLocal each time, and columns 0 to 2 give the raw payment
     * type, value and account head.
     */
    public AbstractTableModel getPaymentsModel() {
        return new AbstractTableModel() {
            @Override
            public String getColumnName(int column) {
                return AppLocal.getIntString(ACCOUNTHEADERS[column]);
            }
            @Override
            public int getRowCount() {
                return m_lpayments.size();
            }
            @Override
            public int getColumnCount() {
                return ACCOUNTHEADERS.length;
            }
            @Override
            public Object getValueAt(int row, int column) {
                PaymentsLine l = m_lpayments.get(row);
                switch (column) {
                    case 0: return l.getType();
                    case 1: return l.getValue();
                    case 2: return l.getAccount();
                    case 3: return l.getNote();
                    default: return null;
                }
            }
        };
    }     

/**
 * One tax-category row: column 1 is the category name, column 2 the summed tax amount.
 */
public static class SalesLine implements SerializableRead {
        
        private String m_SalesTaxName;
        private Double m_SalesTaxes;

	public void readValues(DataRead dr) throws BasicException {
            m_SalesTaxName = dr.getString(1);
            m_SalesTaxes = dr.getDouble(2);
	}
        public String printTaxName() {
            return m_SalesTaxName;
        }
        public String printTaxes() {
            return Formats.CURRENCY.formatValue(m_SalesTaxes);
        }

        public String getTaxName() {
            return m_SalesTaxName;
        }
        public Double getTaxes() {
            return m_SalesTaxes;
        }
    }    
    
    /**
     * Same pattern over m_lsales, which both factories set to a list.
     */
    public AbstractTableModel getSalesModel() {
        return new AbstractTableModel() {
            @Override
            public String getColumnName(int column) {
                return AppLocal.getIntString(SALEHEADERS[column]);
            }
            @Override
            public int getRowCount() {
                return m_lsales.size();
            }
            @Override
            public int getColumnCount() {
                return SALEHEADERS.length;
            }
            @Override
            public Object getValueAt(int row, int column) {
                SalesLine l = m_lsales.get(row);
                switch (column) {
                    case 0: return l.getTaxName();
                    case 1: return l.getTaxes();
                    default: return null;
                }
            }
        };
    }
    
/**
 * One row of the per-product sales query, with the taxed total worked out while reading.
 */
public static class ProductSalesLine implements SerializableRead {

        private String m_ProductName;
        private Double m_TotalUnits;
        private Double m_TotalSales;
        private Double m_TaxRate;
        private Double m_TotalSalesTax;
        private String m_Category;
        private String m_ParentCategory;
        private Double m_PriceBuy;
        private Double m_PriceSell;
        

	public void readValues(DataRead dr) throws BasicException {
            // A missing product name becomes '*'; the rate column is null-checked as text and
            // defaults to 0.0, so the rate is never null for the product below.
            if (dr.getString(1) != null) 
            {
                m_ProductName = dr.getString(1);
            } else 
            {
                m_ProductName = "*";
            }
            m_TotalUnits = dr.getDouble(2);
            m_TotalSales = dr.getDouble(3);
            if (dr.getString(4) != null) 
            {
           m_TaxRate = dr.getDouble(4); 
            } else {
              m_TaxRate = 0.0;
            }
            // Taxed total as sales times one plus rate: 100.00 at rate 0.05 gives 105.00.
            m_TotalSalesTax = (m_TotalSales * (1 + m_TaxRate));
            if (dr.getString(5) != null) 
            {
                m_Category = dr.getString(5);
            } else {
                m_Category = "*";
            }
            if (dr.getString(6) != null) 
            {
                m_ParentCategory = dr.getString(6);
            } else {
                // A missing parent category stays null, while a missing category becomes '*'.
                m_ParentCategory = null;
            }            
            m_PriceBuy = dr.getDouble(7);
            m_PriceSell = dr.getDouble(8);
	}

        public String printProductName() {
            return StringUtils.encodeXML(m_ProductName);
        }
        public String printUnits() {
            return Formats.DOUBLE.formatValue(m_TotalUnits);
        }
        
        public Double getUnits() {
            return m_TotalUnits;
        }
        public String printSales() {
            return Formats.CURRENCY.formatValue(m_TotalSales);
        }
        public Double getSales() {
            return m_TotalSales;
        }
        public String printCost() {
            return Formats.CURRENCY.formatValue(getCost());
        }
        /**
         * Units times buy price, e.g. 3 units at 2.50 give 7.50, or 0.0 when the buy price is
         * null, as for lines without a product.
         */
        public Double getCost() {
            if (m_PriceBuy != null) {
                return  (m_TotalUnits * m_PriceBuy);
            } else {
                return 0.0;
            }
        }
        public String printTaxRate() {
            return Formats.PERCENT.formatValue(m_TaxRate);
        }
        public Double getTaxRate() {
            return m_TaxRate;
        }       
        public Double getSalesTax() {
            return m_TotalSalesTax;
        }       
        public String printSalesTax() {
            return Formats.CURRENCY.formatValue(m_TotalSalesTax);
        }
        public String printCategoryName()
        {
            return StringUtils.encodeXML(m_Category);
        }
        public String printParentCategoryName()
        {
            return StringUtils.encodeXML(m_ParentCategory);
        } 
        public String printPriceBuy() {
            return Formats.CURRENCY.formatValue(m_PriceBuy);
        }
        public Double getPriceBuy() {
            return m_PriceBuy;
        }
        public String printPriceSell() {
            return Formats.CURRENCY.formatValue(m_PriceSell);
        }
        public Double getPriceSell() {
            return m_PriceSell;
        }        
    }

/**
 * One product's stock movement in the session window; null in, out or current quantities become
 * 0.0.
 */
public static class ProductStockLine implements SerializableRead {

        private String m_ProductName;
        private Double m_PriceBuy;
        private String m_Category;
        private Double m_StockIn;
        private Double m_StockOut;
        private Double m_CurrentStock;
        private Double m_StockValue;        

	public void readValues(DataRead dr) throws BasicException {
            m_ProductName = dr.getString(1);
            m_PriceBuy = dr.getDouble(2);
            m_Category = dr.getString(3);
            if (dr.getDouble(4) != null)
            {
                m_StockIn = dr.getDouble(4);
            } else {
                m_StockIn = 0.0;
            }
            if (dr.getDouble(5) != null)
            {
   
                m_StockOut  = dr.getDouble(5);
            } else {
                m_StockOut = 0.0;
            }
            if (dr.getDouble(6) != null)
            {
   
                m_CurrentStock = dr.getDouble(6);
            } else {
                m_CurrentStock = 0.0;
            }            
            // Value of current stock at the buy price: 12 units at 1.50 give 18.00.
            m_StockValue = (m_CurrentStock * m_PriceBuy);

            }

        public String printProductName() {
            return StringUtils.encodeXML(m_ProductName);
        }
        public Double getStockIn() {
            return m_StockIn;
        }
        public Double getStockOut() {
            return m_StockOut;
        }
        public Double getCurrentStock() {
            return m_CurrentStock;
        }   
        public Double getPriceBuy() {
            return m_PriceBuy;
        }         
        public Double getStockValue() {
            return m_StockValue;
        }         
        public String printStockIn() {
            return Formats.DOUBLE.formatValue(m_StockIn);
        }
        public String printStockOut() {
            return Formats.DOUBLE.formatValue(m_StockOut);
        } 
        public String printCurrentStock() {
            return Formats.DOUBLE.formatValue(m_CurrentStock);
        }  
        public String printPriceBuy() {
            return Formats.CURRENCY.formatValue(m_PriceBuy);
        }         
        public String printStockValue() {
            return Formats.CURRENCY.formatValue(m_StockValue);
        }                
        public String printCategoryName()
        {
            return StringUtils.encodeXML(m_Category);
        }

    }
    
/**
 * One removed ticket line with its attributes parsed from XML.
 */
public static class RemovedLines implements SerializableRead {

        private String m_Product;
        private java.util.Date m_Date;
        private String m_TicketID;
        private Double m_Units;
        private Double m_Price;
        private CaselessProperties m_Properties;
        private String m_User;
        

    @Override
	public void readValues(DataRead dr) throws BasicException {
            m_Date = dr.getTimestamp(1);
            m_TicketID = dr.getString(2);
            m_Product = dr.getString(3);
            m_Units = dr.getDouble(4);
            m_Price = dr.getDouble(5);
           	
            // Get attributes... 
            m_Properties = new CaselessProperties();
            // The attribute column holds properties in XML form; a null column leaves them empty,
            // and an IOException is ignored, so the row keeps the properties as they stand.
            try {
                byte [] img = dr.getBytes(6);
                if (img != null) {
                    m_Properties.loadFromXML(new ByteArrayInputStream(img));
                }
            } catch (IOException e) {}             
            m_User = dr.getString(7);
        }

        public String printProductName() {
            return StringUtils.encodeXML(m_Product);
        } 
        public String printTicketId() {
            return StringUtils.encodeXML(m_TicketID);
        } 
        public String printProductUnits() {
            return Formats.DOUBLE.formatValue(m_Units);
        }
        public Double getProductUnits() {
            return m_Units;
        }         
        public String printProductPrice() {
            return Formats.CURRENCY.formatValue(m_Price);
        }
        public Double getProductPrice() {
            return m_Price;
        }         
        public String printDate(){
            return Formats.TIMESTAMP.formatValue(m_Date);
        }
        public CaselessProperties getAttributes() {
            return m_Properties;
        }
        public String printUser() {
            return m_User;
        }        
}

/**
 * Holds one result row of a statement from SQL.CloseCash, every column read as a string in column
 * order, so it works for any column count.
 */
public static class DynSql implements SerializableRead {

        private ArrayList<String> result;
        

        public DynSql() {
            result = new ArrayList<>();
        } 


    @Override
	public void readValues(DataRead dr) throws BasicException {
        // DataRead columns are numbered from 1 while printValue indexes from 0: column 1 is
        // printValue(0).
        for (int i=1;i<=dr.getDataField().length ;i++) {
             result.add(dr.getString(i));
        }
    }       
    
     /**
      * An index past the last column returns an empty string; a negative index still throws from
      * ArrayList.get.
      */
     public String printValue(int i) {
            if (i<result.size()) {
               return result.get(i);
            } else {
               return "";
            }
        }        
}

/**
 * Aggregate built by getSalesByProperty: attribute value, summed amount and number of payments.
 */
public static class SalesByProperty {

        private String m_PropertyName;
        private Double m_Amount;
        private Integer m_Count;
        
        public void setPropertyName(String propertyName){
            m_PropertyName = propertyName;
        }
        public void setSaleAmount(Double amount){
            m_Amount = amount;
        }
        public void setCount(Integer count){
            m_Count = count;
        }
        public String getPropertyValue(){
            return m_PropertyName;
        }
        public Double getSaleAmount(){
            return m_Amount;
        }
        public Integer getCount(){
            return m_Count;
        }
        public String printPropertyName() {
            return StringUtils.encodeXML(m_PropertyName);
        }
        public String printCount() {
            return Formats.INT.formatValue(m_Count);
        }
        public String printSaleAmount() {
            return Formats.CURRENCY.formatValue(m_Amount);
        }

    }

/**
 * One attribute value, produced by getValueByProperty.
 */
public static class ValueByProperty 
{

        private String m_PropertyValue;


        public void setPropertyValue(String propertyValue) 
        {
            m_PropertyValue = propertyValue;
        }

        public String getPropertyValue(){
            return m_PropertyValue;
        }

        public String printPropertyValue() {
            return StringUtils.encodeXML(m_PropertyValue);
        }
        


    }

/**
 * A sale payment total with its receipt's attributes parsed from XML; unreadable attribute data is
 * ignored as in RemovedLines.
 */
public static class SalesWithAttributes implements SerializableRead {

        private Double m_Amount;
        private CaselessProperties m_Properties;
        

    @Override
	public void readValues(DataRead dr) throws BasicException {
            m_Amount = dr.getDouble(1);  
           	
            // Get attributes... 
            m_Properties = new CaselessProperties();

            try {
                byte [] img = dr.getBytes(2);
                if (img != null) {
                    m_Properties.loadFromXML(new ByteArrayInputStream(img));
                }
            } catch (IOException e) {}             
        }

        public Double getSaleAmount(){
            return m_Amount;
        }
        public CaselessProperties getAttributes(){
            return m_Properties;
        }

    }

/**
 * One grouped payment row: type, summed total, account head and note.
 */
public static class PaymentsLine implements SerializableRead {

        private String m_PaymentType;
        private Double m_PaymentValue;
        private String m_Accounthead;
        private String m_PaymentNote;

	@Override
        public void readValues(DataRead dr) throws BasicException {
            m_PaymentType = dr.getString(1);
            m_PaymentValue = dr.getDouble(2);
            m_Accounthead = dr.getString(3);
            m_PaymentNote = dr.getString(4);
            
	}

        /**
         * Looks up a localized label under 'transpayment.' plus the raw type, e.g.
         * 'transpayment.cash'.
         */
        public String printType() {
            return AppLocal.getIntString("transpayment." + m_PaymentType);
        }
        public String getType() {
            return m_PaymentType;
        }
        
        public String printAccount() {
            return StringUtils.encodeXML(m_Accounthead);
        }
        public String getAccount() {
            return m_Accounthead;
        }
        
        public String printNote() {
            return StringUtils.encodeXML(m_PaymentNote);
        }
        public String getNote() {
            return m_PaymentNote;
        }        
        
        public String printValue() {
            return Formats.CURRENCY.formatValue(m_PaymentValue);
        }
        public Double getValue() {
            return m_PaymentValue;
        }
    }

/**
 * Reads the nine CLOSEDCASH columns in the order getCashSequence selects them; column 1 is MONEY,
 * the session id that getID returns.
 */
public static class CloseCashInfo implements SerializableRead {
        
        private String m_sId;
        private int m_iSequence;
        private Date m_dStartDate;
        private Date m_dEndDate;
        private String m_sHost;
        private Double m_dActualCash;
        private Double m_dActualCard;
        private String m_sNotes;
        private int m_iPrintCount;

        @Override
        public void readValues(DataRead dr) throws BasicException {
        m_sId = dr.getString(1);
        m_iSequence = dr.getInt(2);
        m_dStartDate = dr.getTimestamp(3);
        m_dEndDate = dr.getTimestamp(4);
        m_sHost = dr.getString(5);
        m_dActualCash = dr.getDouble(6);
        m_dActualCard = dr.getDouble(7);
        m_sNotes = dr.getString(8);
        m_iPrintCount = dr.getInt(9);
        }

        public Double getActualCash() {
            return m_dActualCash;
        }
        public Double getActualCard() {
            return m_dActualCard;
        }
        public String printNotes() {
            return m_sNotes;
        }
        public int getPrintCount() {
            return m_iPrintCount;
        }
        
        public String getID(){
            return m_sId;
        }
        public void setID(String id){
            m_sId = id;
        }   
        public String getHost(){
            return m_sHost;
        }
        public void setHost(String host){
            m_sHost = host;
        }          
        public int getSequence(){
            return m_iSequence;
        }
        public void setSequence(int iSeq){
            m_iSequence = iSeq;
        }
        public Date getStartDate(){
            return m_dStartDate;
        }
        public Date getEndDate(){
            return m_dEndDate;
        }        
        public void setStartDate(Date dsDate){
			m_dStartDate = dsDate;
        }
        public void setEndDate(Date dsDate){
			m_dEndDate = dsDate;
        }        

    }    
    
/**
 * One refund line; the taxed unit price is worked out while reading.
 */
public static class SalesReturns implements SerializableRead {

        private String m_TicketId;
        private String m_ProductName;
        private Double m_ProductUnits;
        private Double m_ProductPrice;
        private Double m_TaxRate;
        private Double m_ProductPriceTax;

        @Override
        public void readValues(DataRead dr) throws BasicException {
            m_TicketId = dr.getString(1);
            m_ProductName = dr.getString(2);
            m_ProductUnits = dr.getDouble(3);
            m_ProductPrice = dr.getDouble(4);
            if (dr.getString(5) != null) 
            {
                m_TaxRate = dr.getDouble(5);
            } else {
                m_TaxRate = 0.0;
            }            
            // Unit price with tax, not multiplied by units: 20.00 at rate 0.10 gives 22.00.
            m_ProductPriceTax = (m_ProductPrice + (m_ProductPrice * m_TaxRate));
	}
        public String printProductName() {
            return StringUtils.encodeXML(m_ProductName);
        }
        public String printReceiptNumber() {
            return StringUtils.encodeXML(m_TicketId);
        }                        
        public String printProductUnits() {
            return Formats.DOUBLE.formatValue(m_ProductUnits);
        }
        public Double getProductUnits() {
            return m_ProductUnits;
        } 
        public String printProductPrice() {
            return Formats.CURRENCY.formatValue(m_ProductPrice);
        }
        public Double getProductPrice() {
            return m_ProductPrice;
        }         
        public String printTaxRate() {
            return Formats.PERCENT.formatValue(m_TaxRate);
        }        
        public Double getTaxRate(){
            return m_TaxRate;
        }
        public Double getProductPriceTax(){
            return m_ProductPriceTax;
        }        
        public String printProductPriceTax() {
            return Formats.CURRENCY.formatValue(m_ProductPriceTax);
        }
    }
    
/**
 * A card payment row; m_iPayments starts at 1, so each row counts once when getSalesByCard merges
 * rows of the same bank.
 */
public static class SalesByCard implements SerializableRead {

        private String m_BankInfo;
        private Integer m_iPayments = 1;
        private Double m_dAmount;
        private String m_BankName;


    @Override
	public void readValues(DataRead dr) throws BasicException {
            m_dAmount = dr.getDouble(1);
            m_BankInfo = dr.getString(2);
            if (m_BankInfo != null)
            {
                // The bank name is the second of exactly two '##'-separated parts unless that part
                // is the text 'null': 'A##B' gives 'B', while 'A', 'A##B##C' or a null TRANSID
                // give an empty name.
                String[] bankname = m_BankInfo.split("##");
                if (bankname.length == 2) 
                {
                    if (!(bankname[1]).equals("null")) 
                    {
                        m_BankName = bankname[1];
                    } else 
                    {
                        m_BankName = "";
                    }
                } else {
                    m_BankName = "";
                }
            } else {
                    m_BankName = "";
            }
        }

        public String printBankName() {            
            return StringUtils.encodeXML(m_BankName);
        }
        
        public String printAmount() {            
            return Formats.CURRENCY.formatValue(m_dAmount);
        }
        public Double getAmount() {            
            return m_dAmount;
        }

        public int getPayments() {           
            return m_iPayments;
        }
        public String printPayments() {           
            return Formats.INT.formatValue(m_iPayments);
        }


    }

/**
 * Reads ticket number, TRANSID and total; m_Service holds the TRANSID.
 */
public static class SalesByOnline implements SerializableRead {

        private String m_Receipt;
        private String m_Service;
        private Double m_dAmount;


    @Override
	public void readValues(DataRead dr) throws BasicException {
            m_Receipt = dr.getString(1);
            m_Service = dr.getString(2);
            m_dAmount = dr.getDouble(3)
                    ;  
        }

        public String printService() {            
            return StringUtils.encodeXML(m_Service);
        }
        
        public String printReceiptNo() {
            return m_Receipt ;
        }  
        
        public String printAmount() {
            return Formats.CURRENCY.formatValue(m_dAmount);
        }
        
        public Double getAmount() {
            return m_dAmount;
        }        


    }    

/**
 * Same layout as SalesByOnline, filled from the cash payment query.
 */
public static class SalesByCash implements SerializableRead {

        private String m_Receipt;
        private String m_Service;
        private Double m_dAmount;


    @Override
	public void readValues(DataRead dr) throws BasicException {
            m_Receipt = dr.getString(1);
            m_Service = dr.getString(2);
            m_dAmount = dr.getDouble(3)
                    ;  
        }

        public String printService() {            
            return StringUtils.encodeXML(m_Service);
        }
        
        public String printReceiptNo() {
            return m_Receipt ;
        }  
        
        public String printAmount() {
            return Formats.CURRENCY.formatValue(m_dAmount);
        }
        
        public Double getAmount() {
            return m_dAmount;
        }        


    }
    
public static class SalesByCheque implements SerializableRead {

        private String m_ChequeNo;
        private String m_BankName;
        private String m_ChequeDate;
        private String m_ChequeInfo;
        private String m_Receipt;
        private Double m_dChequeAmount;


    @Override
	public void readValues(DataRead dr) throws BasicException {
            m_Receipt = dr.getString(1);
            m_dChequeAmount = dr.getDouble(2);
            m_ChequeInfo = dr.getString(3);
            // TRANSID splits on '##' into cheque number, bank and date: with at least two parts
            // number and bank are set and the date defaults to '-', and only exactly three parts
            // set the date. A part holding the text 'null' becomes '-'; with fewer than two parts
            // all three stay null.
            String[] chequeInfo = m_ChequeInfo == null ? new String[0] : m_ChequeInfo.split("##");
             if (chequeInfo.length >= 2) 
             {
                if (!(chequeInfo[0]).equals("null")) 
                {
                    m_ChequeNo = chequeInfo[0];
                } else 
                {
                    m_ChequeNo = "-";
                }     
                if (!(chequeInfo[1]).equals("null")) 
                {
                    m_BankName = chequeInfo[1];
                } else 
                {
                    m_BankName = "-";
                }                                             
                    m_ChequeDate = "-";
             }
             if (chequeInfo.length == 3) 
             {
                if (!(chequeInfo[2]).equals("null")) 
                {
                    m_ChequeDate = chequeInfo[2];
                } else 
                {
                    m_ChequeDate = "-";
                }                 
             }

        }


        
        public String printChequeNo() {            
            return StringUtils.encodeXML(m_ChequeNo);
        }

        public String printBankName() {            
            return StringUtils.encodeXML(m_BankName);
        }
        
        public String printChequeDate() {            
            return StringUtils.encodeXML(m_ChequeDate);
        
        }                
        
        public String printReceiptNo() {
            return m_Receipt.toString();
        }  
        
        public String printChequeAmount() {
            return Formats.CURRENCY.formatValue(m_dChequeAmount);
        }                 
    }    
    
    /**
     * Grouped voucher entry built by getVoucherDenomination; as an inner class it needs an
     * enclosing PaymentsModel instance.
     */
    public class VoucherDenomination 
    {
        private String m_VoucherName;
        private Double m_Denomination;
        private Integer m_dCount;
        private Double m_dVoucherTotal;
                
        public String printVoucherName() {      
            return StringUtils.encodeXML(m_VoucherName);
        }
        
        public String printVoucherValue() {         
            return Formats.CURRENCY.formatValue(m_Denomination);
        }   

        public String printVoucherTotal() {         
            return Formats.CURRENCY.formatValue(m_dVoucherTotal );
        } 

        public Double getVoucherTotal() {         
            return m_dVoucherTotal;
        }        
        
        /**
         * Uses Integer.toString rather than a Formats formatter, so the count prints without
         * locale grouping.
         */
        public String printVoucherCount() {         
            return m_dCount.toString();
        } 
        public Integer getVoucherCount() {         
            return m_dCount;
        }    
    }

/**
 * Keeps the TRANSID with every '{' and '}' removed, or an empty string when it is null, so
 * getVoucherDenomination never splits a null.
 */
public static class SalesByVoucherLines implements SerializableRead {

        private String m_VoucherInfo;


    @Override
	public void readValues(DataRead dr) throws BasicException {
            if (dr.getString(1) != null)
            {
               m_VoucherInfo = dr.getString(1);
               m_VoucherInfo = m_VoucherInfo.replace("{","");
               m_VoucherInfo = m_VoucherInfo.replace("}","");
            } else {
               m_VoucherInfo = "";
            } 
        }          
    }
    
    /**
     * Grouped currency entry built by getSalesByCurrency; like VoucherDenomination it needs an
     * enclosing instance.
     */
    public class CurrencyDenomination 
    {
        private String m_sCurrency;
        private Double m_dTotal;
        private Double m_dRate;
        private Double m_dGiven;
                
        public String printCurrencyName() {      
            return StringUtils.encodeXML(m_sCurrency);
        }
        
        public String printCurrencyTotal() {         
            return Formats.CURRENCY.formatValue(m_dTotal);
        }   

        public String printCurrencyRate() {         
            return Formats.CURRENCY.formatValue(m_dRate);
        } 

        public String printCurrencyGiven() {         
            return Formats.CURRENCY.formatValue(m_dGiven);
        }         
        
        public Double getCurrencyTotal() {         
            return m_dTotal;
        }        
        
        public Double getCurrencyRate() {         
            return m_dRate;
        } 
        
        public Double getCurrencyGiven() {         
            return m_dGiven;
        }   
        
    }
    

/**
 * Strips braces from TRANSID like SalesByVoucherLines, with an empty string for null, so
 * getSalesByCurrency always has text to split.
 */
public static class SalesByCurrency implements SerializableRead {

        private String m_CurrencyInfo;

        @Override
	public void readValues(DataRead dr) throws BasicException {
            if (dr.getString(1) != null)
            {
               m_CurrencyInfo = dr.getString(1);
               m_CurrencyInfo = m_CurrencyInfo.replace("{","");
               m_CurrencyInfo = m_CurrencyInfo.replace("}","");
            } else {
               m_CurrencyInfo = "";
            } 
        }          
    }

/**
 * Payment row of a ticket with a customer; the ticket type is kept as the text read from the
 * column.
 */
public static class CustomerLines implements SerializableRead {

        private String m_Customer;
        private String m_Card;        
        private String m_TicketId;
        private String m_TicketType;
        private String m_PaymentType;
        private Double m_Amount;


        @Override
	public void readValues(DataRead dr) throws BasicException {
            m_Customer = dr.getString(1);
            m_Card = dr.getString(2);
            m_TicketId = dr.getString(3);
            m_TicketType = dr.getString(4);
            m_PaymentType = dr.getString(5);
            m_Amount = dr.getDouble(6);
        }

        public String printCustomerName() {
            return StringUtils.encodeXML(m_Customer);
            
        }        
        public String printCustomerCard() {
            return StringUtils.encodeXML(m_Card);
        }        
        
        public String printTicketId() {
            return StringUtils.encodeXML(m_TicketId);
        }
        
        public String printTicketType() {
            return StringUtils.encodeXML(m_TicketType);
        }        

        public String printPaymentType() {
            return StringUtils.encodeXML(m_PaymentType);
        }
          
        public String printAmount() {
            return Formats.CURRENCY.formatValue(m_Amount);
        }   
         
        public Double getAmount() {
            return m_Amount;
        }        
    }    
    
/**
 * Per-user totals with first and last receipt time.
 */
public static class SalesByUser implements SerializableRead {

        private String m_User;
        private java.util.Date m_StartDate;
        private java.util.Date m_EndDate;
        private Double m_Amount;


    @Override
	public void readValues(DataRead dr) throws BasicException {
            m_User = dr.getString(1);
            m_StartDate = dr.getTimestamp(2);
            m_EndDate = dr.getTimestamp(3);
            m_Amount = dr.getDouble(4);
        }

        public String printUserName() {            
            return StringUtils.encodeXML(m_User);
        } 
        public String printStartDate() {            
            return Formats.TIMESTAMP.formatValue(m_StartDate);
        }
        public String printEndDate() {            
            return Formats.TIMESTAMP.formatValue(m_EndDate);
        }                
        public String printAmount() {
            return Formats.CURRENCY.formatValue(m_Amount);
        }
        
        public Double getAmount() {
            return m_Amount;
        }         
    }

/**
 * One receipt of the sales log with its attributes parsed from XML; an IOException while parsing
 * is ignored.
 */
public static class SalesTickets implements SerializableRead {

        private String m_TicketId;
        private int m_TicketType;
        private Date m_TicketDate;
        private Double m_Amount;
        private Double m_TaxAmount;        
        private String m_Customer;
        private String m_TaxID;
        private Properties m_Properties;


    @Override
	public void readValues(DataRead dr) throws BasicException {
            m_TicketDate = dr.getTimestamp(1);
            m_TicketId = dr.getString(2);
            m_TicketType = dr.getInt(3);
            m_Amount = dr.getDouble(4);
            m_TaxAmount = dr.getDouble(5);
            m_Customer = dr.getString(6);
            m_TaxID = dr.getString(7);
            // Get attributes... 
            m_Properties = new Properties();
            try {
                byte [] img = dr.getBytes(8);
                if (img != null) {
                    m_Properties.loadFromXML(new ByteArrayInputStream(img));
                }
            } catch (IOException e) {}             
        }

        public String printTicketId() {
            if (m_TicketId != null)
            {
                return m_TicketId;
            } else
            {
                return "";
            }
        }
        
        public String printTicketType() {
            // Type 0 prints SALE and any other value REFUND; the query selects only types 0 and 1.
            if (m_TicketType == 0)
            {
                return "SALE";
            } else {
                return "REFUND";
            }
        }

        public String printTicketDate() {
            return Formats.TIMESTAMP.formatValue(m_TicketDate);
        }
          
        public String printAmount() {
            return Formats.CURRENCY.formatValue(m_Amount);
        }
        
        public Double getAmount() {
            return m_Amount;
        }  
        
        public String printTaxAmount() {
            return Formats.CURRENCY.formatValue(m_TaxAmount);
        }
        public Double getTaxAmount() {
            return m_TaxAmount;
        }         
        /**
         * Returns the receipt's named attribute, or an empty string when it is missing.
         */
        public String getProperty(String propertyName){
            if (m_Properties.getProperty(propertyName) != null)
            {
                return m_Properties.getProperty(propertyName);
            } else {
                return "";
            }           
        }
        public String printCustomerName() {
            return StringUtils.encodeXML(m_Customer);
        }
        
        public String printTaxid() {
            return StringUtils.encodeXML(m_TaxID);
        }
    }

/**
 * A purchase invoice row in the same shape as SalesTickets; column 3 is the invoice STATUS, stored
 * in m_TicketType, and printTicketType prints SALE for 0 and REFUND for any other value.
 */
public static class PurchaseTickets implements SerializableRead {

        private String m_TicketId;
        private int m_TicketType;
        private Date m_TicketDate;
        private Double m_Amount;
        private Double m_TaxAmount;        
        private String m_Supplier;
        private String m_TaxID;
        private Properties m_Properties;


    @Override
	public void readValues(DataRead dr) throws BasicException {
            m_TicketDate = dr.getTimestamp(1);
            m_TicketId = dr.getString(2);
            m_TicketType = dr.getInt(3);
            m_Amount = dr.getDouble(4);
            m_TaxAmount = dr.getDouble(5);
            m_Supplier = dr.getString(6);
            m_TaxID = dr.getString(7);
            }

        public String printTicketId() {
            if (m_TicketId != null)
            {
                return m_TicketId;
            } else
            {
                return "";
            }
        }
        
        public String printTicketType() {
            if (m_TicketType == 0)
            {
                return "SALE";
            } else {
                return "REFUND";
            }
        }

        public String printTicketDate() {
            return Formats.TIMESTAMP.formatValue(m_TicketDate);
        }
          
        public String printAmount() {
            return Formats.CURRENCY.formatValue(m_Amount);
        }
        
        public Double getAmount() {
            return m_Amount;
        }  
        
        public String printTaxAmount() {
            return Formats.CURRENCY.formatValue(m_TaxAmount);
        }
        public Double getTaxAmount() {
            return m_TaxAmount;
        }         
        public String getProperty(String propertyName){
            // no attributes are loaded for purchase invoices
            if (m_Properties != null && m_Properties.getProperty(propertyName) != null)
            {
                return m_Properties.getProperty(propertyName);
            } else {
                return "";
            }           
        }
        public String printSupplierName() {
            return StringUtils.encodeXML(m_Supplier);
        }
        
        public String printTaxid() {
            return StringUtils.encodeXML(m_TaxID);
        }


    }
    
    /**
     * Delivery row; a missing driver is stored as an empty string.
     */
    public static class SalesTicketsDelivery implements SerializableRead {

        private String m_TicketId;
        private Date m_TicketDate;
        private Double m_Amount;
        private String m_Customer;
        private String m_CallerId;
        private String m_Driver;


    @Override
	public void readValues(DataRead dr) throws BasicException {
            m_TicketId = dr.getString(1);
            m_TicketDate = dr.getTimestamp(2);
            m_Amount = dr.getDouble(3);
            m_Customer = dr.getString(4);
            m_CallerId = dr.getString(5);
            if (dr.getString(6) != null)
            {
                m_Driver = dr.getString(6);
            } else {
                m_Driver = "";
            }         
        }

        public String printTicketId() {
            if (m_TicketId != null)
            {
                return m_TicketId;
            } else
            {
                return "";
            }
        }

        public String printTicketDate() {
            return Formats.TIMESTAMP.formatValue(m_TicketDate);
        }

        public String printAmount() {
            return Formats.CURRENCY.formatValue(m_Amount);
        }

        public Double getAmount() {
            return m_Amount;
        }  
        
        public String printCustomerName() {
            return StringUtils.encodeXML(m_Customer);
        }
        
        public String printDriverName() {
            return StringUtils.encodeXML(m_Driver);
        }      
       public String printCallerId() {
            return StringUtils.encodeXML(m_CallerId);
        }    
        
    }    
    /**
     * Delegates to TransliterateArabic.convert.
     */
    public String TrasliterateToArabic(String word){
            return TransliterateArabic.convert(word);
    }    
    
    /**
     * Starts a new thread for each message and returns at once, so the caller does not wait;
     * anything the SMS runnable throws stays on that thread and is not reported back.
     */
    public void sendSMS(String toMobile, String msg){
        SMS myRunnable = new SMS(toMobile, msg);
        Thread t = new Thread(myRunnable);
        t.start();             
    }    
}
