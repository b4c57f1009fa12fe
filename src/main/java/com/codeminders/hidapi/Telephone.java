/*
 * Reads 8-byte reports from an opened HID device in a loop and turns them into string events for
 * observers. Reports starting with byte aa carry a status byte at offset 4, which is forwarded as
 * is. Other reports are buffered as caller ID data. A status of 80 or 04 starts a capture, and the
 * next aa report parses the buffer as MDMF or SDMF and publishes the number.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.Observable;

public class Telephone extends Observable implements Runnable
{
	HIDDevice dev=null;
	HIDManager hid_mgr=null;
	int iLineId=0;
	private static final long READ_UPDATE_DELAY_MS = 50;
	

	private static final int BUFSIZE = 2048;
    /**
     * The line id is only stored, for getLineId.
     */
    public Telephone(String path,int lineid) throws Exception
    {
         hid_mgr = HIDManager.getInstance();
         dev = hid_mgr.openByPath(path);
         iLineId=lineid;
    }

	public void run()
	{
		byte[] buffer = new byte[BUFSIZE];
		StringBuilder sbRaw = new StringBuilder();
		StringBuilder sbData = new StringBuilder();
		String sCallerId = "";
		Boolean bCallerId = Boolean.valueOf(false);
		try
		{
			while (true)
			{
				sbRaw = new StringBuilder();
				// n bounds the hex loop, and each byte becomes two lowercase hex chars: for
				// example, -5 becomes 251 and then "fb", and 10 becomes "0a".
				int n = dev.read(buffer);
				for (int i = 0; i < n; i++)
				{
					int v = buffer[i];
					if (v < 0)
						v = 256 + v;
					String hs = Integer.toHexString(v);
					if (v < 16)
						hs = "0" + hs;
					System.err.print(hs + " ");
					sbRaw.append(hs);
				}
				System.err.println("");
				// Only reports of exactly 8 bytes (16 hex chars) are handled; other reports are
				// printed and dropped.
				if (sbRaw.length() == 16)
				{
					String sDat = sbRaw.substring(0, 2);
					String sStat = sbRaw.substring(8, 10);

					if (sDat.equals("aa"))
					{
						// A pending capture is parsed before the new status is handled. Its type
						// code at chars 8-10 is the status byte of the report that began the
						// capture.
						if ((bCallerId.booleanValue()) && (sbData.length() >= 16))
						{
							bCallerId = Boolean.valueOf(false);
							String sCallerIdType = sbData.substring(8, 10);
							if (sCallerIdType.equals("80"))
								sCallerId = readMDMF(sbData);
							else if (sCallerIdType.equals("04"))
								sCallerId = readSDMF(sbData);

							if (sCallerId.trim().length() > 0)
								notifyParent(sCallerId);

							sCallerId = "";
							sbData = new StringBuilder();
						}
						if (sStat.equals("0b"))
						{
							notifyParent("0b");
						}
						else if (sStat.equals("09"))
						{
							notifyParent("09");
						}
						else if (sStat.equals("07"))
						{
							notifyParent("07");
						}
						else if (sStat.equals("08"))
						{
							notifyParent("08");
						}
						else if ((sStat.equals("80")) || (sStat.equals("04")))
						{
							// The starting report is buffered too, so its type byte and the length
							// byte after it sit at fixed offsets.
							sbData.append(sbRaw);
							bCallerId = Boolean.valueOf(true);
						}
					}
					else
					{
						sbData.append(sbRaw);
					}
				}
				try
				{
					//
					// Sleep for a while, in order to avoid overloading CPU
					//
					Thread.sleep(READ_UPDATE_DELAY_MS);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					Thread.currentThread().interrupt();
					break;
				}
				
			}
		}catch (IOException ee)
		{
			// An IOException from read reaches observers as "00".
			notifyParent("00");
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		}
		finally
		{
			try
			{
				// Runs on every exit from the loop, so the device and manager are released once
				// reading stops.
				dev.close();
				hid_mgr.release();
				System.gc();
			}
			catch (Exception e)
			{
				System.err.println(e.getMessage());
			}
		}
	}

    private void notifyParent(String lstate)
    {
        setChanged();
        notifyObservers(lstate);
    }    
    
	private static String readMDMF(StringBuilder sbData)
	{
		try
		{
			Integer iDataLength = Integer.valueOf(0);
			Integer iCidLength = Integer.valueOf(0);

			String telnumber = "";
			System.err.println(sbData.toString());
			// Byte 5 gives the message length; for example, 0x0c stops the scan before char
			// 12*2+12=36.
			iDataLength = Integer.valueOf(Integer.parseInt(sbData.substring(10, 12), 16));
			int pos = 12;
			String next = "";
			if (sbData.length() >= iDataLength.intValue() * 2 + 12)
			{
				while (iDataLength.intValue() * 2 + 12 > pos)
				{
					next = sbData.substring(pos, pos + 2);
					System.err.println(next);
					if (next.equals("02"))
					{
						pos += 2;
						iCidLength = Integer.valueOf(Integer.parseInt(sbData.substring(pos, pos + 2), 16));
						pos += 2;
						if (sbData.length() > pos + iCidLength.intValue() * 2)
						{
							String rawnumber = sbData.substring(pos, pos + iCidLength.intValue() * 2);
							// Keeps every second hex char, the low nibble of each byte, which for
							// bytes 0x30 to 0x39 is the digit itself.
							for (int rawi = 1; rawi < rawnumber.length(); rawi+=2)
								telnumber = telnumber + rawnumber.charAt(rawi);

							System.out.println(telnumber);
							pos += iCidLength.intValue() * 2;
						}
					}
					pos += 2;
				}
			}
			return telnumber;
		}
		catch (Exception e) {
		}
		// Any parse failure, such as a short buffer or bad hex, yields an empty string, which run
		// does not publish.
		return "";
	}

	private static String readSDMF(StringBuilder sbData)
	{
		try
		{
			Integer iDataLength = Integer.valueOf(0);
			String telnumber = "";
			iDataLength = Integer.valueOf(Integer.parseInt(sbData.substring(10, 12), 16));

			if (sbData.length() >= iDataLength.intValue() * 2 + 12)
			{
				// Skips the 8 bytes after the length byte and takes the rest of the message as the
				// number.
				String rawnumber = sbData.substring(28, iDataLength.intValue() * 2 + 12);
				for (int rawi = 1; rawi < rawnumber.length(); rawi+=2)
					telnumber = telnumber + rawnumber.charAt(rawi);

				System.out.println(telnumber);
			}
			return telnumber;
		}
		catch (Exception e) {
		}
		return "";
	}

	public int getLineId()
	{
		return iLineId;
	}
}
