package com.peltalia.pos.util;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Finds printers by name.
 */
public class ReportUtils {

    private ReportUtils() {
    }

    /** The printer of that name; the default printer for "(Default)", null or an unknown name. */
    public static PrintService getPrintService(String printerName) {
        if (printerName != null) {
            for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
                if (s.getName().equals(printerName)) {
                    return s;
                }
            }
        }
        return PrintServiceLookup.lookupDefaultPrintService();
    }
}
