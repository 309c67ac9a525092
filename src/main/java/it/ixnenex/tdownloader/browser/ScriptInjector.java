/*
 * Builds and runs the JavaScript injected into each loaded page. onPageLoaded clears the user
 * scripts and starts a chain of remote fetches through the config manager: base script, then a
 * user script, then a site-specific script. Each listener in the chain writes into this injector
 * before injectScripts runs. If a fetch fails, loadScripts falls back to the bundled asset
 * scripts. The injector also answers the page helper's user agent and setting queries from the
 * config manager.
 */
package it.ixnenex.tdownloader.browser;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import it.ixnenex.AppLogger;

import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;

import io.reactivex.Single;

import it.ixnenex.tdownloader.ConfigManager;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.webtab.PageHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ScriptInjector implements PageHelper{
    String baseScript;
    String firstScript;
    String secondScript;
    protected String injectedJs;
    /**
     * Ordered user scripts. The listeners append to this list, and buildScriptBundle serialises it
     * in this order.
     */
    List<String> userScripts = new ArrayList<>();

    ConfigManager configManager = ConfigManager.getInstance();

    final void inject(WebView view, String url) {
        injectScripts(view, url);
    }

    final void injectScripts(WebView view, String url){
        // Nothing is injected until a base script exists, from either the remote fetch or the
        // assets.
        if (baseScript != null) {
            Single.create(emitter -> {
                buildScriptBundle();
                injectedJs.getBytes();

                // The bundle is rebuilt above on every call, so the javascript: prefix used on
                // older releases never stacks up across injections.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    injectedJs = "javascript:" + injectedJs;
                }
                // Before KitKat the script runs as a javascript: URL. Later releases use
                // evaluateJavascript with no result callback.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    view.loadUrl(injectedJs);
                } else {
                    view.evaluateJavascript(injectedJs, null);
                }
                AppLogger.debug("injected all js");

            }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();

        }
    }

    private void buildScriptBundle(){
        // With no user scripts, the bundle is just the base script, without the global array.
        if (userScripts.size() == 0){
            injectedJs = baseScript;
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Example: user scripts A and B give "window.ISBrowser_userScripts = ['A','B'];" followed
        // by the base script. Each script is first passed through JsUtils.escape before being
        // placed inside single quotes.
        sb.append("window.ISBrowser_userScripts = [");
        for (int i = 0; i < userScripts.size(); i++){
            sb.append('\'');
            sb.append(JsUtils.escape(userScripts.get(i)));
            sb.append('\'');
            if (i < userScripts.size() - 1){
                sb.append(',');
            }
        }
        sb.append("];");
        sb.append(baseScript);
        injectedJs = sb.toString();
    }

    @Override
    public String getUserAgent(boolean isDesktop) {
        String userAgent = null;
        if (isDesktop)
            userAgent = configManager.getDesktopUserAgent();
        if (userAgent != null)
            return userAgent;
        return configManager.getDefaultUserAgent();
    }

    @Override
    public boolean isAdBlockEnabled() {
        return configManager.isMediaSourceScriptEnabled();
    }

    @Override
    public String rewriteUrl(String incomingUrl) {
        return configManager.getUserAgentForUrl(incomingUrl);
    }

    @Override
    public void onPageLoaded(final WebView view, final String url) {
        AppLogger.debug("inject js called: " + url);
        // Cleared first so that scripts from the previous page's chain are not bundled again.
        userScripts.clear();
        configManager.fetchBaseScript(new ScriptLoadListener(this, url, view));
    }

    protected void loadScripts(final Context context){

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("iframes.js");
            // A failed read is ignored and leaves baseScript as it was. If that is null,
            // injectScripts does nothing.
            baseScript = CharStreams.toString(new InputStreamReader(inputStream));
        } catch (IOException e) {

        } finally {
            Closeables.closeQuietly(inputStream);
        }
        // The asset media.js becomes the only user script.
        userScripts.clear();
        try {
            inputStream = context.getAssets().open("media.js");
            String userScript = CharStreams.toString(new InputStreamReader(inputStream));
            userScripts.add(userScript);
        } catch (IOException e) {

        } finally {
            Closeables.closeQuietly(inputStream);
        }


        if (baseScript != null && !userScripts.isEmpty()) {
            buildScriptBundle();
        }

    }


}
