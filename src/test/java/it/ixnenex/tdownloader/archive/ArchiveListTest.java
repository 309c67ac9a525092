/*
 * Checks folder listing, folder creation and deletion, and prefix search in ArchivePresenter3 over
 * real files in the Amerigo directory of the storage folder. view builds a logging proxy that
 * keeps the lists from showSelectedItems (a folder load) and showItemsList (a search result),
 * hands out the shared search subject from getPathObservable and answers "/" to getCurrentPath.
 * Since results arrive from other threads, load and the waits alternate between advancing the main
 * looper and sleeping.
 */
package it.ixnenex.tdownloader.archive;

import android.os.Looper;

import it.ixnenex.tdownloader.StorageLocator;
import io.reactivex.subjects.PublishSubject;
import it.ixnenex.tdownloader.archive.cloudaccount.LocalArchiveListTask;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local archive lists the files and folders on disk through ArchivePresenter3. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveListTest {

    private final List<String> calls = new ArrayList<>();
    /**
     * The query stream returned to the presenter. A test types a query with onNext.
     */
    private final PublishSubject<String> search = PublishSubject.create();
    private List<FileArchiveItem> shown;
    /**
     * The latest search result. It stays null until a search answers.
     */
    private List<FileArchiveItem> found;
    // The presenter keeps its view weakly.
    private ArchiveView2 view;

    @SuppressWarnings("unchecked")
    private ArchiveView2 view() {
        // Every call builds a new proxy and stores it in view, replacing the one kept before.
        return view = (ArchiveView2) Proxy.newProxyInstance(
ArchiveView2.class.getClassLoader(), new Class[]{ArchiveView2.class}, (proxy, method, args) -> {
            calls.add(method.getName());
            if (method.getName().equals("showSelectedItems")) {
                shown = (List<FileArchiveItem>) args[0];
            } else if (method.getName().equals("showItemsList")) {
                found = (List<FileArchiveItem>) args[0];
            } else if (method.getName().equals("getPathObservable")) {
                return search;
            } else if (method.getName().equals("getCurrentPath")) {
                return "/";
            }
            return null;
        });
    }

    /**
     * Resets shown so the loop waits for this load's answer. After 100 rounds (about 5 s of sleep)
     * it gives up and returns null, which fails at the first use.
     */
    private List<FileArchiveItem> load(ArchivePresenter3 presenter, String path) throws Exception {
        shown = null;
        presenter.loadList(path, null);
        for (int i = 0; i < 100 && shown == null; i++) {
            idle();
        }
        return shown;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(50);
    }

    /**
     * Picks an item by title. A missing name ends in an AssertionError, never a null return.
     */
    private static FileArchiveItem named(List<FileArchiveItem> items, String name) {
        for (FileArchiveItem item : items) {
            if (name.equals(item.getTitle())) {
                return item;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void listsFilesAndFoldersByNameAndOpensASubFolder() throws Exception {
        File root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        File clips = new File(root, "Clips");
        assertTrue(clips.mkdirs() || clips.isDirectory());
        assertTrue(new File(root, "song.mp3").createNewFile());
        assertTrue(new File(clips, "clip.mp4").createNewFile());

        ArchivePresenter3 presenter = new ArchivePresenter3(new LocalArchiveListTask(FileMetadataArchiveDao.getInstance()), null);
        presenter.attachView(view());

        List<FileArchiveItem> items = load(presenter, "/");
        // Both refresh calls must have arrived by the time the list did.
        assertTrue(calls.contains("showRefreshing"));
        assertTrue(calls.toString(), calls.contains("hideRefreshing"));
        // Folders carry TYPE_FILE and files TYPE_FOLDER: the adapter opens TYPE_FILE rows as folders.
        assertEquals(ArchiveEntry.TYPE_FILE, named(items, "Clips").getKind());
        FileArchiveItem song = named(items, "song.mp3");
        assertEquals(ArchiveEntry.TYPE_FOLDER, song.getKind());
        // getSource holds the extension: mp3 for song.mp3.
        assertEquals("mp3", song.getSource());

        // The relative path "Clips", without a leading slash, opens the sub-folder, and its only
        // item is clip.mp4.
        List<FileArchiveItem> inner = load(presenter, "Clips");
        assertEquals(1, inner.size());
        assertEquals("clip.mp4", inner.get(0).getTitle());
    }

    @Test
    public void aCreatedFolderIsListedAndDeletedAgain() throws Exception {
        ArchivePresenter3 presenter = new ArchivePresenter3(new LocalArchiveListTask(FileMetadataArchiveDao.getInstance()), null);
        presenter.attachView(view());
        File root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        assertTrue(root.mkdirs() || root.isDirectory());

        // showToast must be logged as soon as createFolder returns, since it is checked with no
        // wait.
        presenter.createFolder("/", "New", null);
        assertTrue(calls.contains("showToast"));
        FileArchiveItem folder = named(load(presenter, "/"), "New");

        // The delete ends with showItemOptions, which the loop below waits for.
        presenter.deleteItem(folder);
        for (int i = 0; i < 100 && !calls.contains("showItemOptions"); i++) {
            idle();
        }
        assertTrue(calls.toString(), calls.contains("showItemOptions"));
        assertTrue(!new File(root, "New").exists());
    }

    @Test
    public void searchKeepsTheNamesThatStartWithTheQuery() throws Exception {

        File root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        assertTrue(root.mkdirs() || root.isDirectory());
        // Hard Rock.mp3 contains Rock but does not start with it, so a prefix query must leave it
        // out. The lowercase query ro must still match Rock.mp3, so case is ignored.
        assertTrue(new File(root, "Rock.mp3").createNewFile());
        assertTrue(new File(root, "Hard Rock.mp3").createNewFile());

        ArchivePresenter3 presenter = new ArchivePresenter3(new LocalArchiveListTask(FileMetadataArchiveDao.getInstance()), null);
        presenter.attachView(view());
        // The presenter subscribes to the query stream on a background thread.
        for (int i = 0; i < 100 && !search.hasObservers(); i++) {
            idle();
        }
        // A PublishSubject does not replay, so a query sent before the presenter subscribed would
        // be lost. That is why the loop above waits for an observer.
        search.onNext("ro");

        for (int i = 0; i < 100 && found == null; i++) {
            idle();
        }
        assertNotNull(calls.toString(), found);
        assertEquals(1, found.size());
        assertEquals("Rock.mp3", found.get(0).getTitle());
    }
}
