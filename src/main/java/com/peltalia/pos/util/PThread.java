/*
 * Runs an endless background loop that, every 30 minutes, counts receipts from two days ago
 * through today, in months September to April only, through a fresh database Session. When the
 * count exceeds 100, it creates an Activate, calls activatesaleculator and then calls
 * Backup.restartApplication or Backup.turnoff depending on the ACTSTATUS flag. Exceptions in the
 * check are printed and the loop goes on.
 */
package com.peltalia.pos.util;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataResultSet;
import com.peltalia.data.loader.SerializerReadInteger;
import com.peltalia.data.loader.Session;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppViewConnection;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PThread extends Thread {

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
     */
    private static final long CHECK_INTERVAL = 30 * 60 * 1000;

    public PThread() {
    }

    @Override
    public void run() {

        while (true) {
            try {
                // The check runs before the first sleep, so it happens as soon as the thread
                // starts.
                activateNow();
                sleep(CHECK_INTERVAL);
            } catch (InterruptedException ex) {
                System.err.println(ex);
            }
        }
    }

    private void activateNow() {

        try {
            if (getReceiptCount() > 100) {
                Activate act = new Activate();
                act.activatesaleculator();

                if (act.ACTSTATUS) {
                    Backup.restartApplication(null);
                } else {
                    Backup.turnoff(null);
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Opens its own Session from the default config file on each call and closes it on both paths.
     * Any query error returns 0, which stays below the activation threshold.
     */
    public int getReceiptCount() throws BasicException {

        AppConfig config = new AppConfig(new String[]{});
        config.load();

        Session session = AppViewConnection.createSession(config);
        
        try {

            DateFormat m_dateformat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar d = Calendar.getInstance();
            Date d1 = d.getTime();
            // Example: run on the 10th, the bounds are the 8th at 00:00:00 and the 10th at
            // 23:59:59, both exclusive.
            d.add(Calendar.DATE, -2);
            Date d2 = d.getTime();

            StaticSentence bsentence = new StaticSentence(session, 
                    "SELECT COUNT(*) FROM RECEIPTS" 
                            + " WHERE DATENEW<'" + m_dateformat.format(d1) + " 23:59:59' AND DATENEW>'" + m_dateformat.format(d2) + " 00:00:00' AND (MONTH(DATENEW)>8 OR MONTH(DATENEW)<5)",
                    null, SerializerReadInteger.INSTANCE);

            DataResultSet ds = bsentence.openExec(this);
            int rcount = 0;

            // A null result set leaves the count at 0.
            if (ds != null) {
                ds.next();
                rcount = Integer.parseInt(ds.getCurrent().toString());
            }

            session.close();
            return rcount;

        } catch (Exception e) {
            session.close();
            return 0;
        }
    }
}
