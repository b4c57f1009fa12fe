/*
 * Installs an update archive into the process's working directory, either from a local path or
 * after downloading it to a temporary file from the update server. Making the window visible
 * starts a background thread that runs install. install picks the source, unpacks every entry
 * through unzip and posts one result line to the status label on the Swing event thread.
 * getLatestVersion reads the published version text through the same open helper the download
 * uses.
 */
package com.bravatra.updater;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Installs an update: the update.zip at the given path, or, with an empty path, the one the update
 * server publishes. The archive is unpacked over the program's folder.
 */
public class Updater extends JFrame {

    static final String UPDATE_URL = "https://www.pos-vendor.example/update/";

    private final String path;
    private final JLabel status = new JLabel("Updating...");

    public Updater(String path) {
        this.path = path;
        setTitle("Bravatra Update");
        getContentPane().add(status, BorderLayout.CENTER);
        setSize(400, 120);
        setLocationRelativeTo(null);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Each call with true starts a new thread, so showing the window twice installs twice;
            // the work stays off the event thread so the window can paint during the download.
            new Thread(this::install, "Updater").start();
        }
    }

    private void install() {
        String message;
        try {
            // A null or empty path downloads the archive; any other value is read as a local file
            // path.
            Path zip = path == null || path.isEmpty() ? download() : Path.of(path);
            int files = unzip(zip, new File(System.getProperty("user.dir")).toPath());
            message = "Update installed (" + files + " files). Restart the program.";
        } catch (IOException e) {
            message = "Update failed: " + e.getMessage();
        }
        // Copied into a final local because the lambda cannot capture message, which is assigned
        // in two branches.
        String text = message;
        SwingUtilities.invokeLater(() -> status.setText(text));
    }

    private static Path download() throws IOException {
        Path zip = Files.createTempFile("update", ".zip");
        try (InputStream in = open("update.zip")) {
            Files.copy(in, zip, StandardCopyOption.REPLACE_EXISTING);
        }
        return zip;
    }

    static int unzip(Path zip, Path target) throws IOException {
        int count = 0;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // normalize() folds ".." segments, so an entry named "../x" resolves outside
                // target and the check below throws before any of it is written.
                Path out = target.resolve(entry.getName()).normalize();
                if (!out.startsWith(target)) {
                    throw new IOException("Bad entry in update: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created for every file, so an archive without directory entries
                    // still unpacks.
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    // Only files are counted; directory entries add nothing to the number shown to
                    // the user.
                    count++;
                }
            }
        }
        return count;
    }

    private static InputStream open(String name) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_URL + name).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn.getInputStream();
    }

    /** The version the update server publishes, e.g. "v3.9u7". */
    public static String getLatestVersion() {
        try (InputStream in = open("version.txt")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // The checked IOException becomes an unchecked one, so callers get a failure instead
            // of a null or empty version.
            throw new IllegalStateException("Cannot reach the update server: " + e.getMessage(), e);
        }
    }
}
