package com.peltalia.pos.inventory;

import com.peltalia.pos.ticket.ProductInfoExt;
import com.peltalia.pos.ticket.TaxInfo;

/**
 * One line of a stock movement: product, units, unit price and tax; the buy price starts as the
 * product's and is set again by the costing rule when the stock is saved.
 */
public class InventoryLine {

    private final String productId;
    private final String productName;
    private final double multiply;
    private final double price;
    private final TaxInfo tax;
    private double currentPriceBuy;

    public InventoryLine(ProductInfoExt product, double multiply, double price, TaxInfo tax) {
        productId = product.getID();
        productName = product.getName();
        this.multiply = multiply;
        this.price = price;
        this.tax = tax;
        currentPriceBuy = product.getPriceBuy();
    }

    public String getProductID() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    /** Products here carry no attribute set instance. */
    public String getProductAttSetInstId() {
        return null;
    }

    public double getMultiply() {
        return multiply;
    }

    public double getPrice() {
        return price;
    }

    public TaxInfo getTaxInfo() {
        return tax;
    }

    public double getCurrentPriceBuy() {
        return currentPriceBuy;
    }

    public void setCurrentPriceBuy(double price) {
        currentPriceBuy = price;
    }

    public double getSubValue() {
        return price * multiply;
    }

    public double getTax() {
        return tax == null ? 0.0 : getSubValue() * tax.getRate();
    }
}
