/*
 * Keeps per-location menu availability (a sold-out flag and an optional portion count) in
 * MENU_AVAILABILITY and records every portion movement in MENU_PORTION_LOG. Manager changes go
 * through change, which takes a row lock, computes the new state, stores it and logs the
 * difference. Ticket handling runs in a fixed order: send deducts portions for kitchen lines and
 * stamps each line with the quantity already counted; bill later deducts only what is not yet
 * counted and writes Billed records; checkBill runs the same checks without writing. The report
 * methods read the log back using local-midnight boundaries. Every SQL statement goes through
 * query and executeUpdate on the session's connection.
 */
package com.peltalia.pos.sales;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.Session;
import com.peltalia.data.loader.Transaction;
import com.peltalia.pos.forms.AppUser;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Store-level product availability and portion control.
 */
public final class ItemAvailability {

    /**
     * Permission names that requirePermission checks; MANAGE guards change, REPORT guards the two
     * report methods.
     */
    public static final String MANAGE = "sales.ManageItemAvailability";
    public static final String REPORT = "sales.ViewProductionWaste";

    /**
     * Ticket line property holding the quantity of that line already deducted by send, as a
     * decimal string.
     */
    private static final String COUNTED_KEY = "availability.counted";
    private final Session session;

    public ItemAvailability(Session session) {
        this.session = session;
    }

    /**
     * The WHERE 1 = 0 queries return no rows, so they succeed only when both tables and all listed
     * columns exist; otherwise query raises BasicException.
     */
    public void verifySchema() throws BasicException {
        query("SELECT LOCATION, PRODUCT, SOLD_OUT, TRACKED, PORTIONS FROM MENU_AVAILABILITY WHERE 1 = 0",
            rs -> null);
        query("SELECT ID, LOCATION, PRODUCT, ITEM_NAME, EVENT_TIME, ACTION_NAME, QUANTITY, STOCK_CHANGE, STAFF, NOTE FROM MENU_PORTION_LOG WHERE 1 = 0",
            rs -> null);
    }

    public static final class Item {
        public final String id;
        public final String name;
        public final boolean soldOut;
        public final boolean tracked;
        public final double portions;

        /**
         * Needs columns in the order ID, NAME, SOLD_OUT, TRACKED, PORTIONS. With the LEFT JOIN, a
         * product that has no availability row yields SQL NULLs, which getInt and getDouble read
         * as 0, so it appears available, untracked and at 0 portions.
         */
        Item(ResultSet rs) throws SQLException {
            id = rs.getString(1);
            name = rs.getString(2);
            soldOut = rs.getInt(3) != 0;
            tracked = rs.getInt(4) != 0;
            portions = rs.getDouble(5);
        }

        /**
         * && binds tighter than ||, so a tracked item at 0 or fewer portions counts as
         * unavailable; an untracked item's portions are ignored.
         */
        public boolean unavailable() {
            return soldOut || tracked && portions <= 0.0;
        }
    }

    /**
     * Reads the catalogue products, excluding the categories '-1' and '-2' and their direct children.
     */
    public List<Item> items(String location) throws BasicException {
        // The LEFT JOIN keeps products that have no availability row, while the inner join on
        // CATEGORIES drops any product whose category row is missing.
        return query("SELECT P.ID, P.NAME, A.SOLD_OUT, A.TRACKED, A.PORTIONS FROM PRODUCTS P "
                + "LEFT JOIN MENU_AVAILABILITY A ON A.PRODUCT = P.ID AND A.LOCATION = ? JOIN CATEGORIES C ON C.ID = P.CATEGORY "
                + "WHERE P.INCAT = 1 AND P.ISCOM = 0 AND C.ID NOT IN ('-1', '-2') AND (C.PARENTID IS NULL OR C.PARENTID NOT IN ('-1', '-2')) ORDER BY P.NAME",
            rs -> {
                List<Item> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(new Item(rs));
                }
                return list;
            }, location);
    }

    /**
     * Returns null when no product has this id; the availability columns read as defaults when the
     * location has no row.
     */
    public Item item(String location, String productId) throws BasicException {
        return query("SELECT P.ID, P.NAME, A.SOLD_OUT, A.TRACKED, A.PORTIONS FROM PRODUCTS P "
                + "LEFT JOIN MENU_AVAILABILITY A ON A.PRODUCT = P.ID AND A.LOCATION = ? WHERE P.ID = ?",
            rs -> rs.next() ? new Item(rs) : null, location, productId);
    }

    /**
     * Applies one management adjustment and leaves one audit record.
     */
    public void change(AppUser user, String location, String productId, String action, double quantity, String note)
            throws BasicException {
        requirePermission(user, MANAGE);
        // Rejects NaN, infinite or negative quantities and a null or overlong note before any
        // database work.
        if (!Double.isFinite(quantity) || quantity < 0.0 || note == null || note.length() > 255) {
            throw new BasicException("Enter a valid quantity and a note of up to 255 characters.");
        }
        new Transaction(session) {
            @Override protected Void transact() throws BasicException {
                // A no-op update that takes the product row's write lock before the current state
                // is read, so in databases that lock updated rows two concurrent changes to one
                // product cannot both start from the same count.
                executeUpdate("UPDATE PRODUCTS SET NAME = NAME WHERE ID = ?", productId);
                Item current = item(location, productId);
                if (current == null) {
                    throw new BasicException("This product no longer exists.");
                }
                boolean soldOut = current.soldOut;
                boolean tracked = current.tracked;
                double portions = current.portions;
                switch (action) {
                    case "Sold out":
                        soldOut = true;
                        break;
                    case "Available":
                        soldOut = false;
                        break;
                    // Start batch is allowed only from zero or fewer portions: e.g. portions 0 and
                    // quantity 12 give tracked = true, portions = 12.
                    case "Start batch":
                        if (portions > 0.0) throw new BasicException("Record waste or use Add portions while portions remain.");
                        if (quantity <= 0.0) throw new BasicException("Enter a positive batch quantity.");
                        tracked = true;
                        portions = quantity;
                        break;
                    case "Add portions":
                        if (!tracked || quantity <= 0.0) throw new BasicException("Enter a positive quantity for a tracked item.");
                        portions += quantity;
                        break;
                    // Sets the absolute count rather than a delta, so a quantity of 0 is allowed
                    // here; the note must not be blank.
                    case "Adjust count":
                        if (!tracked || note.trim().isEmpty()) throw new BasicException("Enter the actual remaining count and a reason for the correction.");
                        portions = quantity;
                        break;
                    // Example: 10 remaining, waste 3 leaves 7; waste 11 is refused because it
                    // exceeds what remains.
                    case "Waste":
                        if (!tracked || quantity <= 0.0 || quantity > portions || note.trim().isEmpty()) {
                            throw new BasicException("Enter a waste reason and a quantity within the remaining portions.");
                        }
                        portions -= quantity;
                        break;
                    // The portion value stays as it is (0 or below) once tracking stops.
                    case "Stop tracking":
                        if (portions > 0.0) throw new BasicException("Use or account for the remaining portions first.");
                        tracked = false;
                        break;
                    default:
                        throw new BasicException("Unknown availability action.");
                }
                // Repeated Add portions can push the sum to infinity, which this check refuses
                // before anything is stored.
                if (!Double.isFinite(portions)) {
                    throw new BasicException("The remaining quantity is too large.");
                }
                // ResultSet::next returns true when a matching row exists, which decides between
                // update and insert.
                boolean exists = Boolean.TRUE.equals(query(
                    "SELECT PRODUCT FROM MENU_AVAILABILITY WHERE LOCATION = ? AND PRODUCT = ?",
                    ResultSet::next, location, productId));
                if (exists) {
                    executeUpdate("UPDATE MENU_AVAILABILITY SET SOLD_OUT = ?, TRACKED = ?, PORTIONS = ? "
                        + "WHERE LOCATION = ? AND PRODUCT = ?", soldOut ? 1 : 0, tracked ? 1 : 0, portions,
                        location, productId);
                } else {
                    executeUpdate("INSERT INTO MENU_AVAILABILITY (LOCATION, PRODUCT, SOLD_OUT, TRACKED, PORTIONS) "
                        + "VALUES (?, ?, ?, ?, ?)", location, productId, soldOut ? 1 : 0, tracked ? 1 : 0, portions);
                }
                // The stock change is the net delta: waste 3 from 10 logs -3, while Sold out or
                // Available logs 0 with the entered quantity unchanged.
                logPortionEvent(location, current, action, quantity, portions - current.portions,
                    user.getName(), note);
                return null;
            }
        }.execute();
    }

    /** Returns the quantity already registered in the kitchen for one ticket line. */
    public static double counted(TicketLineInfo line) {
        // A missing property reads as 0; a malformed value throws NumberFormatException.
        String value = line.getProperty(COUNTED_KEY);
        return value == null ? 0.0 : Double.parseDouble(value);
    }

    /**
     * A zero or negative quantity removes the key, so counted then reads 0 and the property does
     * not linger.
     */
    public static void setCounted(TicketLineInfo line, double quantity) {
        if (quantity > 0.0) {
            line.setProperty(COUNTED_KEY, Double.toString(quantity));
        } else {
            line.getProperties().remove(COUNTED_KEY);
        }
    }

    /**
     * Sums counted quantities per product across lines; lines with no product or nothing counted
     * are skipped.
     */
    public static Map<String, Double> counted(TicketInfo ticket) {
        Map<String, Double> result = new TreeMap<>();
        for (TicketLineInfo line : ticket.getLines()) {
            if (line.getProductID() != null && counted(line) > 0.0) {
                result.merge(line.getProductID(), counted(line), Double::sum);
            }
        }
        return result;
    }

    /**
     * Maps previously confirmed product quantities back to currently countable lines.
     */
    public static void assignCounted(TicketInfo ticket, Map<String, Double> confirmed) {
        // Works on a copy so the caller's map is unchanged. Lines take quantity in ticket order:
        // with A=5 and lines A×3 then A×4, the first gets 3 and the second 2. Lines that are not
        // countable get 0, which clears their property.
        Map<String, Double> remaining = new TreeMap<>(confirmed);
        for (TicketLineInfo line : ticket.getLines()) {
            if (line.getProductID() == null) {
                continue;
            }
            double available = remaining.getOrDefault(line.getProductID(), 0.0);
            double assigned = isCountable(line) ? Math.min(available, line.getMultiply()) : 0.0;
            setCounted(line, assigned);
            remaining.put(line.getProductID(), available - assigned);
        }
    }

    /** True when a kitchen line is unsent or has a pending cancellation or modification. */
    public static boolean hasPendingKitchenLines(TicketInfo ticket) {
        for (TicketLineInfo line : ticket.getLines()) {
            // A missing sendstatus counts as not yet sent.
            String sendState = line.getProperty("sendstatus");
            if (isKotLine(line) && (sendState == null || "No".equals(sendState)
                || "Cancel".equals(sendState) || "Modify".equals(sendState))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKotLine(TicketLineInfo line) {
        // A line with no kotnum is treated as a kitchen line.
        String kotState = line.getProperty("kotnum");
        return kotState == null || "KOT1".equals(kotState) || "KOT2".equals(kotState)
            || "KOT3".equals(kotState);
    }

    /**
     * Cancelled lines and zero or negative quantities never consume portions.
     */
    private static boolean isCountable(TicketLineInfo line) {
        return line.getProductID() != null && line.getMultiply() > 0.0
            && !"Cancel".equals(line.getProperty("sendstatus"));
    }

    @FunctionalInterface
    public interface Checkpoint {
        void save() throws BasicException;
    }

    /**
     * Consumes portions for a sent order and saves its availability state in the same transaction.
     */
    public void send(TicketInfo ticket, String location, String staff, Checkpoint checkpoint)
            throws BasicException {
        // Other ticket types deduct nothing.
        if (ticket.getTicketType() != TicketInfo.RECEIPT_NORMAL) {
            return;
        }
        Map<String, Double> confirmed = counted(ticket);
        List<TicketLineInfo> lines = ticket.getLines();
        // Saves each line's counted value, because a database rollback cannot undo the in-memory
        // line properties that assignCounted changes.
        double[] rollback = new double[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            rollback[i] = counted(lines.get(i));
        }
        try {
            new Transaction(session) {
                @Override protected Void transact() throws BasicException {
                    // With both flags false only kitchen lines are counted, and the result maps
                    // every ordered product to its full ordered quantity.
                    Map<String, Double> updated = consumeLines(ticket, location, staff, confirmed, false, false);
                    // When nothing was ordered the checkpoint is not called.
                    if (updated.isEmpty()) {
                        return null;
                    }
                    assignCounted(ticket, updated);
                    // The checkpoint runs inside the same transaction, so the saved ticket and the
                    // portion deduction commit or roll back together.
                    checkpoint.save();
                    return null;
                }
            }.execute();
        } catch (BasicException e) {
            for (int i = 0; i < lines.size(); i++) {
                setCounted(lines.get(i), rollback[i]);
            }
            throw e;
        }
    }

    /**
     * Consumes only the currently loaded quantity not registered by Send.
     */
    public Map<String, Double> bill(TicketInfo ticket, String location, Map<String, Double> counted)
            throws BasicException {
        if (ticket.getTicketType() != TicketInfo.RECEIPT_NORMAL) {
            return Collections.emptyMap();
        }
        // Deletes earlier Billed rows for this ticket (their NOTE is the ticket id) so billing
        // again does not duplicate them.
        removeBilled(ticket.getId());
        return consumeLines(ticket, location, ticket.getUser().getName(), counted, true, false);
    }

    public void removeBilled(String ticketId) throws BasicException {
        executeUpdate("DELETE FROM MENU_PORTION_LOG WHERE ACTION_NAME = 'Billed' AND NOTE = ?", ticketId);
    }

    /**
     * Lets the normal ticket transaction verify stock; it records nothing.
     */
    public void checkBill(TicketInfo ticket, String location, Map<String, Double> counted)
        throws BasicException {
        if (ticket.getTicketType() == TicketInfo.RECEIPT_NORMAL) {
            // checkOnly skips every write and log call, so the empty staff name is never stored.
            consumeLines(ticket, location, "", counted, false, true);
        }
    }

    private Map<String, Double> consumeLines(TicketInfo ticket, String location, String staff,
            Map<String, Double> counted, boolean writeBilled, boolean checkOnly)
            throws BasicException {
        Map<String, Double> ordered = new TreeMap<>();
        for (TicketLineInfo line : ticket.getLines()) {
            // Billing and checking count every countable line; send counts only kitchen lines.
            if (isCountable(line) && (writeBilled || checkOnly || isKotLine(line))) {
                ordered.merge(line.getProductID(), line.getMultiply(), Double::sum);
            }
        }
        Map<String, Double> updated = new TreeMap<>();
        for (Map.Entry<String, Double> entry : ordered.entrySet()) {
            String productId = entry.getKey();
            double orderedQuantity = entry.getValue();
            double previous = counted.getOrDefault(productId, 0.0);
            // Only the part not already counted is consumed: ordered 5 with 3 counted consumes 2;
            // with 6 counted it consumes 0.
            double consumedQuantity = Math.max(0.0, orderedQuantity - previous);
            if (!checkOnly) {
                executeUpdate("UPDATE PRODUCTS SET NAME = NAME WHERE ID = ?", productId);
            }
            // FOR UPDATE is added only on MySQL and only when writing; other databases rely on the
            // no-op product update above for locking.
            boolean exclusive = !checkOnly && "MySQL".equals(session.DB.getName());
            Item item = query("SELECT P.ID, P.NAME, A.SOLD_OUT, A.TRACKED, A.PORTIONS FROM PRODUCTS P "
                + "LEFT JOIN MENU_AVAILABILITY A ON A.PRODUCT = P.ID AND A.LOCATION = ? WHERE P.ID = ?"
                + (exclusive ? " FOR UPDATE" : ""), rs -> rs.next() ? new Item(rs) : null, location, productId);
            // A product that no longer exists is skipped without error.
            if (item == null) {
                continue;
            }
            // The checks apply only to newly consumed quantity, so an item sold out after send
            // does not block billing what send already counted.
            if (consumedQuantity > 0.0 && item.unavailable()) {
                throw new BasicException(item.name + " is sold out.");
            }
            if (consumedQuantity > 0.0 && item.tracked && item.portions < consumedQuantity) {
                throw new BasicException("Only " + item.portions + " portions of " + item.name + " remain.");
            }
            if (checkOnly) {
                continue;
            }
            if (consumedQuantity > 0.0 && item.tracked) {
                // The conditional update repeats the stock checks in SQL; if another transaction
                // took the portions first, no row matches and the exception rolls back the whole
                // transaction.
                int changed = executeUpdate("UPDATE MENU_AVAILABILITY SET PORTIONS = PORTIONS - ? "
                    + "WHERE LOCATION = ? AND PRODUCT = ? AND TRACKED = 1 AND SOLD_OUT = 0 AND PORTIONS >= ?",
                    consumedQuantity, location, productId, consumedQuantity);
                if (changed != 1) {
                    throw new BasicException("Not enough portions remaining for " + item.name + ".");
                }
                // Logged as Direct sale when billing and as KOT when sending, with the ticket id
                // as the note.
                logPortionEvent(location, item, writeBilled ? "Direct sale" : "KOT", consumedQuantity,
                    -consumedQuantity, staff, ticket.getId());
            }
            // The Billed record carries the full ordered quantity with a zero stock change and the
            // ticket's own time, so it never alters the opening sums.
            if (writeBilled && (item.tracked || previous > 0.0)) {
                logPortionEvent(location, item, "Billed", orderedQuantity, 0.0, staff, ticket.getId(),
                    ticket.getDate().getTime());
            }
            // send returns every ordered product, while bill returns only tracked or previously
            // counted ones.
            if (!writeBilled || item.tracked || previous > 0.0) {
                updated.put(productId, orderedQuantity);
            }
        }
        return updated;
    }

    private void logPortionEvent(String location, Item item, String action, double quantity,
            double stockChange, String staff, String note) throws BasicException {
        // Stamps the event with the current wall-clock time in epoch milliseconds.
        logPortionEvent(location, item, action, quantity, stockChange, staff, note, System.currentTimeMillis());
    }

    private void logPortionEvent(String location, Item item, String action, double quantity,
            double stockChange, String staff, String note, long eventTime) throws BasicException {
        // Each row gets a random UUID as its id.
        executeUpdate("INSERT INTO MENU_PORTION_LOG (ID, LOCATION, PRODUCT, ITEM_NAME, EVENT_TIME, "
                + "ACTION_NAME, QUANTITY, STOCK_CHANGE, STAFF, NOTE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            UUID.randomUUID().toString(), location, item.id, item.name, eventTime, action, quantity,
            stockChange, staff, note);
    }

    /**
     * Clock-based total of portion changes before local midnight.
     */
    public Map<String, Double> openingQuantities(AppUser user, String location, LocalDate date) throws BasicException {
        requirePermission(user, REPORT);
        // Sums the stock changes logged before local midnight at the start of the date, in the
        // JVM's default zone, giving each product's count at that moment.
        long start = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return query("SELECT PRODUCT, SUM(STOCK_CHANGE) FROM MENU_PORTION_LOG "
                + "WHERE LOCATION = ? AND EVENT_TIME < ? GROUP BY PRODUCT",
            rs -> {
                Map<String, Double> map = new TreeMap<>();
                while (rs.next()) {
                    map.put(rs.getString(1), rs.getDouble(2));
                }
                return map;
            }, location, start);
    }

    /**
     * Local-midnight aligned inclusive date range; every value is from the stored audit trail.
     */
    public List<Object[]> history(AppUser user, String location, LocalDate fromDate, LocalDate toDate)
            throws BasicException {
        requirePermission(user, REPORT);
        ZoneId zone = ZoneId.systemDefault();
        long from = fromDate.atStartOfDay(zone).toInstant().toEpochMilli();
        // The upper bound is the start of the following day and is exclusive, which makes toDate
        // inclusive even on days with clock changes.
        long to = toDate.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        return query("SELECT EVENT_TIME, PRODUCT, ITEM_NAME, ACTION_NAME, QUANTITY, STOCK_CHANGE, STAFF, NOTE "
                + "FROM MENU_PORTION_LOG WHERE LOCATION = ? AND EVENT_TIME >= ? AND EVENT_TIME < ? "
                + "ORDER BY EVENT_TIME",
            rs -> {
                List<Object[]> list = new ArrayList<>();
                while (rs.next()) {
                    // Each row is EVENT_TIME converted from epoch milliseconds to a Timestamp,
                    // then product, name, action, quantity, stock change, staff and note.
                    list.add(new Object[] {new Timestamp(rs.getLong(1)), rs.getString(2),
                        rs.getString(3), rs.getString(4), rs.getDouble(5), rs.getDouble(6),
                        rs.getString(7), rs.getString(8)});
                }
                return list;
            }, location, from, to);
    }

    private static void requirePermission(AppUser user, String permission) throws BasicException {
        // A null user is refused the same way as a user without the permission.
        if (user == null || !user.hasPermission(permission)) {
            throw new BasicException("Permission required.");
        }
    }

    @FunctionalInterface
    private interface ResultReader<T> {
        T get(ResultSet rs) throws SQLException;
    }

    private int executeUpdate(String sql, Object... parameters) throws BasicException {
        // The statement is closed on every path, and any SQLException is wrapped in
        // BasicException.
        try (PreparedStatement statement = prepareStatement(sql, parameters)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new BasicException("Could not update item availability.", e);
        }
    }

    private <T> T query(String sql, ResultReader<T> reader, Object... parameters) throws BasicException {
        try (PreparedStatement statement = prepareStatement(sql, parameters);
             ResultSet resultSet = statement.executeQuery()) {
            return reader.get(resultSet);
        } catch (SQLException e) {
            throw new BasicException("Could not read item availability.", e);
        }
    }

    private PreparedStatement prepareStatement(String sql, Object... parameters) throws SQLException {
        // Uses the session's connection, so statements run inside whatever transaction that
        // session has open.
        PreparedStatement statement = session.getConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, parameters[i]);
            }
            return statement;
        } catch (SQLException e) {
            // Closed here only if binding fails; on success the caller owns the statement and
            // closes it.
            statement.close();
            throw e;
        }
    }
}
