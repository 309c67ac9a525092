/*
 * Builds the tabs' mobile and desktop user agents from the WebView default.
 */
package it.ixnenex.webtab.util;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * The default user agents of the tabs.
 */
public class UserAgents {

    public static String getMobileUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    /**
     * The WebView's own user agent with the platform of a Linux desktop and without "Mobile".
     */
    public static String getDesktopUserAgent(Context context) {
        // The first parenthesised group, the platform, is swapped once; every " Mobile" is then
        // removed.
        return getMobileUserAgent(context).replaceFirst("\\([^)]*\\)", "(X11; Linux x86_64)").replace(" Mobile", "");
    }
}
