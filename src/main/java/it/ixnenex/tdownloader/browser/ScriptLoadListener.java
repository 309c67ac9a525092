package it.ixnenex.tdownloader.browser;

import android.webkit.WebView;

import i.a.z;

import it.ixnenex.tdownloader.ConfigManager;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

class ScriptLoadListener implements ConfigManager.ResponseCallback {

    final ScriptInjector injector;
    final String url;
    final WebView view;

    ScriptLoadListener(ScriptInjector injector, String url, WebView view){
        this.injector = injector;
        this.url = url;
        this.view = view;
    }

    @Override
    public void onSuccess(String response) {
        injector.baseScript = response;
        injector.configManager.fetchUserScript(new FirstScriptListener(this));
    }

    @Override
    public void onError() {
        z.e(emitter -> {

            injector.loadScripts(TDownloadedApplication.getInstance().getApplicationContext());
            injector.inject(view, url);
        }).D(SchedulerProvider.getInstance().mainThreadScheduler()).u(SchedulerProvider.getInstance().mainThreadScheduler()).y();

    }
}
