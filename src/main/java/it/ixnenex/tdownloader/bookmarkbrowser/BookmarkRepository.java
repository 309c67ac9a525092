/*
 * Reads, adds and removes bookmark rows in a Realm database and returns each operation as an
 * RxJava Single. Each Single is lazy: it opens a Realm only when subscribed, works on the
 * subscribing thread, emits either a result or the caught exception, and closes the Realm in
 * finally. Save and load accept an optional RealmConfiguration and fall back to the application's
 * configuration when it is null; delete always uses the application's. Entries leaving this class
 * are plain objects rather than live rows, so they stay usable after the Realm closes.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.Single;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.BookmarkEntry;

import java.util.ArrayList;
import java.util.List;

public class BookmarkRepository {

    private static BookmarkRepository instance = null;

    private BookmarkRepository() {
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards; the class holds no state of its own.
     */
    public static BookmarkRepository getInstance() {
        if (instance == null) {
            instance = new BookmarkRepository();
        }
        return instance;
    }

    public Single<BookmarkEntry> saveBookmark(String title, String url) {
        return saveBookmarkInRealm(title, url, null);
    }

    public Single<BookmarkEntry> saveBookmarkInRealm(String title, String url, RealmConfiguration configuration) {
        Single<BookmarkEntry> bookmarkSingle = Single.create(new SingleOnSubscribe<BookmarkEntry>() {
            @Override
            public void subscribe(SingleEmitter<BookmarkEntry> emitter) {
                Realm realm = null;
                try {
                    realm = (configuration == null) ? Realm.getInstance(TDownloadedApplication.getInstance().getRealm()) : Realm.getInstance(configuration);
                    final BookmarkEntry bookmarkEntry = new BookmarkEntry();
                    bookmarkEntry.setTitle(title);
                    bookmarkEntry.setUrl(url);
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            final BookmarkEntry bm = realm.copyToRealmOrUpdate(bookmarkEntry);
                        }
                    });
                    // The Single emits the plain bookmarkEntry built above rather than a managed
                    // row, so subscribers can still read it after the Realm closes in finally.
                    emitter.onSuccess(bookmarkEntry);
                } catch (Exception ex) {
                    emitter.onError(ex);
                } finally {
                    if (realm != null) realm.close();
                }
            }
        });
        return bookmarkSingle;
    }

    public Single<BookmarkEntry> deleteBookmark(BookmarkEntry entry) {
        Single<BookmarkEntry> bookmarkSingle = Single.create(new DeleteBookmarkOnSubscribe(this, entry));
        return bookmarkSingle;
    }

    public Single<List<BookmarkEntry>> getBookmarks() {
        return getBookmarksInRealm(null);
    }

    public Single<List<BookmarkEntry>> getBookmarksInRealm(RealmConfiguration configuration) {
        Single<List<BookmarkEntry>> bookmarkSingle = Single.create(new SingleOnSubscribe<List<BookmarkEntry>>() {
            @Override
            public void subscribe(SingleEmitter<List<BookmarkEntry>> emitter) {
                Realm realm = null;
                try {
                    realm = (configuration == null) ? Realm.getInstance(TDownloadedApplication.getInstance().getRealm()) : Realm.getInstance(configuration);
                    List<BookmarkEntry> bookmarks = new ArrayList<>();
                    RealmQuery<BookmarkEntry> query = realm.where(BookmarkEntry.class);
                    // Sorting in the query means the emitted list is already ordered by title,
                    // ascending; an empty table gives an empty list, not an error.
                    query.sort("title", Sort.ASCENDING);
                    RealmResults<BookmarkEntry> results = query.findAll();
                    for (BookmarkEntry item : results) {
                        // copyFromRealm detaches each row so the list outlives realm.close() in
                        // finally and can be used on another thread.
                        bookmarks.add(realm.copyFromRealm(item));
                    }
                    emitter.onSuccess(bookmarks);
                } catch (Exception ex) {
                    emitter.onError(ex);
                } finally {
                    if (realm != null) realm.close();
                }
            }
        });
        return bookmarkSingle;
    }

    static class DeleteBookmarkOnSubscribe implements SingleOnSubscribe<BookmarkEntry> {

        final BookmarkEntry entry;

        DeleteBookmarkOnSubscribe(BookmarkRepository repository, BookmarkEntry entry) {
            this.entry = entry;
        }

        @Override
        public void subscribe(SingleEmitter<BookmarkEntry> emitter) throws Exception {
            Realm realm = null;
            try {
                realm = Realm.getInstance(TDownloadedApplication.getInstance().getRealm());
                realm.executeTransaction(new DeleteBookmarkTransaction(this));
                // Emits the entry that was passed in, not a row read back from the Realm.
                emitter.onSuccess(entry);
            } catch (Exception ex) {
                emitter.onError(ex);
            } finally {
                if (realm != null) realm.close();
            }
        }

        static class DeleteBookmarkTransaction implements Realm.Transaction {

            final DeleteBookmarkOnSubscribe subscribe;

            DeleteBookmarkTransaction(DeleteBookmarkOnSubscribe subscribe) {
                this.subscribe = subscribe;
            }

            @Override
            public void execute(Realm realm) {
                RealmQuery<BookmarkEntry> query = realm.where(BookmarkEntry.class);
                // The row to delete is matched by URL rather than by object identity, so the given
                // entry can be a detached copy; only the first match is removed. If findFirst
                // returns null, the exception from the next call aborts the transaction and
                // reaches onError in subscribe.
                query.equalTo("url", subscribe.entry.getUrl());
                BookmarkEntry result = query.findFirst();
                result.deleteFromRealm();
            }
        }
    }

}
