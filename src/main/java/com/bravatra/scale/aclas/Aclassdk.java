/*
 * Declares the JNA mapping of the Aclas scale library: the functions bound by Native.load, the
 * device record passed to the lookup, and a progress callback. The callback and the service share
 * one native buffer laid out as the IP at offset 0, a task label at offset 50 and a status string
 * at offset 200.
 */
package com.bravatra.scale.aclas;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

public interface Aclassdk extends Library {

	public interface TaskProgressBack extends Callback {
		void TASSDKOnProgressEvent(Integer nEventType,Integer nWParam,Integer nLParam,Pointer szTaskData);
	}
	/**
	 * Event type 0 gives status 1, types above 1 give 0, and type 1 or a negative type leaves it
	 * null. The status, the IP read from the buffer and dwLParam as the total go into the status
	 * slot, so event 0 with dwLParam 42 writes status:1, the IP and Total:42.
	 */
	class TASSDKOnProgressEventImpl implements Aclassdk.TaskProgressBack{
		@Override
		public void TASSDKOnProgressEvent(Integer nEventType, Integer dwWParam, Integer dwLParam, Pointer szTaskData) {
			String strPData = szTaskData.getString(0);
			Integer status = null;
			if(nEventType == 0)
				status = 1;
			else if(nEventType > 1)
				status = 0;
			szTaskData.setString(200 , "status:" + status + ",deviceIp:" + strPData + ",Total:" + dwLParam);

			String pData = szTaskData.getString(50);

			// Prints the task label stored at offset 50 together with dwWParam.
			System.out.println(pData+":"+dwWParam);
		}
	}

	/**
	 * Mirrors the native device record; Name and Adjunct are inline arrays of 16 and 177 bytes.
	 */
	class deviceStructur extends Structure
	{
		/**
		 * ByReference passes the record as a pointer, while ByValue passes a copy.
		 */
		public static class ByReference extends deviceStructur implements Structure.ByReference {}
		public static class ByValue extends deviceStructur implements Structure.ByValue {}
		public Integer ProtocolType;			// Protocol Type
		public Integer Addr;					// network Address
		public Integer Port;					// network Port
		public byte[] Name = new byte[16];  // terminal Name
		public Integer ID;					// terminal ID
		public Integer Version;				// terminal version
		public Byte Country;                 // terminal country ID
		public Byte DepartmentID;            // department ID
		public Byte KeyType;                 // the type of hotkey
		public Long PrinterDot;				// printer dot
		public long PrnStartDate;			// printer start date
		public Integer LabelPage;					// label printed count
		public Integer PrinterNo;					// printer No
		public Short PLUStorage;             // PLU capacity
		public Short HotKeyCount;            // hotkey capacity
		public Short NutritionStorage;       // nutrition capacity
		public Short DiscountStorage;        // discount capacity
		public Short Note1Storage;           // Note 1 capacity
		public Short Note2Storage;           // Note 2 capacity
		public Short Note3Storage;           // Note 3 capacity
		public Short Note4Storage;           // Note 4 capacity
		public byte[] Adjunct = new byte[177]; // Adjunct
		/**
		 * JNA lays the fields out in this order, so it must match the native record and name each
		 * field exactly.
		 */
		protected List<String> getFieldOrder(){
			List list = new ArrayList();
			list.add("ProtocolType");
			list.add("Addr");
			list.add("Port");
			list.add("Name");
			list.add("ID");
			list.add("Version");
			list.add("Country");
			list.add("DepartmentID");
			list.add("KeyType");
			list.add("PrinterDot");
			list.add("PrnStartDate");
			list.add("LabelPage");
			list.add("PrinterNo");
			list.add("PLUStorage");
			list.add("HotKeyCount");
			list.add("NutritionStorage");
			list.add("DiscountStorage");
			list.add("Note1Storage");
			list.add("Note2Storage");
			list.add("Note3Storage");
			list.add("Note4Storage");
			list.add("Adjunct");
			return list;
		}
	}

	public abstract byte AclasSDK_Initialize(IntByReference dwVersion);
	public abstract void AclasSDK_Finalize();
	public abstract byte AclasSDK_GetDevicesInfo(Integer ip,Integer nPort,Integer nProtocolType, com.bravatra.scale.aclas.Aclassdk.deviceStructur.ByReference aclasDeviceInfo);
	public abstract Integer AclasSDK_ExecTaskA(Integer ip,Integer nPort,Integer nProtocolType,Integer nTaskID, Integer dwParam, String  filepath, Aclassdk.TaskProgressBack progressBack, Pointer buffer);
	public abstract int AclasSDK_GetLastTaskError();
	public abstract void AclasSDK_StopTask(Integer nTaskID);
	public abstract void AclasSDK_WaitForTask(Integer nTaskID);
}
