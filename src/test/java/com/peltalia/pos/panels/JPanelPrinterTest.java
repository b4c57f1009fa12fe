/*
 * Routes both the receipt printer and the label printer to screen printers, installs a
 * Printer.Ticket template with one ticket line and one label, and pays a sale. It then opens the
 * Printer menu entry and counts the JTicket components in each tab of the printers panel. The tab
 * titles and counts are joined as "title: count;" and compared as one string.
 */
package com.peltalia.pos.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.payment.JPaymentSelect;
import com.peltalia.pos.printer.screen.JTicket;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The printers screen of the menu shows what the screen printers printed. */
class JPanelPrinterTest {

    @Test
    void aPaidReceiptAndItsLabelShowOnThePrintersScreen(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir, "machine.printer", "screen", "label.printer", "screen");
        ((DataLogicSystem) s.root.getBean("com.peltalia.pos.forms.DataLogicSystem")).setResource("Printer.Ticket", 0,
                ("<?xml version=\"1.0\"?><output><ticket><line><text>Receipt ${ticket.printId()}</text></line></ticket>"
                + "<label><text>Apple</text><barcode type=\"EAN13\">1111</barcode></label></output>").getBytes(StandardCharsets.UTF_8));
        // The payment dialog is answered by pressing OK without choosing a tab.
        Screens.answer(JPaymentSelect.class, p -> Screens.find(p, AbstractButton.class,
                x -> AppLocal.getIntString("Button.OK").equals(((AbstractButton) x).getText())).doClick());
        Screens.type(s.show("com.peltalia.pos.sales.JPanelTicketSales"), "1111\n=");

        // The entry is found anywhere under the root by its localized Menu.Printer text.
        AbstractButton entry = Screens.find(s.root, AbstractButton.class, x -> AppLocal.getIntString("Menu.Printer").equals(((AbstractButton) x).getText()));
        javax.swing.SwingUtilities.invokeAndWait(entry::doClick); // the menu's entry, its panel folded away
        JTabbedPane printers = Screens.find((JPanelPrinter) s.root.getBean("com.peltalia.pos.panels.JPanelPrinter"), JTabbedPane.class, c -> true);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < printers.getTabCount(); i++) {
            shown.append(printers.getTitleAt(i)).append(": ").append(Screens.findAll((java.awt.Container) printers.getComponentAt(i), JTicket.class).size()).append(';');
        }
        // printers 3 to 6 are screens by default and printed nothing
        String none = " 0;" + AppLocal.getIntString("Printer.Screen");
        assertEquals(AppLocal.getIntString("Printer.Screen") + " 1: 1;" + AppLocal.getIntString("Printer.Screen") + " 3:" + none + " 4:" + none
                + " 5:" + none + " 6: 0;" + AppLocal.getIntString("LabelPrinter.Screen") + ": 1;", shown.toString());
    }
}
