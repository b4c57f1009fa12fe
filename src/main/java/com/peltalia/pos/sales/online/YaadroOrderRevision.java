/*
 * Builds a customer-confirmed revision of an online order from the current ticket, as a JSON
 * object holding confirmation details, item lines and totals. REVISION and PENDING are the keys
 * under which the order JSON holds this object and its pending flag; StoreObservableYaadro reads
 * both, sends the revision with the next status update and expects the server to echo the
 * generated id.
 */
package com.peltalia.pos.sales.online;

import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class YaadroOrderRevision {

    public static final String REVISION = "_bravatra_revision";

    public static final String PENDING = "_bravatra_revision_pending";

    private YaadroOrderRevision() {
    }

    /**
     * Each call generates a fresh random UUID as id, so two calls for the same ticket give two
     * distinct revisions. Confirmation is always recorded as by phone, with confirmed_at as the
     * current time in UTC with milliseconds and a literal Z.
     */
    public static JSONObject create(
        TicketInfo ticket,
        String confirmByID,
        String confirmByName
    ) {

        SimpleDateFormat format =
            new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            );

        format.setTimeZone(
            TimeZone.getTimeZone("UTC")
        );

        JSONObject json = new JSONObject();

        json.put("schema_version", 1);
        json.put("id",UUID.randomUUID().toString());
        json.put("source","bravatra");
        json.put("customer_confirmed",true);
        json.put("confirmation_method","phone");

        json.put(
            "confirmed_at",
            format.format(new Date())
        );

        JSONObject confirmBy = new JSONObject();
        confirmBy.put("id",confirmByID);
        confirmBy.put(
            "name",
            confirmByName
        );

        json.put(
            "confirmed_by",
            confirmBy
        );

        JSONArray items = new JSONArray();
        String requestID = "";

        // Lines get ids pos-1, pos-2 and so on by position. Auxiliary lines (isProductCom) point
        // to the nearest earlier non-auxiliary line: for main, aux, aux, main both aux lines get
        // parent pos-1, and an auxiliary line before any main line gets no parent.
        for (int i = 0;i < ticket.getLinesCount();i++) {

            TicketLineInfo line = ticket.getLines().get(i);
            String lineID = "pos-" + (i + 1);
            JSONObject item = new JSONObject();
            item.put("external_line_id",lineID);
            item.put(
                "product_id",
                line.getProductID() == null
                    ? JSONObject.NULL
                    : line.getProductID()
            );
            item.put("name",line.getProductName());
            item.put("quantity",toBigDecimal(line.getMultiply()));
            item.put("unit_price",toBigDecimal(line.getPriceTax()));
            item.put("line_total",toBigDecimal(line.getValue()));
            item.put("subtotal",toBigDecimal(line.getSubValue()));
            item.put("tax_rate",toBigDecimal(line.getTaxRate()));
            item.put("is_auxiliary",line.isProductCom());

            if (line.isProductCom()
                && requestID.length() > 0) {

                item.put(
                    "parent_external_line_id",
                    requestID
                );
            }

            item.put(
                "instructions",
                line.getProductAttSetInstDesc() == null
                    ? ""
                    : line.getProductAttSetInstDesc()
            );

            // The line's json property, if it parses, is attached as original_item; text that does
            // not parse is skipped silently.
            String originalJSON = line.getProperty("json");
            if (originalJSON != null && originalJSON.length() > 0) {
                try {
                    item.put(
                        "original_item",
                        new JSONObject(originalJSON)
                    );
                } catch (JSONException ignore) {
                }
            }

            items.put(item);
            // requestID changes only after the item is added and only for non-auxiliary lines, so
            // an auxiliary line never becomes a parent.
            if (!line.isProductCom()) {
                requestID = lineID;
            }
        }

        json.put("items",items);

        JSONObject totals = new JSONObject();
        totals.put(
            "subtotal",
            toBigDecimal(ticket.getSubTotal())
        );
        totals.put(
            "discount_total",
            toBigDecimal(ticket.getTotalDiscount())
        );
        totals.put(
            "taxable_discount_total",
            toBigDecimal(ticket.getTaxableDiscountTotal())
        );
        totals.put(
            "tax_total",
            toBigDecimal(ticket.getTax())
        );
        totals.put(
            "grand_total",
            toBigDecimal(ticket.getTotal())
        );
        totals.put(
            "round_off",
            toBigDecimal(ticket.getRoundOffAmount())
        );
        totals.put(
            "payable_total",
            toBigDecimal(ticket.getPayableTotal())
        );

        json.put("totals", totals);
        return json;
    }

    /**
     * Rounds to six decimal places half-up and strips trailing zeros; valueOf works from the
     * double's shortest decimal text, so 0.1 + 0.2 becomes 0.3 and 12.3456789 becomes 12.345679.
     */
    private static BigDecimal toBigDecimal(
        double value
    ) {

        return BigDecimal
            .valueOf(value)
            .setScale(
                6,
                RoundingMode.HALF_UP
            )
            .stripTrailingZeros();
    }
}
