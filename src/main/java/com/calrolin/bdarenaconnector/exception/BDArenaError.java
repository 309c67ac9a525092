/*
 * Error value for the SDK: a domain and numeric code fixed at construction, plus named string
 * parameters added afterwards. getDescription reads the "description" parameter and returns null
 * if it was never added.
 */
package com.calrolin.bdarenaconnector.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An error of the Arena SDK: a domain, a numeric code and named parameters ("description" first).
 */
public class BDArenaError {

	private String domain;
	private int code;
	/**
	 * The LinkedHashMap keeps parameters in first-added order, which is the order toString prints
	 * them in. Re-adding a key replaces its value without moving it.
	 */
	private Map<String, String> params = new LinkedHashMap<String, String>();

	public BDArenaError(String domain, int code) {
		this.domain = domain;
		this.code = code;
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public String getParam(String key) {
		return params.get(key);
	}

	public String getDomain() {
		return domain;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return params.get("description");
	}

	@Override
	public String toString() {
		return domain + " " + code + " " + params;
	}
}
