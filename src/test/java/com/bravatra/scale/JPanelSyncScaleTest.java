package com.bravatra.scale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.data.loader.BatchSentenceResource;
import com.peltalia.data.loader.Session;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.AppViewConnection;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.testsupport.TestDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The label-scale sync dialog against the Aclas SDK stand-in (stubs/aclas, built here with gcc).
 */
class JPanelSyncScaleTest {

    @TempDir
    Path home;

    @Test
    void uploadsThePluTableWithTaxInclusivePrices() throws Exception {
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", home.resolve("libaclassdk.so").toString(),
                "stubs/aclas/aclassdk.c").inheritIO().start();
        assertEquals(0, gcc.waitFor());
        String userHome = System.getProperty("user.home");
        System.setProperty("jna.library.path", home.toString());
        System.setProperty("user.home", home.toString());
        try {
            AppConfig config = TestDatabase.createConfig();
            config.setProperty("Scale.Sync.IP", "127.0.0.1");
            Session s = AppViewConnection.createSession(config);
            new BatchSentenceResource(s, "/com/peltalia/pos/scripts/MySQL-create.sql").exec();
            try (Connection c = DriverManager.getConnection(config.getProperty("db.URL"), "root", "");
                 Statement st = c.createStatement()) {
                st.execute("INSERT INTO TAXCATEGORIES (ID, NAME) VALUES ('c21', 'Standard')");
                st.execute("INSERT INTO TAXES (ID, NAME, CATEGORY, RATE, RATECASCADE, RATEORDER) VALUES ('t21', 'T21', 'c21', 0.21, 0, 0)");
                st.execute("INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT, ISSCALE) VALUES "
                        + "('p1', '2000123', 'Cheese', 10.0, '000', 'c21', 1), ('p2', '1111', 'Bread', 2.0, '000', 'c21', 0)");
            }
            DataLogicScale dlScale = new DataLogicScale();
            dlScale.init(s);
            DataLogicSales dlSales = new DataLogicSales();
            dlSales.init(s);
            AppView app = (AppView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppView.class},
                    (p, m, a) -> m.getName().equals("getProperties") ? config
                    : m.getName().equals("getBean") ? (a[0].equals(DataLogicScale.class.getName()) ? dlScale : dlSales) : null);
            JPanelSyncScale[] dialog = new JPanelSyncScale[1];
            SwingUtilities.invokeAndWait(() -> dialog[0] = new JPanelSyncScale(app));
            JPanelSyncScale d = dialog[0];
            SwingUtilities.invokeAndWait(() -> {
                get(d, "jBtnUploadPLU", AbstractButton.class).doClick();
                assertTrue(get(d, "lblStatus", JLabel.class).getText().endsWith("Please connect to the scale first."));
                get(d, "jBtnConnect", AbstractButton.class).doClick();
                assertTrue(get(d, "lblStatus", JLabel.class).getText().endsWith("Connected."));
                get(d, "chkScalable", AbstractButton.class).setSelected(false); // all products
                get(d, "chkScalable", AbstractButton.class).setSelected(true); // sold by weight
                get(d, "jBtnUploadPLU", AbstractButton.class).doClick();
            });
            String plu = Files.readString(home.resolve("plu-upload.txt"));
            assertEquals("ID\tItemCode\tDepartmentID\tName1\tBarcodeType1\tLabel1ID\tPrice\tUnitID\r\n"
                    + "00123\t00123\t25\tCheese\t7\t1\t12.10\t4\r\n", plu);
            assertEquals(plu, Files.readString(home.resolve(".aclas-standin/plu.txt")));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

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
