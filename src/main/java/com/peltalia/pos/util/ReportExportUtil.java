/*
 * Writes a filled JasperPrint to disk in one of five formats. export derives the final path by
 * adding the format's extension when it is missing, then dispatches on Format to a per-format
 * routine. PDF and HTML go through JasperExportManager's file helpers. XLSX, CSV and DOCX build an
 * exporter, attach the print as input and the path as output, apply a configuration and call
 * exportReport. Every failure reaches the caller as JRException.
 */
package com.peltalia.pos.util;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.SimpleCsvExporterConfiguration;
import net.sf.jasperreports.export.SimpleDocxReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;

/**
 * Centralized exporters for JasperPrint by enum Format.
 */
public final class ReportExportUtil {

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private ReportExportUtil() {}

    /** Supported output formats + default extensions. */
    public enum Format {
        /**
         * ext is stored without the dot; appendExtension adds it.
         */
        PDF("pdf"), XLSX("xlsx"), CSV("csv"), DOCX("docx"), HTML("html");
        public final String ext;
        Format(String ext) { this.ext = ext; }
    }

    /**
     * Export to the given file.
     * The extension is auto-applied according to 'format' if not already present.
     */
    public static void export(JasperPrint jp, File baseFilename, Format format) throws JRException {
        // For example, /tmp/sales with CSV becomes /tmp/sales.csv, while /tmp/Sales.PDF with PDF
        // stays as it is.
        String path = appendExtension(baseFilename.getAbsolutePath(), format.ext);
        switch (format) {
            case PDF  -> exportPdf(jp, path);
            case XLSX -> exportXlsx(jp, path);
            case CSV  -> exportCsv(jp, path);
            case DOCX -> exportDocx(jp, path);
            case HTML -> exportHtml(jp, path);
            // Reached only if a Format constant is added without its own case.
            default   -> throw new JRException("Unsupported format: " + format);
        }
    }

    private static String appendExtension(String filename, String ext) {
        // Only append if not already ends with .ext
        String lower = filename.toLowerCase();
        String suffix = "." + ext;
        return lower.endsWith(suffix) ? filename : (filename + suffix);
    }

    /* ================= Exporters ================= */

    private static void exportPdf(JasperPrint jp, String path) throws JRException {
        JasperExportManager.exportReportToPdfFile(jp, path);
    }

    private static void exportXlsx(JasperPrint jp, String path) throws JRException {
        JRXlsxExporter exporter = new JRXlsxExporter();
        exporter.setExporterInput(new SimpleExporterInput(jp));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(path));
        SimpleXlsxReportConfiguration cfg = new SimpleXlsxReportConfiguration();
        // Tuneables
        cfg.setDetectCellType(true);
        // Keeps row spans unmerged, adds no forced white page background, removes empty rows
        // between content, and places all pages on one sheet.
        cfg.setCollapseRowSpan(false);
        cfg.setWhitePageBackground(false);
        cfg.setRemoveEmptySpaceBetweenRows(true);
        cfg.setOnePagePerSheet(false);
        exporter.setConfiguration(cfg);
        exporter.exportReport();
    }

    private static void exportCsv(JasperPrint jp, String path) throws JRException {
        JRCsvExporter exporter = new JRCsvExporter();
        exporter.setExporterInput(new SimpleExporterInput(jp));
        // CSV text is written as UTF-8 regardless of the platform default.
        exporter.setExporterOutput(new SimpleWriterExporterOutput(path, StandardCharsets.UTF_8.name()));
        SimpleCsvExporterConfiguration cfg = new SimpleCsvExporterConfiguration();
        cfg.setFieldDelimiter(",");
        exporter.setConfiguration(cfg);
        exporter.exportReport();
    }

    private static void exportDocx(JasperPrint jp, String path) throws JRException {
        JRDocxExporter exporter = new JRDocxExporter();
        exporter.setExporterInput(new SimpleExporterInput(jp));
        exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(path));
        // Default DOCX settings; nothing is overridden.
        SimpleDocxReportConfiguration cfg = new SimpleDocxReportConfiguration();
        exporter.setConfiguration(cfg);
        exporter.exportReport();
    }

    private static void exportHtml(JasperPrint jp, String path) throws JRException {
        JasperExportManager.exportReportToHtmlFile(jp, path);
    }
}
