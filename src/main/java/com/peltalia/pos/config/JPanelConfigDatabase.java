/*
 * Lists the database settings: the driver library and class once, then a URL, user and password
 * for each of three connections.
 */
package com.peltalia.pos.config;

/**
 * Settings tab of the database connections (db.*).
 */
public class JPanelConfigDatabase extends PropertyPanel {

    public JPanelConfigDatabase() {
        super("Database");
        addText("Driver library", "db.driverlib");
        addText("Driver class", "db.driver");
        for (String n : new String[] {"", "2", "3"}) {
            // The empty suffix gives "URL" under db.URL, and "2" gives "URL 2" under db.URL2.
            String which = n.isEmpty() ? "" : " " + n;
            addText("URL" + which, "db.URL" + n);
            addText("User" + which, "db.user" + n);
            addPassword("Password" + which, "db.password" + n, "db.user" + n);
        }
    }
}
