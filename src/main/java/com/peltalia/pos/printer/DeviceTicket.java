package com.peltalia.pos.printer;

import com.peltalia.pos.forms.AppProperties;
import com.peltalia.pos.printer.escpos.DevicePrinterESCPOS;
import com.peltalia.pos.printer.escpos.PrinterWritter;
import com.peltalia.pos.printer.escpos.PrinterWritterFile;
import com.peltalia.pos.printer.escpos.PrinterWritterSocket;
import com.peltalia.pos.printer.escpos.PrinterWritterWinSpool;
import com.peltalia.pos.printer.escpos.UnicodeTranslator;
import com.peltalia.pos.printer.escpos.UnicodeTranslatorInt;
import com.peltalia.pos.printer.escpos.UnicodeTranslatorStar;
import com.peltalia.pos.printer.escpos.UnicodeTranslatorSurePOS;
import com.peltalia.pos.printer.screen.DeviceLabelPrinterPanel;
import com.peltalia.pos.printer.screen.DevicePrinterKDS;
import com.peltalia.pos.printer.screen.DevicePrinterPanel;
import com.peltalia.pos.util.StringUtils;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

/**
 * The output devices of this till: receipt printers by name ("1" from machine.printer, "2" to "6"
 * from machine.printer.N), the customer display and the label printer. A printer setting is
 * "screen", "kds", "Not defined" or DRIVER:CONNECTION,PARAM with DRIVER epson, surepos or star
 * and CONNECTION file (a path), network (host[:port]) or winspool (a Windows printer name).
 */
public class DeviceTicket {

    private final Map<String, DevicePrinter> m_printers = new HashMap<>();
    private final DevicePrinter m_nullprinter = new DevicePrinterNull(null);
    private final DeviceDisplay m_display = new DeviceDisplayNull();
    private LabelPrinter m_labelprinter;

    /**
     * A screen printer as printer "1" and no display: used to preview tickets in a panel.
     */
    public DeviceTicket() {
        m_printers.put("1", new DevicePrinterPanel());
    }

    /**
     * The devices configured in the settings; parent is the application (for the kitchen display).
     */
    public DeviceTicket(Component parent, AppProperties props) {
        m_printers.put("1", createPrinter(parent, "1", props.getProperty("machine.printer")));
        for (int i = 2; i <= 6; i++) {
            String key = Integer.toString(i);
            m_printers.put(key, createPrinter(parent, key, props.getProperty("machine.printer." + key)));
        }
        if ("screen".equals(props.getProperty("label.printer"))) {
            m_labelprinter = new DeviceLabelPrinterPanel();
        }
    }

    private static DevicePrinter createPrinter(Component parent, String name, String setting) {
        if (setting == null || setting.isEmpty() || "Not defined".equals(setting)) {
            return new DevicePrinterNull(setting);
        }
        if ("screen".equals(setting)) {
            return new DevicePrinterPanel();
        }
        if ("kds".equals(setting)) {
            return new DevicePrinterKDS(parent, name);
        }
        int colon = setting.indexOf(':');
        String driver = colon < 0 ? setting : setting.substring(0, colon);
        String rest = colon < 0 ? "" : setting.substring(colon + 1);
        int comma = rest.indexOf(',');
        String conn = comma < 0 ? rest : rest.substring(0, comma);
        String param = comma < 0 ? "" : rest.substring(comma + 1);

        UnicodeTranslator trans;
        switch (driver) {
            case "epson": trans = new UnicodeTranslatorInt(); break;
            case "surepos": trans = new UnicodeTranslatorSurePOS(); break;
            case "star": trans = new UnicodeTranslatorStar(); break;
            default: return new DevicePrinterNull(setting);
        }
        PrinterWritter out;
        try {
            switch (conn) {
                case "file":
                    out = new PrinterWritterFile(param);
                    break;
                case "network":
                    int p = param.lastIndexOf(':');
                    String host = p < 0 ? param : param.substring(0, p);
                    out = new PrinterWritterSocket(host, p < 0 ? 9100 : Integer.parseInt(param.substring(p + 1)));
                    StringUtils.networkprinterpool.add(host);
                    break;
                case "winspool":
                    out = new PrinterWritterWinSpool(param);
                    break;
                default:
                    return new DevicePrinterNull(setting);
            }
        } catch (Exception e) {
            System.err.println("Printer " + name + " (" + setting + "): " + e.getMessage());
            return new DevicePrinterNull(setting);
        }
        return new DevicePrinterESCPOS(out, trans, driver, setting);
    }

    /**
     * The named printer; a name with no printer gets one that drops its output.
     */
    public DevicePrinter getDevicePrinter(String key) {
        DevicePrinter p = m_printers.get(key);
        return p == null ? m_nullprinter : p;
    }

    public DeviceDisplay getDeviceDisplay() {
        return m_display;
    }

    /**
     * The label printer, or null when label.printer names none.
     */
    public LabelPrinter getDeviceLabelPrinter() {
        return m_labelprinter;
    }
}
