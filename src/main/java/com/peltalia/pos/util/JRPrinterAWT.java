/*
 * Sends a page range of a filled JasperReports print to a print service through
 * JRPrintServiceExporter. The page and print dialogs are both turned off, so printing needs no one
 * at the screen.
 */
package com.peltalia.pos.util;

import javax.print.PrintService;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;
import net.sf.jasperreports.export.SimplePrintServiceReportConfiguration;

/**
 * Prints pages of a filled report on a printer without dialogs.
 */
public class JRPrinterAWT {

    private JRPrinterAWT() {
    }

    /** Prints the pages firstPageIndex..lastPageIndex (0-based); a null service means the default. */
    public static void printPages(JasperPrint jasperPrint, int firstPageIndex, int lastPageIndex, PrintService service) throws JRException {
        JRPrintServiceExporter exporter = new JRPrintServiceExporter();
        exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        // The report configuration carries the page range, while the exporter configuration below
        // carries the printer and the dialog flags. Both must be set on the exporter before
        // exportReport.
        SimplePrintServiceReportConfiguration report = new SimplePrintServiceReportConfiguration();
        report.setStartPageIndex(firstPageIndex);
        report.setEndPageIndex(lastPageIndex);
        exporter.setConfiguration(report);
        SimplePrintServiceExporterConfiguration conf = new SimplePrintServiceExporterConfiguration();
        conf.setPrintService(service);
        conf.setDisplayPageDialog(false);
        conf.setDisplayPrintDialog(false);
        exporter.setConfiguration(conf);
        // Export and printing failures reach the caller as JRException.
        exporter.exportReport();
    }
}
