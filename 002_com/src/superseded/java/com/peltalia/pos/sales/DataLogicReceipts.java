/*
 * Reads and writes receipt-side records for a point-of-sale program: shared tickets (open tables
 * and their locks), kitchen display tickets, unpaid and delivery receipt lists, phone calls,
 * delivery orders and drivers. init stores the database Session, and every other method builds a
 * new StaticSentence or PreparedSentence on it for each call, so init has to run first. Write
 * serializers bind an Object[] of values to the SQL placeholders, and read serializers turn rows
 * into info objects or raw column arrays. The receipt-list queries share one convention for their
 * money argument: a value of at most two characters is a number of days, and a longer one is a
 * cash session id.
 */
package com.peltalia.pos.sales;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.PreparedSentence;
import com.peltalia.data.loader.SentenceFind;
import com.peltalia.data.loader.SerializerReadBasic;
import com.peltalia.data.loader.SerializerReadBytes;
import com.peltalia.data.loader.SerializerReadClass;
import com.peltalia.data.loader.SerializerWriteBasicExt;
import com.peltalia.data.loader.SerializerWriteString;
import com.peltalia.data.loader.Session;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.forms.BeanFactoryDataSingle;
import com.peltalia.pos.kds.KDSTicketInfo;
import com.peltalia.pos.mant.AccountheadInfo;
import com.peltalia.pos.sales.delivery.DeliveryCall;
import com.peltalia.pos.sales.delivery.DriverInfo;
import com.peltalia.pos.sales.restaurant.Place;
import com.peltalia.pos.ticket.TicketInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class DataLogicReceipts extends BeanFactoryDataSingle {
    
	/**
	 * Session used by every query; it stays null until init is called.
	 */
	private Session s;

    // Inicializacion de Herramientas JDBC
    @Override
    public void init(Session s) {
		this.s = s;
    }

    /**
     * Builds a writer that binds count values, all as strings, in their given order; for example
     * stringParams(2) gives types {STRING, STRING} and index {0, 1}, so the first value fills the
     * first placeholder. A count of 0 gives empty arrays, which the list methods below use when no
     * filter was added.
     */
    private static SerializerWriteBasicExt stringParams(int count) {
        Datas[] types = new Datas[count];
        int[] index = new int[count];
        for (int i = 0; i < count; i++) {
            types[i] = Datas.STRING;
            index[i] = i;
        }
        return new SerializerWriteBasicExt(types, index);
    }

	/**
	 * A null id returns null without touching the database.
	 */
	public final TicketInfo getSharedTicket(String Id) throws BasicException { 
	        if (Id == null) {
	            return null;
	        }
	        Object[] record = (Object[]) new StaticSentence(s
                    , "SELECT CONTENT FROM SHAREDTICKETS WHERE ID = ?"
                    , SerializerWriteString.INSTANCE
                    , new SerializerReadBasic(new Datas[] {Datas.SERIALIZABLE}))
					.find(Id);
	        // CONTENT is read as a serialized object and cast to TicketInfo; when no row matches,
	        // null is returned.
	        return record == null ? null : (TicketInfo) record[0];
	} 

	/**
	 * Reads a receipt's ATTRIBUTES bytes and parses them as XML properties. Any exception raised
	 * while querying or parsing is caught and turned into null, so callers get null rather than a
	 * BasicException.
	 */
	public final Properties getTicketProperties(String Id) {
		try {
			// load properties.
			SentenceFind m_resourcebytes;
			m_resourcebytes = new PreparedSentence(s
				, "SELECT ATTRIBUTES FROM RECEIPTS WHERE ID LIKE ?"
                , SerializerWriteString.INSTANCE
                , SerializerReadBytes.INSTANCE);

			byte[] resource=  (byte[]) m_resourcebytes.find(Id);

			Properties properties = new Properties();
			properties.loadFromXML(new ByteArrayInputStream(resource));
			return properties;
		} catch (Exception e) {
			return null;
		}
	} 
    
    /**
     * bmode is an int written straight into the SQL text, so no write serializer is needed and the
     * sentence takes no parameters.
     */
    public final List<SharedTicketInfo> getSharedTicketList(int bmode) throws BasicException { 
        return new StaticSentence(s
                , "SELECT ID, NAME, LOCKED FROM SHAREDTICKETS WHERE BMODE=" + bmode + " ORDER BY ID"
                , null
                , new SerializerReadClass(SharedTicketInfo.class)).list();
    }

    /**
     * Status 2 marks the kitchen ticket attended and stamps DATEATTENDED with the database clock.
     */
    public final void setKdsAttended(String ticketid) throws BasicException { 
        Object[] values = new Object[] {ticketid};
        new PreparedSentence(s
                , "UPDATE KDSTICKETS SET STATUS = 2, DATEATTENDED=NOW()  WHERE ID LIKE ?"
                , new SerializerWriteBasicExt(new Datas[] {Datas.STRING,}, new int[] {0}))
			.exec(values);  
    }
    
    /**
     * Closes the ticket with status 3 first, then deletes its lines with the same values array; if
     * the update throws, the delete never runs.
     */
    public final void setKdsClosed(String ticketid) throws BasicException { 
        Object[] values = new Object[] {ticketid};
        new PreparedSentence(s
                , "UPDATE KDSTICKETS SET STATUS = 3, DATECLOSED=NOW()  WHERE ID LIKE ?"
                , new SerializerWriteBasicExt(new Datas[] {Datas.STRING,}, new int[] {0}))
			.exec(values);  
        new PreparedSentence(s
                , "DELETE FROM KDSLINES WHERE KDSID LIKE ?"
                , new SerializerWriteBasicExt(new Datas[] {Datas.STRING,}, new int[] {0}))
			.exec(values);  
    }
    
	/**
	 * A null money returns null rather than an empty list. Status 3 tickets, the ones setKdsClosed
	 * closes, are left out, and results come in sending order.
	 */
	public final List<KDSTicketInfo> getKDSTickets(String money, String userid) throws BasicException { 
		if (money == null) {
                        return null;
                } else {
                        // userid must be non-null here, because equals is called on it; an empty
                        // string means no user filter, so only one parameter is bound.
                        if (userid.equals(""))
							return new StaticSentence(s, "SELECT ID, MONEY, DISPLAYID, CONTENT, DATESENT, DATEATTENDED, DATECLOSED, STATUS FROM KDSTICKETS WHERE MONEY LIKE ? AND STATUS!=3 ORDER BY DATESENT"
												, SerializerWriteString.INSTANCE
												, new SerializerReadClass(KDSTicketInfo.class)).list(money); 
						else
							return new PreparedSentence(s, "SELECT ID, MONEY, DISPLAYID, CONTENT, DATESENT, DATEATTENDED, DATECLOSED, STATUS FROM KDSTICKETS WHERE MONEY LIKE ? AND STATUS!=3 AND USERNAME LIKE ? ORDER BY DATESENT"
												, stringParams(2)
												, new SerializerReadClass(KDSTicketInfo.class)).list(new Object[] {money, userid}); 					
                }
    }

	/**
	 * Lists non-delivery tickets with TICKETTYPE 0 and STATUS 0, summing their payments per
	 * ticket; the left join plus DC.RECEIPT IS NULL drops every receipt that has a delivery order.
	 */
	public final List<UnPaidTicketInfo> getUnPaidTicketList(String money) throws BasicException {
		String query = "";
		List<Object> params = new ArrayList<Object>();
                // With a null money no cash filter is added, params stays empty and
                // stringParams(0) binds nothing.
                if (money != null) {
					// a short value is a number of days, otherwise a cash session id
					if (money.length() <= 2) {
						query = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>=TIMESTAMP(DATE_SUB(NOW(), INTERVAL ? day))) ";
                    } else {
						query = " AND CC.MONEY LIKE ?";
				}
					// The one placeholder in either filter takes money, so params always has as
					// many entries as the SQL text has placeholders.
					params.add(money);
                }
		// The filter is inserted right after CC.MONEY = B.MONEY, inside that join's ON condition.
		// ExtractValue pulls the Place entry out of the XML stored in ATTRIBUTES, the same format
		// getTicketProperties parses.
		return new PreparedSentence(s
                    , "SELECT A.ID, A.TICKETID, B.DATENEW, ExtractValue(CAST(ATTRIBUTES AS binary), \"//entry[@key=\\\"Place\\\"]\"), SUM(C.TOTAL), CS.NAME FROM TICKETS A JOIN RECEIPTS B LEFT JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + query + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID WHERE A.TICKETTYPE=0 AND A.STATUS=0 AND DC.RECEIPT IS NULL GROUP BY A.ID ORDER BY DATENEW"
                    , stringParams(params.size())
                    , new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
    }

	/**
	 * Always filters by PERSON. When money is given, its filter comes first and its value is the
	 * first parameter, before userid.
	 */
	public final List<UnPaidTicketInfo> getMyUnPaidTicketList(String money, String userid) throws BasicException {
		// The PERSON condition is part of the CLOSEDCASH join condition, like the money filter
		// that may be put in front of it.
		String query = " AND PERSON LIKE ? ";
		Object[] params = new Object[] {userid};
                if (money != null) {
					if (money.length() <= 2) {
						query = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>=TIMESTAMP(DATE_SUB(NOW(), INTERVAL ? day)))" + query;
                    } else {
						query = " AND CC.MONEY LIKE ?" + query;
				}
					// Replacing the array keeps value order in step with placeholder order:
					// money's filter is prepended to the text, so money goes first.
					params = new Object[] {money, userid};
                }
		return new PreparedSentence(s
                                        , "SELECT A.ID, A.TICKETID, B.DATENEW, ExtractValue(CAST(ATTRIBUTES AS binary), \"//entry[@key=\\\"Place\\\"]\"), SUM(C.TOTAL), CS.NAME FROM TICKETS A JOIN RECEIPTS B LEFT JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + query + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID WHERE A.TICKETTYPE=0 AND A.STATUS=0 AND DC.RECEIPT IS NULL GROUP BY A.ID ORDER BY DATENEW"
                    , stringParams(params.length)
                    , new SerializerReadClass(UnPaidTicketInfo.class)).list(params);
    }

	/**
	 * The inner join to DELIVERYORDERS keeps only receipts that have a delivery order, and
	 * DRIVERID IS NULL keeps those no driver has taken yet. Unlike the other unpaid lists, there
	 * is no STATUS filter here.
	 */
	public final List<UnPaidTicketInfo> getUnPaidDeliveryTicketList(String money) throws BasicException {
		String query = "";
		List<Object> params = new ArrayList<Object>();
                if (money != null) {
					if (money.length() <= 2) {
						query = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>=TIMESTAMP(DATE_SUB(NOW(), INTERVAL ? day)))";
					} else if (money != null) {
						query = " AND CC.MONEY LIKE ?";
					}
					// Either branch adds exactly one placeholder, so money is the only value
					// bound.
					params.add(money);
                }
                return new PreparedSentence(s
                    , "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL) AS TOTAL, CS.NAME FROM TICKETS A JOIN RECEIPTS B JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + query + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID WHERE A.TICKETTYPE=0 AND DC.DRIVERID IS NULL GROUP BY B.ID ORDER BY DATENEW"
                    , stringParams(params.size())
                    , new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
	}

	/**
	 * Unlike getUnPaidDeliveryTicketList, DELIVERYORDERS is left-joined here, so receipts with no
	 * delivery order also pass the DRIVERID IS NULL test. Only STATUS 0 tickets are listed.
	 */
	public final List<UnPaidTicketInfo> getUnPaidDeliveryTicketList2(String money, String customer) throws BasicException {
		String query = "";
		List<Object> params = new ArrayList<Object>();
                if (money != null) {
					if (money.length() <= 2) {
						query = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>=TIMESTAMP(DATE_SUB(NOW(), INTERVAL ? day)))";
					} else if (money != null) {
						query = " AND CC.MONEY LIKE ?";
					}
					params.add(money);
                }
		if (customer != null) {
			// customer is added after money because its CS.ID LIKE placeholder comes later in the
			// SQL text than the cash filter.
			params.add(customer);
                // The inner join to CUSTOMERS with CS.ID LIKE ? drops tickets that have no
                // customer, whereas the branch below left-joins customers and keeps them.
                return new PreparedSentence(s
                    , "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL) AS TOTAL, CS.NAME FROM TICKETS A JOIN RECEIPTS B LEFT JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + query + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID AND CS.ID LIKE ? WHERE A.TICKETTYPE=0  AND A.STATUS=0 AND DC.DRIVERID IS NULL GROUP BY B.ID ORDER BY DATENEW"
                    , stringParams(params.size())
					, new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
		} else {
                return new PreparedSentence(s
                    , "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL) AS TOTAL, CS.NAME FROM TICKETS A JOIN RECEIPTS B LEFT JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + query + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID WHERE A.TICKETTYPE=0  AND A.STATUS=0 AND DC.DRIVERID IS NULL GROUP BY B.ID ORDER BY DATENEW"
                    , stringParams(params.size())
					, new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
		}
	}

	/**
	 * Lists delivery receipts that already have a driver; updateDeliveryDriver is what moves a
	 * receipt from the driverless list here.
	 */
	public final List<UnPaidTicketInfo> getPaidDeliveryTicketList(String money) throws BasicException {
		String query = "";
		List<Object> params = new ArrayList<Object>();
                if (money != null) {
					if (money.length() <= 2) {
						query = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>=TIMESTAMP(DATE_SUB(NOW(), INTERVAL ? day))) ";
					} else if (money != null) {
						query = " AND CC.MONEY LIKE ?";
					}
					params.add(money);
                }
                return new PreparedSentence(s
                    , "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL), CS.NAME FROM TICKETS A JOIN RECEIPTS B JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + query + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID WHERE A.TICKETTYPE=0 AND DC.DRIVERID IS NOT NULL GROUP BY B.ID ORDER BY DATENEW"
                    , stringParams(params.size())
					, new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
	}
	
	/**
	 * Parameters are added in the order their placeholders appear: the cash filter, then CS.ID in
	 * the customer join, then DRIVERID in WHERE. For example money "3", customer "C1" and driver
	 * "D1" bind as {"3", "C1", "D1"}.
	 */
	public final List<UnPaidTicketInfo> getPaidDeliveryTicketListByDriver(String money, String driverid, String customerid) throws BasicException {
		String query = "";
		List<Object> params = new ArrayList<Object>();
                if (money != null) {
					if (money.length() <= 2) {
						query = " AND CC.MONEY IN (SELECT MONEY FROM CLOSEDCASH WHERE DATESTART>=TIMESTAMP(DATE_SUB(NOW(), INTERVAL ? day)))";
                    } else {
						query = " AND CC.MONEY LIKE ?";
				}
					params.add(money);
                }
		if (customerid != null) {
			params.add(customerid);
			params.add(driverid);
			return new PreparedSentence(s
                    , "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL), CS.NAME FROM TICKETS A JOIN RECEIPTS B JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + query + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID AND CS.ID LIKE ? WHERE A.TICKETTYPE=0   AND A.STATUS=0 AND DC.DRIVERID LIKE ? GROUP BY B.ID ORDER BY DATENEW"
                    , stringParams(params.size())
					, new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
		} else {
			// Without a customer, driverid is the last and possibly only value, and customers are
			// left-joined so tickets without one stay.
			params.add(driverid);
                        return new PreparedSentence(s
                    , "SELECT A.ID, A.TICKETID, B.DATENEW, null, SUM(C.TOTAL), CS.NAME FROM TICKETS A JOIN RECEIPTS B JOIN DELIVERYORDERS DC ON B.ID=DC.RECEIPT JOIN CLOSEDCASH CC ON CC.MONEY = B.MONEY " + query + " AND A.ID=B.ID JOIN PAYMENTS C ON B.ID=C.RECEIPT LEFT JOIN CUSTOMERS CS ON A.CUSTOMER=CS.ID WHERE A.TICKETTYPE=0   AND A.STATUS=0 AND DC.DRIVERID LIKE ? GROUP BY B.ID ORDER BY DATENEW"
                    , stringParams(params.size())
					, new SerializerReadClass(UnPaidTicketInfo.class)).list(params.toArray());
		}
	}

	/**
	 * The {1, 0} index swaps the two values, so the bytes reach the ATTRIBUTES placeholder and
	 * ticketid reaches the WHERE placeholder. getTicketProperties parses this column as XML
	 * properties, so bytes it is meant to read back need that format.
	 */
	public final void setReceiptAttributes(String ticketid, ByteArrayOutputStream o) throws BasicException {        
        Object[] values = new Object[] {ticketid, o.toByteArray()};
        new PreparedSentence(s
			, "UPDATE RECEIPTS SET ATTRIBUTES = ? WHERE ID = ?"
			, new SerializerWriteBasicExt(new Datas[] {Datas.STRING, Datas.BYTES,}, new int[] {1, 0}))
			.exec(values);        
    }
	
	/**
	 * As in setReceiptAttributes, the {1, 0} index puts the status ahead of the id. The unpaid
	 * lists show only tickets whose status is 0.
	 */
	public final void setTicketStatus(String ticketid, int o) throws BasicException {        
        Object[] values = new Object[] {ticketid, o};
        new PreparedSentence(s
			, "UPDATE TICKETS SET STATUS = ? WHERE ID = ?"
			, new SerializerWriteBasicExt(new Datas[] {Datas.STRING, Datas.INT,}, new int[] {1, 0}))
			.exec(values);        
    } 

    /**
     * Saving the ticket also sets LOCKED to null, so an update releases the table lock.
     */
    public final void updateSharedTicket(String id, TicketInfo ticket) throws BasicException {
        Object[] values = new Object[] {id, ticket.getName(), ticket};
        new PreparedSentence(s
            , "UPDATE SHAREDTICKETS SET NAME = ?, CONTENT = ?, LOCKED=null WHERE ID = ?"
            , new SerializerWriteBasicExt(new Datas[] {Datas.STRING, Datas.STRING, Datas.SERIALIZABLE}, new int[] {1, 2, 0})).exec(values);
    }

    /**
     * Marks the shared ticket as held by username; isTableLocked and getOpenTickets read this
     * column.
     */
    public final void lockTable(String id, String username) throws BasicException {
        Object[] values = new Object[] {id, username};
        new PreparedSentence(s
            , "UPDATE SHAREDTICKETS SET LOCKED=? WHERE ID LIKE ?"
            , new SerializerWriteBasicExt(new Datas[] {Datas.STRING, Datas.STRING}, new int[] {1, 0})).exec(values);
    }
    
    public final void unlockTable(String id) throws BasicException {
        Object[] values = new Object[] {id};
        new PreparedSentence(s
            , "UPDATE SHAREDTICKETS SET LOCKED=null WHERE ID LIKE ?"
            , new SerializerWriteBasicExt(new Datas[] {Datas.STRING,}, new int[] {0})).exec(values);
    }    
    
    /**
     * The new row starts with LOCKED set to username, so the creating user holds the lock until
     * updateSharedTicket or unlockTable clears it.
     */
    public final void insertSharedTicket(String id, TicketInfo ticket, int bmode, String username) throws BasicException {
        Object[] values = new Object[] {id, ticket.getName(), ticket, bmode, username};
        new PreparedSentence(s
                , "INSERT INTO SHAREDTICKETS (ID, NAME,CONTENT, BMODE, LOCKED) VALUES (?, ?, ?, ?, ?)"
                , new SerializerWriteBasicExt(new Datas[] {Datas.STRING, Datas.STRING, Datas.SERIALIZABLE, Datas.INT, Datas.STRING}, new int[] {0, 1, 2, 3, 4})).exec(values);          
    } 

    /**
     * Returns the name in LOCKED, or null when the id is null, no row matches or the ticket is
     * unlocked.
     */
    public final String isTableLocked(String Id) throws BasicException { 
        if (Id == null) {
            return null;
        }
        Object[] record = (Object[]) new StaticSentence(s
            , "SELECT LOCKED FROM SHAREDTICKETS WHERE ID LIKE ?"
            , SerializerWriteString.INSTANCE
            , new SerializerReadBasic(new Datas[] {Datas.STRING}))
            .find(Id);
        return (record != null && record[0] != null) ? record[0].toString() : null;
    }    
    
    /**
     * LIKE matches the id as a pattern, so % or _ inside it act as wildcards.
     */
    public final void deleteSharedTicket(final String id) throws BasicException {
        new StaticSentence(s
            , "DELETE FROM SHAREDTICKETS WHERE ID LIKE ?"
            , SerializerWriteString.INSTANCE).exec(id);
    }

    public final void deleteDelivery(final String id) throws BasicException {
        new StaticSentence(s
            , "DELETE FROM DELIVERYORDERS WHERE ID LIKE ?"
            , SerializerWriteString.INSTANCE).exec(id);    
    }
    
    /**
     * Each new call is stored with status 0; updateCallStatus changes it later.
     */
    public final void insertCall(final DeliveryCall call) throws BasicException {
        Object[] values = new Object[] {call.getId(), call.getCallerId(), call.getDate(), call.getLine(), call.getMoney(), call.getCustomerId(), 0};
        new PreparedSentence(s
            , "INSERT INTO CALLS (ID, CALLERID, DATENEW, LINEID, MONEY, CUSTOMER, STATUS) VALUES (?, ?, ?, ?, ?, ?, ?)"
            , new SerializerWriteBasicExt(new Datas[] {Datas.STRING, Datas.STRING, Datas.TIMESTAMP, Datas.STRING, Datas.STRING, Datas.STRING, Datas.INT}, new int[] {0, 1, 2, 3, 4, 5, 6})).exec(values);               
    }
    
    /**
     * Stores the customer's search key, not the call's own customer id, and needs getCustomer to
     * be non-null.
     */
    public final void updateCallCustomer(final DeliveryCall call) throws BasicException {
        Object[] values = new Object[] {call.getCustomer().getSearchkey(), call.getId()};
        new PreparedSentence(s
            , "UPDATE CALLS SET CUSTOMER=? WHERE ID LIKE ?"
            , new SerializerWriteBasicExt(new Datas[] {Datas.STRING, Datas.STRING}, new int[] {0, 1})).exec(values);
    }  

    /**
     * Creates an order tied to a phone call, with no driver or receipt yet.
     */
    public final void insertDeliveryOrder(final String id, final String callid) throws BasicException {
        Object[] values = new Object[] {id, callid};
        new PreparedSentence(s
            , "INSERT INTO DELIVERYORDERS (ID, CALLID) VALUES (?, ?);"
            , new SerializerWriteBasicExt(new Datas[] {Datas.STRING, Datas.STRING}, new int[] {0, 1})).exec(values);       
    }    

    /**
     * Creates an order tied straight to a receipt and driver, with no call; a non-null driver
     * places the receipt in the paid delivery lists.
     */
    public final void insertDeliveryOrderStandard(final String id, final String driver, final String receipt) throws BasicException {
        Object[] values = new Object[] {id, driver, receipt};
        new PreparedSentence(s
            , "INSERT INTO DELIVERYORDERS (ID, DRIVERID, RECEIPT) VALUES (?, ?, ?);"
            , new SerializerWriteBasicExt(new Datas[] {Datas.STRING, Datas.STRING, Datas.STRING, }, new int[] {0, 1, 2})).exec(values);    
    }    

    public final void updateCallStatus(int status, final String callid) throws BasicException {
        Object[] values = new Object[] {status, callid};
        new PreparedSentence(s
            , "UPDATE CALLS SET STATUS=? WHERE ID = ?"
            , new SerializerWriteBasicExt(new Datas[] {Datas.INT, Datas.STRING,}, new int[] {0, 1})).exec(values);     
    }    
    
    /**
     * Left joins keep calls that have no delivery order or driver, and those columns come back
     * null. Both filters use LIKE, and the newest calls come first.
     */
    public final List<DeliveryCall> getCallLog(String money, String deviceid) throws BasicException {
                return new PreparedSentence(s
                    , "SELECT C.ID, C.CALLERID, C.DATENEW, C.LINEID, C.MONEY, C.CUSTOMER, D.ID, D.RECEIPT, C.STATUS, DR.DRIVERNAME FROM CALLS C LEFT JOIN DELIVERYORDERS D ON D.CALLID=C.ID LEFT JOIN DRIVERS DR ON DR.ID=D.DRIVERID  WHERE C.MONEY LIKE ? AND C.LINEID LIKE ? ORDER BY C.DATENEW DESC"                 
                        , stringParams(2)
                        , new SerializerReadClass(DeliveryCall.class)).list(new Object[] {money, deviceid});
    }    

    
    public final List<DriverInfo> getDrivers() throws BasicException {
                return new StaticSentence(s
                    , "SELECT ID, DRIVERNAME, CODE FROM DRIVERS ORDER BY DRIVERNAME"                                 
                        , null
                        , new SerializerReadClass(DriverInfo.class)).list();
    }    
    public final List<AccountheadInfo> getAccountheads() throws BasicException {
                return new StaticSentence(s
                    , "SELECT ID, NAME FROM ACCOUNTHEADS ORDER BY NAME"                                 
                        , null
                        , new SerializerReadClass(AccountheadInfo.class)).list();
    }
    
    
     /**
      * Lists only locked shared tickets, labelled as name plus locker, e.g. a place T1 held by
      * user X shows as "T1 (X)". Mode 2 joins places and floors for position data; mode 3 has no
      * place, so it returns zero coordinates and null floor; any other mode returns null.
      */
     public final List<Place> getOpenTickets(int bmode)
            throws BasicException {
        if (bmode == 2)
            return new StaticSentence(s, "SELECT S.ID, CONCAT(P.NAME, ' (', S.LOCKED,')'), P.X, P.Y, P.FLOOR, F.NAME FROM SHAREDTICKETS S JOIN PLACES P ON S.ID=P.ID JOIN FLOORS F ON P.FLOOR=F.ID WHERE S.LOCKED IS NOT NULL AND S.BMODE="+bmode+" ORDER BY P.NAME"
                , null,
                new SerializerReadClass(Place.class)).list();
        else if (bmode == 3)
            return new StaticSentence(s, "SELECT S.ID, CONCAT(S.NAME, ' (', S.LOCKED,')'), 0, 0, NULL, NULL FROM SHAREDTICKETS S WHERE S.LOCKED IS NOT NULL AND S.BMODE="+bmode+" ORDER BY S.NAME"
                , null,
                new SerializerReadClass(Place.class)).list();
        else return null;
    }
     /**
      * Setting a driver takes the receipt out of the DRIVERID IS NULL lists and puts it in the
      * ones that need a driver.
      */
     public final void updateDeliveryDriver(final String driver, final String deliveryid) throws BasicException {
        Object[] values = new Object[] {driver, deliveryid};
        new PreparedSentence(s
            , "UPDATE DELIVERYORDERS SET DRIVERID=? WHERE ID = ?"             
            , new SerializerWriteBasicExt(new Datas[] {Datas.STRING, Datas.STRING,}, new int[] {0, 1})).exec(values);     
    }   
}
