/*
 * Tests run against the app's own repositories and archive DAO after the application has started
 * over a hand-written schema-5 archive file. OldFileApp writes that file as a serialized map of a
 * version number and its tables, and only then hands over to the normal start-up, so the start-up
 * finds the old data and migrates it. Each test then reads and writes through DownloadRepository,
 * BookmarkRepository or FileMetadataArchiveDao. The file is written again each time the
 * application is created, so the bookmark test can also count on the migrated "Old" bookmark being
 * there.
 */
package it.ixnenex.tdownloader;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.bookmarkbrowser.BookmarkRepository;
import it.ixnenex.tdownloader.download.DownloadRecord;
import it.ixnenex.tdownloader.model.BookmarkEntry;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.TDownloaderCloudServiceObjectStorage;
import it.ixnenex.tdownloader.transferfiles.DownloadRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The app's stored data through its own classes, in the database that getRealm() opens (and migrates) at start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRealmTest.OldFileApp.class)
public class AppRealmTest {

    /** The app started over the file of a schema-5 version: old table and field names, no uuid on cloud objects. */
    public static class OldFileApp extends TDownloadedApplication {
        @Override
        public void onCreate() {
            // Each table maps to its table() map, holding a primary-key name, the next id and the
            // rows. The directoryDownloadPath written here is the value the first test reads back
            // as the download's url.
            Map<String, Object> tables = new HashMap<>();
            tables.put("BrowserDownloadItemStorage", table("uuid", "uuid", "d1", "directoryDownloadPath", "/sd/Download", "state", 1005));
            // A null pk leaves the cloud-object table with no key in this file. The first test
            // expects its one row to be gone after the migration.
            tables.put("TDownloaderCloudServiceObjectStorage", table(null, "id", "c1", "name", "old.mp4"));
            tables.put("BookmarkEntry", table("url", "title", "Old", "url", "http://old.test/"));
            Map<String, Object> file = new HashMap<>();
            // The version is stored as a Long, 5L, not as an int.
            file.put("version", 5L);
            file.put("tables", tables);
            // The file goes to files/Amerigo/.RealmArchive/realm_archive. The mkdirs result is not
            // checked; if the folder is missing, the stream below fails instead.
            File dir = new File(getFilesDir(), "Amerigo/.RealmArchive");
            dir.mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "realm_archive")))) {
                out.writeObject(file);
            } catch (IOException e) {
                // A failed write stops the application start, so no test runs against a database
                // without the old data.
                throw new IllegalStateException(e);
            }
            // The parent start-up runs only after the file is on disk, so it sees the schema-5
            // data.
            super.onCreate();
        }

        private static Map<String, Object> table(String pk, Object... row) {
            Map<String, Object> values = new HashMap<>();
            values.put("@id", 1L);
            for (int i = 0; i < row.length; i += 2) {
                values.put((String) row[i], row[i + 1]);
            }
            Map<String, Object> table = new HashMap<>();
            table.put("pk", pk);
            table.put("nextId", 2L);
            table.put("rows", new ArrayList<>(Collections.singletonList(values)));
            return table;
        }
    }

    @Test
    public void theSchema5FileIsMigratedAndItsDataReadBack() {
        // getRealm() opens the file and migrates it, so it runs before any repository reads.
        RealmConfiguration config = TDownloadedApplication.getInstance().getRealm();

        // blockingGet waits on the repository's reactive result. The single row is the migrated
        // download, and its path comes back through getUrl.
        List<DownloadRecord> downloads = DownloadRepository.getInstance().getAllModels().blockingGet();
        assertEquals(1, downloads.size());
        assertEquals("/sd/Download", downloads.get(0).getUrl());
        assertEquals("Old", BookmarkRepository.getInstance().getBookmarks().blockingGet().get(0).getTitle());
        // step 5 cleared the cloud objects before giving them a uuid key; the file is now at version 6
        Realm realm = Realm.getInstance(config);
        assertEquals(0, realm.where(TDownloaderCloudServiceObjectStorage.class).findAll().size());
        realm.close();
    }

    @Test
    public void bookmarksAreSortedByTitleIgnoringCaseAndDeleted() {
        BookmarkRepository bookmarks = BookmarkRepository.getInstance();
        // "beta" is saved before "Alpha", so insertion order alone would not give the expected
        // order.
        bookmarks.saveBookmark("beta", "http://b.test/").blockingGet();
        BookmarkEntry alpha = bookmarks.saveBookmark("Alpha", "http://a.test/").blockingGet();

        // "beta" comes before "Old" only when case is ignored, because a plain string compare puts
        // uppercase 'O' before lowercase 'b'.
        assertEquals("[Alpha, beta, Old]", titles(bookmarks.getBookmarks().blockingGet()));
        // The delete takes the entity that saveBookmark returned.
        bookmarks.deleteBookmark(alpha).blockingGet();
        assertEquals("[beta, Old]", titles(bookmarks.getBookmarks().blockingGet()));
    }

    @Test
    public void archiveFilesAreFoundIgnoringCaseUpdatedByKeyAndDeletedByFolder() {
        FileMetadataArchiveDao archive = FileMetadataArchiveDao.getInstance();
        archive.createArchive("Song.MP3", "/sd/Music/Song.MP3", "audio/mpeg", "u1", 1, "/Music", 0, "mp3", false, null);
        // Neither the name "clip" nor its path contains "mp4". Finding it by "MP4" therefore shows
        // the search also covers its type or extension fields, ignoring case.
        archive.createArchive("clip", "/sd/Video/clip", "video/mp4", "u2", 1, "/Video", 0, "mp4", false, null);

        assertEquals("u1", archive.findByName("song").get(0).getUuidFile());
        assertEquals("u2", archive.findByName("MP4").get(0).getUuidFile());
        FileMetadataArchive song = archive.findByUuid("u1");
        song.setTitle("Tune");
        // The update goes by the record's uuid, so reading back by "u1" shows the new title.
        archive.update(song);
        assertEquals("Tune", archive.findByUuid("u1").getTitle());
        assertEquals(1, archive.findByFolder("/Music").size());

        // Deleting the "/Music" folder has to leave the "/Video" record in place.
        archive.deleteArchivesInFolder("/Music", "/sd/Music");
        assertNull(archive.findByUuid("u1"));
        assertEquals(1, archive.findByFolder("/Video").size());
    }

    /**
     * The titles are joined in List.toString form, for example "[Alpha, beta, Old]".
     */
    private static String titles(List<BookmarkEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (BookmarkEntry entry : entries) {
            titles.add(entry.getTitle());
        }
        return titles.toString();
    }
}
