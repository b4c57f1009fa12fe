package com.peltalia.data.loader;

import com.peltalia.basic.BasicException;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Runs an SQL script read from a classpath resource, statement by statement. A statement ends
 * with <code>;</code> at the end of a line; blank lines and <code>--</code> comment lines are
 * skipped.
 */
public class BatchSentenceResource {

    private final Session s;
    private final String resourceName;

    public BatchSentenceResource(Session s, String resourceName) {
        this.s = s;
        this.resourceName = resourceName;
    }

    protected Reader getReader() throws BasicException {
        InputStream in = BatchSentenceResource.class.getResourceAsStream(resourceName);
        if (in == null) {
            throw new BasicException("Resource not found: " + resourceName);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /** Runs every statement; returns the number of statements run. */
    public int exec() throws BasicException {
        int count = 0;
        try (BufferedReader reader = new BufferedReader(getReader())) {
            StringBuilder sql = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("--")) {
                    continue;
                }
                sql.append(line).append('\n');
                if (t.endsWith(";")) {
                    String statement = sql.toString().trim();
                    new StaticSentence(s, statement.substring(0, statement.length() - 1)).exec();
                    sql.setLength(0);
                    count++;
                }
            }
            if (sql.toString().trim().length() > 0) {
                new StaticSentence(s, sql.toString()).exec();
                count++;
            }
        } catch (IOException e) {
            throw new BasicException(e.getMessage(), e);
        }
        return count;
    }
}
