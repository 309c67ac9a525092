/*
 * Gathers device, network, app and location details for the SDK and caches them in one static map,
 * so most values are read from the system only once per process. The constructor stores the
 * Context that nearly every accessor reads, so it must run before them; only osVersion and os work
 * without it. initGPS registers two one-shot location listeners that later fill the geoLat and
 * geoLong entries, which read as "0" until a fix arrives. getAdvertisingIdInfo binds to the Google
 * Play advertising ID service, waits for its binder on a queue and reads the ID and limit-tracking
 * flag through raw Parcel transactions.
 */
package com.peltevel.android.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.peltevel.android.utils.OISlog;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class OISenv {
	/**
	 * Shared by the static accessors and both location listeners. A key counts as missing only
	 * while its value is null, so a cached "" from a failed read is returned as is and never
	 * retried.
	 */
	private static final HashMap<String, String> cache = new HashMap<String, String>();

	/**
	 * Set by each constructor call; a later instance replaces the Context seen by all static
	 * methods.
	 */
	private static Context context;

	/**
	 * Assigned in initGPS; the listeners call removeUpdates on it, so they rely on initGPS having
	 * run.
	 */
	private static LocationManager mgr;

	public OISenv(Context context) {
		OISenv.context = context;
	}

	/**
	 * Network fixes fill each coordinate only if it is still absent, so they never overwrite a GPS
	 * value already cached.
	 */
	private static final LocationListener networkLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Unregisters after the first fix, so this listener delivers at most one update per
			// initGPS call.
			OISenv.mgr.removeUpdates(this);
			if (cache.get("geoLat") == null) {
				try {
					// Width 9 with six decimals: 1.5 becomes " 1.500000" with a leading space,
					// 12.5 becomes "12.500000"; the decimal separator follows the default locale.
					cache.put("geoLat", String.format("%9.6f", location.getLatitude()));
				} catch (Exception e) {
					cache.put("geoLat", "");
				}
			}
			if (cache.get("geoLong") == null) {
				try {
					cache.put("geoLong", String.format("%9.6f", location.getLongitude()));
				} catch (Exception e) {
					cache.put("geoLong", "");
				}
			}
			OISlog.d("networkLocationListener " + String.format("%9.6f", location.getLatitude()) + " " + String.format("%9.6f", location.getLongitude()));
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * GPS fixes always overwrite both coordinates, so a GPS fix arriving after a network fix
	 * replaces it.
	 */
	private static final LocationListener gpsLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			OISenv.mgr.removeUpdates(this);
			try {
				cache.put("geoLat", String.format("%9.6f", location.getLatitude()));
			} catch (Exception e) {
				cache.put("geoLat", "");
			}
			try {
				cache.put("geoLong", String.format("%9.6f", location.getLongitude()));
			} catch (Exception e) {
				cache.put("geoLong", "");
			}
			OISlog.d("gpsLocationListener " + String.format("%9.6f", location.getLatitude()) + " " + String.format("%9.6f", location.getLongitude()));
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public static String osVersion() {
		if (cache.get("osVersion") == null) {
			cache.put("osVersion", Build.VERSION.RELEASE);
		}
		return cache.get("osVersion");
	}

	/**
	 * Not cached, so each call reflects the current network. Mobile is checked first: with both
	 * mobile and Wi-Fi connected or connecting the result is "Mobile"; with neither, or on any
	 * exception, it is "".
	 */
	public static String connectionType() {
		String result = "";
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifi = wifiInfo != null ? wifiInfo.getState() : null;
			if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
				result = "Mobile";
			} else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
				result = "WiFi";
			}
		} catch (Exception e) {
		}
		return result;
	}

	public static String appName() {
		if (cache.get("appName") == null) {
			try {
				cache.put("appName", (String) context.getApplicationInfo().loadLabel(context.getPackageManager()));
			} catch (Exception e) {
				cache.put("appName", "");
			}
		}
		return cache.get("appName");
	}

	/**
	 * No try block here, so a failure in the telephony call reaches the caller and nothing is
	 * cached.
	 */
	public static String carrier() {
		if (cache.get("carrier") == null) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String carrier = "";
			if (telephonyManager.getNetworkOperatorName().length() > 0) {
				carrier = telephonyManager.getNetworkOperatorName();
			}
			cache.put("carrier", carrier);
		}
		return cache.get("carrier");
	}

	public static String imei() {
		if (cache.get("imei") == null) {
			try {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// getDeviceId may return null; a null entry is treated as missing, so the lookup
				// is repeated on the next call.
				cache.put("imei", telephonyManager.getDeviceId());
			} catch (Exception e) {
				cache.put("imei", "");
			}
		}
		return cache.get("imei");
	}

	public static String macId() {
		if (cache.get("macId") == null) {
			try {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// Colons are stripped, so "aa:bb:cc:dd:ee:ff" is cached as "aabbccddeeff"; a null
				// address throws and caches "".
				cache.put("macId", wifiInfo.getMacAddress().replace(":", ""));
			} catch (Exception e) {
				cache.put("macId", "");
			}
		}
		return cache.get("macId");
	}

	public static String os() {
		return "Android";
	}

	public static String customDeviceId() {
		// Defaults to "" until setCustomDeviceId is called; setting null makes the next read reset
		// it to "".
		if (cache.get("customDeviceId") == null) {
			cache.put("customDeviceId", "");
		}
		return cache.get("customDeviceId");
	}

	public static void setCustomDeviceId(String value) {
		cache.put("customDeviceId", value);
	}

	public static String geoLat() {
		if (cache.get("geoLat") == null) {
			// "0" is returned without caching, so the coordinate appears once a listener stores
			// it.
			return "0";
		}
		return cache.get("geoLat");
	}

	public static String geoLong() {
		if (cache.get("geoLong") == null) {
			return "0";
		}
		return cache.get("geoLong");
	}

	public static String androidId() {
		if (cache.get("androidId") == null) {
			try {
				cache.put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			} catch (Exception e) {
				cache.put("androidId", "");
			}
		}
		return cache.get("androidId");
	}

	/**
	 * Not cached; maps rotations 0 and 180 to "portrait" and 90 and 270 to "landscape", and any
	 * other value to "".
	 */
	public static String orientation() {
		String orientation = "";
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getOrientation();
		switch (rotation) {
			case android.view.Surface.ROTATION_0:
				orientation = "portrait";
				break;
			case android.view.Surface.ROTATION_90:
				orientation = "landscape";
				break;
			case android.view.Surface.ROTATION_180:
				orientation = "portrait";
				break;
			case android.view.Surface.ROTATION_270:
				orientation = "landscape";
				break;
		}
		return orientation;
	}

	public static String screenRes() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Width first, for example "1080x1920"; recomputed on each call.
		return String.valueOf(width) + "x" + String.valueOf(height);
	}

	/**
	 * Immutable result of getAdvertisingIdInfo.
	 */
	public static final class AdInfo {
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		/**
		 * The advertising ID.
		 */
		public String getId() {
			return advertisingId;
		}

		/**
		 * Whether the user has limit ad tracking enabled.
		 */
		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	/**
	 * Hands the service binder from the binder callback to the waiting caller through a one-slot
	 * queue. Single use: a second getBinder call throws IllegalStateException.
	 */
	private static final class AdvertisingConnection implements ServiceConnection {
		boolean retrieved = false;
		private final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<IBinder>(1);

		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				this.queue.put(service);
			} catch (InterruptedException localInterruptedException) {
			}
		}

		public void onServiceDisconnected(ComponentName name) {
		}

		public IBinder getBinder() throws InterruptedException {
			if (this.retrieved)
				throw new IllegalStateException();
			this.retrieved = true;
			// Blocks until onServiceConnected has queued the binder, which is why the caller must
			// not be on the main thread.
			return this.queue.take();
		}
	}

	/**
	 * Speaks the advertising ID service protocol directly over the binder: each call writes the
	 * interface token, sends one transaction, then reads the reply.
	 */
	private static final class AdvertisingInterface implements IInterface {
		private IBinder binder;

		public AdvertisingInterface(IBinder pBinder) {
			binder = pBinder;
		}

		public IBinder asBinder() {
			return binder;
		}

		public String getId() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			String id;

			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				binder.transact(1, data, reply, 0);
				// Rethrows any exception the remote side wrote before the result is read.
				reply.readException();
				id = reply.readString();
			} finally {
				// Both parcels are recycled even when the transaction or reading fails.
				reply.recycle();
				data.recycle();
			}

			return id;
		}

		public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			boolean limitAdTracking;

			try {
				data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// The boolean argument is sent as an int, 1 for true and 0 for false; any nonzero
				// int in the reply reads as true.
				data.writeInt(paramBoolean ? 1 : 0);
				binder.transact(2, data, reply, 0);
				reply.readException();
				limitAdTracking = 0 != reply.readInt();
			} finally {
				reply.recycle();
				data.recycle();
			}

			return limitAdTracking;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}

		try {
			try {
				PackageManager pm = context.getPackageManager();
				// Throws if this package is not installed, which aborts before any bind is
				// attempted.
				pm.getPackageInfo("com.android.vending", 0);
			} catch (Exception e) {
				throw e;
			}

			AdvertisingConnection connection = new AdvertisingConnection();
			Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
			intent.setPackage("com.google.android.gms");
			try {
				// If bindService returns false, the finally block still unbinds and the
				// IOException below is thrown.
				if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
					AdvertisingInterface adInterface = new AdvertisingInterface(connection.getBinder());
					return new AdInfo(adInterface.getId(), adInterface.isLimitAdTrackingEnabled(true));
				}
			} catch (Exception exception) {
				throw exception;
			} finally {
				// Runs after both remote reads have finished, on success and on failure.
				context.unbindService(connection);
			}
			throw new IOException("Google Play connection failed");
		} catch (Throwable throwable) {
			// Every failure, including checked IOException, RemoteException and
			// InterruptedException, reaches the caller unchanged without being declared.
			throw OISenv.<RuntimeException>sneakyThrow(throwable);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		// The cast to T is erased, so no check happens at runtime; declaring a RuntimeException
		// return lets callers write throw in front of the call.
		throw (T) throwable;
	}

	/**
	 * Call after the constructor. Network updates need at least 5000 ms and 1 m between fixes, GPS
	 * 3000 ms and no distance. Only Error is caught, so exceptions from these calls reach the
	 * caller.
	 */
	public static void initGPS() {
		try {
			mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, networkLocationListener);
			mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, gpsLocationListener);
		} catch (Error e) {
		}
	}

}
