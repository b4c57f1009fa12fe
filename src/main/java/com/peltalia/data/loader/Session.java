/*
 * Opens one JDBC connection in the constructor and keeps it until close; DB gives the SQL dialect,
 * chosen from the URL prefix. begin turns auto-commit off and marks a transaction as open, and
 * commit or rollback ends it and turns auto-commit back on. Transaction reads isTransaction to
 * decide whether to join the open transaction or start its own, so commit and rollback are meant
 * to follow a begin.
 */
package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * One open database connection plus the dialect of its database.
 */
public class Session {

    /** SQL dialect of the connected database. */
    public static class Dialect {

        private final String name;

        Dialect(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * MySQL gets the boolean literals TRUE and FALSE, and any other dialect (here SQLite) gets
         * 1 and 0.
         */
        public String TRUE() {
            return "MySQL".equals(name) ? "TRUE" : "1";
        }

        public String FALSE() {
            return "MySQL".equals(name) ? "FALSE" : "0";
        }
    }

    public final Dialect DB;

    private final Connection connection;
    private boolean inTransaction;

    public Session(String url, String user, String password) throws SQLException {
        if (url.startsWith("jdbc:mysql:") && !url.contains("permitMysqlScheme") && !hasDriver(url)) {
            // The bundled MariaDB driver serves jdbc:mysql URLs only when asked to.
            url += (url.contains("?") ? "&" : "?") + "permitMysqlScheme";
        }
        connection = DriverManager.getConnection(url, user, password);
        // Any URL that does not start with jdbc:sqlite: is treated as MySQL.
        DB = new Dialect(url.startsWith("jdbc:sqlite:") ? "SQLite" : "MySQL");
    }

    private static boolean hasDriver(String url) {
        try {
            // getDriver throws SQLException when no registered driver accepts the URL, which gives
            // the false result.
            DriverManager.getDriver(url);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isTransaction() {
        return inTransaction;
    }

    public void begin() throws BasicException {
        try {
            connection.setAutoCommit(false);
            inTransaction = true;
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        }
    }

    public void commit() throws BasicException {
        end(true);
    }

    public void rollback() throws BasicException {
        end(false);
    }

    private void end(boolean commit) {
        try {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
            // Auto-commit is turned back on only after commit or rollback succeeds; if either
            // throws, this line is skipped.
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new BasicException(e.getMessage(), e);
        } finally {
            // The flag is cleared even when commit or rollback fails, so the next Transaction
            // starts a new transaction rather than joining the failed one.
            inTransaction = false;
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            // already closed or broken: nothing left to release
        }
    }
}
