/*
 * A transparent WebView that hosts a VPAID ad page and can autoplay media. It is shown by load and
 * hidden and cleared by close. Its client reports each page finish, which marks init complete and
 * runs any script queued through loadUrlAfterLoad. Once init is complete, placeTo also tells the
 * page's SCvpaidInstance to resize. JavaScript console messages are written to the log.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.utils.OIShttp;
import com.peltevel.android.utils.OISlog;

import java.lang.reflect.Method;

public class OISvpaidAdView extends WebView {
    private OISvpaidWebViewClient client;
    private int displayWidth;
    private int displayHeight;
    /**
     * Stays false until the first page finish, and placeTo skips the resize call until then.
     */
    private boolean initComplete = false;
    /**
     * Holds at most one pending script. A second loadUrlAfterLoad before the page finishes
     * replaces the first.
     */
    private String scriptAfterLoad;
    String viewMode = "normal";

    public interface TouchListener {
        void onTouch();
    }

    public OISvpaidAdView(Context context) {
        super(context);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void init() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(0x00000000);
        setBackgroundDrawable(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                Method m = View.class.getMethod("setLayerType", int.class, Paint.class);
                m.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
            } catch (Exception ignored) {}
        }

        setPadding(0, 0, 0, 0);
        setId(222);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        if(Build.VERSION.SDK_INT >= 17) {
            // Lets the ad's media start playing without a user tap on API 17 and above.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        // No HTTP or app cache, so each load fetches fresh content.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);

        client = new OISvpaidWebViewClient();
        client.setClientListener(
            new OISvpaidWebViewClient.ClientListener() {
                @Override
                public void onFinish() {
                    onLoadFinish();
                }
            }
        );
        this.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                // Logs each console message with its line number. Returning true marks the message
                // as handled.
                OISlog.d("JS Console (" + cmsg.lineNumber() + "): " + cmsg.message());
                return true;
            }
        });
        setWebViewClient(client);

        setClickable(true);
        setVisibility(View.GONE);
    }

    private void onLoadFinish() {
        initComplete = true;
        // A script handed in while the page was loading runs once, in the loaded page.
        if (scriptAfterLoad != null) {
            String script = scriptAfterLoad;
            scriptAfterLoad = null;
            loadUrl(script);
        }
    }

    public void loadUrlAfterLoad(String script) {
        // The script runs only on a later page finish. If the page has already finished, it waits
        // for the next one.
        scriptAfterLoad = script;
    }

    public void close() {
        // Only acts while the view is not GONE, so a repeated close does nothing.
        if (getVisibility() != View.GONE) {
            clearView();
            clearCache(true);
            clearHistory();
            clearFocus();
            setVisibility(View.GONE);
        }
    }

    public void load(String source) {
        try {
            loadUrl(OIShttp.setPlaceholder(source));
            // Becomes visible only if loadUrl did not throw. On failure the view is destroyed and
            // cannot be used again.
            setVisibility(View.VISIBLE);
        } catch (Exception e) {
            setVisibility(View.GONE);
            destroy();
        }
    }

    public void placeTo(int wvWidth, int wvHeight, int adWidth, int adHeight, boolean fullscreen) {
        RelativeLayout.LayoutParams params = null;
        displayWidth = wvWidth;
        displayHeight = wvHeight;
        // The view fills the whole given area, and adHeight is used only as the top offset. For
        // example, placeTo(1080, 1920, 640, 360, false) gives a 1080x1920 view with topMargin 360.
        params = new RelativeLayout.LayoutParams(wvWidth, wvHeight);
        params.leftMargin = 0;
        params.topMargin = adHeight;

        setLayoutParams(params);
        if(initComplete) {
            viewMode = (fullscreen) ? "fullscreen" : "normal";
            // The example above produces javascript:SCvpaidInstance.resizeAd(1080, 1920,
            // "normal");
            this.loadUrl("javascript:SCvpaidInstance.resizeAd("+ String.valueOf(displayWidth) + ", " + String.valueOf(displayHeight) + ", \"" + viewMode + "\");");
        }
    }
}
