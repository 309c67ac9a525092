package it.ixnenex.tdownloader.browser;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import app.util.log.AppLogger;

import com.google.common.io.e_2;
import com.google.common.io.f_2;

import i.a.z;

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
    List<String> userScripts = new ArrayList<>();

    ConfigManager configManager = ConfigManager.getInstance();

    final void inject(WebView view, String url) {
        injectScripts(view, url);
    }

    final void injectScripts(WebView view, String url){
        if (baseScript != null) {
            z.e(emitter -> {
                buildScriptBundle();
                injectedJs.getBytes();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    injectedJs = "javascript:" + injectedJs;
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    view.loadUrl(injectedJs);
                } else {
                    view.evaluateJavascript(injectedJs, null);
                }
                AppLogger.debug("injected all js");

            }).D(SchedulerProvider.getInstance().mainThreadScheduler()).u(SchedulerProvider.getInstance().mainThreadScheduler()).y();

        }
    }

    private void buildScriptBundle(){
        if (userScripts.size() == 0){
            injectedJs = baseScript;
            return;
        }
        StringBuilder sb = new StringBuilder();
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
        userScripts.clear();
        configManager.fetchBaseScript(new ScriptLoadListener(this, url, view));
    }

    protected void loadScripts(final Context context){

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("iframes.js");
            baseScript = e_2.g(new InputStreamReader(inputStream));
        } catch (IOException e) {

        } finally {
            f_2.b(inputStream);
        }
        userScripts.clear();
        try {
            inputStream = context.getAssets().open("media.js");
            String userScript = e_2.g(new InputStreamReader(inputStream));
            userScripts.add(userScript);
        } catch (IOException e) {

        } finally {
            f_2.b(inputStream);
        }


        if (baseScript != null && !userScripts.isEmpty()) {
            buildScriptBundle();
        }

    }


}
