/*
 * Runs an activation dialog where the user enters a serial key, requests a trial or opens a
 * purchase page, and on success writes a license file. Activation and trial requests run on
 * background threads (ActivateNow, TrialNow), and both go through activateSerial. That method
 * fetches a base address, builds a path from the device ID, serial, version and license type, and
 * reads bracket-tagged fields from the server reply. Success sets ACTSTATUS, writes the license
 * through LicenseFile and disposes the dialog. Failures leave a message in lblStatus and re-enable
 * the input controls on the event thread. A 30-second Swing timer and an observer on a connection
 * observable keep the online/offline icon on the network button current.
 */
package com.peltalia.pos.util;

import com.peltalia.beans.BravatraButtonUI2;
import com.peltalia.pos.forms.JRootFrame;
import com.peltalia.pos.forms.ProductEdition;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class ActivateDialog extends javax.swing.JDialog {

    /**
     * Becomes true only after activateSerial has written the license file and is about to dispose
     * the dialog; error paths reset it to false. TrialNow's finally block reads it to decide
     * whether to re-enable the controls.
     */
    public boolean ACTSTATUS=false;
    /**
     * Holds the trimmed serial taken from the text field by the last ActivateNow run that passed
     * the character check.
     */
    private String SERIAL;
    /**
     * Remote pages whose bodies carry the wanted address between [url] and [/url] markers; the
     * getters below cut out that substring.
     */
    private static final String BUY_URL="https://www.tillbox.example/update/buyurl.html";
    private static final String TRIAL_URL="https://www.tillbox.example/update/trialurl.html";
    private static final String ACTIVATE_URL="https://www.tillbox.example/update/activateurl.html";

    /**
     * Fires every 30 seconds to refresh the online icon; OnlineCheckTimerListener stops and
     * restarts it around each check.
     */
    private final Timer m_jtimer;
    /**
     * Source of connection-state updates; isOnline also queries it directly when choosing the
     * icon.
     */
    ConnectionObservable observableConnection;
    NetworkPrinterConnectionObservable observableConnectionNetworkPrinter;
    ClockObservable observableClock;

    /**
     * Builds the form and adjusts it for the PDA edition. It then wires Enter in the serial field
     * to activation, starts the connection observer, and starts the periodic online check.
     */
    public ActivateDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        // Registered before initComponents so the buttons created there pick up this button UI
        // class.
        UIManager.put("ButtonUI", BravatraButtonUI2.class.getName());
        initComponents();
        // Runs after initComponents because that method sets the default title and help text,
        // which this branch then overwrites.
        if (ProductEdition.isPda()) {
            setTitle("Tillbox PDA Activation");
            jLabel5.setText("<html>Start a 30-day PDA trial or enter your PDA serial key. POS keys cannot activate PDA.</html>");
        }
   
        try{
            setIconImage(javax.imageio.ImageIO.read
                            (JRootFrame.class.getResourceAsStream
                            ("/com/peltalia/images/favicon.png")));
        }catch(IOException ioe){
          // A missing or unreadable icon is only logged; the dialog still opens with the icon
          // cleared in initComponents.
          System.err.println(ioe.getMessage());
        }
        // For example, "Linux" lowercases to "linux", which contains "nux", so the button stays
        // visible; "Windows 10" matches none of the three and the button is hidden.
        String os = System.getProperty("os.name").toLowerCase();
        // the network manager button is only offered on Unix-like systems
        if (!(os.contains("nix") || os.contains("nux") || os.contains("aix"))) {
            m_jOnline.setVisible(false);
        } 
        // Pressing Enter in the serial field starts ActivateNow directly. Unlike the Activate
        // button, this path does not disable any control first.
        AbstractAction doActivate = new AbstractAction() 
        {
            @Override
            public void actionPerformed(ActionEvent a)
            {
               ActivateNow ACT = new ActivateNow();
               Thread THR = new Thread(ACT);
               THR.start();
            }
        };

       jTextSerial.addActionListener(doActivate); 

       // The observable must exist before the observer is built, because the observer's
       // constructor registers itself on it and starts it on a thread.
       observableConnection = new ConnectionObservable();
       internetConnectionObserver = new InternetConnectionObserver(observableConnection);
       
       // The first check runs 30 seconds after construction. Until then, or until the observer
       // reports, the button shows the offline icon set in initComponents.
       m_jtimer = new Timer(30000, new OnlineCheckTimerListener());
       m_jtimer.start();
     

    }
  
    /**
     * Reads the trial page one byte at a time and returns the text between the first [url] and the
     * first [/url]. Any failure shows an error dialog and returns an empty string, which
     * buildTrialRequestUrl treats as "use the built-in default".
     */
    private String gettriallink() {
         
       try {
           URL url = new URL(TRIAL_URL);
           InputStream urlstream = null;
           urlstream = url.openStream();
           int response=0;
           StringBuilder rd=new StringBuilder("");
           while(response!=-1)
           {
               response=urlstream.read();
               rd.append((char)response);
           }
           
           // If either marker is absent, indexOf returns -1 and substring throws; the generic
           // catch below then shows the dialog and returns "".
           int begin = rd.indexOf("[url]");
           int end = rd.indexOf("[/url]");
           return(rd.substring(begin+"[url]".length(), end));
       } catch (java.net.UnknownHostException e) {
            JOptionPane.showMessageDialog(this, "Unknown Host: Please check internet connection.","Tillbox Activation", JOptionPane.ERROR_MESSAGE);
            return("");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Unknown Host:" + e.getMessage(), "Tillbox Activation", javax.swing.JOptionPane.ERROR_MESSAGE);
            return("");
       }
    }

    /**
     * Same fetch-and-cut logic as gettriallink, applied to the buy page; on any failure it shows
     * an error dialog and returns "".
     */
    private String getbuylink()    {
         
         try {
            URL url = new URL(BUY_URL);
            InputStream urlstream = null;
            urlstream = url.openStream();
            int response=0;
            StringBuilder rd=new StringBuilder("");
            while(response!=-1)
            {
                response=urlstream.read();
                rd.append((char)response);
            }
            int begin = rd.indexOf("[url]");
            int end = rd.indexOf("[/url]");
            return(rd.substring(begin+"[url]".length(), end));
        } catch (java.net.UnknownHostException e) {
            JOptionPane.showMessageDialog(this, "Unknown Host: Please check internet connection.", "Tillbox Activation", javax.swing.JOptionPane.ERROR_MESSAGE);
            return("");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Unknown Host:" + e.getMessage(), "Tillbox Activation", javax.swing.JOptionPane.ERROR_MESSAGE);
            return("");
        }       
         
    }
    
    

    /**
     * Builds a fixed 600x300 window: the title label sits at the centre of the outer panel, the
     * logo on top, and a GroupLayout form panel at the bottom. The form panel holds the serial
     * field, status line, three action buttons, help text and network button.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        jTextSerial = new javax.swing.JTextField();
        jBtnActivate = new javax.swing.JButton();
        jBtnBuy = new javax.swing.JButton();
        jBtnTrial = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        m_jOnline = new javax.swing.JButton();
        lblStatus = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Tillbox Activation");
        setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        setIconImage(null);
        setMinimumSize(new java.awt.Dimension(600, 300));
        setPreferredSize(new java.awt.Dimension(600, 300));
        setResizable(false);
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.LINE_AXIS));

        jPanel1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);

        jPanel1.setLayout(new java.awt.BorderLayout());

        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getSize()+5f));
        jLabel1.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText("Activate Your Tillbox");
        jLabel1.setMaximumSize(new java.awt.Dimension(200, 40));
        jLabel1.setMinimumSize(new java.awt.Dimension(200, 40));
        jLabel1.setPreferredSize(new java.awt.Dimension(200, 40));
        jPanel1.add(jLabel1, java.awt.BorderLayout.CENTER);

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/logosmall.png"))); // NOI18N
        jLabel2.setMaximumSize(new java.awt.Dimension(200, 80));
        jLabel2.setMinimumSize(new java.awt.Dimension(200, 80));
        jLabel2.setPreferredSize(new java.awt.Dimension(200, 80));
        jPanel1.add(jLabel2, java.awt.BorderLayout.PAGE_START);

        jPanel2.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL_LIGHT);
        jPanel2.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel2.setMaximumSize(new java.awt.Dimension(200, 250));
        jPanel2.setMinimumSize(new java.awt.Dimension(200, 250));
        jPanel2.setPreferredSize(new java.awt.Dimension(200, 250));

        jLabel4.setFont(jLabel4.getFont().deriveFont(jLabel4.getFont().getSize()+1f));
        jLabel4.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jLabel4.setText("Serial Key");

        jTextSerial.setFont(jTextSerial.getFont().deriveFont(jTextSerial.getFont().getStyle() | java.awt.Font.BOLD, jTextSerial.getFont().getSize()+3));
        jTextSerial.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        // Each button has its own fixed background colour, and all three share the 115-pixel width
        // set in the horizontal group below.
        jBtnActivate.setBackground(new java.awt.Color(116, 214, 0));
        jBtnActivate.setFont(jBtnActivate.getFont().deriveFont(jBtnActivate.getFont().getSize()+1f));
        jBtnActivate.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        jBtnActivate.setText("ACTIVATE");
        jBtnActivate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnActivateActionPerformed(evt);
            }
        });

        jBtnBuy.setBackground(new java.awt.Color(0, 132, 255));
        jBtnBuy.setFont(jBtnBuy.getFont().deriveFont(jBtnBuy.getFont().getSize()+1f));
        jBtnBuy.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        jBtnBuy.setText("BUY KEY");
        jBtnBuy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnBuyActionPerformed(evt);
            }
        });

        jBtnTrial.setBackground(new java.awt.Color(255, 191, 0));
        jBtnTrial.setFont(jBtnTrial.getFont().deriveFont(jBtnTrial.getFont().getSize()+1f));
        jBtnTrial.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON_TEXT);
        jBtnTrial.setText("START TRIAL");
        jBtnTrial.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnTrialActionPerformed(evt);
            }
        });

        jLabel5.setBackground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jLabel5.setFont(jLabel5.getFont().deriveFont(jLabel5.getFont().getSize()+1f));
        jLabel5.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jLabel5.setText("<html>Start a 30-day trial, or paste a serial key and press Activate. If online activation fails, visit tillbox.example/support.");
        jLabel5.setMaximumSize(new java.awt.Dimension(200, 40));
        jLabel5.setMinimumSize(new java.awt.Dimension(200, 40));
        jLabel5.setPreferredSize(new java.awt.Dimension(200, 40));

        m_jOnline.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jOnline.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/offline.png"))); // NOI18N
        m_jOnline.setFocusPainted(false);
        m_jOnline.setFocusable(false);
        m_jOnline.setMaximumSize(new java.awt.Dimension(40, 36));
        m_jOnline.setMinimumSize(new java.awt.Dimension(40, 36));
        m_jOnline.setPreferredSize(new java.awt.Dimension(40, 36));
        m_jOnline.setRequestFocusEnabled(false);
        m_jOnline.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jOnlineActionPerformed(evt);
            }
        });

        // The status line starts as a single space so it keeps its height in the layout before any
        // message is shown.
        lblStatus.setBackground(new java.awt.Color(255, 255, 0));
        lblStatus.setFont(lblStatus.getFont());
        lblStatus.setForeground(new java.awt.Color(255, 255, 0));
        lblStatus.setText(" ");
        lblStatus.setMaximumSize(new java.awt.Dimension(400, 30));
        lblStatus.setMinimumSize(new java.awt.Dimension(400, 30));
        lblStatus.setPreferredSize(new java.awt.Dimension(400, 30));

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(48, 48, 48)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addComponent(jLabel5, javax.swing.GroupLayout.PREFERRED_SIZE, 422, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(m_jOnline, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addGap(96, 96, 96)
                            .addComponent(jBtnActivate, javax.swing.GroupLayout.PREFERRED_SIZE, 115, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGap(43, 43, 43)
                            .addComponent(jBtnBuy, javax.swing.GroupLayout.PREFERRED_SIZE, 115, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(jBtnTrial, javax.swing.GroupLayout.PREFERRED_SIZE, 115, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addGap(44, 44, 44)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(lblStatus, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jTextSerial))))
                .addContainerGap(22, Short.MAX_VALUE))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(44, 44, 44)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextSerial, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblStatus, javax.swing.GroupLayout.PREFERRED_SIZE, 39, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jBtnActivate, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jBtnBuy, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jBtnTrial, javax.swing.GroupLayout.PREFERRED_SIZE, 40, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel5, javax.swing.GroupLayout.PREFERRED_SIZE, 57, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(m_jOnline, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(15, Short.MAX_VALUE))
        );

        jPanel1.add(jPanel2, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jPanel1);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * All four input controls are disabled before the worker thread starts, so a second trial
     * request can't begin while one is running. TrialNow re-enables them unless activation
     * succeeded.
     */
    private void jBtnTrialActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnTrialActionPerformed
        jBtnTrial.setEnabled(false);
        jBtnActivate.setEnabled(false);
        jBtnBuy.setEnabled(false);
        jTextSerial.setEnabled(false);
        TrialNow trialNow = new TrialNow();
        new Thread(trialNow).start();
    }

    /**
     * Opens the edition's purchase address in a browser, doing nothing when ProductEdition returns
     * an empty string. Any exception, including a malformed address rejected by URI.create, is
     * shown in an error dialog.
     */
    private void jBtnBuyActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            String buyUrl = ProductEdition.purchaseUrl();
            if (!"".equals(buyUrl)) {
                com.peltalia.pos.util.WebPage.openWebpage(URI.create(buyUrl));
            }
        } catch (Exception ex) {
            javax.swing.JOptionPane.showMessageDialog(this, "Browser Failed:"+ex.toString(),"Tillbox Activation", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Runs whatever command the "Network.Manager" configuration property holds. A missing property
     * or a failed launch surfaces as an exception and is reported in a dialog.
     */
    private void m_jOnlineActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            String strNetworkManager = StringUtils.config.getProperty("Network.Manager");
            Runtime.getRuntime().exec(strNetworkManager);           
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(this, "Network manager failed:"+e.toString(),"Tillbox", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Only the Activate button is disabled here; ActivateNow re-enables all controls through
     * setActivationControlsEnabled when it finishes, whatever the outcome.
     */
    private void jBtnActivateActionPerformed(java.awt.event.ActionEvent evt) {
        jBtnActivate.setEnabled(false);
        ActivateNow ACT = new ActivateNow();
        Thread THR = new Thread(ACT);
        THR.start();

    }
                                             
    /**
     * Validates the typed serial and, if it is non-empty, activates it off the event thread.
     * Network errors and other failures become status messages, and the controls are always
     * re-enabled at the end.
     */
    public class ActivateNow implements Runnable
    {
        public void run() 
        {
            // The pattern allows only letters, digits and hyphens, and it also accepts an empty
            // string. So "AB-12" proceeds, "AB 12" gets the invalid-characters message, and an
            // empty field passes but is skipped by the length check below.
            if(jTextSerial.getText().trim().matches("^[a-zA-Z0-9-]*$"))//a regular string 
            {
                try
                {
                    SERIAL=jTextSerial.getText().trim();
                    if(SERIAL.length()>0) {
                        activateSerial(SERIAL);
                    }
                }
                catch(java.net.UnknownHostException e){
                    System.err.println(e.getMessage());
                    lblStatus.setText("<html>Internet not available. Please check your connection and try again.</html>");
                    ACTSTATUS=false;
                }
                catch(Exception e)
                {
                    System.err.println(e.getMessage());
                    lblStatus.setText("<html>Activation failed. Please contact Tillbox Support.</html>");
                    ACTSTATUS=false;
                }
            }
            else
            {
                lblStatus.setText("<html>Invalid characters in Serial Key.</html>");
            }
            setActivationControlsEnabled(true);
        }

    }

    /**
     * Asks the trial endpoint for a serial and activates it at once if the reply contains one.
     * Otherwise it opens the trial request page in a browser and tells the user to paste the
     * serial manually.
     */
    public class TrialNow implements Runnable {

        public void run() {
            try {
                lblStatus.setText("<html>Requesting 30-day trial...</html>");
                String trialUrl = buildTrialRequestUrl();
                String response = readUrl(trialUrl);
                // Accepts a bracket-tagged, JSON or bare-text serial; see extractSerial for the
                // lookup order.
                String trialSerial = extractSerial(response);
                if (trialSerial != null && trialSerial.length() > 0) {
                    // The received serial is placed in the text field so the user can see it, or
                    // retry with Activate if activation fails.
                    jTextSerial.setText(trialSerial);
                    activateSerial(trialSerial);
                } else {
                    lblStatus.setText("<html>Opening trial request page...</html>");
                    com.peltalia.pos.util.WebPage.openWebpage(URI.create(trialUrl));
                    lblStatus.setText("<html>Complete the trial request, then paste the serial key here and press Activate.</html>");
                }
            } catch (java.net.UnknownHostException e) {
                System.err.println(e.getMessage());
                lblStatus.setText("<html>Internet not available. Please check your connection and try again.</html>");
            } catch (Exception e) {
                System.err.println(e.getMessage());
                lblStatus.setText("<html>Trial request failed. Please use tillbox.example/trial or contact support.</html>");
            } finally {
                // After a successful activation the dialog has already been disposed, so the
                // controls are left disabled.
                if (!ACTSTATUS) {
                    setActivationControlsEnabled(true);
                }
            }
        }
    }

    /**
     * Sends one activation request and acts on the reply's bracket tags. It throws on network
     * errors, a missing device ID, or a STATUS that is not an integer, leaving the caller to
     * report the failure.
     */
    private void activateSerial(String serial) throws IOException {
        // Clears the global demo flag before the request is made, so it stays cleared even if
        // activation later fails.
        StringUtils.m_blIsDemo = false;
        lblStatus.setText("<html>Contacting Tillbox activation server...</html>");
        String dependentURL = getactivatelink();
        String activationId = getPrimaryMac();
        // With base "B", device ID "A1", serial "XY-12" and license type "L", the request goes to
        // "B/A1/XY-12/4.6-1/L".
        String activationUrl = dependentURL
                + "/" + activationId
                + "/" + serial
                + "/" + "4.6" + "-" + "1"
                + "/" + ProductEdition.licenseType();
        String response = readUrl(activationUrl);
        String message = extractTaggedValue(response, "MESSAGE");
        // A server MESSAGE is shown first. If the status then indicates success, it is replaced by
        // the signature-file message.
        if (message != null && message.length() > 0) {
            lblStatus.setText("<html>" + message + "</html>");
        }
        String statusValue = extractTaggedValue(response, "STATUS");
        // Any non-zero integer counts as success. "[STATUS]0[/STATUS]" or a missing STATUS tag is
        // a failure. A value such as "OK" makes parseInt throw NumberFormatException, which the
        // caller's generic catch reports.
        if (statusValue != null && Integer.parseInt(statusValue) != 0) {
            lblStatus.setText("<html>Generating signature file...</html>");
            writeLicenseFile(activationId, serial, response);
            ACTSTATUS = true;
            dispose();
        } else if (message == null || message.length() == 0) {
            lblStatus.setText("<html>Activation failed. Please check the serial key and try again.</html>");
        }
    }

    /**
     * Chooses the license pass from the reply's TRIAL tag and stores its hash as the signature,
     * together with the serial. Trial 1 uses ProductEdition.trialCode and marks the session as
     * trial. Trial 2 uses "device*serial*MONTHLY". Any other reply uses
     * ProductEdition.licenseCode.
     */
    private void writeLicenseFile(String activationId, String serial, String license) throws IOException {
        // The PDA edition refuses trial type 2 before anything is written; the IOException is
        // reported by the calling runnable as a failed activation.
        if (ProductEdition.isPda() && license.contains("[TRIAL]2[/TRIAL]")) {
            throw new IOException("PDA subscription activation is not supported.");
        }
        String licensePass = ProductEdition.licenseCode(activationId, serial);
        if (license.contains("[TRIAL]1[/TRIAL]")) {
            licensePass = ProductEdition.trialCode(activationId, serial);
            StringUtils.m_blIsTrial = true;
        } else if (license.contains("[TRIAL]2[/TRIAL]")) {
            licensePass = activationId + '*' + serial + "*MONTHLY";
        }
        File licenseFile = ProductEdition.licenseFile();
        // The signature is the decimal form of String.hashCode, so it may be negative, for example
        // "-123456".
        String signature = Integer.toString(licensePass.hashCode());
        String activatedAt = extractTaggedValue(license, "ACTIVATEDAT");
        // Only a type-1 trial with an ACTIVATEDAT tag stores a start time. If that tag is not a
        // valid long, the file is not written and an IOException is thrown instead.
        if (license.contains("[TRIAL]1[/TRIAL]") && activatedAt != null) {
            try {
                LicenseFile.write(licenseFile.toPath(), signature, serial, Long.parseLong(activatedAt));
            } catch (NumberFormatException e) {
                throw new IOException("Invalid trial activation time.", e);
            }
        } else {
            LicenseFile.write(licenseFile.toPath(), signature, serial);
        }
    }

    /**
     * Starts from the address on the trial page, or a built-in default when that lookup returned
     * an empty string. It then appends the device ID, version, edition source and trial length as
     * query parameters.
     */
    private String buildTrialRequestUrl() throws IOException {
        String configuredUrl = gettriallink();
        if (configuredUrl == null || configuredUrl.trim().length() == 0) {
            configuredUrl = "https://api.tillbox.example/trial";
        }
        // Fails with IOException before any request is made if no device ID is available.
        configuredUrl = appendParameter(configuredUrl, "mac", getPrimaryMac());
        configuredUrl = appendParameter(configuredUrl, "version", "4.6-1");
        configuredUrl = appendParameter(configuredUrl, "source", ProductEdition.isPda() ? "pda" : "pos");
        configuredUrl = appendParameter(configuredUrl, "trialDays", "30");
        return configuredUrl;
    }

    /**
     * Adds one URL-encoded name=value pair, using "?" for the first parameter and "&" after that.
     * For example, appending mac=A1 to "x" gives "x?mac=A1", and to "x?a=1" gives "x?a=1&mac=A1".
     * A null value is sent as an empty value, and if encoding throws, the URL is returned
     * unchanged.
     */
    private String appendParameter(String url, String name, String value) {
        try {
            String separator = url.indexOf('?') >= 0 ? "&" : "?";
            return url + separator
                    + URLEncoder.encode(name, "UTF-8")
                    + "="
                    + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Uses the first entry from RenderCheck.getActivationIds as the device ID that goes into
     * activation and trial requests; an empty list is an error.
     */
    private String getPrimaryMac() throws IOException {
        List<String> activationIds = RenderCheck.getActivationIds();
        if (activationIds.size() > 0) {
            return activationIds.get(0);
        }
        throw new IOException("Cannot determine a persistent activation device ID.");
    }

    /**
     * Performs a GET request with a 15-second connect timeout and a 20-second read timeout,
     * decoding the body as UTF-8. Lines are joined without separators, so a body of "a", newline,
     * "b" is returned as "ab". The connection is disconnected even when reading throws.
     */
    private String readUrl(String url) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "text/plain,application/json,text/html,*/*");
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder result = new StringBuilder("");
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            reader.close();
            return result.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Looks for the serial in this order: a [SERIAL] tag, then the JSON string fields "serial",
     * "serialKey" and "key", then the whole trimmed body if it is 8 to 80 letters, digits or
     * hyphens. A body of {"serialKey":"AB-123"} yields "AB-123", a bare "ABCD-1234" is accepted,
     * and "ABC" yields null.
     */
    private String extractSerial(String response) {
        String value = extractTaggedValue(response, "SERIAL");
        if (value == null) {
            value = extractJsonString(response, "serial");
        }
        if (value == null) {
            value = extractJsonString(response, "serialKey");
        }
        if (value == null) {
            value = extractJsonString(response, "key");
        }
        if (value == null && response != null) {
            String trimmed = response.trim();
            if (trimmed.matches("^[a-zA-Z0-9-]{8,80}$")) {
                value = trimmed;
            }
        }
        return value == null ? null : value.trim();
    }

    /**
     * Returns the trimmed text between the first opening tag and the first closing tag. For
     * example, "[STATUS] 1 [/STATUS]" with "STATUS" gives "1". It returns null when either tag is
     * missing or the first closing tag comes before the first opening tag.
     */
    private String extractTaggedValue(String content, String tagName) {
        if (content == null || tagName == null) {
            return null;
        }
        String startTag = "[" + tagName + "]";
        String endTag = "[/" + tagName + "]";
        int startIndex = content.indexOf(startTag);
        int endIndex = content.indexOf(endTag);
        if (startIndex < 0 || endIndex <= startIndex) {
            return null;
        }
        return content.substring(startIndex + startTag.length(), endIndex).trim();
    }

    /**
     * Matches "name" : "value", allowing whitespace around the colon, and returns the first
     * trimmed match. The value must be non-empty and ends at the first double quote, so {"key":""}
     * gives null.
     */
    private String extractJsonString(String content, String fieldName) {
        if (content == null || fieldName == null) {
            return null;
        }
        // Pattern.quote keeps regex characters in the field name literal; only the surrounding
        // quotes, colon and whitespace are pattern syntax.
        Pattern pattern = Pattern.compile("\"" + Pattern.quote(fieldName) + "\"\\s*:\\s*\"([^\"]+)\"");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    /**
     * Queues the change on the Swing event thread with invokeLater, so worker threads can call it;
     * the controls change some time after the call returns.
     */
    private void setActivationControlsEnabled(final boolean isEnabled) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                jTextSerial.setEnabled(isEnabled);
                jBtnActivate.setEnabled(isEnabled);
                jBtnBuy.setEnabled(isEnabled);
                jBtnTrial.setEnabled(isEnabled);
            }
        });
    }

    /**
     * Fetches the activation page and returns the text between its first [url] and [/url] markers,
     * which activateSerial uses as the base of the request path. IOExceptions, including an
     * unknown host, go to the caller.
     */
    private String getactivatelink() throws IOException
    {
      URL url;
      url = new URL(ACTIVATE_URL);
      HttpURLConnection conn=(HttpURLConnection)url.openConnection();
      conn.setDoOutput(true);
      BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      String line;
      StringBuilder html = new StringBuilder("");
      while ((line = rd.readLine()) != null){
        html.append(line);
      }
      int begin = html.indexOf("[url]");
      int end = html.indexOf("[/url]");
      return(html.substring(begin+"[url]".length(), end));
   }

  /**
     * Refreshes the online indicator on each timer tick.
     */
    private class OnlineCheckTimerListener implements ActionListener {
        /**
         * Stopping the timer first keeps ticks from piling up while the icon is updated; if
         * anything throws, restart still brings the timer back.
         */
        public void actionPerformed(ActionEvent e) {
            try{
                m_jtimer.stop();
                isOnline();
                m_jtimer.start();
            }catch(Exception ex)
            {
              m_jtimer.restart();
            }             
        }
    }
   
    
    /**
     * Internet Connection is checking itself at regular intervals to see
     * if there is an internet connection available or not.
     * 
     */
    public class InternetConnectionObserver implements Observer {
        /**
         * Constructor
         * @param observable Observable object.
         */
        public InternetConnectionObserver(ConnectionObservable observable)
        {
            // Registers before starting the thread so no state change published by the observable
            // is missed.
            observable.addObserver(this);
            Thread thread = new Thread(observable);
            thread.start();
        }
        /**
         * Method that gets called by the observer when the Observable's
         * state does change.
         * @param updatedObservable Observable that did call the update.
         * @param object data which has been sent by the observable.
         */
         @Override
        public void update(Observable updatedObservable, Object object) {
           // Assumes every notification carries an InternetConnectionState; any other argument
           // type would throw ClassCastException inside the observable's notifying thread.
           InternetConnectionState connectionState = (InternetConnectionState)object;
            if (connectionState.getState() == true)
            {
               // Copies the reported state into the shared global flag that StringUtils exposes,
               // then refreshes the icon below.
               StringUtils.m_blIsOnline = true;
            }
            else{
                StringUtils.m_blIsOnline = false;
            }
            ActivateDialog.this.isOnline();
        }
    }
    
    /**
     * Sets the network button icon by asking the connection observable directly, rather than
     * reading the global flag set in update.
     */
    private void isOnline()
    {
        if(observableConnection.isInternetConnectionAvailable())
        {
             m_jOnline.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/online.png")));
        }
        else{
              m_jOnline.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/offline.png")));
        }
        m_jOnline.repaint();
    }
    
    /**
     * Assigned in the constructor to the observer that keeps the online state and icon in step
     * with the connection observable.
     */
    InternetConnectionObserver internetConnectionObserver;
    private javax.swing.JButton jBtnActivate;
    private javax.swing.JButton jBtnBuy;
    private javax.swing.JButton jBtnTrial;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JTextField jTextSerial;
    private javax.swing.JLabel lblStatus;
    private javax.swing.JButton m_jOnline;
    // End of variables declaration

}
