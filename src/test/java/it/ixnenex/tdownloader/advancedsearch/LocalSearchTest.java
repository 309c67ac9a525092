/*
 * Checks AdvancedSearchPresenter against the local file archive. Two records are created in
 * FileMetadataArchiveDao for files in an "Amerigo" folder of the storage directory, then searches
 * are run by name and by extension, and one result is added to a playlist named "Films". The view
 * is a dynamic proxy that logs method names and keeps the list passed to showSearchResults.
 * waitFor steps the main looper until a named call appears and then removes it, so the same call
 * can be awaited again after the next search.
 */
package it.ixnenex.tdownloader.advancedsearch;

import android.os.Looper;

import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.archive.FileArchiveItem;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.playlists.PlayListRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The archive's records are found by name or by ".extension", and a result goes into a playlist named by the user. */
@RunWith(RobolectricTestRunner.class)
public class LocalSearchTest {

    private final List<String> calls = new ArrayList<>();
    private List<FileArchiveItem> results;
    // The presenter keeps its view weakly.
    private AdvancedSearchView view;

    /**
     * Allows up to 100 rounds of 50 ms looper time plus 20 ms real sleep; if the call never comes,
     * the assertion fails with the logged calls as its message.
     */
    private void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !calls.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(calls.toString(), calls.remove(call));
    }

    private static void record(File folder, String name, String extension) throws Exception {
        File file = new File(folder, name);
        // createNewFile returns false for an existing file, so each name must be new in the
        // storage folder.
        assertTrue(file.createNewFile());
        // A fresh random UUID string is passed for each record, so no two records share that
        // value.
        assertTrue(FileMetadataArchiveDao.getInstance().createArchive(name, file.getAbsolutePath(), "audio/mpeg",
                UUID.randomUUID().toString(), 0, "/", 0, extension, false, null));
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (FileArchiveItem item : results) {
            names.add(item.getTitle());
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void findsByNameAndByExtensionAndAddsAResultToANamedPlaylist() throws Exception {
        File root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        // mkdirs is false for a folder that already exists, so isDirectory accepts that case.
        assertTrue(root.mkdirs() || root.isDirectory());
        record(root, "Rock.mp3", "mp3");
        record(root, "Film.mp4", "mp4");
        AdvancedSearchPresenter presenter = new AdvancedSearchPresenter();
        presenter.attachView(view = (AdvancedSearchView) Proxy.newProxyInstance(AdvancedSearchView.class.getClassLoader(), new Class[]{AdvancedSearchView.class}, (proxy, method, args) -> {
            calls.add(method.getName());
            if (method.getName().equals("showSearchResults")) {
                results = (List<FileArchiveItem>) args[0];
            }
            return null;
        }));

        // The lower-case query "rock" must find Rock.mp3.
        presenter.search("rock");
        waitFor("showSearchResults");
        assertEquals("[Rock.mp3]", names().toString());
        // A query starting with a dot is a search by extension: ".mp4" must return only Film.mp4.
        presenter.search(".mp4");
        waitFor("showSearchResults");
        assertEquals("[Film.mp4]", names().toString());

        presenter.addFileToNamedPlaylist("Films", results.get(0));
        waitFor("onPlaylistAdded");
        PlayListGroupEntry films = null;
        // The playlist is found by its name, because the repository may already hold other
        // playlists.
        for (PlayListGroupEntry group : PlayListRepository.getInstance().getPlayLists()) {
            if ("Films".equals(group.getNamePlayList())) {
                films = group;
            }
        }
        assertEquals(1, films.getTrackEntryList().size());
    }
}
