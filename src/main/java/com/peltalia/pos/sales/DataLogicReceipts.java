/*
 * Database access for the sales screens: it reads and writes shared table tickets, kitchen display
 * tickets, unpaid and delivery receipt lists, phone delivery calls, delivery orders and online
 * orders. Each method builds a StaticSentence or PreparedSentence on the Session stored by init,
 * so init must run before any other call. Values reach the SQL in two ways: as placeholders bound
 * by serializers whose Datas arrays follow placeholder order, or inlined into the text, as with
 * mode numbers, dates and filter fragments. Table locking spans several methods: inserts and
 * lockTable fill LOCKED, isTableLocked reads it, updateSharedTicket and unlockTable clear it, and
 * checkpointKitchenOrder leaves it unchanged.
 */
package com.peltalia.pos.sales;

import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.PreparedSentence;
import com.peltalia.data.loader.SerializerReadBasic;
import com.peltalia.data.loader.SerializerReadBytes;
import com.peltalia.data.loader.SerializerReadClass;
import com.peltalia.data.loader.SerializerWriteBasic;
import com.peltalia.data.loader.SerializerWriteBasicExt;
import com.peltalia.data.loader.SerializerWriteString;
import com.peltalia.data.loader.Session;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.forms.BeanFactoryDataSingle;
import com.peltalia.pos.kds.KDSTicketInfo;
import com.peltalia.pos.mant.AccountheadInfo;
import com.peltalia.pos.sales.delivery.DeliveryCall;
import com.peltalia.pos.sales.delivery.DriverInfo;
import com.peltalia.pos.sales.online.OnlineOrder;
import com.peltalia.pos.sales.online.YaadroOrderRevision;
import com.peltalia.pos.sales.restaurant.AppOrderInfo;
import com.peltalia.pos.sales.restaurant.Place;
import com.peltalia.pos.ticket.TicketInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Holds no state besides the session, so every call hits the database directly and nothing is
 * cached between calls.
 */
public class DataLogicReceipts extends BeanFactoryDataSingle {

    /**
     * Set once by init and used by every query; it stays null until init runs.
     */
    private Session s;

    /**
     * Creates a new instance of DataLogicReceipts
     */
    public DataLogicReceipts() {
    }

    /**
     * Called by the bean factory machinery with the session that all later queries use.
     */
    @Override
    public void init(Session s) {
        this.s = s;
    }

    public final TicketInfo getSharedTicket(String sIdshared) {

        // A null id returns null at once, without a query.
        if (sIdshared == null) {
            return null;
        }

        // CONTENT is read back as one SERIALIZABLE column, so the stored TicketInfo object comes
        // back as row[0]. find yields null when no row has this id.
        Object[] oTicket = (Object[]) new StaticSentence(s, "SELECT CONTENT FROM SHAREDTICKETS WHERE ID = ?", SerializerWriteString.INSTANCE,
                new SerializerReadBasic(new Datas[]{Datas.SERIALIZABLE})).find(sIdshared);
        return (oTicket == null)
                ? null
                : (TicketInfo) oTicket[0];
    }

    /**
     * Returns null on any exception. That includes a missing row, because rep is then null and
     * building the stream from it fails, and also XML that loadFromXML cannot parse.
     */
    public final Properties getTicketProperties(String id) {
        try {
            // LIKE is used with the raw id, so any wildcard characters in id match as patterns.
            byte[] rep = (byte[]) new PreparedSentence(s, "SELECT ATTRIBUTES FROM RECEIPTS WHERE ID LIKE ?",
                    SerializerWriteString.INSTANCE, SerializerReadBytes.INSTANCE).find(id);

            Properties props = new Properties();
            props.loadFromXML(new ByteArrayInputStream(rep));
            return props;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The int mode is placed straight into the SQL text. Only a query with no placeholder needs
     * the null write serializer.
     */
    public final List<SharedTicketInfo> getSharedTicketList(int mode) {

        return new StaticSentence(s, "SELECT ID, NAME, LOCKED FROM SHAREDTICKETS WHERE BMODE=" + mode + " ORDER BY ID", null, new SerializerReadClass(SharedTicketInfo.class)).list();
    }

    /**
     * Same query as the one-argument version, with HOST matched by LIKE. A host value such as "%"
     * therefore matches every host.
     */
    public final List<SharedTicketInfo> getSharedTicketList(int mode, String host) {

        return new StaticSentence(s, "SELECT ID, NAME, LOCKED FROM SHAREDTICKETS WHERE BMODE=" + mode + " AND HOST LIKE ? ORDER BY ID", SerializerWriteString.INSTANCE, new SerializerReadClass(SharedTicketInfo.class)).list(host);
    }

    /**
     * Lists at most 100 app orders with STATUS 0, oldest first. The inner joins drop any order
     * whose waiter or table row is missing.
     */
    public final List<AppOrderInfo> getAppOrders() {

        return new StaticSentence(s, "SELECT AO.ID, AO.CREATED_AT, PEOPLE.NAME, AO.TABLEID, AO.AMOUNT, AO.ORDERCONTENT, PLACES.NAME FROM APPORDERS AO JOIN PEOPLE ON PEOPLE.ID=AO.WAITERID JOIN PLACES ON AO.TABLEID=PLACES.ID WHERE AO.STATUS=0 ORDER BY AO.CREATED_AT LIMIT 100", null, new SerializerReadClass(AppOrderInfo.class)).list();
    }

    /**
     * Note that the tableName argument is bound to the MONEY column, after ticketMode, in the same
     * order as the two placeholders.
     */
    public final List<TicketHistoryInfo> getTicketHistory(int ticketMode, String tableName) {
        List<Object[]> rs = new StaticSentence(s, "SELECT ORDERID, ORDERNUMBER, TICKETLOCATION, TICKETDATE, TICKETNAME, TICKETUSER FROM TICKETHISTORY WHERE TICKETMODE = ? AND MONEY = ? ORDER BY TICKETDATE DESC", 
                new SerializerWriteBasic(new Datas[]{Datas.INT, Datas.STRING}),
                new SerializerReadBasic(new Datas[]{Datas.STRING, Datas.INT, Datas.STRING, Datas.TIMESTAMP, Datas.STRING, Datas.STRING})).list(ticketMode, tableName);
        
        // The result is always a list, never null; it is empty when the query returns nothing.
        List<TicketHistoryInfo> ticketHistoryList = new ArrayList<>();
        if (rs != null) {
            for (int i = 0; i < rs.size(); i++) {
                Object[] row = rs.get(i);
                // A null row is reported on standard output and skipped, so the list can be
                // shorter than the result set.
                if (row == null) {
                    System.out.println("Row " + i + " is null");
                    continue;
                }

                String orderid = (String) row[0];
                Integer ordernumber = (Integer) row[1];
                String ticketlocation = (String) row[2];
                Date ticketdate = (Date) row[3];
                String ticketname = (String) row[4];
                String ticketuser = (String) row[5];

                // A null ORDERNUMBER becomes 0, because TicketHistoryInfo takes a primitive int.
                int intOrderNumber = (ordernumber == null) ? 0 : (int) ordernumber;
                TicketHistoryInfo ticketHistoryInfo = new TicketHistoryInfo(orderid, intOrderNumber, ticketlocation,
                        ticketdate, ticketname, ticketuser);
                ticketHistoryList.add(ticketHistoryInfo);
            }
        }

        return ticketHistoryList;
    }

    public final TicketInfo getHistoryTicket(String ticketID) {

        // As with getSharedTicket, a null id skips the query. TICKETCONTENT is deserialized into
        // the TicketInfo that was saved with the history row.
        if (ticketID == null) {
            return null;
        }

        Object[] oTicket = (Object[]) new StaticSentence(s, "SELECT TICKETCONTENT FROM TICKETHISTORY WHERE ORDERID = ?", SerializerWriteString.INSTANCE,
                new SerializerReadBasic(new Datas[]{Datas.SERIALIZABLE})).find(ticketID);
        return (oTicket == null)
                ? null
                : (TicketInfo) oTicket[0];
    }

    /**
     * Moves a kitchen ticket to STATUS 2 and stamps DATEATTENDED with the database clock rather
     * than the client clock.
     */
    public final void setKdsAttended(String id) {
        Object[] params = {id};
        Datas[] paramDatas = {Datas.STRING};

        // The index array {0} binds params[0] to the single placeholder. The id is matched with
        // LIKE.
        new PreparedSentence(s,
                "UPDATE KDSTICKETS SET STATUS = 2, DATEATTENDED=NOW()  WHERE ID LIKE ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{0})).exec(params);
    }

    /**
     * Sets STATUS 3 and DATECLOSED, then removes the ticket's KDSLINES rows. getKDSTickets filters
     * out STATUS 3, so a closed ticket disappears from that list.
     */
    public final void setKdsClosed(String id) {
        Object[] params = {id};
        Datas[] paramDatas = {Datas.STRING};

        new PreparedSentence(s,
                "UPDATE KDSTICKETS SET STATUS = 3, DATECLOSED=NOW()  WHERE ID LIKE ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{0})).exec(params);

        // The same params and Datas arrays are reused here, because both statements take only the
        // id.
        new PreparedSentence(s, "DELETE FROM KDSLINES WHERE KDSID LIKE ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{0})).exec(params);
    }

    /**
     * Returns null when tableName is null. username must not be null, because equals is called on
     * it; an empty username drops the user filter.
     */
    public final List<KDSTicketInfo> getKDSTickets(String tableName, String username) {

        if (tableName == null) {
            return null;
        }

        if (username.equals("")) {
            return new StaticSentence(s, "SELECT ID, MONEY, DISPLAYID, CONTENT, DATESENT, DATEATTENDED, DATECLOSED, STATUS FROM KDSTICKETS WHERE MONEY LIKE ? AND STATUS!=3 ORDER BY DATESENT", SerializerWriteString.INSTANCE,
                    new SerializerReadClass(KDSTicketInfo.class)).list(tableName);
        } else {
            // The table name fills the MONEY placeholder first and the username the USERNAME
            // placeholder second. Both are matched with LIKE.
            return new StaticSentence(s, "SELECT ID, MONEY, DISPLAYID, CONTENT, DATESENT, DATEATTENDED, DATECLOSED, STATUS FROM KDSTICKETS WHERE MONEY LIKE ? AND STATUS!=3 AND USERNAME LIKE ? ORDER BY DATESENT", new SerializerWriteBasic(Datas.STRING, Datas.STRING),
                    new SerializerReadClass(KDSTicketInfo.class)).list(tableName, username);
        }
    }

    /**
     * Lists unpaid tickets with no delivery order. A null mask applies no money filter at all.
     */
    public final List<UnPaidTicketInfo> getUnPaidTicketList(String moneyMask) {
        String moneyClause = "";
        List<Object> params = new ArrayList<>();
        List<Datas> paramDatas = new ArrayList<>();
        if (moneyMask != null) {
            // A mask of one or two characters is read as a number of days. For example, "7" gives
            // the date seven days before today, written in ISO form inside the SQL, so only cash
            // sessions started on or after it count. A longer mask is bound as a LIKE pattern on
            // MONEY. A short mask that is not a number, or an empty one, makes parseInt throw
            // NumberFormatException.
            if (moneyMask.length() <= 2) {
                LocalDate from = LocalDate.now().minusDays(Integer.parseInt(moneyMask));
                moneyClause = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>='" + from + "') ";
            } else {
                moneyClause = " AND CC.MONEY LIKE ?";
                params.add(moneyMask);
                paramDatas.add(Datas.STRING);
            }
        }
        
        // The money clause goes into the ON condition of the CLOSEDCASH join, ahead of A.ID=B.ID.
        // The LEFT JOIN with DC.RECEIPT IS NULL keeps only receipts that have no delivery order.
        // ExtractValue reads the "Place" entry out of the XML in ATTRIBUTES, and SUM totals all
        // payments of each ticket.
        return new StaticSentence(s, 
                "SELECT A.ID, A.TICKETID, B.DATENEW, ExtractValue(CAST(ATTRIBUTES AS binary), \"//entry[@key=\\\"Place\\\"]\"), SUM(C.TOTAL), CS.NAME, DC.PAYMENT FROM TICKETS A JOIN RECEIPTS B LEFT JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT "
                + "JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + moneyClause + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT "
                + "LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID "
                + "WHERE A.TICKETTYPE=0 AND A.STATUS=0 AND DC.RECEIPT IS NULL GROUP BY A.ID,A.TICKETID, B.DATENEW, CS.NAME ORDER BY DATENEW", 
                new SerializerWriteBasic(paramDatas.toArray(new Datas[0])), new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
    }

    /**
     * Same as the one-argument version, plus a filter on the ticket's HOST.
     */
    public final List<UnPaidTicketInfo> getUnPaidTicketList(String moneyMask, String host) {
        String moneyClause = "";
        List<Object> params = new ArrayList<>();
        List<Datas> paramDatas = new ArrayList<>();
        if (moneyMask != null) {
            if (moneyMask.length() <= 2) {
                LocalDate from = LocalDate.now().minusDays(Integer.parseInt(moneyMask));
                moneyClause = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>='" + from + "') ";
            } else {
                moneyClause = " AND CC.MONEY LIKE ?";
                params.add(moneyMask);
                paramDatas.add(Datas.STRING);
            }
        }
        // The host is appended after any money parameter, because the A.HOST placeholder in the
        // WHERE clause comes after the money placeholder in the join.
        params.add(host);
        paramDatas.add(Datas.STRING);
        
        return new StaticSentence(s, "SELECT A.ID, A.TICKETID, B.DATENEW, ExtractValue(CAST(ATTRIBUTES AS binary), \"//entry[@key=\\\"Place\\\"]\"), SUM(C.TOTAL), CS.NAME, DC.PAYMENT FROM TICKETS A JOIN RECEIPTS B LEFT JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT "
                + "JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + moneyClause + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT "
                + "LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID "
                + "WHERE A.HOST=? AND A.TICKETTYPE=0 AND A.STATUS=0 AND DC.RECEIPT IS NULL GROUP BY A.ID,A.TICKETID, B.DATENEW, CS.NAME ORDER BY DATENEW", 
                new SerializerWriteBasic(paramDatas.toArray(new Datas[0])), new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
    }

    /**
     * Restricts the unpaid list to tickets whose PERSON matches userid.
     */
    public final List<UnPaidTicketInfo> getMyUnPaidTicketList(String moneyMask, String userid) {
        
        // The PERSON condition is always present, and any money condition is placed before it.
        // That way the money placeholder, when there is one, comes before the user placeholder,
        // matching the order of params.
        String moneyClause = " AND PERSON LIKE ? ";
        List<Object> params = new ArrayList<>();
        List<Datas> paramDatas = new ArrayList<>();
        if (moneyMask != null) {
            if (moneyMask.length() <= 2) {
                LocalDate from = LocalDate.now().minusDays(Integer.parseInt(moneyMask));
                // In the day-count case the date is inlined, so userid is the only bound
                // parameter.
                moneyClause = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>='" + from + "')" + moneyClause; 
            } else {
                moneyClause = " AND CC.MONEY LIKE ?" + moneyClause;
                params.add(moneyMask);
                paramDatas.add(Datas.STRING);
            }
        }
        params.add(userid);
        paramDatas.add(Datas.STRING);
        // This version groups by A.ID only, unlike the other unpaid lists, which also group by
        // ticket number, date and customer name.
        return new StaticSentence(s, "SELECT A.ID, A.TICKETID, B.DATENEW, ExtractValue(CAST(ATTRIBUTES AS binary), \"//entry[@key=\\\"Place\\\"]\"), SUM(C.TOTAL), CS.NAME, DC.PAYMENT FROM TICKETS A JOIN RECEIPTS B LEFT JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT "
                + "JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + moneyClause + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT "
                + "LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID "
                + "WHERE A.TICKETTYPE=0 AND A.STATUS=0 AND DC.RECEIPT IS NULL GROUP BY A.ID ORDER BY DATENEW", 
                new SerializerWriteBasic(paramDatas.toArray(new Datas[0])), new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
    }

    /**
     * Lists delivery receipts that have no driver yet. The inner join with DELIVERYORDERS limits
     * the result to receipts that have a delivery row. No ticket STATUS filter is applied.
     */
    public final List<UnPaidTicketInfo> getUnassignedDeliveryTicketList(String moneyMask) {
        String moneyClause = "";
        List<Object> params = new ArrayList<>();
        List<Datas> paramDatas = new ArrayList<>();
        if (moneyMask != null) {
            if (moneyMask.length() <= 2) {
                LocalDate from = LocalDate.now().minusDays(Integer.parseInt(moneyMask));
                moneyClause = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>='" + from + "')";

            } else if (moneyMask != null) {
                moneyClause = " AND CC.MONEY LIKE ?";
                params.add(moneyMask);
                paramDatas.add(Datas.STRING);
            }
        }
        // The fourth column is a literal null, so rows keep the UnPaidTicketInfo column layout
        // without the place lookup. Rows are grouped per receipt with GROUP BY B.ID.
        return new StaticSentence(s, 
                "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL) AS TOTAL, CS.NAME, DC.PAYMENT FROM TICKETS A JOIN RECEIPTS B JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT "
                + "JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + moneyClause + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT "
                + "LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID "
                + "WHERE A.TICKETTYPE=0 AND DC.DRIVERID IS NULL GROUP BY B.ID ORDER BY DATENEW", 
                new SerializerWriteBasic(paramDatas.toArray(new Datas[0])), new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
    }

    /**
     * A variant that LEFT JOINs DELIVERYORDERS. DC.DRIVERID IS NULL then also matches receipts
     * with no delivery row at all, and open STATUS 0 tickets are required.
     */
    public final List<UnPaidTicketInfo> getUnassignedDeliveryTicketList2(String moneyMask, String business) {
        String moneyClause = "";
        List<Object> params = new ArrayList<>();
        List<Datas> paramDatas = new ArrayList<>();
        if (moneyMask != null) {
            if (moneyMask.length() <= 2) {
                LocalDate from = LocalDate.now().minusDays(Integer.parseInt(moneyMask));
                moneyClause = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>='" + from + "')";
               
            } else if (moneyMask != null) {
                moneyClause = " AND CC.MONEY LIKE ?";
                params.add(moneyMask);
                paramDatas.add(Datas.STRING);
            }
        }
        // A non-null business is bound to CS.ID through an inner join, so only tickets whose
        // customer matches are listed. It is added after the money parameter, because the customer
        // join follows the CLOSEDCASH join.
        if (business != null) {
            params.add(business);
            paramDatas.add(Datas.STRING);
            return new StaticSentence(s, 
                    "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL) AS TOTAL, CS.NAME, DC.PAYMENT FROM TICKETS A JOIN RECEIPTS B LEFT JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT "
                    + "JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + moneyClause + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT "
                    + "JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID AND CS.ID LIKE ? "
                    + "WHERE A.TICKETTYPE=0  AND A.STATUS=0 AND DC.DRIVERID IS NULL GROUP BY B.ID ORDER BY DATENEW", 
                    new SerializerWriteBasic(paramDatas.toArray(new Datas[0])), new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
        } else {
            // Without a business, the customer is LEFT JOINed, so tickets with no customer are
            // also listed.
            return new StaticSentence(s, 
                    "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL) AS TOTAL, CS.NAME, DC.PAYMENT FROM TICKETS A JOIN RECEIPTS B LEFT JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT "
                    + "JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + moneyClause + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT "
                    + "LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID "
                    + "WHERE A.TICKETTYPE=0  AND A.STATUS=0 AND DC.DRIVERID IS NULL GROUP BY B.ID ORDER BY DATENEW", 
                    new SerializerWriteBasic(paramDatas.toArray(new Datas[0])), new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
        }
    }

    /**
     * Lists a driver's delivery receipts that have no PAYMENT recorded yet. Parameters must follow
     * placeholder order: money, then business, then driver.
     */
    public final List<UnPaidTicketInfo> getAssignedDeliveryTicketListByDriver(String moneyMask, String driverid, String business) {
        String moneyClause = "";
        List<Object> params = new ArrayList<>();
        List<Datas> paramDatas = new ArrayList<>();
        if (moneyMask != null) {
            if (moneyMask.length() <= 2) {
                LocalDate from = LocalDate.now().minusDays(Integer.parseInt(moneyMask));
                moneyClause = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>='" + from + "')";
                
            } else {
                moneyClause = " AND CC.MONEY LIKE ?";
                params.add(moneyMask);
                paramDatas.add(Datas.STRING);
            }
        }
        // With a business, the customer id is bound before the driver id, because the CS.ID LIKE ?
        // join condition comes before the DC.DRIVERID placeholder in the WHERE clause.
        if (business != null) {
            params.add(business);
            paramDatas.add(Datas.STRING);
            params.add(driverid);
            paramDatas.add(Datas.STRING);
            return new StaticSentence(s, "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL), CS.NAME, DC.PAYMENT FROM TICKETS A JOIN RECEIPTS B JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT "
                    + "JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + moneyClause + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT "
                    + "JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID AND CS.ID LIKE ? "
                    + "WHERE A.TICKETTYPE=0   AND A.STATUS=0 AND DC.DRIVERID LIKE ?  AND DC.PAYMENT IS NULL GROUP BY B.ID ORDER BY DATENEW", 
                    new SerializerWriteBasic(paramDatas.toArray(new Datas[0])), new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
        } else {
            // Without a business, only the driver id follows the optional money parameter.
            params.add(driverid);
            paramDatas.add(Datas.STRING);
            return new StaticSentence(s, "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL), CS.NAME, DC.PAYMENT FROM TICKETS A JOIN RECEIPTS B JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT "
                    + "JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + moneyClause + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT "
                    + "LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID "
                    + "WHERE A.TICKETTYPE=0   AND A.STATUS=0 AND DC.DRIVERID LIKE ?  AND DC.PAYMENT IS NULL GROUP BY B.ID ORDER BY DATENEW", 
                    new SerializerWriteBasic(paramDatas.toArray(new Datas[0])), new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
        }
    }

    /**
     * The mirror of getAssignedDeliveryTicketListByDriver, but it keeps receipts whose delivery
     * row does have a PAYMENT value.
     */
    public final List<UnPaidTicketInfo> getPaidDeliveryTicketListByDriver(String moneyMask, String driverid, String business) {
        String moneyClause = "";
        List<Object> params = new ArrayList<>();
        List<Datas> paramDatas = new ArrayList<>();
        if (moneyMask != null) {
            if (moneyMask.length() <= 2) {
                LocalDate from = LocalDate.now().minusDays(Integer.parseInt(moneyMask));
                moneyClause = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>='" + from + "')";
            } else {
                moneyClause = " AND CC.MONEY LIKE ?";
                params.add(moneyMask);
                paramDatas.add(Datas.STRING);
            }
        }
        // Parameter order is the same as in the assigned list: optional money, then business, then
        // driver.
        if (business != null) {
            params.add(business);
            paramDatas.add(Datas.STRING);
            params.add(driverid);
            paramDatas.add(Datas.STRING);
            return new StaticSentence(s, "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL), CS.NAME, DC.PAYMENT FROM TICKETS A JOIN RECEIPTS B JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT "
                    + "JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + moneyClause + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT "
                    + "JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID AND CS.ID LIKE ? "
                    + "WHERE A.TICKETTYPE=0   AND A.STATUS=0 AND DC.DRIVERID LIKE ? AND DC.PAYMENT IS NOT NULL GROUP BY B.ID ORDER BY DATENEW", 
                    new SerializerWriteBasic(paramDatas.toArray(new Datas[0])), new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
        } else {
            // Without a business the customer join is a LEFT JOIN, so deliveries with no customer
            // still appear.
            params.add(driverid);
            paramDatas.add(Datas.STRING);
            return new StaticSentence(s, "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL), CS.NAME, DC.PAYMENT FROM TICKETS A JOIN RECEIPTS B JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT "
                    + "JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + moneyClause + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT "
                    + "LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID "
                    + "WHERE A.TICKETTYPE=0   AND A.STATUS=0 AND DC.DRIVERID LIKE ? AND DC.PAYMENT IS NOT NULL GROUP BY B.ID ORDER BY DATENEW", 
                    new SerializerWriteBasic(paramDatas.toArray(new Datas[0])), new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
        }
    }
    
    /**
     * Stores the stream's bytes as the receipt's ATTRIBUTES. getTicketProperties later reads these
     * back as XML properties.
     */
    public final void setReceiptAttributes(String receiptID, ByteArrayOutputStream attr) {
        Object[] params = {receiptID, attr.toByteArray()};
        Datas[] paramDatas = {Datas.STRING, Datas.BYTES};
        // The index array {1, 0} binds the bytes to ATTRIBUTES and the id to ID, following the
        // order of the placeholders.
        new PreparedSentence(s, "UPDATE RECEIPTS SET ATTRIBUTES = ? WHERE ID = ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{1, 0})).exec(params);
    }

    /**
     * Writes the given status straight to the ticket row. This is the STATUS column the unpaid and
     * delivery lists check for 0.
     */
    public final void setTicketStatus(String ticketID, int status) {
        Object[] params = {ticketID, status};
        Datas[] paramDatas = {Datas.STRING, Datas.INT};
        // {1, 0} puts the status into the SET placeholder and the ticket id into the WHERE
        // placeholder.
        new PreparedSentence(s, "UPDATE TICKETS SET STATUS = ? WHERE ID = ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{1, 0})).exec(params);
    }

    /**
     * Saves the name and the serialized ticket and sets LOCKED to null, which releases the table
     * lock in the same statement.
     */
    public final void updateSharedTicket(String id, TicketInfo ticket) {
        Object[] params = {id, ticket.getName(), ticket};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING, Datas.SERIALIZABLE};

        // {1, 2, 0} maps name, ticket and id to the three placeholders in SQL order.
        new PreparedSentence(s,
                "UPDATE SHAREDTICKETS SET NAME = ?, CONTENT = ?, LOCKED=null WHERE ID = ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{1, 2, 0})).exec(params);
    }

    /**
     * Marks the table as locked by storing the host string in LOCKED; isTableLocked returns that
     * same string.
     */
    public final void lockTable(String host, String tableID) {
        Object[] params = {host, tableID};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING};

        // {1, 0} binds tableID to LOCKED's value? No: host (index 0) fills LOCKED only after the
        // WHERE id, since index 1, tableID, goes to the first placeholder listed and index 0 to
        // the second.
        new PreparedSentence(s,
                "UPDATE SHAREDTICKETS SET LOCKED=? WHERE ID LIKE ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{1, 0})).exec(params);
    }

    /**
     * Clears LOCKED for ids matching the LIKE pattern without touching the content.
     */
    public final void unlockTable(String tableID) {
        Object[] params = {tableID};
        Datas[] paramDatas = {Datas.STRING};

        new PreparedSentence(s,
                "UPDATE SHAREDTICKETS SET LOCKED=null WHERE ID LIKE ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{0})).exec(params);
    }

    /**
     * The host argument is written into LOCKED, so the new row starts out locked by that host.
     */
    public final void insertSharedTicket(String id, TicketInfo ticket, int mode, String host) {

        Object[] params = {id, ticket.getName(), ticket, mode, host};

        Datas[] paramDatas = {Datas.STRING, Datas.STRING, Datas.SERIALIZABLE, Datas.INT, Datas.STRING};
        // Five parameters go in column order, as {0..4} shows; HOST is not set by this version.
        new PreparedSentence(s,
                "INSERT INTO SHAREDTICKETS (ID, NAME,CONTENT, BMODE, LOCKED) VALUES (?, ?, ?, ?, ?)",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 2, 3, 4})).exec(params);

    }

    /**
     * The host argument again fills LOCKED, and parent is written to the HOST column.
     * getSharedTicketList(mode, host) filters on that column.
     */
    public final void insertSharedTicket(String id, TicketInfo ticket, int mode, String host, String parent) {
        Object[] params = {id, ticket.getName(), ticket, mode, host, parent};

        Datas[] paramDatas = {Datas.STRING, Datas.STRING, Datas.SERIALIZABLE, Datas.INT, Datas.STRING, Datas.STRING};
        new PreparedSentence(s,
                "INSERT INTO SHAREDTICKETS (ID, NAME,CONTENT, BMODE, LOCKED, HOST) VALUES (?, ?, ?, ?, ?, ?)",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 2, 3, 4, 5})).exec(params);

    }

    /**
     * Returns the LOCKED string, or null for a null id, a missing row or an unlocked table.
     */
    public final String isTableLocked(String tableID) {

        if (tableID == null) {
            return null;
        }

        Object[] record = (Object[]) new StaticSentence(s, "SELECT LOCKED FROM SHAREDTICKETS WHERE ID LIKE ?", SerializerWriteString.INSTANCE,
                new SerializerReadBasic(new Datas[]{Datas.STRING})).find(tableID);
        
        // record[0] is checked separately because an existing row whose LOCKED is null also means
        // the table is not locked.
        return (record == null || record[0] == null) 
                ? null 
                : record[0].toString();
    }

    /**
     * Deletes every shared ticket whose id matches the LIKE pattern.
     */
    public final void deleteSharedTicket(String id) {
        new StaticSentence(s, "DELETE FROM SHAREDTICKETS WHERE ID LIKE ?",
                SerializerWriteString.INSTANCE).exec(id);
    }

    /**
     * Only app orders still at STATUS 0 are deleted; other statuses are left in place.
     */
    public final void deleteAppTicket(String id) {
        new StaticSentence(s, "DELETE FROM APPORDERS WHERE STATUS=0 AND ID LIKE ?", SerializerWriteString.INSTANCE).exec(id);
    }
    /**
     * Only delivery orders not yet tied to a receipt are deleted.
     */
    public final void deleteDelivery(String id) {
        new StaticSentence(s, "DELETE FROM DELIVERYORDERS WHERE RECEIPT IS NULL AND ID LIKE ?", SerializerWriteString.INSTANCE).exec(id);
    }

    /**
     * Looks up a receipt by the delivery order's CALLID. It returns null when there is no row or
     * when the order has no receipt yet.
     */
    public final String getDeliveryReceiptID(String callerID) {

        Object[] result = (Object[]) new StaticSentence(s, "SELECT RECEIPT FROM DELIVERYORDERS WHERE CALLID LIKE ?",
                SerializerWriteString.INSTANCE, new SerializerReadBasic(new Datas[]{Datas.STRING})).find(callerID);
        if (result == null || result[0] == null) {
            return null;
        } else {
            return result[0].toString();
        }
    }

    /**
     * A new call always starts with STATUS 0. That is the value minutesFilter in getCallLog treats
     * as subject to the age limit.
     */
    public final void insertCall(DeliveryCall call) {

        Object[] params = {call.getId(), call.getCallerId(), call.getDate(), call.getLine(), call.getMoney(), call.getCustomerId(), 0};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING, Datas.TIMESTAMP, Datas.STRING, Datas.STRING, Datas.STRING, Datas.INT};
        new PreparedSentence(s,
                "INSERT INTO CALLS (ID, CALLERID, DATENEW, LINEID, MONEY, CUSTOMER, STATUS) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 2, 3, 4, 5, 6})).exec(params);
    }

    /**
     * The order JSON is stored as text through toString. getPendingYaadroRevisions later searches
     * that text with LIKE.
     */
    public final void insertOnlineOrder(OnlineOrder onlineOrder) {
        Object[] params = {
            onlineOrder.getId(), onlineOrder.getDate(), onlineOrder.getMoney(), onlineOrder.getPortal(),
            onlineOrder.getOrderId(), onlineOrder.getOrderJSON().toString(), onlineOrder.getOrderDate(), onlineOrder.getStatus()
        };
        Datas[] paramDatas = {
            Datas.STRING, Datas.TIMESTAMP, Datas.STRING, Datas.STRING, Datas.INT, Datas.STRING, Datas.TIMESTAMP, Datas.INT
        };
        new PreparedSentence(s,
                "INSERT INTO ONLINEORDERS (ID, CREATED_AT, MONEY, PORTAL, ORDERID, ORDERCONTENT, ORDERED_AT, STATUS) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 2, 3, 4, 5, 6, 7})).exec(params);
    }

    /**
     * Requires call.getCustomer() to be non-null, since its id is read here. The call id is
     * matched with LIKE.
     */
    public final void updateCallCustomer(DeliveryCall call) {

        Object[] params = {call.getCustomer().getId(), call.getId()};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING};
        new PreparedSentence(s,
                "UPDATE CALLS SET CUSTOMER=? WHERE ID LIKE ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1})).exec(params);
    }

    /**
     * The shortest delivery-order insert: it sets only the id and the call, leaving driver,
     * receipt and type unset.
     */
    public final void insertDeliveryOrder(String id, String callerID) {

        Object[] params = {id, callerID};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING};
        new PreparedSentence(s, "INSERT INTO DELIVERYORDERS (ID, CALLID) VALUES (?, ?)",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1})).exec(params);

    }

    /**
     * Adds ORDERTYPE to the basic insert.
     */
    public final void insertDeliveryOrder(String id, String callerID, int orderType) {

        Object[] params = {id, callerID, orderType};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING, Datas.INT};
        new PreparedSentence(s,
                "INSERT INTO DELIVERYORDERS (ID, CALLID, ORDERTYPE) VALUES (?, ?, ?)",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 2})).exec(params);
    }

    /**
     * This version also links a receipt at once, so getDeliveryReceiptID finds it straight away
     * and deleteDelivery no longer removes it.
     */
    public final void insertDeliveryOrder(String id, String callerID, String receiptID, int orderType) {

        Object[] params = {id, callerID, receiptID, orderType};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING, Datas.STRING, Datas.INT};
        new PreparedSentence(s,
                "INSERT INTO DELIVERYORDERS (ID, CALLID, RECEIPT, ORDERTYPE) VALUES (?, ?, ?, ?)",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 2, 3})).exec(params);
    }

    /**
     * Creates a delivery order with a driver and a receipt but no call, so getCallLog joins on
     * CALLID will never find it.
     */
    public final void insertDeliveryOrderStandard(String id, String driverid, String receiptID) {

        Object[] params = {id, driverid, receiptID};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING, Datas.STRING};
        new PreparedSentence(s,
                "INSERT INTO DELIVERYORDERS (ID, DRIVERID, RECEIPT) VALUES (?, ?, ?)",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 2})).exec(params);
    }

    /**
     * Parameter order follows the SQL: status, then id.
     */
    public final void updateCallStatus(int status, String id) {

        Object[] params = {status, id};
        Datas[] paramDatas = {Datas.INT, Datas.STRING};
        new PreparedSentence(s, "UPDATE CALLS SET STATUS=? WHERE ID = ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1})).exec(params);
    }

    /**
     * Sets PAYMENT. A non-null value moves the delivery from the assigned list to the paid list of
     * the driver queries.
     */
    public final void updateDeliveryOrderPayment(String payment, String id) {

        Object[] params = {payment, id};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING};
        new PreparedSentence(s, "UPDATE DELIVERYORDERS SET PAYMENT=? WHERE ID = ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1})).exec(params);
    }

    /**
     * params carries status, timestamp, receipt id and order id. Each branch picks the entries it
     * needs through its index array: {0, 1, 3} skips the receipt, {0, 1, 2, 3} also writes
     * RECEIPT.
     */
    public final void updateOnlineOrderStatus(OnlineOrder onlineOrder, Date timestamp, int status) {
        Object[] params = {status, timestamp, onlineOrder.getReceiptId(), onlineOrder.getId()};
        Datas[] paramDatas = {Datas.INT, Datas.TIMESTAMP, Datas.STRING, Datas.STRING};
        // A revision waiting to be sent with this status is kept with the order for the retries.
        if (onlineOrder.getOrderJSON() != null && onlineOrder.getOrderJSON().optBoolean(YaadroOrderRevision.PENDING, false)) {
            // This runs before the status update, so the content is saved even when the status
            // then matches no case.
            saveOnlineOrderContent(onlineOrder);
        }
        // Only statuses 3, 4, 5, 6, 7 and 9 write anything. Each one stamps its own timestamp
        // column, for example 5 sets PREPARED_AT and RECEIPT. Any other value leaves the status
        // columns unchanged.
        switch (status) {
            
            case 3:
                new PreparedSentence(s,
                        "UPDATE ONLINEORDERS SET STATUS=?, ACCEPTED_AT=? WHERE ID = ?",
                        new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 3})).exec(params);
                
                break;
            case 4:
                new PreparedSentence(s,
                        "UPDATE ONLINEORDERS SET STATUS=?, ASSIGNED_AT=?, RECEIPT=? WHERE ID = ?",
                        new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 2, 3})).exec(params);
                
                break;
            case 5:
                new PreparedSentence(s,
                        "UPDATE ONLINEORDERS SET STATUS=?, PREPARED_AT=?, RECEIPT=? WHERE ID = ?",
                        new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 2, 3})).exec(params);
                
                break;
            case 6:
                new PreparedSentence(s,
                        "UPDATE ONLINEORDERS SET STATUS=?, PICKED_AT=? WHERE ID = ?",
                        new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 3})).exec(params);
                
                break;
            case 7:
                new PreparedSentence(s,
                        "UPDATE ONLINEORDERS SET STATUS=?, DELIVERED_AT=? WHERE ID = ?",
                        new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 3})).exec(params);
                
                break;
            case 9:
                new PreparedSentence(s,
                        "UPDATE ONLINEORDERS SET STATUS=?, REJECTED_AT=? WHERE ID = ?",
                        new SerializerWriteBasicExt(paramDatas, new int[]{0, 1, 3})).exec(params);
                
                break;
            default:
                break;
        }
    }

    /**
     * Calls the full version with no status filter, no age limit and no row limit.
     */
    public final List<DeliveryCall> getCallLog(String tableid, String line) {
        return getCallLog(tableid, line, null);
    }

    /**
     * Calls the full version with zero minDiff and zero limit, which add no minutes filter and no
     * LIMIT.
     */
    public final List<DeliveryCall> getCallLog(String tableid, String line, int[] statuses) {
        return getCallLog(tableid, line, statuses, 0, 0);
    }

    /**
     * The tableid argument is matched against C.MONEY and line against C.LINEID. A call qualifies
     * if it is on that line, was made in the last two days, and either belongs to that money, is
     * in a BMODE 3 shared ticket, or has no driver. The optional fragments are then appended.
     */
    public final List<DeliveryCall> getCallLog(String tableid, String line, int[] statuses, int minDiff, int limit) {
        String sql = "SELECT "
                + "C.ID, C.CALLERID, C.DATENEW, C.LINEID, C.MONEY, C.CUSTOMER, D.ID, D.RECEIPT, C.STATUS, DR.DRIVERNAME, "
                + "CC.ID, CC.TAXID, CC.SEARCHKEY, CC.NAME, CC.CARD, CC.TAXCATEGORY, CC.NOTES, CC.MAXDEBT, CC.VISIBLE, CC.CURDATE, CC.CURDEBT, "
                + "CC.FIRSTNAME, CC.LASTNAME, CC.EMAIL, CC.PHONE, CC.PHONE2, CC.FAX, "
                + "CC.ADDRESS, CC.ADDRESS2, CC.POSTAL, CC.CITY, CC.REGION, CC.COUNTRY, CC.POINTS, CC.ADVANCE, CC.ADVANCEDATE "
                + "FROM CALLS C "
                + "LEFT JOIN CUSTOMERS CC ON C.CUSTOMER = CC.ID "
                + "LEFT JOIN DELIVERYORDERS D ON D.CALLID = C.ID "
                + "LEFT JOIN DRIVERS DR ON DR.ID = D.DRIVERID "
                + "LEFT JOIN SHAREDTICKETS S ON S.ID = C.ID "
                + "WHERE C.LINEID = ? AND C.DATENEW >= NOW() - INTERVAL 2 DAY AND ( "
                + "  C.MONEY = ? "
                + "  OR S.BMODE = 3 "
                + "  OR D.DRIVERID IS NULL " // solo pedidos sin movilero asignado
                + ") " + statusFilter(statuses) + minutesFilter(minDiff) + "ORDER BY C.DATENEW DESC " + limitClause(limit);
        // The bind order (line, tableid) matches the LINEID placeholder and then the MONEY
        // placeholder. The three helper fragments add no placeholders.
        return new StaticSentence(s, sql, new SerializerWriteBasic(Datas.STRING, Datas.STRING), new SerializerReadClass(DeliveryCall.class)).list(line, tableid);
    }

    /**
     * For example, 15 yields a filter keeping calls with STATUS other than 0 plus STATUS 0 calls
     * from the last 15 minutes. Zero or a negative value adds nothing. The trailing space keeps
     * the next fragment apart.
     */
    private String minutesFilter(int minDiff) {
        if (minDiff <= 0) {
            return "";
        }
        return "AND (C.STATUS <> 0 OR C.DATENEW >= DATE_SUB(NOW(), INTERVAL " + minDiff + " MINUTE)) ";
    }

    /**
     * A positive limit such as 50 yields "LIMIT 50". It is appended last, after ORDER BY.
     */
    private String limitClause(int limit) {
        if (limit <= 0) {
            return "";
        }
        return "LIMIT " + limit;
    }

    /**
     * Builds an IN list from the ints. For example {0, 2} gives "AND C.STATUS IN (0,2) ". Null or
     * an empty array adds no filter, since an empty IN list would not be valid SQL.
     */
    private String statusFilter(int[] statuses) {
        if (statuses == null || statuses.length == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer("AND C.STATUS IN (");
        for (int i = 0; i < statuses.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(statuses[i]);
        }
        sb.append(") ");
        return sb.toString();
    }

    /**
     * The tableid argument is matched with LIKE against MONEY, and the newest orders come first.
     */
    public final List<OnlineOrder> getOnlineOrderLog(String tableid) {
        String sql = "SELECT "
                + "ID, CREATED_AT, MONEY, PORTAL, ORDERID, ORDERCONTENT, ORDERED_AT, ACCEPTED_AT, PREPARED_AT, ASSIGNED_AT, PICKED_AT, DELIVERED_AT, REJECTED_AT, STATUS, RECEIPT "
                + "FROM ONLINEORDERS "
                + "WHERE MONEY LIKE ? ORDER BY ORDERED_AT DESC";
        return new StaticSentence(s, sql, SerializerWriteString.INSTANCE, new SerializerReadClass(OnlineOrder.class)).list(tableid);
    }

    /**
     * Yaadro orders whose stored content still carries a customer-confirmed revision not yet
     * acknowledged by the store.
     */
    public final List<OnlineOrder> getPendingYaadroRevisions() {
        // Selects the same fifteen columns as getOnlineOrderLog, so OnlineOrder can read both
        // results.
        String sql = "SELECT "
                + "ID, CREATED_AT, MONEY, PORTAL, ORDERID, ORDERCONTENT, ORDERED_AT, ACCEPTED_AT, PREPARED_AT, ASSIGNED_AT, PICKED_AT, DELIVERED_AT, REJECTED_AT, STATUS, RECEIPT "
                + "FROM ONLINEORDERS WHERE PORTAL = ? AND ORDERCONTENT LIKE ? ORDER BY ORDERED_AT";
        // LIKE on the JSON text is only a coarse pre-filter. It also matches content where the
        // PENDING key is present but false.
        List<OnlineOrder> orders = new StaticSentence(s, sql, new SerializerWriteBasic(Datas.STRING, Datas.STRING), new SerializerReadClass(OnlineOrder.class))
                .list("Yaadro", "%" + YaadroOrderRevision.PENDING + "%");
        // Drops orders whose parsed JSON is missing or whose PENDING flag is not true. Only orders
        // truly pending remain, oldest first.
        orders.removeIf(o -> o.getOrderJSON() == null || !o.getOrderJSON().optBoolean(YaadroOrderRevision.PENDING, false));
        return orders;
    }

    /** Clears the pending flag of the order's revision, in the order and in its stored content. */
    public final void acknowledgeYaadroRevision(OnlineOrder onlineOrder) {
        // The order must have JSON content. The in-memory flag is changed first so that the text
        // saved next carries the false value.
        onlineOrder.getOrderJSON().put(YaadroOrderRevision.PENDING, false);
        saveOnlineOrderContent(onlineOrder);
    }

    /**
     * Writes the full JSON text back, overwriting ORDERCONTENT. It is shared by the status update
     * and the acknowledge path.
     */
    private void saveOnlineOrderContent(OnlineOrder onlineOrder) {
        new PreparedSentence(s, "UPDATE ONLINEORDERS SET ORDERCONTENT = ? WHERE ID = ?",
                new SerializerWriteBasic(Datas.STRING, Datas.STRING)).exec(onlineOrder.getOrderJSON().toString(), onlineOrder.getId());
    }

    public final List<DriverInfo> getDrivers() {
        // Lists only active drivers, by name. The value returned by s.DB.TRUE() is placed into the
        // SQL text.
        return new StaticSentence(s, "SELECT ID, DRIVERNAME, CODE, ACTIVE FROM DRIVERS WHERE ACTIVE = " + s.DB.TRUE() + " ORDER BY DRIVERNAME", null, new SerializerReadClass(DriverInfo.class)).list();
    }

    /**
     * All account heads sorted by name, with no filter.
     */
    public final List<AccountheadInfo> getAccountheads() {
        return new StaticSentence(s, "SELECT ID, NAME FROM ACCOUNTHEADS ORDER BY NAME", null,
                new SerializerReadClass(AccountheadInfo.class)).list();
    }

    /**
     * Lists locked shared tickets for mode 2 or 3 and returns null for any other mode. For
     * example, a table named "T1" locked by host "pos1" is labelled "T1 (pos1)". The LOCKED IS NOT
     * NULL filter keeps CONCAT from receiving a null.
     */
    public final List<Place> getOpenTickets(int ticketmode) {

        if (ticketmode == 2) {
            return new StaticSentence(s, "SELECT S.ID, CONCAT(P.NAME, ' (', S.LOCKED,')'), P.X, P.Y, P.FLOOR, F.NAME FROM SHAREDTICKETS S JOIN PLACES P ON S.ID=P.ID JOIN FLOORS F ON P.FLOOR=F.ID WHERE S.LOCKED IS NOT NULL AND S.BMODE=" + ticketmode + " ORDER BY P.NAME", null, new SerializerReadClass(Place.class)).list();
        } else if (ticketmode == 3) {
            // Mode 3 tickets have no place row, so constant 0, 0, NULL, NULL fill the coordinate
            // and floor columns that Place expects.
            return new StaticSentence(s, "SELECT S.ID, CONCAT(S.NAME, ' (', S.LOCKED,')'), 0, 0, NULL, NULL FROM SHAREDTICKETS S WHERE S.LOCKED IS NOT NULL AND S.BMODE=" + ticketmode + " ORDER BY S.NAME", null, new SerializerReadClass(Place.class)).list();
        } else {
            return null;
        }
    }

    /**
     * The second argument, despite its name, is compared with DELIVERYORDERS.ID and not with
     * RECEIPT.
     */
    public final void updateDeliveryDriver(String driverid, String receiptID) {

        Object[] params = {driverid, receiptID};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING};
        new PreparedSentence(s, "UPDATE DELIVERYORDERS SET DRIVERID=? WHERE ID = ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{0, 1})).exec(params);
    }

    /**
     * Saves a table's ticket as it was sent to the kitchen. Unlike updateSharedTicket the table
     * stays locked, since its ticket is still open.
     */
    public final void checkpointKitchenOrder(String id, TicketInfo ticket) {
        // Same parameter set as updateSharedTicket.
        Object[] params = {id, ticket.getName(), ticket};
        Datas[] paramDatas = {Datas.STRING, Datas.STRING, Datas.SERIALIZABLE};
        // {1, 2, 0} binds name, content and id in placeholder order. LOCKED is not in the
        // statement, so it keeps its value.
        new PreparedSentence(s, "UPDATE SHAREDTICKETS SET NAME = ?, CONTENT = ? WHERE ID = ?",
                new SerializerWriteBasicExt(paramDatas, new int[]{1, 2, 0})).exec(params);
    }

}
