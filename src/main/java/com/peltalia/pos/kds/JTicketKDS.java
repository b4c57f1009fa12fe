/*
 * Builds a fixed-size Swing panel for one kitchen order and paints it itself. The constructor
 * sizes the panel from the ticket's own width and height plus the header band. paintComponent
 * writes the elapsed text in that band, rules it off, then lets the BasicTicketForKDS draw itself
 * below, so callers only set the elapsed text and colours.
 */
package com.peltalia.pos.kds;

import com.peltalia.pos.printer.ticket.BasicTicketForKDS;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * One order on the kitchen display: a strip of the given height with the time since the order was
 * sent, above the order as it was printed. The display board colours it by status.
 */
public class JTicketKDS extends JPanel {

    private final BasicTicketForKDS m_ticket;
    private final int m_iHeader;
    private String m_sElapsed = "";
    private int m_iID;

    public JTicketKDS(KDSTicketInfo ticket, int header) {
        m_ticket = ticket.getTicket();
        m_iHeader = header;
        setBackground(Color.white);
        setBorder(BorderFactory.createLineBorder(Color.gray));
        // Width is at least 200 pixels: a 150-wide ticket gives 200 and a 320-wide one gives 320.
        // A null ticket gives 200 wide by the header height alone.
        int w = m_ticket == null ? 200 : Math.max(200, m_ticket.getWidth());
        // With a header of 54 and a ticket 400 high, the panel is 454 high.
        int h = header + (m_ticket == null ? 0 : m_ticket.getHeight());
        setPreferredSize(new Dimension(w, h));
        setMaximumSize(new Dimension(w, h));
    }

    public void setElapsedTime(String elapsed) {
        // Null is stored as "" so paintComponent never passes null to drawString.
        m_sElapsed = elapsed == null ? "" : elapsed;
        repaint();
    }

    public void setID(int id) {
        m_iID = id;
    }

    public int getID() {
        return m_iID;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing happens on a copy, so the font, colour and hint changes do not leak back to the
        // caller's Graphics. The finally block disposes the copy.
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setColor(Color.black);
            // The font size is half the header height: 54 gives a 27-point bold font.
            g2d.setFont(getFont().deriveFont(Font.BOLD, m_iHeader / 2f));
            // The baseline (header + ascent) / 2 roughly centres the text vertically. With header
            // 54 and ascent 25 it is 39, using integer division.
            g2d.drawString(m_sElapsed, 8, (m_iHeader + g2d.getFontMetrics().getAscent()) / 2);
            // The rule sits on the last pixel row of the header band, and the ticket starts right
            // below it.
            g2d.drawLine(0, m_iHeader - 1, getWidth(), m_iHeader - 1);
            if (m_ticket != null) {
                m_ticket.draw(g2d, 0, m_iHeader, getWidth());
            }
        } finally {
            g2d.dispose();
        }
    }
}
