package com.peltalia.pos.sales.restaurant;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.NullIcon;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.pos.util.StringUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A table on a floor map: id, name, position, floor and the button that shows it. The button
 * shows the label, an occupied icon while people sit there, and the minutes since the ticket's
 * timer. While the layout is being edited the button can be dragged, which moves the place.
 */
public class Place implements SerializableRead {

    private static final long serialVersionUID = 8652254694281L;
    private static final Icon ICO_OCU = new javax.swing.ImageIcon(Place.class.getResource("/com/peltalia/images/edit_group.png"));
    private static final Icon ICO_FRE = new NullIcon(22, 22);

    private String m_sId;
    private String m_sName;
    private int m_ix;
    private int m_iy;
    private String m_sfloor;
    private String m_sfloorName;
    private String m_sLabel;

    private boolean m_bPeople;
    private boolean m_bAppOrder;
    private Date m_timer;
    private JButton m_btn;

    public Place() {
    }

    @Override
    public void readValues(DataRead dr) throws BasicException {
        m_sId = dr.getString(1);
        m_sName = dr.getString(2);
        m_ix = dr.getInt(3);
        m_iy = dr.getInt(4);
        m_sfloor = dr.getString(5);
        m_sfloorName = dr.getString(6);

        m_bPeople = false;
        addButton();
        setLabel(m_sName);
    }

    /** Creates the button of the place; it can be dragged while the layout is edited. */
    public void addButton() {
        m_btn = new JButton();
        m_btn.setFocusPainted(false);
        m_btn.setFocusable(false);
        m_btn.setRequestFocusEnabled(false);
        m_btn.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        m_btn.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        m_btn.setIcon(ICO_FRE);

        MouseAdapter drag = new MouseAdapter() {
            private int startX;
            private int startY;

            @Override
            public void mousePressed(MouseEvent e) {
                startX = e.getX();
                startY = e.getY();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (!StringUtils.m_blTableLayoutRunning || m_btn.getParent() == null) {
                    return;
                }
                Container panel = m_btn.getParent();
                Floor.setLogicalLocation(panel, m_btn,
                        m_btn.getX() + e.getX() - startX, m_btn.getY() + e.getY() - startY);
                m_ix = Floor.toLogicalX(panel, m_btn.getX());
                m_iy = Floor.toLogicalY(panel, m_btn.getY());
            }
        };
        m_btn.addMouseListener(drag);
        m_btn.addMouseMotionListener(drag);
    }

    public String getId() {
        return m_sId;
    }

    /** Gives a new place a fresh id. */
    public void setId() {
        m_sId = UUID.randomUUID().toString();
    }

    public void setId(String id) {
        m_sId = id;
    }

    public String getName() {
        return m_sName;
    }

    public void setName(String name) {
        m_sName = name;
    }

    public int getX() {
        return m_ix;
    }

    public void setX(int x) {
        m_ix = x;
        if (m_btn != null) {
            m_btn.setLocation(x, m_btn.getY());
        }
    }

    public int getY() {
        return m_iy;
    }

    public void setY(int y) {
        m_iy = y;
        if (m_btn != null) {
            m_btn.setLocation(m_btn.getX(), y);
        }
    }

    public String getFloor() {
        return m_sfloor;
    }

    public void setFloor(String floor) {
        m_sfloor = floor;
    }

    public void setFloorName(String floorName) {
        m_sfloorName = floorName;
    }

    public JButton getButton() {
        return m_btn;
    }

    public String getLabel() {
        return m_sLabel;
    }

    /** The label is shown on the button; an empty label shows the name. */
    public void setLabel(String label) {
        m_sLabel = (label == null || label.isEmpty()) ? m_sName : label;
        if (m_btn != null) {
            m_btn.setText(m_sLabel);
        }
    }

    public boolean hasPeople() {
        return m_bPeople;
    }

    public void setPeople(boolean bValue) {
        m_bPeople = bValue;
        if (m_btn != null) {
            m_btn.setIcon(bValue ? ICO_OCU : ICO_FRE);
        }
        if (!bValue) {
            m_timer = null;
        }
    }

    public void setTimer(Date timer) {
        m_timer = timer;
    }

    /**
     * Shows the minutes since the timer under the label while people sit at the place, in red
     * once alertAfter minutes have passed. A free place shows only its label.
     */
    public void showCounter(int alertAfter) {
        if (m_btn == null) {
            return;
        }
        if (!m_bPeople || m_timer == null) {
            m_btn.setText(m_sLabel);
            m_btn.setForeground(null);
            return;
        }
        long minutes = (System.currentTimeMillis() - m_timer.getTime()) / 60000L;
        m_btn.setText("<html><center>" + m_sLabel + "<br>" + minutes + "'</center></html>");
        m_btn.setForeground(minutes >= alertAfter ? Color.RED : null);
    }

    public boolean isAppOrder() {
        return m_bAppOrder;
    }

    /** Marks a place built for a waiter-app order: it is neither locked nor checkpointed. */
    public void setAppOrder() {
        m_bAppOrder = true;
    }
}
