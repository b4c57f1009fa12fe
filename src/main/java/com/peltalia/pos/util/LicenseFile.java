package com.peltalia.pos.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;

/**
 * Writes the licence file as RenderCheck reads it: the signature, the serial and the file-date
 * fingerprint, one a line.
 */
public class LicenseFile {

    private static final String NL = System.getProperty("line.separator");

    private LicenseFile() {
    }

    public static void write(Path file, String signature, String serial) throws IOException {
        Files.write(file, (signature + NL + serial).getBytes());
        appendFileDate(file);
    }

    /** A trial licence: the file's date is the activation time, from which the trial counts. */
    public static void write(Path file, String signature, String serial, long activatedAt) throws IOException {
        Files.write(file, (signature + NL + serial).getBytes());
        FileTime time = FileTime.fromMillis(activatedAt);
        Files.getFileAttributeView(file, BasicFileAttributeView.class).setTimes(time, time, time);
        appendFileDate(file);
    }

    private static void appendFileDate(Path file) throws IOException {
        Files.write(file, (NL + "*" + RenderCheck.getFileDate(file).hashCode() + "*").getBytes(), StandardOpenOption.APPEND);
    }
}
