package com.peltalia.testsupport;

import com.peltalia.pos.forms.AppConfig;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

/**
 * A fresh, uniquely named MariaDB database on 127.0.0.1:3306 and a settings file pointing at it.
 */
public final class TestDatabase {

    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

    private TestDatabase() {
    }

    /** Creates the database and returns a temporary settings file with db.* pointing at it. */
    public static File createSettingsFile() throws SQLException, IOException {
        String name = "t_" + UUID.randomUUID().toString().replace("-", "");
        try (Connection c = DriverManager.getConnection(SERVER, "root", "");
             Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE " + name + " CHARACTER SET utf8mb4");
        }
        Properties p = new Properties();
        p.setProperty("db.URL", SERVER + name);
        p.setProperty("db.user", "root");
        p.setProperty("db.password", "");
        p.setProperty("db.driver", "org.mariadb.jdbc.Driver");
        File f = File.createTempFile("pos-test", ".properties");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        }
        return f;
    }

    /** Creates the database and returns the settings loaded from the new settings file. */
    public static AppConfig createConfig() throws SQLException, IOException {
        AppConfig config = new AppConfig(createSettingsFile());
        config.load();
        return config;
    }

    /** Runs the statements on the database of the settings. */
    public static void exec(AppConfig config, String... statements) throws SQLException {
        try (Connection c = DriverManager.getConnection(config.getProperty("db.URL"), "root", "");
             Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /** The rows of the query on the database of the settings: rows joined by ";", columns by ",". */
    public static String query(AppConfig config, String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(config.getProperty("db.URL"), "root", "");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            StringBuilder b = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    b.append(i > 1 ? "," : b.length() > 0 ? ";" : "").append(rs.getString(i));
                }
            }
            return b.toString();
        }
    }
}
