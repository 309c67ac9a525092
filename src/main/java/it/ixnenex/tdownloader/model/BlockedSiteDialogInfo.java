/*
 * Holds a dialog title and body as Gson-parsed JSON objects keyed by upper-case language codes.
 * Each getter looks up the requested language and falls back to the "EN" entry.
 */
package it.ixnenex.tdownloader.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BlockedSiteDialogInfo {

	@SerializedName("title")
	@Expose
	private JsonObject title;

	@SerializedName("content")
	@Expose
	private JsonObject content;


	/**
	 * For example, "it" is looked up as "IT". A null lang, or a code with no entry such as "xx",
	 * returns the "EN" string instead.
	 */
	public String getContent (String lang) {
		if (lang == null) {
			return content.get("EN").getAsString();
		}

		JsonElement get = content.get(lang.toUpperCase());
		if (get != null) {
			return get.getAsString();
		} else {
			return content.get("EN").getAsString();
		}
	}

	public String getTitle (String lang) {
		if (lang == null) {
			return title.get("EN").getAsString();
		}

		JsonElement get = title.get(lang.toUpperCase());
		if (get != null) {
			return get.getAsString();
		} else {
			return title.get("EN").getAsString();
		}
	}
}
