/*
 * Fetches suggestions for a query text and delivers them through SuggestionCallback. The callback
 * also receives the provider and the query text. The provider offers a cancel method as well.
 */
package it.ixnenex.tdownloader.ui;

import it.ixnenex.tdownloader.model.OmniboxSuggestion;

import java.util.List;

public interface OmniboxSuggestionProvider {
    public void fetchSuggestions(String queryText, SuggestionCallback callback);
    public void cancel();

    public interface SuggestionCallback {
       public void onSuggestionsLoaded(OmniboxSuggestionProvider sender, String queryText, List<OmniboxSuggestion> suggestions);
    }
}
