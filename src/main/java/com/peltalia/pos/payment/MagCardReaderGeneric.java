/*
 * Assembles card data from characters fed one at a time through appendChar, splitting the stream
 * into up to three tracks by their start and end sentinels. Each finished track triggers
 * trackRead, which by default parses the number, holder name and expiry. An Enter between tracks
 * marks the read complete once track 1 or 2 exists. The next character after completion resets
 * everything for a new card.
 */
package com.peltalia.pos.payment;

/**
 * Keyboard-wedge card reader: it types the raw tracks ("%B<number>^<NAME>^<YYMM>...?" for track 1,
 * ";<number>=<YYMM>...?" for tracks 2 and 3) and ends the read with Enter.
 */
public class MagCardReaderGeneric implements MagCardReader {

    private final StringBuilder m_buffer = new StringBuilder();
    private final String[] m_tracks = new String[3];
    /**
     * Index of the track being read, or -1 between tracks. Between tracks only start sentinels and
     * Enter are acted on, and other characters are dropped.
     */
    private int m_iTrack;
    private boolean m_bComplete;

    private String m_sHolderName;
    private String m_sCardNumber;
    private String m_sExpirationDate;

    public MagCardReaderGeneric() {
        reset();
    }

    @Override
    public String getReaderName() {
        return "Generic magnetic card reader";
    }

    @Override
    public void reset() {
        m_buffer.setLength(0);
        m_tracks[0] = m_tracks[1] = m_tracks[2] = null;
        m_iTrack = -1;
        m_bComplete = false;
        m_sHolderName = null;
        m_sCardNumber = null;
        m_sExpirationDate = null;
    }

    @Override
    public void appendChar(char ch) {
        if (m_bComplete) {
            reset();
        }
        if (m_iTrack < 0) {
            if (ch == '%') {
                m_iTrack = 0;
            } else if (ch == ';') {
                // A second ';' after track 2 has been read starts track 3.
                m_iTrack = m_tracks[1] == null ? 1 : 2;
            } else if ((ch == '\n' || ch == '\r') && (m_tracks[0] != null || m_tracks[1] != null)) {
                m_bComplete = true;
            }
        } else if (ch == '?') {
            m_tracks[m_iTrack] = m_buffer.toString();
            m_buffer.setLength(0);
            trackRead(m_iTrack);
            m_iTrack = -1;
        } else {
            m_buffer.append(ch);
        }
    }

    /**
     * Called when a track's end sentinel arrives.
     */
    protected void trackRead(int iTrack) {
        parse();
    }

    protected void setComplete() {
        m_bComplete = true;
    }

    private void parse() {
        if (m_tracks[0] != null) {
            // B<number>^<SURNAME/NAME>^<YYMM><service code...>
            String[] f = m_tracks[0].split("\\^");
            if (f.length >= 3) {
                m_sCardNumber = f[0].startsWith("B") ? f[0].substring(1) : f[0];
                m_sHolderName = f[1].trim();
                m_sExpirationDate = expiry(f[2]);
            }
        }
        // Track 2 is used only when track 1 gave no number. A track 2 without '=', or one starting
        // with it, leaves the fields unset.
        if (m_tracks[1] != null && m_sCardNumber == null) {
            // <number>=<YYMM><service code...>
            int i = m_tracks[1].indexOf('=');
            if (i > 0) {
                m_sCardNumber = m_tracks[1].substring(0, i);
                m_sExpirationDate = expiry(m_tracks[1].substring(i + 1));
            }
        }
    }

    /** "YYMM..." as "MMYY". */
    private static String expiry(String s) {
        // Fewer than four characters give null; for example, "ABCDE" gives "CDAB".
        return s.length() >= 4 ? s.substring(2, 4) + s.substring(0, 2) : null;
    }

    @Override
    public boolean isComplete() {
        // An Enter alone is not enough: at least one track must have yielded a card number.
        return m_bComplete && m_sCardNumber != null;
    }

    @Override
    public String getHolderName() {
        return m_sHolderName;
    }

    @Override
    public String getCardNumber() {
        return m_sCardNumber;
    }

    @Override
    public String getExpirationDate() {
        return m_sExpirationDate;
    }

    @Override
    public String getTrack1() {
        return m_tracks[0];
    }

    @Override
    public String getTrack2() {
        return m_tracks[1];
    }

    @Override
    public String getTrack3() {
        return m_tracks[2];
    }
}
