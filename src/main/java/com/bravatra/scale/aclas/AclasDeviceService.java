/*
 * Loads the Aclas native scale library once through JNA and uses it to check that a scale at an IP
 * answers and to run transfer tasks on it. Each operation converts the dotted IP to an integer
 * with IpUtils, looks up the device record, and stops unless the result byte is 1. Transfers then
 * take port and protocol type from that record, start a task and block in AclasSDK_WaitForTask.
 * The instance methods read the static field directly, so getInstance must run first.
 */
package com.bravatra.scale.aclas;

import com.sun.jna.Platform;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class AclasDeviceService {
	/**
	 * Shared library handle set by getInstance, and left null when loading fails.
	 */
	public static Aclassdk instance = null;

	public static Aclassdk getInstance() {
		if (AclasDeviceService.instance == null)
			if ((AclasDeviceService.instance == null)) {
				try {
					// Turns off JNA protected mode, both as a property and at runtime, so native
					// faults are not converted to Java errors.
					System.setProperty("jna.protected", "false");
					Native.setProtected(false);
					String libName = Platform.isWindows() ? "AclasSDK" : "aclassdk";
					AclasDeviceService.instance = Native.load(libName, Aclassdk.class);
				} catch (Exception | LinkageError e) {
					// Load errors, including a missing library, are only printed, and null is
					// returned.
					System.err.println(e.getMessage());
				}
			}
		return AclasDeviceService.instance;
	}

	public String getDeviceInfo(PuDevice device) {
		String result = null;
		try {
			Integer ip = IpUtils.ip2Integer(device.getIp());
			Integer port = 0;
			Integer protocolType = 0;
			Aclassdk.deviceStructur.ByReference deviceStructur = new Aclassdk.deviceStructur.ByReference();
			byte bRet = instance.AclasSDK_GetDevicesInfo(ip, port, protocolType, deviceStructur);
			// Any result byte other than 1 gives null, as does an exception.
			if(bRet != 1)
				return result = null;

			return result = "Connected.";
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return result;
	}

	public static String asciiBytesToString(byte[] asciiBytes)
	{
		if (asciiBytes == null || asciiBytes.length == 0)
		{
			return "";
		}
		else
		{
			// Non-printable bytes are skipped but leave char zero in their slot, so the bytes 0x41
			// 0x0a 0x42 give A, zero, B.
			char[] ascii = new char[asciiBytes.length];
			for(int i = 0;i < asciiBytes.length;i ++)
			{
				// keep only printable ASCII characters
				if((char)asciiBytes[i] <= 0x1f || (char)asciiBytes[i] >= 0x7f)
					continue;
				ascii[i] = (char)asciiBytes[i];
			}
			return new String(ascii);
		}
	}
	/**
	 * Fires one progress event itself with a null data pointer, then runs taskCmd with subcommand
	 * 0, or 3 when bDonwnload is set. It returns an empty string either way.
	 */
	public String uploadPLU(PuDevice device, Aclassdk.TaskProgressBack taskProgressBack, String szTaskData, int taskCmd, boolean bDonwnload) {
		String result = "";
		try {
			Integer ip = IpUtils.ip2Integer(device.getIp());
			Aclassdk.deviceStructur.ByReference deviceStructur = new Aclassdk.deviceStructur.ByReference();
			byte bRet = instance.AclasSDK_GetDevicesInfo(ip, 0, 0, deviceStructur);
			if(bRet != 1)
				return result;
			Integer subTaskCmd = 0; //download or upload
			if(bDonwnload)
				subTaskCmd = 3; //download

			taskProgressBack.TASSDKOnProgressEvent(taskCmd, ip, subTaskCmd, Pointer.NULL);
			Integer nTaskID = instance.AclasSDK_ExecTaskA(ip, deviceStructur.Port, deviceStructur.ProtocolType, taskCmd, subTaskCmd, szTaskData, taskProgressBack, new com.sun.jna.Memory(500));
			instance.AclasSDK_WaitForTask(nTaskID);
			Thread.sleep(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns s when the device answers and 3 otherwise. On success it downloads the PLU file and,
	 * for protocol type 2, four note files, sharing one 500-byte buffer with the callback: the IP
	 * at offset 0, the task label at 50 and the status text at 200.
	 */
	public String optAclasTaskInfo(PuDevice device, String szTaskData) {
		String result = "";
		try {
			Integer ip = IpUtils.ip2Integer(device.getIp());
			Aclassdk.deviceStructur.ByReference deviceStructur = new Aclassdk.deviceStructur.ByReference();
			byte bRet = instance.AclasSDK_GetDevicesInfo(ip, 0, 0, deviceStructur);
			if(bRet == 1) {
				System.out.println("Connection ip--suecess");
				result = "s";
			}
			else
				System.out.println("Connection ip--fail");

			if(bRet != 1)
				return result = "3";
			if(bRet == 1) {
				int taskCmd = 0;
				int subTaskCmd = 0;
				szTaskData = "/WebContent/PLU_Demo.txt";

				String strTaskData = "/WebContent";
				//set callback
				Aclassdk.TASSDKOnProgressEventImpl taskProgressBack = new Aclassdk.TASSDKOnProgressEventImpl();

				Pointer pData = new com.sun.jna.Memory(500);
				pData.setString(0, device.getIp());
				//down load PLU
				System.out.println("download PLU start..");
				pData.setString(50, "plu");
				Integer nTaskID = instance.AclasSDK_ExecTaskA(ip, deviceStructur.Port, deviceStructur.ProtocolType, taskCmd, subTaskCmd, szTaskData, taskProgressBack, pData);
				instance.AclasSDK_WaitForTask(nTaskID);
				System.out.println(szTaskData);
				Thread.sleep(500);
				// Reads the callback's text at offset 200 and splits it on commas into status,
				// device IP and total.
				String strPData = pData.getString(200);
				String astr[] = strPData.split(",");
				System.out.println("status:" + astr[0] + ",deviceIp:" + astr[1] + ",Total:" + astr[2]);
				if(deviceStructur.ProtocolType == 2)
				{
					int nNoteType[] = new int[]{12, 13, 14, 28};
					String nNoteTypeStr[] = new String[]{strTaskData + "/Note1.txt" , strTaskData + "/Note2.txt" , strTaskData + "/Note3.txt" , strTaskData + "/Note4.txt"};
					for(int i = 0; i < 4; i ++) {
						subTaskCmd = nNoteType[i];
						System.out.println("down load Note start.." + (i+1));
						pData.setString(50, "note" + (i + 1));
						szTaskData = nNoteTypeStr[i];
						nTaskID = instance.AclasSDK_ExecTaskA(ip, deviceStructur.Port, deviceStructur.ProtocolType, taskCmd, subTaskCmd, szTaskData, taskProgressBack, pData);
						instance.AclasSDK_WaitForTask(nTaskID);

						System.out.println(szTaskData);

						strPData = pData.getString(200);
						astr = strPData.split(",");
						System.out.println("status:" + astr[0] + ",deviceIp:" + astr[1] + ",Total:" + astr[2]);
						Thread.sleep(500);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
