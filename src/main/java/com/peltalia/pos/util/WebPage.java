/*
 * Opens a URI in the default browser, through the desktop API when it supports browsing and
 * otherwise by running xdg-open; any failure is only printed to standard error.
 */
package com.peltalia.pos.util;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a page in the system browser.
 */
public class WebPage {

    private WebPage() {
    }

    public static void openWebpage(URI uri) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(uri);
            } else {
                new ProcessBuilder("xdg-open", uri.toString()).start();
            }
        } catch (Exception e) {
            System.err.println("Cannot open " + uri + ": " + e.getMessage());
        }
    }
}
