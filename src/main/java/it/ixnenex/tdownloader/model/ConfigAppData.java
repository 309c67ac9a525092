/*
 * Maps a remote app configuration JSON document onto fields through Gson: welcome site, minimum
 * enabled app version, interval settings, script URLs and injection rules, user agents, domain
 * rules, a block-site pattern and referral data. Keys absent from the JSON leave int fields at 0
 * and reference fields null, so readers must handle both cases. The nested DomainsCheckRules holds
 * two string lists.
 */
package it.ixnenex.tdownloader.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigAppData {

	@SerializedName("welcomeSite")
	@Expose
	private String welcomeSite;

	@SerializedName("minVersionAppEnabled")
	@Expose
	private int minVersionAppEnabled;

	@SerializedName("minTimeInMinutesBetweenInterstitial")
	@Expose
	private int minTimeInMinutesBetweenInterstitial;

	@SerializedName("minTimeInMinutesBetweenReferralReminder")
	@Expose
	private int minTimeInMinutesBetweenReferralReminder;

	/**
	 * The JSON key is webViewJavascriptUrl, not the field name. The SerializedName value, not the
	 * field name, is what must match the JSON.
	 */
	@SerializedName("webViewJavascriptUrl")
	@Expose
	private String urlJavascriptHandleFrames;

	/**
	 * Bound from the JSON key mediaDetectJavascriptUrl.
	 */
	@SerializedName("mediaDetectJavascriptUrl")
	@Expose
	private String urlJavascriptHandleMedia;

	/**
	 * Bound from customJavascriptRules. It stays null when the key is missing, because the
	 * initializer sets null and Gson only assigns keys it finds.
	 */
	@SerializedName("customJavascriptRules")
	@Expose
	private List<JavascriptCustomInject> javascriptCustomInject = null;

	@SerializedName("userAgentDesktop")
	@Expose
	private String userAgentDesktop;

	@SerializedName("userAgentMobile")
	@Expose
	private String userAgentMobile;

	/**
	 * Has a getter but no setter, so only deserialization fills it.
	 */
	@SerializedName("enableMediaSourceScript")
	@Expose
	private String enableMediaSourceScript;

	/**
	 * Filled from a nested JSON object with host and sld arrays.
	 */
	@SerializedName("domainsAvoidCheckDetection")
	@Expose
	private DomainsCheckRules domainsAvoidCheckDetection;

	/**
	 * Like enableMediaSourceScript, this can only be set through deserialization.
	 */
	@SerializedName("additionalPatternBlockSite")
	@Expose
	private String additionalPatternBlockSite;

	@SerializedName("referralLinkWithPlaceholders")
	@Expose
	private String referralLinkWithPlaceholders;

	@SerializedName("referralFacebookShare")
	@Expose
	private ReferralFacebookShare referralFacebookShare;




	public String getAdditionalPatternBlockSite() {
		return additionalPatternBlockSite;
	}

	public DomainsCheckRules getDomainsAvoidCheckDetection() {
		return domainsAvoidCheckDetection;
	}

	public String getEnableMediaSourceScript() {
		return enableMediaSourceScript;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this config.
	 */
	public List<JavascriptCustomInject> getJavascriptCustomInject() {
		return javascriptCustomInject;
	}

	public int getMinTimeInMinutesBetweenInterstitial() {
		return minTimeInMinutesBetweenInterstitial;
	}

	public int getMinTimeInMinutesBetweenReferralReminder() {
		return minTimeInMinutesBetweenReferralReminder;
	}

	public int getMinVersionAppEnabled() {
		return minVersionAppEnabled;
	}

	public ReferralFacebookShare getReferralFacebookShare() {
		return referralFacebookShare;
	}

	public String getReferralLinkWithPlaceholders() {
		return referralLinkWithPlaceholders;
	}

	public String getUrlJavascriptHandleFrames() {
		return urlJavascriptHandleFrames;
	}

	public String getUrlJavascriptHandleMedia() {
		return urlJavascriptHandleMedia;
	}

	public String getUserAgentDesktop() {
		return userAgentDesktop;
	}

	public String getUserAgentMobile() {
		return userAgentMobile;
	}

	public String getWelcomeSite() {
		return welcomeSite;
	}

	public void setDomainsAvoidCheckDetection(DomainsCheckRules domainsAvoidCheckDetection) {
		this.domainsAvoidCheckDetection = domainsAvoidCheckDetection;
	}

	public void setJavascriptCustomInject(List<JavascriptCustomInject> javascriptCustomInject) {
		this.javascriptCustomInject = javascriptCustomInject;
	}

	public void setMinTimeInMinutesBetweenInterstitial(int minTimeInMinutesBetweenInterstitial) {
		this.minTimeInMinutesBetweenInterstitial = minTimeInMinutesBetweenInterstitial;
	}

	public void setMinTimeInMinutesBetweenReferralReminder(int minTimeInMinutesBetweenReferralReminder) {
		this.minTimeInMinutesBetweenReferralReminder = minTimeInMinutesBetweenReferralReminder;
	}

	public void setMinVersionAppEnabled(int minVersionAppEnabled) {
		this.minVersionAppEnabled = minVersionAppEnabled;
	}

	public void setReferralFacebookShare(ReferralFacebookShare referralFacebookShare) {
		this.referralFacebookShare = referralFacebookShare;
	}

	public void setReferralLinkWithPlaceholders(String referralLinkWithPlaceholders) {
		this.referralLinkWithPlaceholders = referralLinkWithPlaceholders;
	}

	public void setUrlJavascriptHandleFrames(String urlJavascriptHandleFrames) {
		this.urlJavascriptHandleFrames = urlJavascriptHandleFrames;
	}

	public void setUrlJavascriptHandleMedia(String urlJavascriptHandleMedia) {
		this.urlJavascriptHandleMedia = urlJavascriptHandleMedia;
	}

	public void setUserAgentDesktop(String userAgentDesktop) {
		this.userAgentDesktop = userAgentDesktop;
	}

	public void setUserAgentMobile(String userAgentMobile) {
		this.userAgentMobile = userAgentMobile;
	}

	public void setWelcomeSite(String welcomeSite) {
		this.welcomeSite = welcomeSite;
	}

	public class DomainsCheckRules {

		private List<String>	host;
		private List<String>	sld;


		public List<String> getHost() {
			return host;
		}

		public List<String> getSld() {
			return sld;
		}

		public void setHost(List<String> host) {
			this.host = host;
		}

		public void setSld(List<String> sld) {
			this.sld = sld;
		}
	}

}
