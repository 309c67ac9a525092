/*
 * Static helpers the SDK uses for device and app facts, identifiers, validation, hashing, unit
 * conversion and fonts. init stores the application context that getUniqueDeviceIdentifier needs.
 * It also starts an identifier lookup whose callback fills the value returned by
 * getAdvertisingIdentifier, so that getter returns "" until the callback runs.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static helpers of the SDK. init(context) must run first (BDArenaConnectorCore does it).
 */
public class BDUtils {

	private static Context appContext;
	/**
	 * Starts as "" and stays "" if the lookup reports an error.
	 */
	private static String advertisingIdentifier = "";

	public static void init(Context context) {
		// The application context is kept so the static field does not keep an activity alive.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		BDUniqueIdentifierUtils.getInstance().getBDUniqueIdentifier(appContext, new BDUniqueIdentifierUtils.UDIDGeneratorCallback() {
			@Override
			public void onUDIDReceived(String udid) {
				advertisingIdentifier = udid;
			}

			@Override
			public void onError() {
			}
		});
	}

	/** The identifier of this app install: made once and kept in the app's preferences */
	public static String getUniqueDeviceIdentifier() {
		// appContext is null until init runs, so calling this first throws NullPointerException.
		SharedPreferences prefs = appContext.getSharedPreferences("BDArenaDevice", Context.MODE_PRIVATE);
		String udid = prefs.getString("udid", null);
		if (udid == null) {
			// A random UUID without dashes, 32 hex characters, made only when no id is stored yet.
			udid = UUID.randomUUID().toString().replace("-", "");
			// commit writes synchronously, so the id is saved before it is returned.
			prefs.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	/** The advertising id, "" when unknown or when the user limits ad tracking */
	public static String getAdvertisingIdentifier() {
		return advertisingIdentifier;
	}

	public static int getAndroidVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	public static String getAppVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A package without a versionName gives "" instead of null.
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	public static boolean isEmailValid(String email) {
		return email != null && Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matcher(email).matches();
	}

	/** Lower-case hex MD5 of the string's bytes */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff reads the byte as unsigned, so -1 prints as ff; two digits per byte give
				// 32 characters for the 16-byte digest.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure gives "" instead of throwing.
			return "";
		}
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Scales by densityDpi/160, where 160 dpi means 1 dp = 1 px: 10 dp on a 480 dpi screen is
		// 30 px.
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The inverse of convertDpToPixel: 30 px at 480 dpi is 10 dp.
		return px / (metrics.densityDpi / 160f);
	}

	/** Loads a font kept as a raw resource (copied to the cache folder, as Typeface reads files) */
	public static Typeface getFontFromRes(Context context, int resource) {
		try {
			InputStream is = context.getResources().openRawResource(resource);
			// One cache file per resource id, written again on every call.
			File file = new File(context.getCacheDir(), "bdarena_font_" + resource);
			FileOutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) > 0) {
				os.write(buffer, 0, n);
			}
			os.close();
			is.close();
			return Typeface.createFromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while copying or loading gives Typeface.DEFAULT instead of throwing.
			return Typeface.DEFAULT;
		}
	}
}
