/*
 * Covers the item availability feature through its dialog and through direct calls to
 * ItemAvailability.change. The dialog tests register Screens.answer fillers before opening Stock
 * Management and clicking the Item Availability entry. The fillers then run on the event thread
 * while the modal dialog is shown. The other test calls change directly with an action, a portion
 * count and a reason, then reads MENU_AVAILABILITY. Results are checked in the database tables, or
 * in the report row handed back through a CompletableFuture.
 */
package com.peltalia.pos.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.basic.BasicException;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.panels.Screens;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Item availability, opened from its entry in the Stock Management menu. */
class ItemAvailabilityTest {

    @Test
    void anItemMarkedSoldOutIsStoredAndLogged(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        // Registered before the menu click: the answer thread polls for a dialog with this title,
        // and the filler closes the dialog so the click can return.
        Screens.answer(d -> "Item Availability".equals(d.getTitle()), d -> {
            Screens.find(d, JList.class, c -> true).setSelectedIndex(0);
            Screens.find(d, AbstractButton.class, c -> "Mark sold out".equals(((AbstractButton) c).getText())).doClick();
            Screens.find(d, AbstractButton.class, c -> "Close".equals(((AbstractButton) c).getText())).doClick();
        });
        // The Stock Management menu screen is shown first, so the Item Availability button is on
        // screen when click searches the root for it.
        SwingUtilities.invokeAndWait(() -> s.root.getAppUserView().showTask("Menu.StockManagement"));
        s.click(s.root, AppLocal.getIntString("Menu.ItemAvailability"));

        assertEquals("1", s.query("SELECT SOLD_OUT FROM MENU_AVAILABILITY WHERE PRODUCT = 'p1'"));
        assertEquals("1", s.query("SELECT COUNT(*) FROM MENU_PORTION_LOG WHERE PRODUCT = 'p1'"));
    }

    @Test
    void wasteNeedsAReasonAndCannotExceedThePortionsLeft(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        // Built directly on the application's session, so changes are made without the dialog.
        ItemAvailability availability = new ItemAvailability(s.root.getSession());
        availability.change(s.root.getAppUserView().getUser(), "0", "p1", "Start batch", 5, "");

        // Only 5 portions were started, so wasting 6 is refused.
        BasicException over = assertThrows(BasicException.class,
                () -> availability.change(s.root.getAppUserView().getUser(), "0", "p1", "Waste", 6, "burnt"));
        // A reason that is only a space is refused like a missing one.
        assertThrows(BasicException.class, () -> availability.change(s.root.getAppUserView().getUser(), "0", "p1", "Waste", 1, " "));
        availability.change(s.root.getAppUserView().getUser(), "0", "p1", "Waste", 2, "burnt");

        assertTrue(over.getMessage().startsWith("Enter a waste reason"), over.getMessage());
        // Start batch 5, minus the accepted waste of 2, leaves 3; the two refused changes left the
        // count untouched.
        assertEquals("3.00", s.query("SELECT FORMAT(PORTIONS, 2) FROM MENU_AVAILABILITY WHERE PRODUCT = 'p1'"));
    }

    @Test
    void productionAndWasteReportTotalsTheDayByAction(@TempDir Path dir) throws Exception {
        Screens s = Screens.open(dir);
        ItemAvailability availability = new ItemAvailability(s.root.getSession());
        availability.change(s.root.getAppUserView().getUser(), "0", "p1", "Start batch", 5, "");
        availability.change(s.root.getAppUserView().getUser(), "0", "p1", "Waste", 2, "burnt");
        CompletableFuture<String> totals = new CompletableFuture<>();
        // The list dialog is recognised by its title and the report dialog by the tabbed pane it
        // contains.
        java.util.function.Predicate<java.awt.Dialog> list = d -> "Item Availability".equals(d.getTitle());
        java.util.function.Predicate<java.awt.Dialog> report = d -> Screens.find(d, JTabbedPane.class, c -> true) != null;
        Screens.answer(list, d -> {
            // Registered from inside the list dialog's filler, just before the click that opens
            // the report, so the report is caught when it shows. Its saved keep-open test already
            // includes the list dialog's.
            Screens.answer(report, r -> {
                JTable period = Screens.find(r, JTable.class, c -> true);
                StringBuilder row = new StringBuilder();
                // Starts at column 1 because the row's first column is not compared.
                for (int i = 1; i < period.getColumnCount(); i++) {
                    row.append(i > 1 ? "," : "").append(period.getValueAt(0, i));
                }
                totals.complete(row.toString());
                // Closing the report ends the modal wait of the report button's click, so the
                // filler can go on to press Close.
                r.dispose();
            });
            Screens.find(d, AbstractButton.class, c -> "Production and Waste".equals(((AbstractButton) c).getText())).doClick();
            Screens.find(d, AbstractButton.class, c -> "Close".equals(((AbstractButton) c).getText())).doClick();
        });
        SwingUtilities.invokeAndWait(() -> s.root.getAppUserView().showTask("Menu.StockManagement"));
        s.click(s.root, AppLocal.getIntString("Menu.ItemAvailability"));

        // The row holds the product name, the 5 started, the 2 wasted and the 3 left, with zeros
        // in the other columns. The timeout makes a report that never appears fail the test
        // instead of hanging it.
        assertEquals("Apple,0.0,5.0,0.0,0.0,0.0,2.0,0.0,3.0", totals.get(20, TimeUnit.SECONDS));
    }
}
