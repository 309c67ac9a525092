/*
 * Reads the active network from ConnectivityManager and reports either its kind as a short string
 * or its mobile subtype name. A missing service or no active network is treated as no connection,
 * not as an error.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state sent with ad requests.
 */
public class BDConnectivity {

	/** "wifi", "cellular" or "none" */
	public static String getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that exists but is not connected, such as one still connecting, counts as
		// "none".
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// Any connected type other than Wi-Fi, such as Ethernet, is reported as "cellular".
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular";
	}

	/** Name of the mobile network type ("LTE", "UMTS", ...), or "" when not on a mobile network */
	public static String getRadioAccessTechnology(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Only the type of the active network is checked here, not whether it is connected.
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return "";
		}
		return info.getSubtypeName();
	}
}
