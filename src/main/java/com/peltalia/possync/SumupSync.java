/*
 * Runs a remote data sync from a modal dialog, where pressing Sync starts a background thread that
 * either runs a locally configured script and echoes its output, or signs in to a sync server to
 * get FTP details and SQL queries. On the server path, each query is exported by the database into
 * a tab-separated temp file, the files are uploaded by FTP, the server is asked to load each one
 * and then to finish, and the temp files are removed. The datafiles list carries the results of
 * extraction to the upload, load and delete steps, so extraction must run first. Progress and
 * errors are appended to the dialog's text area.
 */
package com.peltalia.possync;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.ProcessAction;
import com.peltalia.pos.util.RenderCheck;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * This class is used to extract data and upload data files to a FTP server
 *
 * 
 */
public class SumupSync extends JFrame implements ProcessAction {
    
    private DataLogicIntegration dlintegration;
    private DataLogicSystem dlsystem;
    private Thread worker;
    private JTextArea outText;
    private JButton btnCancel;
    private JButton btnSync;
    private JScrollPane sp;
    private JPanel pan1;
    private JPanel pan2;
    /**
     * Cleared to false by both exception handlers of the sync thread; nothing here sets it to
     * true.
     */
    public boolean ETLSTATUS = false;
    /**
     * Filled by sumupsync with "fileName#target" strings that uploadfiles, loaddata and
     * deletefiles split on '#'; generatedatafiles stores File objects here instead.
     */
    private ArrayList  datafiles;
    /**
     * Sent with its spaces removed as one segment of the sign-in path.
     */
    private String hostname;
    /**
     * The text between [url] and [/url] on this page becomes the base address for the sign-in,
     * load and finish requests.
     */
    private static final String SYNC_URL = "https://sync.example/update/syncurl.html";
    /**
     * Creates a new instance of SumupSync
     */
    public SumupSync(DataLogicIntegration dlintegration,DataLogicSystem dlsystem,String hostname) {
        this.dlintegration=dlintegration;
        this.dlsystem = dlsystem;
        this.hostname = hostname;
    }
    
    /**
     * Shows the SumUp sync dialog
     */
    public void sync() {
        // The dialog is owned by this frame, so disposing the frame also disposes the dialog.
        JDialog dialog = new JDialog(this,"", Dialog.ModalityType.DOCUMENT_MODAL);
        dialog.setTitle("Tillmate SumUp Services");

        outText = new JTextArea();
        outText.setEditable(false);

        Font font = outText.getFont();
        // Enlarges the text area's current font by one point, so a 12-point default becomes 13.
        float size = font.getSize() + 1.0f;
        outText.setFont(font.deriveFont(size));

        sp = new JScrollPane();
        sp.setViewportView(outText);

        btnSync = new JButton("Sync");
        // The work runs on a separate thread, so this listener returns at once.
        btnSync.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                    sumupsync();
                   
            }
        });

        btnCancel = new JButton("Close");
        btnCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // This resolves to the frame's dispose, which also disposes the owned dialog.
                dispose();
            }
        });
        
        outText.setText("Make sure Tillmate is connected to the network before proceding.\n");
        outText.setEditable(false);
        btnSync.setHorizontalAlignment(SwingConstants.RIGHT);
        btnCancel.setHorizontalAlignment(SwingConstants.RIGHT);
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(new JScrollPane(outText),BorderLayout.CENTER);        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(btnSync);
        buttonPanel.add(btnCancel);        
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        outText.setFocusable(false);
        dialog.pack();
        // The fixed 500 by 400 size replaces whatever size pack computed.
        dialog.setSize(500, 400);
        // setModal(true) switches to the default modality type, which replaces the document-modal
        // type given to the constructor.
        dialog.setModal(true);
        dialog.setLocationRelativeTo(null);
        // For a modal dialog this call blocks until the dialog is closed.
        dialog.setVisible(true);
        
    }
    
    /**
     * Opens up dialog
     */
    @Override
    public MessageInf execute() throws BasicException {
            // Returns null only after the user closes the dialog, because sync() blocks on it.
            sync();
            return null;
    }
    
    /**
     * Starts manual data extraction process
     */
     private void sumupsync() {
        // Each press creates a new thread; the button is disabled at the start of the run and
        // re-enabled after any outcome, since both catch blocks fall through to the final enable.
        worker = new Thread(
                new Runnable(){
                    
                    @Override
                    public void run() {
                        btnSync.setEnabled(false);
                        try{
                            AppConfig config;
                            // Configuration is loaded again on each run; an empty or missing
                            // sumup.script selects the server exchange, and any other value is run
                            // as a command.
                            config = new AppConfig(new String[0]);
                            config.load();

                            String sumupscript = config.getProperty("sumup.script");
                            if(sumupscript==null||sumupscript.equals("")){
                                outText.setText("Contacting SumUp server...");

                                 String syncUrl = getsynclink();
                                 String MAC = RenderCheck.getMacAddress();
                                 String SERIAL = RenderCheck.getSerialKey();
                                 // For example, MAC "AA", serial "S1" and host "Bar Till" give
                                 // "/AA/S1/BarTill/3.9", which is appended to the base address.
                                 String urlParameters = "/" + MAC +"/" + SERIAL + "/" + hostname.replace(" ", "") + "/" + "3.9";

                                 outText.setText(outText.getText() + "\nSigning in...");  
                                 URL url = new URL(syncUrl+urlParameters);
                                 HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                 connection.setDoOutput(true);
                                 // The response lines are joined without separators, so tags may
                                 // span what were line breaks.
                                 BufferedReader in = new BufferedReader(
                                     new InputStreamReader(connection.getInputStream()));
                                 String inputLine;
                                 StringBuilder buffer = new StringBuilder("");
                                 while ((inputLine = in.readLine()) != null) {
                                     buffer.append(inputLine);
                                 }
                                 in .close();
                                 connection.disconnect();
                                 String msg = buffer.toString();                

                                 // Each offset is the length of its opening tag, for example 9 for
                                 // "[MESSAGE]"; if a tag is absent, substring throws and the
                                 // generic handler reports "Syncing failed".
                                 outText.setText(outText.getText() + "\n"+msg.substring(msg.indexOf("[MESSAGE]") + 9, msg.indexOf("[/MESSAGE]")));  
                                 String status = msg.substring(msg.indexOf("[STATUS]") + 8, msg.indexOf("[/STATUS]"));
                                 // Only status 1 continues; any other number ends the run after
                                 // the message is shown, and non-numeric text throws
                                 // NumberFormatException.
                                 if(Integer.parseInt(status)==1){
                                    String ftphost = msg.substring(msg.indexOf("[HOST]") +6, msg.indexOf("[/HOST]"));
                                    String ftpuser = msg.substring(msg.indexOf("[USER]") +6, msg.indexOf("[/USER]"));
                                    String ftppwd = msg.substring(msg.indexOf("[PWD]") +5, msg.indexOf("[/PWD]"));
                                    String ftpfolder = msg.substring(msg.indexOf("[FOLDER]") +8, msg.indexOf("[/FOLDER]"));
                                    String org = msg.substring(msg.indexOf("[ORG]") +5, msg.indexOf("[/ORG]"));
                                    String etlid = msg.substring(msg.indexOf("[ETL]") +5, msg.indexOf("[/ETL]"));
                                    String query = msg.substring(msg.indexOf("[QUERY]") +7, msg.indexOf("[/QUERY]"));

                                    // QUERY holds entries of the form "target#select" separated by
                                    // ';', so "sales#SELECT a FROM t;items#SELECT b FROM u" yields
                                    // two files, and a trailing ';' adds no empty entry because
                                    // split drops trailing empty strings.
                                    String[] sqllines = query.split(";");
                                    int count = sqllines.length;
                                    boolean sqlExe = true;
                                    datafiles = new ArrayList();

                                    for(int j = 0;j<count;j++){
                                        // An existing file is deleted first, because an INTO
                                        // OUTFILE export in the MySQL style fails when the target
                                        // file already exists.
                                        File fd = new File(System.getProperty("java.io.tmpdir"),"data" + j + "_" + SERIAL +".data");//Get temp directory of OS
                                        if(fd.exists()){
                                            fd.delete();
                                        }

                                        // Backslashes are doubled for the SQL string literal, so
                                        // C:\Temp\data0_S1.data becomes C:\\Temp\\data0_S1.data
                                        // inside the quotes.
                                        String path = fd.getAbsolutePath().replace("\\", "\\\\");
                                        String[] sqllines2 =sqllines[j].split("#");
                                        // An entry without '#' throws
                                        // ArrayIndexOutOfBoundsException; a failed export sets
                                        // sqlExe to false, but the loop still runs the remaining
                                        // queries. On success the stored entry looks like
                                        // "data0_S1.data#sales".
                                        if(generatesumupdatafiles(sqllines2[1] +" INTO OUTFILE '" + path + "' FIELDS TERMINATED BY '\t' ENCLOSED BY '\"' LINES TERMINATED BY '\n';" )){
                                             datafiles.add(fd.getName() + '#' + sqllines2[0]);
                                        }else{
                                            sqlExe = false;
                                        }   
                                    }
                                    // The upload happens only if every export succeeded.
                                    if(sqlExe){ 
                                        //connect to ftp
                                        outText.setText(outText.getText() + "\nUploading data...");
                                        boolean synced = uploadfiles(ftphost, ftpuser, ftppwd, ftpfolder);
                                        if (synced) {
                                            outText.setText(outText.getText() + "\nLoading data...");
                                            // Loading is requested only after a successful upload.
                                            synced = loaddata(syncUrl+"load");
                                        }
                                        // Temp files are removed whatever the result, and because
                                        // && short-circuits, the finish request for the ETL id is
                                        // sent only when the upload and load both succeeded.
                                        deletefiles();
                                        synced = synced && loaddata(syncUrl+"finish/"+etlid);
                                        outText.setText(outText.getText() + (synced ? "\nFinished." : "\nSyncing failed."));
                                    }else{
                                        outText.setText(outText.getText() + "\nData extraction failed.");
                                    }
                                }
                            }else{
                                // Runtime.exec splits the command string on whitespace; the
                                // script's standard output is read to its end before its error
                                // stream, and each line is appended to the text area.
                                Runtime r = Runtime.getRuntime();
                                Process proc = r.exec(sumupscript);
                                BufferedReader stdInput = new BufferedReader(new 
                                    InputStreamReader(proc.getInputStream()));

                                BufferedReader stdError = new BufferedReader(new 
                                    InputStreamReader(proc.getErrorStream()));

                             // read the output from the command
                                System.out.println("Executing SumUp script:\n");
                                String s = null;
                                while ((s = stdInput.readLine()) != null) {
                                    outText.setText(outText.getText() + "\n"+ s);
                                }

                            // read any errors from the attempted command
                                System.out.println("Errors:\n");
                                while ((s = stdError.readLine()) != null) {
                                    outText.setText(outText.getText() + "\n"+ s);
                                }
                            }  
                            
                        }catch(UnknownHostException ex){
                            // This is raised by the sync-link lookup or the sign-in request;
                            // uploadfiles and loaddata catch their own exceptions.
                            System.out.println(ex.getMessage());
                            outText.setText(outText.getText() + "\nInternet not available. Please check your connection and try again.");
                            ETLSTATUS = false;
                        }catch (Exception ex ) {
                            outText.setText(outText.getText() + "\n"+ex.getMessage()+"\n");
                            outText.setText(outText.getText() + "\nSyncing failed.");
                            ETLSTATUS=false;
                        }
                    btnSync.setEnabled(true);
                    }
                }
        );
            
        worker.start();            
    }
    
    
    /**
     * Runs one export statement and turns a BasicException into false after printing its stack
     * trace.
     */
    private boolean generatesumupdatafiles(String query) {
        try {     
            dlintegration.executeSumupQueries(query);
            return true;
        } catch (BasicException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Reads ';'-separated table names from the Sync.Tables resource with newlines removed, exports
     * each table to <table>.data in the temp directory, and records the File objects; a null
     * resource leaves datafiles unchanged.
     */
    private void generatedatafiles() {
        try {
            String tables = dlsystem.getResourceAsXML("Sync.Tables");
            if(tables!=null){
                tables = tables.replace("\n", "");
                String[] lines = tables.split(";");
                
                datafiles = new ArrayList();
                for(int j = 0;j<lines.length;j++){
                    File fd = new File(System.getProperty("java.io.tmpdir"),lines[j] +".data");//Get temp directory of OS
                    if(fd.exists()){
                        fd.delete();
                    }
            
                    String path = fd.getAbsolutePath().replace("\\", "\\\\");
                    dlintegration.generateDataFile(path,lines[j]);     
                    datafiles.add(fd.getAbsoluteFile());
                }
            }
        } catch (BasicException e) {
            
            e.printStackTrace();
        }
    }
    
    /**
     * Connects, checks the reply code, logs in and then stores each listed temp file as
     * folder/name, returning false on a refused connection, a refused login, a failed store or an
     * IOException. The finally block closes any open stream and disconnects.
     */
    private boolean uploadfiles(String host,String user,String pwd,String folder) {
        FTPClient client = new FTPClient();
        FileInputStream fis = null;
        File fd = null;
        try {
            client.connect(host);
            int reply = client.getReplyCode();
            if (!FTPReply.isPositiveCompletion(reply)) {
                outText.setText(outText.getText() + "\nConnection refused.");
                return false;
            }
            if (!client.login(user, pwd)) {
                outText.setText(outText.getText() + "\nLogin refused.");
                return false;
            }
            // Passive mode makes the client open the data connections itself.
            client.enterLocalPassiveMode();
           
            for(int i=0;i<datafiles.size();i++){
                String[] dfile = datafiles.get(i).toString().split("#");
                fd = new File(System.getProperty("java.io.tmpdir"),dfile[0]);
                fis = new FileInputStream(fd);
                // The result is ignored, so a missing remote file does not stop the upload.
                client.deleteFile(fd.getName());
                if (!client.storeFile(folder + "/"+(fd.getName()),fis)) {
                    outText.setText(outText.getText() + "\nData upload error.");
                    return false;
                }

                // If a store fails, the method returns early and this stream is closed in the
                // finally block instead.
                fis.close();
            }
            client.logout();
            return true;
        } catch (SocketException e) {
            System.out.println(e.getMessage());
            outText.setText(outText.getText() + "\nData upload error.");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e.getMessage());
            outText.setText(outText.getText() + "\nData upload error.");
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                client.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
    
    /**
     * Only the part of each entry before '#' names the temp file; each deletion has its own catch,
     * so one failure does not skip the rest.
     */
    private void deletefiles() {               

             for(int i=0;i<datafiles.size();i++){
                try {
                    String[] dlines = datafiles.get(i).toString().split("#");
                    File fd = new File(System.getProperty("java.io.tmpdir"),dlines[0]);
                    if(fd.exists()){
                        fd.delete();
                    }
                } catch (Exception ex) {
                    System.out.println(ex.toString());
                    ex.printStackTrace();
                }
            }

    }

    
    /**
     * Issues one GET per entry, to loadurl/fileName/target, for example
     * base+"load/data0_S1.data/sales", and reads the whole body; any exception shows "Data load
     * error." and gives false, while an empty list gives true.
     */
    private boolean loaddata(String loadurl){
        try{
            
            for(int i=0;i<datafiles.size();i++){
                String[] dlines = datafiles.get(i).toString().split("#");
                String urlParameters = "/" + dlines[0] + "/" + dlines[1];
                URL url = new URL(loadurl+urlParameters);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuilder buffer = new StringBuilder("");
                while ((inputLine = in .readLine()) != null) {
                    buffer.append(inputLine);
                }
                in.close();
                connection.disconnect();              
                String msg = buffer.toString(); 
            }
            return true;
        }catch(Exception ex){
            System.out.println(ex.toString());
            outText.setText(outText.getText() + "\nData load error.");
        }
        return false;
    }
        
    /**
     * Reads the page one byte at a time, casting each byte to a char, so multi-byte text is not
     * decoded.
     */
    private String getsynclink() throws MalformedURLException, IOException{
        URL url = new URL(SYNC_URL);
        InputStream html = null;

        html = url.openStream();
        int c = 0;
        StringBuilder buffer = new StringBuilder("");

        while (c != -1) {
            c = html.read();
            buffer.append((char) c);
        }
        // The offset 5 is the length of "[url]", so "ab[url]X[/url]" yields "X".
        return buffer.substring(buffer.indexOf("[url]") +5, buffer.indexOf("[/url]"));
    }
}
