/*
 * Drives the playlist presenters against the shared PlayListRepository singleton and checks both
 * what they report to a view and what the repository then holds. Each view is a dynamic proxy from
 * view(), which logs every invoked method name into calls and captures the lists passed to
 * showGroups and showTracks. Presenter work finishes asynchronously, so each action is followed by
 * waitFor on the callback it should trigger. Only then is the repository read through tracks(), or
 * a captured list through names(). Each test creates its own playlists and reads track counts per
 * playlist id.
 */
package it.ixnenex.tdownloader.playlists;

import android.os.Looper;

import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalog lists, renames, duplicates and deletes playlists; a track is copied, moved, renamed and removed, selected ones together. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistCatalogTest {

    /**
     * Method names in the order they were invoked; waitFor removes one matching entry per wait, so
     * a test can wait for the same callback again later.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * The last list handed to showGroups, overwritten on each call.
     */
    private List<PlayListGroupEntry> groups;
    /**
     * The last list handed to showTracks; the set given to addTracks is built from it.
     */
    private List<PlaylistTrackItem> picked;
    // The presenters keep their views weakly.
    private Object view;

    /**
     * Builds a proxy for the given view interface whose handler records the method name and
     * returns null. Returning null is accepted for void or object results, but a method with a
     * primitive return type would throw NullPointerException when invoked.
     */
    @SuppressWarnings("unchecked")
    private <V> V view(Class<V> type) {
        // Storing the proxy in view keeps a strong reference to the most recent one; an earlier
        // proxy is no longer held once another is made.
        return type.cast(view = Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            if (method.getName().equals("showGroups")) {
                groups = (List<PlayListGroupEntry>) args[0];
            } else if (method.getName().equals("showTracks")) {
                picked = (List<PlaylistTrackItem>) args[0];
            }
            return null;
        }));
    }

    /**
     * Pumps the main looper by 50 ms of virtual time and sleeps 20 ms of real time, up to 100
     * rounds, so both main-thread posts and background work can finish. If the callback never
     * arrives, it fails with the recorded calls as the message.
     */
    private void waitFor(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !calls.contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(calls.toString(), calls.remove(call));
    }

    /**
     * Playlist names in the order the view received them, so their order can be asserted as a
     * single string.
     */
    private static List<String> names(List<PlayListGroupEntry> groups) {
        List<String> names = new ArrayList<>();
        for (PlayListGroupEntry group : groups) {
            names.add(group.getNamePlayList());
        }
        return names;
    }

    /**
     * Counts tracks by reading the repository again by id, so it sees changes made by the
     * presenters rather than a stale entry.
     */
    private static int tracks(PlayListGroupEntry group) {
        return PlayListRepository.getInstance().getPlayList(group.getId()).getTrackEntryList().size();
    }

    @Test
    public void playlistsAreListedByNameRenamedDuplicatedAndDeleted() throws Exception {
        PlayListRepository repository = PlayListRepository.getInstance();
        PlayListGroupEntry rock = repository.createPlayList("Rock");
        repository.createPlayList("Jazz");
        GroupPresenter presenter = new GroupPresenter();
        presenter.attachView(view(GroupView.class));

        presenter.loadGroups();
        waitFor("showGroups");
        // Jazz comes first although Rock was created first, so the groups reach the view ordered
        // by name.
        assertEquals(names(groups).toString(), "[Jazz, Rock]");

        presenter.renameGroup("Blues", rock);
        waitFor("showRenameSuccess");
        // The group is read again from the repository so the duplicate is made from the renamed
        // entry. The result, Blues 2, is a separate playlist that outlives deleting the original.
        presenter.duplicateGroup(repository.getPlayList(rock.getId()), "Blues 2");
        waitFor("showUpdateSuccess");
        presenter.deleteGroup(rock);
        waitFor("showGroupDeleteSuccess");
        assertNull(repository.getPlayList(rock.getId()));
        presenter.loadGroups();
        waitFor("showGroups");
        // Only the duplicate and Jazz remain: Rock was renamed to Blues and then deleted by its
        // id.
        assertEquals(names(groups).toString(), "[Blues 2, Jazz]");
    }

    @Test
    public void aTrackIsCopiedMovedRenamedAndRemoved() throws Exception {
        PlayListRepository repository = PlayListRepository.getInstance();
        PlayListGroupEntry a = repository.createPlayList("A");
        PlayListGroupEntry b = repository.createPlayList("B");
        PlayListTrackEntry track = new PlayListTrackEntry();
        track.setId("t1");
        track.setTitleTrack("live.at.home.mp3");
        repository.addTrack(a.getId(), track);
        GroupTrackPresenter presenter = new GroupTrackPresenter();
        presenter.attachView(view(GroupTrackView.class));

        // "copy to": the presenter's names say otherwise (archive.md 3.4)
        presenter.removeTrackFromGroup(repository.getPlayList(a.getId()).getTrackEntryList().get(0), b);
        // One track in each playlist shows the entry was copied into B and also left in A.
        waitFor("showRemoveSuccess");
        assertEquals(1, tracks(a));
        assertEquals(1, tracks(b));

        // "move to" B, from A
        presenter.addTrackToGroup(repository.getPlayList(a.getId()).getTrackEntryList().get(0), b, a.getId());
        // A drops to zero while B holds the earlier copy plus the moved track.
        waitFor("showAddTrackSuccess");
        assertEquals(0, tracks(a));
        assertEquals(2, tracks(b));
        // Both entries carry the title without its last extension: live.at.home.mp3 loses only
        // .mp3 and keeps the inner dots.
        for (PlayListTrackEntry copy : repository.getPlayList(b.getId()).getTrackEntryList()) {
            assertEquals("live.at.home", copy.getTitleTrack());
        }

        // Renaming the first track of B changes only its title, which the repository shows right
        // after showRenamed.
        presenter.renameTrack(repository.getPlayList(b.getId()).getTrackEntryList().get(0), "uno");
        waitFor("showRenamed");
        assertEquals("uno", repository.getPlayList(b.getId()).getTrackEntryList().get(0).getTitleTrack());

        // "remove"
        presenter.attachTrackToGroup(repository.getPlayList(b.getId()).getTrackEntryList().get(0), b);
        // B goes from two tracks to one.
        waitFor("showAttachSuccess");
        assertEquals(1, tracks(b));
    }

    @Test
    public void tracksPickedFromTheArchiveAreAdded() throws Exception {
        // The file is created under an Amerigo folder of the storage directory and registered in
        // the archive DAO, so the local tracks presenter finds exactly one entry.
        File root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        // mkdirs returns false when the folder is already there, so isDirectory covers that case.
        assertTrue(root.mkdirs() || root.isDirectory());
        File song = new File(root, "live.at.home.mp3");
        assertTrue(song.createNewFile());
        assertTrue(FileMetadataArchiveDao.getInstance().createArchive("live.at.home.mp3", song.getAbsolutePath(), "audio/mpeg",
                UUID.randomUUID().toString(), 0, "/", 0, "mp3", false, null));
        PlayListGroupEntry mix = PlayListRepository.getInstance().createPlayList("Mix");

        LocalTracksPresenter archive = new LocalTracksPresenter();
        archive.attachView(view(LocalTracksView.class));
        archive.loadLocalTracks();
        waitFor("showTracks");
        assertEquals(1, picked.size());
        PlaylistAddTracksPresenter add = new PlaylistAddTracksPresenter();
        add.attachView(view(PickTracksView.class));
        // The picked items are passed as a set together with the id of Mix.
        add.addTracks(mix.getId(), new HashSet<>(picked));
        waitFor("onSuccess");
        assertEquals(1, tracks(mix));
        // The title is the file name without .mp3, as in the move test.
        assertEquals("live.at.home", PlayListRepository.getInstance().getPlayList(mix.getId()).getTrackEntryList().get(0).getTitleTrack());
    }

    @Test
    public void selectedTracksAreRemovedTogether() throws Exception {
        PlayListRepository repository = PlayListRepository.getInstance();
        PlayListGroupEntry mix = repository.createPlayList("Mix");
        for (String id : new String[]{"t1", "t2", "t3"}) {
            PlayListTrackEntry track = new PlayListTrackEntry();
            track.setId(id);
            track.setTitleTrack(id);
            repository.addTrack(mix.getId(), track);
        }
        GroupTrackPresenter presenter = new GroupTrackPresenter();
        presenter.attachView(view(GroupTrackView.class));
        // The first two of three tracks are copied into a new list, because subList is only a view
        // of the list it was taken from.
        ArrayList<PlayListTrackEntry> selected = new ArrayList<>(repository.getPlayList(mix.getId()).getTrackEntryList().subList(0, 2));
        presenter.attachTracksToGroup(mix.getId(), selected);
        waitFor("showAttachSuccess");
        // Both selected tracks go in one call, leaving just t3.
        assertEquals(1, tracks(mix));
        assertEquals("t3", repository.getPlayList(mix.getId()).getTrackEntryList().get(0).getTitleTrack());
    }
}
