package com.peltalia.pos.reports;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.panels.Screens;
import com.peltalia.testsupport.TestApp;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JFileChooser;
import javax.swing.JRadioButton;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** "Save" on the POS reports screen writes the report text to the file chosen. */
class POSReportsSaveTest {

    private static void choose(File file) {
        Screens.answer(d -> TestApp.find(d, JFileChooser.class, null) != null, d -> {
            JFileChooser chooser = TestApp.find(d, JFileChooser.class, null);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    @Test
    void savedReportHoldsTheSalesAndAFileThatCannotBeWrittenIsReported(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir, "format.datetime", "yyyy-MM-dd HH:mm");
        s.sale(1, 3.0, "cash");
        Container panel = s.show("com.peltalia.pos.reports.JPanelPOSReports");
        java.util.List<javax.swing.JTextField> dates = Screens.findAll(panel, javax.swing.JTextField.class);
        dates.get(0).setText("2024-01-01 00:00");
        dates.get(1).setText("2099-01-01 00:00");
        Screens.find(panel, JRadioButton.class, x -> "Save".equals(((JRadioButton) x).getText())).setSelected(true);

        File saved = dir.resolve("report.txt").toFile();
        choose(saved);
        s.click(panel, "Sales by receipt");
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Sales by receipt") && text.contains("6.00"), text);
        assertTrue(Screens.dialogs().contains("File Saved."), Screens.dialogs());

        choose(dir.resolve("missing").resolve("report.txt").toFile());
        s.click(panel, "Sales by receipt");
        assertTrue(Screens.dialogs().contains("POS Report Save | ") && Screens.dialogs().contains("report.txt"), Screens.dialogs());
    }
}
