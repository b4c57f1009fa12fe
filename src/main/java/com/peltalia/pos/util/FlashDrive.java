/*
 * Each method loads its own AppConfig from the default file before reading settings, so the
 * methods share no state apart from the folder named in the configuration. MountFlashDrive is the
 * entry point: it asks the user to confirm, looks for devices with two find commands, unmounts the
 * folder through UnmountFlashDrive and then runs the configured mount command. CopyToFlashDrive
 * then copies a file into that folder.
 */
package com.peltalia.pos.util;

import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Mounts, unmounts and copies to the folder named by the "Usb.Location" setting by running shell
 * commands; only the mount command's exit status is checked.
 */
public class FlashDrive {

    /**
     * Returns true whenever umount could be started and waited for, whatever its exit code; false
     * only when loading the config or starting the process throws.
     */
    public static boolean UnmountFlashDrive() {
        try {

            AppConfig config = new AppConfig(new String[]{});
            config.load();

            String MountDrive = config.getProperty("Usb.Location");

            Process proc = Runtime.getRuntime().exec("umount  " + MountDrive);
            proc.waitFor();

            return true;

        } catch (Exception e) {
            System.out.println("Unmount Error:" + e.getMessage());
        }
        return false;
    }

    public static boolean MountFlashDrive(Component parent) {
        // On Windows the method returns true at once, with no dialog and no commands.
        if (System.getProperty("os.name").startsWith("Windows")) {
            return true;
        }

        try {

            JDialog jd = new JDialog();
            jd.setLocationRelativeTo(parent);

            int n = JOptionPane.showConfirmDialog(parent, AppLocal.getIntString("message.connectusb"), "Mount Flash", JOptionPane.OK_CANCEL_OPTION);

            // showConfirmDialog returns 0 (OK_OPTION) only for OK, so Cancel or closing the dialog
            // stops here with false.
            if (n != 0) {
                return false;
            }

            AppConfig config = new AppConfig(new String[]{});
            config.load();

            String listDevicesCommand = "find /dev -name mmcblk0";
            Process proc = Runtime.getRuntime().exec(listDevicesCommand);
            proc.waitFor();

            BufferedReader buffer = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            // Only the first line of find's output is used; it is null when find prints nothing.
            String device = buffer.readLine();
            buffer.close();
            proc.getOutputStream().close();
            proc.getErrorStream().close();

            // exec does not run a shell, so sd*1 reaches find unexpanded and find matches it as a
            // name pattern, e.g. /dev/sdb1.
            listDevicesCommand = "find /dev -name sd*1";
            proc = Runtime.getRuntime().exec(listDevicesCommand);
            proc.waitFor();

            buffer = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String device2 = buffer.readLine();
            buffer.close();
            proc.getOutputStream().close();
            proc.getErrorStream().close();

            // Example: no mmcblk0 and only /dev/sda1 gives "not found", as does an mmcblk0 with no
            // sd*1 partition; no mmcblk0 with /dev/sdb1 goes on to mount /dev/sdb1.
            if ((device == null && (device2 == null || device2.startsWith("/dev/sda")))
                    || (device != null && device2 == null)) {
                JOptionPane.showMessageDialog(parent, "Flash drive not found!");
                return false;
            }

            // Frees the mount folder before mounting; the unmount result is ignored.
            FlashDrive.UnmountFlashDrive();

            String MountDrive = config.getProperty("Usb.Location");
            String mountCommand = config.getProperty("Command.MountFlash");

            // The command string is split on whitespace, e.g. a Command.MountFlash of "mount" runs
            // mount with device2 and the folder as two arguments. device2 is the partition
            // mounted, even when an mmcblk0 device was also found.
            proc = Runtime.getRuntime().exec(mountCommand + " " + device2 + " " + MountDrive);

            // A mount command that fails leaves the drive unmounted.
            return proc.waitFor() == 0;

        } catch (Exception e) {
            System.out.println("Mount Error:" + e.getMessage());
        }
        return false;
    }    

    /**
     * The array form of exec keeps a src containing spaces as one argument. The method returns
     * true once cp ends, whatever its exit status, and copies into the Usb.Location folder that
     * MountFlashDrive mounts on systems other than Windows.
     */
    public static boolean CopyToFlashDrive(String src) {
        try {

            AppConfig config = new AppConfig(new String[]{});
            config.load();

            String MountDrive = config.getProperty("Usb.Location");

            Process proc = Runtime.getRuntime().exec(new String[]{"cp", src, MountDrive});
            proc.waitFor();

            return true;

        } catch (Exception e) {
            System.out.println("Mount Error:" + e.getMessage());
        }
        return false;
    }
    
}
