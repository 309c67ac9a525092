/*
 * Gson model filled from JSON: each field takes the key named in its @SerializedName, and @Expose
 * marks it for serializers that require exposure. There are only getters, so values come solely
 * from deserialization; keys missing from the JSON leave objects null and blocked false.
 */
package it.ixnenex.tdownloader.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of the config's customJavascriptRules: a URL-encoded regular expression of the sites
 * it covers, the script injected there and the user agent used for them; and whether those sites
 * are blocked (for everyone, or outside allowedCountries, upper-case ISO codes), with the dialog
 * then shown.
 */
public class JavascriptCustomInject {

	@SerializedName("pattern")
	@Expose
	private String pattern;

	@SerializedName("url")
	@Expose
	private String url;

	@SerializedName("userAgent")
	@Expose
	private String userAgent;

	@SerializedName("blocked")
	@Expose
	private boolean blocked;

	@SerializedName("blockedDialog")
	@Expose
	private BlockedSiteDialogInfo blockedDialog;

	/**
	 * null when the key is absent, which differs from an empty list.
	 */
	@SerializedName("allowedCountries")
	@Expose
	private List<String> allowedCountries;

	public String getPattern() {
		return pattern;
	}

	public String getUrl() {
		return url;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public BlockedSiteDialogInfo getBlockedDialog() {
		return blockedDialog;
	}

	public List<String> getAllowedCountries() {
		return allowedCountries;
	}
}
