package com.peltalia.pos.sales.restaurant;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.SerializableRead;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

/**
 * An open waiter-app order: id, creation time, waiter name, table id and name, amount and the
 * ordered items as a JSON array.
 */
public class AppOrderInfo implements SerializableRead {

    private static final long serialVersionUID = 7640384273912L;

    private String id;
    private Date created;
    private String waiter;
    private String tableId;
    private Double amount;
    private String orderContent;
    private String tableName;

    public AppOrderInfo() {
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        id = dr.getString(1);
        created = dr.getTimestamp(2);
        waiter = dr.getString(3);
        tableId = dr.getString(4);
        amount = dr.getDouble(5);
        orderContent = dr.getString(6);
        tableName = dr.getString(7);
    }

    public String getId() {
        return id;
    }

    /** The creation time as yyyy-MM-dd HH:mm:ss. */
    public String getDate() {
        return created == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(created);
    }

    public String getWaiter() {
        return waiter;
    }

    public String getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }

    /** The text shown for the order: table, waiter and amount. */
    public String getName() {
        return tableName + " - " + waiter + " (" + (amount == null ? 0.0 : amount) + ")";
    }

    public JSONArray getOrderJSON() {
        return new JSONArray(orderContent == null || orderContent.isEmpty() ? "[]" : orderContent);
    }
}
