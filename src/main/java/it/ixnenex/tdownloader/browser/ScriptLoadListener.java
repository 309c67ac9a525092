/*
 * First step of the page script chain. A received base script is stored on the injector, and the
 * user script fetch follows, handled by FirstScriptListener. If the base script fetch fails, the
 * bundled asset scripts are loaded and injected into the page's WebView on the main thread
 * scheduler.
 */
package it.ixnenex.tdownloader.browser;

import android.webkit.WebView;

import io.reactivex.Single;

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
        Single.create(emitter -> {

            injector.loadScripts(TDownloadedApplication.getInstance().getApplicationContext());
            injector.inject(view, url);
        }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();

    }
}
