/*
 * Turns on JavaScript and lets media play without a user gesture on a tab's WebView.
 */
package it.ixnenex.webtab.util;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings a tab's WebView needs for the pages and the injected scripts.
 */
public class WebViewSetup {

    public static void configure(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }
}
