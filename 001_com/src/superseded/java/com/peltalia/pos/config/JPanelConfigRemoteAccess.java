/*
 * Backs the remote-access settings page: two sections, one for a web service on a local port and
 * one for a terminal, each with an enable checkbox, a local port and a QR code of the remote host.
 * loadProperties fills the controls and the in-memory credential fields from AppConfig, and
 * saveProperties writes them back, encrypting the password with AltEncrypter. Connect asks an
 * HTTPS service for tunnel credentials, keeps them in those same fields, shows the returned host
 * as a QR code and starts a DynTunnel. Test and Connect both probe the local port and port 22 on
 * the tunnel host, and Test also fetches the public URL. Connect blocks the calling thread, while
 * Test runs its checks on a SwingWorker.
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

import javax.swing.ImageIcon;

import org.json.JSONException;
import org.json.JSONObject;
import org.krysalis.barcode4j.impl.qr.QRCodeBean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

/**
 * Works as a PanelConfig page: the host calls loadProperties to fill it, hasChanged to see whether
 * it was edited, and saveProperties to persist it.
 */
public class JPanelConfigRemoteAccess extends javax.swing.JPanel implements PanelConfig {

    /**
     * Tracks unsaved edits for hasChanged. Only the webin URL and port documents and the
     * jCheckWebin action feed it; loadProperties, saveProperties and Connect set it directly.
     */
    private DirtyManager dirty = new DirtyManager();

    /**
     * Credentials and endpoint for the webin tunnel. loadProperties and a successful Connect fill
     * them, and saveProperties writes them out only while jCheckWebin is ticked.
     */
    private String remoteuser = "";
    private String remotepwd = "";
    private String remotehost = "";
    private Integer remoteport = 0;
    /**
     * Terminal counterparts. loadProperties is the only code here that fills them, because the
     * terminal Connect action only shows a message.
     */
    private String terminaluser = "";
    private String terminalpwd = "";
    private String terminalhost = "";
    private Integer terminalport = 0;

    /**
     * The dirty listeners are attached after initComponents. That way the default "80" and "22"
     * port texts set during construction do not count as edits.
     */
    public JPanelConfigRemoteAccess() {

        initComponents();

        jtxtWebinURL.getDocument().addDocumentListener(dirty);
        jtxtWebinPort.getDocument().addDocumentListener(dirty);
        jCheckWebin.addActionListener(dirty);

        
    }

    /**
     * True after any registered edit since the last load or save.
     */
    @Override
    public boolean hasChanged() {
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

    /**
     * The calls run in a set order. setSelected fires the checkbox item listener, and when
     * selecting, that listener clears the URL field. Because setText on the URL comes afterwards,
     * the loaded host survives. The closing setDirty(false) then drops the document events those
     * setText calls raised.
     */
    @Override
    public void loadProperties(AppConfig config) {
        
        // Only the exact text "true" enables the section. A missing key or any other value takes
        // the disabled branch.
        if("true".equals(config.getProperty("remoteaccess.webin.enabled"))){
            jCheckWebin.setSelected(true);            

            jtxtWebinURL.setEnabled(true);
            jtxtWebinPort.setEnabled(true);
            // Connect stays disabled while the shared tunnel-active flag is set, so a second
            // tunnel cannot be requested from this page.
            jConnectRemote.setEnabled(! StringUtils.m_blIsTunnelActive);
            jTestRemote.setEnabled(true);

            // A blank or missing host leaves the label's previous icon in place instead of
            // clearing it.
            String strqr = config.getProperty("remoteaccess.webin.remotehost");
            if (!isBlank(strqr)){
                QRCodeBean qr = new QRCodeBean();        
                // Renders the host as a QR code into a bitmap. The resulting image is shown in the
                // label.
                BitmapCanvasProvider map = new BitmapCanvasProvider(200,12,false,0);
                qr.generateBarcode(map,strqr);
               
                ImageIcon icon = new ImageIcon(map.getBufferedImage());
                this.jLabelWebinQR.setIcon(icon);
            }
            
            remotehost = config.getProperty("remoteaccess.webin.remotehost");
            // parsePort turns a missing or non-numeric value into 0, which saveProperties later
            // writes back as "0".
            remoteport = parsePort(config.getProperty("remoteaccess.webin.remoteport"));
            remoteuser = config.getProperty("remoteaccess.webin.key2");
            // The password is decrypted only when a user name is stored. Without one, remotepwd
            // keeps its earlier value, which is "" on a fresh panel.
            if (!isBlank(remoteuser)){
                // The cipher key is built from a fixed prefix plus the user name, so the same user
                // name must be used when saveProperties encrypts.
                AltEncrypter cypher = new AltEncrypter("cypherkey" + remoteuser);
                remotepwd = cypher.decrypt(config.getProperty("remoteaccess.webin.key1"));
            }
        }else{
            jCheckWebin.setSelected(false);            

            jtxtWebinURL.setEnabled(false);
            jtxtWebinPort.setEnabled(false);
            jConnectRemote.setEnabled(false);
            jTestRemote.setEnabled(false);
        }
        
        // Filled whether or not the section is enabled, so a disabled section still shows the
        // stored host and port.
        jtxtWebinURL.setText(config.getProperty("remoteaccess.webin.remotehost"));
        jtxtWebinPort.setText(config.getProperty("remoteaccess.webin.localport"));

        // Same steps as the webin section, except there is no URL field or Test button. Connect is
        // gated by the separate terminal tunnel flag.
        if("true".equals(config.getProperty("remoteaccess.terminal.enabled"))){
            jCheckTerminal.setSelected(true);
            
            jtxtTerminalPort.setEnabled(true);            
            jConnectTerminal.setEnabled(! StringUtils.m_blIsTerminalTunnelActive);

            String strqr = config.getProperty("remoteaccess.terminal.remotehost");
            if (!isBlank(strqr)){
                QRCodeBean qr = new QRCodeBean();        
                BitmapCanvasProvider map = new BitmapCanvasProvider(200,12,false,0);
                qr.generateBarcode(map,strqr);
               
                ImageIcon icon = new ImageIcon(map.getBufferedImage());
                this.jLabelTerminalQR.setIcon(icon);
            }
            
            terminalhost = config.getProperty("remoteaccess.terminal.remotehost");
            terminalport = parsePort(config.getProperty("remoteaccess.terminal.remoteport"));
            // Credentials are decrypted only when a terminal user name is stored, with the key
            // built in the same way as for the webin section.
            terminaluser = config.getProperty("remoteaccess.terminal.key2");
            if (!isBlank(terminaluser)){
                AltEncrypter cypher = new AltEncrypter("cypherkey" + terminaluser);
                terminalpwd = cypher.decrypt(config.getProperty("remoteaccess.terminal.key1"));
            }
        }else{
            jCheckTerminal.setSelected(false);                        
            jtxtTerminalPort.setEnabled(false);            
            jConnectTerminal.setEnabled(false);            
        }
        
        jtxtTerminalPort.setText(config.getProperty("remoteaccess.terminal.localport"));

        // Both the setText calls and the item listener above have fired by this point, so
        // resetting last leaves the page clean after a load.
        dirty.setDirty(false);
    }

    /**
     * Each section is written in one of two ways. Unticked sections clear the user, password,
     * remote port and remote host but keep the local port text. Ticked sections write the
     * in-memory values that loadProperties or Connect filled.
     */
    @Override
    public void saveProperties(AppConfig config) {
        if (!jCheckWebin.isSelected()){
            // Save new config - nel caso in cui non ho selezionato il tunnel
            config.setProperty("remoteaccess.webin.enabled", "false");
            // The local port is saved as typed, without the range check that Connect and Test
            // apply.
            config.setProperty("remoteaccess.webin.localport", jtxtWebinPort.getText());
            config.setProperty("remoteaccess.webin.key2", "");
            config.setProperty("remoteaccess.webin.key1", "");
            config.setProperty("remoteaccess.webin.remoteport", "");
            config.setProperty("remoteaccess.webin.remotehost","");
        }else{
            // Save new config - nel caso in cui ho selezionato il tunnel
            config.setProperty("remoteaccess.webin.enabled", "true");
            config.setProperty("remoteaccess.webin.localport", jtxtWebinPort.getText());            
            config.setProperty("remoteaccess.webin.key2", remoteuser);
            // The password is encrypted with a key derived from the user name being saved, which
            // matches the key loadProperties builds when reading it back.
            config.setProperty("remoteaccess.webin.key1", new AltEncrypter("cypherkey" + remoteuser).encrypt(remotepwd));
            // With no credentials fetched, remoteport is 0 and is stored as "0" rather than empty.
            config.setProperty("remoteaccess.webin.remoteport", remoteport.toString());
            config.setProperty("remoteaccess.webin.remotehost", remotehost);
        }

        if (!jCheckTerminal.isSelected()){
            // Save new config - nel caso in cui non ho selezionato il tunnel
            config.setProperty("remoteaccess.terminal.enabled", "false");
            config.setProperty("remoteaccess.terminal.localport", jtxtTerminalPort.getText());
            config.setProperty("remoteaccess.terminal.key2", "");
            config.setProperty("remoteaccess.terminal.key1", "");
            config.setProperty("remoteaccess.terminal.remoteport", "");
            config.setProperty("remoteaccess.terminal.remotehost","");
        }else{
            // Save new config - nel caso in cui ho selezionato il tunnel
            config.setProperty("remoteaccess.terminal.enabled", "true");
            config.setProperty("remoteaccess.terminal.localport", jtxtTerminalPort.getText());            
            config.setProperty("remoteaccess.terminal.key2", terminaluser);
            // The terminal values are written back exactly as loaded, since nothing on this page
            // fetches new ones.
            config.setProperty("remoteaccess.terminal.key1", new AltEncrypter("cypherkey" + terminaluser).encrypt(terminalpwd));
            config.setProperty("remoteaccess.terminal.remoteport", terminalport.toString());
            config.setProperty("remoteaccess.terminal.remotehost", terminalhost);
        }

        // Marks the page clean so hasChanged reports false until the next edit.
        dirty.setDirty(false);
    }

    
    /**
     * Builds the two sections as nested GroupLayouts inside jPanel1, which fills the centre of
     * this panel's BorderLayout. The listeners attached here route to the handler methods further
     * down.
     */
    private void initComponents() {
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        buttonGroup3 = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jPanelWebin = new javax.swing.JPanel();
        jLblHost = new javax.swing.JLabel();
        jtxtWebinPort = new javax.swing.JTextField();
        jCheckWebin = new javax.swing.JCheckBox();
        jConnectRemote = new javax.swing.JButton();
        jTestRemote = new javax.swing.JButton();
        jLabelWebinQR = new javax.swing.JLabel();
        jLblHost1 = new javax.swing.JLabel();
        jtxtWebinURL = new javax.swing.JTextField();
        jLblHost2 = new javax.swing.JLabel();
        jPanelWebin2 = new javax.swing.JPanel();
        jLblHost4 = new javax.swing.JLabel();
        jtxtTerminalPort = new javax.swing.JTextField();
        jCheckTerminal = new javax.swing.JCheckBox();
        jConnectTerminal = new javax.swing.JButton();
        jLabelTerminalQR = new javax.swing.JLabel();
        jLblHost5 = new javax.swing.JLabel();

        // Colours come from LAFColors, used for every panel, label and button created here.
        setBackground(LAFColors.COLOR_PANEL);
        setPreferredSize(new java.awt.Dimension(841, 218));
        setLayout(new java.awt.BorderLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL);

        jPanelWebin.setBackground(LAFColors.COLOR_PANEL);
        jPanelWebin.setMaximumSize(new java.awt.Dimension(600, 180));
        jPanelWebin.setMinimumSize(new java.awt.Dimension(600, 180));
        jPanelWebin.setPreferredSize(new java.awt.Dimension(600, 180));

        jLblHost.setForeground(LAFColors.COLOR_LABEL);
        jLblHost.setText("Webin Port");

        // These defaults are in place before the constructor attaches the dirty listeners, and
        // loadProperties overwrites them with the stored local port.
        jtxtWebinPort.setText("80");

        jCheckWebin.setForeground(LAFColors.COLOR_LABEL);
        jCheckWebin.setText(AppLocal.getIntString("Label.RemoteAccessWebin"));
        jCheckWebin.setOpaque(false);
        // Enables or disables the webin controls as the box is ticked. Ticking also clears the URL
        // field.
        jCheckWebin.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckWebinItemStateChanged(evt);
            }
        });

        jConnectRemote.setBackground(LAFColors.COLOR_BUTTON);
        jConnectRemote.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jConnectRemote.setText(AppLocal.getIntString("button.connect"));
        jConnectRemote.setMaximumSize(new java.awt.Dimension(137, 30));
        jConnectRemote.setMinimumSize(new java.awt.Dimension(137, 30));
        jConnectRemote.setPreferredSize(new java.awt.Dimension(137, 30));
        jConnectRemote.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jConnectRemoteActionPerformed(evt);
            }
        });

        jTestRemote.setBackground(LAFColors.COLOR_BUTTON);
        jTestRemote.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jTestRemote.setText("Test");
        jTestRemote.setMaximumSize(new java.awt.Dimension(137, 30));
        jTestRemote.setMinimumSize(new java.awt.Dimension(137, 30));
        jTestRemote.setPreferredSize(new java.awt.Dimension(137, 30));
        jTestRemote.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTestRemoteActionPerformed(evt);
            }
        });

        jLabelWebinQR.setMaximumSize(new java.awt.Dimension(32767, 32767));
        jLabelWebinQR.setMinimumSize(new java.awt.Dimension(150, 150));
        jLabelWebinQR.setPreferredSize(new java.awt.Dimension(150, 150));

        jLblHost1.setForeground(LAFColors.COLOR_LABEL);
        jLblHost1.setText("Webin URL");

        jLblHost2.setForeground(LAFColors.COLOR_LABEL);
        jLblHost2.setText("Dyn URL");

        // Places the labels in one column, then the port, URL field and the two buttons in a
        // second, then the QR label in a third. The extra trailing gap lets the section stretch.
        javax.swing.GroupLayout jPanelWebinLayout = new javax.swing.GroupLayout(jPanelWebin);
        jPanelWebin.setLayout(jPanelWebinLayout);
        jPanelWebinLayout.setHorizontalGroup(
            jPanelWebinLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelWebinLayout.createSequentialGroup()
                .addGroup(jPanelWebinLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelWebinLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jCheckWebin))
                    .addGroup(jPanelWebinLayout.createSequentialGroup()
                        .addGap(26, 26, 26)
                        .addGroup(jPanelWebinLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jLblHost, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLblHost2, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelWebinLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jtxtWebinPort, javax.swing.GroupLayout.PREFERRED_SIZE, 59, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jConnectRemote, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jTestRemote, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jtxtWebinURL))
                        .addGap(41, 41, 41)
                        .addGroup(jPanelWebinLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLblHost1, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelWebinQR, javax.swing.GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE))))
                .addContainerGap(131, Short.MAX_VALUE))
        );
        jPanelWebinLayout.setVerticalGroup(
            jPanelWebinLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelWebinLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jCheckWebin)
                .addGap(18, 18, 18)
                .addGroup(jPanelWebinLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLblHost)
                    .addComponent(jtxtWebinPort, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLblHost1))
                .addGap(3, 3, 3)
                .addGroup(jPanelWebinLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelWebinLayout.createSequentialGroup()
                        .addGroup(jPanelWebinLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jtxtWebinURL, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLblHost2))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jConnectRemote, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTestRemote, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabelWebinQR, javax.swing.GroupLayout.DEFAULT_SIZE, 151, Short.MAX_VALUE))
                .addGap(6, 6, 6))
        );

        jPanelWebin2.setBackground(LAFColors.COLOR_PANEL);
        jPanelWebin2.setMaximumSize(new java.awt.Dimension(600, 180));
        jPanelWebin2.setMinimumSize(new java.awt.Dimension(600, 180));

        jLblHost4.setForeground(LAFColors.COLOR_LABEL);
        jLblHost4.setText("SSH Port");

        // A default only; loadProperties replaces it with the stored terminal local port.
        jtxtTerminalPort.setText("22");

        jCheckTerminal.setForeground(LAFColors.COLOR_LABEL);
        jCheckTerminal.setText(AppLocal.getIntString("Label.RemoteAccessTerminal"));
        jCheckTerminal.setOpaque(false);
        // Toggles only the terminal port field and its Connect button.
        jCheckTerminal.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jCheckTerminalItemStateChanged(evt);
            }
        });

        jConnectTerminal.setBackground(LAFColors.COLOR_BUTTON);
        jConnectTerminal.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jConnectTerminal.setText(AppLocal.getIntString("button.connect"));
        jConnectTerminal.setMaximumSize(new java.awt.Dimension(137, 30));
        jConnectTerminal.setMinimumSize(new java.awt.Dimension(137, 30));
        jConnectTerminal.setPreferredSize(new java.awt.Dimension(137, 30));
        jConnectTerminal.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jConnectTerminalActionPerformed(evt);
            }
        });

        jLabelTerminalQR.setMaximumSize(new java.awt.Dimension(32767, 32767));
        jLabelTerminalQR.setMinimumSize(new java.awt.Dimension(150, 150));
        jLabelTerminalQR.setPreferredSize(new java.awt.Dimension(150, 150));

        jLblHost5.setForeground(LAFColors.COLOR_LABEL);
        jLblHost5.setText("Terminal URL");

        javax.swing.GroupLayout jPanelWebin2Layout = new javax.swing.GroupLayout(jPanelWebin2);
        jPanelWebin2.setLayout(jPanelWebin2Layout);
        jPanelWebin2Layout.setHorizontalGroup(
            jPanelWebin2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelWebin2Layout.createSequentialGroup()
                .addGroup(jPanelWebin2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelWebin2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jCheckTerminal))
                    .addGroup(jPanelWebin2Layout.createSequentialGroup()
                        .addGap(26, 26, 26)
                        .addComponent(jLblHost4, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelWebin2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jtxtTerminalPort, javax.swing.GroupLayout.PREFERRED_SIZE, 59, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jConnectTerminal, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(50, 50, 50)
                        .addGroup(jPanelWebin2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLblHost5, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelTerminalQR, javax.swing.GroupLayout.PREFERRED_SIZE, 151, javax.swing.GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(132, Short.MAX_VALUE))
        );
        jPanelWebin2Layout.setVerticalGroup(
            jPanelWebin2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelWebin2Layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jCheckTerminal)
                .addGap(18, 18, 18)
                .addGroup(jPanelWebin2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLblHost4)
                    .addComponent(jtxtTerminalPort, javax.swing.GroupLayout.PREFERRED_SIZE, 25, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLblHost5))
                .addGroup(jPanelWebin2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelWebin2Layout.createSequentialGroup()
                        .addGap(18, 18, 18)
                        .addComponent(jConnectTerminal, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanelWebin2Layout.createSequentialGroup()
                        .addGap(3, 3, 3)
                        .addComponent(jLabelTerminalQR, javax.swing.GroupLayout.PREFERRED_SIZE, 151, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(63, 63, 63))
        );

        // Stacks the webin section above the terminal section, both left-aligned at their
        // preferred widths.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelWebin, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jPanelWebin2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(221, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(26, 26, 26)
                .addComponent(jPanelWebin, javax.swing.GroupLayout.PREFERRED_SIZE, 233, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanelWebin2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        add(jPanel1, java.awt.BorderLayout.CENTER);
    }

    /**
     * Works in order: it validates the name and port, runs the preflight checks, then requests
     * credentials, shows the QR code and starts the tunnel. Each early return happens before the
     * button is disabled, so the button is never left disabled by them.
     */
    private void jConnectRemoteActionPerformed(java.awt.event.ActionEvent evt) {
        String dynCreateUrl = "https://api.tillware.example/dyn/createtunnel";
        String serialNumber = RenderCheck.getSerialKey();
        // Reduces the typed URL to a bare name. A blank field or one with characters outside the
        // allowed set yields "", which stops here.
        String dynName = normalizeDynUrlInput(jtxtWebinURL.getText());
        if (isBlank(dynName)) {
            javax.swing.JOptionPane.showMessageDialog(null, "Please enter the purchased Dyn URL.", "Tillware Dyn", javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Accepts 1 to 65535. An empty or non-numeric port parses to 0 and is rejected.
        Integer localWebinPort = parsePort(jtxtWebinPort.getText());
        if (localWebinPort <= 0 || localWebinPort > 65535) {
            javax.swing.JOptionPane.showMessageDialog(null, "Please enter a valid Webin port.", "Tillware Dyn", javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Returns "" when both network checks pass. Otherwise it returns a combined report, and no
        // request is sent.
        String preflightError = getRemoteAccessPreflightError(localWebinPort);
        if (!isBlank(preflightError)) {
            javax.swing.JOptionPane.showMessageDialog(null, preflightError, "Tillware Dyn Preflight Failed", javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }
        WaitDialog.showDialog("Setting remote host for Webin...");
        // Clears the previous credentials and marks the page dirty before the request. If the
        // request fails, a later save writes empty credentials for this section.
        remoteuser = ""; remotepwd = ""; remotehost = ""; remoteport = 0;
        dirty.setDirty(true);
        jConnectRemote.setEnabled(false);
        jLabelWebinQR.setIcon(null);
        jLabelWebinQR.repaint();

        // The request path is the serial key followed by the normalised name. For a serial key S
        // and the name "shop-1", the path is "/S/shop-1".
        String httpsurl = "/" + serialNumber + "/" + dynName;

        try { 
            URL encodedurl = new URL(dynCreateUrl + httpsurl); 
            // Both timeouts are six seconds. Reading the input stream sends the request, and an
            // error status or unreachable host surfaces as an IOException.
            HttpURLConnection connection = (HttpURLConnection) encodedurl.openConnection ( );
            connection.setDoOutput ( true );
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            String output; StringBuilder sb = new StringBuilder("");
            try (BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream())))) {
                while ((output = br.readLine()) != null) {
                    sb.append (output);
                }
            }
            JSONObject jsonresult = new JSONObject (sb.toString ( )); 
            // Only the string "1" counts as success. A numeric 1 in the JSON is not equal to the
            // string, so it goes to the error branch.
            if (jsonresult.get ("success").equals("1")){
                // Reads the credential fields from the "data" object. A missing key or a "data"
                // value that is not an object throws, and the matching catch reports it.
                JSONObject jsondata = (JSONObject) jsonresult.get ("data");
                remoteuser = jsondata.getString ("key3");
                remotepwd = jsondata.getString ("key2");
                remotehost = jsondata.getString ("key5");
                remoteport = jsondata.getInt ("key6");

                // This setText fires the dirty listener. The field now holds the host returned by
                // the service instead of the typed name.
                jtxtWebinURL.setText (remotehost);

                QRCodeBean qr = new QRCodeBean ( );
                BitmapCanvasProvider map = new BitmapCanvasProvider (200, 12, false, 0);
                qr.generateBarcode (map, remotehost);
                
                ImageIcon icon = new ImageIcon (map.getBufferedImage ( ));
                jLabelWebinQR.setIcon(icon);
                jLabelWebinQR.repaint();

                // The tunnel is started with the fetched credentials, remote port and host, plus
                // the local web port checked above.
                DynTunnel tunnel = new DynTunnel("dyn.tillware.example", remoteuser, remotepwd, "localhost", remoteport, localWebinPort, remotehost);
                tunnel.CreateTunnel();

                WaitDialog.hideDialog();    
                javax.swing.JOptionPane.showMessageDialog(null, "Scan the QR to access Tillware Webin", "Tillware Dyn", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            }else{
                WaitDialog.hideDialog();
                // The service's own "message" field is shown as the error text.
                javax.swing.JOptionPane.showMessageDialog(null, jsonresult.get("message"), "Tillware Dyn", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        } catch (MalformedURLException e) {
            WaitDialog.hideDialog();
            Logger.getLogger(JPanelConfigRemoteAccess.class.getName()).log(Level.SEVERE, null, e);
            javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "Tillware Dyn", javax.swing.JOptionPane.ERROR_MESSAGE);
        } catch (IOException e) {
            WaitDialog.hideDialog();
            Logger.getLogger(JPanelConfigRemoteAccess.class.getName()).log(Level.SEVERE, null, e);
            javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "Tillware Dyn", javax.swing.JOptionPane.ERROR_MESSAGE);
        } catch (JSONException e) {
            WaitDialog.hideDialog();
            Logger.getLogger(JPanelConfigRemoteAccess.class.getName()).log(Level.SEVERE, null, e);
            javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "Tillware Dyn", javax.swing.JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            // Every catch branch does the same things: it hides the wait dialog, logs the
            // exception and shows its message. The button is then re-enabled below.
            WaitDialog.hideDialog();
            Logger.getLogger(JPanelConfigRemoteAccess.class.getName()).log(Level.SEVERE, null, e);
            javax.swing.JOptionPane.showMessageDialog(null, e.getMessage(), "Tillware Dyn", javax.swing.JOptionPane.ERROR_MESSAGE);
        }

        // Reached after success and after every caught failure, so the button is re-enabled even
        // when the tunnel flag is set.
        jConnectRemote.setEnabled(true);
    }

    /**
     * Enables or disables all four webin controls to match the checkbox.
     */
    private void jCheckWebinItemStateChanged(java.awt.event.ItemEvent evt) {
        if (!jCheckWebin.isSelected()){
            jtxtWebinURL.setEnabled(false);
            jtxtWebinPort.setEnabled(false);
            jConnectRemote.setEnabled(false);
            jTestRemote.setEnabled(false);
        }else{
            jtxtWebinURL.setEnabled(true);
            // Runs on every tick, including the one from loadProperties. This is why
            // loadProperties sets the URL text after setSelected.
            jtxtWebinURL.setText("");
            jtxtWebinPort.setEnabled(true);
            jConnectRemote.setEnabled(true);
            jTestRemote.setEnabled(true);
        }
    }

    /**
     * Unlike Connect, Test accepts an empty or invalid URL. The report then marks the public check
     * as skipped.
     */
    private void jTestRemoteActionPerformed(java.awt.event.ActionEvent evt) {
        final String url = normalizeDynUrlInput(jtxtWebinURL.getText());
        final Integer port = parsePort(jtxtWebinPort.getText());
        if (port <= 0 || port > 65535) {
            javax.swing.JOptionPane.showMessageDialog(this, "Please enter a valid Webin port.", "Tillware Dyn Test", javax.swing.JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The button is disabled while the worker runs, which prevents overlapping tests. done()
        // restores it.
        jTestRemote.setEnabled(false);
        jTestRemote.setText("Testing...");

        // Network checks run off the event thread; the report is shown when done
        javax.swing.SwingWorker<String, Void> worker = new javax.swing.SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                // Runs on a worker thread, so the blocking checks here do not freeze the window.
                return buildRemoteAccessTestReport(url, port);
            }

            // Runs on the event thread. get() returns the report, or throws if doInBackground
            // failed, and that exception's message is shown instead.
            @Override
            protected void done() {
                jTestRemote.setText("Test");
                // Re-enabled only if the section is still ticked, because the box may have been
                // unticked during the test.
                jTestRemote.setEnabled(jCheckWebin.isSelected());
                try {
                    javax.swing.JOptionPane.showMessageDialog(JPanelConfigRemoteAccess.this, get(), "Tillware Dyn Test", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception e) {
                    Logger.getLogger(JPanelConfigRemoteAccess.class.getName()).log(Level.SEVERE, null, e);
                    javax.swing.JOptionPane.showMessageDialog(JPanelConfigRemoteAccess.this, e.getMessage(), "Tillware Dyn Test", javax.swing.JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }

    /**
     * The terminal section has no URL field, so only the port and Connect are toggled.
     */
    private void jCheckTerminalItemStateChanged(java.awt.event.ItemEvent evt) {
        if (!jCheckTerminal.isSelected()){
            jtxtTerminalPort.setEnabled(false);
            jConnectTerminal.setEnabled(false);
        }else{
            jtxtTerminalPort.setEnabled(true);
            jConnectTerminal.setEnabled(true);
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * Never returns null. Blank or unparsable text gives 0, so callers range-check instead of
     * catching. For example, " 8080 " gives 8080 and "80a" gives 0.
     */
    private Integer parsePort(String value) {
        if (isBlank(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String normalizeDynUrlInput(String value) {
        if (isBlank(value)) {
            return "";
        }
        // Lower-casing first means an upper-case scheme is also removed.
        String url = value.trim().toLowerCase().replace("https://", "").replace("http://", "");
        int slash = url.indexOf('/');
        if (slash >= 0) {
            url = url.substring(0, slash);
        }
        // A full host ending in the tunnel domain is cut back to its first label. Any other host
        // keeps its dots and fails the pattern below.
        String dynSuffix = ".dyn.tillware.example";
        if (url.endsWith(dynSuffix)) {
            url = url.substring(0, url.length() - dynSuffix.length());
        }
        // Only lower-case letters, digits, underscore and hyphen are allowed, and at least one is
        // required. Anything else, such as "shop.example", returns "".
        if (!url.matches("[a-z0-9_-]+")) {
            return "";
        }
        return url;
    }

    /**
     * Runs three independent checks and always builds a full report rather than stopping at the
     * first failure. The first check is the local port, the second is port 22 on the tunnel host
     * and the third is the public URL.
     */
    private String buildRemoteAccessTestReport(String dynName, int localWebinPort) {
        StringBuilder report = new StringBuilder();
        report.append("Remote Access Test").append("\n\n");

        // An HTTP status below 500 counts as a working local service. Only when that fails is a
        // plain socket tried, to tell a non-HTTP listener from a closed port.
        boolean localWebOk = testHttp("http://127.0.0.1:" + localWebinPort + "/", 3000);
        boolean localPortOk = false;
        if (localWebOk) {
            report.append("OK: Local Webin is responding on port ").append(localWebinPort).append(".\n");
        } else {
            localPortOk = testSocket("127.0.0.1", localWebinPort, 3000);
            if (localPortOk) {
                report.append("OK: Port ").append(localWebinPort).append(" is open locally, but Webin did not return a normal HTTP response.\n");
            } else {
                report.append("FAILED: Local Webin is not reachable on port ").append(localWebinPort).append(".\n");
                report.append("Start Webin/XAMPP/lighttpd and confirm http://localhost opens locally.\n");
            }
        }

        // Five-second connect test to port 22 on the tunnel host, the same check Connect runs in
        // its preflight.
        boolean sshLocalOk = testSocket("dyn.tillware.example", 22, 5000);
        if (sshLocalOk) {
            report.append("OK: SSH to dyn.tillware.example port 22 is reachable.\n");
        } else {
            report.append("FAILED: Cannot reach dyn.tillware.example port 22.\n");
            report.append("Check firewall, antivirus, router, ISP, or office network policy.\n");
        }

        // The public check runs only when the URL field normalised to a name. The name is put back
        // into a full HTTPS URL under the tunnel domain.
        if (!isBlank(dynName)) {
            String dynUrl = "https://" + dynName + ".dyn.tillware.example/";
            PublicUrlResult publicResult = testPublicDynUrl(dynUrl);
            if (publicResult.success) {
                report.append("OK: Dyn URL is online: ").append(dynUrl).append("\n");
            } else if (publicResult.offline) {
                report.append("WARNING: Dyn URL is active but currently shows the offline page.\n");
                report.append("Reconnect Remote Access after confirming local Webin is running.\n");
            } else {
                report.append("WARNING: Dyn URL could not be verified: ").append(dynUrl).append("\n");
                if (!isBlank(publicResult.message)) {
                    report.append(publicResult.message).append("\n");
                }
            }
        } else {
            report.append("SKIPPED: Enter a Dyn URL to test the public URL.\n");
        }

        return report.toString();
    }

    /**
     * Applies the same local-port and port-22 checks as the test report, but only collects
     * failures. The empty string means ready.
     */
    private String getRemoteAccessPreflightError(int localWebinPort) {
        StringBuilder problems = new StringBuilder();
        boolean localWebOk = testHttp("http://127.0.0.1:" + localWebinPort + "/", 3000);
        // Short-circuits, so the socket is tried only when the HTTP probe fails. Either passing
        // counts as reachable.
        boolean localPortOk = localWebOk || testSocket("127.0.0.1", localWebinPort, 3000);
        if (!localPortOk) {
            problems.append("Local Webin is not reachable on port ").append(localWebinPort).append(".\n");
            problems.append("Start Webin/XAMPP/lighttpd and confirm http://localhost opens locally.\n\n");
        }
        if (!testSocket("dyn.tillware.example", 22, 5000)) {
            problems.append("Cannot reach dyn.tillware.example port 22 from this computer.\n");
            problems.append("Check firewall, antivirus, router, ISP, or office network policy.\n\n");
        }
        // The empty string is the success value that Connect checks with isBlank.
        if (problems.length() == 0) {
            return "";
        }
        return "This computer is not ready for Dyn Remote Access.\n\n" + problems.toString() + "No Dyn URL was created. Fix the above issue and click Connect again.";
    }

    /**
     * True only if a TCP connection completes within the timeout. Any IOException, including an
     * unknown host, gives false, and the socket is closed on every path.
     */
    private boolean testSocket(String host, int port, int timeoutMillis) {
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Sends a GET with the given connect and read timeouts and reports whether any usable status
     * came back.
     */
    private boolean testHttp(String url, int timeoutMillis) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            // For example, 200 and 404 both count as responding, while 500 does not.
            // getResponseCode returns -1 for a reply that is not valid HTTP, and that also gives
            // false.
            return code > 0 && code < 500;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns one of three outcomes: online, showing the offline page, or unverified with a
     * message. The offline text is checked before the status code.
     */
    private PublicUrlResult testPublicDynUrl(String url) {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestMethod("GET");
            // getInputStream throws for statuses of 400 and above. Those end in the catch, and the
            // exception text becomes the message.
            int code = connection.getResponseCode();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder body = new StringBuilder();
            String line;
            // The length is checked before each append, so the body can exceed 4000 characters by
            // at most one line.
            while ((line = reader.readLine()) != null && body.length() < 4000) {
                body.append(line);
            }
            String content = body.toString();
            // Matching the offline text gives offline=true and success=false, whatever the status
            // was.
            if (content.contains("Remote access is temporarily offline")) {
                return new PublicUrlResult(false, true, "Dyn offline page returned.");
            }
            // Without the offline text, statuses 200 to 399 count as online. The message carries
            // the code, for example "HTTP 302".
            return new PublicUrlResult(code >= 200 && code < 400, false, "HTTP " + code);
        } catch (IOException e) {
            return new PublicUrlResult(false, false, e.getMessage());
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException e) { }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Holds one check's result. success and offline are never both true, and message holds the
     * status code, offline note or exception text.
     */
    private static class PublicUrlResult {
        private final boolean success;
        private final boolean offline;
        private final String message;
        private PublicUrlResult(boolean success, boolean offline, String message) {
            this.success = success;
            this.offline = offline;
            this.message = message;
        }
    }

    /**
     * Always shows an error and never contacts the service, so terminal credentials are only ever
     * loaded from AppConfig.
     */
    private void jConnectTerminalActionPerformed(java.awt.event.ActionEvent evt) {
        javax.swing.JOptionPane.showMessageDialog(null, "Terminal remote access requires a purchased Dyn URL. Please configure a dedicated Terminal Dyn URL before connecting.", "Tillware Dyn", javax.swing.JOptionPane.ERROR_MESSAGE);
        return;
    }


    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.ButtonGroup buttonGroup3;
    /**
     * Component fields assigned in initComponents. The constructor and listeners rely on them
     * being set before any document or action listener is attached.
     */
    private javax.swing.JCheckBox jCheckTerminal;
    private javax.swing.JCheckBox jCheckWebin;
    private javax.swing.JButton jConnectRemote;
    private javax.swing.JButton jConnectTerminal;
    private javax.swing.JButton jTestRemote;
    private javax.swing.JLabel jLabelTerminalQR;
    private javax.swing.JLabel jLabelWebinQR;
    private javax.swing.JLabel jLblHost;
    private javax.swing.JLabel jLblHost1;
    private javax.swing.JLabel jLblHost2;
    private javax.swing.JLabel jLblHost4;
    private javax.swing.JLabel jLblHost5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanelWebin;
    private javax.swing.JPanel jPanelWebin2;
    private javax.swing.JTextField jtxtTerminalPort;
    private javax.swing.JTextField jtxtWebinPort;
    /**
     * Holds the typed name before Connect and the host returned by the service after it, and
     * loadProperties fills it with the stored host.
     */
    private javax.swing.JTextField jtxtWebinURL;
    
}
