/*
 * Builds a shared library with gcc from stubs/aclas into a temp directory and points
 * jna.library.path and user.home there, so the scale SDK loads from it and writes its files there.
 * The first test seeds one tax and two products, opens the sync dialog from the menu, and then
 * clicks its private buttons, reached by reflection. It compares the PLU and hot-key files with
 * the expected tab-separated text. The second test checks the product's list text under a
 * comma-decimal locale.
 */
package com.bravatra.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.ticket.TaxInfo;
import com.peltalia.testsupport.TestApp;
import com.peltalia.testsupport.TestDatabase;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The label-scale sync of the menu against the Aclas SDK stand-in (stubs/aclas, built here with gcc),
 * which keeps the PLU file it is sent.
 */
class JPanelSyncScaleTest {

    @TempDir
    Path home;

    @Test
    void uploadsThePluTableWithTaxInclusivePrices() throws Exception {
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", home.resolve("libaclassdk.so").toString(),
                "stubs/aclas/aclassdk.c").inheritIO().start();
        // A failed build would leave no library to load, so a non-zero gcc exit stops here.
        assertEquals(0, gcc.waitFor());
        // Kept so the finally block can put user.home back for the tests that follow.
        String userHome = System.getProperty("user.home");
        System.setProperty("jna.library.path", home.toString());
        System.setProperty("user.home", home.toString());
        try {
            AppConfig config = TestDatabase.createConfig();
            config.setProperty("Scale.Sync.IP", "127.0.0.1");
            JRootApp root = TestApp.start(config);
            try (Connection c = DriverManager.getConnection(config.getProperty("db.URL"), "root", "");
                 Statement st = c.createStatement()) {
                st.execute("INSERT INTO TAXCATEGORIES (ID, NAME) VALUES ('c21', 'Standard')");
                st.execute("INSERT INTO TAXES (ID, NAME, CATEGORY, RATE, RATECASCADE, RATEORDER) VALUES ('t21', 'T21', 'c21', 0.21, 0, 0)");
                // Only the first product has ISSCALE 1, so the dialog counts 1 product, and only
                // it reaches the PLU file.
                st.execute("INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT, ISSCALE) VALUES "
                        + "('p1', '2000123', 'Cheese', 10.0, '000', 'c21', 1), ('p2', '1111', 'Bread', 2.0, '000', 'c21', 0)");
            }
            // the menu entry opens the dialog with the products sold by weight (closed by TestApp)
            AbstractButton entry = TestApp.find(root, AbstractButton.class, AppLocal.getIntString("Menu.ScaleSync"));
            SwingUtilities.invokeAndWait(entry::doClick);
            assertTrue(TestApp.dialogs.get(TestApp.dialogs.size() - 1).contains("1 Products"));
            JPanelSyncScale d = (JPanelSyncScale) root.getBean(JPanelSyncScale.class.getName());
            SwingUtilities.invokeAndWait(() -> {
                get(d, "jBtnUploadPLU", AbstractButton.class).doClick();
                // Uploading before Connect is refused with a status message, and nothing is sent.
                assertTrue(get(d, "lblStatus", JLabel.class).getText().endsWith("Please connect to the scale first."));
                get(d, "jBtnConnect", AbstractButton.class).doClick();
                assertTrue(get(d, "lblStatus", JLabel.class).getText().endsWith("Connected."));
                get(d, "jBtnUploadPLU", AbstractButton.class).doClick();
                get(d, "jBtnUploadHot", AbstractButton.class).doClick();
                get(d, "jBtnDownloadPLU", AbstractButton.class).doClick();
            });
            String plu = Files.readString(home.resolve("plu-upload.txt"));
            // Code 2000123 is sent as 00123, and the price includes the tax: 10.0 × 1.21 = 12.10.
            assertEquals("ID\tItemCode\tDepartmentID\tName1\tBarcodeType1\tLabel1ID\tPrice\tUnitID\r\n"
                    + "00123\t00123\t25\tCheese\t7\t1\t12.10\t4\r\n", plu);
            // The copy the library keeps, and the file written by the download, both match the
            // upload, which shows a full round trip.
            assertEquals(plu, Files.readString(home.resolve(".aclas-standin/plu.txt")));
            assertEquals(plu, Files.readString(home.resolve("plu-download.txt")));
            // hot keys: the listed product on key 1, the other 223 keys empty
            List<String> hot = Files.readAllLines(home.resolve(".aclas-standin/hot.txt"));
            // The header comes first, then key 1 holding the product and key 2 holding 0.
            assertEquals(List.of("ButtonIndex\tButtonValue", "1\t00123", "2\t0"), hot.subList(0, 3));
            // Index 224 is key 224 because the header takes index 0.
            assertEquals("224\t0", hot.get(224));
            // keys typed as 5 to 7: every key 1 to 224 is sent once, the typed ones with their product
            SwingUtilities.invokeAndWait(() -> {
                get(d, "jTextArea1", JTextArea.class).setText("5\t00123\n6\t00123\n7\t00123\n");
                get(d, "jBtnUploadHot", AbstractButton.class).doClick();
            });
            hot = Files.readAllLines(home.resolve(".aclas-standin/hot.txt"));
            // 225 lines are the header plus 224 keys.
            assertEquals(225, hot.size());
            // 224 distinct key numbers mean that no key was sent twice.
            assertEquals(224, hot.stream().skip(1).map(l -> l.split("\t")[0]).distinct().count());
            // The typed list replaces the first one: key 1 is now empty and key 5 holds the
            // product.
            assertTrue(hot.contains("5\t00123") && hot.contains("1\t0") && !hot.contains("5\t0"));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void listsAProductWhereTheDecimalSeparatorIsAComma() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ScaleProductInfo p = new ScaleProductInfo();
            p.setCode("2000123");
            p.setName("Cheese");
            p.setPriceSell(10.0);
            p.setTax(new TaxInfo("t21", "T21", "c21", null, null, 0.21, false, 0));
            // 10.0 with the 0.21 rate gives 12.10, written with a comma under the German locale.
            assertEquals("2000123 - Cheese (12,10)", p.toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Reads a private field of the dialog by name; a missing field fails the test.
     */
    private static <T> T get(Object o, String name, Class<T> type) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(o));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
