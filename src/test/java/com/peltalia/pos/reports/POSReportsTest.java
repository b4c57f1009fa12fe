/*
 * Checks that a report button on the POS reports screen prints, to the printer file, only the
 * sales inside the date fields' range. Of a 6.00 sale made now and a 4.00 sale moved back to 2020,
 * only the first may print. A start date that does not parse must raise a message and leave the
 * printer file unwritten, which printed() reports as empty.
 */
package com.peltalia.pos.reports;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.panels.Screens;

import java.awt.Container;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The POS reports screen prints the report of its button for the date range. */
class POSReportsTest {

    @Test
    void aReportPrintsTheSalesOfTheDateRange(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir, "format.datetime", "yyyy-MM-dd HH:mm");
        s.sale(1, 3.0, "cash");
        s.sale(2, 2.0, "magcard");
        // Moves the second receipt before the start date of 2024, so its 4.00 must not be printed.
        s.sql("UPDATE RECEIPTS SET DATENEW = '2020-01-01 10:00:00' WHERE ID = 'r2'");
        Container panel = s.show("com.peltalia.pos.reports.JPanelPOSReports");
        List<JTextField> dates = Screens.findAll(panel, JTextField.class);
        dates.get(0).setText("2024-01-01 00:00");
        dates.get(1).setText("2099-01-01 00:00");
        s.click(panel, "Sales by receipt");

        String report = s.printed();
        assertTrue(report.contains("Sales by receipt") && report.contains("6.00"), report);
        assertFalse(report.contains("4.00"), report);
    }

    @Test
    void aWrongStartDateIsRefusedAndNothingPrints(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir, "format.datetime", "yyyy-MM-dd HH:mm");
        Container panel = s.show("com.peltalia.pos.reports.JPanelPOSReports");
        // This text does not match the yyyy-MM-dd HH:mm pattern, so the start date is refused.
        Screens.findAll(panel, JTextField.class).get(0).setText("yesterday");
        s.click(panel, "Sales by receipt");

        assertTrue(Screens.dialogs().contains("Please enter a valid start date."), Screens.dialogs());
        assertTrue(s.printed().isEmpty(), s.printed());
    }
}
