/*
 * Converts one store order JSON into an OnlineOrder and a TicketInfo. getOrder keeps the whole
 * JSON with its id and creation date, and getTicket later reads that stored JSON back to build the
 * customer, address and lines. Both methods use parseDate and print and swallow exceptions, so a
 * failure gives an empty OnlineOrder or a partly filled ticket.
 */
package com.peltalia.pos.sales.online;

import com.peltalia.pos.customers.CustomerAddress;
import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.ticket.ProductInfoExt;
import com.peltalia.pos.ticket.TaxInfo;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.pos.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps a WooCommerce REST (v3) order: id, date_created, billing{...}, line_items[{name, quantity,
 * price}] (price without tax), customer_note.
 */
public class OrderParserWC extends OrderParser {

    /**
     * Parses in the JVM default time zone. parse(String) stops once the pattern is matched, so
     * trailing characters after the seconds are accepted.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public OnlineOrder getOrder(JSONObject orderJSON) {
        try {
            // getInt throws when id is missing or not numeric, and the catch then returns a blank
            // OnlineOrder.
            return new OnlineOrder("WooCommerce", orderJSON.getInt("id"), orderJSON, 1, parseDate(orderJSON.optString("date_created", "")));
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return new OnlineOrder();
    }

    @Override
    public TicketInfo getTicket(DataLogicSales dlSales, OnlineOrder order, TaxesLogic taxeslogic) {
        TicketInfo ticket = new TicketInfo();
        try {
            JSONObject json = order.getOrderJSON();
            JSONObject billing = json.optJSONObject("billing");
            // A missing billing object becomes an empty one, so every optString read below falls
            // back to its default.
            if (billing == null) {
                billing = new JSONObject();
            }
            String oid = String.valueOf(order.getOrderId());
            String phone = billing.optString("phone", "");
            // trim drops the joining space when a name part is missing. With both parts missing
            // the result is "", which is replaced by the fallback name below.
            String name = (billing.optString("first_name", "") + " " + billing.optString("last_name", "")).trim();
            String address = billing.optString("address_1", "");

            ticket.setDate(parseDate(json.optString("date_created", "")));
            ticket.setProperty("OrderId", oid);
            ticket.setProperty("comments", json.optString("customer_note", ""));

            // A positive customer_id wins, then the phone, then the order id. Example: customer_id
            // 0, no phone, order 57 gives "57".
            String customerId = json.optInt("customer_id", 0) > 0 ? String.valueOf(json.getInt("customer_id")) : (phone.isEmpty() ? oid : phone);
            CustomerInfoExt customer = new CustomerInfoExt(customerId);
            customer.setName(name.isEmpty() ? "WooCommerce Customer" : name);
            customer.setPhone(phone);
            customer.setSearchkey(phone.isEmpty() ? oid : phone);
            if (!address.isEmpty()) {
                CustomerAddress ca = new CustomerAddress();
                ca.setId(oid);
                ca.setName(customer.getName());
                ca.setCustomerId(customerId);
                ca.setAddress(address);
                ca.setPhone(phone);
                customer.setAddress(address);
                customer.addAddress(ca);
            }
            ticket.setCustomer(customer);

            // One tax, found from the configured tax category and this customer, is applied to
            // every line.
            TaxInfo tax = taxeslogic.getTaxInfo(StringUtils.props.getProperty("taxcategoryid"), customer);
            JSONArray items = json.optJSONArray("line_items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String productName = item.optString("name", "WooCommerce item");
                double quantity = item.optDouble("quantity", 1.0);
                // Without price, the unit price is total divided by quantity. Example: total 10,
                // quantity 4 gives 2.5.
                double price = item.optDouble("price", item.optDouble("total", 0.0) / quantity);
                // Products are matched by exact name. A match adds its id and copies its
                // properties; otherwise the line has no product id.
                ProductInfoExt product = dlSales.getProductInfoByName(productName);
                TicketLineInfo line;
                if (product != null) {
                    line = new TicketLineInfo(product.getID(), productName, tax.getTaxCategoryID(), quantity, price, tax);
                    for (Object p : product.getProperties().keySet()) {
                        line.getProperties().setProperty((String) p, product.getProperties().getProperty((String) p));
                    }
                } else {
                    line = new TicketLineInfo(productName, tax.getTaxCategoryID(), quantity, price, tax);
                }
                line.setProperty("json", item.toString());
                ticket.addLine(line);
            }
        } catch (Exception e) {
            // An exception mid-loop returns the ticket with only the lines added so far.
            System.err.println(e.getMessage());
        }
        return ticket;
    }

    private Date parseDate(String value) {
        try {
            return dateFormat.parse(value);
        } catch (Exception e) {
            // An empty or unparseable date becomes the current time.
            return new Date();
        }
    }
}
