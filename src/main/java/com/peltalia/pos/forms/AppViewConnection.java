package com.peltalia.pos.forms;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.Session;
import com.peltalia.pos.util.AltEncrypter;
import java.sql.SQLException;

/**
 * Opens database sessions from the settings.
 */
public class AppViewConnection {

    private AppViewConnection() {
    }

    public static Session createSession(AppConfig config) throws BasicException {
        String driver = config.getProperty("db.driver");
        if (driver != null && !driver.isEmpty()) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                // an old driver that is not bundled: the drivers on the classpath serve the URL
            }
        }
        String user = config.getProperty("db.user");
        String password = config.getProperty("db.password");
        if (user != null && password != null && password.startsWith("crypt:")) {
            // stored encrypted, as Backup reads it too
            password = new AltEncrypter("cypherkey" + user).decrypt(password.substring(6));
        }
        try {
            return new Session(config.getProperty("db.URL"), user, password);
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }
}
