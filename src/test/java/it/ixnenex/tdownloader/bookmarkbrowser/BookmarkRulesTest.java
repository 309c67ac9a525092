/*
 * Checks the bookmark store's rules against a Realm file in a fresh temp directory. It makes three
 * saves, two of them to one address, and then reads back two bookmarks: the later title is kept
 * and the list is in title order.
 */
package it.ixnenex.tdownloader.bookmarkbrowser;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.List;

import io.realm.RealmConfiguration;
import it.ixnenex.tdownloader.model.BookmarkEntry;

import static org.junit.Assert.assertEquals;

/**
 * Bookmarks are kept one per address, sorted by title: saving an address again (the edit screen)
 * changes its title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookmarkRulesTest {

    @Test
    public void savingAnAddressAgainRenamesItsBookmark() throws Exception {
        // A new temp directory each run starts the store empty, so the count below depends only on
        // these three saves.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .directory(Files.createTempDirectory("bookmarks").toFile()).name("bookmarks").build();
        BookmarkRepository repository = BookmarkRepository.getInstance();
        repository.saveBookmarkInRealm("Zeta", "http://z.test/", config).blockingGet();
        // Old and Alpha share an address, so the second save must replace Old's title rather than
        // add a third row.
        repository.saveBookmarkInRealm("Old", "http://a.test/", config).blockingGet();
        repository.saveBookmarkInRealm("Alpha", "http://a.test/", config).blockingGet();

        List<BookmarkEntry> bookmarks = repository.getBookmarksInRealm(config).blockingGet();

        assertEquals(2, bookmarks.size());
        // Zeta was saved first, so Alpha at index 0 shows the list is ordered by title, not by
        // insertion.
        assertEquals("Alpha", bookmarks.get(0).getTitle());
        assertEquals("Zeta", bookmarks.get(1).getTitle());
    }
}
