/*
 * Decides whether the application may run by reading the licence file named by
 * ProductEdition.licenseFileForRead and matching its stored hash against codes built from this
 * machine's MAC addresses and the stored serial. doCheck hands off to checkActivation, which
 * accepts a full licence, or a trial licence whose ages stay within 30 days, and otherwise falls
 * through to runActivation and the Activate flow. pirationCheck is a lighter re-check that calls
 * Backup.pconfirm on a mismatch. getAllMacs feeds every check and the heartbeat in beat, which
 * fetches a server address and calls it with the first MAC in the path. Accepted serial, MAC and
 * trial flag are written into shared static fields of StringUtils.
 */
package com.peltalia.pos.util;

import com.peltalia.pos.forms.ProductEdition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * This is the main class which handles activation and licence checks all at one place
 *
 *
 */
public class RenderCheck {
	/**
	 * Page whose body carries the heartbeat address between [url] and [/url] markers; only
	 * fetchBeatUrl reads it.
	 */
	private static final String updateUrl = "http://localhost/newsale/update/beaturl.html";

	/**
	 * Gives exactly the result of checkActivation, including any activation dialog it opens.
	 */
	public static boolean doCheck() {
		if (checkActivation())
			return true;
		return false;
	}

	/**
	 * Returns at once when StringUtils marks a demo or an already running check. Otherwise it
	 * reads the hash and serial lines and compares the hash with the hashCode of licenseCode(first
	 * MAC, serial). A missing file, no usable MAC, a mismatch or any exception calls
	 * Backup.pconfirm. A file with fewer than two lines calls nothing.
	 */
	public static void pirationCheck() {
		try {

			if (StringUtils.m_blIsDemo || StringUtils.m_blIsPCheckRunning)
				return;

			File objLicenseFile = ProductEdition.licenseFileForRead();
			if (objLicenseFile.exists()) {
				FileReader objFileReader = new FileReader(objLicenseFile);

				BufferedReader objBufferedReader = new BufferedReader(objFileReader);

				String sHashValue;
				if ((sHashValue = objBufferedReader.readLine()) != null) {

					String sSerial;
					if ((sSerial = objBufferedReader.readLine()) != null) {
						// Only index 0 of the sorted list is tried here, whereas checkActivation
						// tries every MAC.
						List<String> oAllMac = getAllMacs();

						String sMac = "";
						// An empty list leaves sMac empty, which takes the pconfirm branch below.
						if (oAllMac.size() > 0) {
							sMac = oAllMac.get(0);
						}

						if (!"".equals(sMac)) {
							if (!sHashValue.equals(Integer.toString(ProductEdition.licenseCode(sMac, sSerial).hashCode()))) {
								Backup.pconfirm();
							}
						} else {
							Backup.pconfirm();
						}

					}
				}
				objFileReader.close();
			}else{
				Backup.pconfirm();
			}

		} catch (Exception e) {
			System.out.println(e.getMessage());
			Backup.pconfirm();
		}

	}

	/**
	 * Expects three lines: hash, serial and a date marker. The marker must equal "*" + hashCode of
	 * the file's creation time + "*", so a file whose creation time differs from the one recorded
	 * fails both licence and trial matching. Every shortfall, including a missing file, a short
	 * file or an exception, ends in runActivation.
	 */
	private static boolean checkActivation() {
		try {
			File objLicenseFile = ProductEdition.licenseFileForRead();
			if (objLicenseFile.exists()) {

				FileReader objFileReader = new FileReader(objLicenseFile);

				BufferedReader objBufferedReader = new BufferedReader(objFileReader);

				// If getFileDate returns null, hashCode throws, and the catch below turns that
				// into runActivation.
				String sFileDate = "*" + Integer.toString(getFileDate(objLicenseFile.toPath()).hashCode()) + "*";

				String sHashValue;
				if ((sHashValue = objBufferedReader.readLine()) != null) {

					String sSerial;
					if ((sSerial = objBufferedReader.readLine()) != null) {

						String sDate;
						if ((sDate = objBufferedReader.readLine()) != null) {
							// All three lines are read, so the reader is closed before the MAC
							// loops run.
							objFileReader.close();
							List<String> oAllMac = getAllMacs();

							String sMac = "";
							// Full licence: the first MAC whose licenseCode hash and date marker
							// both match stores serial and MAC in StringUtils and returns true.
							for (int i = 0; i < oAllMac.size(); i++) {
								sMac = oAllMac.get(i);

								if (!sMac.equals(""))
									if (sHashValue.equals(Integer.toString(ProductEdition.licenseCode(sMac, sSerial).hashCode()))) {
										if (sFileDate.equals(sDate)) {
											StringUtils.m_sSerial = sSerial;
											StringUtils.m_sMac = sMac;
											return true;
										}
									}
							}
							// checking for Trial Period
							if (ProductEdition.isPda())
								return runActivation();

							// Trial licence: the hash is the hashCode of the plain string
							// MAC*serial*TRIAL, for example "001A2B3C4D5E*S1*TRIAL".
							for (int i = 0; i < oAllMac.size(); i++) {
								sMac = oAllMac.get(i);

								if (!"".equals(sMac))
									if (sHashValue.equals(Integer.toString((sMac + '*' + sSerial + '*' + "TRIAL").hashCode()))) {
										if (sFileDate.equals(sDate)) {
											StringUtils.m_blIsTrial = true;
											StringUtils.m_sSerial = sSerial;
											StringUtils.m_sMac = sMac;

											// Three ages in days are measured: since the licence
											// file was created, and since each of the two dates
											// from Backup.getMaxDates. Any one of them over 30
											// ends the trial.
											float iGetTrialDays = 0, iGetTDays = 0, itrialdays = 0;
											float iDayCount = 30f;
											long millisStart = getFileDate(objLicenseFile.toPath()).toMillis();
											long millisEnd = new Date().getTime();
											// elapsed days since licence file creation
											iGetTrialDays = (millisEnd - millisStart) / 86400000f;
											SimpleDateFormat yyyy_mm_dd = new SimpleDateFormat("yyyy MM dd HH:mm:ss");

											// The list must hold at least two entries. A null
											// entry leaves that age at 0, so it cannot end the
											// trial.
											ArrayList<Date> aMaxDate = Backup.getMaxDates();

											if (aMaxDate.get(0) != null) {
												iGetTDays = (millisEnd - aMaxDate.get(0).getTime()) / 86400000f;
											}

											if (aMaxDate.get(1) != null) {
												itrialdays = (millisEnd - aMaxDate.get(1).getTime()) / 86400000f;
											}

											// The cast truncates toward zero and abs makes ages
											// counted backwards fail too. For example, 30.9 days
											// gives 30, which passes, while 31.2 or -31.5 gives
											// 31, which expires.
											if (Math.abs((int) iGetTrialDays) > iDayCount
													|| Math.abs((int) iGetTDays) > iDayCount
													|| Math.abs((int) itrialdays) > iDayCount) {
												JOptionPane.showMessageDialog(null, "Trial period expired.",
														"Bravatra Activation", JOptionPane.INFORMATION_MESSAGE);
												return runActivation();
											} else {
												return true;
											}
										}
									}
							}
							// No MAC matched the trial hash either.
							return runActivation();
						}
						// A file with only hash and serial lines lands here.
						objFileReader.close();
						return runActivation();
					}
					objFileReader.close();
					return runActivation();
				}
				objFileReader.close();
				return runActivation();
			}
			return runActivation();
		} catch (Exception e) {
			return runActivation();
		}
	}

	/**
	 * Returns whatever status the Activate object reports after activatesaleculator has run.
	 */
	private static boolean runActivation() {
		Activate objActivate = new Activate();
		objActivate.activatesaleculator();
		return objActivate.getActStatus();
	}

	/*
	 * MAC KEY GENERATION
	 */

	public static List<String> getAllMacs() {

		// Gathers addresses from two sources, removes duplicates through addMac and sorts
		// ascending, so index 0 stays the same across calls while the hardware is unchanged. The
		// result is empty when neither source yields anything.
		ArrayList<String> macs = new ArrayList<>();

		// 1) Java NetworkInterface (Windows / normal network machines)
		try {
			// A failure in this pass is logged, and the Linux pass below still runs.
			Enumeration<NetworkInterface> enumerated = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netif : Collections.list(enumerated)) {
				StringBuilder sb = new StringBuilder();
				byte[] bytes = netif.getHardwareAddress();

				// Skip invalid/network-noise adapters
				if (bytes == null || !isUsableInterface(netif))
					continue;

				// Each byte becomes two uppercase hex digits with no separator. Formatter prints a
				// negative byte as its unsigned value, so 0xFF gives "FF".
				for (int i = 0; i < bytes.length; i++)
					sb.append(String.format("%02X%s", bytes[i], (i < bytes.length - 1) ? "" : ""));

				addMac(macs, sb.toString());
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		// 2) Linux /sys/class/net fallback (POS / Linux devices)
		try {
			// Only on Unix-like systems. Every directory under /sys/class/net is read without the
			// isUsableInterface filter, so only addMac's rules drop entries here.
			String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("nix") || os.contains("nux") || os.contains("aix")) {
				// get interfaces
				String path = "/sys/class/net/";
				File f = new File(path);
				String[] interfaces = f.list(new FilenameFilter() {
					@Override
					public boolean accept(File current, String name) {
						return new File(current, name).isDirectory();
					}
				});

				for (int i = 0; i < interfaces.length; i++) {
					String interfacename = interfaces[i];
					List<String> cmd = new ArrayList<String>();
					cmd.add("bash");
					cmd.add("-c");
					cmd.add("cat /sys/class/net/" + interfacename + "/address");

					ProcessBuilder builder = new ProcessBuilder(cmd);
					Process process = builder.start();
					// The output is read only after the process exits with status 0; any other
					// exit skips that interface.
					process.waitFor();

					BufferedReader inputMac;
					String mac = null;

					if (process.exitValue() == 0) {
						inputMac = new BufferedReader(new InputStreamReader(process.getInputStream()));

						// write all mac address
						String sLine;
						while ((sLine = inputMac.readLine()) != null) {
							addMac(macs, sLine.replace(":", "").toUpperCase());
						}

					}

				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}

		Collections.sort(macs);
		return macs;
	}

	/**
	 * Returns null when no MAC was found. beat concatenates the result, so "null" then appears in
	 * its path.
	 */
	public static String getMacAddress() {
		List<String> macs = getAllMacs();
		return macs.isEmpty() ? null : macs.get(0);
	}

	/**
	 * Keeps a value only if it is longer than 8 characters after normalizing, is not one of the
	 * two fixed junk values and is not already present. Insertion order holds until getAllMacs
	 * sorts.
	 */
	private static void addMac(List<String> out, String mac) {
		String norm = normalizeMac(mac);
		if (norm.length() <= 8)
			return;
		if ("000000000000".equals(norm) || "00000000000000E0".equals(norm))
			return; // common junk
		if (!out.contains(norm))
			out.add(norm);
	}

	/**
	 * For example, "00-1a-2b-3c-4d-5e" becomes "001A2B3C4D5E". Null becomes an empty string, which
	 * addMac then drops on length.
	 */
	private static String normalizeMac(String mac) {
		if (mac == null)
			return "";
		return mac.replace(":", "").replace("-", "").trim().toUpperCase(Locale.ENGLISH);
	}

	/**
	 * An exception while querying loopback or virtual status excludes the interface. Name and
	 * display name are lowercased and joined, so a keyword found in either one excludes it.
	 */
	private static boolean isUsableInterface(NetworkInterface ni) {
		try {
			if (ni.isLoopback() || ni.isVirtual())
				return false;
		} catch (Exception e) {
			return false;
		}

		String n = ni.getName() == null ? "" : ni.getName();
		String d = ni.getDisplayName() == null ? "" : ni.getDisplayName();
		String s = (n + " " + d).toLowerCase(Locale.ENGLISH);

		// Windows noise / filters / tunnels / Wi-Fi Direct / virtual adapters
		if (s.indexOf("bluetooth") >= 0)
			return false;
		if (s.indexOf("virtual") >= 0)
			return false;
		if (s.indexOf("tap-windows") >= 0)
			return false;
		if (s.indexOf("tap adapter") >= 0)
			return false;
		if (s.indexOf("npcap") >= 0)
			return false;
		if (s.indexOf("packet driver") >= 0)
			return false;
		if (s.indexOf("qos packet scheduler") >= 0)
			return false;
		// The trailing space limits this to "wfp" followed by a space.
		if (s.indexOf("wfp ") >= 0)
			return false;
		if (s.indexOf("filter driver") >= 0)
			return false;
		if (s.indexOf("wi-fi direct") >= 0)
			return false;
		if (s.indexOf("wifi direct") >= 0)
			return false;

		// Common virtual vendors
		if (s.indexOf("vmware") >= 0)
			return false;
		if (s.indexOf("vmnet") >= 0)
			return false;
		if (s.indexOf("vbox") >= 0)
			return false;
		if (s.indexOf("hyper-v") >= 0)
			return false;

		// Linux-ish noise
		if (s.indexOf("loopback") >= 0)
			return false;
		if (s.indexOf("tunnel") >= 0)
			return false;
		if (s.indexOf("pseudo") >= 0)
			return false;

		return true;
	}

	/* SERIAL NUMBER */
	public static String getSerialKey() {
		// Returns the second line of the licence file. It returns null when the file is missing,
		// has fewer than two lines, or reading fails.
		try {
			File objLicenseFile = ProductEdition.licenseFileForRead();
			if (objLicenseFile.exists()) {

				FileReader objFileReader = new FileReader(objLicenseFile);

				BufferedReader objBufferedReader = new BufferedReader(objFileReader);

				String sHashValue;
				if ((sHashValue = objBufferedReader.readLine()) != null) {

					String sSerial;
					if ((sSerial = objBufferedReader.readLine()) != null) {
						return sSerial;
					}
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	/* SERIAL NUMBER */

	/* HEART BEAT */
	public static void beat(String params) {
		// Builds the path "/" + MAC + "/4.5-4/" + params after the fetched address, so params
		// "start" yields "<address>/001A2B3C4D5E/4.5-4/start". The response is read and discarded.
		// Errors are printed and never reach the caller.
		try {

			String url = fetchBeatUrl();

			String mac = getMacAddress();
			String release = "4.5";
			String cfgVersion = "4";
			params = "/" + mac + "/" + release + "-" + cfgVersion + "/" + params;

			HttpURLConnection connection = (HttpURLConnection) new URL(url + params).openConnection();
			connection.setDoOutput(true);
			InputStream stream = connection.getInputStream();
			BufferedReader reader1 = new BufferedReader(new InputStreamReader(stream));
			StringBuilder objStringBuilder = new StringBuilder("");
			String resultSt;
			while ((resultSt = reader1.readLine()) != null) {
				objStringBuilder.append(resultSt);
			}
			reader1.close();
			connection.disconnect();
		} catch (UnknownHostException he) {
			System.err.println(he.getMessage());
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Reads the whole page one byte at a time until -1, then returns the text between the first
	 * [url] and [/url]; the +5 skips the opening marker itself. A missing closing marker makes
	 * substring throw, which beat's generic catch absorbs.
	 */
	private static String fetchBeatUrl() throws IOException {
		URL objURL = new URL(updateUrl);
		InputStream objInputStream = null;
		objInputStream = objURL.openStream();
		int charReadFromURL = 0;
		StringBuilder objStringBuilder = new StringBuilder("");

		while (charReadFromURL != -1) {
			charReadFromURL = objInputStream.read();
			objStringBuilder.append((char) charReadFromURL);
		}

		return objStringBuilder.substring(objStringBuilder.indexOf("[url]") + 5, objStringBuilder.indexOf("[/url]"));
	}

	/* HEART BEAT */

	/* ACTIVATION IDS: the machine's MAC addresses, first one preferred */
	public static List<String> getActivationIds() {
		// Returns the same sorted list as getAllMacs, so index 0 is the preferred id.
		return getAllMacs();
	}

	/* FILE DATE */
	public static FileTime getFileDate(Path file) {
		// Returns null on any failure. Where a file system keeps no creation time, the returned
		// value may fall back to another timestamp.
		try {
			BasicFileAttributes fatr = Files.readAttributes(file, BasicFileAttributes.class);
			FileTime creationDate = fatr.creationTime();
			return creationDate;
		} catch (Exception e) {
			return null;
		}
	}

	/* FILE DATE */

}
