/*
 * Insertion-ordered, string-keyed map used as request parameters and convertible to and from JSON.
 * decodeFromJSonObject builds one from an object whose values are Base64 text. getJSONObject
 * converts nested maps and lists recursively, and getAsString serialises the result.
 */
package com.calrolin.bdarenaconnector.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BDParams extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public static BDParams decodeFromJSonObject(JSONObject jsonObject){
		Iterator<String> keys;
		keys = jsonObject.keys();

		BDParams parameters = new BDParams();

		while(keys.hasNext()){
			String key = keys.next();
			try {
				// Each value is read as a string and Base64-decoded into text with the platform
				// charset. One bad value discards the whole map by returning null.
				parameters.put(key, new String(BDBase64.decode(jsonObject.getString(key))));
			} catch (JSONException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
		}
		return parameters;
	}

	public String getAsString(){
		try {
			return getJSONObject().toString();
		} catch (Exception ex) {
			// getJSONObject throws JSONException when a value cannot be put
			if (ex instanceof JSONException) {
				return null;
			}
			// Only JSONException is declared by getJSONObject, so any other exception reaching
			// here is rethrown unchanged.
			throw (RuntimeException) ex;
		}
	}


	public JSONObject getJSONObject() throws JSONException {

		try {
			JSONObject obj = new JSONObject();
			for (String key : keySet()) {
				Object data = get(key);

				if (data instanceof String || data instanceof Boolean || data instanceof Integer) {
					obj.put(key, data);
				} else if (data instanceof BDParams) {
					BDParams bdObj = (BDParams) data;

					obj.put(key, bdObj.getJSONObject());
				} else if (data instanceof java.util.List) {
					java.util.List<?> list = (java.util.List<?>) data;
					JSONArray array = new JSONArray(list);
					obj.put(key, array);
				} else {
					obj.put(key, data);
				}
			}
			return obj;
		} catch (JSONException ex) {
			// rethrow lets the JSONException escape unchanged while the signature still declares
			// it.
			throw BDParams.<RuntimeException>rethrow(ex);
		}
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked after erasure, so the original throwable is thrown as it is.
		// The RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
