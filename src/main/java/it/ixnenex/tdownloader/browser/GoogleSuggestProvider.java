/*
 * Supplies search-term suggestions for the omnibox from the search server's completion endpoint.
 * Its host comes from the domain resolver, which shares this provider's HTTP client. Each fetch
 * cancels the previous request, and the dispatcher caps the client at one running request. Replies
 * arrive on an OkHttp thread and are parsed as a JSON array. Up to three terms become suggestions,
 * each carrying a ready search URL from buildSearchUrl.
 */
package it.ixnenex.tdownloader.browser;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;

import it.ixnenex.AppLogger;

import it.ixnenex.tdownloader.model.OmniboxSuggestion;
import it.ixnenex.tdownloader.ui.OmniboxSuggestionProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONException;

public class GoogleSuggestProvider implements OmniboxSuggestionProvider {
    private final OkHttpClient client;
    private GoogleDomainResolver domainResolver;
    private Call call;
    private boolean strictModeSet;

    public GoogleSuggestProvider(SharedPreferences preferences) {
        Dispatcher okDispatcher = new Dispatcher();
        // A limit of one makes the domain check and the suggestion requests on this client wait
        // for each other instead of running in parallel.
        okDispatcher.setMaxRequests(1);
        this.client = new OkHttpClient.Builder().dispatcher(okDispatcher).build();
        domainResolver = new GoogleDomainResolver(client, preferences);
        domainResolver.refresh();
    }

    private String buildSuggestUrl(String query) {
        Locale locale = Locale.getDefault();
        return Uri.parse(domainResolver.getBaseUrl()).buildUpon().appendEncodedPath("complete/search").appendQueryParameter("client", "iphonesafari").appendQueryParameter("gl", locale.getCountry()).appendQueryParameter("hl", locale.getLanguage()).appendQueryParameter("q", query).build().toString();
    }

    @Override
    public void fetchSuggestions(final String query, final SuggestionCallback callback) {
        if (!strictModeSet) {
            // Replaces the policy of whichever thread makes the first call with the permissive LAX
            // policy, once per provider instance.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            strictModeSet = true;
        }
        if (this.call != null) {
            // A call cancelled before its reply arrives ends in onFailure, which only logs, so the
            // superseded query does not call back.
            this.call.cancel();
        }
        this.domainResolver.refresh();
        String trimmed = query.trim();
        // A blank or whitespace-only query sends nothing, although the previous call has already
        // been cancelled. The untrimmed query is what goes into the URL.
        if (!TextUtils.isEmpty(trimmed)) {
            String suggestUrl = buildSuggestUrl(query);
            final Request.Builder builder = new Request.Builder();
            builder.url(suggestUrl);
            final Request request = builder.build();
            this.call = this.client.newCall(request);
            this.call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppLogger.error("onFailure", e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    try {
                        if (response.isSuccessful()) {
                            JSONArray array = new JSONArray(body.string());
                            // The expected reply shape is [query, [term, ...], ...]. Anything
                            // shorter is ignored without calling back.
                            if (array.length() >= 2) {
                                JSONArray terms = array.getJSONArray(1);
                                List<OmniboxSuggestion> suggestions = new ArrayList<>(3);
                                int length = terms.length();
                                // Only the first three terms are examined, and any term equal to
                                // the query ignoring case is dropped. Example: query "cat" with
                                // terms ["cat","cats","catalog","cattle"] yields "cats" and
                                // "catalog".
                                for (int i = 0; i < length && i < 3; i++) {
                                    String term = terms.getString(i);
                                    if (!term.equalsIgnoreCase(query)) {
                                        suggestions.add(new OmniboxSuggestion(OmniboxSuggestion.Type.SEARCH_SUGGEST_GOOGLE, term, buildSearchUrl(term)));
                                    }
                                }
                                // No callback when every examined term matched the query.
                                if (suggestions.size() > 0) {
                                    callback.onSuggestionsLoaded(GoogleSuggestProvider.this, query, suggestions);
                                }
                            }
                        }
                    } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                        // Parse errors go down the same logging path as network failures.
                        onFailure(call, new IOException(e));
                    } finally {
                        Util.closeQuietly(body);
                    }
                }
            });
        }
    }

    public String buildSearchUrl(String query) {
        Locale locale = Locale.getDefault();
        // Same shape as the suggestion URL but on the search path with espv=1, e.g.
        // .../search?espv=1&gl=IT&hl=it&q=cats.
        return Uri.parse(this.domainResolver.getBaseUrl()).buildUpon().appendEncodedPath("search").appendQueryParameter("espv", "1").appendQueryParameter("gl", locale.getCountry()).appendQueryParameter("hl", locale.getLanguage()).appendQueryParameter("q", query).build().toString();
    }

    @Override
    public void cancel() {
        if (this.call != null && !this.call.isCanceled()) {
            this.call.cancel();
        }
    }
}
