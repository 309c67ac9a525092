/*
 * Wraps a single ad creative into a fixed VAST 2.0 document with one non-linear creative holding
 * the ad as a static resource. If the input is JSON with an "ad" string, that string is used;
 * otherwise the input is used unchanged. The creative type is "text/html" when an html, body or
 * style tag end appears past the first character, else "application/x-javascript". toVAST2 adds
 * optional pixel dimensions, and toVPAID marks the creative with the VPAID API framework.
 */
package com.peltevel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OISvast2wrapper {

	public static String toVAST2(String ad, int width, int height) {
		try {
			// Invalid JSON or a missing "ad" key throws JSONException, which leaves ad as the raw
			// input.
			ad = new JSONObject(ad).getString("ad");
		} catch (JSONException e) {
		}
		String type = "application/x-javascript";
		// For "<html><body>..." the match "html>" is at index 1, giving "text/html"; a match at
		// index 0 is not counted.
		if ((ad.indexOf("html>") > 0) || (ad.indexOf("body>") > 0) || (ad.indexOf("style>") > 0)) {
			type = "text/html";
		}
		String dimensions = "";
		// Both sizes must be positive: 320 and 50 give width="320" height="50", while a zero on
		// either side drops both attributes.
		if (width > 0 && height > 0) {
			dimensions = "width=\"" + width + "\" height=\"" + height + "\"";
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"<VAST version=\"2.0\">\n" +
				"<Ad id=\"VAST2\">\n" +
				"<InLine>\n" +
				"<Creatives>\n" +
				"<Creative id=\"Creative\" sequence=\"1\">\n" +
				"<NonLinearAds>\n" +
				"<NonLinear id=\"1\" scalable=\"true\" " + dimensions + " maintainAspectRatio=\"false\">\n" +
				"<StaticResource creativeType=\"" + type + "\">\n" +
				"<![CDATA[" + ad + "]]>" +
				"</StaticResource>\n" +
				"</NonLinear>\n" +
				"</NonLinearAds>\n" +
				"</Creative>\n" +
				"</Creatives>" +
				"</InLine>\n" +
				"</Ad>\n" +
				"</VAST>";
	}

	/**
	 * Produces the same document as toVAST2 except that it has no size attributes and adds
	 * apiFramework="VPAID".
	 */
	public static String toVPAID(String ad) {
		try {
			ad = new JSONObject(ad).getString("ad");
		} catch (JSONException e) {
		}
		String type = "application/x-javascript";
		if ((ad.indexOf("html>") > 0) || (ad.indexOf("body>") > 0) || (ad.indexOf("style>") > 0)) {
			type = "text/html";
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"<VAST version=\"2.0\">\n" +
				"<Ad id=\"VAST2\">\n" +
				"<InLine>\n" +
				"<Creatives>\n" +
				"<Creative id=\"Creative\" sequence=\"1\">\n" +
				"<NonLinearAds>\n" +
				"<NonLinear id=\"1\" scalable=\"true\" maintainAspectRatio=\"false\" apiFramework=\"VPAID\">\n" +
				"<StaticResource creativeType=\"" + type + "\">\n" +
				"<![CDATA[" + ad + "]]>" +
				"</StaticResource>\n" +
				"</NonLinear>\n" +
				"</NonLinearAds>\n" +
				"</Creative>\n" +
				"</Creatives>" +
				"</InLine>\n" +
				"</Ad>\n" +
				"</VAST>";
	}
}
