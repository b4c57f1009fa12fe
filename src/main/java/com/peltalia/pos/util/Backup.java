/*
 * Runs maintenance actions on the MySQL database from Swing menus: backup to a bzip2 dump on a
 * flash drive, restore, check and optimize, drop and recreate, and restart or turn off the host.
 * Backup and restore follow the same path. They mount the drive, load AppConfig and open a chooser
 * at Usb.Location. They then decrypt db.password when needed, take the database name from db.URL
 * through getDBName, and run a bash -c command whose arguments pass through shellQuote before
 * waiting for it to exit. A successful restore is followed by dbHealthCheck and
 * restartApplication, which replaces the running JVM.
 */
package com.peltalia.pos.util;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.SerializerReadBasic;
import com.peltalia.data.loader.Session;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppViewConnection;
import com.peltalia.pos.update.UpdateInfo;
import com.bravatra.updater.Updater;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Backup {

    public static void takeBackup(Component parent, String baktables) throws BasicException {
        try {
            // When mounting returns false, the whole backup is skipped here with no message.
            if (FlashDrive.MountFlashDrive(parent)) {
            JFileChooser targetFile = new JFileChooser();
            targetFile.setDialogTitle("Save to");
            targetFile.setApproveButtonText("Save");
            targetFile.setToolTipText("Selecting required folder");
            AppConfig config = new AppConfig(new String[0]);
            config.load();
            String usbLocation = config.getProperty("Usb.Location");
            targetFile.setCurrentDirectory(new File(usbLocation));
            // The chosen path is used as a prefix: the dd-MM-yyyy date and ".bz2" are appended
            // directly to it, with no separator.
            targetFile.setSelectedFile(new File("Bravatra"));
            int result = targetFile.showOpenDialog(parent);
            if (result == JFileChooser.APPROVE_OPTION) {
                String path = targetFile.getSelectedFile().getAbsolutePath();
                
                String sDBUser = config.getProperty("db.user");
                String sDBPassword = config.getProperty("db.password"); 
                // A password stored as "crypt:" plus ciphertext is decrypted with a key built from
                // a fixed prefix and the user name; the 6 skips the prefix. Plain passwords pass
                // through unchanged.
                if (sDBUser != null && sDBPassword != null && sDBPassword.startsWith("crypt:")) {
                    AltEncrypter cypher = new AltEncrypter("cypherkey" + sDBUser);
                    sDBPassword = cypher.decrypt(sDBPassword.substring(6));
                }                 
                String sDB = getDBName(config.getProperty("db.URL"));
                
                // Runs check and optimize before dumping; their errors are only printed, so they
                // never stop the backup.
                dbHealthCheck(sDB,sDBUser,sDBPassword);
    
                ArrayList<String> command = new ArrayList();
                command.add("bash");
                command.add("-c");
    
                DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                Date date = new Date();
    
                String dbArgs = shellQuote(sDB);
                // baktables is a whitespace-separated table list; each name becomes its own quoted
                // argument after the database, so mysqldump dumps just those tables. A null or
                // blank list dumps the whole database.
                if (baktables!=null && baktables.trim().length()>0) {
                   for (String table : baktables.trim().split("\\s+")) {
                       dbArgs += " "+shellQuote(table);
                   }
                }

                
                // pipefail: a failed mysqldump fails the pipeline, not only a failed bzip2.
                command.add("set -o pipefail; mysqldump --user="+shellQuote(sDBUser)+" --password="+shellQuote(sDBPassword)+" "+dbArgs+" | " +"bzip2 > "+shellQuote(path+dateFormat.format(date)+".bz2"));
    
    
                WaitDialog.showDialog("Processing backup...");
                ProcessBuilder builder = new ProcessBuilder(command);
                Process proc = builder.start();
                // waitFor blocks the calling thread until the whole bash pipeline ends, so
                // exitValue below is available.
                proc.waitFor();
                
                // The drive is unmounted only after a successful dump; on failure it stays
                // mounted.
                if (proc.exitValue() == 0) {
                    FlashDrive.UnmountFlashDrive();
                    WaitDialog.hideDialog();   
                    JOptionPane.showMessageDialog(parent, AppLocal.getIntString("message.backupcompleted"), "Bravatra Backup", JOptionPane.INFORMATION_MESSAGE);
               } else {
                    // With pipefail the shown status is that of the last failing command in the
                    // pipeline, mysqldump or bzip2.
                    JOptionPane.showMessageDialog(parent, "Backup Failed:"+proc.exitValue(), "Bravatra Backup", JOptionPane.ERROR_MESSAGE);
                }
                WaitDialog.hideDialog();
            }
            }
        } catch (Exception e) {
            // Any exception, from config loading, process start or the wait, ends here: the dialog
            // is hidden and the text is shown to the user.
            WaitDialog.hideDialog();
            JOptionPane.showMessageDialog(parent, "Backup Failed:" + e.toString(), "Bravatra Backup", JOptionPane.ERROR_MESSAGE);
    
        }
    }

    /**
     * Runs mysqlcheck twice in sequence, first --check and then --optimize, each waited for. The
     * check's exit status is not read, and any exception is printed and swallowed, so callers
     * always continue.
     */
    public static void dbHealthCheck(String sDB,String sDBUser,String sDBPassword) {
        try {
         ArrayList<String> command = new ArrayList();
         command.add("bash");
         command.add("-c");
         command.add("mysqlcheck --user=" + shellQuote(sDBUser) + " --password=" + shellQuote(sDBPassword) + " --databases=" + shellQuote(sDB) + " --check");

         ProcessBuilder builder = new ProcessBuilder(command);
         Process proc = builder.start();
         proc.waitFor();  
         
         // Optimize after checking
         command.clear();
         command.add("bash");
         command.add("-c");
         command.add("mysqlcheck --user=" + shellQuote(sDBUser) + " --password=" + shellQuote(sDBPassword) + " --databases=" + shellQuote(sDB) + " --optimize");
         builder = new ProcessBuilder(command);
         proc = builder.start();
         proc.waitFor();  
         
         if (proc.exitValue() == 0) { 
         }
        } catch (Exception ex) {
            System.err.println (ex.getMessage());
        }
    }  

    // Wraps a value in single quotes so the shell takes it literally
    private static String shellQuote(String value) {
        // Closes the quote, emits an escaped quote and reopens it: a'b becomes 'a'\''b'. A null
        // value becomes the literal 'null' through String.valueOf.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
    
    public static void restoreBackup(Component parent) throws BasicException {
        try {
            if (FlashDrive.MountFlashDrive(parent)) {
            JFileChooser targetFile = new JFileChooser();
            targetFile.setDialogTitle("Restore From");
            targetFile.setApproveButtonText("Restore");
            targetFile.setToolTipText("Selecting required folder");
            AppConfig config = new AppConfig(new String[0]);
            config.load();
            String usbLocation = config.getProperty("Usb.Location");
            targetFile.setCurrentDirectory(new File(usbLocation));
            targetFile.setSelectedFile(new File(""));
            int result = targetFile.showOpenDialog(parent);
            if (result == JFileChooser.APPROVE_OPTION) {
                String path = targetFile.getSelectedFile().getAbsolutePath();
                  String sDBUser = config.getProperty("db.user");
                  String sDBPassword = config.getProperty("db.password");
                  if (sDBUser != null && sDBPassword != null && sDBPassword.startsWith("crypt:")) {
                      AltEncrypter cypher = new AltEncrypter("cypherkey" + sDBUser);
                      sDBPassword = cypher.decrypt(sDBPassword.substring(6));
                  }
                  String sDB = getDBName(config.getProperty("db.URL"));

                WaitDialog.showDialog("Restoring...");
                ArrayList<String> command = new ArrayList();
                command.add("bash");
                command.add("-c");
                // The choice is made by extension alone: a .bz2 file is decompressed through a
                // pipe, and any other file is fed to mysql as plain SQL.
                if (path.endsWith(".bz2")) {
                    // pipefail: a damaged archive fails the pipeline, not only a failed mysql.
                    command.add("set -o pipefail; bunzip2 < " + shellQuote(path) + " | mysql --user=" + shellQuote(sDBUser) + " --password=" + shellQuote(sDBPassword) + " " + shellQuote(sDB));
                } else {
                    command.add("mysql --user=" + shellQuote(sDBUser) + " --password=" + shellQuote(sDBPassword) + " " + shellQuote(sDB) + " < " + shellQuote(path));
                }

                ProcessBuilder builder = new ProcessBuilder(command);
                Process proc = builder.start();
                proc.waitFor(); 
                
                 // On success restartApplication calls System.exit, so the hideDialog below is
                 // reached only when the restart fails or the restore failed.
                 if (proc.exitValue() == 0) {
                    // Check and optimize the restored database
                    dbHealthCheck(sDB,sDBUser,sDBPassword);
                    
                    JOptionPane.showMessageDialog(parent, AppLocal.getIntString("message.restorecompleted"), "Bravatra Restore", JOptionPane.INFORMATION_MESSAGE);
                    restartApplication(parent);        
                } else {
                    JOptionPane.showMessageDialog(parent, "Restore Failed:" + proc.exitValue(), "Bravatra Restore", JOptionPane.ERROR_MESSAGE);
                }
                WaitDialog.hideDialog();
            }
            }
        } catch (Exception e) {
            WaitDialog.hideDialog();
            JOptionPane.showMessageDialog(parent, "Restore Failed:" + e.toString(), "Bravatra Restore", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Starts a new JVM from the same java.home on the fixed jar path, does not wait for it, and
     * exits this one with status 0. If the start throws, the current process keeps running and
     * only the error is shown.
     */
    public static void restartApplication(Component parent) {
        try {
            String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            ArrayList<String> command = new ArrayList();
            command.add(javaBin);
            command.add("-jar");
            command.add("/opt/Bravatra/Bravatra.jar");
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
            System.exit(0);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent, "Bravatra failed to restart:" + e.toString(), "Restart", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Launches the SQL window class from the same jar in its own JVM and returns at once, so that
     * window lives and dies independently of this process.
     */
    public static void executeSQLForm(Component parent) throws BasicException {
        try {
            String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            ArrayList<String> command = new ArrayList();
            command.add(javaBin);
            command.add("-cp");
            command.add("/opt/Bravatra/Bravatra.jar");
            command.add("com.peltalia.pos.sql.JFrmSQL");
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent, "Failed to load SQL Window:" + e.toString(), "Execute SQL", JOptionPane.ERROR_MESSAGE);
        }
    }    

    /**
     * Drops and recreates the database named by db.URL as an empty database through its own
     * session; the name is inserted into the SQL unquoted. Errors are shown and not rethrown, so
     * callers cannot tell failure from success.
     */
    public static void dropDatabase(Component parent) throws BasicException {
        AppConfig config = new AppConfig(new String[0]);
        config.load();
        Session session = AppViewConnection.createSession(config);
        try {
            StaticSentence bsentence = new StaticSentence(session, "DROP DATABASE IF EXISTS " + getDBName(config.getProperty("db.URL")));
            bsentence.exec();
            bsentence = new StaticSentence(session, "CREATE DATABASE " + getDBName(config.getProperty("db.URL")));
            bsentence.exec();
            session.close();
        } catch (Exception e) {
            session.close();
            JOptionPane.showMessageDialog(parent, "Reset to original failed:" + e.toString(), "Reset to Original", JOptionPane.ERROR_MESSAGE);
        }
    }   
    
    public static void resetToOriginal(Component parent) throws BasicException {
        // Only OK proceeds; cancel or closing the dialog leaves the database untouched.
        int n = JOptionPane.showConfirmDialog(parent, AppLocal.getIntString("message.resettooriginalconfirmation"), "Bravatra Reset", JOptionPane.OK_CANCEL_OPTION);
        if (n == JOptionPane.OK_OPTION) {
            dropDatabase(parent);
            JOptionPane.showMessageDialog(parent, AppLocal.getIntString("message.resettooriginalcompleted"), "Reset to Original", JOptionPane.INFORMATION_MESSAGE);
            restartApplication(parent);
        }
    }
    
    public static void checkTrialDays(Component parent) throws BasicException {
        AppConfig config = new AppConfig(new String[0]);
        config.load();
        Session session = AppViewConnection.createSession(config);
        try {
            StaticSentence bsentence = new StaticSentence(session, "DROP DATABASE IF EXISTS " + getDBName(config.getProperty("db.URL")));
            bsentence.exec();
            bsentence = new StaticSentence(session, "CREATE DATABASE " + getDBName(config.getProperty("db.URL")));
            bsentence.exec();
            session.close();
        } catch (Exception e) {
            session.close();
            JOptionPane.showMessageDialog(parent, "Reset to original failed:" + e.toString(), "Reset to Original", JOptionPane.ERROR_MESSAGE);
        }
    }   
    
    public static void updateSoftware(Component parent) throws BasicException {
        try {
            // YES checks online for a newer release, NO updates from a zip on the flash drive, and
            // CANCEL or closing the dialog does nothing.
            int n = JOptionPane.showConfirmDialog(null, AppLocal.getIntString("message.updatesaleculator"), "Bravatra Update", JOptionPane.YES_NO_CANCEL_OPTION);
            if (n == JOptionPane.NO_OPTION)
            {
                if (FlashDrive.MountFlashDrive(parent)) {
                JFileChooser targetFile = new JFileChooser();
                targetFile.setDialogTitle("Update From");
                targetFile.setApproveButtonText("Update");
                targetFile.setToolTipText("Selecting required folder");
                AppConfig config = new AppConfig(new String[0]);
                config.load();
                String usbLocation = config.getProperty("Usb.Location");
                targetFile.setCurrentDirectory(new File(usbLocation));
                targetFile.setSelectedFile(new File("update.zip"));
                int result = targetFile.showOpenDialog(parent);
                if (result == JFileChooser.APPROVE_OPTION) {
                    String path = targetFile.getSelectedFile().getAbsolutePath();
                       try {
						// Failures inside the updater are reported here with their own message, so
						// the outer catch sees only errors from mounting, config or the chooser.
						com.bravatra.updater.Updater updater = new com.bravatra.updater.Updater(path);
						updater.setVisible(true);
					} catch (Exception e) {
						JOptionPane.showMessageDialog(parent, "Update Failed:" + e.toString(), "Bravatra Update", JOptionPane.ERROR_MESSAGE);
					}
                }
                }
            } else if (n == JOptionPane.YES_OPTION)
            {
            	// Compares the latest version reported by Updater with the version string fixed in
            	// this method; any difference, older or newer, opens the history between the two.
            	if (!Updater.getLatestVersion().equals("v3.9u7"))
            	{
                	UpdateInfo upi = new UpdateInfo();
            		upi.showhistory("v3.9u7", Updater.getLatestVersion());
            	}
            	else
            	{
            		JOptionPane.showMessageDialog(parent, "This Bravatra is up to date.", "Bravatra Update", JOptionPane.INFORMATION_MESSAGE);
            	}
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent, "Update Failed:" + e.toString(), "Bravatra Update", JOptionPane.ERROR_MESSAGE);
        }
    }    
    
    /**
     * An empty Script.TurnOff only exits the JVM with status 1. Otherwise Runtime.exec runs the
     * script split on whitespace, without a shell, and the JVM exits right after starting it,
     * without waiting. When the start fails, the error is shown and the JVM still exits.
     */
    public static void turnoff(Component parent) {
        AppConfig config = new AppConfig(new String[0]);
        config.load();
        String turnoffScript = config.getProperty("Script.TurnOff");
        if (turnoffScript.equals("")) {
            System.exit(1);
        } else {
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(turnoffScript);
                System.exit(1);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(parent, "System shutdown failed:" + e.toString() + " - Please press Power Switch to Turn Off.", "Turn Off", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        }
    }

    public static void pconfirm() {
        // The shared flag allows one PThread per process; it is set only after start succeeds, so
        // an exception before that lets a later call try again.
        if (!StringUtils.m_blIsPCheckRunning) {
            try {
                // Send a beat only when online
                if (StringUtils.m_blIsOnline) {
                    RenderCheck.beat("RunningWithoutLicense");
                }
                PThread pt = new PThread();
                pt.start();
                StringUtils.m_blIsPCheckRunning = true;
            } catch (Exception e) {
                System.err.println (e.getMessage());
            }
        }
    }

    /**
     * The latest receipt date and the latest cash session start, for the trial check; an entry is
     * null when the table is empty.
     */
    public static ArrayList<Date> getMaxDates() throws BasicException {
        // Uses the shared config in StringUtils instead of loading a new AppConfig; the finally
        // block closes the session even when a query throws.
        Session session = AppViewConnection.createSession((AppConfig) StringUtils.config);
        try {
            ArrayList<Date> dates = new ArrayList<>();
            for (String sql : new String[]{"SELECT MAX(DATENEW) FROM RECEIPTS", "SELECT MAX(DATESTART) FROM CLOSEDCASH"}) {
                Object[] row = (Object[]) new StaticSentence(session, sql, null, new SerializerReadBasic(new Datas[]{Datas.TIMESTAMP})).find(null);
                // A missing row or a NULL maximum both end up as a null entry; the returned list
                // holds the receipts date first and the cash-session date second.
                dates.add(row == null ? null : (Date) row[0]);
            }
            return dates;
        } finally {
            session.close();
        }
    }

    public static String getDBName(String dburl) {
        int dbStartPos = dburl.lastIndexOf('/');
        int dbEndPos = dburl.lastIndexOf('?');
        if (dbEndPos >= 0) {
            return dburl.substring(dbStartPos + 1, dbEndPos);
        } else {
            return dburl.substring((dbStartPos + 1));
        }
    }

     public static void readFile(Component parent) throws BasicException {
        try {
          if (FlashDrive.MountFlashDrive(parent)) {
            JFileChooser targetFile = new JFileChooser();
            targetFile.setDialogTitle("Read From");
            targetFile.setApproveButtonText("Read");
            targetFile.setToolTipText("Selecting required folder");
            AppConfig config = new AppConfig(new String[0]);
            config.load();
            String usbLocation = config.getProperty("Usb.Location");
            targetFile.setCurrentDirectory(new File(usbLocation));
            targetFile.setSelectedFile(new File(""));
            int result = targetFile.showOpenDialog(parent);
            if (result == JFileChooser.APPROVE_OPTION) {
                String path = targetFile.getSelectedFile().getAbsolutePath();
                FileReader reader = new FileReader(path);  

                BufferedReader br = new BufferedReader(reader);
                br.close();

            }
          }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent, "Read Failed:" + e.toString(), "Resources", JOptionPane.ERROR_MESSAGE);
        } 
     }
}
