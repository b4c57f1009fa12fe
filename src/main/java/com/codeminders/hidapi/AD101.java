package com.codeminders.hidapi;

import java.io.IOException;
import java.util.Observable;

/**
 * Reads HID reports from the device at the given path in an endless loop and turns each into
 * lowercase hex text. It notifies observers with LineState codes or decoded number strings. The
 * loop stops only when an exception escapes, after which the device is closed.
 */
public class AD101 extends Observable implements Runnable {
	
	HIDDevice dev;
	HIDManager hid_mgr; 
	int iLineId = 0;
	
	private static final int BUFSIZE = 2048;
	private static final long READ_UPDATE_DELAY_MS = 50;
	
	public AD101(String path, int lineid) throws Exception {  		
 		hid_mgr = HIDManager.getInstance();
		dev = hid_mgr.openByPath(path);
		iLineId = lineid;  
	} 
  
	@Override
	public void run()
	 {
		int n;
		int i, v;
		byte[] buffer = new byte[BUFSIZE];
		StringBuilder sbRaw = new StringBuilder();
		StringBuilder sbData = new StringBuilder();
		String sCallerId = "";
		String sMessage = "";
		Boolean bCallerId = false;
		Boolean bMessage = false;
		
		try
		{
			while (true) {
				
				// Each read is decoded on its own, so the raw text starts empty every time.
				sbRaw = new StringBuilder();
				
				n = dev.read(buffer);
				
				for (i = 0; i < n; i++) {
					
					// Resolve unsigned byte value
					v = buffer[i];
					// Java bytes are signed; for example, -86 becomes 170, which is "aa".
					if (v < 0) {
						v += 256;
					}
	 
					// Hex string of the byte value
					String hs = Integer.toHexString(v);
					
					// Lead with 0 if using only one hex digit.
					if (v < 16) {
						// Each byte must give exactly two characters so that fixed offsets hold
						// and values match the constants. For example, 0x0b becomes "0b".
						hs = "0" + hs;
					}
					
					// Append to the end of the string representation - i.e. one entire message sent by device.
					sbRaw.append(hs); 
				}
				
				// Only interpret complete 8-byte messages from the device.
				if (sbRaw.length() == 16) { 
					
					// Identify the leading marker byte
					String sDat = sbRaw.substring(0, 2);
				
					// Identify the status byte
					String sStat = sbRaw.substring(8, 10);
					 
					// Start of a new device message
					if (sDat.equals(LineState.LINE_DATASTART)) {
						
						// A new "aa" report ends any caller ID data being gathered. The length
						// check makes sure the type byte at hex offset 8 exists.
						if (bCallerId && sbData.length() >= 16) {
							
							// Complete message
							bCallerId = false;
	
							// Resolve message type
							String sCallerIdType = sbData.substring(8, 10);
							
							// This is byte 4 of the stored start report, the same place as the
							// status byte that set bCallerId.
							if (sCallerIdType.equals("80")) {
								// Multidata message format (MDMF)
								sCallerId = readMDMF(sbData);
							} else if (sCallerIdType.equals("04")) {
								// Single data message format (SDMF)
								sCallerId = readSDMF(sbData);
							}
							
							// Report the decoded phone number
							if (sCallerId.trim().length() > 0) {
								notifyParent(sCallerId);
							}
							
							// Reset so the next caller ID is gathered from empty.
							sCallerId = "";
							sbData = new StringBuilder();
	
						} else if (bMessage) {
								
							// Complete message
							sMessage = "";
							bMessage = false;
							sbData = new StringBuilder();
						}
						
						// Resolve line status from raw string
						if (sStat.equals(LineState.LINE_DISCONNECTED)) {
							notifyParent(LineState.LINE_DISCONNECTED);
						} else if (sStat.equals(LineState.LINE_CONNECTED)) {
							notifyParent(LineState.LINE_CONNECTED);
						} else if (sStat.equals(LineState.LINE_RINGON)) {
							notifyParent(LineState.LINE_RINGON);
						} else if (sStat.equals(LineState.LINE_RINGOFF)) {
							notifyParent(LineState.LINE_RINGOFF);
	
						} else if (sStat.equals(LineState.LINE_SDMF_MESSAGE_WAITING)) {
							// Message waiting (SDMF).
							bMessage = true;
							bCallerId = false;
	
						} else if (sStat.equals(LineState.LINE_MDMF_MESSAGE_WAITING)) {
							// Message waiting (MDMF).
							bMessage = true;
							bCallerId = false;
	
						} else if (sStat.equals(LineState.LINE_MDMF_TEST_SEQUENCE)) {
							// MDMF Message waiting test sequence.
							bMessage = true;
							bCallerId = false;
	
						} else if (sStat.equals(LineState.LINE_MDMF) || sStat.equals(LineState.LINE_SDMF)) {
							// Start of caller ID data
							sbData.append(sbRaw);
							bCallerId = true;
							bMessage = false;
						}
	
					} else {
							
						// Ongoing caller ID data
						sbData.append(sbRaw);
					}
				}
				
				try {
					
					// Slight delay between reads
					Thread.sleep(READ_UPDATE_DELAY_MS);
				
				} catch (InterruptedException iex) {
				    
					iex.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
			}
			
		} catch (IOException ee) {
	
			// A failed read ends the loop and reports the line as inactive ("00").
			notifyParent(LineState.LINE_INACTIVE);
			
		} catch (Exception e) {
		
			System.err.println(e.getMessage());
		
		} finally {
			
			// Close down the device and release controller
			try {
				
				// Runs on every exit from the loop, whether it ends by error or otherwise.
				dev.close();
				hid_mgr.release();
				System.gc();
				
			} catch (Exception e) {
				
				System.err.println(e.getMessage());
			}
		} 
	}
	
	// Notifies observers of a line state or caller ID.
	private void notifyParent(String lstate) {
		
		// Without setChanged, Observable.notifyObservers sends nothing.
		setChanged();
		notifyObservers(lstate);
	}
 
 	// Decode a multidata message format data stream
	private static String readMDMF(StringBuilder sbData) {

		try {

			Integer iDataLength = 0;
			Integer iCidLength = 0;
			String telnumber = "";
 
			// Read the data length from its hex length field
			iDataLength = Integer.parseInt(sbData.substring(10, 12), 16);
			int pos = 12;  
			String next = "";
			String rawnumber = "";
			int rawi;

			if (sbData.length() >= (iDataLength * 2) + 12) {
				
				while ((iDataLength * 2) + 12 > pos) {
					
					next = sbData.substring(pos,pos + 2);
				 
					if (next.equals("02")) {
						
						// Found beginning of a data sequence			
						pos = pos + 2;
						// Parameter type "02" is followed by a length byte and then that many
						// bytes of number.
						iCidLength = Integer.parseInt(sbData.substring(pos, pos + 2), 16);
						
						pos = pos + 2;  
						  
						// There must be strictly more text than the end of the number, otherwise
						// the parameter is skipped.
						if (sbData.length() > pos + (iCidLength * 2)) {
							
							rawnumber = sbData.substring(pos, pos + (iCidLength * 2));
							
							// Keep the low hex digit of each byte (ASCII digits)
							for(rawi = 1; rawi < rawnumber.length(); rawi = rawi + 2) {
								// For example, "3135" gives "15".
								telnumber = telnumber + rawnumber.charAt(rawi); 
							} 
							pos = pos + (iCidLength * 2); 
						} 
					}
	
					pos = pos + 2;  
				}  
			} 
			
			return telnumber;
			
		} catch (Exception e) {
			
			// Bad hex or an offset past the end gives an empty result, which is never reported.
			return "";
		}
	}
	
	// Decode a multidata message format data stream
	private static String readMDMF2(StringBuilder sbData) {

		try {

			Integer iDataLength = 0;
			Integer iCidLength = 0;
			String telnumber = "";
 
			// Read the data length from its hex length field
			iDataLength = Integer.parseInt(sbData.substring(6, 8), 16);
			int pos = 8;   
			String next = "";

			if (sbData.length() >= (iDataLength * 2) + 12) {
				
				while ((iDataLength * 2) + 14 > pos) {
					
					next = sbData.substring(pos,pos + 2);
					// Any 'a' becomes '0' before the low digit is taken.
					next = next.replace('a','0');
					
					telnumber = telnumber + next.substring(1,2);
					
					pos = pos + 2;
				}  
			} 
	 
			return telnumber;
			
		} catch (Exception e) {
			
			return "";
		}
	}
	
	// Decode a single data message format data stream
	private static String readSDMF(StringBuilder sbData) {
		
		try {
			
			Integer iDataLength = 0;
			String telnumber = "";

			// Read the data length from its hex length field
			iDataLength = Integer.parseInt(sbData.substring(10, 12), 16);
			
			String rawnumber = "";
			int rawi;
			if (sbData.length() >= (iDataLength * 2) + 12) {

				// The number starts at hex offset 28.
				rawnumber = sbData.substring(28, (iDataLength * 2) + 12);

				// Keep the low hex digit of each byte (ASCII digits)
				for(rawi = 1; rawi < rawnumber.length(); rawi = rawi + 2) {
					
					telnumber = telnumber + rawnumber.charAt(rawi);
				}
			} 
			
			return telnumber;
			
		} catch (Exception e) {
			
			return "";
		}
	}
 
	public int getLineId() {
		return iLineId;
	}
}
