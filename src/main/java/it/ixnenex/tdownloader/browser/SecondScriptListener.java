/*
 * Last step of the page script chain. A received site-specific script is appended to the
 * injector's user scripts. On success or failure alike, the injector then injects whatever base
 * and user scripts it holds into the page.
 */
package it.ixnenex.tdownloader.browser;

import it.ixnenex.AppLogger;

import it.ixnenex.tdownloader.ConfigManager;

class SecondScriptListener implements ConfigManager.ResponseCallback{
    final FirstScriptListener parent;

    SecondScriptListener(FirstScriptListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(String response) {
        AppLogger.debug("inject js called second done: " + parent.parent.url);
        parent.parent.injector.secondScript = response;
        parent.parent.injector.userScripts.add(parent.parent.injector.secondScript);
        parent.parent.injector.injectScripts(parent.parent.view, parent.parent.url);
    }

    @Override
    public void onError() {
        AppLogger.debug("inject js called error: " + parent.parent.url);
        parent.parent.injector.injectScripts(parent.parent.view, parent.parent.url);
    }
}
