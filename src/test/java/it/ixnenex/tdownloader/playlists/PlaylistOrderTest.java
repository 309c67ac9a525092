/*
 * Creates a playlist through the catalog presenter, fills it directly through the repository and
 * checks two ways of ordering its tracks. A proxy view captures the playlist passed to showGroup,
 * and the test idles until it arrives. The reorder is polled until the stored titles match, while
 * the title sort is checked straight away.
 */
package it.ixnenex.tdownloader.playlists;

import android.os.Looper;

import io.realm.Sort;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A playlist is created from the catalog, its tracks keep the order of a drag and sort by title. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistOrderTest {

    /**
     * Set from the showGroup callback; it stays null until the presenter delivers the new
     * playlist.
     */
    private PlayListGroupEntry created;
    // The presenter keeps its view weakly.
    private GroupView view;

    /**
     * One polling round: run main-looper tasks due within 50 ms, then pause 20 ms so background
     * threads can progress.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
    }

    /**
     * Reads the titles in stored order, fresh from the repository each time, so polling sees
     * changes as they land.
     */
    private static List<String> titles(String playlistId) {
        List<String> titles = new ArrayList<>();
        for (PlayListTrackEntry track : PlayListRepository.getInstance().getPlayList(playlistId).getTrackEntryList()) {
            titles.add(track.getTitleTrack());
        }
        return titles;
    }

    @Test
    public void aDraggedTrackKeepsItsNewPlaceAndSortingOrdersByTitle() throws Exception {
        GroupPresenter catalog = new GroupPresenter();
        catalog.attachView(view = (GroupView) Proxy.newProxyInstance(
GroupView.class.getClassLoader(), new Class[]{GroupView.class}, (proxy, method, args) -> {
            if (method.getName().equals("showGroup")) {
                created = (PlayListGroupEntry) args[0];
            }
            return null;
        }));
        catalog.createGroup("Mix");
        for (int i = 0; i < 100 && created == null; i++) {
            idle();
        }
        assertNotNull(created);
        assertEquals("Mix", created.getNamePlayList());

        for (String title : new String[]{"b", "c", "a"}) {
            PlayListTrackEntry track = new PlayListTrackEntry();
            track.setId(title + "-id");
            track.setTitleTrack(title);
            PlayListRepository.getInstance().addTrack(created.getId(), track);
        }
        // Tracks keep their insertion order: b, c, a.
        assertEquals(Arrays.asList("b", "c", "a"), titles(created.getId()));

        GroupTrackPresenter details = new GroupTrackPresenter();
        // Starting from b, c, a, the expected result is a, c, b: the tracks at positions 0 and 2
        // trade places and c stays where it is. This presenter has no view attached.
        details.reorderTracks(created, 0, 2);
        for (int i = 0; i < 100 && !titles(created.getId()).equals(Arrays.asList("a", "c", "b")); i++) {
            idle();
        }
        assertEquals(Arrays.asList("a", "c", "b"), titles(created.getId()));

        // An ascending sort by title replaces the dragged order and gives a, b, c. It is read
        // right after the call, with no polling.
        PlayListRepository.getInstance().sortTracks(created.getId(), Sort.ASCENDING);
        assertEquals(Arrays.asList("a", "b", "c"), titles(created.getId()));
    }
}
