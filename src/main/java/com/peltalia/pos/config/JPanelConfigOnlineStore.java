/*
 * Edits the online-order settings: one combo picks the store portal and shows that portal's field
 * panel, and a second block picks a delivery partner and its link key. loadProperties copies
 * AppConfig properties into the widgets and clears the shared DirtyManager; listeners set it again
 * on user edits so hasChanged reports them, and saveProperties writes the widgets back under the
 * onlinestore.* and deliverypartner.* keys. For YAADRO_LABEL the setup button posts the link key
 * with the device serial and id as JSON, then fetches the store with the returned bearer token.
 * For WooCommerce it asks the server named by the page at STORE_URL for an API URL, calls that,
 * and then reads the store's currency through the WooCommerce client. The Yaadro API URL comes
 * from YaadroPlatformConfig.resolve: for display it uses the config kept by loadProperties, and
 * when saving it uses the config being saved.
 */
package com.peltalia.pos.config;

import com.peltalia.data.user.DirtyManager;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.sales.online.YaadroPlatformConfig;
import com.peltalia.pos.util.AltEncrypter;
import com.peltalia.pos.util.RenderCheck;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.pos.util.WaitDialog;
import com.bravatra.wc.ApiVersionType;
import com.bravatra.wc.EndpointBaseType;
import com.bravatra.wc.WooCommerceAPI;
import com.bravatra.wc.oauth.OAuthConfig;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PanelConfig: loadProperties fills the widgets, hasChanged reports edits made since
 * then, saveProperties writes them back, and the component handed to the host is the panel itself.
 */
public class JPanelConfigOnlineStore extends javax.swing.JPanel implements PanelConfig {
    
    /**
     * One DirtyManager serves as ActionListener for both combos and as DocumentListener for the
     * watched text fields, so any selection or keystroke flips the single flag that hasChanged
     * reports. loadProperties and saveProperties clear it at their end, and the setup actions set
     * it after a link attempt gets through.
     */
    private DirtyManager dirty = new DirtyManager();
    
    /**
     * The body of this page wraps a base address between [url] and [/url] markers. getstorelink
     * extracts it, and the portal-list and WooCommerce lookup requests are built on top of that
     * address.
     */
    private static final String STORE_URL = "https://www.pos-updates.example/update/onlinestoreurl.html";
    /**
     * NONE_LABEL is the display entry for "nothing selected" in both combos. The config stores a
     * blank value instead, and displayPortal and configPortal convert between the two forms.
     */
    private static final String NONE_LABEL = "None";
    /**
     * Compared against the selections of both combos; testYaadroConnection also uses it as the
     * fallback store name.
     */
    private static final String YAADRO_LABEL = "Yaadro";
    /**
     * Sent as the User-Agent header on each request that goes through setYaadroHeaders.
     */
    private static final String YAADRO_USER_AGENT = "RetailPOS/4.4";
    /**
     * worker and isLoading belong to fetchPortals. The flag is set inside the worker thread and
     * checked before start, so a call made while it is true builds a thread but never starts it.
     */
    private Thread worker;
    private boolean isLoading = false;
    private String apitoken = "";
    /**
     * Holds the config from the last loadProperties call and is null before that.
     * resolveYaadroApiUrl passes it to YaadroPlatformConfig.resolve as it is.
     */
    private AppConfig currentConfig;

    /**
     * The delivery-partner widgets are built in code by addDeliveryPartnerPanel, not in
     * initComponents. They stay null until the constructor reaches that call, so no listener that
     * reads them may fire earlier.
     */
    private javax.swing.JComboBox cmbDeliveryPartner;
    private javax.swing.JTextField jtxtDeliveryPartnerKey;
    /**
     * This field is never placed in a layout. It only holds the resolved URL text that
     * loadProperties and syncDeliveryYaadroSettings put into it.
     */
    private javax.swing.JTextField jtxtDeliveryPartnerURL;

    /** Creates new form JPanelConfigOnlineStore */
    public JPanelConfigOnlineStore() {
        
        // Must run first. It creates cmbPortals and every field that the following lines attach
        // listeners to, and it registers the listener that shows the matching portal panel.
        initComponents();

        // Adding the first item to the empty model selects it and fires an action event. At that
        // point only the panel-switching listener from initComponents is attached, so the form
        // starts on None with every portal panel hidden and the flag still clean.
        cmbPortals.addItem(NONE_LABEL);
        cmbPortals.addItem("WaiterApp");
        cmbPortals.addItem("WhatsApp");
        cmbPortals.addItem("Deliverect");
        cmbPortals.addItem(YAADRO_LABEL);
        cmbPortals.addItem("WooCommerce");

        // Registered after the items, so filling the list is not counted as an edit. From here on
        // each selection change sets the dirty flag.
        cmbPortals.addActionListener(dirty);
        // This listener reads cmbDeliveryPartner, which exists only after addDeliveryPartnerPanel
        // at the end of the constructor. No portal is selected in between, so it never runs
        // against a null combo.
        cmbPortals.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                syncDeliveryYaadroSettings();
            }
        });

        // Typing in the Yaadro link key marks the panel dirty.
        jtxtYaadroKey.getDocument().addDocumentListener(dirty);

        // The URL, consumer-key and secret fields of jPanelWoo report their edits to the same
        // flag.
        jtxtURL.getDocument().addDocumentListener(dirty);
        jtxtWooKey.getDocument().addDocumentListener(dirty);
        jtxtSecret.getDocument().addDocumentListener(dirty);
        // Appended last, so its combo exists before any user action can reach the portal sync
        // listener.
        addDeliveryPartnerPanel();
    }

    @Override
    public boolean hasChanged() {
        // True after any watched selection or keystroke since the last loadProperties or
        // saveProperties. It is also true after a setup action that set the flag.
        return dirty.isDirty();
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        // A fixed string, unlike the field labels, which come from AppLocal.
        return "OnlineStore";
    }

    @Override
    public void loadProperties(AppConfig config) {
        // Stored before any branch runs, because the Yaadro branch and the delivery-partner
        // section below both call resolveYaadroApiUrl, which reads this field.
        currentConfig = config;
        // The branches are tried in order and the first match wins. A missing or unknown portal
        // fails every label test and lands in the None branch. So does a WooCommerce setting with
        // a blank url, key or secret; for example, an empty onlinestore.secret skips the
        // WooCommerce branch, fails the next label test and shows None. The key-less entry in this
        // branch only restores the selection.
        if (!"".equals(config.getProperty("onlinestore.portal")) && ("WaiterApp").equals(config.getProperty("onlinestore.portal"))) {

            cmbPortals.setSelectedItem(config.getProperty("onlinestore.portal"));

        } else if (!"".equals(config.getProperty("onlinestore.portal")) && (YAADRO_LABEL).equals(config.getProperty("onlinestore.portal"))) {

            // Selecting the entry fires the combo listeners. They switch the visible panel and run
            // the delivery sync, and the dirty flag they set is cleared at the end of this method.
            cmbPortals.setSelectedItem(YAADRO_LABEL);
            // The link token is stored under onlinestore.key, the same property that holds the
            // WooCommerce consumer key; the portal property decides which meaning applies.
            jtxtYaadroKey.setText(config.getProperty("onlinestore.key"));
            // jtxtURL is the URL field on jPanelWoo. It gets the resolved API URL here but stays
            // hidden while Yaadro is selected.
            jtxtURL.setText(resolveYaadroApiUrl());

        } else
        if (!"".equals(config.getProperty("onlinestore.portal")) && ("WooCommerce").equals(config.getProperty("onlinestore.portal")) && !"".equals(config.getProperty("onlinestore.url")) && !"".equals(config.getProperty("onlinestore.secret")) && !"".equals(config.getProperty("onlinestore.key"))) {
            
            cmbPortals.setSelectedItem(config.getProperty("onlinestore.portal"));
            
            // This branch runs only when the url, key and secret properties all pass the blank
            // tests above.
            jtxtURL.setText(config.getProperty("onlinestore.url"));
            String key = config.getProperty("onlinestore.key");
            String secret = config.getProperty("onlinestore.secret");
            // A null property passes those blank tests. This guard therefore skips decryption when
            // either value is missing, and the fields are then set from whatever was read.
            if (key != null && secret != null) {
                // Secrets written by saveProperties carry the "crypt:" prefix and are decrypted
                // with a key made of "cypherkey" plus the consumer key, so a secret reads back
                // only under the same key it was saved with. substring(6) drops exactly the six
                // prefix characters; a value without the prefix is shown as stored.
                if (secret.startsWith("crypt:")) {
                    secret = new AltEncrypter("cypherkey" + key).decrypt(secret.substring(6));
                }
            }
            
            jtxtWooKey.setText(key);
            jtxtSecret.setText(secret);
            
        } else if (!"".equals(config.getProperty("onlinestore.portal")) && ("Deliverect").equals(config.getProperty("onlinestore.portal")) && !"".equals(config.getProperty("onlinestore.deliverectaccountid")) && !"".equals(config.getProperty("onlinestore.deliverectlocationid"))) {
            
            // Only the account and location IDs are restored, and this branch requires both
            // properties to be non-blank.
            cmbPortals.setSelectedItem(config.getProperty("onlinestore.portal"));
        
            jtxtAccountID.setText(config.getProperty("onlinestore.deliverectaccountid"));
            jtxtLocationID.setText(config.getProperty("onlinestore.deliverectlocationid"));
            
        } 
        
        else {
            // Used for a blank or unknown portal and for a known portal whose required values are
            // missing. The portal fields keep whatever text they already had.
            cmbPortals.setSelectedItem(NONE_LABEL);
        }

        // The delivery partner is loaded after the portal. The sync listener on cmbPortals does
        // nothing until cmbDeliveryPartner holds Yaadro, so loading it here cannot be
        // overwritten by the portal selection above.
        String deliveryPortal = displayPortal(config.getProperty("deliverypartner.portal"));
        // displayPortal turns a null or empty stored value into NONE_LABEL, so a config saved with
        // None selected loads back as None. A value that matches no item leaves the non-editable
        // combo's selection as it was. Selecting fires the delivery combo's listeners, including
        // the sync.
        cmbDeliveryPartner.setSelectedItem(deliveryPortal);
        // Set after the selection, so the stored key replaces anything the sync listener may have
        // copied from the Yaadro link key.
        jtxtDeliveryPartnerKey.setText(config.getProperty("deliverypartner.key"));
        // The URL field holds text only for a Yaadro partner; for any other partner it is cleared.
        jtxtDeliveryPartnerURL.setText(YAADRO_LABEL.equals(deliveryPortal) ? resolveYaadroApiUrl() : "");
        // Refreshes panel visibility and the key field's enabled state from the selections just
        // made.
        showSelectedPortalPanel();
        updateDeliveryPartnerFields();

        // Clears the flag raised by the setSelectedItem and setText calls above, so a freshly
        // loaded panel reports no changes.
        dirty.setDirty(false);
        
    }

    @Override
    public void saveProperties(AppConfig config) {

        // Nothing in the onlinestore.* group is written when the combo is disabled or has no
        // selection. The delivery-partner properties below are still saved in that case.
        if (cmbPortals.isEnabled() && cmbPortals.getSelectedItem() != null) {

            // None blanks the four shared properties but leaves the two ID properties written by
            // the jPanelDeliverect branch untouched.
            if (cmbPortals.getSelectedItem().toString().equals(NONE_LABEL)) {
                config.setProperty("onlinestore.portal", "");
                config.setProperty("onlinestore.key", "");
                config.setProperty("onlinestore.url", "");
                config.setProperty("onlinestore.secret", "");
            } 
            
            else if (cmbPortals.getSelectedItem().toString().equals("WaiterApp")) {
                // The key-less entry stores only its name and blanks the key; url and secret keep
                // their previous values.
                config.setProperty("onlinestore.portal", cmbPortals.getSelectedItem().toString());
                config.setProperty("onlinestore.key", "");

            } else if (cmbPortals.getSelectedItem().toString().equals(YAADRO_LABEL)) {
                // The URL is resolved from the config being saved, not from currentConfig, so the
                // stored URL is whatever that config yields at save time. The secret is blanked
                // because no Yaadro path in this panel reads one.
                YaadroPlatformConfig yaadroConfig = YaadroPlatformConfig.resolve(config);
                
                config.setProperty("onlinestore.portal", YAADRO_LABEL);
                config.setProperty("onlinestore.key", jtxtYaadroKey.getText());
                config.setProperty("onlinestore.url", yaadroConfig.getApiUrl());
                config.setProperty("onlinestore.secret", "");

            } else if (cmbPortals.getSelectedItem().toString().equals("Deliverect")) {
                // This branch writes only the portal name and the two IDs; key, url and secret
                // keep what they held.
                config.setProperty("onlinestore.portal", cmbPortals.getSelectedItem().toString());
                config.setProperty("onlinestore.deliverectaccountid", jtxtAccountID.getText());
                config.setProperty("onlinestore.deliverectlocationid", jtxtLocationID.getText());


            } else {
                // WooCommerce and any other remaining label save the URL, consumer key and secret
                // fields. The secret is encrypted with a key built from the current consumer-key
                // text and stored with the "crypt:" prefix that loadProperties looks for; a
                // consumer key K gives the cipher key "cypherkey" + K.
                config.setProperty("onlinestore.portal", cmbPortals.getSelectedItem().toString());
                config.setProperty("onlinestore.url", jtxtURL.getText());
                config.setProperty("onlinestore.key", jtxtWooKey.getText());
                AltEncrypter cypher = new AltEncrypter("cypherkey" + jtxtWooKey.getText());
                config.setProperty("onlinestore.secret", "crypt:" + cypher.encrypt(new String(jtxtSecret.getPassword())));

            }
            
        }

        // This runs before the delivery-partner properties are written. A blank delivery key then
        // takes over the online-store Yaadro key instead of being saved empty.
        syncDeliveryYaadroSettings();
        // configPortal turns NONE_LABEL or null into a blank property, the inverse of
        // displayPortal in loadProperties.
        config.setProperty("deliverypartner.portal", configPortal(cmbDeliveryPartner.getSelectedItem()));
        config.setProperty("deliverypartner.key", jtxtDeliveryPartnerKey.getText());
        // The combo holds the same String constant, so equals matches the selected Object
        // directly. For None the url is blanked, but the key text is still saved.
        if (YAADRO_LABEL.equals(cmbDeliveryPartner.getSelectedItem())) {
            config.setProperty("deliverypartner.url", YaadroPlatformConfig.resolve(config).getApiUrl());
        } else {
            config.setProperty("deliverypartner.url", "");
        }

        // Marks the widgets as matching what was just written.
        dirty.setDirty(false);
    }

    /**
     * Builds the delivery-partner block, wires its combo to the dirty flag and to the key-field
     * and sync logic, and appends it to jPanelTop after the panels from initComponents, so it
     * follows the setup-button row.
     */
    private void addDeliveryPartnerPanel() {
        cmbDeliveryPartner = new javax.swing.JComboBox();
        // The items are added before any listener, so the automatic selection of NONE_LABEL
        // triggers nothing.
        cmbDeliveryPartner.addItem(NONE_LABEL);
        cmbDeliveryPartner.addItem(YAADRO_LABEL);
        cmbDeliveryPartner.addActionListener(dirty);
        // Order matters here: the key field is enabled or disabled first, then the sync may fill a
        // blank key from the Yaadro link key when both combos show Yaadro.
        cmbDeliveryPartner.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateDeliveryPartnerFields();
                syncDeliveryYaadroSettings();
            }
        });

        jtxtDeliveryPartnerKey = new javax.swing.JTextField();
        jtxtDeliveryPartnerURL = new javax.swing.JTextField();
        // Hidden and never added to the layout below; it only carries the resolved URL text.
        jtxtDeliveryPartnerURL.setVisible(false);
        jtxtDeliveryPartnerKey.getDocument().addDocumentListener(dirty);

        JPanel panel = new JPanel();
        panel.setBackground(LAFColors.COLOR_PANEL);
        // The 600-pixel width matches the other portal panels, so jPanelTop's flow layout gives
        // each one its own row.
        panel.setMinimumSize(new Dimension(600, 92));
        panel.setPreferredSize(new Dimension(600, 92));

        JLabel title = new JLabel("Delivery partner");
        title.setForeground(LAFColors.COLOR_LABEL);
        title.setFont(new Font("Tahoma", 1, 11));

        JLabel providerLabel = new JLabel("Provider");
        providerLabel.setForeground(LAFColors.COLOR_LABEL);

        JLabel linkKeyLabel = new JLabel(AppLocal.getIntString("Label.LinkKey"));
        linkKeyLabel.setForeground(LAFColors.COLOR_LABEL);

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        // In these GroupLayout calls, -2, -1 and 32767 are GroupLayout.PREFERRED_SIZE,
        // GroupLayout.DEFAULT_SIZE and Short.MAX_VALUE. This mirrors the generated layouts, with a
        // 129-pixel label column and a 400-pixel input column.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(title, -2, 129, -2)
                    .addContainerGap(461, 32767))
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(providerLabel, -1, 129, 32767)
                        .addComponent(linkKeyLabel, -1, -1, 32767))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(cmbDeliveryPartner, 0, 400, 32767)
                        .addComponent(jtxtDeliveryPartnerKey))
                    .addContainerGap(57, 32767))
        );
        // Two baseline-aligned rows sit under the title, and each input is held at a fixed height
        // of 25 pixels.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(8, 8, 8)
                    .addComponent(title)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(providerLabel)
                        .addComponent(cmbDeliveryPartner, -2, 25, -2))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(linkKeyLabel)
                        .addComponent(jtxtDeliveryPartnerKey, -2, 25, -2))
                    .addContainerGap(-1, 32767))
        );

        jPanelTop.add(panel);
    }

    /**
     * Maps a stored portal to its combo entry: null or "" becomes NONE_LABEL, and any other value
     * is returned unchanged, so "Yaadro" stays "Yaadro".
     */
    private String displayPortal(String portal) {
        return portal == null || portal.length() == 0 ? NONE_LABEL : portal;
    }

    /**
     * The inverse, used when saving: null or the NONE_LABEL entry becomes "", and anything else
     * becomes the item's toString().
     */
    private String configPortal(Object portal) {
        return portal == null || NONE_LABEL.equals(portal.toString()) ? "" : portal.toString();
    }

    /**
     * The link key can only be edited when the partner is Yaadro. For None the field stays
     * disabled but keeps its text, and saveProperties still writes that text.
     */
    private void updateDeliveryPartnerFields() {
        boolean yaadro = YAADRO_LABEL.equals(cmbDeliveryPartner.getSelectedItem());
        jtxtDeliveryPartnerKey.setEnabled(yaadro);
    }

    /**
     * This does nothing unless the delivery partner is Yaadro. It runs from both combos and
     * from saveProperties.
     */
    private void syncDeliveryYaadroSettings() {
        if (!YAADRO_LABEL.equals(cmbDeliveryPartner.getSelectedItem())) {
            return;
        }
        // The URL is refreshed from currentConfig on every call.
        jtxtDeliveryPartnerURL.setText(resolveYaadroApiUrl());
        // The link key is copied only when the portal combo also shows Yaadro and the delivery key
        // is empty or whitespace, so a key the user typed is never overwritten. For example, with
        // portal Yaadro, link key ABC and delivery key "  ", the delivery key becomes ABC.
        if (YAADRO_LABEL.equals(cmbPortals.getSelectedItem())
                && jtxtDeliveryPartnerKey.getText().trim().length() == 0) {
            jtxtDeliveryPartnerKey.setText(jtxtYaadroKey.getText());
        }
    }

    /**
     * Fetches the portal list on a separate worker thread. On success it replaces every combo
     * entry with that list.
     */
    private void fetchPortals() {

        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                isLoading = true;
                try {
                    
                    WaitDialog.showDialog("Loading online store settings...");

                    // 1. Get latest portal link.
                    String apiurl = getstorelink() + "/getportals";
                    HttpURLConnection con = (HttpURLConnection) new URL(apiurl).openConnection();
                    con.setDoOutput(true);
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    StringBuilder sb = new StringBuilder("");
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    
                    // The body is scanned for markers, not parsed as JSON. The text between
                    // [STATUS] (8 characters) and [/STATUS] is the status, and the text between
                    // [MESSAGE] (9 characters) and [/MESSAGE] is split on ';'. For
                    // "[STATUS]1[/STATUS][MESSAGE]A;B[/MESSAGE]" the combo gets A and B. A missing
                    // end marker or a non-numeric status throws and ends in the generic dialog.
                    int status = Integer.parseInt(sb.substring(sb.indexOf("[STATUS]") + 8, sb.indexOf("[/STATUS]")));
                    
                    if (status == 1) {

                        String portals = sb.substring(sb.indexOf("[MESSAGE]") + 9, sb.indexOf("[/MESSAGE]"));

                        String[] arr = portals.split(";");

                        // The new model drops the hard-coded entries and selects its own first
                        // entry. Only status 1 installs it, but the setup button is enabled on
                        // either status.
                        cmbPortals.setModel(new javax.swing.DefaultComboBoxModel<String>(arr));
                        
                    }
                    
                    jbtnSetupStore.setEnabled(true);
                    
                    WaitDialog.hideDialog();
                    
                } catch (UnknownHostException ex) {
                    WaitDialog.hideDialog();
                    JOptionPane.showMessageDialog(null, "Internet error:" + ex.getMessage(), "Online Store", JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    WaitDialog.hideDialog();
                    JOptionPane.showMessageDialog(null, "Registration failed:" + ex.getMessage(), "Online Store", JOptionPane.ERROR_MESSAGE);

                }
            }
        });
        if (!isLoading) {
            worker.start();
        }
    }

    /**
     * Checks the link key in two calls to the Yaadro API. It posts the key with the device
     * identity to the links endpoint, then reads the store with the returned token. It runs on the
     * calling thread, and each request is bounded by 8-second connect and read timeouts.
     */
    private void testYaadroConnection() {
        // A blank or whitespace-only key stops here, before any wait dialog or request.
        if (jtxtYaadroKey.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Please fill in store details.", "Online Store",
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        try {
            WaitDialog.showDialog("Connecting to online store...");
            String apiUrl = resolveYaadroApiUrl();
            JSONObject linkData = new JSONObject();
            // Trimming and then removing spaces turns " ab cd " into "abcd"; tabs or other
            // whitespace inside the key are kept.
            linkData.put("link_token", jtxtYaadroKey.getText().trim().replace(" ", ""));
            linkData.put("device_serial", deviceSerial());
            linkData.put("device_id", deviceId());

            JSONObject linkResponse = postJson(apiUrl + "/pos/links", linkData, null);
            // optString yields "1" for both the string and the number 1, so either form passes.
            // Anything else, or a missing status, shows the server's message or "Unknown
            // response".
            if (!"1".equals(linkResponse.optString("status"))) {
                WaitDialog.hideDialog();
                JOptionPane.showMessageDialog(null,
                        "Linking failed: " + linkResponse.optString("message", "Unknown response"),
                        "Online Store", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // An empty token makes getJson send no Authorization header.
            String token = linkResponse.optString("token", "");
            JSONObject storeResponse = getJson(apiUrl + "/pos/store", token);
            JSONObject restaurant = storeResponse.optJSONObject("restaurant");
            // The store name falls back to Yaadro when the response has no "restaurant"
            // object or that object has no name.
            String storeName = restaurant == null ? YAADRO_LABEL : restaurant.optString("name", YAADRO_LABEL);

            WaitDialog.hideDialog();
            JOptionPane.showMessageDialog(null, "Device linked to " + storeName, "Online Store",
                    JOptionPane.INFORMATION_MESSAGE);
            // Only a completed link marks the panel dirty; failures leave the flag as it was.
            dirty.setDirty(true);
        } catch (Exception ex) {
            WaitDialog.hideDialog();
            JOptionPane.showMessageDialog(null, "Linking failed: " + ex.getMessage(), "Online Store",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Both the delivery-partner URL and the Yaadro URL shown in jtxtURL come from the config
     * handed to loadProperties, not from user input.
     */
    private String resolveYaadroApiUrl() {
        return YaadroPlatformConfig.resolve(currentConfig).getApiUrl();
    }

    /**
     * Prefers StringUtils.m_sSerial and falls back to RenderCheck.getSerialKey() when that is null
     * or blank. If both are, it returns "UNKNOWN-SERIAL", so the request never carries a null or
     * blank serial. The value it returns is trimmed.
     */
    private String deviceSerial() {
        String serial = StringUtils.m_sSerial;
        if (serial == null || serial.trim().length() == 0) {
            serial = RenderCheck.getSerialKey();
        }
        return serial == null || serial.trim().length() == 0 ? "UNKNOWN-SERIAL" : serial.trim();
    }

    /**
     * The same fallback chain for the device id, using the MAC address values and "UNKNOWN-DEVICE"
     * as the last resort.
     */
    private String deviceId() {
        String macAddress = StringUtils.m_sMac;
        if (macAddress == null || macAddress.trim().length() == 0) {
            macAddress = RenderCheck.getMacAddress();
        }
        return macAddress == null || macAddress.trim().length() == 0 ? "UNKNOWN-DEVICE" : macAddress.trim();
    }

    private JSONObject getJson(String apiUrl, String token) throws IOException {
        // GET is HttpURLConnection's default method, so only the timeouts and headers are set. The
        // two 8000 ms limits apply to connecting and reading separately.
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        setYaadroHeaders(connection);
        // Authorization is added only for a non-empty token.
        if (token != null && token.length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return new JSONObject(readResponse(connection));
    }

    /**
     * POSTs the JSON as UTF-8 and parses the reply. The body is written and closed before
     * readResponse, because a request body cannot be written once the response code has been asked
     * for.
     */
    private JSONObject postJson(String apiUrl, JSONObject data, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setDoOutput(true);
        setYaadroHeaders(connection);
        // The declared charset matches the UTF-8 bytes written below.
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (token != null && token.length() > 0) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }

        OutputStream os = connection.getOutputStream();
        os.write(data.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        return new JSONObject(readResponse(connection));
    }

    /**
     * Headers shared by getJson and postJson; the callers add Content-Type and Authorization
     * themselves.
     */
    private void setYaadroHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", YAADRO_USER_AGENT);
        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
    }

    /**
     * Reads the error stream for status 400 and above and the normal stream otherwise. A null
     * stream becomes an IOException naming the code. For an error, the body's "message" becomes
     * the exception text, or the raw body when it is not JSON: 404 with {"message":"no store"}
     * gives "no store", and 404 with "oops" gives "HTTP 404 from Yaadro: oops".
     */
    private String readResponse(HttpURLConnection connection) throws IOException {
        int statusCode = connection.getResponseCode();
        InputStream responseStream = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST
                ? connection.getErrorStream() : connection.getInputStream();
        if (responseStream == null) {
            throw new IOException("HTTP " + statusCode + " from Yaadro.");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
        String line;
        StringBuilder response = new StringBuilder("");
        // Lines are joined without separators, so line breaks in the body are lost.
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        String body = response.toString();
        if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            try {
                JSONObject error = new JSONObject(body);
                // This IOException is thrown inside the try but is not a JSONException, so it
                // passes the catch below unchanged.
                throw new IOException(error.optString("message", "HTTP " + statusCode + " from Yaadro."));
            } catch (JSONException ex) {
                throw new IOException("HTTP " + statusCode + " from Yaadro: " + body);
            }
        }
        return body;
    }

    /**
     * Public and static, so it needs no panel instance.
     */
    public static String getstorelink() throws IOException {

        URL url = new URL(STORE_URL);
        // Reads the page byte by byte, widening each byte to a char, and returns the text between
        // [url] (5 characters) and [/url]; "x[url]abc[/url]" gives "abc". If [/url] is missing,
        // substring throws StringIndexOutOfBoundsException. try-with-resources closes the stream
        // on every path.
        try (InputStream is = url.openStream()) {
            int ptr = 0;
            StringBuilder buffer = new StringBuilder("");
            while ((ptr = is.read()) != -1) {
                buffer.append((char) ptr);
            }

            return buffer.substring(buffer.indexOf("[url]") + 5, buffer.indexOf("[/url]"));
        }
    }

    /** Called from within the constructor to initialize the form. */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLblHost = new javax.swing.JLabel();
        cmbPortals = new javax.swing.JComboBox<>();
        jPanelTop = new javax.swing.JPanel();
        jPanelQayimat = new javax.swing.JPanel();
        jLblEmail3 = new javax.swing.JLabel();
        jtxtYaadroKey = new javax.swing.JTextField();
        jPanelWoo = new javax.swing.JPanel();
        jLblEmail4 = new javax.swing.JLabel();
        jtxtWooKey = new javax.swing.JTextField();
        jLblEmail5 = new javax.swing.JLabel();
        jLblEmail6 = new javax.swing.JLabel();
        jtxtURL = new javax.swing.JTextField();
        jtxtSecret = new javax.swing.JPasswordField();
        jPanelDeliverect = new javax.swing.JPanel();
        jLblEmail7 = new javax.swing.JLabel();
        jtxtLocationID = new javax.swing.JTextField();
        jLblEmail9 = new javax.swing.JLabel();
        jtxtAccountID = new javax.swing.JTextField();
        jPanelWhatsapp = new javax.swing.JPanel();
        jLblEmail8 = new javax.swing.JLabel();
        jtxtLocationID1 = new javax.swing.JTextField();
        jLblEmail10 = new javax.swing.JLabel();
        jtxtAccountID1 = new javax.swing.JTextField();
        jPanelQayimat1 = new javax.swing.JPanel();
        jbtnSetupStore = new javax.swing.JButton();

        // The panel's preferred size is 841 by 260 pixels; the portal block inside it gets its own
        // fixed 621 by 313 box below.
        setBackground(LAFColors.COLOR_PANEL);
        setPreferredSize(new java.awt.Dimension(841, 260));

        jLblHost.setForeground(LAFColors.COLOR_LABEL);
        jLblHost.setText("Online orders");

        // This first listener on cmbPortals only switches the visible panel; the constructor adds
        // dirty tracking and the delivery sync after it.
        cmbPortals.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbPortalsActionPerformed(evt);
            }
        });

        // jPanelTop keeps JPanel's default FlowLayout. The 600-wide panels added below and the
        // delivery block added later therefore wrap one per row inside the 621-pixel width the
        // outer layout gives it, and a hidden panel takes no row.
        jPanelTop.setBackground(LAFColors.COLOR_PANEL);
        jPanelTop.setMinimumSize(new java.awt.Dimension(200, 150));
        jPanelTop.setPreferredSize(new java.awt.Dimension(200, 150));

        // Holds the Yaadro link-key row.
        jPanelQayimat.setBackground(LAFColors.COLOR_PANEL);
        jPanelQayimat.setMinimumSize(new java.awt.Dimension(600, 30));
        jPanelQayimat.setPreferredSize(new java.awt.Dimension(600, 30));

        jLblEmail3.setForeground(LAFColors.COLOR_LABEL);
        jLblEmail3.setText(AppLocal.getIntString("Label.LinkKey"));

        // The 6 by 20 maximum is overridden by the layout, which fixes the field at 400 pixels
        // wide.
        jtxtYaadroKey.setMaximumSize(new java.awt.Dimension(6, 20));

        javax.swing.GroupLayout jPanelQayimatLayout = new javax.swing.GroupLayout(jPanelQayimat);
        jPanelQayimat.setLayout(jPanelQayimatLayout);
        jPanelQayimatLayout.setHorizontalGroup(
            jPanelQayimatLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelQayimatLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLblEmail3, javax.swing.GroupLayout.PREFERRED_SIZE, 129, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jtxtYaadroKey, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(57, Short.MAX_VALUE))
        );
        jPanelQayimatLayout.setVerticalGroup(
            jPanelQayimatLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelQayimatLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelQayimatLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jtxtYaadroKey, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLblEmail3, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, 0))
        );

        // Added first, so the link-key row is at the top of jPanelTop when it is visible.
        jPanelTop.add(jPanelQayimat);

        // Holds the URL, consumer-key and secret rows; jtxtURL also shows the resolved URL for
        // Yaadro.
        jPanelWoo.setBackground(LAFColors.COLOR_PANEL);
        jPanelWoo.setMinimumSize(new java.awt.Dimension(600, 100));
        jPanelWoo.setPreferredSize(new java.awt.Dimension(600, 100));

        jLblEmail4.setForeground(LAFColors.COLOR_LABEL);
        jLblEmail4.setText(AppLocal.getIntString("Label.LinkKey"));
        jLblEmail4.setMaximumSize(new java.awt.Dimension(58, 14));
        jLblEmail4.setMinimumSize(new java.awt.Dimension(58, 14));
        jLblEmail4.setPreferredSize(new java.awt.Dimension(58, 14));

        jtxtWooKey.setMaximumSize(new java.awt.Dimension(6, 20));

        jLblEmail5.setForeground(LAFColors.COLOR_LABEL);
        jLblEmail5.setText(AppLocal.getIntString("Label.LinkSecret"));
        jLblEmail5.setMaximumSize(new java.awt.Dimension(58, 14));
        jLblEmail5.setMinimumSize(new java.awt.Dimension(58, 14));
        jLblEmail5.setPreferredSize(new java.awt.Dimension(58, 14));

        jLblEmail6.setForeground(LAFColors.COLOR_LABEL);
        jLblEmail6.setText(AppLocal.getIntString("Label.URL"));
        jLblEmail6.setMaximumSize(new java.awt.Dimension(58, 14));
        jLblEmail6.setMinimumSize(new java.awt.Dimension(58, 14));
        jLblEmail6.setPreferredSize(new java.awt.Dimension(58, 14));

        jtxtURL.setMaximumSize(new java.awt.Dimension(6, 20));

        javax.swing.GroupLayout jPanelWooLayout = new javax.swing.GroupLayout(jPanelWoo);
        jPanelWoo.setLayout(jPanelWooLayout);
        jPanelWooLayout.setHorizontalGroup(
            jPanelWooLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelWooLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelWooLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLblEmail6, javax.swing.GroupLayout.DEFAULT_SIZE, 129, Short.MAX_VALUE)
                    .addComponent(jLblEmail4, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLblEmail5, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelWooLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jtxtWooKey, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .addComponent(jtxtURL, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .addComponent(jtxtSecret))
                .addContainerGap(57, Short.MAX_VALUE))
        );
        jPanelWooLayout.setVerticalGroup(
            jPanelWooLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelWooLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelWooLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jtxtURL, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLblEmail6, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelWooLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jtxtWooKey, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLblEmail4, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(7, 7, 7)
                .addGroup(jPanelWooLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLblEmail5, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jtxtSecret, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 18, Short.MAX_VALUE))
        );

        jPanelTop.add(jPanelWoo);

        // Holds the account and location ID rows. No preferred size is set, so its height comes
        // from the layout's content.
        jPanelDeliverect.setBackground(LAFColors.COLOR_PANEL);
        jPanelDeliverect.setMinimumSize(new java.awt.Dimension(600, 100));

        jLblEmail7.setForeground(LAFColors.COLOR_LABEL);
        jLblEmail7.setText(AppLocal.getIntString("Label.LocationID"));
        jLblEmail7.setMaximumSize(new java.awt.Dimension(58, 14));
        jLblEmail7.setMinimumSize(new java.awt.Dimension(58, 14));
        jLblEmail7.setPreferredSize(new java.awt.Dimension(58, 14));

        jtxtLocationID.setMaximumSize(new java.awt.Dimension(6, 20));

        jLblEmail9.setForeground(LAFColors.COLOR_LABEL);
        jLblEmail9.setText(AppLocal.getIntString("Label.AccountID"));
        jLblEmail9.setMaximumSize(new java.awt.Dimension(58, 14));
        jLblEmail9.setMinimumSize(new java.awt.Dimension(58, 14));
        jLblEmail9.setPreferredSize(new java.awt.Dimension(58, 14));

        jtxtAccountID.setMaximumSize(new java.awt.Dimension(6, 20));

        javax.swing.GroupLayout jPanelDeliverectLayout = new javax.swing.GroupLayout(jPanelDeliverect);
        jPanelDeliverect.setLayout(jPanelDeliverectLayout);
        jPanelDeliverectLayout.setHorizontalGroup(
            jPanelDeliverectLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelDeliverectLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelDeliverectLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLblEmail9, javax.swing.GroupLayout.DEFAULT_SIZE, 129, Short.MAX_VALUE)
                    .addComponent(jLblEmail7, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelDeliverectLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jtxtLocationID, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .addComponent(jtxtAccountID, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE))
                .addContainerGap(60, Short.MAX_VALUE))
        );
        jPanelDeliverectLayout.setVerticalGroup(
            jPanelDeliverectLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelDeliverectLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelDeliverectLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jtxtAccountID, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLblEmail9, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelDeliverectLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jtxtLocationID, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLblEmail7, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jPanelTop.add(jPanelDeliverect);

        // Holds the token and catalog-ID rows, using the 1-suffixed fields and the same layout as
        // jPanelDeliverect.
        jPanelWhatsapp.setBackground(LAFColors.COLOR_PANEL);
        jPanelWhatsapp.setMinimumSize(new java.awt.Dimension(600, 100));

        jLblEmail8.setForeground(LAFColors.COLOR_LABEL);
        jLblEmail8.setText(AppLocal.getIntString("Label.Token"));
        jLblEmail8.setMaximumSize(new java.awt.Dimension(58, 14));
        jLblEmail8.setMinimumSize(new java.awt.Dimension(58, 14));
        jLblEmail8.setPreferredSize(new java.awt.Dimension(58, 14));

        jtxtLocationID1.setMaximumSize(new java.awt.Dimension(6, 20));

        jLblEmail10.setForeground(LAFColors.COLOR_LABEL);
        jLblEmail10.setText(AppLocal.getIntString("Label.CatalogID"));
        jLblEmail10.setMaximumSize(new java.awt.Dimension(58, 14));
        jLblEmail10.setMinimumSize(new java.awt.Dimension(58, 14));
        jLblEmail10.setPreferredSize(new java.awt.Dimension(58, 14));

        jtxtAccountID1.setMaximumSize(new java.awt.Dimension(6, 20));

        javax.swing.GroupLayout jPanelWhatsappLayout = new javax.swing.GroupLayout(jPanelWhatsapp);
        jPanelWhatsapp.setLayout(jPanelWhatsappLayout);
        jPanelWhatsappLayout.setHorizontalGroup(
            jPanelWhatsappLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelWhatsappLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelWhatsappLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLblEmail10, javax.swing.GroupLayout.DEFAULT_SIZE, 129, Short.MAX_VALUE)
                    .addComponent(jLblEmail8, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelWhatsappLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jtxtLocationID1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                    .addComponent(jtxtAccountID1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE))
                .addContainerGap(60, Short.MAX_VALUE))
        );
        jPanelWhatsappLayout.setVerticalGroup(
            jPanelWhatsappLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelWhatsappLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanelWhatsappLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jtxtAccountID1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLblEmail10, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelWhatsappLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jtxtLocationID1, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLblEmail8, javax.swing.GroupLayout.PREFERRED_SIZE, 14, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jPanelTop.add(jPanelWhatsapp);

        // Holds only the setup button; showSelectedPortalPanel shows this row for YAADRO_LABEL and
        // WooCommerce.
        jPanelQayimat1.setBackground(LAFColors.COLOR_PANEL);
        jPanelQayimat1.setMinimumSize(new java.awt.Dimension(600, 30));

        jbtnSetupStore.setBackground(LAFColors.COLOR_BUTTON);
        jbtnSetupStore.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jbtnSetupStore.setText(AppLocal.getIntString("button.setupstore"));
        jbtnSetupStore.setMaximumSize(new java.awt.Dimension(137, 30));
        jbtnSetupStore.setMinimumSize(new java.awt.Dimension(137, 30));
        jbtnSetupStore.setPreferredSize(new java.awt.Dimension(137, 30));
        // Routes clicks to jbtnSetupStoreActionPerformed, which checks the selected portal itself.
        jbtnSetupStore.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jbtnSetupStoreActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelQayimat1Layout = new javax.swing.GroupLayout(jPanelQayimat1);
        jPanelQayimat1.setLayout(jPanelQayimat1Layout);
        // The button sits 147 pixels in from the left at a fixed width of 199 pixels.
        jPanelQayimat1Layout.setHorizontalGroup(
            jPanelQayimat1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelQayimat1Layout.createSequentialGroup()
                .addGap(147, 147, 147)
                .addComponent(jbtnSetupStore, javax.swing.GroupLayout.PREFERRED_SIZE, 199, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(254, Short.MAX_VALUE))
        );
        jPanelQayimat1Layout.setVerticalGroup(
            jPanelQayimat1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jbtnSetupStore, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        jPanelTop.add(jPanelQayimat1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // jLblHost and cmbPortals share the top row, and jPanelTop is a fixed 621 by 313 box. It
        // sits in a separate parallel group that starts 50 pixels down, so it lies under the combo
        // row.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(31, 31, 31)
                .addComponent(jLblHost, javax.swing.GroupLayout.PREFERRED_SIZE, 130, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(cmbPortals, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(231, Short.MAX_VALUE))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jPanelTop, javax.swing.GroupLayout.PREFERRED_SIZE, 621, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(210, Short.MAX_VALUE)))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cmbPortals, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLblHost))
                .addContainerGap(338, Short.MAX_VALUE))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGap(50, 50, 50)
                    .addComponent(jPanelTop, javax.swing.GroupLayout.PREFERRED_SIZE, 313, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Only "Yaadro" and "WooCommerce" act here. For every other portal the button does
     * nothing, and showSelectedPortalPanel hides it for those portals anyway.
     */
    private void jbtnSetupStoreActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jbtnSetupStoreActionPerformed
        
        // YAADRO_LABEL hands the whole check to testYaadroConnection.
        if (cmbPortals.getSelectedItem().toString().equals(YAADRO_LABEL)) {
            testYaadroConnection();
        } else if (cmbPortals.getSelectedItem().toString().equals("WooCommerce")) {
            // The URL and the consumer key must both be non-blank after trimming; otherwise the
            // prompt at the end is shown.
            if (jtxtURL.getText().trim().length() > 0 && jtxtWooKey.getText().trim().length() > 0 && jtxtSecret.getPassword() != null) {
                try {
                    WaitDialog.showDialog("Connecting to online store...");

                    // 1. Get latest portal link.
                    String apiurl = getstorelink() + "/getapiurl";
                    // Any "~dot~" in the label becomes a period, and the result is added as one
                    // path segment after getstorelink() + "/getapiurl".
                    String portal = cmbPortals.getSelectedItem().toString().replace("~dot~", ".");
                    String param = "/" + portal;
                    HttpURLConnection con = (HttpURLConnection) new URL(apiurl + param).openConnection();
                    con.setDoOutput(true);
                    BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String line;
                    StringBuilder sb = new StringBuilder("");
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    // This reply is parsed as JSON, unlike the portal list. obj.get returns the
                    // raw value, so the status must be the string "1"; a numeric 1 is an Integer
                    // and does not match. A missing key makes get throw JSONException, which ends
                    // in the "Bad response!" dialog.
                    JSONObject obj = new JSONObject(sb.toString());

                    if (obj.get("status").equals("1")) {
                        if (obj.get("apiurl") != null) {
                            String macaddress = StringUtils.m_sMac;
                            String serialno = StringUtils.m_sSerial;

                            apiurl = obj.get("apiurl").toString();
                            // The second URL is the returned apiurl, then the consumer key with
                            // spaces removed, "/", the serial, "/", and the MAC. For example,
                            // apiurl A, key "ck 1", serial S and MAC M give "Ack1/S/M". apiurl is
                            // joined without a separator, and the raw StringUtils values are used
                            // without the fallbacks in deviceSerial and deviceId.
                            param = jtxtWooKey.getText().trim().replace(" ", "") + "/" + serialno + "/" + macaddress;

                            con = (HttpURLConnection) new URL(apiurl + param).openConnection();
                            con.setDoOutput(true);
                            br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                            sb = new StringBuilder("");
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            br.close();

                            obj = new JSONObject(sb.toString());
                            
                            // The reply needs both status "1" and an apitoken key before the store
                            // itself is contacted.
                            if (obj.get("status").equals("1") && obj.get("apitoken") != null) {
                                // The store is queried with the form's URL, key and secret through
                                // the WooCommerce client in V3 mode. A "message" key in the
                                // currency reply counts as a failure, and anything else counts as
                                // a successful link.
                                WooCommerceAPI wc  = new WooCommerceAPI(new OAuthConfig(jtxtURL.getText(), jtxtWooKey.getText(), new String(jtxtSecret.getPassword())), ApiVersionType.V3);
                                Map <String,String> map = wc.get(EndpointBaseType.CURRENCY.getValue());
                                
                                if(map.get("message") != null ){
                                WaitDialog.hideDialog();
                                JOptionPane.showMessageDialog(null, "Linking failed: " + map.get("message"), "Online Store", JOptionPane.ERROR_MESSAGE);
                                // Both outcomes of the currency call mark the panel dirty;
                                // failures before this point do not.
                                dirty.setDirty(true);
                                }else{
                                WaitDialog.hideDialog();
                                JOptionPane.showMessageDialog(null, "Device linked to " + jtxtURL.getText().trim(), "Online Store", JOptionPane.INFORMATION_MESSAGE);
                                dirty.setDirty(true);
                                }
                                
                            } else {
                                WaitDialog.hideDialog();
                                JOptionPane.showMessageDialog(null, "Linking failed:" + obj.get("description"), "Online Store", JOptionPane.ERROR_MESSAGE);

                            }

                        }
                    } else {
                        WaitDialog.hideDialog();
                        JOptionPane.showMessageDialog(null, "Linking failed:" + obj.get("message"), "Online Store", JOptionPane.ERROR_MESSAGE);

                    }
                    
                    // Closes the wait dialog on every path that reaches here without an exception,
                    // including paths whose branch already closed it.
                    WaitDialog.hideDialog();
                    
                } catch (UnknownHostException ex) {
                    WaitDialog.hideDialog();
                    JOptionPane.showMessageDialog(null, "Internet error: " + ex.getMessage(), "Online Store", JOptionPane.ERROR_MESSAGE);

                } catch (JSONException ex) {
                    WaitDialog.hideDialog();
                    JOptionPane.showMessageDialog(null, "Linking failed: Bad response!", "Online Store", JOptionPane.ERROR_MESSAGE);
                } catch (Exception ex) {
                    WaitDialog.hideDialog();
                    JOptionPane.showMessageDialog(null, "Linking failed. API URL not working.", "Online Store", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(null, "Please fill in store details.", "Online Store", JOptionPane.INFORMATION_MESSAGE);
            }
        }
    } 
//GEN-LAST:event_jbtnSetupStoreActionPerformed

    private void cmbPortalsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbPortalsActionPerformed
        // Runs from the listener registered in initComponents, so it fires for the selections
        // loadProperties makes as well as for the user's own.
        showSelectedPortalPanel();
    }//GEN-LAST:event_cmbPortalsActionPerformed

    /**
     * Shows only the field panel of the selected label, and shows the setup-button row just for
     * YAADRO_LABEL and WooCommerce. None, the key-less entry and any other label show no portal
     * panel. The delivery-partner block is never hidden here.
     */
    private void showSelectedPortalPanel() {
        Object selected = cmbPortals.getSelectedItem();
        boolean yaadro = YAADRO_LABEL.equals(selected);
        boolean woo = "WooCommerce".equals(selected);
        boolean deliverect = "Deliverect".equals(selected);
        boolean whatsapp = "WhatsApp".equals(selected);

        jPanelQayimat.setVisible(yaadro);
        jPanelWoo.setVisible(woo);
        jPanelDeliverect.setVisible(deliverect);
        jPanelWhatsapp.setVisible(whatsapp);
        jPanelQayimat1.setVisible(yaadro || woo);

        // revalidate lets the flow layout close the gaps left by hidden panels, and repaint clears
        // the pixels they left behind.
        jPanelTop.revalidate();
        jPanelTop.repaint();
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox<String> cmbPortals;
    private javax.swing.JLabel jLblEmail10;
    private javax.swing.JLabel jLblEmail3;
    private javax.swing.JLabel jLblEmail4;
    private javax.swing.JLabel jLblEmail5;
    private javax.swing.JLabel jLblEmail6;
    private javax.swing.JLabel jLblEmail7;
    private javax.swing.JLabel jLblEmail8;
    private javax.swing.JLabel jLblEmail9;
    private javax.swing.JLabel jLblHost;
    private javax.swing.JPanel jPanelDeliverect;
    /**
     * jPanelQayimat holds the link-key row and jPanelQayimat1 the setup-button row; both are shown
     * or hidden by showSelectedPortalPanel.
     */
    private javax.swing.JPanel jPanelQayimat;
    private javax.swing.JPanel jPanelQayimat1;
    private javax.swing.JPanel jPanelTop;
    private javax.swing.JPanel jPanelWhatsapp;
    private javax.swing.JPanel jPanelWoo;
    private javax.swing.JButton jbtnSetupStore;
    /**
     * jtxtAccountID and jtxtLocationID hold the two IDs that the jPanelDeliverect branch loads and
     * saves.
     */
    private javax.swing.JTextField jtxtAccountID;
    private javax.swing.JTextField jtxtAccountID1;
    /**
     * Besides being saved as onlinestore.key, this field supplies the delivery link key when
     * syncDeliveryYaadroSettings finds that key blank.
     */
    private javax.swing.JTextField jtxtYaadroKey;
    private javax.swing.JTextField jtxtWooKey;
    private javax.swing.JTextField jtxtLocationID;
    private javax.swing.JTextField jtxtLocationID1;
    /**
     * Read through getPassword() when saving and testing, and written with setText in
     * loadProperties after any decryption.
     */
    private javax.swing.JPasswordField jtxtSecret;
    /**
     * For Yaadro this field's text is not saved; saveProperties resolves the URL again from the
     * config.
     */
    private javax.swing.JTextField jtxtURL;
    // End of variables declaration//GEN-END:variables

}
