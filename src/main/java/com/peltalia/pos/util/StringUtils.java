package com.peltalia.pos.util;

import com.peltalia.pos.forms.AppProperties;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * String helpers, and the process-wide state that the screens, devices and licensing share. The
 * program's start fills the settings-derived fields.
 */
public class StringUtils {

    /** The settings of the running program. */
    public static AppProperties config;
    /** Extra values for order parsing (e.g. "taxcategoryid"). */
    public static Properties props = new Properties();
    /** Ticket event name to the script resource run for it. */
    public static Map<String, String> ticketEvents = new HashMap<>();
    /** Host names of the network printers in use. */
    public static List<String> networkprinterpool = new ArrayList<>();

    public static String m_sMac;
    public static String m_sSerial;
    public static String m_sGlobalVariable1;
    public static String m_sZatcaJson;
    public static String m_sZatcaPrivateKey;
    public static Double m_dContinuousWeight = 0.0;

    public static boolean m_blIsOnline;
    public static boolean m_blIsDemo;
    public static boolean m_blIsTrial;
    public static boolean m_blIsRTL;
    public static boolean m_blIsHidLoaded;
    public static boolean m_blIsNetworkPrinterOnline;
    public static boolean m_blIsPCheckRunning;
    public static boolean m_blIsTunnelActive;
    public static boolean m_blIsTerminalTunnelActive;
    public static boolean m_blTableLayoutRunning;
    public static boolean m_blTicketProperties;
    public static boolean m_blsecondDisplayAvailable;

    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
    private static final AtomicLong TRANSACTION = new AtomicLong(System.currentTimeMillis());

    private StringUtils() {
    }

    /** Escapes a value for XML text and attributes; null gives an empty string. */
    public static String encodeXML(String sValue) {
        if (sValue == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(sValue.length());
        for (char c : sValue.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    public static boolean isValidEmail(String s) {
        return s != null && EMAIL.matcher(s.trim()).matches();
    }

    /** Reads a class-path resource as UTF-8 text. */
    public static String readResource(String resource) throws IOException {
        try (InputStream in = StringUtils.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Resource not found: " + resource);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A new transaction number, unique within the run, for tickets that have no payment yet. */
    public static String getCardNumber() {
        return Long.toString(TRANSACTION.incrementAndGet());
    }
}
