/*
 * Turns an online order received as JSON into the POS's own objects. getOrder wraps the raw JSON
 * with the store id, order id and creation time, and getTicket rebuilds a TicketInfo from that
 * same JSON: the customer, an optional delivery address, then a line for each ordered item, each
 * followed by its extras. Every price is divided by one plus the rate of a single tax looked up
 * from the "taxcategoryid" property. Errors are only printed, so callers get a default order or a
 * partly filled ticket instead of an exception.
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderParserQayimat extends OrderParser {

	private String store;
	/**
	 * Shared by getOrder and getTicket to read "created_at", which must be a date and a 24-hour
	 * time separated by a space.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public OrderParserQayimat(String storeId) {
		store = storeId;
	}

	/**
	 * If "order_id" or "created_at" is missing, or the timestamp does not match the pattern, the
	 * no-argument OnlineOrder built first is returned unchanged.
	 */
	public OnlineOrder getOrder(JSONObject orderJSON) {

		OnlineOrder order = new OnlineOrder();

		try {
			order = new OnlineOrder(store, orderJSON.getInt("order_id"), orderJSON, 1, dateFormat.parse(orderJSON.getString("created_at")));
		} catch (JSONException jse) {
			System.err.println(jse.getMessage());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		return order;
	}

	/**
	 * Needs no connection step, so it always reports success.
	 */
	public boolean connectStore() {
		return true;
	}

	/**
	 * Fills the ticket in place, so an exception part way through returns it with the properties
	 * and lines added before the failure.
	 */
	public TicketInfo getTicket(DataLogicSales dlSales, OnlineOrder order, TaxesLogic m_TaxesLogic) {

		TicketInfo ticket = new TicketInfo();

		try {
			String sOrderId = String.valueOf(order.getOrderJSON().getInt("order_id"));
			String sClientId = String.valueOf(order.getOrderJSON().getInt("client_id"));
			int deliveryMethod = order.getOrderJSON().getInt("delivery_method");

			ticket.setDate(dateFormat.parse(order.getOrderJSON().getString("created_at")));

			ticket.setProperty("OrderId", sOrderId);
			ticket.setProperty("comments", order.getOrderJSON().getString("client_comment"));
			ticket.setProperty("pickup_at", order.getOrderJSON().getString("delivery_pickup_interval"));

			CustomerInfoExt customer = new CustomerInfoExt(sClientId);
			customer.setName(order.getOrderJSON().getString("client_name"));
			customer.setPhone(order.getOrderJSON().getString("client_phone"));
			// The phone number is also the customer's search key.
			customer.setSearchkey(order.getOrderJSON().getString("client_phone"));

			// An address is attached only for delivery method 1 with a non-null
			// "client_address_id", so other orders carry a customer with no address.
			if (deliveryMethod == 1 && !order.getOrderJSON().isNull("client_address_id")) {
				String sAddressId = String.valueOf(order.getOrderJSON().getInt("client_address_id"));

				CustomerAddress customerAddress = new CustomerAddress();
				customerAddress.setId(sAddressId);
				customerAddress.setName(order.getOrderJSON().getString("client_name"));
				customerAddress.setCustomerId(sClientId);
				customerAddress.setAddress(order.getOrderJSON().getString("client_address"));
				customerAddress.setPhone(order.getOrderJSON().getString("client_phone"));
				customerAddress.setLatitude(order.getOrderJSON().getString("client_location_lat"));
				customerAddress.setLongitude(order.getOrderJSON().getString("client_location_lng"));

				customer.setAddress(order.getOrderJSON().getString("client_address"));
				customer.addAddress(customerAddress);
			}

			ticket.setCustomer(customer);

			JSONArray orderProducts = order.getOrderJSON().getJSONArray("oderitems");

			// One tax is applied to every line and extra, whatever product is matched.
			TaxInfo tax = m_TaxesLogic.getTaxInfo(StringUtils.props.getProperty("taxcategoryid"), null);

			for (int i = 0; i < orderProducts.length(); ++i) {
				JSONObject product = orderProducts.getJSONObject(i);
				// Source prices include tax, so they are reduced to net, e.g. 11.0 at rate 0.10
				// gives 10.0.
				Double dPrice = product.getDouble("variant_price") / (1.0 + tax.getRate());

				// Products are matched by exact item name; a match ties the line to that product's
				// id and copies all of its properties onto the line, otherwise a free-text line is
				// made.
				ProductInfoExt productInfo = dlSales.getProductInfoByName(product.getString("itemname"));

				TicketLineInfo line = null;
				if (productInfo != null) {
					line = new TicketLineInfo(productInfo.getID(), product.getString("itemname") + " " + product.getString("variant_name"), "", product.getDouble("qty"), dPrice, tax);

					for (Iterator<?> iter = productInfo.getProperties().keySet().iterator(); iter.hasNext();) {
						String nextPropKey = (String) iter.next();
						String nextPropValue = productInfo.getProperties().getProperty(nextPropKey);
						line.getProperties().setProperty(nextPropKey, nextPropValue);
					}
				} else {
					line = new TicketLineInfo(product.getString("itemname") + " " + product.getString("variant_name"), "", product.getDouble("qty"), dPrice, tax);
				}
				// The raw item JSON is kept on the line.
				line.setProperty("json", product.toString());
				ticket.addLine(line);

				JSONArray modifiers = product.getJSONArray("extras");

				// Each extra becomes its own line right after its item and takes the item's
				// quantity, with its "amount" made net the same way as the item price.
				for (int x = 0; x < modifiers.length(); ++x) {
					JSONObject modObject = modifiers.getJSONObject(x);
					Double dModPrice = modObject.getDouble("amount") / (1.0 + tax.getRate());
					TicketLineInfo modLine = null;

					ProductInfoExt modInfo = dlSales.getProductInfoByName(modObject.getString("item"));
					if (modInfo != null) {
						modLine = new TicketLineInfo(modInfo.getID(), modObject.getString("item"), "", product.getDouble("qty"), dModPrice, tax);

						for (Iterator<?> iterExt = modInfo.getProperties().keySet().iterator(); iterExt.hasNext();) {
							String nextPropKey = (String) iterExt.next();
							String nextPropValue = modInfo.getProperties().getProperty(nextPropKey);
							modLine.getProperties().setProperty(nextPropKey, nextPropValue);
						}
					} else {
						// Unlike an unmatched item, an unmatched extra passes the tax category id
						// as the second constructor argument.
						modLine = new TicketLineInfo(modObject.getString("item"), tax.getTaxCategoryID(), product.getDouble("qty"), dModPrice, tax);
					}
					// Flags the line as an extra to the item before it.
					modLine.getProperties().setProperty("product.com", "true");
					modLine.setProperty("json", modObject.toString());
					ticket.addLine(modLine);
				}
			}

		} catch (JSONException jse) {
			System.err.println(jse.getMessage());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		return ticket;
	}
}
