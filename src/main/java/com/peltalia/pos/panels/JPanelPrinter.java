/*
 * Builds a tabbed Swing view that holds the display component of each screen-type printer supplied
 * by the till's device ticket. init checks receipt printer slots 1 to 6 and then the label
 * printer, and adds a tab only for those that are screen panels.
 */
package com.peltalia.pos.panels;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryApp;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.printer.DevicePrinter;
import com.peltalia.pos.printer.DeviceTicket;
import com.peltalia.pos.printer.LabelPrinter;
import com.peltalia.pos.printer.screen.DeviceLabelPrinterPanel;
import com.peltalia.pos.printer.screen.DevicePrinterPanel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The on-screen printers of this till: each receipt printer set to "screen" (printers 1 to 6) and
 * the screen label printer in a tab of its own, showing what was printed on it.
 */
public class JPanelPrinter extends javax.swing.JPanel implements JPanelView, BeanFactoryApp {

    private final JTabbedPane m_jPrinters = new JTabbedPane();

    public JPanelPrinter() {
        setLayout(new BorderLayout());
        add(m_jPrinters, BorderLayout.CENTER);
    }

    @Override
    public void init(AppView app) {
        DeviceTicket devices = app.getDeviceTicket();
        // Slots are looked up by their number as a string, "1" to "6". A slot whose printer is not
        // a DevicePrinterPanel gets no tab.
        for (int i = 1; i <= 6; i++) {
            DevicePrinter printer = devices.getDevicePrinter(Integer.toString(i));
            if (printer instanceof DevicePrinterPanel) {
                // The slot number is added to the tab title because several slots may share one
                // printer name.
                m_jPrinters.addTab(printer.getPrinterName() + " " + i, printer.getPrinterComponent());
            }
        }
        LabelPrinter label = devices.getDeviceLabelPrinter();
        // The label printer's tab comes after all receipt tabs and has no number.
        if (label instanceof DeviceLabelPrinterPanel) {
            m_jPrinters.addTab(label.getPrinterName(), label.getPrinterComponent());
        }
    }

    @Override
    public Object getBean() {
        // The panel serves as its own bean.
        return this;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.Printer");
    }

    @Override
    public void activate() {
    }

    @Override
    public boolean deactivate() {
        // Returning true lets the user leave this view.
        return true;
    }
}
