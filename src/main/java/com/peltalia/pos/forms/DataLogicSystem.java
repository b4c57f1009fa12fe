/*
 * Holds the prepared SQL statements for system data and the methods that run them. init must run
 * first: it builds the statements on the given session, keeps the session for ad hoc queries and
 * empties the resource cache. Resource reads go through a name-keyed byte cache, then the
 * RESOURCES table, then classpath templates, and the text, image and properties forms all decode
 * the same bytes. Cash, token, order and online order numbers come from MAX or lookup queries that
 * fall back to 0 or 1 when nothing is found.
 */
package com.peltalia.pos.forms;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.PreparedSentence;
import com.peltalia.data.loader.SentenceExec;
import com.peltalia.data.loader.SentenceFind;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.data.loader.SerializerReadBasic;
import com.peltalia.data.loader.SerializerReadBytes;
import com.peltalia.data.loader.SerializerReadInteger;
import com.peltalia.data.loader.SerializerWriteBasic;
import com.peltalia.data.loader.SerializerWriteString;
import com.peltalia.data.loader.Session;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.sales.restaurant.Place;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * System data: resources (templates, scripts, images, properties) stored in RESOURCES with the
 * bundled templates as fallback, people and roles, cash sessions and sequences, history logs.
 */
public class DataLogicSystem extends BeanFactoryDataSingle {

    /**
     * Classpath folder that readBundled searches for names that do not start with a slash.
     */
    private static final String TEMPLATES = "/com/peltalia/pos/templates/";

    private Session s;
    private SentenceFind m_resourcebytes;
    private SentenceExec m_resourcebytesinsert;
    private SentenceExec m_resourcebytesupdate;
    private SentenceList m_peoplevisible;
    private SentenceFind m_rolepermissions;
    private SentenceExec m_changepassword;
    private SentenceExec m_insertcash;
    private SentenceExec m_insertordernumber;
    private SentenceExec m_inserttickethistory;
    private SentenceExec m_lineremoved;
    /**
     * Bytes keyed by resource name, filled by getResource and setResource; only found resources
     * are stored, so a missing name is queried again on each call.
     */
    private final Map<String, byte[]> resourcescache = new HashMap<>();

    public DataLogicSystem() {
    }

    @Override
    public void init(Session s) {
        this.s = s;
        // Returns the raw CONTENT bytes for a name; a null result is what sends getResource on to
        // the bundled template.
        m_resourcebytes = new PreparedSentence(s, "SELECT CONTENT FROM RESOURCES WHERE NAME = ?",
                SerializerWriteString.INSTANCE, SerializerReadBytes.INSTANCE);
        m_resourcebytesinsert = new PreparedSentence(s, "INSERT INTO RESOURCES (ID, NAME, RESTYPE, CONTENT) VALUES (?, ?, ?, ?)",
                new SerializerWriteBasic(Datas.STRING, Datas.STRING, Datas.INT, Datas.BYTES));
        m_resourcebytesupdate = new PreparedSentence(s, "UPDATE RESOURCES SET CONTENT = ? WHERE NAME = ?",
                new SerializerWriteBasic(Datas.BYTES, Datas.STRING));
        // The visible flag is compared with the true literal taken from s.DB, so the query text
        // follows the session's database; rows come back sorted by name as six-column arrays.
        m_peoplevisible = new PreparedSentence(s, "SELECT ID, NAME, APPPASSWORD, CARD, ROLE, IMAGE FROM PEOPLE WHERE VISIBLE = "
                + s.DB.TRUE() + " ORDER BY NAME", null,
                new SerializerReadBasic(new Datas[]{Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING, Datas.STRING, Datas.BYTES}));
        m_rolepermissions = new PreparedSentence(s, "SELECT PERMISSIONS FROM ROLES WHERE ID = ?",
                SerializerWriteString.INSTANCE, SerializerReadBytes.INSTANCE);
        m_changepassword = new PreparedSentence(s, "UPDATE PEOPLE SET APPPASSWORD = ? WHERE ID = ?",
                new SerializerWriteBasic(Datas.STRING, Datas.STRING));
        m_insertcash = new PreparedSentence(s, "INSERT INTO CLOSEDCASH (MONEY, HOST, HOSTSEQUENCE, DATESTART, DATEEND) VALUES (?, ?, ?, ?, ?)",
                new SerializerWriteBasic(Datas.STRING, Datas.STRING, Datas.INT, Datas.TIMESTAMP, Datas.TIMESTAMP));
        m_insertordernumber = new PreparedSentence(s, "INSERT INTO TICKETSNUM_ORDER (ID, MONEY) VALUES (?, ?)",
                new SerializerWriteBasic(Datas.INT, Datas.STRING));
        m_inserttickethistory = new PreparedSentence(s, "INSERT INTO TICKETHISTORY (ORDERID, ORDERNUMBER, TICKETNAME, TICKETCONTENT, TICKETMODE, "
                + "TICKETLOCATION, TICKETDATE, TICKETUSER, MONEY) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new SerializerWriteBasic(Datas.STRING, Datas.INT, Datas.STRING, Datas.SERIALIZABLE, Datas.INT, Datas.STRING,
                        Datas.TIMESTAMP, Datas.STRING, Datas.STRING));
        m_lineremoved = new PreparedSentence(s, "INSERT INTO LINESREMOVED (ID, DATENEW, TICKETID, PRODUCT, UNITS, PRICE, ATTRIBUTES, PERSON, MONEY) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new SerializerWriteBasic(Datas.STRING, Datas.TIMESTAMP, Datas.STRING, Datas.STRING, Datas.DOUBLE, Datas.DOUBLE,
                        Datas.SERIALIZABLE, Datas.STRING, Datas.STRING));
        // Starting with an empty cache means resources are read afresh through the session just
        // bound.
        resetResourcesCache();
    }

    /** Rows of visible people: id, name, password, card, role, image bytes. */
    public final List listPeopleVisible() throws BasicException {
        return m_peoplevisible.list();
    }

    /** The permissions text of a role: one permission (task class or key) a line. */
    public final String findRolePermissions(String roleId) {
        // Permissions are stored as bytes and decoded as UTF-8; a role with no result gives null
        // rather than an empty string.
        byte[] b = (byte[]) m_rolepermissions.find(roleId);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The array is bound in statement order: the new password first, then the person's ID.
     */
    public final void execChangePassword(Object[] userdata) throws BasicException {
        m_changepassword.exec(userdata);
    }

    /**
     * Drops every cached resource, so the next read goes back to the database and the bundled
     * templates.
     */
    public final void resetResourcesCache() {
        resourcescache.clear();
    }

    /** The stored resource, else the bundled template of that name. */
    private byte[] getResource(String name) {
        // Lookup order is cache, RESOURCES row, bundled template, and the first non-null wins; a
        // stored row therefore overrides the template of the same name.
        byte[] resource = resourcescache.get(name);
        if (resource == null) {
            resource = (byte[]) m_resourcebytes.find(name);
            if (resource == null) {
                resource = readBundled(name);
            }
            if (resource != null) {
                resourcescache.put(name, resource);
            }
        }
        return resource;
    }

    /**
     * A name starting with a slash is read as a full classpath path. Any other name is tried under
     * TEMPLATES with .xml, .txt, .png and then no suffix, and the first stream found is returned
     * whole; Printer.Ticket, for example, is tried as
     * /com/peltalia/pos/templates/Printer.Ticket.xml first. Null when no form exists.
     */
    private static byte[] readBundled(String name) {
        String[] paths = name.startsWith("/")
                ? new String[]{name}
                : new String[]{TEMPLATES + name + ".xml", TEMPLATES + name + ".txt", TEMPLATES + name + ".png", TEMPLATES + name};
        for (String path : paths) {
            try (InputStream in = DataLogicSystem.class.getResourceAsStream(path)) {
                if (in != null) {
                    return in.readAllBytes();
                }
            } catch (IOException e) {
                // try the next form of the name
            }
        }
        return null;
    }

    /**
     * Updates the row by name and inserts one with a random UUID id only when the update changed
     * no rows; the type is written only on insert, so an existing row keeps its RESTYPE. The cache
     * is updated afterwards, so later reads see the new bytes without a query.
     */
    public final void setResource(String name, int type, byte[] data) {
        if (m_resourcebytesupdate.exec(new Object[]{data, name}) == 0) {
            m_resourcebytesinsert.exec(new Object[]{UUID.randomUUID().toString(), name, type, data});
        }
        resourcescache.put(name, data);
    }

    public final String getResourceAsText(String name) {
        byte[] b = getResource(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * XML resources are plain UTF-8 text, read the same way as getResourceAsText.
     */
    public final String getResourceAsXML(String name) {
        return getResourceAsText(name);
    }

    /**
     * Null when the resource is missing, when ImageIO cannot decode its bytes, or when reading
     * fails.
     */
    public final BufferedImage getResourceAsImage(String name) {
        try {
            byte[] img = getResource(name);
            return img == null ? null : ImageIO.read(new ByteArrayInputStream(img));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Always returns a Properties object: a missing or unreadable resource gives an empty one, so
     * callers need no null check.
     */
    public final Properties getResourceAsProperties(String name) {
        Properties p = new Properties();
        String text = getResourceAsText(name);
        if (text != null) {
            try {
                p.load(new StringReader(text));
            } catch (IOException e) {
                // an unreadable resource gives empty properties
            }
        }
        return p;
    }

    /**
     * The resource name becomes the header comment, and the stored text is saved as UTF-8 with
     * type 0; a write failure is rethrown as a BasicException.
     */
    public final void setResourceAsProperties(String name, Properties p) {
        StringWriter w = new StringWriter();
        try {
            p.store(w, name);
        } catch (IOException e) {
            throw new BasicException(e.getMessage(), e);
        }
        setResource(name, 0, w.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The highest cash sequence number of a host (0 before the first); callers open the next one. */
    public final int getSequenceCash(String host) throws BasicException {
        // MAX over no rows gives no value, which is read as 0. A host whose sessions reach 7
        // returns 7, and openNewCash then opens 8.
        Integer i = (Integer) new StaticSentence(s, "SELECT MAX(HOSTSEQUENCE) FROM CLOSEDCASH WHERE HOST = ?",
                SerializerWriteString.INSTANCE, SerializerReadInteger.INSTANCE).find(host);
        return i == null ? 0 : i;
    }

    /** Ticket numbers issued before the given cash session: its tickets count from there. */
    public final int getSequenceToken(String cashIndex) throws BasicException {
        // Largest ticket id among receipts whose MONEY differs from the given session, or 0 when
        // there are none.
        Integer i = (Integer) new StaticSentence(s, "SELECT MAX(T.TICKETID) FROM TICKETS T JOIN RECEIPTS R ON T.ID = R.ID WHERE R.MONEY <> ?",
                SerializerWriteString.INSTANCE, SerializerReadInteger.INSTANCE).find(cashIndex);
        return i == null ? 0 : i;
    }

    /** The order number the cash session hands out next. */
    public final int getNextOrderNumber(String cashIndex) throws BasicException {
        // Reads the stored counter of the session instead of a MAX; with no TICKETSNUM_ORDER row,
        // numbering starts at 1.
        Integer i = (Integer) new StaticSentence(s, "SELECT ID FROM TICKETSNUM_ORDER WHERE MONEY = ?",
                SerializerWriteString.INSTANCE, SerializerReadInteger.INSTANCE).find(cashIndex);
        return i == null ? 1 : i;
    }

    /** The last online order number stored in the cash session. */
    public final int getSequenceOnlineOrder(String cashIndex) throws BasicException {
        // 0 when the session has no online orders yet.
        Integer i = (Integer) new StaticSentence(s, "SELECT MAX(ORDERID) FROM ONLINEORDERS WHERE MONEY = ?",
                SerializerWriteString.INSTANCE, SerializerReadInteger.INSTANCE).find(cashIndex);
        return i == null ? 0 : i;
    }

    public final void execInsertCash(Object[] cash) throws BasicException {
        // Expects MONEY, HOST, HOSTSEQUENCE, DATESTART and DATEEND in that order; a null DATEEND
        // marks the session as open for refreshActiveCash.
        m_insertcash.exec(cash);
    }

    public final void execInsertOrderNumber(Object[] ordernumber) throws BasicException {
        // Expects the order number first, then the cash session id.
        m_insertordernumber.exec(ordernumber);
    }

    public final void execInsertTicketHistory(Object[] history) throws BasicException {
        // Nine values in column order; the ticket content is written as a serialized object.
        m_inserttickethistory.exec(history);
    }

    public final void execLineRemoved(Object[] line) throws BasicException {
        // Nine values in column order; units and price are doubles, and attributes is a serialized
        // object.
        m_lineremoved.exec(line);
    }

    /** Keeps the database connection from timing out. */
    public final void keepalive() throws BasicException {
        // Only the round trip matters here; the query result is ignored.
        new StaticSentence(s, "SELECT 1", null, SerializerReadInteger.INSTANCE).find(null);
    }

    /** Places of the restaurant map, written back by the layout editor. */
    public final void addPlaces(String id, String name, int x, int y, String floor) throws BasicException {
        // A new statement is prepared on each call, and each call inserts one place row.
        new PreparedSentence(s, "INSERT INTO PLACES (ID, NAME, X, Y, FLOOR) VALUES (?, ?, ?, ?, ?)",
                new SerializerWriteBasic(Datas.STRING, Datas.STRING, Datas.INT, Datas.INT, Datas.STRING))
                .exec(new Object[]{id, name, x, y, floor});
    }

    public final void removePlaces() throws BasicException {
        // Removes every place row; following it with addPlaces calls replaces the whole map.
        new StaticSentence(s, "DELETE FROM PLACES").exec();
    }

    /** Login sessions are RESOURCES rows named LoginSession.&lt;name&gt;; the unlock list shows them as places. */
    private static final String LOGINSESSION = "LoginSession.";

    /**
     * Each matching name becomes a Place whose id is the full resource name and whose label drops
     * the prefix, so LoginSession.Table3 is shown as Table3; that id can be passed back to
     * clearLoginSession.
     */
    public final Collection<Place> getLoginSessionUnlockList() throws BasicException {
        List<Place> sessions = new ArrayList<>();
        for (Object row : new StaticSentence(s, "SELECT NAME FROM RESOURCES WHERE NAME LIKE ? ORDER BY NAME",
                SerializerWriteString.INSTANCE, new SerializerReadBasic(new Datas[]{Datas.STRING})).list(LOGINSESSION + "%")) {
            String name = (String) ((Object[]) row)[0];
            Place place = new Place();
            place.setId(name);
            place.setName(name.substring(LOGINSESSION.length()));
            sessions.add(place);
        }
        return sessions;
    }

    public final boolean isLoginSessionResourceName(String placeId) {
        // Null is never a session name; only ids that carry the prefix count.
        return placeId != null && placeId.startsWith(LOGINSESSION);
    }

    public final void clearLoginSession(String placeId) throws BasicException {
        // The cache entry is removed too; otherwise getResource would keep returning the deleted
        // bytes.
        new PreparedSentence(s, "DELETE FROM RESOURCES WHERE NAME = ?", SerializerWriteString.INSTANCE).exec(placeId);
        resourcescache.remove(placeId);
    }
}
