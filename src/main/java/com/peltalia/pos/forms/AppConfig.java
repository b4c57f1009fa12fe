/*
 * Holds the point-of-sale settings in a Properties map bound to one file: the file passed in, the
 * first command-line argument, or Bravatra.properties in the user's home directory. Construction
 * only records the file and starts an empty map. load() fills the map with built-in defaults and
 * then overlays whatever the file contains, and save() writes the whole map back. Getters read
 * from the map and return null for keys that were never set. Because setDefaults replaces the map
 * each time it runs, load() and delete() both discard values set earlier through setProperty.
 */
package com.peltalia.pos.forms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public class AppConfig implements AppProperties {

    /**
     * Shared by all instances; here it only logs which file path was chosen.
     */
    private static Logger logger = Logger.getLogger("com.peltalia.pos.forms.AppConfig");

    /**
     * Reassigned rather than cleared by openConfigFile and by each setDefaults run, so values put
     * in before load() or delete() are lost.
     */
    private Properties properties;
    /**
     * Target of load, save and delete; set only through openConfigFile, which only the
     * constructors call.
     */
    private File configPropertiesFile;

    /**
     * Arguments after the first are ignored, and a null array throws on args.length. Neither
     * constructor reads the file, so load() must run before stored or default settings are
     * available.
     */
    public AppConfig(String[] args) {

        if (args.length == 0) {
            // Configuration file is defined by default in the user's home directory
            openConfigFile(defaultConfigFile());
        } else {
            // first argument is the properties file
            openConfigFile(new File(args[0]));
        }
    }

    public AppConfig(File propsfile) {
        // Configuration file is defined by a parameter
        openConfigFile(propsfile);
    }

    /**
     * Despite the log wording, nothing is read here; the map stays empty and getProperty returns
     * null for every key until load() runs.
     */
    private void openConfigFile(File propsfile) {
        configPropertiesFile = propsfile;
        properties = new Properties();
        logger.info("Reading configuration file: " + propsfile.getAbsolutePath());
    }

    /**
     * Example: with user.home set to /home/pos the result is /home/pos/Bravatra.properties.
     */
    private File defaultConfigFile() {
        // Propiedades de sistema
        return new File(new File(System.getProperty("user.home")), "Bravatra.properties");
    }

    @Override
    public String getProperty(String sKey) {
        // Returns null for a key found neither in the file nor in the defaults, which means every
        // key before load().
        return properties.getProperty(sKey);
    }

    @Override
    public String getHost() {
        return getProperty("machine.hostname");
    }

    @Override
    public String getReceiptHost() {
        return getProperty("machine.receipthost");
    }

    @Override
    public String getMachineName() {
        return getProperty("machine.name");
    }

    @Override
    public File getConfigFile() {
        return configPropertiesFile;
    }

    /**
     * Sets a property; a <code>null</code> value removes it.
     *
     * @param sKey
     * @param sValue
     */
    @Override
    public void setProperty(String sKey, String sValue) {
        // Properties inherits Hashtable's rule that values cannot be null, so a null value is
        // routed to remove instead of setProperty.
        if (sValue == null) {
            properties.remove(sKey);
        } else {
            properties.setProperty(sKey, sValue);
        }
    }

    /**
     * Fallback written by setDefaults; load() replaces it when the file holds machine.name.
     */
    private String defaultMachineName() {
        return "COUNTER01";
    }

    private String defaultHostname() {
        return "BRAVATRA";
    }

    /**
     * Delete file configuration.
     *
     * @return <code>true</code> if and only if the file is successfully deleted;
     * <code>false</code> otherwise
     */
    public boolean delete() {
        // Defaults are applied before the delete, so the in-memory settings are reset even when
        // delete() returns false, for example because the file does not exist.
        setDefaults();
        return configPropertiesFile.delete();
    }

    /**
     * Load configuration file.
     */
    public void load() {

        // Defaults go in first so that each key present in the file overwrites its default and
        // each key missing from it keeps one; a file holding only db.user=admin yields that user
        // plus every other default.
        setDefaults();

        // A missing file raises FileNotFoundException, which is an IOException and lands in the
        // catch below.
        try (InputStream in = new FileInputStream(configPropertiesFile)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // File not readable, fall back to the defaults
            setDefaults();
        }
    }

    /**
     * Save configuration file.
     *
     * @throws IOException
     */
    public void save() throws IOException {
        // FileOutputStream truncates the existing file; any IOException, including one from store,
        // reaches the caller, and try-with-resources closes the stream either way.
        try (OutputStream out = new FileOutputStream(configPropertiesFile)) {

            if (out != null) {
                // store writes this header comment and a timestamp line, then every key in the
                // map, escaped as the properties format requires.
                properties.store(out, AppLocal.APP_NAME + ". Configuration file.");
            }
        }
    }

    /**
     * Load a list of default settings.
     *
     */
    private void setDefaults() {
        // A fresh map rather than a clear, so the previous object and everything set through
        // setProperty are dropped.
        properties = new Properties();

        // POS Database properties
        String dirname = System.getProperty("dirname.path");
        // Without the dirname.path system property, the driver jar is resolved against the working
        // directory; getAbsolutePath fixes that path at the moment defaults are applied.
        dirname = dirname == null ? "./" : dirname;
        properties.setProperty("db.driverlib", new File(new File(dirname), "lib/mysql-connector-java-5.1.7-bin.jar").getAbsolutePath());
        properties.setProperty("db.driver", "com.mysql.jdbc.Driver");
        properties.setProperty("db.URL", "jdbc:mysql://localhost:3306/BRAVATRA?characterEncoding=utf8");
        properties.setProperty("db.user", "root");
        properties.setProperty("db.password", "password");
        properties.setProperty("db.URL2", "");
        properties.setProperty("db.user2", "root");
        properties.setProperty("db.password2", "password");
        properties.setProperty("db.URL3", "");
        properties.setProperty("db.user3", "root");
        properties.setProperty("db.password3", "password");

        // Local machine properties
        properties.setProperty("machine.hostname", defaultHostname());
        properties.setProperty("machine.name", defaultMachineName());
        properties.setProperty("machine.receipthost", "");
        properties.setProperty("machine.keepalive", "false");

        // Default values
        Locale loc = Locale.getDefault();
       // Language and country are fixed, while the variant below comes from the JVM's default
       // locale, so the three values can come from different sources.
       properties.setProperty("user.language", "en");
       properties.setProperty("user.country", "IN");
        properties.setProperty("user.variant", loc.getVariant());
        properties.setProperty("format.currency", "#0.00");

        // A swing.defaultlaf or swing.plaingraphics system property given to the JVM overrides
        // these defaults; otherwise the literal fallbacks are stored.
        properties.setProperty("swing.defaultlaf", System.getProperty("swing.defaultlaf", "Light Gray"));
        properties.setProperty("swing.plaingraphics", System.getProperty("swing.plaingraphics", "false"));

        // default font
        properties.setProperty("font.name", "Default");
        properties.setProperty("font.style", "Bold");
        properties.setProperty("font.size", "12");

        // Default printer
        properties.setProperty("machine.printer", "epson:file,/dev/usb/lp0");
        properties.setProperty("machine.printer.2", "epson:file,/dev/usb/lp0");
        properties.setProperty("machine.printer.3", "screen");
        properties.setProperty("machine.printer.4", "screen");
        properties.setProperty("machine.printer.5", "screen");
        properties.setProperty("machine.printer.6", "screen");
        properties.setProperty("label.printer", "screen");
        properties.setProperty("machine.display", "screen");
        properties.setProperty("machine.seconddisplay", "Off");
        properties.setProperty("machine.primarydisplay", "Off");
        properties.setProperty("machine.scale", "Not defined");
        properties.setProperty("machine.screenmode", "Fullscreen");
        properties.setProperty("machine.ticketsbag", "Standard");
        properties.setProperty("machine.cloud_mode", "Disabled");
        properties.setProperty("machine.scanner", "Not defined");
        properties.setProperty("telephone.vendor", "");
        properties.setProperty("telephone.product", "");
        properties.setProperty("telephone.device", "1");
        properties.setProperty("telephone.version", "2");

        properties.setProperty("payment.gateway", "external");
        properties.setProperty("payment.magcardreader", "Not defined");
        properties.setProperty("payment.testmode", "false");
        properties.setProperty("payment.commerceid", "");
        properties.setProperty("payment.commercepassword", "password");
        properties.setProperty("machine.printername", "(Default)");

        // paper sizes
        properties.setProperty("paper.receipt.x", "12");
        properties.setProperty("paper.receipt.y", "12");
        properties.setProperty("paper.receipt.width", "206");
        properties.setProperty("paper.receipt.height", "546");
        properties.setProperty("paper.receipt.mediasizename", "A4");

         properties.setProperty("paper.standard.x", "12");
        properties.setProperty("paper.standard.y", "12");
        properties.setProperty("paper.standard.width", "575");
        properties.setProperty("paper.standard.height", "698");
       properties.setProperty("paper.standard.mediasizename", "A4");

        // screen tickets properties
        properties.setProperty("screen.receipt.width", "48");

        // singleinstance
        properties.setProperty("machine.uniqueinstance", "false");

        // DateFormats
        properties.setProperty("format.datetime", "dd-MM-yyyy h:mm a");
        properties.setProperty("format.date", "dd-MM-yyyy");
        properties.setProperty("format.time", "h:mm a");

        // Tablet commands for PDA and Reboot/Shutdown/RemoteAccess
        properties.setProperty("Usb.Location", "/flash/");
        properties.setProperty("Network.Manager", "wicd-client");
        properties.setProperty("Bluetooth.Manager", "");
        properties.setProperty("Script.Restart", "shutdown -r now");
        properties.setProperty("Script.TurnOff", "shutdown -h now");
        properties.setProperty("Command.MountFlash", "mount -t auto");
        properties.setProperty("Script.UpdateSoftware", "");

        properties.setProperty("PDA.Interval", "0");
        properties.setProperty("Script.Calculator", "galculator");
        properties.setProperty("Script.KB", "");
        properties.setProperty("Script.Browser", "");
        properties.setProperty("Script.Remote", "");
        properties.setProperty("Script.CMD1", "");
        properties.setProperty("Script.CMD2", "");
        properties.setProperty("Script.CMD3", "");

        // POS mail notification properties
        properties.setProperty("notification.mail", "disabled");
        properties.setProperty("mail.host", "smtp.gmail.com");
        properties.setProperty("mail.tls", "true");
        properties.setProperty("mail.port", "587");
        properties.setProperty("mail.auth", "true");
        properties.setProperty("mail.emailaddress", "closecash@vendor.example");
        properties.setProperty("mail.password", "");
        properties.setProperty("mail.sendto", "");
        properties.setProperty("www.address", "www.vendor.example");
        properties.setProperty("TicketProperties", "false");

        // Table Properties
        properties.setProperty("Table.Timer", "false");
        properties.setProperty("Table.AlertAfter", "20");
        properties.setProperty("Table.Width", "0");
        properties.setProperty("Table.Height", "0");

        // SMS Properties
        properties.setProperty("SMS.URL", "https://api.vendor.example/sendsms");
        properties.setProperty("Whatsapp.URL", "https://api.vendor.example/sendwhatsapp");

        // Direct Whatsapp integration credentials
        properties.setProperty("WHATSAPP_ENDPOINT", "https://api.chazt.com/chat/v2/whatsapp/send/template");
        properties.setProperty("WHATSAPP_API_TOKEN", "");

        // WhatsApp cloud API credentials
        properties.setProperty("whatsapp.api_url", "");
        properties.setProperty("whatsapp.auth_token", "");
        properties.setProperty("whatsapp.receipt_template", "sales_receipt");
        properties.setProperty("whatsapp.receipt_language", "en");

        // Scale Reading Values
        properties.setProperty("Scale.emptyValue", "0");
        properties.setProperty("Scale.emptyWeight", "0.0");
        properties.setProperty("Scale.calibrationValue", "0");
        properties.setProperty("Scale.calibrationWeight", "0.0");

        // Scale cup values
        properties.setProperty("Scale.fullCupWeight", "0.0");
		properties.setProperty("Scale.Sync.IP", "");

        // Order Key Board Properties
        properties.setProperty("OKB.FontName", "Default");
        properties.setProperty("OKB.FontStyle", "Bold");
        properties.setProperty("OKB.FontSize", "14");

        // Windows Mysql Database location path
        properties.setProperty("Script.MysqlPath", "C:\\\"Program Files\"\\MySQL\\\"MySQL Server 5.7\"\\bin\\");

        // Online Delivery Integration properties (inactive by default)
        properties.setProperty("onlinestore.portal", "");
        properties.setProperty("onlinestore.key", "");
        properties.setProperty("onlinestore.url", "");
        properties.setProperty("onlinestore.secret", "");
        properties.setProperty("yaadro.platform", "Yaadro");
        properties.setProperty("yaadro.api.url", "https://menu.yaadro.ae/api/v1");

        // Delivery Partner Integration properties (inactive by default)
        properties.setProperty("deliverypartner.portal", "");
        properties.setProperty("deliverypartner.key", "");
        properties.setProperty("deliverypartner.url", "");

        // Remote Access (disabled by default)
        properties.setProperty("remoteaccess.webin.enabled", "false");
        properties.setProperty("remoteaccess.webin.localport", "80");
        properties.setProperty("remoteaccess.webin.key1", "");
        properties.setProperty("remoteaccess.webin.key2", "");
        properties.setProperty("remoteaccess.webin.remoteport", "");
        properties.setProperty("remoteaccess.webin.remotehost", "");
    }
}
