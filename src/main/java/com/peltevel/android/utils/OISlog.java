/*
 * Mirrors every log call to Logcat under the tag "OIS Android" and, when debug settings are found
 * in another installed package, also sends the message text to a TCP console. Each level method
 * writes to Logcat first, then passes a one-digit level code to send2Console, which reads the
 * settings, opens a short-lived socket, writes one line and closes it.
 */
package com.peltevel.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.peltevel.android.model.OISmodel;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class OISlog {

	private static final boolean debug = true;

	/**
	 * Console level codes run from 0 for verbose up to 4 for error; the Throwable overloads send
	 * only the message text to the console, not the stack trace.
	 */
	public static void d(String message) {
		Log.d("OIS Android", message);
		send2Console("1", message);
	}

	public static void d(String message, Throwable exception) {
		Log.d("OIS Android", message, exception);
		send2Console("1", message);
	}

	public static void e(String message) {
		Log.e("OIS Android", message);
		send2Console("4", message);
	}

	public static void e(String message, Throwable exception) {
		Log.e("OIS Android", message, exception);
		send2Console("4", message);
	}

	private static String format4Console(String type, String message) {
		// Produces one tab-separated line such as "2\t03:07:41.512\tloaded\r\n"; hh is a 12-hour
		// clock with no AM/PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss.SSS");
		Date date = new Date();
		return type + "\t" + sdf.format(date) + "\t" + message + "\r\n";
	}

	public static void i(String message) {
		Log.i("OIS Android", message);
		send2Console("2", message);
	}

	public static void i(String message, Throwable exception) {
		Log.i("OIS Android", message, exception);
		send2Console("2", message);
	}

	@SuppressLint("WorldReadableFiles")
	private static void send2Console(String type, String message) {
		Context context = null;
		DataOutputStream output = null;
		Socket socket = null;

		try {
			// If that package is not installed the exception is dropped, context stays null and
			// the method returns without sending.
			context = OISmodel.getContext().createPackageContext("de.burgeins.sdkdebug", Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
		}

		if(context == null)
			return;

		SharedPreferences prefs = context.getSharedPreferences("SDKdebugSettings", Context.MODE_WORLD_READABLE);
		boolean debugActive = prefs.getBoolean("active", false);
		String host = prefs.getString("console", "");
		int port;
		if (debugActive && host.indexOf(":") > 0) {
			port = Integer.parseInt(host.split(":")[1]);
			host = host.split(":")[0];
		} else {
			return;
		}

		try {

			socket = new Socket();
			// Each message opens its own connection, and the 100 ms timeout bounds the connect
			// wait when no console is listening; writeUTF prefixes the text with a two-byte
			// length.
			socket.connect(new InetSocketAddress(host, port), 100);

			output = new DataOutputStream(socket.getOutputStream());
			output.writeUTF(format4Console(type, message));

		} catch (Exception e) {
			// Do nothing if the debug server is not available.
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}

		}

	}

	public static void v(String message) {
		Log.v("OIS Android", message);
		send2Console("0", message);
	}

	public static void v(String message, Throwable exception) {
		Log.v("OIS Android", message, exception);
		send2Console("0", message);
	}

	public static void w(String message) {
		Log.w("OIS Android", message);
		send2Console("3", message);
	}

	public static void w(String message, Throwable exception) {
		Log.w("OIS Android", message, exception);
		send2Console("3", message);
	}

}
