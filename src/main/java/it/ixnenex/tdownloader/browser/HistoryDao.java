/*
 * Stores browsing history and looks up bookmarks and history rows in the application's Realm
 * database. saveHistory returns a lazy Completable that either inserts a new history row or
 * updates the existing one with the same idUrlData. findBookmarkByUrl opens and closes its own
 * Realm synchronously, while findHistoryByUrl works on a Realm the caller opened and still owns.
 * Returned rows are detached copies, so they stay readable after their Realm closes.
 */
package it.ixnenex.tdownloader.browser;

import io.reactivex.Completable;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.exceptions.RealmError;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.BookmarkEntry;
import it.ixnenex.tdownloader.model.HistoryEntry;

import java.util.ArrayList;
import java.util.List;

public class HistoryDao {

    private static HistoryDao instance = null;

    private HistoryDao() {
    }

    public static HistoryDao getInstance() {
        if (instance == null) {
            instance = new HistoryDao();
        }
        return instance;
    }

    public Completable saveHistory(final HistoryEntry historyEntry) {
        Completable hstSingle = Completable.fromRunnable(() -> {
            Realm realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            realm.executeTransaction(realm1 -> {
                RealmQuery<HistoryEntry> query = realm1.where(HistoryEntry.class);
                query.equalTo("idUrlData", historyEntry.getIdUrlData());
                HistoryEntry result = query.findFirst();
                // An existing row keeps its other fields and takes only the new visit timestamp,
                // date and title; otherwise the whole incoming entry is inserted.
                if (result != null) {
                    result.setLastvisitedTimeStamp(historyEntry.getLastvisitedTimeStamp());
                    result.setLastVisitedDate(historyEntry.getLastVisitedDate());
                    result.setTitle(historyEntry.getTitle());
                    realm1.copyToRealmOrUpdate(result);
                } else {
                    realm1.copyToRealmOrUpdate(historyEntry);
                }
            });
            realm.close();
        });
        return hstSingle;
    }

    public BookmarkEntry findBookmarkByUrl(String url) {
        BookmarkEntry result = null;
        try {
            Realm realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
            RealmQuery<BookmarkEntry> query = realm.where(BookmarkEntry.class);
            query.equalTo("url", url);
            result = query.findFirst();
            if (result != null) {
                result = realm.copyFromRealm(result);
            }
            realm.close();
        } catch (RealmError | Exception e) {
            // Any Realm failure becomes null, so null means either no bookmark has that URL or the
            // lookup failed.
            return null;
        }
        return result;
    }

    /**
     * @param size : maximum number of rows to return
     */
    public List<HistoryEntry> findHistoryByUrl(Realm realm, String query, int size) {
        List<HistoryEntry> found = new ArrayList<>();
        RealmQuery<HistoryEntry> qry = realm.where(HistoryEntry.class);
        // The match is a case-insensitive substring match on url, not a prefix or exact match.
        qry.contains("url", query, Case.INSENSITIVE);
        RealmResults<HistoryEntry> results = qry.findAll();
        // The loop stops at whichever comes first, size or the match count: size 5 with 3 matches
        // returns 3 copies, and a size of 0 or less returns an empty list.
        for (int i = 0; i < size && i < results.size(); i++) {
            found.add(realm.copyFromRealm(results.get(i)));
        }
        return found;
    }

}
