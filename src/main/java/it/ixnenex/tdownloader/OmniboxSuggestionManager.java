/*
 * Collects omnibox suggestions for the current query from the registered providers and passes the
 * growing list to one weakly held listener. onQueryChanged cancels pending provider work, seeds
 * the list with a search suggestion when a GoogleSuggestProvider is registered, then asks each
 * provider to fetch. Provider callbacks are posted through a Handler, so results are merged on the
 * thread that created the manager. Results whose query no longer equals the current one are
 * dropped, so late answers to earlier keystrokes never reach the listener. getSuggestion
 * separately picks one suggestion for typed text: a navigation suggestion when the text looks like
 * an address, otherwise the search suggestion.
 */
package it.ixnenex.tdownloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import it.ixnenex.tdownloader.browser.GoogleSuggestProvider;
import it.ixnenex.tdownloader.model.OmniboxSuggestion;
import it.ixnenex.tdownloader.ui.OmniboxSuggestionProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Aggregates {@link OmniboxSuggestion}s from all registered providers.
 */
public class OmniboxSuggestionManager {
    
    /**
     * Matches text shaped like a web address: an optional http, https or rtsp scheme with optional
     * user-info, a host matched by the platform's DOMAIN_NAME pattern, an optional port of up to
     * five digits, and an optional path; getSuggestion calls matches(), so the whole normalized
     * query must fit, and text with a space such as "cat videos" never does.
     */
    public final static Pattern URL_PATTERN = Pattern
            .compile(
                    "((?:(http|https|Http|Https|rtsp|Rtsp):\\/\\/(?:(?:[a-zA-Z0-9\\$\\-\\_\\.\\+\\!\\*\\'\\(\\)\\,\\;\\?\\&\\=]|(?:\\%[a-fA-F0-9]{2})){1,64}(?:\\:(?:[a-zA-Z0-9\\$\\-\\_"
                            + "\\.\\+\\!\\*\\'\\(\\)\\,\\;\\?\\&\\=]|(?:\\%[a-fA-F0-9]{2})){1,25})?\\@)?)?(?:" + Patterns.DOMAIN_NAME + ")(?:\\:\\d{1,5})?)(\\/?(?:(?:[a-zA-Z0-9\u00A0-\uD7FF\uF900-\uFDCF"
                            + "\uFDF0-\uFFEF\\;\\/\\?\\:\\@\\&\\=\\#\\~\\-\\.\\+\\!\\*\\'\\(\\)\\,\\_])|(?:\\%[a-fA-F0-9]{2}))*)?(?:\\b|$)"
            );
    
    public interface SuggestionListener { void onSuggestions(List<OmniboxSuggestion> suggestions); }
    
    /**
     * Pairs a provider's list with the query it answered, so handleResult can tell whether the
     * list is still current.
     */
    private final class SuggestionResult {
        String query;
        List<OmniboxSuggestion> suggestions;
    }
    
    /**
     * Static nested Handler holding the manager strongly; it forwards only WHAT messages to
     * handleResult on the looper of the thread that built the manager.
     */
    private static class SuggestionHandler extends Handler {
        private final static int WHAT = 1;
        OmniboxSuggestionManager manager;
        
        SuggestionHandler(OmniboxSuggestionManager manager) { this.manager = manager; }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT) {
                manager.handleResult((SuggestionResult) msg.obj);
            }
            super.handleMessage(msg);
        }
    }
    
    private final SuggestionHandler handler = new SuggestionHandler(this);
    private final List<OmniboxSuggestionProvider> providers = new ArrayList();
    private final List<OmniboxSuggestion> suggestions = new ArrayList();
    private String query;
    /**
     * Providers may call back on any thread; this only packs query and list into a message, so the
     * merge into the suggestions list runs on the handler's thread.
     */
    private final OmniboxSuggestionProvider.SuggestionCallback providerCallback = new OmniboxSuggestionProvider.SuggestionCallback() {
        @Override
        public void onSuggestionsLoaded(OmniboxSuggestionProvider provider, String query, List<OmniboxSuggestion> suggestions) {
            SuggestionResult result = new SuggestionResult();
            result.query = query;
            result.suggestions = suggestions;
            handler.obtainMessage(SuggestionHandler.WHAT, result).sendToTarget();
        }
    };
    /**
     * Weak, so a registered listener can be collected without being unregistered; notifyListener
     * then simply skips delivery.
     */
    private WeakReference<SuggestionListener> listener;
    
    public OmniboxSuggestionManager(Context context) {
        context.getApplicationContext();
        
        // Starts as an empty reference rather than null, so notifyListener can call get() without
        // a null check.
        this.listener = new WeakReference(null);
    }
    
    /**
     * Uses the first registered GoogleSuggestProvider to build the search URL; label and URL both
     * use the normalized text, and null comes back when no such provider is registered.
     */
    private OmniboxSuggestion getGoogleSuggestion(String query) {
        query = normalizeQuery(query);
        for (OmniboxSuggestionProvider provider : providers) {
            if (provider instanceof GoogleSuggestProvider) {
                return new OmniboxSuggestion(OmniboxSuggestion.Type.SEARCH_SUGGEST_GOOGLE, query,
                        ((GoogleSuggestProvider) provider).buildSearchUrl(query)
                );
            }
        }
        return null;
    }
    
    /**
     * TextUtils.isEmpty also covers null, so after clear() every late result is dropped. The
     * listener receives the whole accumulated list, not the new batch: a seeded search item plus 3
     * from one provider gives 4, then 2 more from another gives 6.
     */
    private void handleResult(SuggestionResult result) {
        if (TextUtils.isEmpty(result.query) || !result.query.equals(query)) {
            return;
        }
        suggestions.addAll(result.suggestions);
        notifyListener(suggestions);
    }
    
    /**
     * Collapses each whitespace run to one space and trims, so "  foo \t bar " becomes "foo bar".
     */
    private String normalizeQuery(String query) {
        return query.replaceAll("\\s+", " ").trim();
    }
    
    private void notifyListener(List<OmniboxSuggestion> suggestions) {
        SuggestionListener l = listener.get();
        if (l != null) {
            l.onSuggestions(suggestions);
        }
    }
    
    /**
     * Duplicates by equals are ignored, so no provider is asked twice for the same query.
     */
    public void addProvider(OmniboxSuggestionProvider provider) {
        if (!providers.contains(provider)) {
            providers.add(provider);
        }
    }
    
    /**
     * Whitespace-only input normalizes to "" and yields null. "  example.com " becomes
     * "example.com", matches URL_PATTERN and gives a NAVSUGGEST whose URL comes from
     * URLUtil.guessUrl, which adds a scheme when none is given.
     */
    public OmniboxSuggestion getSuggestion(String query) {
        query = normalizeQuery(query);
        if (query.length() == 0) {
            return null;
        }
        if (URL_PATTERN.matcher(query).matches()) {
            return new OmniboxSuggestion(OmniboxSuggestion.Type.NAVSUGGEST, query, URLUtil.guessUrl(query));
        }
        return getGoogleSuggestion(query);
    }
    
    public void setListener(SuggestionListener listener) { this.listener = new WeakReference(listener); }
    
    /**
     * A repeat of the current query returns early, so fetches in flight keep running. clear() must
     * run before the new query is stored, because it resets query to null. The seeded search item
     * reaches the listener only with the first provider result.
     */
    public void onQueryChanged(String oldQuery, String newQuery) {
        if (query != null && query.equals(newQuery)) {
            return;
        }
        clear();
        query = newQuery;
        
        OmniboxSuggestion googleSuggestion = getGoogleSuggestion(newQuery);
        if (googleSuggestion != null) {
            suggestions.add(googleSuggestion);
        }
        
        for (OmniboxSuggestionProvider provider : providers) {
            provider.fetchSuggestions(newQuery, providerCallback);
        }
    }
    
    /**
     * Nulling query makes any result already queued on the handler fail the check in handleResult.
     */
    public void clear() {
        query = null;
        suggestions.clear();
        for (OmniboxSuggestionProvider provider : providers) {
            provider.cancel();
        }
    }
}
