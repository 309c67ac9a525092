/*
 * Checks queue edits on the shared PlayerManager instance. VolumePresenter removes a row from the
 * player's playlist and passes the removed index to its view, and shuffle and unshuffle rearrange
 * the same queue. Tracks are archive file records wrapped as playable sources and titled by their
 * file names, and each test installs its own queue first because the player is shared.
 */
package it.ixnenex.tdownloader.playlists;

import it.ixnenex.tdownloader.PlayerManager;
import it.ixnenex.tdownloader.model.FileMetadataArchive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


/** "Remove from playlist" in the player takes the track out of the queue and off the list. */
@RunWith(RobolectricTestRunner.class)
public class QueueRemoveTest {

    /**
     * The proxy view stores the first argument of any view call here, cast to Integer.
     */
    private final List<Integer> removedRows = new ArrayList<>();
    // The presenter keeps its view weakly.
    private VolumeView view;

    /**
     * Wraps a metadata record whose path is under /tmp; the name given also serves as the title
     * that the assertions compare.
     */
    private static PlayableSource track(String name) {
        FileMetadataArchive file = new FileMetadataArchive();
        file.setNameFile(name);
        file.setPathFile("/tmp/" + name);
        return new ArchiveFileSource(file, name);
    }

    /** The player, with a queue of these tracks */
    private static PlayerManager playing(String... names) {
        // setPlaylist replaces whatever queue the shared instance held, as the size of 2 after one
        // removal from three shows.
        PlayerManager player = PlayerManager.getInstance(RuntimeEnvironment.getApplication());
        List<PlayableSource> queue = new ArrayList<>();
        for (String name : names) {
            queue.add(track(name));
        }
        player.setPlaylist(queue);
        return player;
    }

    @Test
    public void removingATrackShortensTheQueueAndTellsTheView() {
        PlayerManager player = playing("a.mp3", "b.mp3", "c.mp3");

        VolumePresenter presenter = new VolumePresenter();
        presenter.attachView(view = (VolumeView) Proxy.newProxyInstance(VolumeView.class.getClassLoader(), new Class[]{VolumeView.class}, (proxy, method, args) -> {
            removedRows.add((Integer) args[0]);
            return null;
        }));
        // Removing row 1 from a, b, c leaves a, c, and the view gets exactly one call carrying 1.
        presenter.removeTrack(1);

        assertEquals(2, player.getPlaylist().size());
        assertEquals("a.mp3", player.getPlaylist().get(0).getTitle());
        assertEquals("c.mp3", player.getPlaylist().get(1).getTitle());
        assertEquals(1, removedRows.size());
        assertEquals(Integer.valueOf(1), removedRows.get(0));
    }

    @Test
    public void removingAnEarlierTrackKeepsTheCurrentOne() {
        PlayerManager player = playing("a.mp3", "b.mp3", "c.mp3");
        // The current track is c, at index 2.
        player.setCurrentIndex(2);

        // Removing index 0 moves c to index 1, so the current index must follow it there to still
        // point at c. A presenter with no view attached still edits the queue.
        new VolumePresenter().removeTrack(0);

        assertEquals("c.mp3", player.getPlaylist().get(player.getCurrentIndex()).getTitle());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndUnshuffleRestoresTheOrder() {
        PlayerManager player = PlayerManager.getInstance(RuntimeEnvironment.getApplication());
        List<PlayableSource> queue = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3", "d.mp3"}) {
            queue.add(track(name));
        }
        player.setPlaylist(queue);

        // Index 0 is current here, and that track stays first after the shuffle while all four
        // tracks remain.
        List<PlayableSource> shuffled = new ArrayList<>(player.shufflePlaylist());
        assertEquals(4, shuffled.size());
        assertEquals(queue.get(0), shuffled.get(0));
        assertTrue(shuffled.containsAll(queue));

        List<PlayableSource> restored = new ArrayList<>();
        // The list passed in is filled with the queue in its pre-shuffle order, and the call
        // returns 0.
        assertEquals(0, player.unshufflePlaylist(restored));
        assertEquals(queue, restored);
    }
}
