/*
 * Modal Swing dialog that pushes product lookup data from the database to a networked label scale
 * through a device SDK. On opening, products are loaded from the scale data bean into the left
 * list, and the right text area takes hot-key lines typed by the user. Connect initialises the SDK
 * and probes the device at the entered IP. Only a successful probe sets the connected flag that
 * every transfer button checks. Each transfer first writes a tab-separated text file in the user's
 * home directory, then passes that file's absolute path to the device service's upload call; Exit
 * finalises the SDK and closes the dialog.
 */
package com.bravatra.scale;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.gui.JMessageDialog;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.ProcessAction;
import com.bravatra.scale.aclas.AclasDeviceService;
import com.bravatra.scale.aclas.Aclassdk;
import com.bravatra.scale.aclas.PuDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs as a ProcessAction: the host calls execute, which shows the dialog and does not return
 * until the dialog is closed.
 */
public class JPanelSyncScale extends javax.swing.JDialog implements ProcessAction {

    private AppView m_App;
    /**
     * Data bean looked up by its fully qualified class name and cast; it supplies the product
     * rows.
     */
    private DataLogicScale m_dlScale;

    /**
     * Products from the last successful load, feeding both the list model and the rows of plu.txt.
     * It stays null if the first load throws, which is why the PLU transfer handlers test it for
     * null before use.
     */
    private List<ScaleProductInfo> m_sentproducts;

    private ThreadedUDPClient client;

    /**
     * Result of the SDK initialise call from the latest Connect; being static, it is shared by
     * every instance of this dialog.
     */
    public static int initFlag = 0;
    /**
     * Created anew on each Connect with a non-blank IP, whether or not the probe then succeeds;
     * Exit uses the presence of this and the service to decide whether to finalise the SDK.
     */
    private PuDevice device;
    private AclasDeviceService aclasDeviceService;
    /**
     * True only when the latest Connect got non-null device info. It is reset to false at the
     * start of each attempt, so a failed reconnect blocks transfers until a later attempt
     * succeeds.
     */
    private boolean flag = false;


    public JPanelSyncScale(AppView oApp) {

        m_App = oApp;
        m_dlScale = (DataLogicScale) m_App.getBean("com.bravatra.scale.DataLogicScale");

        initComponents();
        // Replaces the field's design-time default with the configured IP. If the property is
        // absent, setText(null) leaves the field empty and Connect then does nothing until an IP
        // is typed.
        jIP.setText(oApp.getProperties().getProperty("Scale.Sync.IP"));
    }

    @Override
    public MessageInf execute() throws BasicException {

        this.setSize(750, 600);
        this.setModal(true);
        this.setLocationRelativeTo(null);

        // Products are loaded before setVisible because setVisible(true) on a modal dialog blocks
        // until the dialog is disposed; the null return therefore happens only after Exit or a
        // window close.
        loadProducts();

        this.setVisible(true);

        return null;
    }

    /**
     * The list model is replaced only when products exist, so an empty result keeps whatever model
     * was there. The count label is refreshed in both cases, for example "Products (0 Nos.)". If
     * the query throws, an error dialog is shown and the field and label keep their earlier state.
     */
    private void loadProducts() {
        try {
            m_sentproducts = m_dlScale.getScaleProducts();

            if (m_sentproducts.size() > 0) {
                this.m_jProductsList.setModel(new ComboBoxValModel(m_sentproducts));
            }

            jLabel2.setText("Products ("+m_sentproducts.size()+" Nos.)");

        } catch (Exception e) {
            JMessageDialog.showMessage(this, new MessageInf(-33554432, AppLocal.getIntString("message.notactive"), e));
        }
    }

    /**
     * Writes plu.txt in the user's home directory, replacing any earlier copy: a header row, then
     * one tab-separated row per loaded product with the code in both ID and ItemCode, the name, a
     * fixed label id of 1 and the price as printPriceSell formats it. For example, code 1001, name
     * Apple and a printed price of 2.50 give the row 1001, 1001, Apple, 1, 2.50 joined by tabs.
     * Returns false and sets the status label when there are no products or the write fails.
     */
    private boolean generatePLUFile(){
        try
        {
            if (this.m_jProductsList != null && this.m_sentproducts.size() > 0) {
                // Fixed path that both PLU transfer handlers rebuild independently to hand its
                // absolute path to the device service.
                File fs=new File(System.getProperty("user.home"),"plu.txt");
                try (OutputStream out = new FileOutputStream(fs)) {
                out.write("ID\tItemCode\tName1\tLabel1ID\tPrice".getBytes());
                // Rows end with the platform line separator, so the file uses CRLF on Windows and
                // LF elsewhere; getBytes uses the platform default charset, which decides how
                // non-ASCII product names are encoded.
                out.write(System.getProperty("line.separator").getBytes());

                // Every loaded product is written, regardless of any selection in the list.
                for(int i=0;i<m_sentproducts.size();i++) {

                    //ID
                    out.write(m_sentproducts.get(i).getCode().getBytes());
                    out.write("\t".getBytes());

                    //ItemCode
                    out.write(m_sentproducts.get(i).getCode().getBytes());
                    out.write("\t".getBytes());

                    //Name1
                    out.write(m_sentproducts.get(i).getName().getBytes());
                    out.write("\t".getBytes());

                    //Label1ID
                    out.write("1".getBytes());
                    out.write("\t".getBytes());

                    //Price
                    out.write(m_sentproducts.get(i).printPriceSell().getBytes());
                    out.write(System.getProperty("line.separator").getBytes());
                }

                out.close();
                }
                return true;
            }
            else
            {
                lblStatus.setText("No scale products!");
                return false;
            }
        }
        catch(Exception e)
        {
            // The exception message goes only to standard error; the user sees the generic status
            // text.
            System.err.println(e.getMessage());
            lblStatus.setText("PLU File Error!");
            return false;
        }
    }

    /**
     * Writes plu-empty.txt with the same header as plu.txt, followed by ten rows whose five
     * columns all hold 0. It needs no products and fails only if the file cannot be written.
     */
    private boolean generateEmptyPLUFile(){
        try
        {
            File fs=new File(System.getProperty("user.home"),"plu-empty.txt");
            OutputStream out = new FileOutputStream(fs);
            out.write("ID\tItemCode\tName1\tLabel1ID\tPrice".getBytes());
            out.write(System.getProperty("line.separator").getBytes());

            for(int i=0;i<10;i++) {

                out.write("0\t0\t0\t0\t0".getBytes());
                out.write(System.getProperty("line.separator").getBytes());
            }

            out.close();
            return true;
        }
        catch(Exception e)
        {
            System.err.println(e.getMessage());
            lblStatus.setText("PLU File Error!");
            return false;
        }
    }

    /**
     * Turns the text area into plu-hot.txt: a two-column header, then one row per input line that
     * splits into exactly two fields. Each line is split on single spaces first and, when that
     * does not give two parts, on tabs. So "3 1001" and "3<tab>1001" both become the row 3 and
     * 1001 joined by a tab, while "3  1001" with two spaces, "3 10 01" or a blank line are dropped
     * without notice.
     */
    private boolean generateHotPLUFile(){
        try
        {
            // An empty text area writes nothing and reports through the status label. Text made
            // only of spaces still passes this check, and because no line in it splits into two
            // fields, the file gets only the header.
            if (!jTextArea1.getText().isEmpty()) {
                File fs=new File(System.getProperty("user.home"),"plu-hot.txt");
                OutputStream out = new FileOutputStream(fs);
                out.write("ButtonIndex\tButtonValue".getBytes());
                out.write(System.getProperty("line.separator").getBytes());

                // text area content always uses '\n' as line break, whatever the platform
                for(String line : jTextArea1.getText().split("\\r?\\n")){
                    String[] splt = line.split(" ");
                    if (splt.length == 2) {
                        //ButtonIndex
                        out.write(splt[0].getBytes());
                        out.write("\t".getBytes());

                        //ButtonValue
                        out.write(splt[1].getBytes());
                        out.write(System.getProperty("line.separator").getBytes());
                    } else {
                        splt = line.split("\t");
                        if (splt.length == 2) {
                            //ButtonIndex
                            out.write(splt[0].getBytes());
                            out.write("\t".getBytes());

                            //ButtonValue
                            out.write(splt[1].getBytes());
                            out.write(System.getProperty("line.separator").getBytes());
                        }
                    }
                }

                out.close();
                return true;
            }
            else
            {
                lblStatus.setText("No scale products!");
                return false;
            }
        }
        catch(Exception e)
        {
            System.err.println(e.getMessage());
            lblStatus.setText("PLU File Error!");
            return false;
        }
    }

    /**
     * Writes plu-hot-empty.txt with the hot-key header followed by five rows, each holding a
     * single 0 and no second column.
     */
    private boolean generateEmptyHotPLUFile(){
        try
        {
            File fs=new File(System.getProperty("user.home"),"plu-hot-empty.txt");
            OutputStream out = new FileOutputStream(fs);
            out.write("ButtonIndex\tButtonValue".getBytes());
            out.write(System.getProperty("line.separator").getBytes());

            for(int i=0;i<5;i++) {

                //ButtonIndex
                out.write("0".getBytes());
                out.write(System.getProperty("line.separator").getBytes());
            }

            out.close();
            return true;
        }
        catch(Exception e)
        {
            System.err.println(e.getMessage());
            lblStatus.setText("PLU File Error!");
            return false;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel2 = new javax.swing.JLabel();
        jBtnDownloadHot = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jLabel3 = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        m_jProductsList = new javax.swing.JList();
        lblStatus = new javax.swing.JLabel();
        jBtnDownloadPLU = new javax.swing.JButton();
        jBtnDeleteHot = new javax.swing.JButton();
        jBtnDeletePLU = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jIP = new javax.swing.JTextField();
        jBtnConnect = new javax.swing.JButton();
        jBtnExit = new javax.swing.JButton();
        jBtnUploadPLU = new javax.swing.JButton();
        jBtnUploadHot = new javax.swing.JButton();

        setTitle("Sync Scale");
        setMaximumSize(new java.awt.Dimension(750, 450));
        setMinimumSize(new java.awt.Dimension(750, 450));
        setPreferredSize(new java.awt.Dimension(750, 450));
        // Grid rows: row 0 holds the IP field with Connect and Exit, row 2 the status label across
        // both columns, row 3 the headings, row 5 the product list in column 1 and the hot-key
        // text area in column 2, and rows 7 to 9 the upload, download and delete buttons under
        // each column.
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jLabel2.setText("Products");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
        getContentPane().add(jLabel2, gridBagConstraints);

        jBtnDownloadHot.setText("Download Hot PLU");
        jBtnDownloadHot.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnDownloadHot.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnDownloadHot.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnDownloadHot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnDownloadHotActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
        getContentPane().add(jBtnDownloadHot, gridBagConstraints);

        jScrollPane1.setMinimumSize(new java.awt.Dimension(300, 200));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(300, 200));

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jTextArea1.setMaximumSize(new java.awt.Dimension(32767, 32767));
        jTextArea1.setMinimumSize(new java.awt.Dimension(300, 200));
        jTextArea1.setPreferredSize(new java.awt.Dimension(300, 200));
        jScrollPane1.setViewportView(jTextArea1);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        getContentPane().add(jScrollPane1, gridBagConstraints);

        jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jLabel3.setText("Hot PLU");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
        getContentPane().add(jLabel3, gridBagConstraints);

        jScrollPane2.setMinimumSize(new java.awt.Dimension(300, 200));
        jScrollPane2.setPreferredSize(new java.awt.Dimension(300, 200));

        // Single selection; the transfers read the loaded product list, not this selection.
        m_jProductsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        m_jProductsList.setMaximumSize(new java.awt.Dimension(32767, 32767));
        m_jProductsList.setMinimumSize(new java.awt.Dimension(300, 200));
        m_jProductsList.setPreferredSize(new java.awt.Dimension(300, 200));
        jScrollPane2.setViewportView(m_jProductsList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        getContentPane().add(jScrollPane2, gridBagConstraints);

        // JLabel renders text starting with <html> as HTML, which the handlers use to show success
        // in green and failures in red.
        lblStatus.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
        lblStatus.setText("Status");
        lblStatus.setMaximumSize(new java.awt.Dimension(50, 200));
        lblStatus.setMinimumSize(new java.awt.Dimension(50, 100));
        lblStatus.setPreferredSize(new java.awt.Dimension(50, 100));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        getContentPane().add(lblStatus, gridBagConstraints);

        jBtnDownloadPLU.setText("Download PLU");
        jBtnDownloadPLU.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnDownloadPLU.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnDownloadPLU.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnDownloadPLU.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnDownloadPLUActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
        getContentPane().add(jBtnDownloadPLU, gridBagConstraints);

        jBtnDeleteHot.setText("Delete All HOT PLU");
        jBtnDeleteHot.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnDeleteHot.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnDeleteHot.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnDeleteHot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnDeleteHotActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 9;
        getContentPane().add(jBtnDeleteHot, gridBagConstraints);

        jBtnDeletePLU.setText("Delete All PLU");
        jBtnDeletePLU.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnDeletePLU.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnDeletePLU.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnDeletePLU.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnDeletePLUActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        getContentPane().add(jBtnDeletePLU, gridBagConstraints);

        jPanel1.setMaximumSize(new java.awt.Dimension(300, 50));

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jLabel1.setText("IP");
        jPanel1.add(jLabel1);

        jIP.setText("192.168.1.87");
        jIP.setMinimumSize(new java.awt.Dimension(90, 20));
        jIP.setPreferredSize(new java.awt.Dimension(90, 20));
        jPanel1.add(jIP);

        jBtnConnect.setText("Connect");
        jBtnConnect.setMaximumSize(new java.awt.Dimension(100, 40));
        jBtnConnect.setMinimumSize(new java.awt.Dimension(100, 40));
        jBtnConnect.setPreferredSize(new java.awt.Dimension(100, 40));
        jBtnConnect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnConnectActionPerformed(evt);
            }
        });
        jPanel1.add(jBtnConnect);

        jBtnExit.setText("Exit");
        jBtnExit.setMaximumSize(new java.awt.Dimension(100, 40));
        jBtnExit.setMinimumSize(new java.awt.Dimension(100, 40));
        jBtnExit.setPreferredSize(new java.awt.Dimension(100, 40));
        jBtnExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnExitActionPerformed(evt);
            }
        });
        jPanel1.add(jBtnExit);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        getContentPane().add(jPanel1, gridBagConstraints);

        jBtnUploadPLU.setText("Upload PLU");
        jBtnUploadPLU.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnUploadPLU.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnUploadPLU.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnUploadPLU.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnUploadPLUActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.ipady = 4;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
        getContentPane().add(jBtnUploadPLU, gridBagConstraints);

        jBtnUploadHot.setText("Upload Hot PLU");
        jBtnUploadHot.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnUploadHot.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnUploadHot.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnUploadHot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnUploadHotActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 0);
        getContentPane().add(jBtnUploadHot, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Does nothing unless the IP field has non-blank text. SDK initialisation errors are caught
     * and shown, but the device probe still runs afterwards, so the status label ends with the
     * probe's outcome.
     */
    private void jBtnConnectActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnConnectActionPerformed
        if(jIP.getText().trim().length() > 0)
        {
            try {
                initFlag = Aclassdk.INSTANCE.AclasSDK_Initialize(null);
                lblStatus.setText("<html><font color=green>SDK Loaded.");
            } catch (Exception e) {
                e.printStackTrace();
                lblStatus.setText("<html><font color=red>SDK Failed.");
            }

            flag = false;
            // Each attempt replaces the previous device and service objects, and the device is
            // given the trimmed IP.
            device = new PuDevice();
            device.setIp(jIP.getText().trim());
            aclasDeviceService = new AclasDeviceService();
            try{
                // A non-null info string is the only test of a live connection; a null result or
                // any exception leaves the flag false.
                String info = aclasDeviceService.getDeviceInfo(device);
                if (info != null) {
                    flag = true;
                    lblStatus.setText("<html><font color=green>Connected.");
                } else {
                    lblStatus.setText("<html><font color=red>Connection failed.");
                }
            }catch(Exception e){
                lblStatus.setText("<html><font color=red>Connection failed.");
            }
        }
    }//GEN-LAST:event_jBtnConnectActionPerformed

    /**
     * Finalises the SDK only when a Connect has created the device and service, even if that
     * connection failed, and then closes the dialog; any exception in this block is swallowed.
     */
    private void jBtnExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnExitActionPerformed
        try{
            if(device!=null&&aclasDeviceService!=null){
                Aclassdk.INSTANCE.AclasSDK_Finalize();
            }
            // Disposing ends the blocking setVisible call in execute, which then returns.
            this.dispose();
        }catch(Exception e){
        }
    }//GEN-LAST:event_jBtnExitActionPerformed

    /**
     * Requires a successful Connect and at least one loaded product; the same "connect first"
     * message appears whether the connection or the products are missing. It regenerates plu.txt
     * and passes its path with the boolean pair true, false, where Upload PLU sends the same file
     * with false, false.
     */
    private void jBtnDownloadPLUActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnDownloadPLUActionPerformed
        if(device!=null&&aclasDeviceService!=null&&flag&&this.m_jProductsList != null && this.m_sentproducts != null && this.m_sentproducts.size() > 0){
            try{
                if(generatePLUFile()){
                    File fs=new File(System.getProperty("user.home"),"plu.txt");
                    aclasDeviceService.uploadPLU(device, fs.getAbsolutePath(), true, false);
                }
            }catch(Exception e){
                lblStatus.setText("Connection failed!");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }
    }//GEN-LAST:event_jBtnDownloadPLUActionPerformed

    /**
     * Sends plu-hot-empty.txt with the boolean pair false, true, the same pair Upload Hot PLU
     * uses. It also requires the hot-key text area to be non-empty, although the generated file
     * does not use that text.
     */
    private void jBtnDeleteHotActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnDeleteHotActionPerformed
        if(device!=null&&aclasDeviceService!=null&&flag&&!jTextArea1.getText().isEmpty()){
            try{
                if(generateEmptyHotPLUFile()){
                    File fs=new File(System.getProperty("user.home"),"plu-hot-empty.txt");
                    aclasDeviceService.uploadPLU(device, fs.getAbsolutePath(), false, true);
                }
            }catch(Exception e){
                lblStatus.setText("Connection failed!");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }
    }//GEN-LAST:event_jBtnDeleteHotActionPerformed

    /**
     * Only the connection is checked, since the zero-filled plu-empty.txt needs no products; the
     * file goes out with the pair false, false.
     */
    private void jBtnDeletePLUActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnDeletePLUActionPerformed
        if(device!=null&&aclasDeviceService!=null&&flag){
            try{
                if(generateEmptyPLUFile()){
                    File fs=new File(System.getProperty("user.home"),"plu-empty.txt");
                    aclasDeviceService.uploadPLU(device, fs.getAbsolutePath(), false, false);
                }
            }catch(Exception e){
                lblStatus.setText("Connection failed!");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }
    }//GEN-LAST:event_jBtnDeletePLUActionPerformed

    private void jBtnDownloadHotActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnDownloadHotActionPerformed
    }//GEN-LAST:event_jBtnDownloadHotActionPerformed

    /**
     * Same guard and same plu.txt as Download PLU; only the first boolean passed to uploadPLU
     * differs.
     */
    private void jBtnUploadPLUActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnUploadPLUActionPerformed
        if(device!=null&&aclasDeviceService!=null&&flag&&this.m_jProductsList != null && this.m_sentproducts != null && this.m_sentproducts.size() > 0){
            try{
                if(generatePLUFile()){
                    File fs=new File(System.getProperty("user.home"),"plu.txt");
                    aclasDeviceService.uploadPLU(device, fs.getAbsolutePath(), false, false);
                }
            }catch(Exception e){
                lblStatus.setText("Connection failed!");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }
    }//GEN-LAST:event_jBtnUploadPLUActionPerformed

    /**
     * Builds plu-hot.txt from the text area and sends it with the pair false, true. If
     * generateHotPLUFile fails it sets its own status text and nothing is sent.
     */
    private void jBtnUploadHotActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnUploadHotActionPerformed
        if(device!=null&&aclasDeviceService!=null&&flag&&!jTextArea1.getText().isEmpty()){
            try{
                if(generateHotPLUFile()){
                    File fs=new File(System.getProperty("user.home"),"plu-hot.txt");
                    aclasDeviceService.uploadPLU(device, fs.getAbsolutePath(), false, true);
                }
            }catch(Exception e){
                // Exceptions from the device service set plain status text, without the HTML
                // colour the other messages use.
                lblStatus.setText("Connection failed!");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }
    }//GEN-LAST:event_jBtnUploadHotActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBtnConnect;
    private javax.swing.JButton jBtnDeleteHot;
    private javax.swing.JButton jBtnDeletePLU;
    private javax.swing.JButton jBtnDownloadHot;
    private javax.swing.JButton jBtnDownloadPLU;
    private javax.swing.JButton jBtnExit;
    private javax.swing.JButton jBtnUploadHot;
    private javax.swing.JButton jBtnUploadPLU;
    private javax.swing.JTextField jIP;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JLabel lblStatus;
    private javax.swing.JList m_jProductsList;
    // End of variables declaration//GEN-END:variables
}
