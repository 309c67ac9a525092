// Working replacement of Realm Java (the real one needs its bytecode plug-in and native code): the generated proxy interface of DownloadRecord, with the accessors that the model marks @Override.
package io.realm;

import it.ixnenex.tdownloader.model.BrowserDownloadItem;

public interface v1 {

    String realmGet$sourceUrl();

    void realmSet$sourceUrl(String sourceUrl);

    void realmSet$itemToDownload(BrowserDownloadItem itemToDownload);
}
