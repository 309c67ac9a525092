/*
 * Finds and remembers the regional search domain with one asynchronous request to the domain check
 * endpoint, whose body is a URL. The URL is forced to https and saved in preferences, so later
 * instances start from it. Until then, the saved value or the base address is served. At most one
 * check is in flight, and after one success this instance makes no more.
 */
package it.ixnenex.tdownloader.browser;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GoogleDomainResolver implements Callback {
    /**
     * The search server (domain check, then suggestions and searches on the domain it answers),
     * one setting read here only: system property "browser.google", else the real address.
     */
    private final String googleBase = System.getProperty("browser.google", "https://www.google.com");

    private final SharedPreferences preferences;
    private final OkHttpClient client;
    /**
     * Written from OkHttp callback threads and read from callers, hence volatile.
     */
    private volatile String googleUrl;
    private volatile boolean resolved;
    private volatile Call call;

    public GoogleDomainResolver(OkHttpClient client, SharedPreferences preferences) {
        this.client = client;
        this.preferences = preferences;
        this.googleUrl = preferences.getString("googleUrl", googleBase);
    }

    public void refresh() {
        if (this.resolved) {
            return;
        }
        // Skips while a check is pending. Both callbacks reset call to null, so a failed check is
        // retried on the next refresh.
        if (call != null){
            return;
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(googleBase + "/searchdomaincheck?format=url&type=chrome");
        Request request = requestBuilder.build();
        call = this.client.newCall(request);
        call.enqueue(this);

    }

    public String getBaseUrl() {
        refresh();
        return this.googleUrl == null ? googleBase : this.googleUrl;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        this.call = null;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        try {
            this.googleUrl = new URL(body.string()).toString().replace("http://", "https://");
            this.resolved = true;
            this.preferences.edit().putString("googleUrl", this.googleUrl).apply();
        } finally {
            this.call = null;
            body.close();
        }

    }
}
