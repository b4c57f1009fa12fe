/*
 * A line starts unattached, with no ticket and line -1, until setTicket places it in a ticket.
 * Money values are worked out on each call from the net unit price, the quantity and the tax rate,
 * and nothing is cached. Product details are copied into the attributes when the line is built, so
 * later changes to the product do not reach the line. Copying clones the attributes but shares the
 * TaxInfo and the image.
 */
package com.peltalia.pos.ticket;

import com.peltalia.format.Formats;
import com.peltalia.pos.util.StringUtils;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Properties;

/**
 * One ticket line: product, quantity (multiply), net unit price and tax. The product's name,
 * code, tax category and flags travel in the line's attributes under "product.*" keys, so a line
 * needs no product row to be printed.
 */
public class TicketLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m_sTicket;
    private int m_iLine;
    private double multiply;
    private double price;
    private TaxInfo tax;
    private Properties attributes;
    private String productid;
    private String attsetinstid;
    /**
     * Being transient, the image is not serialized, so a line read back from a serialized ticket
     * has no image.
     */
    private transient BufferedImage image;

    public TicketLineInfo(String productid, String productname, String producttaxcategoryid,
            double dMultiply, double dPrice, TaxInfo tax) {
        Properties props = new Properties();
        // A null name is stored as an empty string, because Properties cannot hold null values.
        props.setProperty("product.name", productname == null ? "" : productname);
        // Without a tax category the key stays absent, and getProductTaxCategoryID then falls back
        // to the tax's category.
        if (producttaxcategoryid != null) {
            props.setProperty("product.taxcategoryid", producttaxcategoryid);
        }
        init(productid, null, dMultiply, dPrice, tax, props);
    }

    public TicketLineInfo(String productname, String producttaxcategoryid, double dMultiply,
            Double dPrice, TaxInfo tax) {
        // A null price becomes 0.0, and the line has no product id.
        this(null, productname, producttaxcategoryid, dMultiply, dPrice == null ? 0.0 : dPrice, tax);
    }

    public TicketLineInfo(ProductInfoExt product, double dMultiply, double dPrice, TaxInfo tax,
            Properties attributes) {
        // The caller's Properties object becomes the line's attributes without being copied, so
        // the product keys written below also appear in it.
        Properties props = attributes == null ? new Properties() : attributes;
        String pid = null;
        // With a null product, only the given attributes are kept and the product id stays null.
        if (product != null) {
            pid = product.getID();
            setOrRemove(props, "product.name", product.getName());
            setOrRemove(props, "product.code", product.getCode());
            setOrRemove(props, "product.reference", product.getReference());
            setOrRemove(props, "product.taxcategoryid", product.getTaxCategoryID());
            setOrRemove(props, "product.categoryid", product.getCategoryID());
            // These flags are written as the strings "true" or "false", and isProductCom and
            // isScale accept only "true".
            props.setProperty("product.com", product.isCom() ? "true" : "false");
            props.setProperty("product.scale", product.isScale() ? "true" : "false");
        }
        init(pid, null, dMultiply, dPrice, tax, props);
    }

    public TicketLineInfo(TicketLineInfo line) {
        init(line.productid, line.attsetinstid, line.multiply, line.price, line.tax,
                (Properties) line.attributes.clone());
        image = line.image;
    }

    /**
     * Properties rejects null values, so a null removes the key; a product without a code
     * therefore leaves no stale "product.code" from the caller's attributes.
     */
    private static void setOrRemove(Properties props, String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
    }

    private void init(String productid, String attsetinstid, double dMultiply, double dPrice,
            TaxInfo tax, Properties attributes) {
        this.productid = productid;
        this.attsetinstid = attsetinstid;
        this.multiply = dMultiply;
        this.price = dPrice;
        this.tax = tax;
        this.attributes = attributes;
        m_sTicket = null;
        // -1 marks a line that is not in a ticket yet; the copy constructor goes through here too,
        // so it resets the line as well.
        m_iLine = -1;
    }

    /**
     * Called by the ticket when the line is added or renumbered.
     */
    public void setTicket(String ticket, int line) {
        m_sTicket = ticket;
        m_iLine = line;
    }

    public TicketLineInfo copyTicketLine() {
        // The copy constructor resets the ticket and line number, so they are set back afterwards
        // to make a full copy.
        TicketLineInfo l = new TicketLineInfo(this);
        l.m_sTicket = m_sTicket;
        l.m_iLine = m_iLine;
        return l;
    }

    public int getTicketLine() {
        return m_iLine;
    }

    public String getProductID() {
        return productid;
    }

    public String getProductName() {
        return attributes.getProperty("product.name");
    }

    public String getProductTaxCategoryID() {
        String tc = attributes.getProperty("product.taxcategoryid");
        // For example, a line without "product.taxcategoryid" but with a tax of category "T1"
        // reports "T1"; with neither, the result is null.
        return tc == null && tax != null ? tax.getTaxCategoryID() : tc;
    }

    public boolean isProductCom() {
        return "true".equals(attributes.getProperty("product.com"));
    }

    public boolean isScale() {
        return "true".equals(attributes.getProperty("product.scale"));
    }

    public String getProductAttSetId() {
        return attributes.getProperty("product.attsetid");
    }

    public String getProductAttSetInstId() {
        return attsetinstid;
    }
    public void setProductAttSetInstId(String value) {
        attsetinstid = value;
    }

    public String getProductAttSetInstDesc() {
        return attributes.getProperty("product.attsetdesc", "");
    }
    public void setProductAttSetInstDesc(String value) {
        setOrRemove(attributes, "product.attsetdesc", value);
    }

    public double getMultiply() {
        return multiply;
    }
    public void setMultiply(double dValue) {
        multiply = dValue;
    }

    public double getPrice() {
        return price;
    }
    public void setPrice(double dValue) {
        price = dValue;
    }

    /**
     * The unit price with tax: net price 10.00 at rate 0.10 gives 11.00.
     */
    public double getPriceTax() {
        return price * (1.0 + getTaxRate());
    }
    public void setPriceTax(double dValue) {
        // This is the reverse of getPriceTax: 11.00 at rate 0.10 stores a net price of 10.00.
        price = dValue / (1.0 + getTaxRate());
    }

    /**
     * The unit selling price; a tariff sets it in place of the product price.
     */
    public double getSalePrice() {
        return price;
    }
    public void setSalePrice(double dValue) {
        price = dValue;
    }

    public TaxInfo getTaxInfo() {
        return tax;
    }
    public void setTaxInfo(TaxInfo value) {
        tax = value;
    }

    public double getTaxRate() {
        // A line with no tax counts as rate 0, so its taxed and net values are equal.
        return tax == null ? 0.0 : tax.getRate();
    }

    public String getProperty(String key) {
        return attributes.getProperty(key);
    }
    public void setProperty(String key, String value) {
        // This writes into the same object that getProperties returns; Properties throws
        // NullPointerException for a null value.
        attributes.setProperty(key, value);
    }
    public Properties getProperties() {
        return attributes;
    }

    public void setImage(BufferedImage img) {
        image = img;
    }

    /** Net value of the line: price times quantity. */
    public double getSubValue() {
        return price * multiply;
    }

    public double getTax() {
        // For example, price 10.00, quantity 2 and rate 0.10 give a tax of 2.00, with a sub-value
        // of 20.00 and a value of 22.00.
        return price * multiply * getTaxRate();
    }

    /** Value with tax. */
    public double getValue() {
        return price * multiply * (1.0 + getTaxRate());
    }

    public String printName() {
        // The product name is passed through StringUtils.encodeXML before printing.
        return StringUtils.encodeXML(getProductName());
    }

    public String printCode() {
        // The code prints as empty text when the product had none.
        return attributes.getProperty("product.code", "");
    }

    public String printMultiply() {
        return Formats.DOUBLE.formatValue(multiply);
    }

    public String printPrice() {
        return Formats.CURRENCY.formatValue(getPrice());
    }

    public String printPriceTax() {
        return Formats.CURRENCY.formatValue(getPriceTax());
    }

    public String printTaxRate() {
        return Formats.PERCENT.formatValue(getTaxRate());
    }

    public String printSubValue() {
        return Formats.CURRENCY.formatValue(getSubValue());
    }

    public String printTax() {
        return Formats.CURRENCY.formatValue(getTax());
    }

    public String printValue() {
        return Formats.CURRENCY.formatValue(getValue());
    }
}
