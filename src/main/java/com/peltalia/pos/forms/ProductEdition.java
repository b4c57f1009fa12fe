/*
 * Decides once, when the class loads, whether the build runs as the PDA edition or the standard
 * one, from product.edition in the sales-layout.properties resource. Every static query reads that
 * one flag, which picks names, ids, license codes and license file names. In the PDA edition it
 * also narrows the reachable tasks and permissions to a fixed list of class names and menu keys.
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
     * Set during static initialisation. An unreadable resource or an unknown edition makes that
     * initialisation fail, so the class cannot be used at all.
     */
    private static final boolean pdaEdition = loadPdaEdition();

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
        // A missing resource leaves the properties empty, so the edition defaults to the standard
        // one.
        try (InputStream in = ProductEdition.class.getResourceAsStream("/sales-layout.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read product edition", e);
        }

        // Only the exact lower-case values are accepted, so a value such as PDA is rejected as
        // unknown.
        String edition = properties.getProperty("product.edition", "pos");
        if (!"pos".equals(edition) && !"pda".equals(edition)) {
            throw new IllegalStateException("Unknown product edition");
        }
        return "pda".equals(edition);
    }

    public static boolean isPda() {
        return pdaEdition;
    }

    public static String applicationName() {
        return pdaEdition ? "Registra PDA" : "Registra";
    }

    public static String applicationId() {
        return pdaEdition ? "RegistraPDA" : "Registra";
    }

    public static String licenseType() {
        return pdaEdition ? "2" : "1";
    }

    /**
     * Customer A and product B give A*B in the standard edition and A*B2 in the PDA edition;
     * trialCode then yields A*B2*TRIAL.
     */
    public static String licenseCode(String customer, String product) {
        return customer + '*' + product + (pdaEdition ? "2" : "");
    }

    public static String trialCode(String customer, String product) {
        return licenseCode(customer, product) + "*TRIAL";
    }

    public static String purchaseUrl() {
        return "https://registra.example/buy/?edition=" + (pdaEdition ? "pda" : "pos");
    }

    public static boolean allowsTask(String taskClass) {
        return !pdaEdition || allowedTasks.contains(taskClass);
    }

    /**
     * Names that look like task classes, paths or menu keys are checked against the task list, and
     * any other non-null name passes. A name starting with a slash matches no listed entry, so the
     * PDA edition refuses it.
     */
    public static boolean allowsPermission(String permission) {
        if (!pdaEdition) {
            return true;
        }
        if (permission == null) {
            return false;
        }
        if (permission.startsWith("com.")
                || permission.startsWith("/")
                || permission.startsWith("Menu.")) {
            return allowsTask(permission);
        }
        return true;
    }

    public static File licenseFile() {
        return new File(System.getProperty("user.home"), pdaEdition ? "license-pda.sig" : "license.sig");
    }

    /**
     * In the PDA edition, when license-pda.sig is absent from the home directory, the standard
     * license.sig is returned instead.
     */
    public static File licenseFileForRead() {
        File edition = licenseFile();
        if (pdaEdition && !edition.exists()) {
            return new File(System.getProperty("user.home"), "license.sig");
        }
        return edition;
    }
}
