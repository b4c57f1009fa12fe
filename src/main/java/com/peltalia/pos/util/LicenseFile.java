package com.peltalia.pos.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;

/**
 * Writes the licence file as RenderCheck reads it: the signature, the serial and the file-date
 * fingerprint, one a line.
 */
public class LicenseFile {

    private LicenseFile() {
    }

    public static void write(Path file, String signature, String serial) throws IOException {
        String nl = System.getProperty("line.separator");
        Files.write(file, (signature + nl + serial).getBytes());
        Files.write(file, (nl + "*" + RenderCheck.getFileDate(file).hashCode() + "*").getBytes(), java.nio.file.StandardOpenOption.APPEND);
    }

    /** A trial licence: the file's date is the activation time, from which the trial counts. */
    public static void write(Path file, String signature, String serial, long activatedAt) throws IOException {
        String nl = System.getProperty("line.separator");
        Files.write(file, (signature + nl + serial).getBytes());
        FileTime time = FileTime.fromMillis(activatedAt);
        Files.getFileAttributeView(file, BasicFileAttributeView.class).setTimes(time, time, time);
        Files.write(file, (nl + "*" + RenderCheck.getFileDate(file).hashCode() + "*").getBytes(), java.nio.file.StandardOpenOption.APPEND);
    }
}
