/*
 * Reads the whole MySQL script from the parent resource, rewrites each line through a fixed
 * sequence of regex and literal replacements, and returns the result as an in-memory reader. Lines
 * that hold only a KEY index are dropped. When dropping them leaves a dangling comma before a
 * closing parenthesis, that comma is removed, which is why the script is built fully before any of
 * it is returned.
 */
package com.peltalia.pos.forms;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.BatchSentenceResource;
import com.peltalia.data.loader.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Pattern;

// Rewrites a MySQL schema script line by line into SQLite-compatible SQL.
final class SqliteSchemaResource extends BatchSentenceResource {

    /**
     * Strips the table option clause together with its surrounding spaces, so ') ENGINE=InnoDB
     * DEFAULT CHARSET=utf8;' becomes ');'.
     */
    private static final Pattern engineClausePattern = Pattern.compile(
            "(?i)\\s*ENGINE\\s*=\\s*INNODB\\s*(DEFAULT\\s+CHARSET\\s*=\\s*UTF8)?\\s*");
    private static final Pattern charsetClausePattern = Pattern.compile(
            "(?i)\\s*CHARACTER\\s+SET\\s*=\\s*UTF8MB4\\s+COLLATE\\s*=\\s*UTF8MB4_UNICODE_CI\\s*");
    private static final Pattern uniqueKeyPattern = Pattern.compile(
            "(?i)UNIQUE\\s+KEY\\s+[^\\s(]+\\s*");
    /**
     * The anchor before KEY keeps UNIQUE KEY lines from matching. Those lines are kept and
     * rewritten by uniqueKeyPattern, e.g. 'UNIQUE KEY idx (a),' becomes 'UNIQUE (a),'.
     */
    private static final Pattern keyLinePattern = Pattern.compile(
            "(?i)^\\s*KEY\\s+[^\\s(]+\\s*\\(.*\\),?\\s*$");

    SqliteSchemaResource(Session s, String name) {
        super(s, name);
    }

    @Override
    protected Reader getReader() throws BasicException {
        Reader mysqlReader = super.getReader();
        StringBuilder sqliteScript = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(mysqlReader);
            String line;
            // Stays true across consecutive dropped KEY lines and is cleared after each kept line.
            boolean keyDropped = false;
            while ((line = reader.readLine()) != null) {
                if (keyLinePattern.matcher(line).matches()) {
                    keyDropped = true;
                    continue;
                }
                String tableLine = engineClausePattern.matcher(line).replaceAll("");
                tableLine = charsetClausePattern.matcher(tableLine).replaceAll("");
                tableLine = uniqueKeyPattern.matcher(tableLine).replaceAll("UNIQUE ");
                tableLine = tableLine.replaceAll("(?i)MEDIUMBLOB", "BLOB");
                tableLine = tableLine.replaceAll("(?i)TINYINT", "INTEGER");
                tableLine = tableLine.replaceAll("(?i)INSERT\\s+IGNORE", "INSERT OR IGNORE");
                tableLine = tableLine.replace("UUID()",
                        "lower(hex(randomblob(16)))");
                tableLine = tableLine.replace("b'1'", "1").replace("b'0'", "0");
                tableLine = tableLine.replaceAll("(?i)\\s+AUTO_INCREMENT", "");
                tableLine = tableLine.replaceAll("(?i)\\s+ON\\s+UPDATE\\s+CURRENT_TIMESTAMP", "");
                tableLine = tableLine.replace(";;", ";");
                // Points at the character just before the trailing newline of the last kept line.
                // For example, after 'name TEXT,\n' and a dropped KEY line, a following ')' line
                // deletes that comma.
                int end = sqliteScript.length() - 2;
                if (keyDropped && tableLine.trim().startsWith(")") && end >= 0
                        && sqliteScript.charAt(end) == ',') {
                    sqliteScript.deleteCharAt(end);
                }
                keyDropped = false;
                sqliteScript.append(tableLine).append('\n');
            }
            reader.close();
        } catch (IOException ex) {
            throw new BasicException("Unable to prepare the SQLite schema", ex);
        }
        return new StringReader(sqliteScript.toString());
    }
}
