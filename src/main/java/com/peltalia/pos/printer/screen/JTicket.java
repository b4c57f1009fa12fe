/*
 * Paints one BasicTicket on a white, grey-bordered slip at the size the ticket reports for its
 * content.
 */
package com.peltalia.pos.printer.screen;

import com.peltalia.pos.printer.ticket.BasicTicket;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * One printed ticket on screen: a white slip with the ticket drawn on it.
 */
public class JTicket extends JComponent {

    private final BasicTicket m_ticket;

    public JTicket(BasicTicket ticket) {
        m_ticket = ticket;
        setBorder(BorderFactory.createLineBorder(Color.GRAY));
        Dimension d = new Dimension(ticket.getWidth(), ticket.getHeight());
        setPreferredSize(d);
        // The maximum size equals the preferred one so a layout never stretches the slip beyond
        // its content.
        setMaximumSize(d);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing happens on a copy of the graphics, so the hint, colour and font set here do not
        // leak into other painting; the copy is disposed in finally.
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, getWidth(), getHeight());
            // The ticket draws in black over the white fill, using the component's full width to
            // centre images.
            m_ticket.draw(g2d, 0, 0, getWidth());
        } finally {
            g2d.dispose();
        }
    }
}
