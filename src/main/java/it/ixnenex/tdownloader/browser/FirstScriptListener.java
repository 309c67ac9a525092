/*
 * Second step of the page script chain, which runs after the base script has arrived. On success
 * it stores the fetched user script, appends it to the injector's user scripts and requests the
 * site-specific script for the page URL, handing off to SecondScriptListener. On failure it loads
 * the bundled asset scripts instead and injects them into the same WebView on the main thread
 * scheduler.
 */
package it.ixnenex.tdownloader.browser;

import android.webkit.WebView;

import it.ixnenex.AppLogger;

import io.reactivex.Single;

import it.ixnenex.tdownloader.ConfigManager;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

class FirstScriptListener implements ConfigManager.ResponseCallback {
    final ScriptLoadListener parent;

    FirstScriptListener(ScriptLoadListener parent){
        this.parent = parent;
    }

    @Override
    public void onSuccess(String response) {
        AppLogger.debug("inject js called first done: " + parent.url);
        parent.injector.firstScript = response;
        parent.injector.userScripts.add(parent.injector.firstScript);
        parent.injector.configManager.fetchSiteScript(parent.url, new SecondScriptListener(this));
    }

    @Override
    public void onError() {
        final ScriptLoadListener loadListener = parent;
        final String url = parent.url;
        final WebView view = parent.view;
        Single.create(emitter -> {
            AppLogger.debug("inject js called error: " + url);
            loadListener.injector.loadScripts(TDownloadedApplication.getInstance().getApplicationContext());
            loadListener.injector.inject(view, url);
        }).subscribeOn(SchedulerProvider.getInstance().mainThreadScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();
    }
}
