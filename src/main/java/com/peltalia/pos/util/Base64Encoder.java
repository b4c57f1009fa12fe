package com.peltalia.pos.util;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

/**
 * Converts between bytes and ASCII strings using Commons Codec Base64.
 */
public class Base64Encoder {

	/**
	 * Decodes the given base64 encoded String to a new byte[].
	 * The returned byte[] holds binary data.
	 */
	public static byte[] decode(String base64) {
		try {
			// A null argument throws NullPointerException from getBytes.
			return Base64.decodeBase64(base64.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			// This null is reached only if the runtime lacks the ASCII charset.
			return null;
		}
	}

	/**
	 * Returns the given byte[] (that holds binary data)
	 * base64 encoded as a new String.
	 */
	public static String encode(byte[] binary) {
		try {
			return new String(Base64.encodeBase64(binary), "ASCII");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Returns the given byte[] (that holds binary data)
	 * base64 encoded as a new String, 
	 * chunked every 76 characters with a line separator of "\r\n".
	 */
	public static String encodeChunked(byte[] binary) {
		try {
			return new String(Base64.encodeBase64Chunked(binary), "ASCII");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

}
