/*
 * Wraps java.util.Base64 and adds a decoder that accepts white space inside the text.
 */
package com.calrolin.bdarenaconnector.utils;

import java.io.IOException;

/**
 * Base64 used on every wire of the SDK: standard alphabet, with padding, no line breaks.
 */
public class BDBase64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String s) throws IOException {
		// Characters outside US-ASCII are encoded as '?', which is not Base64, so such input ends
		// in IOException.
		return decode(s.getBytes("US-ASCII"));
	}

	/** Decodes; white space is skipped, and a text that is not Base64 throws IOException. */
	public static byte[] decode(byte[] source) throws IOException {
		StringBuilder sb = new StringBuilder(source.length);
		for (byte b : source) {
			// Space, CR, LF and tab are removed because the basic decoder rejects them, so Base64
			// broken into lines decodes the same as the joined text.
			if (b != ' ' && b != '\r' && b != '\n' && b != '\t') {
				sb.append((char) b);
			}
		}
		try {
			return java.util.Base64.getDecoder().decode(sb.toString());
		} catch (IllegalArgumentException e) {
			// A single checked exception type reports bad input to callers.
			throw new IOException("Bad Base64 input", e);
		}
	}
}
