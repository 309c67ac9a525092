/*
 * Supplies omnibox suggestions from the browsing history stored in Realm. Each fetch first
 * disposes of the previous subscription. Then, on an RxJava io thread, it opens a Realm instance
 * and takes up to three entries matched by findHistoryByUrl. Each entry becomes a history
 * suggestion of title and URL, and the instance is closed.
 */
package it.ixnenex.tdownloader.browser;

import android.content.Context;

import io.reactivex.disposables.Disposable;
import io.reactivex.Single;

import io.realm.exceptions.RealmError;
import io.realm.Realm;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.HistoryEntry;
import it.ixnenex.tdownloader.model.OmniboxSuggestion;
import it.ixnenex.tdownloader.ui.OmniboxSuggestionProvider;

import java.util.ArrayList;
import java.util.List;

public class HistorySuggestProvider implements OmniboxSuggestionProvider {
    private Disposable disposable;
    public HistorySuggestProvider(Context context) {
    }

    @Override
    public void fetchSuggestions(String query, final SuggestionCallback callback) {
        if (disposable != null){
            disposable.dispose();
        }
        disposable = Single.<List<OmniboxSuggestion>>create(emitter -> {
            // A subscription disposed before the work starts does no lookup at all.
            if (emitter.isDisposed())
                return;
            HistoryDao historyDao = HistoryDao.getInstance();
            Realm realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            try {
                List<HistoryEntry> realmResults = historyDao.findHistoryByUrl(realm, query, 3);
                ArrayList<OmniboxSuggestion> suggestions = new ArrayList<>();
                for (HistoryEntry record : realmResults) {
                    suggestions.add(new OmniboxSuggestion(OmniboxSuggestion.Type.HISTORY, record.getTitle(), record.getUrl()));
                }
                emitter.onSuccess(suggestions);
            } catch (RealmError | Exception e) {
                emitter.onError(e);
            } finally {
                // Closed in finally, so the Realm instance opened for this query is released on
                // success and on error alike.
                realm.close();
            }
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(omniboxSuggestions -> {
                    callback.onSuggestionsLoaded(HistorySuggestProvider.this, query, omniboxSuggestions);
                }, throwable -> {
                });
    }

    @Override
    public void cancel() {

    }
}
