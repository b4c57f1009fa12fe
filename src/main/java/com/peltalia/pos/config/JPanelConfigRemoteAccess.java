/*
 * Builds and runs the remote-access settings page for two channels, webin and terminal, and moves
 * their settings between the form and an AppConfig. loadProperties copies stored flags, local
 * ports, remote host and port, and a key/secret pair into widgets and fields; it decrypts the
 * secret with an AltEncrypter keyed on the stored key. saveProperties writes the same fields back,
 * encrypting with the same scheme. When a channel's checkbox is cleared, it blanks that channel's
 * remote values instead. Connect for webin validates input, runs a local and remote reachability
 * preflight, asks a web service for tunnel credentials, shows the returned host as a QR code and
 * opens a DynTunnel. Test runs similar checks plus a public URL check on a background worker. A
 * DirtyManager records edits, and both load and save reset it.
 */
package com.peltalia.pos.config;

import com.peltalia.data.user.DirtyManager;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.util.AltEncrypter;
import com.peltalia.pos.util.DynTunnel;
import com.peltalia.pos.util.RenderCheck;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.pos.util.WaitDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.json.JSONException;
import org.json.JSONObject;
import org.krysalis.barcode4j.impl.qr.QRCodeBean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

/**
 * Settings panel whose channel fields are written by loadProperties or connectWebin and read by
 * saveProperties, so what gets saved is the latest of those two.
 */
public class JPanelConfigRemoteAccess extends JPanel implements PanelConfig {

    /**
     * Registered in the constructor on the webin host and port documents and on the webin
     * checkbox's action events; hasChanged reports its flag.
     */
    private DirtyManager dirty = new DirtyManager();
    /**
     * Webin tunnel credentials and endpoint. They start empty, are replaced by loadProperties when
     * webin is enabled, are cleared and then refilled by connectWebin, and are persisted by
     * saveProperties.
     */
    private String webinKey = "";
    private String webinSecret = "";
    private String webinHost = "";
    /**
     * Zero means no remote port is known; parsePort also yields zero for a blank or non-numeric
     * stored value.
     */
    private Integer webinRemotePort = 0;
    /**
     * Terminal counterparts of the webin fields; in this class only loadProperties assigns them,
     * and saveProperties writes them back unchanged.
     */
    private String terminalKey = "";
    private String terminalSecret = "";
    private String terminalHost = "";
    private Integer terminalRemotePort = 0;
    private ButtonGroup webinButtonGroup;
    private ButtonGroup terminalButtonGroup;
    private ButtonGroup unusedButtonGroup;
    private JCheckBox terminalCheckBox;
    private JCheckBox webinCheckBox;
    private JButton webinConnectButton;
    private JButton terminalConnectButton;
    private JButton webinTestButton;
    private JPanel contentPanel;
    private JLabel terminalQrLabel;
    private JLabel webinQrLabel;
    private JLabel webinPortLabel;
    private JLabel webinUrlLabel;
    private JLabel dynUrlLabel;
    private JLabel sshPortLabel;
    private JLabel terminalUrlLabel;
    private JPanel webinPanel;
    private JPanel terminalPanel;
    private JTextField terminalPortField;
    private JTextField webinPortField;
    private JTextField webinHostField;

    /**
     * @brief Creates new form JPanelConfigRemoteAccess
     */
    public JPanelConfigRemoteAccess() {
        // Must run first: it creates every widget, and the listener registrations below would hit
        // null fields without it.
        initComponents();

        // Typing in either field fires a document event that marks the panel dirty, including the
        // programmatic setText calls in loadProperties and connectWebin.
        webinHostField.getDocument().addDocumentListener(dirty);
        webinPortField.getDocument().addDocumentListener(dirty);
        webinCheckBox.addActionListener(dirty);
    }

    @Override
    public boolean hasChanged() {
        // True after any tracked edit since the last loadProperties or saveProperties, both of
        // which reset the flag at their end.
        return dirty.isDirty();
    }

    @Override
    public Component getConfigComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return "Remote Access";
    }

    @Override
    public void loadProperties(AppConfig config) {
        String encID;

        // Only the exact string "true" enables the channel; a missing property (null) or any other
        // text takes the disabled branch.
        if ("true".equals(config.getProperty("remoteaccess.webin.enabled"))) {
            // If this changes the checkbox state, it fires the item listener, and onWebinToggled
            // blanks the host field; the host text is therefore filled after this if/else, at the
            // setText below.
            webinCheckBox.setSelected(true);
            webinHostField.setEnabled(true);
            webinPortField.setEnabled(true);
            // Connect is offered only while the shared StringUtils tunnel flag is not set, so a
            // running tunnel cannot be started twice from this page.
            webinConnectButton.setEnabled(StringUtils.m_blIsTunnelActive != true);
            webinTestButton.setEnabled(true);

            String srCustomStr = config.getProperty("remoteaccess.webin.remotehost");
            // A QR image is drawn only for a non-blank stored host; otherwise the label keeps
            // whatever icon it had.
            if (!isBlank(srCustomStr )) {
                QRCodeBean bean = new QRCodeBean();
                final int dpi = 200;
                // 200 dpi canvas with a one-bit black/white image, no anti-aliasing and
                // orientation 0.
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(dpi, BufferedImage.TYPE_BYTE_BINARY, false, 0);
                bean.generateBarcode(canvas, srCustomStr);
                BufferedImage barcodeImage = canvas.getBufferedImage();
                ImageIcon icon = new ImageIcon(barcodeImage);
                webinQrLabel.setIcon(icon);
            }
            webinHost = config.getProperty("remoteaccess.webin.remotehost");
            // parsePort never returns null, so the later toString in saveProperties always has a
            // value; blank or bad text becomes 0.
            webinRemotePort = parsePort(config.getProperty("remoteaccess.webin.remoteport"));
            webinKey = config.getProperty("remoteaccess.webin.key2");

            // The secret is decrypted only when a key exists, because the cipher is built from a
            // fixed prefix plus that key. saveProperties must use the same prefix and key for the
            // value to round-trip.
            if (!isBlank(webinKey)) {
                encID = (new AltEncrypter("cypherkey" + webinKey)).decrypt(config.getProperty("remoteaccess.webin.key1"));
                webinSecret = encID;
            }
        } else {
            webinCheckBox.setSelected(false);
            webinHostField.setEnabled(false);
            webinPortField.setEnabled(false);
            webinConnectButton.setEnabled(false);
            webinTestButton.setEnabled(false);
        }
        // Runs for both branches, so a disabled channel still shows its stored host; JTextField
        // treats a null property as empty text.
        webinHostField.setText(config.getProperty("remoteaccess.webin.remotehost"));
        // The port field shows the local port; the remote port lives only in webinRemotePort.
        webinPortField.setText(config.getProperty("remoteaccess.webin.localport"));

        if ("true".equals(config.getProperty("remoteaccess.terminal.enabled"))) {
            terminalCheckBox.setSelected(true);
            terminalPortField.setEnabled(true);
            // Same rule as webin, but checks the separate terminal tunnel flag.
            terminalConnectButton.setEnabled(StringUtils.m_blIsTerminalTunnelActive != true);

            String srCustomStr = config.getProperty("remoteaccess.terminal.remotehost");
            if (!isBlank(srCustomStr )) {
                QRCodeBean bean = new QRCodeBean();
                final int dpi = 200;
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(dpi, BufferedImage.TYPE_BYTE_BINARY, false, 0);
                bean.generateBarcode(canvas, srCustomStr);
                BufferedImage barcodeImage = canvas.getBufferedImage();
                ImageIcon icon = new ImageIcon(barcodeImage);
                terminalQrLabel.setIcon(icon);
            }
            terminalHost = config.getProperty("remoteaccess.terminal.remotehost");
            terminalRemotePort = parsePort(config.getProperty("remoteaccess.terminal.remoteport"));
            terminalKey = config.getProperty("remoteaccess.terminal.key2");

            // Same key-dependent decryption as webin, with the terminal key and key1 property.
            if (!isBlank(terminalKey)) {
                encID = (new AltEncrypter("cypherkey" + terminalKey)).decrypt(config.getProperty("remoteaccess.terminal.key1"));
                terminalSecret = encID;
            }
        } else {
            terminalCheckBox.setSelected(false);
            terminalPortField.setEnabled(false);
            terminalConnectButton.setEnabled(false);
        }
        // Set after the checkbox so the stored value replaces any default text.
        terminalPortField.setText(config.getProperty("remoteaccess.terminal.localport"));

        // Every setText above fired document events that DirtyManager counted as edits; clearing
        // here last makes a freshly loaded page report no change.
        dirty.setDirty(false);
    }

    @Override
    public void saveProperties(AppConfig config) {
        // Disabling keeps the local port but blanks key, secret, remote port and host, so saving a
        // disabled channel discards its tunnel credentials.
        if (webinCheckBox.isSelected() == false) {
            config.setProperty("remoteaccess.webin.enabled", "false");
            config.setProperty("remoteaccess.webin.localport", webinPortField.getText());
            config.setProperty("remoteaccess.webin.key2", "");
            config.setProperty("remoteaccess.webin.key1", "");
            config.setProperty("remoteaccess.webin.remoteport", "");
            config.setProperty("remoteaccess.webin.remotehost", "");
        } else {
            config.setProperty("remoteaccess.webin.enabled", "true");
            config.setProperty("remoteaccess.webin.localport", webinPortField.getText());
            config.setProperty("remoteaccess.webin.key2", webinKey);
            // Encrypted with the prefix plus webinKey. If no key was ever set, the key is written
            // empty, and loadProperties then skips decryption for it.
            config.setProperty("remoteaccess.webin.key1", (new AltEncrypter("cypherkey" + webinKey)).encrypt(webinSecret));
            // Writes "0" when no connection has supplied a port yet.
            config.setProperty("remoteaccess.webin.remoteport", webinRemotePort.toString());
            config.setProperty("remoteaccess.webin.remotehost", webinHost);
        }

        // Same save rules as webin for the terminal fields.
        if (terminalCheckBox.isSelected() == false) {
            config.setProperty("remoteaccess.terminal.enabled", "false");
            config.setProperty("remoteaccess.terminal.localport", terminalPortField.getText());
            config.setProperty("remoteaccess.terminal.key2", "");
            config.setProperty("remoteaccess.terminal.key1", "");
            config.setProperty("remoteaccess.terminal.remoteport", "");
            config.setProperty("remoteaccess.terminal.remotehost", "");
        } else {
            config.setProperty("remoteaccess.terminal.enabled", "true");
            config.setProperty("remoteaccess.terminal.localport", terminalPortField.getText());
            config.setProperty("remoteaccess.terminal.key2", terminalKey);
            config.setProperty("remoteaccess.terminal.key1", (new AltEncrypter("cypherkey" + terminalKey)).encrypt(terminalSecret));
            config.setProperty("remoteaccess.terminal.remoteport", terminalRemotePort.toString());
            config.setProperty("remoteaccess.terminal.remotehost", terminalHost);
        }
        // Resets tracking so hasChanged is false right after a save.
        dirty.setDirty(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        webinButtonGroup = new javax.swing.ButtonGroup();
        terminalButtonGroup = new javax.swing.ButtonGroup();
        unusedButtonGroup = new javax.swing.ButtonGroup();
        contentPanel = new javax.swing.JPanel();
        webinPanel = new javax.swing.JPanel();
        webinPortLabel = new javax.swing.JLabel();
        webinPortField = new javax.swing.JTextField();
        webinCheckBox = new javax.swing.JCheckBox();
        webinConnectButton = new javax.swing.JButton();
        webinTestButton = new javax.swing.JButton();
        webinQrLabel = new javax.swing.JLabel();
        webinUrlLabel = new javax.swing.JLabel();
        webinHostField = new javax.swing.JTextField();
        dynUrlLabel = new javax.swing.JLabel();
        terminalPanel = new javax.swing.JPanel();
        sshPortLabel = new javax.swing.JLabel();
        terminalPortField = new javax.swing.JTextField();
        terminalCheckBox = new javax.swing.JCheckBox();
        terminalConnectButton = new javax.swing.JButton();
        terminalQrLabel = new javax.swing.JLabel();
        terminalUrlLabel = new javax.swing.JLabel();

        // Panel background and a preferred size of 841 by 218; the webin and terminal sub-panels
        // are stacked in contentPanel below.
        setBackground(LAFColors.COLOR_PANEL);
        setPreferredSize(new java.awt.Dimension(841, 218));
        setLayout(new java.awt.BorderLayout());

        contentPanel.setBackground(LAFColors.COLOR_PANEL);

        webinPanel.setBackground(LAFColors.COLOR_PANEL);
        webinPanel.setMaximumSize(new java.awt.Dimension(600, 180));
        webinPanel.setMinimumSize(new java.awt.Dimension(600, 180));
        webinPanel.setPreferredSize(new java.awt.Dimension(600, 180));

        webinPortLabel.setForeground(LAFColors.COLOR_LABEL);
        webinPortLabel.setText("Webin Port");

        // Default shown until loadProperties replaces it with the stored local port, which empties
        // the field when that property is missing.
        webinPortField.setText("80");

        webinCheckBox.setForeground(LAFColors.COLOR_LABEL);
        webinCheckBox.setText(AppLocal.getIntString("Label.RemoteAccessWebin"));
        webinCheckBox.setOpaque(false);
        // Item events fire for user clicks and for programmatic setSelected, so onWebinToggled
        // also runs during loadProperties.
        webinCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onWebinToggled(evt);
            }
        });

        webinConnectButton.setBackground(LAFColors.COLOR_BUTTON);
        webinConnectButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        webinConnectButton.setText(AppLocal.getIntString("button.connect"));
        webinConnectButton.setMaximumSize(new java.awt.Dimension(137, 30));
        webinConnectButton.setMinimumSize(new java.awt.Dimension(137, 30));
        webinConnectButton.setPreferredSize(new java.awt.Dimension(137, 30));
        // The connect button starts the whole webin tunnel request in connectWebin.
        webinConnectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                connectWebin(evt);
            }
        });

        webinTestButton.setBackground(LAFColors.COLOR_BUTTON);
        webinTestButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        webinTestButton.setText("Test");
        webinTestButton.setMaximumSize(new java.awt.Dimension(137, 30));
        webinTestButton.setMinimumSize(new java.awt.Dimension(137, 30));
        webinTestButton.setPreferredSize(new java.awt.Dimension(137, 30));
        // The test button runs the non-blocking diagnostics in testWebin.
        webinTestButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                testWebin(evt);
            }
        });

        webinQrLabel.setMaximumSize(new java.awt.Dimension(32767, 32767));
        webinQrLabel.setMinimumSize(new java.awt.Dimension(150, 150));
        webinQrLabel.setPreferredSize(new java.awt.Dimension(150, 150));

        webinUrlLabel.setForeground(LAFColors.COLOR_LABEL);
        webinUrlLabel.setText("Webin URL");

        dynUrlLabel.setForeground(LAFColors.COLOR_LABEL);
        dynUrlLabel.setText("Dyn URL");

        javax.swing.GroupLayout webinPanelLayout = new javax.swing.GroupLayout(webinPanel);
        webinPanel.setLayout(webinPanelLayout);
        // Horizontal layout: the checkbox sits on top, with labels, inputs and buttons in one
        // column and the URL label and QR image in the next.
        webinPanelLayout.setHorizontalGroup(
            webinPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(webinPanelLayout.createSequentialGroup()
                .addGroup(webinPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(webinPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(webinCheckBox))
                    .addGroup(webinPanelLayout.createSequentialGroup()
                        .addGap(26, 26, 26)
                        .addGroup(webinPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(webinPortLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(dynUrlLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(webinPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(webinPortField, javax.swing.GroupLayout.PREFERRED_SIZE, 59, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(webinConnectButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(webinTestButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(webinHostField))
                        .addGap(41, 41, 41)
                        .addGroup(webinPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(webinUrlLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(webinQrLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE))))
                .addContainerGap(131, Short.MAX_VALUE))
        );
        webinPanelLayout.setVerticalGroup(
            webinPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, webinPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(webinCheckBox)
                .addGap(18, 18, 18)
                .addGroup(webinPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(webinPortLabel)
                    .addComponent(webinPortField, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(webinUrlLabel))
                .addGap(3, 3, 3)
                .addGroup(webinPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(webinPanelLayout.createSequentialGroup()
                        .addGroup(webinPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(webinHostField, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(dynUrlLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(webinConnectButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(webinTestButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(webinQrLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE))
                .addGap(6, 6, 6))
        );

        terminalPanel.setBackground(LAFColors.COLOR_PANEL);
        terminalPanel.setMaximumSize(new java.awt.Dimension(600, 180));
        terminalPanel.setMinimumSize(new java.awt.Dimension(600, 180));

        sshPortLabel.setForeground(LAFColors.COLOR_LABEL);
        sshPortLabel.setText("SSH Port");

        // Default terminal port text, replaced on load in the same way as the webin port.
        terminalPortField.setText("22");

        terminalCheckBox.setForeground(LAFColors.COLOR_LABEL);
        terminalCheckBox.setText(AppLocal.getIntString("Label.RemoteAccessTerminal"));
        terminalCheckBox.setOpaque(false);
        terminalCheckBox.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                onTerminalToggled(evt);
            }
        });

        terminalConnectButton.setBackground(LAFColors.COLOR_BUTTON);
        terminalConnectButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        terminalConnectButton.setText(AppLocal.getIntString("button.connect"));
        terminalConnectButton.setMaximumSize(new java.awt.Dimension(137, 30));
        terminalConnectButton.setMinimumSize(new java.awt.Dimension(137, 30));
        terminalConnectButton.setPreferredSize(new java.awt.Dimension(137, 30));
        // The terminal connect button only shows an explanatory message; it starts no tunnel.
        terminalConnectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showTerminalUnavailable(evt);
            }
        });

        terminalQrLabel.setMaximumSize(new java.awt.Dimension(32767, 32767));
        terminalQrLabel.setMinimumSize(new java.awt.Dimension(150, 150));
        terminalQrLabel.setPreferredSize(new java.awt.Dimension(150, 150));

        terminalUrlLabel.setForeground(LAFColors.COLOR_LABEL);
        terminalUrlLabel.setText("Terminal URL");

        javax.swing.GroupLayout terminalPanelLayout = new javax.swing.GroupLayout(terminalPanel);
        terminalPanel.setLayout(terminalPanelLayout);
        terminalPanelLayout.setHorizontalGroup(
            terminalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(terminalPanelLayout.createSequentialGroup()
                .addGroup(terminalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(terminalPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(terminalCheckBox))
                    .addGroup(terminalPanelLayout.createSequentialGroup()
                        .addGap(26, 26, 26)
                        .addComponent(sshPortLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(terminalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(terminalPortField, javax.swing.GroupLayout.PREFERRED_SIZE, 59, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(terminalConnectButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(50, 50, 50)
                        .addGroup(terminalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(terminalUrlLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(terminalQrLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 151, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(132, Short.MAX_VALUE))
        );
        terminalPanelLayout.setVerticalGroup(
            terminalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, terminalPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(terminalCheckBox)
                .addGap(18, 18, 18)
                .addGroup(terminalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(sshPortLabel)
                    .addComponent(terminalPortField, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(terminalUrlLabel))
                .addGroup(terminalPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(terminalPanelLayout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addComponent(terminalConnectButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(terminalPanelLayout.createSequentialGroup()
                        .addGap(3, 3, 3)
                        .addComponent(terminalQrLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 151, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(63, 63, 63))
        );

        javax.swing.GroupLayout contentPanelLayout = new javax.swing.GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(
            contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(webinPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(terminalPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(221, Short.MAX_VALUE))
        );
        // Vertical layout gives webinPanel a fixed 233-pixel slot and stacks the terminal panel
        // below it.
        contentPanelLayout.setVerticalGroup(
            contentPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(contentPanelLayout.createSequentialGroup()
                .addGap(26, 26, 26)
                .addComponent(webinPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 233, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(terminalPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        add(contentPanel, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs on the event thread. Input checks and the network preflight happen before any state is
     * touched, so an early return leaves the stored credentials and the button as they were.
     */
    private void connectWebin(ActionEvent evt) {
        // Service endpoint; serial key and subdomain are appended as two path segments.
        String srUrl = "https://api.possuite.example/dyn/createtunnel";
        String srSerialKey = RenderCheck.getSerialKey();
        // Returns a bare lowercase subdomain, or empty when the text is blank or holds characters
        // outside letters, digits, underscore and hyphen.
        String srCustomStr = normalizeDynSubdomain(webinHostField.getText());

        if (isBlank(srCustomStr)) {
            JOptionPane.showMessageDialog(null, "Please enter the purchased Dyn URL.", "PosSuite Dyn", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // parsePort gives 0 for blank or bad text, so "abc" is rejected here, as are "70000" and
        // "-5"; "8080" passes.
        Integer nrLocalPort = parsePort(webinPortField.getText());
        if (nrLocalPort <= 0 || nrLocalPort > 65535) {
            JOptionPane.showMessageDialog(null, "Please enter a valid Webin port.", "PosSuite Dyn", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // A blocking check, since it runs on the event thread: the local HTTP probe can take up to
        // 3 s to connect plus 3 s to read, the raw port probe 3 s, and the SSH probe 5 s. An empty
        // report means ready.
        String srPreflightError = buildReadinessReport(nrLocalPort);
        if (!isBlank(srPreflightError)) {
            JOptionPane.showMessageDialog(null, srPreflightError, "PosSuite Dyn Preflight Failed", JOptionPane.ERROR_MESSAGE);
            return;
        }

        WaitDialog.showDialog("Setting remote host for Webin...");
        // Credentials are cleared and the panel marked dirty before the request. After a failed
        // request the fields stay empty, and a later save writes them that way.
        webinKey = "";
        webinSecret = "";
        webinHost = "";
        webinRemotePort = 0;
        dirty.setDirty(true);
        webinConnectButton.setEnabled(false);
        webinQrLabel.setIcon(null);
        webinQrLabel.repaint();

        // For a subdomain "shop1" the request path ends in "/<serial>/shop1".
        String parms = "/" + srSerialKey + "/" + srCustomStr;

        try {
            // 1. Setup and call the webservice
            URL url = new URL(srUrl + parms);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            // Connect and read each give up after 6 seconds, and the IOException then lands in the
            // catch below.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);

            // 2. Read line(s) from response
            StringBuilder response = new StringBuilder("");
            // Response lines are concatenated without separators, which keeps a JSON body
            // parseable; try-with-resources closes the reader on any exit.
            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                }
            }

            // 3. Parse
            JSONObject json = new JSONObject(response.toString());
            // Success requires the "success" value to be the string "1"; a numeric 1 does not
            // equal it and takes the error branch, and a missing key throws JSONException.
            if (json.get("success").equals("1")) {
                JSONObject data = (JSONObject) json.get("data");
                // Response fields map as follows: key3 becomes the tunnel key, key2 the secret,
                // key5 the public host and key6 the remote port.
                webinKey = data.getString("key3");
                webinSecret = data.getString("key2");
                webinHost = data.getString("key5");
                webinRemotePort = data.getInt("key6");

                // Showing the returned host fires the document listener, so the panel stays dirty
                // and the new values can be saved.
                webinHostField.setText(webinHost);

                QRCodeBean bean = new QRCodeBean();
                final int dpi = 200;
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(dpi, BufferedImage.TYPE_BYTE_BINARY, false, 0);
                // The QR encodes the host string exactly as returned, which loadProperties also
                // does with the stored host.
                bean.generateBarcode(canvas, webinHost);
                BufferedImage barcodeImage = canvas.getBufferedImage();
                ImageIcon icon = new ImageIcon(barcodeImage);
                webinQrLabel.setIcon(icon);
                webinQrLabel.repaint();

                // Arguments: tunnel server, key, secret, local target host, remote port, then
                // local port, then public host. The remote and local ports are easy to swap by
                // mistake.
                DynTunnel dynTunnel = new DynTunnel("dyn.possuite.example", webinKey, webinSecret, "localhost", webinRemotePort, nrLocalPort, webinHost);
                dynTunnel.CreateTunnel();
                // The wait dialog is hidden only after CreateTunnel returns; if it throws, a catch
                // block hides it instead.
                WaitDialog.hideDialog();

                JOptionPane.showMessageDialog(null, "Scan the QR to access PosSuite Webin", "PosSuite Dyn", JOptionPane.INFORMATION_MESSAGE);
            } else {
                WaitDialog.hideDialog();
                JOptionPane.showMessageDialog(null, json.get("message"), "PosSuite Dyn", JOptionPane.ERROR_MESSAGE);
            }
        } catch (MalformedURLException ex) {
            WaitDialog.hideDialog();
            Logger.getLogger(JPanelConfigRemoteAccess.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "PosSuite Dyn", JOptionPane.ERROR_MESSAGE);
        } catch (IOException ex) {
            WaitDialog.hideDialog();
            Logger.getLogger(JPanelConfigRemoteAccess.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "PosSuite Dyn", JOptionPane.ERROR_MESSAGE);
        } catch (JSONException ex) {
            WaitDialog.hideDialog();
            Logger.getLogger(JPanelConfigRemoteAccess.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "PosSuite Dyn", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            WaitDialog.hideDialog();
            Logger.getLogger(JPanelConfigRemoteAccess.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage(), "PosSuite Dyn", JOptionPane.ERROR_MESSAGE);
        }
        // Reached after success or any caught failure, so the button is always usable again once a
        // request was attempted.
        webinConnectButton.setEnabled(true);
    }

    /**
     * Selecting clears the host text and enables connect unconditionally, unlike loadProperties,
     * which also checks the shared tunnel flag.
     */
    private void onWebinToggled(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_onWebinToggled
        if (webinCheckBox.isSelected() == false) {
            webinHostField.setEnabled(false);
            webinPortField.setEnabled(false);
            webinConnectButton.setEnabled(false);
            webinTestButton.setEnabled(false);
        } else {
            webinHostField.setEnabled(true);
            webinHostField.setText("");
            webinPortField.setEnabled(true);
            webinConnectButton.setEnabled(true);
            webinTestButton.setEnabled(true);
        }
    }//GEN-LAST:event_onWebinToggled

    /**
     * Empty host is allowed here and only skips the public URL check. The port must be 1–65535,
     * and the values are captured as finals for the worker.
     */
    private void testWebin(ActionEvent evt) {
        final String host = normalizeDynSubdomain(webinHostField.getText());
        final Integer port = parsePort(webinPortField.getText());

        if (port <= 0 || port > 65535) {
            JOptionPane.showMessageDialog(this, "Please enter a valid Webin port.", "PosSuite Dyn Test", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The button is disabled and relabelled during the run so a second test cannot start; the
        // checks run in doInBackground, off the event thread.
        webinTestButton.setEnabled(false);
        webinTestButton.setText("Testing...");
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                return buildTestReport(host, port);
            }

            @Override
            protected void done() {
                webinTestButton.setText("Test");
                // Re-enabled only if webin is still selected, since the user may have unchecked it
                // while the test ran.
                webinTestButton.setEnabled(webinCheckBox.isSelected());
                try {
                    // get() returns the report, or throws an ExecutionException wrapping any
                    // failure from doInBackground, which the catch shows instead.
                    JOptionPane.showMessageDialog(JPanelConfigRemoteAccess.this, get(), "PosSuite Dyn Test", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    Logger.getLogger(JPanelConfigRemoteAccess.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(JPanelConfigRemoteAccess.this, ex.getMessage(), "PosSuite Dyn Test", JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Only toggles enablement; unlike the webin handler it leaves the port text as it is.
     */
    private void onTerminalToggled(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_onTerminalToggled
        if (terminalCheckBox.isSelected() == false) {
            terminalPortField.setEnabled(false);
            terminalConnectButton.setEnabled(false);
        } else {
            terminalPortField.setEnabled(true);
            terminalConnectButton.setEnabled(true);
        }
    }//GEN-LAST:event_onTerminalToggled

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * " 8080 " gives 8080, while blank text, "80a" or an int-overflowing "99999999999" give 0. A
     * negative number parses as is, and callers reject it with their range check.
     */
    private Integer parsePort(String value) {
        if (isBlank(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private String normalizeDynSubdomain(String value) {
        if (isBlank(value)) {
            return "";
        }

        String sr = value.trim().toLowerCase();
        // replace removes the scheme text wherever it appears, not only at the start.
        sr = sr.replace("https://", "");
        sr = sr.replace("http://", "");
        int slash = sr.indexOf('/');
        if (slash >= 0) {
            sr = sr.substring(0, slash);
        }
        String srSuffix = ".dyn.possuite.example";
        if (sr.endsWith(srSuffix)) {
            sr = sr.substring(0, sr.length() - srSuffix.length());
        }
        if (!sr.matches("[a-z0-9_-]+")) {
            return "";
        }
        return sr;
    }

    /**
     * Builds a three-part report: local webin, SSH reachability of the tunnel server, then the
     * public URL. Each check adds an OK, FAILED, WARNING or SKIPPED line and never stops the next.
     */
    private String buildTestReport(String host, int localPort) {
        StringBuilder report = new StringBuilder();
        report.append("Remote Access Test").append("\n\n");

        // Tiered check: any HTTP reply below 500, even 404, counts as a working webin. The plain
        // TCP probe runs only if that fails, and it distinguishes an open port from nothing
        // listening.
        if (isHttpReachable("http://127.0.0.1:" + localPort + "/", 3000)) {
            report.append("OK: Local Webin is responding on port ").append(localPort).append(".\n");
        } else if (isPortOpen("127.0.0.1", localPort, 3000)) {
            report.append("OK: Port ").append(localPort).append(" is open locally, but Webin did not return a normal HTTP response.\n");
        } else {
            report.append("FAILED: Local Webin is not reachable on port ").append(localPort).append(".\n");
            report.append("Start Webin/XAMPP/lighttpd and confirm http://localhost opens locally.\n");
        }

        // Fixed SSH port 22 on the tunnel server with a 5-second connect timeout.
        if (isPortOpen("dyn.possuite.example", 22, 5000)) {
            report.append("OK: SSH to dyn.possuite.example port 22 is reachable.\n");
        } else {
            report.append("FAILED: Cannot reach dyn.possuite.example port 22.\n");
            report.append("Check firewall, antivirus, router, ISP, or office network policy.\n");
        }

        if (!isBlank(host)) {
            String srUrl = "https://" + host + ".dyn.possuite.example/";
            DynUrlStatus status = checkDynUrl(srUrl);
            if (status.online) {
                report.append("OK: Dyn URL is online: ").append(srUrl).append("\n");
            } else if (status.offline) {
                report.append("WARNING: Dyn URL is active but currently shows the offline page.\n");
                report.append("Reconnect Remote Access after confirming local Webin is running.\n");
            } else {
                report.append("WARNING: Dyn URL could not be verified: ").append(srUrl).append("\n");
                if (!isBlank(status.message)) {
                    report.append(status.message).append("\n");
                }
            }
        } else {
            report.append("SKIPPED: Enter a Dyn URL to test the public URL.\n");
        }

        return report.toString();
    }

    /**
     * Used by connectWebin as a gate. It returns "" when both checks pass; otherwise it returns
     * the failures wrapped in a header and a closing instruction. An open port without an HTTP
     * reply still counts as ready, and the public URL is not checked.
     */
    private String buildReadinessReport(int localPort) {
        StringBuilder report = new StringBuilder();

        // The || short-circuits, so the raw port probe runs only when the HTTP probe fails.
        boolean localWebinReady = isHttpReachable("http://127.0.0.1:" + localPort + "/", 3000)
                || isPortOpen("127.0.0.1", localPort, 3000);
        if (!localWebinReady) {
            report.append("Local Webin is not reachable on port ").append(localPort).append(".\n");
            report.append("Start Webin/XAMPP/lighttpd and confirm http://localhost opens locally.").append("\n\n");
        }

        if (!isPortOpen("dyn.possuite.example", 22, 5000)) {
            report.append("Cannot reach dyn.possuite.example port 22 from this computer.\n");
            report.append("Check firewall, antivirus, router, ISP, or office network policy.").append("\n\n");
        }

        if (report.length() == 0) {
            return "";
        }

        return "This computer is not ready for Dyn Remote Access.\n\n"
                + report.toString()
                + "No Dyn URL was created. Fix the above issue and click Connect again.";
    }

    /**
     * Creates an unconnected socket so the connect timeout applies. Refusal, timeout or an
     * unresolvable host all raise an IOException and give false; the finally closes the socket on
     * every path.
     */
    private boolean isPortOpen(String host, int port, int timeoutMillis) {
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * getResponseCode returns -1 for a non-HTTP reply, so code > 0 rejects it; 5xx server errors
     * also count as unreachable.
     */
    private boolean isHttpReachable(String urlValue, int timeoutMillis) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlValue);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            return code > 0 && code < 500;
        } catch (IOException ex) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Three outcomes. The offline marker in the body wins over the status code; otherwise 200–399
     * is online. Status codes of 400 and above make getInputStream throw, so they come back as
     * unverified with the exception message.
     */
    private DynUrlStatus checkDynUrl(String urlValue) {
        HttpURLConnection conn = null;
        BufferedReader rd = null;
        try {
            URL url = new URL(urlValue);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder body = new StringBuilder();
            String line;
            // Reading stops once 4000 characters are collected, so a marker appearing after that
            // point is not seen.
            while ((line = rd.readLine()) != null && body.length() < 4000) {
                body.append(line);
            }
            if (body.toString().contains("Remote access is temporarily offline")) {
                return new DynUrlStatus(false, true, "Dyn offline page returned.");
            }
            return new DynUrlStatus(code >= 200 && code < 400, false, "HTTP " + code);
        } catch (IOException ex) {
            return new DynUrlStatus(false, false, ex.getMessage());
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException ex) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Result of checkDynUrl. The two flags are never both true: the offline page sets only
     * offline, and errors set neither.
     */
    private static class DynUrlStatus {
        private final boolean online;
        private final boolean offline;
        private final String message;

        private DynUrlStatus(boolean online, boolean offline, String message) {
            this.online = online;
            this.offline = offline;
            this.message = message;
        }
    }

    /**
     * The only action of the terminal connect button; it shows an error message and changes no
     * field or config.
     */
    private void showTerminalUnavailable(ActionEvent evt) {
        JOptionPane.showMessageDialog(null, "Terminal remote access requires a purchased Dyn URL. Please configure a dedicated Terminal Dyn URL before connecting.", "PosSuite Dyn", JOptionPane.ERROR_MESSAGE);
    }
}
