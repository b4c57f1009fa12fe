/*
 * Lowercase two-digit hex codes that AD101 matches against bytes of each hex-encoded read and
 * forwards to its observers.
 */
package com.codeminders.hidapi;

public class LineState { 

	public static final String LINE_INACTIVE = "00"; 
	public static final String LINE_CONNECTED = "09";
	public static final String LINE_DISCONNECTED = "0b";
	public static final String LINE_RINGON = "07";
	public static final String LINE_RINGOFF = "08";
	public static final String LINE_MDMF = "80";
	public static final String LINE_MDMF_TEST_SEQUENCE = "81";
	public static final String LINE_MDMF_MESSAGE_WAITING = "82";
	public static final String LINE_SDMF = "04";
	public static final String LINE_SDMF_MESSAGE_WAITING = "06";
	/**
	 * Expected first byte of a read; reads starting otherwise are appended as ongoing caller ID
	 * data.
	 */
	public static final String LINE_DATASTART = "aa";	
}
