/*
 * Talks to a network scale through the native Aclassdk binding. Each public method converts the
 * device IP to an integer, asks the library for the device record, and continues only if that call
 * returns 1. The transfer methods then pass a file path, process and data types, a progress
 * callback and a 500-byte native buffer to AclasSDK_ExecTaskA, and wait on the task id it returns.
 * The buffer is shared with the callback: the caller writes the IP at offset 0 and a task name at
 * 50, and the callback writes a comma-separated result at 200.
 */
package com.bravatra.scale.aclas;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public class AclasDeviceService {

    /**
     * Returns "Connected." when the lookup returns 1; any other return, or an exception from IP
     * conversion or the native call, gives null after printing the message.
     */
    public String getDeviceInfo(PuDevice device) {

        try {
            Integer ipAddr = IpUtils.ip2Integer(device.getIp());
            Aclassdk.deviceStructur.ByReference deviceInfoStructur = new Aclassdk.deviceStructur.ByReference();
            byte flag = Aclassdk.INSTANCE.AclasSDK_GetDevicesInfo(ipAddr, 0, 0, deviceInfoStructur);
            if (flag == 1) {
                return "Connected.";
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
        return null;
    }

    /**
     * Bytes 32 to 126 are kept in order and the rest dropped, e.g. {72, 0, 105} gives "Hi". A
     * negative byte casts to a char above 127, so it is dropped too. Null or empty input gives an
     * empty string.
     */
    public static String asciiBytesToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        char[] result = new char[bytes.length];
        int count = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Keep printable ASCII only
            if (((char) bytes[i]) > 31 && ((char) bytes[i]) < 127) {
                result[count++] = (char) bytes[i];
            }
        }
        return new String(result, 0, count);
    }

    /**
     * isDownload picks process type 4 instead of 0, and isHot picks data type 3 instead of 0. The
     * callback's result string is printed here, not parsed.
     */
    public String uploadPLU(PuDevice device, String file, boolean isDownload, boolean isHot) {
        String status = "";
        try {
            Integer ipAddr = IpUtils.ip2Integer(device.getIp());
            Aclassdk.deviceStructur.ByReference deviceInfoStructur = new Aclassdk.deviceStructur.ByReference();
            // Port and protocol go in as 0; the record filled here supplies the Port and
            // ProtocolType passed to the task call below.
            byte flag = Aclassdk.INSTANCE.AclasSDK_GetDevicesInfo(ipAddr, 0, 0, deviceInfoStructur);
            if (flag == 1) {
                Integer procType = 0;
                if (isDownload) {
                    procType = 4;//下载磅秤数据到电脑
                }
                Integer dataType = 0;
                if (isHot) {
                    dataType = 3;// PLU Hot key
                }
                Aclassdk.TaskProgressBack taskProgressBack = new Aclassdk.TASSDKOnProgressEventImpl();
                // From offset 200 there are 300 bytes for the result string. Clearing the buffer
                // means a read at 200 gives an empty string if the callback has not written there.
                Pointer lpUserData = new Memory(500);
                ((Memory) lpUserData).clear();
                // User data layout: device IP at 0, task name at 50, progress result at 200
                lpUserData.setString(0, device.getIp());
                lpUserData.setString(50, "plu");
                Aclassdk.INSTANCE.AclasSDK_WaitForTask(Aclassdk.INSTANCE.AclasSDK_ExecTaskA(ipAddr, deviceInfoStructur.Port,
                        deviceInfoStructur.ProtocolType, procType, dataType, file, taskProgressBack, lpUserData));
                // Pauses half a second before reading the result string the callback stores at
                // offset 200.
                Thread.sleep(500);
                String str1 = lpUserData.getString(200);
                System.out.println(str1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Returns "s" when the lookup returns 1 and "3" otherwise. If an exception is thrown later,
     * the status already set is kept; if the IP conversion or the lookup throws, the result is the
     * empty string.
     */
    public String optAclasTaskInfo(PuDevice device, String siteConfig) {
        String status = "";
        try {

            Integer ipAddr = IpUtils.ip2Integer(device.getIp());
            Aclassdk.deviceStructur.ByReference deviceInfoStructur = new Aclassdk.deviceStructur.ByReference();
            byte flag = Aclassdk.INSTANCE.AclasSDK_GetDevicesInfo(ipAddr, 0, 0, deviceInfoStructur);
            if (flag == 1) {
                System.out.println("Connection ip--suecess");
                status = "s";
            } else {
                System.out.println("Connection ip--fail");
                status = "3";
            }
            if (flag == 1) {
                Integer procType = 0;
                Integer dataType = 0;
                String taskFilePath = "/WebContent/PLU_Demo.txt";
                String taskFilePathNode = "/WebContent";

                Aclassdk.TaskProgressBack taskProgressBack = new Aclassdk.TASSDKOnProgressEventImpl();
                Pointer lpUserData = new Memory(500);
                // User data layout: device IP at 0, task name at 50, progress result at 200
                lpUserData.setString(0, device.getIp());

                // 下载plu
                System.out.println("download PLU start..");
                lpUserData.setString(50, "plu");
                Aclassdk.INSTANCE.AclasSDK_WaitForTask(Aclassdk.INSTANCE.AclasSDK_ExecTaskA(ipAddr, deviceInfoStructur.Port,
                        deviceInfoStructur.ProtocolType, procType, dataType, taskFilePath, taskProgressBack, lpUserData));
                System.out.println(taskFilePath);
                Thread.sleep(500);
                String str1 = lpUserData.getString(200);
                // The callback writes three comma-separated fields. If fewer than three parts come
                // back, the index throws and the catch ends the method with the status already
                // set.
                String str[] = str1.split(",");
                System.out.println("status:" + str[0] + ",deviceIp:" + str[1] + ",Total:" + str[2]);

                // 下载note
                if (deviceInfoStructur.ProtocolType == 2) {
                    String localFilePath = taskFilePath;
                    String NoteFilePath[] = {taskFilePathNode + "/Note1.txt", taskFilePathNode + "/Note2.txt",
                            taskFilePathNode + "/Note3.txt", taskFilePathNode + "/Note4.txt",};
                    // Data types pair with note files by index, e.g. index 2 sends data type 14
                    // with Note3.txt under the task name "note3". This branch runs only for
                    // protocol type 2.
                    int dataTypes[] = {12, 13, 14, 28};

                    for (int i = 0; i < 4; i++) {
                        dataType = dataTypes[i];
                        System.out.println("down load Note start.." + (i + 1));
                        lpUserData.setString(50, "note" + (i + 1));
                        Aclassdk.INSTANCE.AclasSDK_WaitForTask(Aclassdk.INSTANCE.AclasSDK_ExecTaskA(ipAddr, deviceInfoStructur.Port,
                                deviceInfoStructur.ProtocolType, procType, dataType, NoteFilePath[i], taskProgressBack, lpUserData));
                        System.out.println(NoteFilePath[i]);
                        String str2 = lpUserData.getString(200);
                        String str3[] = str2.split(",");
                        System.out.println("status:" + str3[0] + ",deviceIp:" + str3[1] + ",Total:" + str3[2]);
                        Thread.sleep(500); // 休眠0.5秒
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return status;
    }
}
