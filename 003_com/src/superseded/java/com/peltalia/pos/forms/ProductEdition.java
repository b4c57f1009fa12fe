/*
 * Decides once, when the class loads, whether the application runs as the "pda" or default "pos"
 * edition, reading product.edition from a sales-layout.properties classpath resource.
 * Edition-specific names, license identifiers and license file paths are all derived from that
 * single flag. In the PDA edition, task class names and task-like permissions are limited to a
 * fixed list, while the default edition allows everything. All state is static and set during
 * class initialization.
 */
package com.peltalia.pos.forms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public final class ProductEdition {
    /**
     * Evaluated during class initialization, so an exception from loadPdaEdition makes the class
     * unusable for the rest of the run.
     */
    private static final boolean pdaEdition = loadPdaEdition();
    /**
     * Only consulted when pdaEdition is true.
     */
    private static final Set<String> allowedTasks = new HashSet<>(Arrays.asList(
            "com.peltalia.pos.sales.JPanelTicketSales",
            "com.peltalia.pos.sales.JPanelTicketStandard",
            "com.peltalia.pos.sales.JPanelTicketRestaurant",
            "com.peltalia.pos.sales.JPanelTicketRes",
            "com.peltalia.pos.sales.JPanelTicketDelivery",
            "com.peltalia.pos.sales.JPanelTicketOnline",
            "com.peltalia.pos.sales.JPanelTicketEdits",
            "com.peltalia.pos.sales.delivery.JPanelDeliveryTracking",
            "com.peltalia.pos.sales.delivery.JPanelDeliveryTracking2",
            "com.peltalia.pos.config.JPanelConfiguration",
            "com.peltalia.pos.panels.JPanelPrinter",
            "com.peltalia.pos.forms.JPanelMenu",
            "Menu.Exit",
            "Menu.ChangePassword"));

    private ProductEdition() {
    }

    private static boolean loadPdaEdition() {
        Properties properties = new Properties();
        try (InputStream in = ProductEdition.class.getResourceAsStream("/sales-layout.properties")) {
            // A missing resource leaves properties empty, so the edition defaults to "pos".
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read product edition", ex);
        }

        String edition = properties.getProperty("product.edition", "pos");
        // Any value other than these two exact lowercase strings aborts startup rather than
        // falling back.
        if (!"pos".equals(edition) && !"pda".equals(edition)) {
            throw new IllegalStateException("Unknown product edition");
        }
        return "pda".equals(edition);
    }

    public static boolean isPda() {
        return pdaEdition;
    }

    public static String applicationName() {
        return pdaEdition ? "Bravatra PDA" : "Bravatra";
    }

    public static String applicationId() {
        return pdaEdition ? "BravatraPDA" : "Bravatra";
    }

    public static String licenseType() {
        return pdaEdition ? "2" : "1";
    }

    public static String licenseCode(String license, String raw) {
        // For example, license "A" and raw "B" give "A*B2" in the PDA edition and "A*B" otherwise.
        return license + '*' + raw + (pdaEdition ? "2" : "");
    }

    public static boolean allowsTask(String className) {
        return !pdaEdition || allowedTasks.contains(className);
    }

    public static boolean allowsPermission(String permission) {
        if (!pdaEdition) {
            return true;
        }
        if (permission == null) {
            return false;
        }
        // Task-like permissions are limited to the PDA task list; all others pass
        if (permission.startsWith("com.") || permission.startsWith("/") || permission.startsWith("Menu.")) {
            return allowsTask(permission);
        }
        return true;
    }

    public static File licenseFile() {
        return new File(System.getProperty("user.home"), pdaEdition ? "license-pda.sig" : "license.sig");
    }

    public static File licenseFileForRead() {
        File current = licenseFile();
        // A PDA install without its own signature reads the standard license.sig instead, which is
        // returned without an existence check.
        if (pdaEdition && !current.exists()) {
            return new File(System.getProperty("user.home"), "license.sig");
        }
        return current;
    }
}
