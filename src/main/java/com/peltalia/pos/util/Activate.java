/*
 * Runs a product activation window that watches internet availability, collects a serial number
 * and registers it with a remote server, writing a signature file when the server accepts it. When
 * the object is constructed, a ConnectionObservable thread starts reporting connection state to
 * InternetConnectionObserver, and a 30-second timer also refreshes the online/offline icon.
 * activatesaleculator builds and shows the modal dialog. Its activate button hands the work to
 * ActivateNow on a new thread, which obtains the server address through getactivatelink, sends the
 * MAC address and serial, parses tagged fields in the reply and records the result in ACTSTATUS,
 * which getActStatus exposes.
 */
package com.peltalia.pos.util;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class Activate extends javax.swing.JFrame {
    

	private javax.swing.JTextArea outText;
 	private javax.swing.JTextField keyText;
	private javax.swing.JButton btnNetwork;
	private javax.swing.JButton btnCancel;
	private javax.swing.JButton btnActivate;			
	private javax.swing.JScrollPane sp;	
	private String SERIAL;
	/**
	 * Set to true only after demo mode is confirmed or the server reports a nonzero status. Every
	 * caught failure sets it back to false.
	 */
	public boolean ACTSTATUS = false;
	private Timer m_jtimer;

	ConnectionObservable observableConnection = new ConnectionObservable();
	NetworkPrinterConnectionObservable observableConnectionNetworkPrinter;
	ClockObservable observableClock;
	/**
	 * Field initializers run before the constructor body, so the connection-watching thread is
	 * already started before the timer below.
	 */
	InternetConnectionObserver internetConnectionObserver = new InternetConnectionObserver(observableConnection);
	
	private static final String ACTIVATE_URL="http://pos-vendor.example/update/activateurl.html";
	
    public Activate() {
       // Polls every 30 seconds as a second source of icon refreshes besides the observer's
       // notifications.
       m_jtimer = new Timer(30000, new TimerAction());
       m_jtimer.start();         
    }
    
    public boolean getActStatus() {
        return ACTSTATUS;
    }

    /**
     * Builds the dialog fresh on each call. Because setModal(true) makes it application modal,
     * setVisible at the end blocks until the dialog is closed.
     */
    public void activatesaleculator() {
        
        JDialog dlg = new JDialog(this,"",Dialog.ModalityType.DOCUMENT_MODAL);
        dlg.setTitle("System Activation");
        
        outText = new javax.swing.JTextArea();
        outText.setEditable(false);
                          
        Font font = outText.getFont();
        // The text area uses the default font enlarged by one point, and the serial field below
        // uses it enlarged by two.
        float size = font.getSize() + 1.0f;
        outText.setFont(font.deriveFont(size));
                         
        sp  = new javax.swing.JScrollPane();   
        sp.setViewportView(outText);
        
        btnActivate = new javax.swing.JButton();
        btnActivate.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png")));
        btnActivate.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e){
                    // The button is disabled so that a second activation cannot start while one is
                    // running. ActivateNow re-enables it when it finishes. The network calls run
                    // on their own thread so they do not stall the dialog.
                    btnActivate.setEnabled(false);
                    ActivateNow myRunnable = new ActivateNow();    
                    Thread t = new Thread(myRunnable);
                    t.start();                                   
            }
        });
        btnCancel = new javax.swing.JButton("");
        btnCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_cancel.png"))); 
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e){
                // This disposes the enclosing Activate frame, not the dialog.
                dispose();            
            }
        });    

        btnNetwork = new javax.swing.JButton("");
        btnNetwork.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/offline.png")));

        btnNetwork.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e){
               networkSettings();
            }
        });
        
        keyText = new javax.swing.JTextField("");;
        keyText.setFont(font.deriveFont(size + 1.0f));
        keyText.setColumns(20);
        keyText.setText("");
        
        outText.setText("This Bravatra is not activated.");
        outText.setText(outText.getText()+ "\nMake sure Bravatra is connected to internet before proceding.\n\n" + 
                        "Please enter device Serial Number in the below text box and press Activate.");
        outText.setEditable(false);
        btnActivate.setHorizontalAlignment(SwingConstants.RIGHT);
        btnCancel.setHorizontalAlignment(SwingConstants.RIGHT);
       
        Container c = dlg.getContentPane();
        c.setLayout(new BorderLayout());
        c.add(new JScrollPane(outText),BorderLayout.CENTER);

        JPanel panel = new JPanel();
        JPanel nwPanel = new JPanel();
        JPanel bridge = new JPanel();
     
        nwPanel.setFocusable(false);
        bridge.setFocusable(false);
        btnNetwork.setFocusable(false);
        // The empty 20x10 panel acts as a spacer in front of the network button.
        bridge.setPreferredSize(new Dimension(20, 10));
        nwPanel.add(bridge);
        nwPanel.add(btnNetwork);
        
        panel.setLayout(new FlowLayout(FlowLayout.LEFT));
        nwPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
       
        panel.add(keyText);
        panel.add(btnActivate);
        panel.add(btnCancel);
        panel.add(nwPanel);

        c.add(panel, BorderLayout.SOUTH);
        outText.setFocusable(false); 
        keyText.requestFocusInWindow(); 
                              
        dlg.pack();
        dlg.setSize(500, 400);       
        dlg.setModal(true);
        dlg.setLocationRelativeTo(dlg.getParent());
        dlg.setVisible(true);
        
    }
            
    private void isOnline(){
        // Swaps the icon to match the connection state reported by observableConnection.
        if (observableConnection.isInternetConnectionAvailable() )
             btnNetwork.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/online.png")));
        else
             btnNetwork.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/offline.png")));
        btnNetwork.repaint();
    }

    // Reads the activation server address found between [url] and [/url]
    private String getactivatelink() throws MalformedURLException,IOException {
        // Reads the whole response one byte at a time until read returns -1. That final -1 is
        // appended too, as a char, but it lies after the markers. The substring skips the five
        // characters of "[url]", so text like x[url]ADDR[/url]y yields ADDR. If either marker is
        // missing, indexOf returns -1 and substring throws, and ActivateNow's catch reports the
        // exception.
        URL url = new URL(ACTIVATE_URL);
        InputStream html = null;
        html = url.openStream();
        int c = 0;
        StringBuilder buffer = new StringBuilder("");
        while (c != -1) {
            c = html.read();
            buffer.append((char)c);
        }
        return buffer.substring( buffer.indexOf("[url]")+5,buffer.indexOf("[/url]"));       
    }
    
    public void networkSettings(){
		try {
                    // Loads the application configuration and runs the command stored under
                    // Network.Manager. Any failure, including a missing property, ends in the
                    // error dialog below.
                    AppConfig m_config = new AppConfig(new String[0]);
                    m_config.load();
                    String strScript=m_config.getProperty("Network.Manager");
                    Runtime runtime = Runtime.getRuntime();
                    runtime.exec(strScript);
			
		} catch(Exception e) {
			JOptionPane.showMessageDialog(null, "Network manager failed:" + e.toString(),"Bravatra",JOptionPane.ERROR_MESSAGE);
		}
		
	}
    
    private class TimerAction implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
            try{
                // The timer is stopped while the check runs and then started again, so the next
                // tick comes a full delay after this one. Any exception from the check restarts
                // the timer, so polling continues.
                m_jtimer.stop();
                isOnline();
                m_jtimer.start();
            }
            catch(Exception e){
                m_jtimer.restart();
            }

        }
    }
    

public class InternetConnectionObserver implements Observer {

    /**
     * Registers itself before starting the thread, so it can receive the observable's first
     * notification.
     */
    public InternetConnectionObserver(ConnectionObservable internetConnection) {
        internetConnection.addObserver(this);
        Thread internetConnectionThread = new Thread(internetConnection);
        internetConnectionThread.start();
    }
  
    @Override
    public void update(Observable internetConnection, Object state) {
        // The state argument is cast to InternetConnectionState, so the observable must notify
        // with that type. The flag is copied into StringUtils.m_blIsOnline, and the icon is
        // refreshed.
        InternetConnectionState connectionState = (InternetConnectionState)state;
    
        if(connectionState.getState()) {
            StringUtils.m_blIsOnline = true;
        }
        else{
            StringUtils.m_blIsOnline = false;
        }
         
        Activate.this.isOnline();

    }     
}
    /**
     * Runs one activation attempt from the trimmed contents of the serial field. An empty serial
     * does nothing except re-enable the button.
     */
    public class ActivateNow implements Runnable {
        public void run() {              
            try {     
                SERIAL=Activate.this.keyText.getText().trim();
                if (SERIAL.length()>0){
                    if (SERIAL.equalsIgnoreCase("demo")){
                        // The demo flag is set before the user is asked, so it stays true even if
                        // the user answers no. On yes, the database is dropped and the window
                        // closes with ACTSTATUS true.
                        StringUtils.m_blIsDemo=true;
                        if (JOptionPane.showConfirmDialog(null, "Entering in demo mode will delete all data. Are you sure to continue?",
                            AppLocal.getIntString("message.title"),JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                                == JOptionPane.YES_OPTION) {
                                Backup.dropDatabase(null);                            
                                Activate.this.ACTSTATUS=true;
                                dispose();
                        }                        
                    } 
                    else{
                        StringUtils.m_blIsDemo=false;
                        outText.setText(outText.getText()+"\nContacting Bravatra Activation server.\nPlease wait...");
                        String activateUrl = getactivatelink();
                        List<String> macs = RenderCheck.getAllMacs();
                        String m_sMAC="NOID";
                        // If no MAC address is found, the fixed text NOID is sent in its place.
                        if (macs.size() >0) {
                            m_sMAC = macs.get(0);
                        }
                        // Path segments are appended to the fetched address. For example, MAC AA
                        // and serial X1 give /AA/X1/3.9/1.
                        String urlParameters = "/"+m_sMAC + "/"+SERIAL + "/"+"3.9" + "/"+"1";
                        URL url = new URL(activateUrl + urlParameters);
                        HttpURLConnection conn = (HttpURLConnection)url.openConnection();           
                        conn.setDoOutput(true);
                        BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                        String inputLine;
                        StringBuilder buffer = new StringBuilder("");                       
                        // Reply lines are joined without separators, so the markers are searched
                        // for in a single string.
                        while ((inputLine = in.readLine()) != null) {
                            buffer.append(inputLine);
                        }
                        in.close();
                        conn.disconnect();
                        String msg=buffer.toString();
                        // The offsets 9 and 8 are the lengths of "[MESSAGE]" and "[STATUS]". If
                        // STATUS is not an integer, parseInt throws and the generic catch below
                        // appends the error.
                        outText.setText(outText.getText()+"\n" + msg.substring(msg.indexOf("[MESSAGE]")+9,msg.indexOf("[/MESSAGE]")));
                        String status=msg.substring(msg.indexOf("[STATUS]")+8,msg.indexOf("[/STATUS]"));
                        // A status of 0 only shows the server message and leaves the dialog open
                        // for another attempt.
                        if (Integer.parseInt(status)!=0){                    
                            outText.setText(outText.getText()+"\nGenerating signature file.\nPlease wait...");
                            // The first line of license.sig is the hashCode of MAC*SERIAL in
                            // decimal, and the second line is the serial.
                            String code=m_sMAC+'*'+SERIAL;
                            File fs = new File(System.getProperty("user.home"),"license.sig");
                            String hashcode=Integer.toString(code.hashCode());
                            OutputStream out = new FileOutputStream(fs);
                            out.write(hashcode.getBytes());
                            out.write(System.getProperty("line.separator").getBytes()); 
                            out.write(SERIAL.getBytes());
                            out.close();
                            // The file is closed and then reopened for appending, so that the date
                            // read from the file already written can be hashed into a third line
                            // wrapped in asterisks.
                            out = new FileOutputStream(fs,true);
                            String filehash="*"+Integer.toString(RenderCheck.getFileDate(fs.toPath()).hashCode())+ "*";
                            out.write(System.getProperty("line.separator").getBytes());  
                            out.write(filehash.getBytes()); 
                            out.close();
                            ACTSTATUS=true;
                            dispose();
                        }    
                    }                  
                }

	    } catch(UnknownHostException ex) {
                System.out.println(ex.getMessage());
                // A failed host lookup replaces the whole text, while other exceptions append
                // their message to the existing text.
                outText.setText("Internet not available. Please check your connection and try again.");
                ACTSTATUS=false;
            } catch(Exception ex) {
                System.out.println(ex.getMessage());
                outText.setText(outText.getText() + "\n" + ex.getMessage());
                ACTSTATUS=false;
            }
            // Reached after success, after either caught exception and after the no-op cases, so
            // the button is usable again on every one of those paths.
            btnActivate.setEnabled(true);
        }
    }    
}
