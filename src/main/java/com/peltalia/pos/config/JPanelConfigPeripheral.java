/*
 * Lists the peripheral settings: a main printer and five numbered ones, a label printer, a report
 * printer picked from the system's print services, the displays, scale, scanner and telephone
 * device. The printer list is read once, when the panel is built.
 */
package com.peltalia.pos.config;

import com.peltalia.pos.forms.AppView;
import java.util.ArrayList;
import java.util.List;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Settings tab of the printers, displays, scale, scanner and caller-ID box.
 */
public class JPanelConfigPeripheral extends PropertyPanel {

    /** app may be null (the standalone settings tool). */
    public JPanelConfigPeripheral(AppView app) {
        super("Peripherals");
        addText("Printer", "machine.printer");
        // Runs from 2 to 6 inclusive, giving keys machine.printer.2 through machine.printer.6.
        for (int i = 2; i <= 6; i++) {
            addText("Printer " + i, "machine.printer." + i);
        }
        addText("Label printer", "label.printer");
        List<String> names = new ArrayList<>();
        // Always the first choice, so the combo has an entry even when no print service is found.
        names.add("(Default)");
        // Null flavor and attributes match every print service installed on this system.
        for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
            names.add(s.getName());
        }
        addCombo("Report printer", "machine.printername", names.toArray(new String[0]));
        addText("Display", "machine.display");
        addText("Second display", "machine.seconddisplay");
        addText("Primary display", "machine.primarydisplay");
        addText("Scale", "machine.scale");
        addText("Scanner", "machine.scanner");
        addText("Telephone vendor", "telephone.vendor");
        addText("Telephone product", "telephone.product");
        addText("Telephone device", "telephone.device");
        addText("Telephone version", "telephone.version");
    }
}
