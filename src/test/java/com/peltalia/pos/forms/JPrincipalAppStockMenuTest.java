package com.peltalia.pos.forms;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.testsupport.TestApp;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Stock Management submenu carries the item-availability entry after its edit title. */
class JPrincipalAppStockMenuTest {

    @Test
    void itemAvailabilityOpensFromTheStockManagementMenu() throws Exception {
        JRootApp root = TestApp.start();
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            // held in a shown window as JRootFrame holds it: the dialog sizes itself on its screen
            frame.add(root);
            frame.setSize(1024, 768);
            frame.setVisible(true);
            root.getAppUserView().showTask("Menu.StockManagement");
        });
        AbstractButton entry = TestApp.find(root, AbstractButton.class, AppLocal.getIntString("Menu.ItemAvailability"));
        assertNotNull(entry);
        TestApp.dialogs.clear();
        SwingUtilities.invokeLater(entry::doClick);
        for (long end = System.currentTimeMillis() + 20000; TestApp.dialogs.isEmpty(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "no dialog");
        }
        assertTrue(TestApp.dialogs.get(0).startsWith("Item Availability"), TestApp.dialogs.toString());
        frame.dispose();
    }
}
