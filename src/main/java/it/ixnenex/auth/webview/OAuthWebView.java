/*
 * WebView that runs an OAuth2 authorization page and reports its progress and outcome to one
 * OAuthCallback. The constructor configures the view and wipes its cache, history and cookies.
 * setCallBackAuthToken must come before startPrompt, because the client callbacks call the
 * listener without a null check. startPrompt records the redirect prefix and loads the start URL.
 * Every navigation then goes through shouldOverrideUrlLoading, which loads ordinary URLs itself
 * and stops at the first URL that starts with the prefix, reporting either an error or the full
 * redirect Uri. attachTo makes the view fill a RelativeLayout.
 */
package it.ixnenex.auth.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import it.ixnenex.auth.callback.OAuthCallback;
import it.ixnenex.auth.service.AuthWebViewHost;

public class OAuthWebView extends WebView implements AuthWebViewHost  {

    /**
     * startPrompt must run before any navigation, since the checks below call startsWith with this
     * value.
     */
    private String redirectPrefix;
    private OAuthCallback listener;

    public OAuthWebView(Context context) {
        super(context);
        setupWebView();
    }

    // clears the cookies left by a previous oauth2 session
    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) { }
            });
        } else {
            cookieManager.removeAllCookie();
        }
    }

    private void setupWebView(){

        getSettings().setAppCacheEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        clearCache(true);
        clearHistory();
        // Every request sends this fixed mobile Safari user-agent instead of the WebView's default
        // one.
        getSettings().setUserAgentString("Mozilla/5.0 (iPhone; CPU iPhone OS 13_1_2 like Mac OS X) AppleWebKit/605" +
                                                 ".1.15 (KHTML, like Gecko) Version/13.0.1 Mobile/15E148 Safari/604.1");
        // Runs on every construction, so each new view starts without cookies from earlier logins.
        clearCookies();

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // When the platform has no poster, a blank 100x100 ARGB_8888 bitmap is returned
                // instead, taking 100 × 100 × 4 = 40,000 bytes.
                if (super.getDefaultVideoPoster() == null)
                {
                    return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                }
                return super.getDefaultVideoPoster();
            }
        });

        this.setWebViewClient(new WebViewClient(){

            @Override
             public void onPageFinished(WebView view, String url) {
                // Fires for each page the flow loads, not once per prompt, so the form may be
                // reported as shown several times in one login.
                listener.OnShowPromptOauth2Form();
                super.onPageFinished(view, url);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.OnStartPromptOauth2Form();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also fires for failed subresources; only the page itself reports
                // OnAuthTokenError.
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame()) listener.OnAuthTokenError();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // query and fragment may carry the authorization code or token
                Log.d("OAUTH2", request.getUrl().buildUpon().clearQuery().fragment(null).build().toString());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    // Matching is a plain prefix test on the full URL string. With prefix P, the
                    // URL P?code=abc is reported as acquired, while P?error=access_denied is
                    // reported as an error.
                    if(request.getUrl().toString().startsWith(redirectPrefix)){
                        if(request.getUrl().toString().contains("error=access_denied")){
                            listener.OnAuthTokenError();
                            return true;
                        }
                            listener.OnAuthTokenAcquired(request.getUrl());
                            // Returning true keeps the WebView from loading the redirect target,
                            // so the view stays on the last provider page.
                            return true;

                    }else{
                        // Other URLs are loaded explicitly, so the WebView does not load them again.
                        view.loadUrl(request.getUrl().toString());
                    }
                    return true;
                }else{
                    return true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // query and fragment may carry the authorization code or token
                Log.d("OAUTH2", Uri.parse(url).buildUpon().clearQuery().fragment(null).build().toString());
                // Uses the same prefix and denial checks as the request overload, so both paths
                // report the same outcome for the same URL.
                if (url.startsWith(redirectPrefix)) {
                    if(url.contains("error=access_denied")){
                        listener.OnAuthTokenError();
                        return true;
                    }
                    listener.OnAuthTokenAcquired(Uri.parse(url));

                    return true;
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

    }


    @Override
    public void startPrompt(String startUrl, String redirectPrefix) {
        Log.d("OAUTH2", "start prompt webview with: "+startUrl);
        this.redirectPrefix = redirectPrefix;
        loadUrl(startUrl);
    }

    @Override
    public void attachTo(RelativeLayout layout) {
        // The view always takes MATCH_PARENT in both directions. The params are set even when
        // layout is null, and in that case the view is not added anywhere.
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        if (layout != null)
            layout.addView(this);
    }

    @Override
    public void setCallBackAuthToken(OAuthCallback listener) {
        // Replaces any earlier listener, so later page events go only to the new one.
        this.listener=listener;
    }



}
