package com.peltalia.pos.ticket;

import java.io.Serializable;

/**
 * The user a ticket belongs to: id, name and role as read with the ticket.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_sId;
    private final String m_sName;
    private final String m_sRole;

    public UserInfo(String id, String name, String role) {
        m_sId = id;
        m_sName = name;
        m_sRole = role;
    }

    public String getId() {
        return m_sId;
    }

    public String getName() {
        return m_sName;
    }

    public String getRole() {
        return m_sRole;
    }
}
