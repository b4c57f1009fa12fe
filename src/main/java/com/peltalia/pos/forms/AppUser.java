/*
 * Holds the logged-in user: fixed identity fields, a password that can be replaced, and a set of
 * permission names. The set starts empty and fillPermissions reloads it from the role.
 * hasPermission grants access only when a name is in that set and ProductEdition also allows it,
 * so hasPermission is false for everything until fillPermissions has run.
 */
package com.peltalia.pos.forms;

import com.peltalia.pos.ticket.UserInfo;
import java.util.HashSet;
import java.util.Set;
import javax.swing.Icon;

/** The logged-in user: identity, password hash, icon and the permissions of the role. */
public class AppUser {

    private final String m_sId;
    private final String m_sName;
    private final String m_sCard;
    private String m_sPassword;
    private final String m_sRole;
    private final Icon m_Icon;
    /**
     * Empty from construction; fillPermissions replaces it with a new set.
     */
    private Set<String> m_apermissions;

    public AppUser(String id, String name, String password, String card, String role, Icon icon) {
        m_sId = id;
        m_sName = name;
        m_sPassword = password;
        m_sCard = card;
        m_sRole = role;
        m_Icon = icon;
        m_apermissions = new HashSet<>();
    }

    public String getId() {
        return m_sId;
    }

    public String getName() {
        return m_sName;
    }

    public String getCard() {
        return m_sCard;
    }

    public Icon getIcon() {
        return m_Icon;
    }

    public String getPassword() {
        return m_sPassword;
    }

    public void setPassword(String password) {
        m_sPassword = password;
    }

    public String getRole() {
        return m_sRole;
    }

    /** Loads the role's permissions: one task class name or menu key a line. */
    public void fillPermissions(DataLogicSystem dlSystem) {
        // Starts from a new set, so permissions removed from the role are dropped on reload.
        m_apermissions = new HashSet<>();
        String permissions = dlSystem.findRolePermissions(m_sRole);
        if (permissions != null) {
            // Splits on LF or CRLF, trims each line and skips blank ones. For example, "a\r\n\r\n
            // b " gives {"a", "b"}. A null result leaves the set empty.
            for (String line : permissions.split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    m_apermissions.add(line.trim());
                }
            }
        }
    }

    public boolean hasPermission(String classname) {
        // Exact, case-sensitive match on the stored name, and ProductEdition.allowsPermission must
        // also agree.
        return m_apermissions.contains(classname) && ProductEdition.allowsPermission(classname);
    }

    public UserInfo getUserInfo() {
        // Builds a new snapshot of id, name and role on each call.
        return new UserInfo(m_sId, m_sName, m_sRole);
    }
}
