/*
 * Reads and writes customers and their delivery addresses through PreparedSentence on the session
 * that init stores, so init must run before any query. CUSTOMER_COLUMNS and CUSTOMER_READ are
 * public because DataLogicSales runs its own customer queries with the same column list and
 * reader. getCustomer adds the customer's addresses through getAddressesList; the other customer
 * reads leave the address list empty. The searches return visible customers only; lookups by id or
 * search key ignore VISIBLE.
 */
package com.peltalia.pos.customers;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.PreparedSentence;
import com.peltalia.data.loader.SerializerRead;
import com.peltalia.data.loader.SerializerWriteBasic;
import com.peltalia.data.loader.SerializerWriteString;
import com.peltalia.data.loader.Session;
import com.peltalia.pos.forms.BeanFactoryDataSingle;

import java.util.List;

/**
 * Customers and their delivery addresses (CUSTOMERS, CUSTOMERADDRESSES).
 */
public class DataLogicCustomers extends BeanFactoryDataSingle {

    /** Every CUSTOMERS column, in the order readCustomer reads them. */
    public static final String CUSTOMER_COLUMNS = "ID, TAXID, SEARCHKEY, NAME, CARD, TAXCATEGORY, NOTES, MAXDEBT, VISIBLE, "
            + "CURDATE, CURDEBT, FIRSTNAME, LASTNAME, EMAIL, PHONE, PHONE2, FAX, ADDRESS, ADDRESS2, POSTAL, CITY, REGION, "
            + "COUNTRY, POINTS, ADVANCE, ADVANCEDATE";

    /** Reads a row of CUSTOMER_COLUMNS. */
    public static final SerializerRead CUSTOMER_READ = new SerializerRead() {
        // Reads by 1-based position, so each index has to stay in step with CUSTOMER_COLUMNS.
        // Column 6, TAXCATEGORY, goes to setTaxCustomerID, and column 25, ADVANCE, goes to
        // setCurAdvance.
        @Override
        public Object readValues(DataRead dr) throws BasicException {
            CustomerInfoExt c = new CustomerInfoExt(dr.getString(1));
            c.setTaxid(dr.getString(2));
            c.setSearchkey(dr.getString(3));
            c.setName(dr.getString(4));
            c.setCard(dr.getString(5));
            c.setTaxCustomerID(dr.getString(6));
            c.setNotes(dr.getString(7));
            c.setMaxdebt(dr.getDouble(8));
            c.setVisible(dr.getBoolean(9));
            c.setCurdate(dr.getTimestamp(10));
            c.setCurdebt(dr.getDouble(11));
            c.setFirstname(dr.getString(12));
            c.setLastname(dr.getString(13));
            c.setEmail(dr.getString(14));
            c.setPhone(dr.getString(15));
            c.setPhone2(dr.getString(16));
            c.setFax(dr.getString(17));
            c.setAddress(dr.getString(18));
            c.setAddress2(dr.getString(19));
            c.setPostal(dr.getString(20));
            c.setCity(dr.getString(21));
            c.setRegion(dr.getString(22));
            c.setCountry(dr.getString(23));
            c.setPoints(dr.getDouble(24));
            c.setCurAdvance(dr.getDouble(25));
            c.setAdvanceDate(dr.getTimestamp(26));
            return c;
        }
    };

    /**
     * Reads the seven columns that getAddressesList selects, in that order.
     */
    private static final SerializerRead ADDRESS_READ = new SerializerRead() {
        @Override
        public Object readValues(DataRead dr) throws BasicException {
            CustomerAddress a = new CustomerAddress();
            a.setId(dr.getString(1));
            a.setCustomerId(dr.getString(2));
            a.setName(dr.getString(3));
            a.setAddress(dr.getString(4));
            a.setPhone(dr.getString(5));
            a.setLatitude(dr.getString(6));
            a.setLongitude(dr.getString(7));
            return a;
        }
    };

    /**
     * Null until init runs; every query here uses it.
     */
    private Session s;

    public DataLogicCustomers() {
    }

    @Override
    public void init(Session s) {
        this.s = s;
    }

    /**
     * The where text carries a single ? that value fills.
     */
    private CustomerInfoExt findOne(String where, String value) {
        return (CustomerInfoExt) new PreparedSentence(s, "SELECT " + CUSTOMER_COLUMNS + " FROM CUSTOMERS WHERE " + where,
                SerializerWriteString.INSTANCE, CUSTOMER_READ).find(value);
    }

    public CustomerInfoExt getCustomer(String id) {
        // A null id skips the query and returns null. A found customer is given its addresses,
        // ordered by name.
        CustomerInfoExt c = id == null ? null : findOne("ID = ?", id);
        if (c != null) {
            for (CustomerAddress a : getAddressesList(id)) {
                c.addAddress(a);
            }
        }
        return c;
    }

    public CustomerInfoExt getCustomerBySearchkey(String searchkey) {
        // No null guard here, unlike getCustomer; a null key is passed to the query as it is.
        return findOne("SEARCHKEY = ?", searchkey);
    }

    public List<CustomerInfoExt> findCustomersByPhonePrefix(String prefix) throws BasicException {
        // The database's true literal is built into the text. The prefix fills both LIKE patterns,
        // so "055" matches PHONE or PHONE2 starting with 055, and at most 20 rows are returned,
        // ordered by name.
        return new PreparedSentence(s, "SELECT " + CUSTOMER_COLUMNS + " FROM CUSTOMERS WHERE VISIBLE = " + s.DB.TRUE()
                + " AND (PHONE LIKE ? OR PHONE2 LIKE ?) ORDER BY NAME LIMIT 20",
                new SerializerWriteBasic(Datas.STRING, Datas.STRING), CUSTOMER_READ).list(prefix + "%", prefix + "%");
    }

    /** Visible customers whose name, search key, card, phone or e-mail contains the text. */
    public List<CustomerInfoExt> searchCustomers(String text) {
        // Null or blank text gives "%%", which matches any row where at least one searched column
        // has a value. Otherwise the trimmed text is wrapped, so " ann " becomes "%ann%". PHONE2
        // is not searched here.
        String like = "%" + (text == null ? "" : text.trim()) + "%";
        return new PreparedSentence(s, "SELECT " + CUSTOMER_COLUMNS + " FROM CUSTOMERS WHERE VISIBLE = " + s.DB.TRUE()
                + " AND (NAME LIKE ? OR SEARCHKEY LIKE ? OR CARD LIKE ? OR PHONE LIKE ? OR EMAIL LIKE ?) ORDER BY NAME",
                new SerializerWriteBasic(Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING), CUSTOMER_READ)
                .list(like, like, like, like, like);
    }

    public void saveNewCustomer(CustomerInfoExt c) {
        // Writes only these columns; VISIBLE is set to the database's true literal. The id comes
        // from the caller.
        new PreparedSentence(s, "INSERT INTO CUSTOMERS (ID, SEARCHKEY, NAME, TAXCATEGORY, VISIBLE, EMAIL, PHONE, ADDRESS, ADDRESS2, NOTES) "
                + "VALUES (?, ?, ?, ?, " + s.DB.TRUE() + ", ?, ?, ?, ?, ?)",
                new SerializerWriteBasic(Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING,
                        Datas.STRING, Datas.STRING, Datas.STRING))
                .exec(c.getId(), c.getSearchkey(), c.getName(), c.getTaxCustCategoryID(), c.getEmail(), c.getPhone(),
                        c.getAddress(), c.getAddress2(), c.getNotes());
    }

    public List<CustomerAddress> getAddressesList(String customerId) {
        // Returned in name order; a customer with none yields an empty list.
        return new PreparedSentence(s, "SELECT ID, CUSTOMER, NAME, ADDRESS, PHONE, LATITUDE, LONGITUDE FROM CUSTOMERADDRESSES "
                + "WHERE CUSTOMER = ? ORDER BY NAME", SerializerWriteString.INSTANCE, ADDRESS_READ).list(customerId);
    }

    public void saveNewAddress(CustomerAddress a) {
        // Both the address id and the customer id come from the caller.
        new PreparedSentence(s, "INSERT INTO CUSTOMERADDRESSES (ID, CUSTOMER, NAME, ADDRESS, PHONE, LATITUDE, LONGITUDE) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)",
                new SerializerWriteBasic(Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING))
                .exec(a.getId(), a.getCustomerId(), a.getName(), a.getAddress(), a.getPhone(), a.getLatitude(), a.getLongitude());
    }
}
