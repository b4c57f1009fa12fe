/*
 * Declares the JNA binding to the native scale library, loaded once into INSTANCE under "AclasSDK"
 * on Windows and "aclassdk" elsewhere. deviceStructur mirrors the native device record that
 * AclasSDK_GetDevicesInfo fills. TaskProgressBack is the callback type handed to
 * AclasSDK_ExecTaskA, which receives the caller's user-data pointer unchanged.
 * TASSDKOnProgressEventImpl reads and writes that pointer at offsets 0, 50 and 200, the same
 * offsets AclasDeviceService uses.
 */
package com.bravatra.scale.aclas;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.List;

public interface Aclassdk extends Library {

    /**
     * Loading happens when the interface is first initialised. If the library cannot be found,
     * that initialisation fails, and so does every later use of Aclassdk.
     */
    Aclassdk INSTANCE = Native.loadLibrary(
            Platform.isWindows() ? "AclasSDK" : "aclassdk", Aclassdk.class);

    byte AclasSDK_Initialize(IntByReference handle);

    void AclasSDK_Finalize();

    byte AclasSDK_GetDevicesInfo(Integer ipAddr, Integer port,
                                 Integer protocolType, deviceStructur.ByReference deviceInfo);

    Integer AclasSDK_ExecTaskA(Integer devicesIp, Integer devicesport,
                               Integer deviceprotocol, Integer procType, Integer dataType,
                               String LocalFile, TaskProgressBack taskProgressBack,
                               Pointer lpUserData);

    int AclasSDK_GetLastTaskError();

    void AclasSDK_StopTask(Integer taskId);

    void AclasSDK_WaitForTask(Integer lTaskID);

    /**
     * JNA lays out fields in the order getFieldOrder returns. That list, the Java field types and
     * the fixed array sizes of 16 and 177 together fix the byte layout matched against the native
     * record. Changing any of them shifts every later field.
     */
    class deviceStructur extends Structure {
        public Integer ProtocolType;
        public Integer Addr; // Device IP
        public Integer Port;// Device Port
        public byte[] Name = new byte[16];// Host Name
        public Integer ID;
        public Integer Version; // Firmware Version
        public Byte Country; // Country Info
        public Byte DepartmentID; // Department ID
        public Byte KeyType; // User-defined type
        public Long PrinterDot; // Printer Unit Resolution
        public long PrnStartDate; // Printer Start Date-time
        public Integer LabelPage; // Bank Count
        public Integer PrinterNo; // Printer Number
        public Short PLUStorage; // PLU Code Stored on the scale
        public Short HotKeyCount; // Hotkey Count
        public Short NutritionStorage; // Nutrition Fact Count
        public Short DiscountStorage; // Prom Data count
        public Short Note1Storage;// Note data count stored
        public Short Note2Storage;// Note data count stored
        public Short Note3Storage;// Note data count stored
        public Short Note4Storage;// Note data count stored
        public byte[] Adjunct = new byte[177]; // 设备附加信息（“，”表不同协议配置）

        /**
         * ByReference makes JNA pass a pointer to the record. The native call can fill it, and JNA
         * copies the values back into these fields afterwards.
         */
        public static class ByReference extends deviceStructur implements
                Structure.ByReference {
        }

        public static class ByValue extends deviceStructur implements
                Structure.ByValue {
        }

        @Override
        protected List<String> getFieldOrder() {
            // Each name must match a public field exactly. This list, not the declaration order,
            // sets the memory order.
            List<String> Field = new ArrayList<>();
            Field.add("ProtocolType");
            Field.add("Addr");
            Field.add("Port");
            Field.add("Name");
            Field.add("ID");
            Field.add("Version");
            Field.add("Country");
            Field.add("DepartmentID");
            Field.add("KeyType");
            Field.add("PrinterDot");
            Field.add("PrnStartDate");
            Field.add("LabelPage");
            Field.add("PrinterNo");
            Field.add("PLUStorage");
            Field.add("HotKeyCount");
            Field.add("NutritionStorage");
            Field.add("DiscountStorage");
            Field.add("Note1Storage");
            Field.add("Note2Storage");
            Field.add("Note3Storage");
            Field.add("Note4Storage");
            Field.add("Adjunct");
            return Field;
        }
    }

    /**
     * The method's parameter order forms the native callback signature. lpUserData is the same
     * pointer the caller passed to AclasSDK_ExecTaskA.
     */
    interface TaskProgressBack extends Callback {
        void TASSDKOnProgressEvent(Integer nErrorCode, Integer Index,
                                   Integer Total, Pointer lpUserData);
    }

    class TASSDKOnProgressEventImpl implements TaskProgressBack {

        @Override
        public void TASSDKOnProgressEvent(Integer nErrorCode, Integer Index,
                                          Integer Total, Pointer lpUserData) {
            /*
             * 错误码
             0：下载成功
             1：上传成功
             >1：任务失败
             */

            String deviceIp = lpUserData.getString(0);
            // Error code 0 maps to status 1, and codes above 1 map to 0. Code 1 and negative codes
            // leave status null, which appears as "null" in the result string.
            Integer status=null;

            if (nErrorCode == 0) {
                status = 1;
            }else if(nErrorCode>1){
                status=0;
            }

            // For code 0 with Total 120, the result starts with status:1 and ends with Total:120,
            // with the IP field between; AclasDeviceService splits it on commas.
            String str="status:"+status+",deviceIp:"+deviceIp+",Total:"+Total;
            // Each event overwrites the string at offset 200, so the caller reads the result of
            // the last event.
            lpUserData.setString(200, str);
            String name=lpUserData.getString(50);
            System.out.println(name+":"+Index);
        }

    }

}
