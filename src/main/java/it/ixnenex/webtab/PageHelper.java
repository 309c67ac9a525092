package it.ixnenex.webtab;

import android.webkit.WebView;

/**
 * Hooks used by WebTabs for URL rewriting and user-agent overrides
 */
public interface PageHelper {
    /**
     * Gets the user agent string to use.
     *
     * @param desktopMode whether or not desktop mode is requested
     */
    String getUserAgent(boolean desktopMode);

    /**
     * One instance is passed to every WebTab the controller creates.
     */
    String rewriteUrl(String url);

    void onPageLoaded(WebView webview, String url);

    boolean isAdBlockEnabled();
}
