/*
 * Turns order JSON from the Yaadro portal into the POS's OnlineOrder and TicketInfo. getOrder
 * first rewrites the object in place through normalizeLegacyPreviewFields, copying nested
 * customer, payment, restaurant and location data into flat keys such as client_name,
 * payment_status, delivery_method and table_number. It then wraps the object with a numeric id, a
 * status and a creation date. getTicket later reads the order JSON back to build the customer, one
 * ticket line per item with tax-exclusive prices and option text, and the order properties. Both
 * methods catch every exception, print its message and still return an object, so a bad order
 * yields an empty or partly filled result.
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderParserYaadro extends OrderParser {
    /**
     * Tried first; the XXX pattern accepts an ISO offset such as Z or +02:00.
     */
    private final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    /**
     * Fallback for local timestamps with a space and no offset.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public OnlineOrder getOrder(JSONObject object) {
        try {
            // Must run before the OnlineOrder is built, because it adds the flat keys and the same
            // mutated object is passed on.
            normalizeLegacyPreviewFields(object);
            // Status defaults to 1 when the key is absent.
            return new OnlineOrder(
                    "Yaadro",
                    parseOrderId(object),
                    object,
                    object.optInt("status", 1),
                    parseCreatedAt(object.optString("created_at", "")));
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        // Reached only after an exception; the no-argument OnlineOrder stands for an unreadable
        // order.
        return new OnlineOrder();
    }

    @Override
    public TicketInfo getTicket(DataLogicSales dlSales, OnlineOrder vo, TaxesLogic taxeslogic) {
        TicketInfo ti = new TicketInfo();
        try {
            JSONObject ro = vo.getOrderJSON();
            JSONObject customer = ro.optJSONObject("customer");
            JSONObject totals = ro.optJSONObject("totals");
            // The public_id string is the order reference used for the OrderId property, the
            // customer key and the address id; without it the numeric id from getOrder is used.
            String oid = ro.optString("public_id", String.valueOf(vo.getOrderId()));
            String phone = customer == null ? "" : customer.optString("phone", "");
            String name = customer == null ? "Yaadro Customer" : customer.optString("name", "Yaadro Customer");
            String address = customer == null ? "" : customer.optString("address", "");
            String address2 = customer == null ? "" : getAddress2(customer);

            ti.setDate(parseCreatedAt(ro.optString("created_at", "")));
            ti.setProperty("OrderId", oid);
            ti.setProperty("comments", customer == null ? "" : customer.optString("note", ""));
            String serviceType = getOrderTypeLabel(vo);
            ti.setProperty("ServiceDeliveryMethod", serviceType);
            ti.setProperty("Delivery", serviceType);

            // table_number here is the value normalizeLegacyPreviewFields wrote from servicePlace,
            // so a room number or location name also lands in ServiceDeliveryPlace.
            if (ro.optString("table_number", "").length() > 0) {
                ti.setProperty("ServiceDeliveryPlace", ro.optString("table_number", ""));
            }

            // The phone identifies the customer; an order without one is keyed by its order
            // reference instead, so each such order gets its own customer.
            CustomerInfoExt c = new CustomerInfoExt(phone.length() == 0 ? oid : phone);
            c.setName(name);
            c.setPhone(phone);
            c.setSearchkey(phone.length() == 0 ? oid : phone);
            c.setAddress2(address2);

            // customer is non-null in this branch, because address is only non-empty when a
            // customer object was present.
            if (address.length() > 0) {
                CustomerAddress ca = new CustomerAddress();
                ca.setId(oid);
                ca.setName(name);
                ca.setCustomerId(c.getId());
                ca.setAddress(address);
                ca.setPhone(phone);
                ca.setLatitude(customer.optString("lat", ""));
                ca.setLongitude(customer.optString("lng", ""));
                c.setAddress(address);
                c.addAddress(ca);
            }

            ti.setCustomer(c);

            JSONArray lines = ro.optJSONArray("items");
            if (lines == null) {
                lines = new JSONArray();
            }

            // One tax, taken from the configured taxcategoryid, applies to every line; no per-item
            // tax is read from the JSON.
            TaxInfo tax = taxeslogic.getTaxInfo(StringUtils.props.getProperty("taxcategoryid"), ti.getCustomer());

            // Throwing here lands in the catch below, so the returned ticket keeps its customer
            // and properties but has no lines.
            if (tax == null) {
                throw new IllegalStateException("Default tax category is not configured.");
            }

            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                double quantity = line.optDouble("quantity", 1.0);
                String productName = line.optString("name", "Yaadro item");
                String options = buildLineOptions(line);
                // Items are matched to catalogue products by name; a match gets the product's id
                // and a copy of its properties, and an unmatched item becomes a line without a
                // product id.
                ProductInfoExt productInfo = dlSales.getProductInfoByName(productName);
                String taxCat;
                TicketLineInfo ticketLine;

                taxCat = tax.getTaxCategoryID();
                // Incoming prices include tax and are stored net: a unit_price of 11.5 at rate
                // 0.15 gives 11.5 / 1.15 = 10.0. A missing price becomes 0 and a missing quantity
                // 1.
                double unitPrice = line.optDouble("unit_price", 0.0) / (1.0 + tax.getRate());

                if (productInfo != null) {
                    ticketLine = new TicketLineInfo(productInfo.getID(), productName, taxCat, quantity, unitPrice, tax);
                    for (Object p : productInfo.getProperties().keySet()) {
                        ticketLine.getProperties().setProperty((String) p, productInfo.getProperties().getProperty((String) p));
                    }
                    ticketLine.setProperty("product.taxcategoryid", taxCat);
                } else {
                    ticketLine = new TicketLineInfo(productName, taxCat, quantity, unitPrice, tax);
                }

                if (options.length() > 0) {
                    ticketLine.setProductAttSetInstDesc(options);
                }

                // Auxiliary items are flagged with product.com and keep the external id of the
                // line they belong to, so they can be related back to their parent.
                if (line.optBoolean("is_auxiliary", false)) {
                    ticketLine.setProperty("product.com", "true");
                    ticketLine.setProperty("yaadro.parent_external_line_id", line.optString("parent_external_line_id", ""));
                }

                // The raw item JSON is kept on the line as the json property.
                ticketLine.setProperty("json", line.toString());
                ti.addLine(ticketLine);
            }

            // grand_total is stored as text exactly as sent and plays no part in line pricing.
            if (totals != null) {
                ti.setProperty("YaadroTotal", totals.optString("grand_total", ""));
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return ti;
    }

    /**
     * Public and static so other code can flatten an order without a parser instance. Nested
     * objects win over flat keys; when a nested object is absent, the flat key already present is
     * kept or a default applies. For example, with no payment object, payment_status stays as sent
     * or becomes pending. Empty place and address values are written as JSON null, so the keys
     * exist even without a value. A JSONException from put stops the remaining assignments.
     */
    public static void normalizeLegacyPreviewFields(JSONObject object) {
        try {
            JSONObject customer = object.optJSONObject("customer");
            JSONObject payment = object.optJSONObject("payment");
            JSONObject restaurant = object.optJSONObject("restaurant");
            String place = servicePlace(object);

            object.put("payment_status", payment == null ? object.optString("payment_status", "pending") : payment.optString("status", "pending"));
            object.put("payment_method", payment == null ? object.optString("payment_method", "cash") : payment.optString("method", "cash"));
            object.put("delivery_method", resolveDeliveryMethod(object));
            object.put("delivery_pickup_time", object.optString("scheduled_for", ""));
            object.put("table_number", place.length() > 0 ? place : JSONObject.NULL);
            object.put("restarant", restaurant == null ? object.optString("restaurant_name", "Yaadro") : restaurant.optString("name", "Yaadro"));
            object.put("client_name", customer == null ? "Yaadro Customer" : customer.optString("name", "Yaadro Customer"));
            object.put("client_phone", customer == null ? "" : customer.optString("phone", ""));
            object.put("client_address", customer == null ? JSONObject.NULL : nullIfEmpty(customer.optString("address", "")));
            object.put("client_address2", customer == null ? JSONObject.NULL : nullIfEmpty(getAddress2(customer)));
            object.put("client_comment", customer == null ? "" : customer.optString("note", ""));
        } catch (JSONException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Returns the first non-blank, trimmed value among table_number, room_number and the
     * location's name, label and number, or an empty string. Because normalizeLegacyPreviewFields
     * writes the result back to table_number, a second pass finds it at the first step.
     */
    public static String servicePlace(JSONObject object) {
        String place = object.optString("table_number", "").trim();
        if (place.length() == 0) {
            place = object.optString("room_number", "").trim();
        }
        if (place.length() == 0) {
            JSONObject location = object.optJSONObject("location");
            if (location != null) {
                place = location.optString("name", "").trim();
                if (place.length() == 0) {
                    place = location.optString("label", "").trim();
                }
                if (place.length() == 0) {
                    place = location.optString("number", "").trim();
                }
            }
        }
        return place;
    }

    /**
     * Maps service_mode case-insensitively to 1 for delivery, 2 for pickup and 3 for dine-in; for
     * example Pick_Up becomes pick_up and yields 2. An empty or unknown mode keeps an existing
     * integer delivery_method, or 1.
     */
    private static int resolveDeliveryMethod(JSONObject object) {
        String serviceMode = object.optString("service_mode", "").toLowerCase();
        if (serviceMode.length() == 0) {
            return object.optInt("delivery_method", 1);
        }
        if ("delivery".equals(serviceMode)) {
            return 1;
        }
        if ("pickup".equals(serviceMode) || "pick_up".equals(serviceMode) || "drive_thru".equals(serviceMode)) {
            return 2;
        }
        if ("dine_in".equals(serviceMode) || "dinein".equals(serviceMode) || "serve".equals(serviceMode) || "room_service".equals(serviceMode)) {
            return 3;
        }
        return object.optInt("delivery_method", 1);
    }

    private static Object nullIfEmpty(String value) {
        return value == null || value.length() == 0 ? JSONObject.NULL : value;
    }

    /**
     * Keeps only the digits of public_id, or of id: YA-00123 gives 123, and with neither key the
     * default "0" gives 0. If no digits remain or the number exceeds the int range, parseInt
     * throws and the absolute hash of the full string is used, so the same reference always maps
     * to the same id.
     */
    private int parseOrderId(JSONObject object) {
        String value = object.optString("public_id", object.optString("id", "0"));
        try {
            return Integer.parseInt(value.replaceAll("[^0-9]", ""));
        } catch (Exception e) {
            return Math.abs(value.hashCode());
        }
    }

    /**
     * Accepts either address2 or address_2, preferring address2 when both are set.
     */
    private static String getAddress2(JSONObject customer) {
        String value = customer.optString("address2", "");
        if (value.length() > 0) {
            return value;
        }
        return customer.optString("address_2", "");
    }

    /**
     * Tries the ISO pattern, then the plain one; an empty, null or unreadable value gives the
     * current time instead of failing the order.
     */
    private Date parseCreatedAt(String value) {
        try {
            if (value != null && value.length() > 0) {
                return isoFormat.parse(value);
            }
        } catch (Exception e) {
        }

        try {
            if (value != null && value.length() > 0) {
                return dateTimeFormat.parse(value);
            }
        } catch (Exception e) {
        }

        return new Date();
    }

    /**
     * Builds one text from three sources joined by "; ": key-value pairs when options is an
     * object, group and name pairs when options or selected_options is an array, then the free
     * instructions. For example [{group: Size, name: Large}, {name: Extra cheese}] with
     * instructions No onions gives Size Large; Extra cheese; No onions. An empty result leaves the
     * line's attribute description unset.
     */
    private String buildLineOptions(JSONObject line) {
        StringBuilder instructions = new StringBuilder();

        JSONObject options = line.optJSONObject("options");
        if (options != null) {
            // Keys come out in the JSON object's iteration order, which need not match the order
            // they were sent in.
            for (Iterator keys = options.keys(); keys.hasNext();) {
                String key = (String) keys.next();
                if (instructions.length() > 0) {
                    instructions.append("; ");
                }
                instructions.append(key).append(": ").append(options.opt(key));
            }
        }

        // optJSONArray returns null when options is an object, so the object case above and the
        // array case here never both apply.
        JSONArray optionList = line.optJSONArray("options");
        if (optionList == null) {
            optionList = line.optJSONArray("selected_options");
        }
        if (optionList != null) {
            for (int i = 0; i < optionList.length(); i++) {
                JSONObject option = optionList.optJSONObject(i);
                // Array entries that are not objects are skipped.
                if (option == null) {
                    continue;
                }

                String group = option.optString("group", "").trim();
                String name = option.optString("name", "").trim();
                // An option without a name is skipped even if it has a group.
                if (group.length() > 0 && name.length() > 0) {
                    if (instructions.length() > 0) {
                        instructions.append("; ");
                    }
                    instructions.append(group).append(" ").append(name);
                } else if (name.length() > 0) {
                    if (instructions.length() > 0) {
                        instructions.append("; ");
                    }
                    instructions.append(name);
                }
            }
        }

        String lineNote = line.optString("instructions", "");
        if (lineNote.length() > 0) {
            if (instructions.length() > 0) {
                instructions.append("; ");
            }
            instructions.append(lineNote);
        }

        return instructions.toString();
    }

    /**
     * Codes 2 and 4 share the Pickup label; any other code falls back to Order.
     */
    private String getOrderTypeLabel(OnlineOrder vo) {
        switch (vo.getOrderType()) {
            case 1:
                return "Deliver";
            case 2:
                return "Pickup";
            case 3:
                return "Serve";
            case 4:
                return "Pickup";
            default:
                return "Order";
        }
    }
}
