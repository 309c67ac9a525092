package it.ixnenex.tdownloader.browser;

import android.content.Context;

import i.a.f0.b;
import i.a.z;

import io.realm.exceptions.RealmError;
import io.realm.y;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.HistoryEntry;
import it.ixnenex.tdownloader.model.OmniboxSuggestion;
import it.ixnenex.tdownloader.ui.OmniboxSuggestionProvider;

import java.util.ArrayList;
import java.util.List;

public class HistorySuggestProvider implements OmniboxSuggestionProvider {
    private b disposable;
    public HistorySuggestProvider(Context context) {
    }

    @Override
    public void fetchSuggestions(String query, final SuggestionCallback callback) {
        if (disposable != null){
            disposable.dispose();
        }
        disposable = z.<List<OmniboxSuggestion>>e(emitter -> {
            if (emitter.isDisposed())
                return;
            HistoryDao historyDao = HistoryDao.getInstance();
            y realm = y.N0(TDownloadedApplication.getInstance().getRealm());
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
                realm.close();
            }
        })
                .D(i.a.m0.a.b())
                .B(omniboxSuggestions -> {
                    callback.onSuggestionsLoaded(HistorySuggestProvider.this, query, omniboxSuggestions);
                }, throwable -> {
                });
    }

    @Override
    public void cancel() {

    }
}
