/*
 * Provides a modal dialog that moves product (PLU) rows and hot-key rows between the point-of-sale
 * database and a networked scale, through the device wrappers in com.bravatra.scale.aclas.
 * Products come from DataLogicScale and get a TaxInfo each. They then fill both a check-box list
 * and a tab-separated key list in the text area, where the user ticks products or edits keys. Each
 * transfer button writes a tab-separated file under the user's home directory and passes its path,
 * with the device built by Connect, to AclasDeviceService.uploadPLU. Connect must run first,
 * because device and aclasDeviceService stay null until then. SDK progress comes back through
 * taskProgressBack, and Exit finalizes the shared SDK instance and hides the dialog, which ends
 * the modal wait in execute.
 */
package com.bravatra.scale;

import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.ProcessAction;
import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.ticket.TaxInfo;
import com.bravatra.scale.aclas.AclasDeviceService;
import com.bravatra.scale.aclas.Aclassdk;
import com.bravatra.scale.aclas.PuDevice;
import com.sun.jna.Pointer;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListCellRenderer;

/**
 * Implements ProcessAction so the host application can open the dialog by calling execute; the
 * dialog holds its own product list and device connection between button presses.
 */
public class JPanelSyncScale extends javax.swing.JDialog implements ProcessAction  {

    /**
     * Application context, used to look up the data-logic beans and the saved scale IP property.
     */
    private AppView m_App;
    private DataLogicScale m_dlScale;
    protected DataLogicSales dlSales;
    
    /**
     * Products from the last loadProducts call, shared by the check-box list model, selectAll,
     * generatePLUFile and the upload check; each item's own selected flag marks it for upload.
     */
    private List<ScaleProductInfo> m_sentproducts;
    
    private ThreadedUDPClient client;
    
    //aclas
    public static int initFlag = 0;
    /**
     * Target scale, created by Connect with the trimmed IP text; every transfer handler passes it
     * to uploadPLU.
     */
    private PuDevice device;
    /**
     * Per-dialog service object created by Connect; the transfer handlers treat it being non-null
     * as "connected", together with the static AclasDeviceService.instance.
     */
    private AclasDeviceService aclasDeviceService;
    /**
     * Progress callback handed to every uploadPLU call; it is built in the constructor so it
     * exists before any transfer can start.
     */
    Aclassdk.TaskProgressBack taskProgressBack;
    private boolean flag = false;
    
    /**
     * File names resolved against the user.home system property; upload and empty files are
     * rewritten before each send, while the download names give the path where the scale's data is
     * written.
     */
    public String uploadPLUFile = "plu-upload.txt";
    public String downloadPLUFile = "plu-download.txt";
    public String emptyPLUFile = "plu-empty.txt";

    public String uploadHotPLUFile = "plu-hot-upload.txt";
    public String downloadHotPLUFile = "plu-hot-download.txt";
    public String emptyHotPLUFile = "plu-hot-empty.txt";

    /**
     * Tax rows read once in the constructor; taxeslogic turns each product's tax category into the
     * TaxInfo that loadProducts attaches.
     */
    private SentenceList senttax;
    private TaxesLogic taxeslogic;
    
    
    /**
     * Creates new form JPanelSyncScale
     * @param app
     */
    public JPanelSyncScale(AppView app) {
        
        // The beans are fetched before initComponents, and jIP is set only after it, because
        // initComponents creates the field and fills it with its default address.
        m_App = app;
        m_dlScale = (DataLogicScale) m_App.getBean("com.bravatra.scale.DataLogicScale");
        dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
        initComponents();
        // Replaces the address typed in initComponents with the Scale.Sync.IP property; if the
        // property is absent, setText(null) leaves the field empty.
        jIP.setText(m_App.getProperties().getProperty("Scale.Sync.IP"));
        // Grouping the two radio buttons makes them mutually exclusive; initComponents preselects
        // jWeighEmbedded, and generatePLUFile reads that choice for two columns of each row.
        final ButtonGroup priceType = new ButtonGroup();
        priceType.add(jWeighEmbedded);
        priceType.add(jPriceEmbedded);
        getContentPane().setBackground(LAFColors.COLOR_PANEL_LIGHT);
        
        // If the tax list cannot be read, taxeslogic stays null and only the status label reports
        // it; loadProducts calls it for each product it loads.
        try {
            senttax = dlSales.getTaxList();
            List<TaxInfo> taxlist = senttax.list();
            taxeslogic = new TaxesLogic(taxlist);
        }catch(Exception te) {
            lblStatus.setText("<html><font color=red>Error reading taxes.");
        }
        
        // Reports SDK progress as a percentage of current over total. For example, current 50 and
        // total 200 give 25.0, shown as "Working...25%"; only a value of 100 or more switches the
        // label to "Task completed.".
        taskProgressBack = new Aclassdk.TaskProgressBack() {
            @Override
            public void TASSDKOnProgressEvent(Integer code, Integer current, Integer total, Pointer pointer) {
                // A zero or negative count on either side resets the bar to 0 instead of dividing,
                // so a total of 0 never reaches the division.
                if (current > 0 && total > 0){
                    try{
                        double temp = ((double)current/total)*100;
                        jProgressBar1.setValue((int) temp);
                        if(temp >= 100)
                            lblStatus.setText("<html><font color=yellow>Task completed.");
                        else
                            lblStatus.setText("<html><font color=yellow>Working..." + (int)temp + "%");
                    }catch(Exception pe){
                        lblStatus.setText("<html><font color=red>Error: " + pe.getMessage());
                    }
                }else{
                    jProgressBar1.setValue(0);
                }
                // Repainting and revalidating after each event makes the new bar value and status
                // text show while a transfer is still running.
                jProgressBar1.repaint();
                repaint();
                revalidate();
            }
        };
        
        // ItemListener fires on both ticking and unticking, so each change reloads products with
        // the new filter and also rewrites the hot-key text area.
        chkScalable.addItemListener((ItemEvent e) -> {
            loadProducts(chkScalable.isSelected());
        });
        
        // Pushes the master check box state into every product's selected flag; it only acts on a
        // change, not on the initial ticked state set in initComponents.
        chkSelect.addItemListener((ItemEvent e) -> {
            selectAll(chkSelect.isSelected());
        });
        
        // The custom renderer draws each product's own selected flag as a check box, so the list's
        // single selection only matters for the click handler's row lookup.
        m_jProductsList.setCellRenderer(new CheckListRenderer());
        m_jProductsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        m_jProductsList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Toggles the item's own selected flag, which generatePLUFile reads; the list
                // selection itself is not used. locationToIndex returns -1 only for an empty list;
                // a click outside the nearest row's bounds is ignored.
                JList<ScaleProductInfo> list = (JList<ScaleProductInfo>) e.getSource();
                int index = list.locationToIndex(e.getPoint());
                if (index < 0 || !list.getCellBounds(index, index).contains(e.getPoint())) {
                    return;
                }
                ScaleProductInfo item = list.getModel().getElementAt(index);
                item.setSelected(!item.isSelected());
                list.repaint(list.getCellBounds(index, index));
            }
        });
           
    }

    /**
     * A single JCheckBox is reused for every row: each call overwrites enabled state, tick, font,
     * colours and text, so nothing carries over between rows. The list's isSelected and
     * cellHasFocus arguments are ignored, so the list selection never changes how a row looks.
     */
    class CheckListRenderer extends JCheckBox implements ListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,boolean isSelected, boolean cellHasFocus) {
            setEnabled(list.isEnabled());
            // The cast requires every model element to be a ScaleProductInfo, which holds while
            // the model comes from loadProducts.
            setSelected(((ScaleProductInfo) value).isSelected());
            setFont(list.getFont());
            setBackground(Color.WHITE);
            setForeground(Color.BLACK);
            setText(value.toString());
            return this;
        }
    }  
    
    /**
     * Sizes and centres the dialog, loads products with the current Scalable filter, then shows
     * it. Because the dialog is modal, setVisible(true) blocks until Exit hides it, and only then
     * does execute return null.
     */
    @Override
    public MessageInf execute() {

        setSize(600, 680);
        setModal(true);
        setLocationRelativeTo(null);
        loadProducts(chkScalable.isSelected());
        setVisible(true);
        return null;
    }
    
    /**
     * Reloads m_sentproducts from DataLogicScale, attaches a TaxInfo to each product from its tax
     * category, shows them in the list, and rebuilds the hot-key text area from the first
     * products. Any exception, including one from the tax lookup, is shown in a message dialog,
     * and the steps after the failing one are skipped.
     */
    private void loadProducts(boolean scalable) {
        try {
            m_sentproducts = m_dlScale.getScaleProducts(scalable);
            for(int i=0;i<m_sentproducts.size();i++){
                TaxInfo taxinfo = taxeslogic.getTaxInfo(m_sentproducts.get(i).getTaxCategoryID(),null);
                m_sentproducts.get(i).setTax(taxinfo);
            }
            // The list model is replaced only when products were found, so an empty result keeps
            // whatever model the list already had.
            if(m_sentproducts.size() >0)
                m_jProductsList.setModel(new ComboBoxValModel(m_sentproducts));
             
            // At most 224 products get a hot-key line, matching the 224 key slots that
            // generateHotPLUFile and generateEmptyHotPLUFile write. With 300 products, keys 1 to
            // 224 are filled; with 10 products, keys 1 to 10 are filled.
            int rows = 224;
            if(m_sentproducts.size() < 224)
                rows = m_sentproducts.size();
            
            // Clearing the text area means any hot-key list the user typed is lost on every
            // reload, including one caused by toggling Scalable.
            jTextArea1.setText("");
            String code;
            for(int x=0;x<rows;x++){
                
                // Keeps only the last five characters of a long code, so a code of 7501234567890
                // becomes 67890, while a code of five characters or fewer passes through
                // unchanged. generatePLUFile applies the same rule, so the key list and the
                // uploaded PLU IDs use matching codes.
                if(m_sentproducts.get(x).getCode().length() > 5){
                    code = m_sentproducts.get(x).getCode().substring(
                            m_sentproducts.get(x).getCode().length() - 5,
                            m_sentproducts.get(x).getCode().length());
                }else{
                    code = m_sentproducts.get(x).getCode();
                }
                // Each line is "index TAB code", the exact two-field form that generateHotPLUFile
                // accepts; for example, the first product gives "1\t67890".
                jTextArea1.append((x + 1) + "\t" + code + "\n");
            }
            
            // Shows the total number of products loaded, not the number of hot-key lines written.
            jLabel2.setText(m_sentproducts.size() + " Products ");
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
        
    }
    
    /**
     * Sets the selected flag of every loaded product and repaints each row so the check boxes
     * update at once; any exception is shown in a message dialog.
     */
    private void selectAll(boolean all) {
        
        try {
            if(m_sentproducts.size() >0){
                for(int x=0;x<m_sentproducts.size();x++){
                    m_sentproducts.get(x).setSelected(all);
                    m_jProductsList.repaint(m_jProductsList.getCellBounds(x, x));
                }
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
        
    }
    
    /**
     * Writes one tab-separated row per selected product under an eight-column header and returns
     * true once the file is closed. That includes the case where no product is ticked and only the
     * header is written. It returns false, with a status message, when no products are loaded or
     * writing fails.
     */
    private boolean generatePLUFile(String fileName){
        
        boolean rtn = false;
        try{
            String code;
            if(m_jProductsList != null && 
                    m_sentproducts.size() >0){
                
                File file = new File(System.getProperty("user.home"), fileName);
                // try-with-resources closes the stream even when a write throws; the catch below
                // then reports the failure.
                try (OutputStream out = new FileOutputStream(file)) {
                //header
                out.write("ID\tItemCode\tDepartmentID\tName1\tBarcodeType1\tLabel1ID\tPrice\tUnitID".getBytes());
                out.write("\r\n".getBytes());
                
                String desc = "";
                for(int x=0;x<m_sentproducts.size();x++){
                    if (m_sentproducts.get(x).isSelected()){
                        // Same last-five-characters rule as loadProducts, applied before trimming;
                        // the resulting code fills both the ID and ItemCode columns.
                        if(m_sentproducts.get(x).getCode().length() > 5){
                            code = m_sentproducts.get(x).getCode().substring(
                                    m_sentproducts.get(x).getCode().length() - 5,
                                    m_sentproducts.get(x).getCode().length());
                        }else{
                            code = m_sentproducts.get(x).getCode();
                        }
                        out.write(code.trim().getBytes());
                        out.write("\t".getBytes());
                        out.write(code.trim().getBytes());
                        out.write("\t".getBytes());
                                
                        // Fills the DepartmentID column: "25" when Weight Embedded is chosen, "22"
                        // when Price Embedded is chosen.
                        if(jWeighEmbedded.isSelected())
                            out.write("25".getBytes());
                        else
                            out.write("22".getBytes());
                        
                        out.write("\t".getBytes());
                        
                        // A name longer than 40 characters is cut to its first 39 characters, so a
                        // 45-character name keeps 39 characters while a name of exactly 40 keeps
                        // all 40; trim then drops surrounding spaces.
                        if(m_sentproducts.get(x).getName().length() > 40){
                            desc = m_sentproducts.get(x).getName().substring(0, 39);
                        }else{
                            desc = m_sentproducts.get(x).getName();
                        }
                        out.write(desc.trim().getBytes());
                        out.write("\t".getBytes());
                        // Fills the BarcodeType1 column, again switched by the embedded-type radio
                        // button; the following "1" fills Label1ID.
                        if(jWeighEmbedded.isSelected())
                            out.write("7".getBytes());
                        else
                            out.write("2".getBytes());
                        out.write("\t".getBytes());
                        out.write("1".getBytes());
                        out.write("\t".getBytes());
                        // The Price column takes the tax-inclusive sell price in String.valueOf
                        // form, and the final "4" fills UnitID; each row ends with CRLF like the
                        // header.
                        out.write(String.valueOf(m_sentproducts.get(x).getPriceSellTax()).getBytes());
                        out.write("\t".getBytes());
                        out.write("4".getBytes());
                        out.write("\r\n".getBytes());
                    }
                }
                }
                rtn = true;
            }else{
                rtn = false;
                lblStatus.setText("No scale products!");
            }
        }catch(Exception e){
            System.err.println(e.getMessage());
            rtn = false;
            lblStatus.setText("<html><font color=red>Error generating file.");
        }
        return rtn;
    }
    
    /**
     * Writes a five-column header followed by ten rows of a single "0", and returns true when the
     * file is closed. Delete All sends this file in place of real products.
     */
    private boolean generateEmptyPLUFile(String fileName){
        
        boolean rtn = false;
        try{
            // The same file name is overwritten on every call, so the file on disk always matches
            // the last delete request.
            File file = new File(System.getProperty("user.home"), fileName);
            OutputStream out = new FileOutputStream(file);
            out.write("ID\tItemCode\tName1\tLabel1ID\tPrice".getBytes());
            
            out.write("\r\n".getBytes());
            for(int x=0;x<10;x++){
                out.write("0".getBytes());
                out.write("\r\n".getBytes());
            }
            out.close();
            rtn = true;
        }catch(Exception e){
            System.err.println(e.getMessage());
            rtn = false;
            lblStatus.setText("<html><font color=red>Error generating file.");
        }
        return rtn;
    }
    
    //Hot key scale sync
    //ButtonIndex	ButtonValue lines, padded with empty keys up to 224
    private boolean generateHotPLUFile(String fileName){
        
        boolean rtn = false;
        try{
            if(!jTextArea1.getText().isEmpty()){
                
                File file = new File(System.getProperty("user.home"), fileName);
                OutputStream out = new FileOutputStream(file);
                //header
                out.write("ButtonIndex\tButtonValue".getBytes());
                out.write("\r\n".getBytes());
                 
                int index = 0;
                Set<String> usedKeys = new HashSet<>();
                
                // Splitting on an optional CR before LF accepts both Windows and Unix line endings
                // typed or pasted into the area.
                String[] lines = jTextArea1.getText().split("\\r?\\n");
                for(String line : lines){
                    String[] line2 = line.split("\t");
                    // Only lines with exactly two tab-separated fields are kept: "3\t12345" is
                    // written, while "3 12345" (space) and "3\t1\t2" are skipped. Because split
                    // drops trailing empty fields, "3\t" yields one field and is also skipped.
                    if(line2.length == 2){
                        // Accepted lines beyond the 224th are dropped, so index never exceeds 224
                        // before padding starts.
                        if(index < 224){
                            index++;
                            // Keys are recorded as trimmed text, and a key typed twice is written
                            // twice. The set only decides which numbers the padding skips, and
                            // "05" does not match padding key 5.
                            usedKeys.add(line2[0].trim());
                            out.write(line2[0].trim().getBytes());
                            out.write("\t".getBytes());
                            out.write(line2[1].trim().getBytes());
                            out.write("\r\n".getBytes());
                        }
                    }
                }
                
                // Pads the remaining key slots with value 0 so the file always has 224 data rows.
                // Padding uses the key numbers from 1 to 224 that were not typed: with keys 5, 6
                // and 7 accepted the padding rows are 1 to 4 and 8 to 224.
                for(int x=1;x<=224 && index<224;x++){
                    if(usedKeys.contains(String.valueOf(x)))
                        continue;
                    index++;
                    out.write(String.valueOf(x).getBytes());
                    out.write("\t".getBytes());
                    out.write("0".getBytes());
                    out.write("\r\n".getBytes());
                }
                // Closing the stream flushes the file before the caller hands its path to
                // uploadPLU.
                out.close();
                rtn = true;
            }else{
                rtn = false;
                lblStatus.setText("No scale products!");
            }
        }catch(Exception e){
            System.err.println(e.getMessage());
            rtn = false;
            lblStatus.setText("<html><font color=red>Error generating file.");
        }
        return rtn;
    }
    
    /**
     * Writes keys 1 through 224, each with value 0, under the hot-key header, and returns true
     * when the file is closed. Delete All on the hot-key side sends this file.
     */
    private boolean generateEmptyHotPLUFile(String fileName){
        
        boolean rtn = false;
        try{
            File file = new File(System.getProperty("user.home"), fileName);
            OutputStream out = new FileOutputStream(file);
            out.write("ButtonIndex\tButtonValue".getBytes());
            out.write("\r\n".getBytes());
            for(Integer x=1;x<225;x++){
                out.write(x.toString().getBytes());
                out.write("\t".getBytes());
                out.write("0".getBytes());
                out.write("\r\n".getBytes());
            }
            out.close();
            rtn = true;
        }catch(Exception e){
            System.err.println(e.getMessage());
            rtn = false;
            lblStatus.setText("<html><font color=red>Error generating file.");
        }
        return rtn;
    }

    //
    // Called from within the constructor to initialize the form.
    //
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jIP = new javax.swing.JTextField();
        jBtnConnect = new javax.swing.JButton();
        jBtnExit = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        lblStatus = new javax.swing.JLabel();
        jProgressBar1 = new javax.swing.JProgressBar();
        jPanel3 = new javax.swing.JPanel();
        chkSelect = new javax.swing.JCheckBox();
        jLabel2 = new javax.swing.JLabel();
        chkScalable = new javax.swing.JCheckBox();
        jPanel5 = new javax.swing.JPanel();
        jWeighEmbedded = new javax.swing.JRadioButton();
        jPriceEmbedded = new javax.swing.JRadioButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        m_jProductsList = new javax.swing.JList<>();
        jBtnUploadPLU = new javax.swing.JButton();
        jBtnDownloadPLU = new javax.swing.JButton();
        jBtnDeletePLU = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jBtnUploadHot = new javax.swing.JButton();
        jBtnDownloadHot = new javax.swing.JButton();
        jBtnDeleteHot = new javax.swing.JButton();

        setTitle("Sync Scale");
        setBackground(LAFColors.COLOR_PANEL_LIGHT);
        setMaximumSize(new java.awt.Dimension(750, 450));
        setMinimumSize(new java.awt.Dimension(750, 450));
        setPreferredSize(new java.awt.Dimension(750, 450));
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel1.setMaximumSize(new java.awt.Dimension(300, 50));

        jLabel1.setForeground(LAFColors.COLOR_LABEL);
        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        jLabel1.setText("IP");
        jPanel1.add(jLabel1);

        // Default address shown only until the constructor overwrites it with the Scale.Sync.IP
        // property.
        jIP.setText("192.168.1.87");
        jIP.setMinimumSize(new java.awt.Dimension(150, 20));
        jIP.setPreferredSize(new java.awt.Dimension(150, 20));
        jPanel1.add(jIP);

        jBtnConnect.setBackground(LAFColors.COLOR_BUTTON);
        jBtnConnect.setForeground(LAFColors.COLOR_BUTTON_TEXT);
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

        jBtnExit.setBackground(LAFColors.COLOR_BUTTON);
        jBtnExit.setForeground(LAFColors.COLOR_BUTTON_TEXT);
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

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        getContentPane().add(jPanel1, gridBagConstraints);

        jPanel2.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel2.setLayout(new java.awt.GridBagLayout());

        lblStatus.setFont(new java.awt.Font("Tahoma", 1, 12));
        lblStatus.setForeground(LAFColors.COLOR_LABEL);
        lblStatus.setText("Status");
        lblStatus.setMaximumSize(new java.awt.Dimension(50, 200));
        lblStatus.setMinimumSize(new java.awt.Dimension(50, 30));
        lblStatus.setPreferredSize(new java.awt.Dimension(50, 30));
        java.awt.GridBagConstraints gridBagConstraints_1 = new java.awt.GridBagConstraints();
        gridBagConstraints_1.gridx = 0;
        gridBagConstraints_1.gridy = 0;
        gridBagConstraints_1.fill = java.awt.GridBagConstraints.BOTH;
        jPanel2.add(lblStatus, gridBagConstraints_1);

        jProgressBar1.setForeground(new java.awt.Color(0, 153, 51));
        jProgressBar1.setMaximumSize(new java.awt.Dimension(32767, 32767));
        jProgressBar1.setMinimumSize(new java.awt.Dimension(600, 40));
        jProgressBar1.setPreferredSize(new java.awt.Dimension(600, 30));
        jProgressBar1.setStringPainted(true);
        java.awt.GridBagConstraints gridBagConstraints_2 = new java.awt.GridBagConstraints();
        gridBagConstraints_2.gridx = 0;
        gridBagConstraints_2.gridy = 1;
        gridBagConstraints_2.fill = java.awt.GridBagConstraints.BOTH;
        jPanel2.add(jProgressBar1, gridBagConstraints_2);

        java.awt.GridBagConstraints gridBagConstraints_3 = new java.awt.GridBagConstraints();
        gridBagConstraints_3.gridx = 0;
        gridBagConstraints_3.gridy = 1;
        gridBagConstraints_3.gridwidth = 2;
        gridBagConstraints_3.fill = java.awt.GridBagConstraints.BOTH;
        getContentPane().add(jPanel2, gridBagConstraints_3);

        jPanel3.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "PLU", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11),LAFColors.COLOR_LABEL));
        jPanel3.setMinimumSize(new java.awt.Dimension(310, 450));
        jPanel3.setPreferredSize(new java.awt.Dimension(310, 450));
        chkSelect.setForeground(LAFColors.COLOR_LABEL);
        // Starts ticked, but selectAll runs only on a later change, so this initial state does not
        // alter any product's flag.
        chkSelect.setSelected(true);
        chkSelect.setMinimumSize(new java.awt.Dimension(50, 50));
        chkSelect.setOpaque(false);
        jPanel3.add(chkSelect);

        jLabel2.setForeground(LAFColors.COLOR_LABEL);
        jLabel2.setText("Products");
        jLabel2.setMaximumSize(new java.awt.Dimension(150, 30));
        jLabel2.setMinimumSize(new java.awt.Dimension(150, 30));
        jLabel2.setPreferredSize(new java.awt.Dimension(150, 30));
        jPanel3.add(jLabel2);

        chkScalable.setForeground(LAFColors.COLOR_LABEL);
        // Starts ticked, so the first load in execute asks DataLogicScale for scalable products.
        chkScalable.setSelected(true);
        chkScalable.setText("Scalable");
        chkScalable.setOpaque(false);
        jPanel3.add(chkScalable);

        jPanel5.setOpaque(false);
        jWeighEmbedded.setForeground(LAFColors.COLOR_LABEL);
        // Default choice read by generatePLUFile for the DepartmentID and BarcodeType1 columns.
        jWeighEmbedded.setSelected(true);
        jWeighEmbedded.setText("Weight Embedded");
        jWeighEmbedded.setOpaque(false);
        jPanel5.add(jWeighEmbedded);

        jPriceEmbedded.setForeground(LAFColors.COLOR_LABEL);
        jPriceEmbedded.setText("Price Embedded");
        jPriceEmbedded.setOpaque(false);
        jPanel5.add(jPriceEmbedded);

        jPanel3.add(jPanel5);

        jScrollPane2.setMinimumSize(new java.awt.Dimension(300, 200));
        jScrollPane2.setPreferredSize(new java.awt.Dimension(300, 200));

        // Single selection plus the click handler in the constructor means each click toggles
        // exactly one product.
        m_jProductsList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        m_jProductsList.setMaximumSize(new java.awt.Dimension(280, 200));
        m_jProductsList.setMinimumSize(new java.awt.Dimension(280, 200));
        m_jProductsList.setPreferredSize(null);
        m_jProductsList.setVisibleRowCount(0);
        jScrollPane2.setViewportView(m_jProductsList);

        jPanel3.add(jScrollPane2);

        jBtnUploadPLU.setBackground(LAFColors.COLOR_BUTTON);
        jBtnUploadPLU.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jBtnUploadPLU.setText("Upload");
        jBtnUploadPLU.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnUploadPLU.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnUploadPLU.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnUploadPLU.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnUploadPLUActionPerformed(evt);
            }
        });
        jPanel3.add(jBtnUploadPLU);

        jBtnDownloadPLU.setBackground(LAFColors.COLOR_BUTTON);
        jBtnDownloadPLU.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jBtnDownloadPLU.setText("Download");
        jBtnDownloadPLU.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnDownloadPLU.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnDownloadPLU.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnDownloadPLU.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnDownloadPLUActionPerformed(evt);
            }
        });
        jPanel3.add(jBtnDownloadPLU);

        jBtnDeletePLU.setBackground(LAFColors.COLOR_BUTTON);
        jBtnDeletePLU.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jBtnDeletePLU.setText("Delete All");
        jBtnDeletePLU.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnDeletePLU.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnDeletePLU.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnDeletePLU.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnDeletePLUActionPerformed(evt);
            }
        });
        jPanel3.add(jBtnDeletePLU);

        java.awt.GridBagConstraints gridBagConstraints_4 = new java.awt.GridBagConstraints();
        gridBagConstraints_4.gridx = 0;
        gridBagConstraints_4.gridy = 2;
        gridBagConstraints_4.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints_4.insets = new java.awt.Insets(10, 0, 10, 0);
        getContentPane().add(jPanel3, gridBagConstraints_4);

        jPanel4.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "HOT PLU", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11),LAFColors.COLOR_LABEL));
        jPanel4.setMinimumSize(new java.awt.Dimension(310, 450));
        jPanel4.setPreferredSize(new java.awt.Dimension(310, 450));
        jLabel3.setForeground(LAFColors.COLOR_LABEL);
        jLabel3.setText("<html>Seperate key number and item code by tab.</html>");
        jLabel3.setMaximumSize(new java.awt.Dimension(280, 68));
        jLabel3.setMinimumSize(new java.awt.Dimension(280, 68));
        jLabel3.setPreferredSize(new java.awt.Dimension(280, 68));
        jPanel4.add(jLabel3);

        jScrollPane1.setMinimumSize(new java.awt.Dimension(300, 200));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(300, 200));

        // This area is both filled by loadProducts and edited by the user; generateHotPLUFile
        // reads its text when uploading.
        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jTextArea1.setMaximumSize(new java.awt.Dimension(32767, 32767));
        jTextArea1.setMinimumSize(new java.awt.Dimension(280, 200));
        jScrollPane1.setViewportView(jTextArea1);

        jPanel4.add(jScrollPane1);

        jBtnUploadHot.setBackground(LAFColors.COLOR_BUTTON);
        jBtnUploadHot.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jBtnUploadHot.setText("Upload");
        jBtnUploadHot.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnUploadHot.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnUploadHot.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnUploadHot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnUploadHotActionPerformed(evt);
            }
        });
        jPanel4.add(jBtnUploadHot);

        jBtnDownloadHot.setBackground(LAFColors.COLOR_BUTTON);
        jBtnDownloadHot.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jBtnDownloadHot.setText("Download");
        jBtnDownloadHot.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnDownloadHot.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnDownloadHot.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnDownloadHot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnDownloadHotActionPerformed(evt);
            }
        });
        jPanel4.add(jBtnDownloadHot);

        jBtnDeleteHot.setBackground(LAFColors.COLOR_BUTTON);
        jBtnDeleteHot.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jBtnDeleteHot.setText("Delete All");
        jBtnDeleteHot.setMaximumSize(new java.awt.Dimension(150, 40));
        jBtnDeleteHot.setMinimumSize(new java.awt.Dimension(150, 40));
        jBtnDeleteHot.setPreferredSize(new java.awt.Dimension(150, 40));
        jBtnDeleteHot.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnDeleteHotActionPerformed(evt);
            }
        });
        jPanel4.add(jBtnDeleteHot);

        java.awt.GridBagConstraints gridBagConstraints_5 = new java.awt.GridBagConstraints();
        gridBagConstraints_5.gridx = 1;
        gridBagConstraints_5.gridy = 2;
        gridBagConstraints_5.insets = new java.awt.Insets(10, 0, 10, 0);
        getContentPane().add(jPanel4, gridBagConstraints_5);

    }

    /**
     * A blank IP does nothing, not even a status change. Otherwise it creates the process-wide
     * AclasDeviceService.instance if needed and initializes the SDK, storing the result in the
     * static initFlag. It then builds the device and service and asks for device info; a non-null
     * answer is reported as "Connected.".
     */
    private void jBtnConnectActionPerformed(java.awt.event.ActionEvent evt) {
        if(jIP.getText().trim().length() > 0){
            try{
                // The instance is static, so a later dialog or a second Connect reuses it and only
                // calls AclasSDK_Initialize again.
                if(AclasDeviceService.instance == null) {
                    AclasDeviceService.instance = AclasDeviceService.getInstance();
                }
                if(AclasDeviceService.instance != null) {
                    initFlag=AclasDeviceService.instance.AclasSDK_Initialize(null);
                }
                lblStatus.setText("<html><font color=yellow>SDK Loaded.");
            }catch(Exception e){
                e.printStackTrace();
                lblStatus.setText("<html><font color=red>SDK Failed.");
            }
            
            // device and aclasDeviceService are assigned only here, and this runs even when SDK
            // loading failed. The transfer handlers test the static instance and
            // aclasDeviceService, not flag.
            device = new PuDevice();
            device.setIp(jIP.getText().trim());
            aclasDeviceService = new AclasDeviceService();
            try{
                // Any exception from the device query is caught, so Connect only ever reports
                // failure on the status label and never throws.
                String deviceInfo = aclasDeviceService.getDeviceInfo(device);
                lblStatus.setText("<html><font color=yellow>Device info loaded.");
                if(deviceInfo != null) {
                    flag = true;
                    lblStatus.setText("<html><font color=yellow>Connected.");
                }else{
                    lblStatus.setText("<html><font color=red>Connection failed.");
                }
            }catch(Exception me){
                lblStatus.setText("<html><font color=red>Connection failed.");
            }
        }        
    }

    /**
     * Finalizes the shared SDK instance if one exists, then hides the dialog, which releases the
     * modal wait in execute. The dialog is hidden even if finalizing throws. The static instance
     * itself is not cleared, so the next Connect initializes it again.
     */
    private void jBtnExitActionPerformed(java.awt.event.ActionEvent evt) {
        try{
            if(AclasDeviceService.instance != null) {
                    AclasDeviceService.instance.AclasSDK_Finalize();
            }
            setVisible(false);
        }catch(Exception e){
            setVisible(false);
            System.err.println(e.getMessage());
        }
    }

    /**
     * Requires a prior Connect. It passes the download file path, the value 1 and false to
     * uploadPLU, with the same call shape used by the upload and delete buttons. When the call
     * returns without throwing, it sets the bar to 100 and the label to "Task completed."
     * regardless of what the callback last showed.
     */
    private void jBtnDownloadPLUActionPerformed(java.awt.event.ActionEvent evt) {
        lblStatus.setText("<html><font color=blue>Downloading PLU.");
        jProgressBar1.setValue(0);
        
        if(AclasDeviceService.instance != null && aclasDeviceService != null) {
            try{
                File file = new File(System.getProperty("user.home"), downloadPLUFile);
                aclasDeviceService.uploadPLU(device, taskProgressBack, file.getAbsolutePath(), 1,false);
                
                lblStatus.setText("<html><font color=yellow>Task completed.");
                String message = "Products downloaded to " + System.getProperty("user.home") + File.separator + downloadPLUFile;
                jProgressBar1.setValue(100);
            }catch(Exception ex){
                lblStatus.setText("<html><font color=red>Connection failed.");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }
    }

    /**
     * Requires a prior Connect. It writes the 224-row all-zero hot-key file and sends it with the
     * value 0 and true, the same arguments as a hot-key upload. If the file cannot be written,
     * generateEmptyHotPLUFile has already set the error label and nothing is sent.
     */
    private void jBtnDeleteHotActionPerformed(java.awt.event.ActionEvent evt) {
        lblStatus.setText("<html><font color=blue>Deleting Hot PLU.");
        jProgressBar1.setValue(0);
        
        if(AclasDeviceService.instance != null && aclasDeviceService != null) {
            try{
                if(generateEmptyHotPLUFile(emptyHotPLUFile)){
                    File file = new File(System.getProperty("user.home"), emptyHotPLUFile);
                    aclasDeviceService.uploadPLU(device, taskProgressBack, file.getAbsolutePath(), 0, true);
                    String message = "HOT PLU deleted from scale.";
                }
            }catch(Exception ex){
                lblStatus.setText("<html><font color=red>Connection failed.");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }
    }

    /**
     * Requires a prior Connect. It writes the ten-row empty PLU file and sends it with the value 3
     * and false. The progress bar is not reset first, so it keeps its last value until the
     * callback reports.
     */
    private void jBtnDeletePLUActionPerformed(java.awt.event.ActionEvent evt) {
        lblStatus.setText("<html><font color=blue>Deleting PLU.");
        if(AclasDeviceService.instance != null && aclasDeviceService != null) {
            try{
                if(generateEmptyPLUFile(emptyPLUFile)){
                    File file = new File(System.getProperty("user.home"), emptyPLUFile);
                    aclasDeviceService.uploadPLU(device, taskProgressBack, file.getAbsolutePath(), 3, false);
                    String message = "Products deleted from scale.";
                }
            }catch(Exception ex){
                lblStatus.setText("<html><font color=red>Connection failed.");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }
    }

    /**
     * Requires a prior Connect. It passes the hot-key download path with the value 1 and true; the
     * label shows whatever the progress callback last set.
     */
    private void jBtnDownloadHotActionPerformed(java.awt.event.ActionEvent evt) {
        lblStatus.setText("<html><font color=blue>Downloading Hot PLU.");
        jProgressBar1.setValue(0);
        
        if(AclasDeviceService.instance != null && aclasDeviceService != null) {
            try{
                File file = new File(System.getProperty("user.home"), downloadHotPLUFile);
                aclasDeviceService.uploadPLU(device, taskProgressBack, file.getAbsolutePath(), 1, true);
                String message = "HOT PLU downloaded to " + System.getProperty("user.home") + File.separator + downloadHotPLUFile;
            }catch(Exception ex){
                lblStatus.setText("<html><font color=red>Connection failed.");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }
    }

    /**
     * Needs both a connection and at least one loaded product. It then writes the PLU file from
     * the ticked products and sends it with the value 0 and false. Loaded products with none
     * ticked still pass this check and send a header-only file.
     */
    private void jBtnUploadPLUActionPerformed(java.awt.event.ActionEvent evt) {
        lblStatus.setText("<html><font color=blue>Uploading PLU.");
        jProgressBar1.setValue(0);
        
        if(AclasDeviceService.instance != null && aclasDeviceService != null) {
            if(m_jProductsList != null && 
                    m_sentproducts != null && m_sentproducts.size() >0){
            try{
                if(generatePLUFile(uploadPLUFile)){
                    
                    File file = new File(System.getProperty("user.home"), uploadPLUFile);
                    aclasDeviceService.uploadPLU(device, taskProgressBack, file.getAbsolutePath(), 0,false);
                    
                    String message = "Products uploaded to scale.";
                }
            }catch(Exception ex){
                lblStatus.setText("<html><font color=red>Connection failed.");
            }
            }else{
                lblStatus.setText("<html><font color=red>Please select products.");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }
    }

    /**
     * Needs a connection and a non-empty text area. It then writes the padded 224-row hot-key file
     * and sends it with the value 0 and true. Text with no valid two-field line still passes this
     * check and sends an all-zero file.
     */
    private void jBtnUploadHotActionPerformed(java.awt.event.ActionEvent evt) {
        lblStatus.setText("<html><font color=blue>Uploading Hot PLU.");
        jProgressBar1.setValue(0);
        if(AclasDeviceService.instance != null && aclasDeviceService != null) {
            if(!jTextArea1.getText().isEmpty()){
            try{
                if(generateHotPLUFile(uploadHotPLUFile)){
                    
                    File file = new File(System.getProperty("user.home"), uploadHotPLUFile);
                    aclasDeviceService.uploadPLU(device, taskProgressBack, file.getAbsolutePath(), 0,true);
                    
                    String message = "HOT PLU uploaded to scale.";
                }
            }catch(Exception ex){
                lblStatus.setText("<html><font color=red>Connection failed.");
            }
            }else{
                lblStatus.setText("<html><font color=red>Please add hot key list.");
            }
        }else{
            lblStatus.setText("<html><font color=red>Please connect to the scale first.");
        }        
    }


    private javax.swing.JCheckBox chkScalable;
    private javax.swing.JCheckBox chkSelect;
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
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JRadioButton jPriceEmbedded;
    private javax.swing.JProgressBar jProgressBar1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JRadioButton jWeighEmbedded;
    private javax.swing.JLabel lblStatus;
    /**
     * Declared as a raw JList, which is why the constructor casts the event source and the
     * renderer casts each value to ScaleProductInfo.
     */
    private javax.swing.JList m_jProductsList;
}
