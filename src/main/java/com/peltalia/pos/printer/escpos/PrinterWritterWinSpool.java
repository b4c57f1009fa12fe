/*
 * Buffers ESC/POS bytes in memory and, on flush or close, sends the whole buffer to a named
 * Windows printer as one RAW spooler job through JNA calls into Winspool.drv. internalWrite only
 * appends to the buffer. internalFlush takes a snapshot of the buffer, empties it and hands the
 * bytes to printRaw. printRaw records the first failing step in lastFailure, and internalFlush
 * then throws that message as a TicketPrinterException. The constructor refuses to build the
 * writer on a non-Windows platform or for a blank printer name.
 */
package com.peltalia.pos.printer.escpos;

import com.peltalia.pos.printer.TicketPrinterException;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public class PrinterWritterWinSpool  extends PrinterWritter {
    
    private final String printerName;
    private final ByteArrayOutputStream buffer;
    private String lastFailure;
    
    public PrinterWritterWinSpool(String printerName) {
        // Every Throwable, including the TicketPrinterException thrown here, is passed through
        // sneakyThrow, so it leaves the constructor unchanged and without a throws clause.
        try {
            if (!Platform.isWindows()) {
                throw new TicketPrinterException("Winspool raw printing is only available on Windows.");
            }
            if (printerName == null || printerName.trim().length() == 0) {
                throw new TicketPrinterException("Windows printer name is blank.");
            }
            // The name is trimmed before use, so "  Receipt  " opens the printer called "Receipt".
            this.printerName = printerName.trim();
            this.buffer = new ByteArrayOutputStream(4096);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    @Override
    protected void internalWrite(byte[] bytes) {
        // Null or empty input is ignored, which also means a flush after only empty writes opens
        // no job.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        buffer.write(bytes, 0, bytes.length);
    }
    
    @Override
    protected void internalFlush() {
        // With nothing buffered, no printer handle is opened and no empty document reaches the
        // spooler.
        if (buffer.size() == 0) {
            return;
        }
        byte[] rawData = buffer.toByteArray();
        // The buffer is emptied before printing, so bytes from a failed job are dropped and never
        // resent by a later flush or close.
        buffer.reset();
        // Cleared so that an error left over from an earlier flush cannot fail this one.
        lastFailure = null;
        printRaw(rawData);
        if (lastFailure != null) {
            throw sneakyThrow(new TicketPrinterException(lastFailure));
        }
    }
    
    @Override
    protected void internalClose() {
        // No printer handle is kept between calls, because printRaw opens and closes the printer
        // for each job, so closing only needs to send what is still buffered.
        internalFlush();
    }
    
    /**
     * The steps run in a fixed order: open, start document, start page, write, end page, end
     * document, close. An end call runs only if its start call succeeded. Failures are reported on
     * stderr, and the first one is kept so that internalFlush can throw it.
     */
    private void printRaw(byte[] rawData) {
        PointerByReference printerHandle = new PointerByReference();
        if (!WinSpoolLibrary.INSTANCE.OpenPrinterW(new WString(printerName), printerHandle, Pointer.NULL)) {
            reportError("OpenPrinterW");
            return;
        }
        
        Pointer printer = printerHandle.getValue();
        try {
            DOC_INFO_1 docInfo = new DOC_INFO_1();
            docInfo.pDocName = new WString("Tillwise ESC/POS");
            docInfo.pOutputFile = null;
            // The "RAW" datatype makes the spooler pass the ESC/POS bytes to the printer without
            // rendering them.
            docInfo.pDatatype = new WString("RAW");
            // JNA copies the Java field values into the structure's native memory here, before the
            // structure is passed to StartDocPrinterW.
            docInfo.write();
    
            // Level 1 tells the spooler the argument is a DOC_INFO_1. A job id of 0 means the call
            // failed.
            int docId = WinSpoolLibrary.INSTANCE.StartDocPrinterW(printer, 1, docInfo);
            if (docId == 0) {
                reportError("StartDocPrinterW");
                return;
            }
            
            boolean docStarted = true;
            boolean pageStarted = false;
            try {
                if (!WinSpoolLibrary.INSTANCE.StartPagePrinter(printer)) {
                    reportError("StartPagePrinter");
                    return;
                }
                pageStarted = true;
                
                int offset = 0;
                // WritePrinter may accept fewer bytes than offered, so the loop resends the
                // remainder. For example, with 300 bytes and 200 written, offset becomes 200 and
                // the next call sends a copy of the last 100 bytes with length 100.
                while (offset < rawData.length) {
                    int length = rawData.length - offset;
                    byte[] data = offset == 0 ? rawData : java.util.Arrays.copyOfRange(rawData, offset, rawData.length);
                    IntByReference written = new IntByReference();
                    if (!WinSpoolLibrary.INSTANCE.WritePrinter(printer, data, length, written)) {
                        reportError("WritePrinter");
                        return;
                    }
                    int printed = written.getValue();
                    // A report of zero bytes written ends the job, because offset would otherwise
                    // never advance and the loop would not end.
                    if (printed <= 0) {
                        lastFailure = "Winspool raw printing failed: WritePrinter wrote 0 bytes.";
                        System.err.println(lastFailure);
                        return;
                    }
                    offset += printed;
                }
            } finally {
                if (pageStarted && !WinSpoolLibrary.INSTANCE.EndPagePrinter(printer)) {
                    reportError("EndPagePrinter");
                }
                if (docStarted && !WinSpoolLibrary.INSTANCE.EndDocPrinter(printer)) {
                    reportError("EndDocPrinter");
                }
            }
        } finally {
            if (!WinSpoolLibrary.INSTANCE.ClosePrinter(printer)) {
                reportError("ClosePrinter");
            }
        }
    }
    
    private void reportError(String operation) {
        // JNA keeps the Windows last-error value from the most recent native call on this thread,
        // so this must run right after the failing call.
        int errorCode = Native.getLastError();
        String message = "Winspool raw printing failed in "
            + operation + " for printer '" + printerName + "'. Windows error: "
            + errorCode;
        System.err.println(message);
        // Only the first message is kept, so a later cleanup failure such as ClosePrinter does not
        // hide the step that actually failed.
        if (lastFailure == null) {
            lastFailure = message;
        }
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    /**
     * Mirrors the Win32 DOC_INFO_1 structure passed to StartDocPrinterW. A null pOutputFile sends
     * the job to the printer and not to a file.
     */
    public static class DOC_INFO_1 extends Structure {
        public WString pDocName;
        public WString pOutputFile;
        public WString pDatatype;
        
        @Override
        protected List<String> getFieldOrder() {
            // JNA lays out the fields in this order, which must match the native structure.
            return Arrays.asList("pDocName", "pOutputFile", "pDatatype");
        }
    }
    
    // Method names are bound by JNA to the Winspool.drv exports of the same name.
    private interface WinSpoolLibrary extends StdCallLibrary {
        /**
         * The library is loaded the first time the interface is used, which happens on the first
         * printRaw call.
         */
        WinSpoolLibrary INSTANCE = Native.load("Winspool.drv", WinSpoolLibrary.class);
        
        boolean OpenPrinterW(WString printerName, PointerByReference printerHandle, Pointer printerDefaults);
        int StartDocPrinterW(Pointer printerHandle, int level, DOC_INFO_1 docInfo);
        boolean StartPagePrinter(Pointer printerHandle);
        boolean WritePrinter(Pointer printerHandle, byte[] buffer, int length, IntByReference written);
        boolean EndPagePrinter(Pointer printerHandle);
        boolean EndDocPrinter(Pointer printerHandle);
        boolean ClosePrinter(Pointer printerHandle);
    }
}
