/*
 * Fetches the Google advertising ID asynchronously and reports it to a callback. Each
 * getBDUniqueIdentifier call starts a new AsyncTask that queries AdvertisingIdClient off the main
 * thread. The task then delivers either the ID or an error on the main thread.
 */
package com.calrolin.bdarenaconnector.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class BDUniqueIdentifierUtils {

	private static BDUniqueIdentifierUtils instance;

	private BDUniqueIdentifierUtils() {

	}

	public static BDUniqueIdentifierUtils getInstance() {
		if (instance == null) {
			instance = new BDUniqueIdentifierUtils();
		}
		return instance;
	}
	
	public void getBDUniqueIdentifier(Context c,UDIDGeneratorCallback callback) {
		GetAdvertisingID getAdvertisingId = new GetAdvertisingID(callback, c);
		getAdvertisingId.execute();
	}


	/**
	 * Exactly one of these methods is called per request, and neither is called when the callback
	 * is null.
	 */
	public interface UDIDGeneratorCallback {
		public void onUDIDReceived(String udid);

		public void onError();
	}

	private class GetAdvertisingID extends AsyncTask<Void, Void, String> {
		private UDIDGeneratorCallback callback;
		private Context context;

		public GetAdvertisingID(UDIDGeneratorCallback callback, Context c) {
			this.callback = callback;
			this.context = c;
		}

		@Override
		protected String doInBackground(Void... params) {
			AdvertisingIdClient.Info adInfo = null;
			String advertisingId = null;
			try {
				// AdvertisingIdClient blocks and must not run on the main thread, hence the
				// background task. Any failure here, such as Play services being absent, yields
				// null.
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			} catch (Exception e) {
				//APP need to have google play services! 
				return null;
			}

			if (adInfo != null) {
				// A user who limited ad tracking gets no ID, which surfaces as onError.
				if( adInfo.isLimitAdTrackingEnabled()) // The user has 'turned-off' ad tracking
					return null;
				else {
					try{
        				 advertisingId = adInfo.getId();
        			} catch (NullPointerException e) {
        			   return null;
        			}
				}
			}
			return advertisingId;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread; null from any failure path maps to onError.
			if (result != null){
				if (callback != null)
					callback.onUDIDReceived(result);
			} else {
				if (callback != null)
					callback.onError();
			}
		}
	}

}
