package it.ixnenex.isgdpr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.pnikosis.materialishprogress.ProgressWheel;

/**
 * Layout con una webview che mostra la pagina di consenso di una url e notifica il risultato delle azioni
 * eseguite dall'utente
 */
public class ISGdprConsentLayout extends FrameLayout {

    private String redirectUrl;
    private String urlToLoad;
    private ConsentListener listener;
    private WebView webView;
    private ConsentManager consentManager;
    private String priceApp;
    private ProgressWheel progressWheel;

    //--------------------------------------------------------------
    // LIFECYCLE
    //--------------------------------------------------------------

    public ISGdprConsentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    //--------------------------------------------------------------
    // INIT
    //--------------------------------------------------------------

    private void initView() {
        // This is the shared instance, so the personalized flag written in handleConsentUrl is
        // seen by every other caller of getInstance.
        consentManager = ConsentManager.getInstance(getContext());
        removeAllViews();
        webView = new WebView(getContext());
        this.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        configureWebView(webView);
        // Added after the WebView so the wheel draws on top of the page. Its visibility follows
        // page start, page finish and load errors.
        progressWheel = (ProgressWheel) ProgressWheel.inflate(getContext(), LayoutResources.progress, null);
        this.addView(progressWheel);

    }

    /**
     * Returns -1 when the package info cannot be read, and that value is then sent as appBuild.
     */
    private int getAppBuild() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns null when the package info cannot be read. The null is passed to
     * appendQueryParameter as is.
     */
    private String getAppVersion() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Definisce un client e un browser con le impostazioni di default per l'utilizzo di questa classe
     *
     * @param webView la webview gia' inizializzata
     */
    private void configureWebView(final WebView webView) {


        WebSettings webSettings = webView.getSettings();
        // Every load fetches the page again instead of reusing a stored copy.
        webSettings.setAppCacheEnabled(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Falls back to a blank 100x100 ARGB_8888 bitmap, so a non-null poster is always
                // returned.
                if (super.getDefaultVideoPoster() == null) {
                    return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                } else {
                    return super.getDefaultVideoPoster();
                }

            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("gdpr", "console message: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        webView.setWebViewClient(new WebViewClient() {



            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressWheel.setVisibility(INVISIBLE);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("gdpr", "start");
                progressWheel.setVisibility(VISIBLE);

            }

            // A failed page hides the wheel and ends the flow as a close; a failed image or script
            // of the page does not. The listener must therefore be set before loadConsentPage is
            // called.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d("gdpr", "error: " + failingUrl + " desc: " + description);
                progressWheel.setVisibility(INVISIBLE);
                listener.onClose();

            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                progressWheel.setVisibility(INVISIBLE);
                listener.onClose();
            }

            // An HTTP error status is not treated as a failure, and the page stays shown.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                WebResourceResponse resourceResponse = super.shouldInterceptRequest(view, request);
                return resourceResponse;
            }

            // Navigations whose url starts with redirectUrl end the consent flow. Other link
            // navigations go to an external app. Only when no app can take them does super's
            // result let the WebView load them itself.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Below LOLLIPOP the String overload below does the same routing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request.getUrl().toString().startsWith(redirectUrl)) {
                        handleConsentUrl(request.getUrl().toString());
                        return true;
                    } else {
                        try {
                            openExternal(getContext(), request.getUrl(),
                                    "Cannot open native browser for " + request.getUrl());
                            return true;
                        } catch (Exception ex) {
                            super.shouldOverrideUrlLoading(view, request);
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            // Same routing as the request-based overload, for the String-based callback.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(redirectUrl)) {
                    handleConsentUrl(url);
                    return true;
                } else {
                    try {
                        openExternal(getContext(), Uri.parse(url),
                                "Cannot open native browser for " + url);
                        return true;
                    } catch (Exception ex) {
                        super.shouldOverrideUrlLoading(view, url);
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            }

        });
    }

    /**
     * Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
     */
    public static void openExternal(
            Context ctx, Uri uri, String errorMsg) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(ctx instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityOrThrow(ctx, intent, errorMsg);
    }

    /**
     * Any start failure is rethrown as a checked Exception with errorMsg in front of the cause's
     * message, so callers can fall back to the WebView.
     */
    public static void startActivityOrThrow(
            Context ctx, Intent intent, String errorMsg) throws Exception {
        try {
            ctx.startActivity(intent);
        } catch (Exception ex) {
            throw new Exception(errorMsg + "\n" + ex.getMessage());
        }
    }

    /**
     * Processa l'url che indica il risultato del consenso, salva la stringa di consenso e notifica il listener
     * in base all'host dell'url.
     * <p>
     * Schema di riferimento: <code>redirect_url?iabConsentString=aValidConsentString</code>
     *
     * @param url        l'url di ritorno da cui viene estratto il consent string
     */
    private void handleConsentUrl(String url) {
        Uri uri = Uri.parse(url);
        String consent = uri.getQueryParameter("iabConsentString");
        String action = uri.getHost();

        // The string is decoded and saved before the listener runs, so preferences are already
        // updated when the result arrives. The raw string is saved even if decoding fails.
        if (consent != null) {
            new ConsentDecoder(getContext()).decode(consent);
            saveConsentString(consent);
        }

        if (listener != null) {
            if (action != null) {
                // Only granted and denied store the personalized-ads flag; buy leaves it
                // unchanged. A host matching none of the three notifies nobody, and only a missing
                // host closes the flow.
                if (action.equalsIgnoreCase("granted")) {
                    consentManager.setPersonalizedConsent(true);
                    listener.onGranted();
                } else if (action.equalsIgnoreCase("denied")) {
                    consentManager.setPersonalizedConsent(false);
                    listener.onDenied();
                } else if (action.equalsIgnoreCase("buy")) {
                    listener.onBuy();
                }
            } else {
                listener.onClose();
            }
        }
    }

    /**
     * Salva la stringa di consenso
     *
     * @param iabConsentString la stringa di consenso come ricevuta dall'url di ritorno
     */
    private void saveConsentString(String iabConsentString) {
        ConsentPreferences.setConsentString(getContext(), iabConsentString);
    }

    //--------------------------------------------------------------
    // SETTERS & GETTERS
    //--------------------------------------------------------------

    /**
     * Imposta l'url che contiene la pagina di consenso
     *
     * @param url l' url che contiene la pagina di consenso
     */
    public void setUrlToLoad(String url) {
        this.urlToLoad = url;
    }

    /**
     * Imposta l'url che indica il completamento del consenso.
     *
     * @param url l'url di redirect con cui la pagina comunica il risultato
     */
    public void setRedirectUrl(String url) {
        this.redirectUrl = url;
    }

    /**
     * Il valore viene ignorato.
     *
     * @param fromSettings se stiamo provenendo da un menu di Settings o da un altra parte
     */
    public void setFromSettings(boolean fromSettings) {

    }

    /**
     * Imposta l'interfaccia di ascolto per l'esecuzione di operazioni personalizzate
     *
     * @param listener l'interfaccia di ascolto
     */
    public void setListener(ConsentListener listener) {
        this.listener = listener;
    }

    /**
     * Definisce il prezzo di vendita dell'applicazione
     *
     * @param priceApp il prezzo, passato alla pagina come parametro appPrice
     */
    public void setPriceApp(String priceApp) {
        this.priceApp = priceApp;
    }

    public String getPriceApp() {
        return priceApp;
    }

    /**
     * Carica la pagina nella Webview. Prima di chiamare questo metodo dovete impostare almeno l'url da caricare e
     * l'url di ritorno, tramite i metodi {@link #setUrlToLoad(String)} e {@link #setRedirectUrl(String)}.
     *
     */
    public void loadConsentPage() throws Exception {
        // Both urls are required; redirectUrl is the prefix that shouldOverrideUrlLoading matches
        // to end the flow.
        if (urlToLoad == null || redirectUrl == null) {
            throw new Exception("invalid url data for set up");
        }
        String packageName = getContext().getPackageName();
        String appVersion = getAppVersion();
        int build = getAppBuild();
        // Existing query parameters are kept and the app values appended. For example,
        // page?lang=it becomes page?lang=it&appId=pkg&appVersion=1.2&appBuild=12, with appPrice
        // added only when set.
        Uri.Builder uriBuilder = Uri.parse(urlToLoad).buildUpon();
        uriBuilder.appendQueryParameter("appId", packageName);
        uriBuilder.appendQueryParameter("appVersion", appVersion);
        uriBuilder.appendQueryParameter("appBuild", String.valueOf(build));
        if(priceApp != null)
            uriBuilder.appendQueryParameter("appPrice", priceApp);

        Uri uri = uriBuilder.build();
        webView.loadUrl(uri.toString());
        webView.onResume();
    }

    //--------------------------------------------------------------
    // INNER
    //--------------------------------------------------------------


    /**
     * Interfaccia di ascolto per i vari esiti del consenso.
     */
    public interface ConsentListener {
        /**
         * Exactly one callback runs per outcome. onClose also covers load errors and a redirect
         * url without a host.
         */
        void onClose();
        void onDenied();
        void onBuy();
        void onGranted();

    }
}
