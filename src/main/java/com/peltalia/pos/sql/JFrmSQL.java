/*
 * Opens one database session when the window is built and keeps it for the window's whole life.
 * Each press of Execute runs the text area's contents on a new Statement of that session's
 * connection. A query replaces the table's columns and rows, an update empties the table, and the
 * status label reports the row count or the SQL error.
 */
package com.peltalia.pos.sql;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.Session;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppViewConnection;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The SQL window that Backup.executeSQLForm opens in a JVM of its own: runs the typed statement on
 * the database of the settings file (args[0], else ~/Bravatra.properties) and shows the rows of a
 * query, or the number of rows a change touched.
 */
public class JFrmSQL extends JFrame {

    private final Session session;
    private final JTextArea sql = new JTextArea(6, 60);
    private final DefaultTableModel rows = new DefaultTableModel();
    private final JLabel status = new JLabel(" ");

    public JFrmSQL(AppConfig config) throws BasicException {
        // The connection is made before any component is built, so an unreachable database makes
        // the constructor throw and no window appears.
        session = AppViewConnection.createSession(config);
        setTitle("Bravatra SQL");
        sql.setName("sql");
        status.setName("status");
        JButton execute = new JButton("Execute");
        execute.addActionListener(e -> execute());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(execute);
        buttons.add(status);
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JScrollPane(sql), BorderLayout.CENTER);
        top.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(new JTable(rows))), BorderLayout.CENTER);
        setSize(800, 600);
        setLocationRelativeTo(null);
    }

    private void execute() {
        // Try-with-resources closes the statement after each run; the session's connection stays
        // open for the next one.
        try (Statement st = session.getConnection().createStatement()) {
            // execute returns true when the first result is a result set, and false for an update
            // count or no result.
            if (st.execute(sql.getText())) {
                try (ResultSet rs = st.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    Vector<String> columns = new Vector<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Labels are used rather than names, so an alias given with AS names the
                        // table column.
                        columns.add(md.getColumnLabel(i));
                    }
                    Vector<Vector<Object>> data = new Vector<>();
                    while (rs.next()) {
                        Vector<Object> row = new Vector<>();
                        // JDBC columns count from 1, so the loop runs from 1 to the column count
                        // inclusive.
                        for (int i = 1; i <= columns.size(); i++) {
                            row.add(rs.getObject(i));
                        }
                        data.add(row);
                    }
                    // Columns and rows are replaced together, which drops the previous result.
                    rows.setDataVector(data, columns);
                    status.setText(data.size() + " rows");
                }
            } else {
                rows.setDataVector(new Vector<>(), new Vector<>());
                status.setText(st.getUpdateCount() + " rows affected");
            }
        } catch (SQLException e) {
            // On an error the table keeps the previous result; only the status line changes.
            status.setText("Error: " + e.getMessage());
        }
    }

    public static void main(String[] args) {
        // The settings are loaded and the window is created on the Swing event thread, with the
        // settings loaded before the session is opened.
        SwingUtilities.invokeLater(() -> {
            AppConfig config = new AppConfig(args);
            config.load();
            try {
                JFrmSQL frame = new JFrmSQL(config);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setVisible(true);
            } catch (BasicException e) {
                System.err.println("Cannot connect to the database: " + e.getMessage());
                // Exit status 1 ends the process before any window is shown.
                System.exit(1);
            }
        });
    }
}
