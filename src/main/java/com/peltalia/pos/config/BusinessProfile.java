/*
 * Reads a business's identity and receipt settings from a properties resource held by a
 * DataLogicSystem. Missing or blank keys are replaced with defaults, and the values are exposed
 * through print and has methods that receipt templates call. current keeps one profile per
 * DataLogicSystem in a weak cache, so after the stored resource changes, clearCache must run
 * before current returns new values. toProperties builds the property set to store, including
 * setup and template flags, and requiresSetup reads the stored resource directly rather than the
 * cache. Footer text is wrapped to 48-column lines and XML-escaped line by line.
 */
package com.peltalia.pos.config;

import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class BusinessProfile {

    /**
     * Resource name passed to getResourceAsProperties by both from and requiresSetup.
     */
    public static final String DB_RESOURCE_NAME = "Business.Profile";
    /**
     * The three flag keys are written by toProperties as "true" or "false"; of these, only
     * SETUP_COMPLETED_KEY is read back in this class, by requiresSetup.
     */
    public static final String SETUP_COMPLETED_KEY = "business.setup.completed";
    public static final String RECEIPT_TEMPLATE_PENDING_KEY = "business.receipt.template.pending";
    public static final String RECEIPT_TEMPLATE_APPLIED_KEY = "business.receipt.template.applied";

    private final String businessName;
    private final String address1;
    private final String address2;
    private final String phone;
    private final String email;
    private final String taxId;
    private final String type;
    private final String receiptWidth;
    private final String receiptFooter;

    /**
     * Weak keys let a DataLogicSystem be garbage collected along with its cached profile. Every
     * access locks on the map itself, because WeakHashMap is not synchronized.
     */
    private static final Map<DataLogicSystem, BusinessProfile> profileCache = new WeakHashMap<DataLogicSystem, BusinessProfile>();

    /**
     * A null system gets a fresh all-default profile on each call and is never cached. For a
     * non-null system the first call builds the profile, and later calls return that same instance
     * until clearCache removes it.
     */
    public static BusinessProfile current(DataLogicSystem dlSystem) {
        if (dlSystem == null) {
            return from((DataLogicSystem) null);
        } else {
            // Lookup and insert share one lock, so two threads cannot both build and store a
            // profile for the same system.
            synchronized (profileCache) {
                BusinessProfile prof = profileCache.get(dlSystem);
                if (prof == null) {
                    prof = from(dlSystem);
                    profileCache.put(dlSystem, prof);
                }
                return prof;
            }
        }
    }

    /**
     * The next current call for this system re-reads the resource. A null argument is ignored,
     * because null systems are never cached.
     */
    public static void clearCache(DataLogicSystem dlSystem) {
        if (dlSystem == null) {
            return;
        }
        synchronized (profileCache) {
            profileCache.remove(dlSystem);
        }
    }

    /**
     * Builds without touching the cache. A null system, a null resource, or a missing or blank key
     * all yield defaults, e.g. name "Business Name", type "Retail", width "80mm". Stored values
     * come back trimmed.
     */
    public static BusinessProfile from(DataLogicSystem dlSystem) {
        Properties props = dlSystem == null ? null : dlSystem.getResourceAsProperties(DB_RESOURCE_NAME);
        return new BusinessProfile(
                readProperty(props, "business.name", "Business Name"),
                readProperty(props, "business.address1", "Address Line"),
                readProperty(props, "business.address2", ""),
                readProperty(props, "business.phone", ""),
                readProperty(props, "business.email", ""),
                readProperty(props, "business.taxid", ""),
                readProperty(props, "business.type", "Retail"),
                readProperty(props, "receipt.paper.width", "80mm"),
                readProperty(props, "receipt.footer", "Thank you. Visit again."));
    }

    /**
     * Each argument is trimmed. Null or blank becomes "", except type, width and footer, which
     * take their defaults. Name and address1 are stored as "" rather than as the display defaults,
     * so requiresSetup can still detect a blank name.
     */
    public static Properties toProperties(String businessName, String address1, String address2, String phone,
            String email, String taxId, String type, String receiptWidth, String receiptFooter, boolean setupCompleted, boolean templatePending, boolean templateApplied) {

        Properties props = new Properties();
        props.setProperty("business.name", trimOrDefault(businessName, ""));
        props.setProperty("business.address1", trimOrDefault(address1, ""));
        props.setProperty("business.address2", trimOrDefault(address2, ""));
        props.setProperty("business.phone", trimOrDefault(phone, ""));
        props.setProperty("business.email", trimOrDefault(email, ""));
        props.setProperty("business.taxid", trimOrDefault(taxId, ""));
        props.setProperty("business.type", trimOrDefault(type, "Retail"));
        props.setProperty(SETUP_COMPLETED_KEY, Boolean.toString(setupCompleted));
        props.setProperty(RECEIPT_TEMPLATE_PENDING_KEY, Boolean.toString(templatePending));
        props.setProperty(RECEIPT_TEMPLATE_APPLIED_KEY, Boolean.toString(templateApplied));
        props.setProperty("receipt.paper.width", trimOrDefault(receiptWidth, "80mm"));
        props.setProperty("receipt.footer", trimOrDefault(receiptFooter, "Thank you. Visit again."));
        return props;
    }

    /**
     * True only when the completed flag is not "true" (case-insensitive, per Boolean.valueOf) and
     * the stored name is blank. Example: flag missing and name "  " gives true; flag missing and
     * name "Shop" gives false; flag "true" gives false whatever the name is.
     */
    public static boolean requiresSetup(DataLogicSystem dlSystem) {
        Properties props = dlSystem == null ? null : dlSystem.getResourceAsProperties(DB_RESOURCE_NAME);
        return !Boolean.valueOf(readProperty(props, SETUP_COMPLETED_KEY, "false"))
                && readProperty(props, "business.name", "").length() == 0;
    }

    /**
     * Private, so instances are created only through from.
     */
    private BusinessProfile(String businessName, String address1, String address2, String phone, String email,
            String taxId, String type, String receiptWidth, String receiptFooter) {
        this.businessName = businessName;
        this.address1 = address1;
        this.address2 = address2;
        this.phone = phone;
        this.email = email;
        this.taxId = taxId;
        this.type = type;
        this.receiptWidth = receiptWidth;
        this.receiptFooter = receiptFooter;
    }

    /**
     * Trimmed, then XML-escaped for template output. A blank value falls back to the same default
     * that from uses.
     */
    public String printName() {
        return StringUtils.encodeXML(trimOrDefault(businessName, "Business Name"));
    }

    public String printAddress1() {
        return StringUtils.encodeXML(trimOrDefault(address1, "Address Line"));
    }

    public String printAddress2() {
        return StringUtils.encodeXML(trimOrDefault(address2, ""));
    }

    public String printPhone() {
        return StringUtils.encodeXML(trimOrDefault(phone, ""));
    }

    public String printEmail() {
        return StringUtils.encodeXML(trimOrDefault(email, ""));
    }

    public String printTaxId() {
        return StringUtils.encodeXML(trimOrDefault(taxId, ""));
    }

    /**
     * Type and width are returned without XML escaping, unlike the name, address, contact and tax
     * fields.
     */
    public String printType() {
        return trimOrDefault(type, "Retail");
    }

    public String printReceiptWidth() {
        return trimOrDefault(receiptWidth, "80mm");
    }

    /**
     * Joins the already escaped, wrapped footer lines with '\n'.
     */
    public String printReceiptFooter() {
        return joinLines(printReceiptFooterLines());
    }

    /**
     * Wraps to 48 columns to match the length="48" footer fields, then escapes each line. Escaping
     * after wrapping keeps entities such as &amp; from being counted or split.
     */
    public List<String> printReceiptFooterLines() {
        int width = 48;
        List<String> resultado = wrapReceiptText(trimOrDefault(receiptFooter, "Thank you. Visit again."), width);
        // Replaces entries in place; the list is newly built by wrapReceiptText, so nothing
        // outside shares it.
        for (int i=0; i < resultado.size(); i++) {
            resultado.set(i, StringUtils.encodeXML(resultado.get(i)));
        }
        return resultado;
    }

    /**
     * The has methods test the trimmed value, so a whitespace-only field counts as absent and the
     * template skips its line.
     */
    public boolean hasAddress2() {
        return printAddress2().length() > 0;
    }

    public boolean hasPhone() {
        return printPhone().length() > 0;
    }

    public boolean hasEmail() {
        return printEmail().length() > 0;
    }

    public boolean hasTaxId() {
        return printTaxId().length() > 0;
    }

    /**
     * Treats a blank value the same as a missing one, and returns stored values trimmed.
     */
    private static String readProperty(Properties props, String key, String defaultValue) {
        if (props != null) {
            String result = props.getProperty(key);
            if (result != null && result.trim().length() > 0) {
                return result.trim();
            }
        }
        return defaultValue;
    }

    /**
     * A null default yields "", so callers never receive null.
     */
    private static String trimOrDefault(String value, String defaultValue) {
        if (value == null || value.trim().length() == 0) {
            return defaultValue == null ? "" : defaultValue;
        } else {
            return value.trim();
        }
    }

    /**
     * Splits on CRLF, CR or LF, trims each line and wraps it to at most maxChars. A maxChars of
     * zero or less returns the whole normalized text as a single line. Because split uses -1,
     * blank lines, including trailing ones, are kept as "" entries. Empty or null text gives [""].
     */
    public static List<String> wrapReceiptText(String text, int maxChars) {

        List<String> lines = new ArrayList<String>();
        String normalizedText = trimOrDefault(text, "");

        if (maxChars <= 0) {
            lines.add(normalizedText);
            return lines;
        }

        // CRLF is converted first so that it counts as one break, not two.
        String[] rawLines = normalizedText.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        for (int i = 0; i < rawLines.length; i++) {
            wrapLine(lines, rawLines[i].trim(), maxChars);
        }

        if (lines.isEmpty()) {
            lines.add("");
        }

        return lines;
    }

    /**
     * Greedy wrap. Each pass skips leading whitespace and emits the rest if it fits; otherwise it
     * breaks at the last whitespace inside the window. Example: "ab cd ef" at maxChars 5 scans
     * back from index 5, finds the space at 2, and emits "ab"; the next pass skips the space and
     * emits "cd ef".
     */
    private static void wrapLine(List<String> lines, String text, int maxChars) {
        if (text.length() == 0) {
            lines.add("");
            return;
        }

        int start = 0;
        while (start < text.length()) {
            while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
                start++;
            }

            if (text.length() - start <= maxChars) {
                lines.add(text.substring(start));
                return;
            }

            int end = start + maxChars;
            // If the window holds no whitespace, the break stays at end, so a long word is cut
            // hard: a 60-character word at width 48 becomes lines of 48 and 12 characters.
            int breakAt = end;
            for (int i = end; i > start; i--) {
                if (Character.isWhitespace(text.charAt(i - 1))) {
                    breakAt = i - 1;
                    break;
                }
            }
            if (breakAt == start) {
                breakAt = end;
            }

            lines.add(text.substring(start, breakAt).trim());
            // The next pass starts on the break whitespace, which the skip loop at the top then
            // consumes.
            start = breakAt;
        }
    }

    /**
     * Separators go only between entries, so the result has no trailing newline.
     */
    private static String joinLines(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lines.get(i));
        }
        return sb.toString();
    }
}
