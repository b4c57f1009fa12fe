/*
 * Holds one ticket row for the display panels: id, money, display id, a serialized
 * BasicTicketForKDS, the sent, attended and closed timestamps, and an integer status. It is read
 * from columns 1 to 8 or from an object stream and written back in the same order. The panels read
 * the status to pick colours and change it with setStatus. The elapsed-time helpers measure from
 * datesent to the system clock.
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
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class KDSTicketInfo implements SerializableRead, Externalizable {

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

    @Override
    public void readValues(DataRead dr) throws BasicException {
        id = dr.getString(1);
        money = dr.getString(2);
        displayid = dr.getString(3);
        ObjectInputStream objectIn = null;
        try {
            // Column 4 holds bytes read back with standard Java serialization. Any failure is
            // printed and swallowed, which leaves ticket null on a fresh instance while the
            // remaining columns are still read.
            objectIn = new java.io.ObjectInputStream(new ByteArrayInputStream(dr.getBytes(4)));
            ticket = (BasicTicketForKDS) objectIn.readObject();
        } catch (Exception eData) {
            System.out.println(eData);         
            }
        datesent = dr.getTimestamp(5);
        dateattended = dr.getTimestamp(6);
        dateclosed = dr.getTimestamp(7);
        // JPanelKDS treats 2 as attended and 3 as closed, and shows other values as not yet
        // attended.
        status = dr.getInt(8);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {

        id = (String) in.readObject();
        money = (String) in.readObject();
        displayid = (String) in.readObject();
        ticket = (BasicTicketForKDS) in.readObject();
        datesent = (Date) in.readObject();
        dateattended = (Date) in.readObject();
        dateclosed = (Date) in.readObject();
        // status is a primitive written with writeInt rather than as an object, so it must be read
        // with readInt at the same position.
        status = (int) in.readInt();
    }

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
        out.writeObject(id);
        out.writeObject(money);
        out.writeObject(displayid);
        out.writeObject(ticket);
        out.writeObject(datesent);
        out.writeObject(dateattended);
        out.writeObject(dateclosed);
        out.writeInt(status);
    }

    public String getTicketId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int i) {
        status = i;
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

    // converts elasped milliseconds to mm:ss
    public String printElapsedMinutes() {
        // datesent must be set, or getTime throws.
        long tStart = datesent.getTime();
        long tEnd = System.currentTimeMillis();
        long tElapsed = tEnd - tStart;
        // Example: 125,000 ms gives 2 minutes and 125 - 120 = 5 seconds, printed "2:05"; minutes
        // are not capped, so 75 minutes prints "75:00".
        return String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(tElapsed), TimeUnit.MILLISECONDS.toSeconds(tElapsed)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tElapsed)));
    }

    // measures lapsed time between datesent and now in minutes
    public long getElapsedMinutes() {
        long tStart = datesent.getTime();
        long tEnd = System.currentTimeMillis();
        long tElapsed = tEnd - tStart;
        // Truncates, so 359,999 ms gives 5.
        return TimeUnit.MILLISECONDS.toMinutes(tElapsed);
        
    }
    
    // converts elasped milliseconds to HH:mm
    public String printElapsedHours() {
        long tStart = datesent.getTime();
        long tEnd = System.currentTimeMillis();
        long tElapsed = tEnd - tStart;
        // Example: 3,780,000 ms gives 1 hour and 63 - 60 = 3 minutes, printed "1:03".
        return String.format("%d:%02d", TimeUnit.MILLISECONDS.toHours(tElapsed), TimeUnit.MILLISECONDS.toMinutes(tElapsed) - TimeUnit.MILLISECONDS.toHours(tElapsed) *60);
    }

    // measures lapsed time between datesent and now in hours
    public long getElapsedHours() {
        long tStart = datesent.getTime();
        long tEnd = System.currentTimeMillis();
        long tElapsed = tEnd - tStart;
        // Truncates, so 7,199,999 ms gives 1.
        return TimeUnit.MILLISECONDS.toHours(tElapsed);
    }
}
