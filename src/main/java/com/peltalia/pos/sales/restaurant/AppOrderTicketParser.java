/*
 * Turns a JSON array of app order items into a new TicketInfo marked as an app order, with one
 * ticket line for each item whose sendStatus is not "Cancel". parse works through the items in
 * order: it checks quantity and the tax-inclusive unit price, looks up the product through the
 * caller's Products lookup, divides out the combined tax factor to get a net price, then copies
 * the name, kitchen ticket, send status and note onto the line. Any bad item throws
 * IllegalArgumentException and aborts the whole parse, so no partly built ticket is returned.
 */
package com.peltalia.pos.sales.restaurant;

import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.ticket.ProductInfoExt;
import com.peltalia.pos.ticket.TaxInfo;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.pos.ticket.TicketTaxInfo;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppOrderTicketParser {

    /**
     * Supplied by the caller so parse can resolve a menuItem_id; a null result for a non-empty
     * code makes parse throw.
     */
    public interface Products {
        ProductInfoExt byCode(String code);
    }

    private AppOrderTicketParser() {}

    /**
     * Throws IllegalArgumentException for a null or empty array, a bad quantity or price, an
     * unknown product code, a missing tax, or when every item is cancelled.
     */
    public static TicketInfo parse(JSONArray orderItems, Products products, TaxesLogic taxes, String defaultTaxId) {
        if (orderItems == null || orderItems.length() == 0) throw new IllegalArgumentException("App order is empty.");
        TicketInfo ticket = new TicketInfo();
        ticket.setIsAppOrder();
        for (int i = 0; i < orderItems.length(); i++) {
            JSONObject item = orderItems.getJSONObject(i);
            // Cancelled items are skipped before any checks, so their quantity and price are never
            // read.
            if ("Cancel".equals(item.optString("sendStatus", ""))) continue;
            double qty = item.getDouble("quantity");
            double priceWithTax = item.getDouble("unit_price");
            if (!Double.isFinite(qty) || qty <= 0.0 || !Double.isFinite(priceWithTax) || priceWithTax < 0.0)
                throw new IllegalArgumentException("Invalid quantity or price in app order line " + (i + 1));
            String productCode = item.optString("menuItem_id", "");
            // An empty code means a free-text item with no catalog product; it is taxed with
            // defaultTaxId.
            ProductInfoExt product = productCode.isEmpty() ? null : products.byCode(productCode);
            if (!productCode.isEmpty() && product == null)
                throw new IllegalArgumentException("App product code not found: " + productCode + ". Refresh the waiter menu.");
            String taxId = product == null ? defaultTaxId : product.getTaxCategoryID();
            TaxInfo tax = taxes.getTaxInfo(taxId, null);
            if (tax == null) throw new IllegalArgumentException("No default tax for app order line " + (i + 1));
            // A unit line priced at 1.0 yields the combined tax factor used to strip tax from the app price
            TicketLineInfo taxProbe = new TicketLineInfo("", taxId, 1.0, 1.0, tax);
            double taxRate = 1.0;
            // The factor starts at 1.0 and adds each tax amount calculated on the 1.0 probe line;
            // a single 10% tax gives 1.10, so an app price of 11.00 becomes a net price of 10.00.
            for (TicketTaxInfo ticketTax : taxes.calculateTaxes(taxProbe)) taxRate += ticketTax.getTax();
            // Rejects a factor that is zero, negative or not finite before it is used as a
            // divisor.
            if (!Double.isFinite(taxRate) || taxRate <= 0.0) throw new IllegalArgumentException("Invalid tax configuration.");
            double netPrice = priceWithTax / taxRate;
            // The app's itemname wins over the catalog name, which is only used when that key is
            // absent.
            String productName = item.optString("itemname", product == null ? "" : product.getName()).trim();
            if (productName.isEmpty()) throw new IllegalArgumentException("App order item has no name.");
            String variationName = item.optString("variationName", "").trim();
            // For example, "Burger" with variation "Large" becomes "Burger Large".
            if (!variationName.isEmpty()) productName += " " + variationName;
            TicketLineInfo line;
            if (product == null) {
                line = new TicketLineInfo(productName, taxId, qty, netPrice, tax);
            } else {
                // Product properties are copied into a new Properties object, so the name and
                // kitchen properties set below go onto the line's own copy.
                Properties props = new Properties();
                props.putAll(product.getProperties());
                line = new TicketLineInfo(product, qty, netPrice, tax, props);
                line.setProperty("product.name", productName);
            }
            // Uses the app's kotNum, falling back to the line's existing kotnum property; anything
            // outside KOT1 to KOT5, such as "KOT7", becomes KOT1.
            String kot = item.optString("kotNum", line.getProperty("kotnum"));
            if (kot == null || !kot.matches("KOT[1-5]")) kot = "KOT1";
            line.setProperty("kotnum", kot);
            // Only an exact "Yes" marks the line as already sent; any other value, including a
            // missing one, stores "No".
            line.setProperty("sendstatus", "Yes".equals(item.optString("sendStatus", "")) ? "Yes" : "No");
            String note = item.optString("note", "");
            // The note is stored both as a line property and as the attribute description.
            if (!note.isEmpty()) { line.setProperty("note", note); line.setProductAttSetInstDesc(note); }
            ticket.addLine(line);
        }
        // Reached with no lines only when every item was cancelled.
        if (ticket.getLinesCount() == 0) throw new IllegalArgumentException("App order has no active items.");
        return ticket;
    }
}
