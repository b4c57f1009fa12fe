package com.peltalia.pos.ticket;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.LocalRes;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.format.Formats;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.payment.PaymentInfo;
import com.peltalia.pos.payment.PaymentInfoMagcard;
import com.peltalia.pos.suppliers.SupplierInfoExt;
import com.peltalia.pos.util.AsyncHttpGet;
import com.peltalia.pos.util.SMS;
import com.peltalia.pos.util.MessageWhatsApp;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.pos.util.TransliterateArabic;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OptionalDataException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketInfo implements SerializableRead, Externalizable {

    private static final long serialVersionUID = 2765650092387265178L;

    public static final int RECEIPT_NORMAL = 0;
    public static final int RECEIPT_REFUND = 1;
    public static final int RECEIPT_PAYMENT = 2;
    public static final int SUPPLIER_PAYMENT = 3;
    public static final int PAYMENT_CASHIN = 4;
    public static final int PAYMENT_CASHOUT = 5;

    public static final String ROUNDING_AMOUNT = "rounding.amount";
    public static final String ROUNDING_ORIGINAL_TOTAL = "rounding.originaltotal";
    public static final String ROUNDING_PAYABLE_TOTAL = "rounding.payabletotal";
    public static final String ROUNDING_MODE = "rounding.mode";
    public static final String ROUNDING_METHOD = "rounding.method";

    /**
     * hh is the 12-hour clock, and the pattern has no AM/PM marker.
     */
    private static DateFormat m_dateformat = new SimpleDateFormat("hh:mm");

    private String m_sId;
    private int tickettype;
    private int m_iTicketId;
    private int m_iOrderNumber;
    private Date m_dDate;
    private Date m_dTimer;
    private Properties attributes;
    private UserInfo m_User;
    private CustomerInfoExt m_Customer;
    private SupplierInfoExt m_Supplier;
    private String m_sActiveCash;
    private List<TicketLineInfo> m_aLines;
    private List<PaymentInfo> payments;
    private List<TicketTaxInfo> taxes;
    private List<TicketDiscountInfo> discounts;
    private boolean isAppOrder = false;
	private String m_sHost;

    public TicketInfo() {
        m_sId = UUID.randomUUID().toString();
        tickettype = RECEIPT_NORMAL;
        m_iTicketId = 0;
        m_iOrderNumber = 0;
        m_dDate = new Date();
        m_dTimer = new Date();
        attributes = new Properties();
        m_User = null;
        m_Customer = null;
        m_Supplier = null;
        m_sActiveCash = null;
        m_aLines = new ArrayList<>();
        payments = new ArrayList<>();
        taxes = null;
        discounts = new ArrayList<>();
		m_sHost = null;
    }

    /**
     * Only these fields are written, in this order. User, active cash, payments, taxes, order
     * number, host and the app-order flag are not written, and readExternal resets them or leaves
     * them at their defaults.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws java.io.IOException {
        out.writeObject(m_sId);
        out.writeInt(tickettype);
        out.writeInt(m_iTicketId);
        out.writeObject(m_Customer);
        out.writeObject(m_Supplier);
        out.writeObject(m_dDate);
        out.writeObject(m_dTimer);
        out.writeObject(attributes);
        out.writeObject(m_aLines);
        out.writeObject(discounts);
    }

    @Override
    public void readExternal(ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        m_sId = (String)in.readObject();
        tickettype = in.readInt();
        m_iTicketId = in.readInt();
        m_Customer = (CustomerInfoExt)in.readObject();
        m_Supplier = (SupplierInfoExt)in.readObject();
        m_dDate = (Date)in.readObject();
        m_dTimer = (Date)in.readObject();
        attributes = (Properties)in.readObject();
        m_aLines = (List<TicketLineInfo>)in.readObject();
        try {
            discounts = (List<TicketDiscountInfo>)in.readObject();
        } catch (EOFException eof) {
            discounts = new ArrayList<>();
        } catch (OptionalDataException od) {
            // An OptionalDataException with eof set means no object data was left for the discount
            // list, so it is treated like the end of the stream. Any other case is rethrown.
            if (od.eof) {
                discounts = new ArrayList<>();
            } else {
                throw od;
            }
        }

        m_User = null;
        m_sActiveCash = null;
        payments = new ArrayList<>();
        taxes = null;
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        m_sId = dr.getString(1);
        tickettype = dr.getInt(2);
        m_iTicketId = dr.getInt(3);
        m_dDate = dr.getTimestamp(4);
        m_sActiveCash = dr.getString(5);
        try {
            byte[] attr = dr.getBytes(6);
            if (attr != null) {
                attributes.loadFromXML(new ByteArrayInputStream(attr));
            }
        } catch (IOException eIO) {
        }
        m_User = new UserInfo(dr.getString(7), dr.getString(8), dr.getString(11));
        m_Customer = new CustomerInfoExt(dr.getString(9));
        m_Supplier= new SupplierInfoExt(dr.getString(10));
        m_aLines = new ArrayList<>();
        payments = new ArrayList<>();
        taxes = null;
        discounts = new ArrayList<>();
    }

    /**
     * The copy gets a new random id from the constructor. Its lines are deep-copied, then
     * renumbered against that new id. Payments are copied one by one. The discount list is new but
     * holds the same discount objects. User, customer and supplier are shared references. The
     * order number and app-order flag are not carried over, and taxes start uncalculated.
     */
    public TicketInfo copyTicket() {

        TicketInfo t = new TicketInfo();
        t.tickettype = tickettype;
        t.m_iTicketId = m_iTicketId;
        t.m_dDate = m_dDate;
        t.m_dTimer = m_dTimer;
        t.m_sActiveCash = m_sActiveCash;
        t.attributes = (Properties)attributes.clone();
        t.m_User = m_User;
        t.m_Customer = m_Customer;
        t.m_Supplier= m_Supplier;
		t.m_sHost = m_sHost;

        t.m_aLines = new ArrayList<>();
        for (TicketLineInfo l : m_aLines) {
            t.m_aLines.add(l.copyTicketLine());
        }
        t.refreshLines();

        t.payments = new LinkedList<>();
        for (PaymentInfo p : payments) {
            t.payments.add(p.copyPayment());
        }

        t.discounts = new ArrayList<>(discounts);

        return t;
    }

    public String getId() {
        return m_sId;
    }

    public int getTicketType() {
        return tickettype;
    }
    public void setTicketType(int tickettype) {
        this.tickettype = tickettype;
    }

    public void setIsAppOrder() {
    	isAppOrder=true;
    }
    public boolean isAppOrder() {
    	return isAppOrder;
    }

    public int getTicketId() {
        return m_iTicketId;
    }
    public void setTicketId(int iTicketId) {
        m_iTicketId = iTicketId;
    }

    public void setOrderNumber(int m_iOrderNumber) {
        this.m_iOrderNumber = m_iOrderNumber;
    }
    public Integer getOrderNumber() {
        return m_iOrderNumber;
    }

    /**
     * With no ticket number, the name is the hh:mm time plus the date's milliseconds mod 1000,
     * which is 0 to 999.
     */
    public String getName(Object ticketext){
        StringBuffer name = new StringBuffer();
        if (getCustomerId() != null) {
            name.append(m_Customer.toString());
            name.append(" - ");
        }
        if (ticketext == null) {
            if (m_iTicketId == 0) {
                name.append("("+m_dateformat.format(m_dDate)+" "+Long.toString(m_dDate.getTime()%1000)+")");
            } else {
                name.append(Integer.toString(m_iTicketId));
            }
        } else {
            name.append(ticketext.toString());
        }
        return name.toString();
    }
    public String getName(){
        return getName(null);
    }

    /**
     * Milliseconds of the date mod 1000, so the value is always between 0 and 999.
     */
    public String getKOTNumber() {
        return Long.toString(m_dDate.getTime()%1000);
    }

    public Date getDate() {
        return m_dDate;
    }
    public Date getTimer() {
        return m_dTimer;
    }
    public String printTimer() {
        return Formats.TIMESTAMP.formatValue(m_dTimer);
    }
    /**
     * Truncates toward zero, e.g. 119999 ms gives 1.
     */
    public long getElapsedMinutes() {
        long len, sep =  m_dTimer.getTime();
         len = System.currentTimeMillis() - sep;
        return TimeUnit.MILLISECONDS.toMinutes(len);
    }
    public void setDate(Date dDate) {
        m_dDate = dDate;
    }

    public UserInfo getUser() {
        return m_User;
    }
    public void setUser(UserInfo value) {
        m_User = value;
    }

    public CustomerInfoExt getCustomer() {
        return m_Customer;
    }
    public void setCustomer(CustomerInfoExt value) {
        m_Customer = value;
    }

    public void setSupplier(SupplierInfoExt supplier) {
        this.m_Supplier = supplier;
    }
    public SupplierInfoExt getSupplier() {
        return m_Supplier;
    }

    public String getCustomerId() {
        return (m_Customer == null) ? null : m_Customer.getId();
    }
    public void setCustomerId(String sValue) {
        if (m_Customer != null) {
            m_Customer.setId(sValue);
        }
    }

    public String getSupplierId() {
        return (m_Supplier == null) ? null : m_Supplier.getId();
    }

    /**
     * With no payments, the value comes from StringUtils.getCardNumber().
     */
    public String getTransactionID() {
    	return (getPayments().size() > 0) ? getPayments().get(getPayments().size() - 1).getTransactionID()
                                                  : StringUtils.getCardNumber();
    }

    /**
     * Reads the last payment, so the payment list must not be empty.
     */
    public String getReturnMessage() {
    	return (getPayments().get(getPayments().size() - 1) instanceof PaymentInfoMagcard)
    	    ? ((PaymentInfoMagcard)getPayments().get(getPayments().size() - 1)).getReturnMessage()
    	    : LocalRes.getIntString("button.ok");
    }

    public void setActiveCash(String sValue) {
        m_sActiveCash = sValue;
    }
    public String getActiveCash() {
        return m_sActiveCash;
    }

    public String getProperty(String key) {
        return attributes.getProperty(key);
    }
    public String printProperty(String key) {
        return StringUtils.encodeXML(attributes.getProperty(key));
    }
    public String getProperty(String key, String sDefault) {
        return attributes.getProperty(key, sDefault);
    }
    public void setProperty(String key, String value) {
        attributes.setProperty(key, value);
    }

    /**
     * An empty or blank "Waiter" falls back to "AppOrderWaiter".
     */
    public String getWaiterName() {
        String waiter = getProperty("Waiter");
        if (waiter == null || waiter.trim().isEmpty()) {
            waiter = getProperty("AppOrderWaiter");
        }
        return waiter;
    }

    /**
     * Only "Waiter" is removed, so "AppOrderWaiter" can still show through getWaiterName.
     */
    public void setWaiterName(String waiter) {
        if (waiter == null || waiter.trim().isEmpty()) {
            attributes.remove("Waiter");
        } else {
            setProperty("Waiter", waiter);
        }
    }

    // Propiedades
    public Properties getProperties() {
        return attributes;
    }


    // Lineas de Ticket
    public TicketLineInfo getLine(int i) {
        return m_aLines.get(i);
    }
    /**
     * The new line is numbered with the count before adding, which is its index.
     */
    public void addLine(TicketLineInfo oLine) {
        oLine.setTicket(m_sId, m_aLines.size());
        m_aLines.add(oLine);
        resetTaxes(); // invalidate the taxes
    }
    /**
     * Inserting or removing shifts indexes, so every line is renumbered.
     */
    public void insertLine(int i, TicketLineInfo oLine) {
        m_aLines.add(i, oLine);
        refreshLines();
        resetTaxes(); // invalidate the taxes
    }
    /**
     * Only the replaced line is numbered, and the others keep their numbers.
     */
    public void setLine(int i, TicketLineInfo oLine){
        oLine.setTicket(m_sId, i);
        m_aLines.set(i, oLine);
        resetTaxes(); // invalidate the taxes
    }
    public void removeLine(int i) {
        m_aLines.remove(i);
        refreshLines();
        resetTaxes(); // invalidate the taxes
    }
    private void refreshLines() {
        for (int i = 0; i < m_aLines.size(); i++) {
            getLine(i).setTicket(m_sId, i);
        }
    }
    public int getLinesCount(){
        return  m_aLines.size();
    }

    public double getArticlesCount() {
        double dArticles = 0.0;
        for (TicketLineInfo l : m_aLines) {
            // A scale line counts as one article whatever its quantity.
            if (l.isScale()) {
                dArticles += 1.0;
            } else {
                dArticles += l.getMultiply();
            }
        }
        return dArticles;
    }
    public double getSubTotal() { // Sub total before any discounts
        double sum = 0.0;
        for (TicketLineInfo line : m_aLines) {
            sum += line.getSubValue();
        }
        return sum;
    }
    public double getSubTotalBeforeDiscount() { // Sub total before discount
        return getSubTotal();
    }
    public double getTotalBeforeDiscount() { // Total before discount (Sub total + Taxes)
        return getSubTotal() + getTaxBeforeDiscount();
    }
    public double getGrossTotalBeforeDiscount() { // Gross total before discount
        double dTotal = 0.0;
        for (TicketLineInfo l : m_aLines) {
            dTotal += l.getValue(); // SubValue + Tax
        }

        return dTotal;
    }
    public double getTotalDiscount() { // total discount applied
        return getAppliedDiscountTotal();
    }
    public double getAppliedDiscountTotal() { // total discount applied, cumulative and capped
        // cumulative total
        double total = 0.0;
        for (TicketDiscountInfo discount : discounts) {
            total += discount.getAmount();
        }

        return capSigned(total, getGrossTotalBeforeDiscount());
    }

    public double getTax() {
        // in calculating tax you also need to remove the ticket level and line level discounts
        double dTaxes = 0.0;
        // Taxes set through setTaxes take precedence. Otherwise tax is estimated per line on the
        // value left after the ticket discount share.
        if (hasTaxesCalculated()) {
            for (TicketTaxInfo taxline : taxes) {
                dTaxes += taxline.getTax();
            }
        } else {
            for (TicketLineInfo l : m_aLines) {
                dTaxes += getDiscountedSubValue(l) * l.getTaxRate();
            }
        }
        return dTaxes;
    }
    /**
     * Uses the per-line discount shares, not the capped getAppliedDiscountTotal.
     */
    public double getTotal() { // Total with the line level taxes - discounts - ticket level discounts
        return getSubTotal() - getTaxableDiscountTotal() + getTax();
    }

    public double getPayableTotal() {
        return getTotal() + getRoundOffAmount();
    }

    public boolean hasRoundOff() {
        return Math.abs(getRoundOffAmount()) > 0.0000001;
    }

    public double getRoundOffAmount() {
        return getDoubleProperty(ROUNDING_AMOUNT, 0.0);
    }

    /**
     * If no rounding was stored, this falls back to the live totals.
     */
    public double getRoundOffOriginalTotal() {
        return getDoubleProperty(ROUNDING_ORIGINAL_TOTAL, getTotal());
    }

    public double getRoundOffPayableTotal() {
        return getDoubleProperty(ROUNDING_PAYABLE_TOTAL, getPayableTotal());
    }

    public String getRoundOffMode() {
        return attributes.getProperty(ROUNDING_MODE);
    }

    public String getRoundOffMethod() {
        return attributes.getProperty(ROUNDING_METHOD);
    }

    /**
     * Stores the difference payable - original, e.g. 10.03 to 10.05 stores 0.02. A difference
     * under 1e-7 removes all rounding keys instead. A null mode or method is stored as "". The
     * values live in the attributes, so they travel with them.
     */
    public void setRoundOff(double originalTotal, double payableTotal, String mode, String method) {
        double amount = payableTotal - originalTotal;

        if (Math.abs(amount) < 0.0000001) {
            resetRoundOff();
            return;
        }

        attributes.setProperty(ROUNDING_AMOUNT, Double.toString(amount));
        attributes.setProperty(ROUNDING_ORIGINAL_TOTAL, Double.toString(originalTotal));
        attributes.setProperty(ROUNDING_PAYABLE_TOTAL, Double.toString(payableTotal));
        attributes.setProperty(ROUNDING_MODE, mode == null ? "" : mode);
        attributes.setProperty(ROUNDING_METHOD, method == null ? "" : method);
    }

    public void resetRoundOff() {
        attributes.remove(ROUNDING_AMOUNT);
        attributes.remove(ROUNDING_ORIGINAL_TOTAL);
        attributes.remove(ROUNDING_PAYABLE_TOTAL);
        attributes.remove(ROUNDING_MODE);
        attributes.remove(ROUNDING_METHOD);
    }

    /**
     * A missing, blank or unparsable value yields the default.
     */
    private double getDoubleProperty(String key, double defaultValue) {
        String value = attributes.getProperty(key);

        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double getTaxBeforeDiscount() {
        // sum of the line level taxes
        double sum = 0.0;
        for (TicketLineInfo line : m_aLines) {
            sum += line.getTax(); // including line discounts
        }
        return sum;
    }

    // current line value after product, line, and ticket level discounts
    public double getDiscountedSubValue(TicketLineInfo line) {
        // The result is clamped at zero on the line's own side, so a discount larger than the line
        // gives 0 rather than flipping the sign. Subvalue 10 with discount 12 gives 0, and -10
        // with -12 also gives 0.
        double value = line.getSubValue() - getTicketDiscountForLine(line);
        return line.getSubValue() < 0.0 ? Math.min(0.0, value) : Math.max(0.0, value);
    }

    // taxable discount amount after global discount is distributed to line level
    public double getTaxableDiscountAmountForTotalDiscount(double totalDiscount) {
        double lineAmountTotal = getAbsGrossTotalBeforeDiscount();
        if (totalDiscount == 0.0 || lineAmountTotal <= 0.0) {
            return 0.0;
        }

        double totalDiscountCap = Math.min(Math.abs(totalDiscount), lineAmountTotal);
        double sign = totalDiscount < 0.0 ? -1.0 : 1.0; // preserve refund/negative discount sign
        
        double total = 0.0;

        for (TicketLineInfo l : m_aLines) {
            if (Math.abs(l.getValue()) > 0.0) {
                total += totalDiscountCap * Math.abs(l.getSubValue()) / lineAmountTotal; // total distributed to line
            }
        }

        return capSigned(sign * total, getSubTotal());
    }
    
    public double getTaxableDiscountTotal() {
        // sum of the all of the discounts before tax
        double total = 0.0;
        for (TicketLineInfo line : m_aLines) {
            total += getTicketDiscountForLine(line);
        }
        return total;
    }

    /**
     * A "P" discount adds subValue * value, e.g. 50 * 0.1 = 5. Any other discount spreads its
     * amount by this line's share of the absolute gross total, e.g. amount 6, gross lines 20 and
     * 40, line subValue 18 gives 6 * 18 / 60 = 1.8. The result never exceeds the line's own
     * subValue in magnitude.
     */
    public double getTicketDiscountForLine(TicketLineInfo line) {
        //Sum of the Global Discount relative to the Line Value
        double total = 0.0;
        double lineTotal = getAbsGrossTotalBeforeDiscount();
        // A zero-value line, or a ticket whose lines all have zero value, gets no share. This also
        // keeps the division by lineTotal away from zero.
        if (discounts == null || line.getSubValue() == 0.0 || lineTotal <= 0.0) {
            return 0.0;
        } else {
            for (TicketDiscountInfo discount : discounts) {
                if ("P".equals(discount.getType())) {
                    total += line.getSubValue() * discount.getValue();
                } else {
                    total += (discount.getAmount() < 0.0 ? -1.0 : 1.0) * Math.abs(discount.getAmount()) * Math.abs(line.getSubValue()) / lineTotal;
                }
            }
            return capSigned(total, line.getSubValue());
        }
    }

    private double getAbsGrossTotalBeforeDiscount() {
        double dTotal = 0.0;
        for (TicketLineInfo l : m_aLines) {
            dTotal += Math.abs(l.getValue());
        }
        return dTotal;

    }

    /**
     * Limits the magnitude of value to the magnitude of cap and keeps the sign of value, e.g.
     * capSigned(-12, 10) = -10 and capSigned(5, -3) = 3.
     */
    private double capSigned(double value, double cap) {
        double magnitude = Math.min(Math.abs(value), Math.abs(cap));
        return value < 0.0 ? -magnitude : magnitude;
    }

    /**
     * Existing discounts are always cleared first, so an early return leaves the refund with none.
     * Every derived amount is zero or negative. A fixed discount scales by gross ratio: original
     * gross 100, discount 10 and refund gross 40 give -4. Zero amounts are not added.
     */
    public void deriveRefundDiscountsFrom(TicketInfo originalTicket) {
        resetDiscounts();

        if (originalTicket == null || !originalTicket.hasDiscounts() || getLinesCount() == 0) {
            return;
        }

        double refundBase = getAbsGrossTotalBeforeDiscount();
        double originalBase = originalTicket.getAbsGrossTotalBeforeDiscount();
        if (refundBase <= 0.0 || originalBase <= 0.0) {
            return;
        }

        for (TicketDiscountInfo discount : originalTicket.getDiscounts()) {
            double amount;
            if ("P".equals(discount.getType())) {
                // Percentage discounts apply to the refund's gross amount.
                amount = -refundBase * discount.getValue();
            } else {
                amount = -Math.abs(discount.getAmount()) * refundBase / originalBase;
            }
            if (amount != 0.0) {
                discounts.add(new TicketDiscountInfo(
                    discount.getId(),
                    discount.getName(),
                    discount.getType(),
                    discount.getValue(),
                    amount));
            }
        }
    }

    public double getTotalPaid() {
        double dPaid = 0.0;
        for (PaymentInfo p : payments) {
            // Payments named "debtpaid" and "advancepaid" are left out of the paid total.
            if (!"debtpaid".equals(p.getName()) && !"advancepaid".equals(p.getName())) {
                dPaid += p.getTotal();
            }
        }
        return dPaid;
    }

    // Las Lineas
    public List<TicketLineInfo> getLines() {
        return m_aLines;
    }
    public void setLines(List<TicketLineInfo> l) {
        m_aLines = l;
        resetTaxes(); // invalidate the taxes
    }
    // <-- Pagos
    public List<PaymentInfo> getPayments() {
        return payments;
    }
    public void setPayments(List<PaymentInfo> l) {
        payments = l;
    }
    public void resetPayments() {
        payments = new ArrayList<>();
    }

    // discounts
    public List<TicketDiscountInfo> getDiscounts() {
        return discounts;
    }
    /**
     * Null becomes an empty list, so hasDiscounts and the loops never see null from this setter.
     */
    public void setDiscounts(List<TicketDiscountInfo> td) {
        this.discounts = td == null ? new ArrayList<>() : td;
        resetTaxes();
    }
    public void resetDiscounts() {
        this.discounts = new ArrayList<>();
        resetTaxes();
    }
    public boolean hasDiscounts() {
        return discounts != null && !discounts.isEmpty();
    }

    // Taxes
    public List<TicketTaxInfo> getTaxes() {
        return taxes;
    }
    /**
     * A null tax list means "not calculated". Every line or discount change sets it back to null.
     */
    public boolean hasTaxesCalculated() {
        return this.taxes != null;
    }
    public void setTaxes(List<TicketTaxInfo> l) {
        taxes = l;
    }
    public void resetTaxes() {
        taxes = null;
    }

    // Tax Infos
    public TicketTaxInfo getTaxLine(TaxInfo tax) {
        for (TicketTaxInfo t : taxes) {
            if (tax.getId().equals(t.getTaxInfo().getId())) {
                return t;
            }
        }
        return new TicketTaxInfo(tax);
    }
    /**
     * Groups lines by tax id and adds the undiscounted subValue. The array order follows the
     * HashMap and is not the line order.
     */
    public TicketTaxInfo[] getTaxLines(){
        Map<String, TicketTaxInfo> m = new HashMap<>();
        for (TicketLineInfo l : m_aLines) {
            TicketTaxInfo t = m.get(l.getTaxInfo().getId());
            if (t == null) {
                t = new TicketTaxInfo(l.getTaxInfo());
                m.put(t.getTaxInfo().getId(), t);
            }
            t.add(l.getSubValue());
        }
        Collection<TicketTaxInfo> avalues = m.values();
        TicketTaxInfo aTaxLines[] = avalues.toArray(new TicketTaxInfo[avalues.size()]);
        return aTaxLines;
    }

	public String printHost() {
        return StringUtils.encodeXML(m_sHost);
    }
    public void setHost(String host) {
    	m_sHost = host;
    }

    /**
     * Ticket numbers of 0 or below print as "".
     */
    public String printId() {
        return m_iTicketId > 0
            ? Integer.toString(m_iTicketId)
            : "";
    }
    public String printDate() {
        return Formats.TIMESTAMP.formatValue(m_dDate);
    }
    /**
     * An invalid pattern returns the exception message as the text.
     */
    public String printDateFormatted(String format) {
        try {
        return new SimpleDateFormat(format).format(m_dDate);
        } catch (Exception e) { return e.getMessage();}
    }
    public String printUser() {
        return m_User == null ? "" : m_User.getName();
    }
    public String printWaiter() {
        String waiter = getWaiterName();
        if (waiter == null || waiter.trim().isEmpty()) {
            waiter = printUser();
        }
        return StringUtils.encodeXML(waiter);
    }
    public String printCustomer() {
        return m_Customer == null ? "" : m_Customer.getName();
    }
    public String printSupplier() {
        return m_Supplier == null ? "" : m_Supplier.getName();
    }
    public String printArticlesCount() {
        return Formats.DOUBLE.formatValue(getArticlesCount());
    }
    public String printSubTotal() {
        return Formats.CURRENCY.formatValue(getSubTotal());
    }
    public String printTax() {
        return Formats.CURRENCY.formatValue(getTax());
    }
    public String printTotal() {
        return Formats.CURRENCY.formatValue(getTotal());
    }
    public String printPayableTotal() {
        return Formats.CURRENCY.formatValue(getPayableTotal());
    }
    public String printRoundOffAmount() {
        return Formats.CURRENCY.formatValue(getRoundOffAmount());
    }
    public String printTotalDiscount() {
        return Formats.CURRENCY.formatValue(getTotalDiscount());
    }
    public String printAppliedDiscountTotal() {
        return Formats.CURRENCY.formatValue(getAppliedDiscountTotal());
    }
    public String printTotalPaid() {
        return Formats.CURRENCY.formatValue(getTotalPaid());
    }

    public double parseDouble(String val) {
        return Double.parseDouble(val);
    }
    public int parseInt(String val) {
        return Integer.parseInt(val);
    }
    /**
     * Precision 0 or below rounds to a whole number, e.g. (1.236, 2) gives 1.24.
     */
    public double roundDouble(double value,int precision) {
	if(precision > 0) {
           return Math.round(value * Math.pow(10, precision)) / Math.pow(10, precision) ;
		} else {
		return Math.round(value);	
		}
    }

    public String formatCurrency(Double val) {
        return Formats.CURRENCY.formatValue(val);
    }
    
    /**
     * The value is static and shared by every ticket.
     */
    public void setGlobalValue(String val) {
        StringUtils.m_sGlobalVariable1 = val;
    }
    
    public String getGlobalValue(){
        return StringUtils.m_sGlobalVariable1;
    }
    
    public String TransliterateToArabic(String text){
        return StringUtils.encodeXML(TransliterateArabic.convert(text));
    }
    
    /**
     * The send runs on its own thread, and this returns at once.
     */
    public void sendSMS(String number, String text){
        SMS m = new SMS(number, text);
        new Thread(m).start();
    }
    
    public void httpGetAsync(String url){
        AsyncHttpGet.send(url);
    }
    
    public void httpGetAsync(String url, String token){
        AsyncHttpGet.send(url, token);
    }
    
    public void httpGetAsync(String url, int connect_ms, int read_ms){
        AsyncHttpGet.send(url, connect_ms, read_ms);
    }
    
    public void httpGetAsync(String url, String token, int connect_ms, int read_ms){
        AsyncHttpGet.send(url, token, connect_ms, read_ms);
    }
    
    public String urlParam(String url, String key, Object val){
        return AsyncHttpGet.appendParameter(url, key, val);
    }
    
    public String urlEncode(Object val){
        return AsyncHttpGet.encode(val);
    }
    
    public void sendWhatsapp(String number, String text){
        new MessageWhatsApp();
        if (MessageWhatsApp.isConfigured()) {
            MessageWhatsApp.sendTextMessage(number, text);
        }
    }
    
    /**
     * Invalid JSON returns null after printing the message.
     */
    public JSONObject getJson(String json){
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            System.err.println(e.getMessage());
            return null;
        }
    }
    
    /**
     * Each name must be a KeyEvent constant name such as "VK_CONTROL". Keys are pressed in order
     * and released in reverse, so the first keys act as held modifiers. Any failure is printed and
     * not thrown.
     */
    public void sendKey(String[] keys) {
        try {
            Robot robot = new Robot();
            Class c = KeyEvent.class;
            int[] k = new int[keys.length];
            for (int i = 0; i < keys.length; i++) {
                Field f = c.getDeclaredField(keys[i]);
                // The field is static, so the object argument to getInt is ignored.
                k[i] = f.getInt(f);
                robot.keyPress(k[i]);
            }
            for (int i = keys.length - 1; i >= 0; i--) {
                robot.keyRelease(k[i]);
            }
        } catch (Throwable e) { System.err.println(e); }
    }

}
