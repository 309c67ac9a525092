/*
 * Writes Log.d output only when the caller passes true.
 */
package com.calrolin.bdarenaconnector.utils;

import android.util.Log;

/**
 * Debug log that writes only when the module's console-log flag is on.
 */
public class BDLogger {

	public static void d(String tag, String message, boolean enabled) {
		if (enabled) {
			// Concatenation turns a null message into the text "null".
			Log.d(tag, "" + message);
		}
	}
}
