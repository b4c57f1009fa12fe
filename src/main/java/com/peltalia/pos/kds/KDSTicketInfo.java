/*
 * Holds one kitchen-display ticket record: an id, a money string, a display id, a
 * BasicTicketForKDS, three dates and an int status. readValues and writeValues map these fields to
 * and from database columns 1 to 8. readExternal and writeExternal carry the same fields through
 * Java externalization, and each pair must keep the same order. The elapsed-time methods read
 * datesent against the current clock on every call.
 */
package com.peltalia.pos.kds;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.DataWrite;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.pos.printer.ticket.BasicTicketForKDS;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectStreamClass;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class KDSTicketInfo  implements SerializableRead, Externalizable {

    /**
     * Serialization compares this value with the one recorded in the stream, so changing it stops
     * earlier streams of this class from being read back.
     */
    private static final long serialVersionUID = 7640633837719L;
    
    
    private String id;
    private String money;
    private String displayid;
    private BasicTicketForKDS ticket;
    private Date datesent;
    private Date dateattended;
    private Date dateclosed;
    private int status;
    private Date lapsedtime;

    /**
     * Columns 1 to 8 in this order must match writeValues. lapsedtime is not stored.
     */
    public void readValues(DataRead dr) {
        id = dr.getString(1);
        money = dr.getString(2);
        displayid = dr.getString(3);
        Object t = null;
        try {
            // Column 4 holds a serialized BasicTicketForKDS. If it fails to deserialize, the error
            // is printed, ticket keeps its previous value, and the remaining columns are still
            // read.
            ObjectInputStream in = openTicketStream(dr.getBytes(4));
            ticket = (BasicTicketForKDS) in.readObject();
        } catch (Exception e) {
            System.out.println(e);
        }
        datesent = dr.getTimestamp(5);
        dateattended = dr.getTimestamp(6);
        dateclosed = dr.getTimestamp(7);
        status = dr.getInt(8);
        
    }

    private static ObjectInputStream openTicketStream(byte[] data) throws IOException {
        return new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Strips leading array brackets and the object-array L marker. Primitive arrays
                // reduce to a single letter and pass. Every other class must be under java. or
                // com.peltalia., or reading stops with InvalidClassException.
                String name = desc.getName().replaceFirst("^\\[+L?", "");
                // For example, "[[Lcom.peltalia.X;" is stripped to "com.peltalia.X;" and passes.
                // "[I" is stripped to "I", and the length check lets that single letter through.
                if (name.length() > 1 && !name.startsWith("java.") && !name.startsWith("com.peltalia.")) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in ticket data");
                }
                // Only names that passed the prefix check reach the default class lookup.
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The reads must follow writeExternal exactly, seven objects and then one int. Reordering
        // either side puts values in the wrong fields or throws ClassCastException.
        id = (String) in.readObject();
        money = (String) in.readObject();
        displayid = (String) in.readObject();
        ticket = (BasicTicketForKDS) in.readObject();
        datesent = (Date) in.readObject();
        dateattended = (Date) in.readObject();
        dateclosed = (Date) in.readObject();
        status = in.readInt();
        
    }

    /**
     * Column numbers and order must match readValues. Column 4 is read back there as bytes that
     * are deserialized into a BasicTicketForKDS.
     */
    public void writeValues(DataWrite dp) throws BasicException {
        dp.setString(1, id);
        dp.setString(2, money);
        dp.setString(3, displayid);
        dp.setObject(4, ticket);
        dp.setTimestamp(5, datesent);
        dp.setTimestamp(6, dateattended);
        dp.setTimestamp(7, dateclosed);
        dp.setInt(8, status);

    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // This order defines the stream format. A null field is written as a null reference and
        // reads back as null.
        out.writeObject(id);
        out.writeObject(money);
        out.writeObject(displayid);
        out.writeObject(ticket);
        out.writeObject(datesent);
        out.writeObject(dateattended);
        out.writeObject(dateclosed);
        // status is written as a primitive int, so readExternal must use readInt rather than
        // readObject.
        out.writeInt(status);
        
    }

    public String getTicketId() {
        return id;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public String getMoney() {
        return money;
    }

    public String getDisplayID() {
        return displayid;
    }

    public BasicTicketForKDS getTicket() {
        return ticket;
    }
    /**
     * Minutes and leftover seconds since datesent. For example, 125000 ms gives "2:05". datesent
     * must be non-null.
     */
    public String printElapsedMinutes() {
    long sentMillis = datesent.getTime();
        long now = System.currentTimeMillis();
        // If the clock is behind datesent, the difference is negative. The conversions then
        // truncate toward zero, so -30000 ms gives "0:-30".
        long diffInMs = now - sentMillis;
       return String.format(
    "%d:%02d", 
    TimeUnit.MILLISECONDS.toMinutes(diffInMs),
    TimeUnit.MILLISECONDS.toSeconds(diffInMs) -
    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffInMs))
);
    }
        /**
         * Whole minutes since datesent, truncated. JPanelKDS flags tickets when this exceeds 5.
         */
        public long getElapsedMinutes() {
    long sentMillis = datesent.getTime();
        long now = System.currentTimeMillis();
        long diffInMs = now - sentMillis;
       // Truncation means 359999 ms, just under six minutes, returns 5.
       return TimeUnit.MILLISECONDS.toMinutes(diffInMs);
    }
           /**
            * Hours and leftover minutes. For example, 3900000 ms is 65 minutes, which gives
            * "1:05".
            */
           public String printElapsedHours() {
    long sentMillis = datesent.getTime();
        long now = System.currentTimeMillis();
        long diffInMs = now - sentMillis;
       return String.format(
    "%d:%02d", 
    TimeUnit.MILLISECONDS.toHours(diffInMs),
    TimeUnit.MILLISECONDS.toMinutes(diffInMs) - 
    TimeUnit.MILLISECONDS.toHours(diffInMs) * 60
);
    }
        /**
         * Whole hours since datesent, truncated, so 3900000 ms returns 1. Each elapsed method
         * reads the clock separately, so two calls in a row can land on either side of a boundary.
         */
        public long getElapsedHours() {
    long sentMillis = datesent.getTime();
        long now = System.currentTimeMillis();
        long diffInMs = now - sentMillis;
       return TimeUnit.MILLISECONDS.toHours(diffInMs);
    }
}
