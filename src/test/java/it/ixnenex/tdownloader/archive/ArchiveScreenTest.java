/*
 * Launches MainRouterActivity and works the archive, advanced search and playlist screens the way
 * a user would: through the side menu, menu items, dialogs, row clicks and touch events sent to
 * the window. setUp points the network properties at the local machine, clears the ConfigManager
 * singleton, creates Clips, b.mp3 and a.txt, wires the audio service for binding, opens the
 * archive section and waits for its three rows. Helpers lay the list out at a fixed size so that
 * row views exist, find rows by title, register files in the archive DAO and build a long WAV for
 * the player panel tests. settle advances the main looper and sleeps, so work from background
 * threads lands before each check.
 */
package it.ixnenex.tdownloader.archive;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bluelinelabs.conductor.Router;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.ConfigManager;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.PlayerManager;
import it.ixnenex.tdownloader.download2.FileNameUtils;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.playlists.PlayListRepository;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.services.BackgroundAudioService;
import it.ixnenex.tdownloader.view.widget.draggablepanel.DraggableView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The archive, advanced search and playlist sections opened
 * from the side menu over files in the storage folder. Ads never fill, so the list has no ad rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveScreenTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Every URL the start reaches points at the local machine.
        System.setProperty("browser.google", "http://127.0.0.1:9");
        System.setProperty("browser.config", "http://127.0.0.1:9/config.json");
        System.setProperty("shell.register", "http://127.0.0.1:9");
        // Drops the reference in ConfigManager's static instance field, so no object from an
        // earlier test in the same process is reused.
        ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
        File root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        assertTrue(new File(root, "Clips").mkdirs() || new File(root, "Clips").isDirectory());
        // With Clips, these two files give the three rows that the wait below counts on.
        new File(root, "b.mp3").createNewFile();
        new File(root, "a.txt").createNewFile();
        // Built but not created. Only its LocalBinder is registered, and the activity's
        // bindService receives it.
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.new LocalBinder());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName());
        activity = Robolectric.buildActivity(MainRouterActivity.class, launch).setup().get();
        settle(40);
        open(R.string.section_archive);
        // rows is -1 until the list and its adapter exist. The loop waits up to 200 steps for
        // three entries.
        for (int i = 0; i < 200 && rows() < 3; i++) {
            settle(1);
        }
    }

    /** Opens a section from the side menu. */
    private void open(int section) throws InterruptedException {
        // The drawer opens and closes without animation (false), so no animation has to finish
        // before the tap.
        DrawerLayout drawer = activity.findViewById(R.id.rl_navigation_drawer);
        drawer.openDrawer(GravityCompat.START, false);
        settle(5);
        tap(activity.findViewById(R.id.rv_menu_app), activity.getString(section));
        drawer.closeDrawer(GravityCompat.START, false);
        settle(10);
    }

    /**
     * Takes the first view showing the text and climbs to the nearest ancestor with a click
     * listener, since the text often sits inside a row whose container holds it. Some ancestor
     * must have one.
     */
    private void tap(View root, String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        settle(10);
    }

    /**
     * Each step is 100 ms of virtual time and 20 ms of real sleep, so settle(10) is one virtual
     * second.
     */
    private static void settle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Registers an existing file in the DAO under a random uuid and reads it back by that uuid.
     * Names ending in wav get audio/wav and all others text/plain, the extension is everything
     * after the first dot (txt for notes.txt), and the path is relative to Amerigo.
     */
    private static FileMetadataArchive record(File file) throws Exception {
        String uuid = UUID.randomUUID().toString();
        String name = file.getName();
        FileMetadataArchiveDao.getInstance().createArchive(name, file.getAbsolutePath(), name.endsWith("wav") ? "audio/wav" : "text/plain", uuid, file.length(),
                FileNameUtils.getPathRelativeTo("Amerigo", file.getAbsolutePath()), 0, name.substring(name.indexOf('.') + 1), false, null);
        return FileMetadataArchiveDao.getInstance().findByUuid(uuid);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rv_archive_files);
    }

    /**
     * -1 when the list or its adapter is not there yet, so the waits treat a missing screen as not
     * ready.
     */
    private int rows() {
        RecyclerView list = list();
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The titles of the rows, laid out as on screen. */
    private List<String> titles() {
        // A RecyclerView creates row views only during layout. Measuring and laying it out at 480
        // by 1600 gives every position a holder, provided all rows fit in that height.
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /**
     * The holder of the row with that title, after a fresh layout by titles.
     */
    private View row(String title) {
        return list().findViewHolderForAdapterPosition(titles().indexOf(title)).itemView;
    }

    @Test
    public void theSectionShowsLocalAndCloudTabsAndTheLocalFiles() throws Exception {
        // Both the pager and the tab strip hold two pages: local and cloud.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        // the stored order 0 (none chosen yet) is by name, A to Z; a folder no longer stops the sort
        assertEquals(Arrays.asList("a.txt", "b.mp3", "Clips"), titles());
    }

    @Test
    public void searchKeepsTheMatchingFilesAndTheOrderDialogSortsByName() throws Exception {
        // The search item opens the search view whose text field is search_src_text.
        shadowOf(activity).clickMenuItem(R.id.mn_search);
        settle(5);
        ((EditText) activity.findViewById(R.id.search_src_text)).setText("b");
        // Only b.mp3 contains a b, so the wait ends with one row.
        for (int i = 0; i < 200 && rows() != 1; i++) {
            settle(1);
        }
        assertEquals(Arrays.asList("b.mp3"), titles());
        ((EditText) activity.findViewById(R.id.search_src_text)).setText("");
        // Clearing the query brings all three rows back before the order dialog opens.
        for (int i = 0; i < 200 && rows() != 3; i++) {
            settle(1);
        }

        shadowOf(activity).clickMenuItem(R.id.mn_order_by);
        settle(5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // Clicks the entry at index 1 of items_order_files in the dialog's ListView, then the last
        // view that carries the order text, its button.
        dialog.getWindow().getDecorView().findViewsWithText(found, activity.getResources().getStringArray(R.array.items_order_files)[1], View.FIND_VIEWS_WITH_TEXT);
        ((ListView) found.get(0).getParent()).performItemClick(found.get(0), 1, 1);
        found.clear();
        dialog.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.order), View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
        // The orders compare names without case: by code point Clips, with its capital C, would
        // come before a.txt, yet it is last from A to Z and first from Z to A.
        for (int i = 0; i < 200 && !titles().get(0).equals("Clips"); i++) {
            settle(1);
        }
        // the stored choice 1 sorts by name, Z to A
                assertEquals(Arrays.asList("Clips", "b.mp3", "a.txt"), titles());
    }

    @Test
    public void aFileThatIsNotMediaOpensInAnotherApp() throws Exception {
        // a.txt is not media, so the click gives another app a view intent of type text/plain,
        // which the shadow records instead of starting it.
        row("a.txt").performClick();
        settle(5);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void manySelectedFilesAreSharedTogether() throws Exception {
        // A long click starts selection mode, and the next plain click adds a.txt to it.
        row("b.mp3").performLongClick();
        settle(5);
        row("a.txt").performClick();
        settle(5);
        // The selection's ActionMode is read by reflection from the controller tagged archive_tag
        // in the activity's contentRouter field, and its share item is run directly.
        Router router = ReflectionHelpers.getField(activity, "contentRouter");
        ActionMode mode = ReflectionHelpers.getField(router.getControllerWithTag("archive_tag"), "actionMode");
        mode.getMenu().performIdentifierAction(R.id.mn_share, 0);
        settle(5);
        // The share intent is wrapped in a chooser. The inner intent carries both files as
        // EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void theDisplayModeSwitchesBetweenGridAndList() throws Exception {
        // The span count of the grid layout manager must change when the display mode item is
        // clicked.
        int before = ((GridLayoutManager) list().getLayoutManager()).getSpanCount();
        shadowOf(activity).clickMenuItem(R.id.mn_display_mode);
        settle(10);
        assertTrue(before != ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
    }

    @Test
    public void advancedSearchFindsAFileThatOpensElsewhereAndShowsItInItsFolder() throws Exception {
        // notes.txt is created in Clips and registered through record, and the advanced search
        // must find it by name.
        File notes = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo/Clips/notes.txt");
        notes.createNewFile();
        record(notes);
        open(R.string.section_advanved_search);
        // The advanced search screen also has two tabs.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        ((EditText) activity.findViewById(R.id.et_search_advanced)).setText("notes");
        activity.findViewById(R.id.btn_search_start).performClick();
        RecyclerView results = activity.findViewById(R.id.rv_search_local_files);
        for (int i = 0; i < 200 && results.getAdapter().getItemCount() < 1; i++) {
            settle(1);
        }
        assertEquals(1, results.getAdapter().getItemCount());
        // Same layout step as titles, at 480 by 800, so that position 0 has a holder.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 800);
        View row = results.findViewHolderForAdapterPosition(0).itemView;
        row.performClick();
        settle(5);
        // notes.txt is not media, so the click ends in a view intent for another app.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // The row's menu button opens a bottom sheet. show_parent_folder switches the archive to
        // Clips, whose only row is notes.txt.
        row.findViewById(R.id.btn_menu_item).performClick();
        settle(5);
        tap(activity.findViewById(R.id.bottomsheet), activity.getString(R.string.show_parent_folder));
        for (int i = 0; i < 200 && rows() != 1; i++) {
            settle(1);
        }
        assertEquals(Arrays.asList("notes.txt"), titles());
        // The row of the file found by the search is marked with the archive_selected_file color.
        assertEquals(activity.getResources().getColor(R.color.archive_selected_file),
                ((ColorDrawable) row("notes.txt").findViewById(R.id.rl_root).getBackground()).getColor());
    }

    @Test
    public void aPlaylistPlaysAllShuffledOrFromATrack() throws Exception {
        File root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        // Two tracks with source type 2 and an archive record each. one.wav and two.wav are never
        // written, so record stores a length of 0 for them.
        PlayListGroupEntry mix = PlayListRepository.getInstance().createPlayList("Mix");
        for (String title : new String[]{"one", "two"}) {
            PlayListTrackEntry track = new PlayListTrackEntry();
            track.setId(title);
            track.setTitleTrack(title);
            track.setSourceType(2);
            track.setFileMetadataArchive(record(new File(root, title + ".wav")));
            PlayListRepository.getInstance().addTrack(mix.getId(), track);
        }
        open(R.string.section_playlists);
        tap(activity.findViewById(R.id.rv_playlists), "Mix");
        RecyclerView tracks = activity.findViewById(R.id.rv_playlists_tracks);
        for (int i = 0; i < 200 && tracks.getAdapter().getItemCount() < 2; i++) {
            settle(1);
        }
        PlayerManager player = PlayerManager.getInstance(activity);

        // Shuffle fills the queue with both tracks, in an order the test does not depend on.
        activity.findViewById(R.id.fab_action_playlist_shuffle).performClick();
        for (int i = 0; i < 200 && player.getPlaylist().size() < 2; i++) {
            settle(1);
        }
        assertEquals(2, player.getPlaylist().size());

        // a track tapped after a shuffle plays that track, not the one at its place in the shuffled queue
        tap(activity.findViewById(R.id.rv_playlists_tracks), "two");
        // After the tap, two is the current track, wherever the shuffle put it.
        assertEquals("two", player.getPlaylist().get(player.getCurrentIndex()).getTitle());
        // Play all starts over in list order: one is current and two is second.
        activity.findViewById(R.id.fab_action_playlist).performClick();
        settle(10);
        assertEquals("one", player.getPlaylist().get(player.getCurrentIndex()).getTitle());
        assertEquals("two", player.getPlaylist().get(1).getTitle());
    }

    /** The last view of the dialog with the text: its button. */
    private static View button(Dialog dialog, int text) {
        // The last match is taken, because the dialog's title or message may show the same text
        // before its button.
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, dialog.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(found.size() - 1);
    }

    @Test
    public void aRenamedFileShowsItsNewNameInItsRowAtOnce() throws Exception {
        row("a.txt").findViewById(R.id.btn_menu_item).performClick();
        settle(5);
        tap(activity.findViewById(R.id.bottomsheet), activity.getString(R.string.rename_item_menu));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Only the base name is typed, and the row shows notes.txt with the extension kept. It
        // also keeps the place a.txt had: notes.txt stays first although by name it would follow
        // b.mp3.
        dialog.getInputEditText().setText("notes");
        button(dialog, R.string.rename).performClick();
        for (int i = 0; i < 100 && !titles().contains("notes.txt"); i++) {
            settle(1);
        }
        assertEquals(Arrays.asList("notes.txt", "b.mp3", "Clips"), titles());
    }

    @Test
    public void aNewPlaylistCannotBeCreatedWithoutAName() throws Exception {
        open(R.string.section_playlists);
        ((View) activity.findViewById(R.id.rv_playlists).getParent()).findViewById(R.id.fab).performClick();
        settle(5);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View create = button(dialog, R.string.create);
        // The create button stays disabled while the name field is empty and is enabled once text
        // is typed.
        assertFalse(create.isEnabled());
        dialog.getInputEditText().setText("Mix");
        assertTrue(create.isEnabled());
        create.performClick();
        settle(10);
        // The new playlist is the first one the repository returns.
        assertEquals("Mix", PlayListRepository.getInstance().getPlayLists().get(0).getNamePlayList());
    }

    /** Playlists, a playlist of a 10-minute WAV, Play all: returns the player panel once the track is read. */
    private DraggableView playAllOfALongTrack() throws Exception {
        File wav = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo/long.wav");
        // 8000 bytes per second for 600 s: 4800000 data bytes, which the player reports as 600000
        // ms.
        int data = 8000 * 600;
        // The same 44-byte header fields as the 30 s file of ArchivePlayerTest, built in a
        // little-endian ByteBuffer with this data size.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + data)
                .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(data);
        try (RandomAccessFile out = new RandomAccessFile(wav, "rw")) {
            out.write(header.array());
            // setLength extends the file to the header plus the data without writing the 4800000
            // bytes one by one.
            out.setLength(44 + data);
        }
        PlayListTrackEntry track = new PlayListTrackEntry();
        track.setId("long");
        track.setTitleTrack("long");
        track.setSourceType(2);
        track.setFileMetadataArchive(record(wav));
        PlayListRepository.getInstance().addTrack(PlayListRepository.getInstance().createPlayList("Long").getId(), track);
        open(R.string.section_playlists);
        tap(activity.findViewById(R.id.rv_playlists), "Long");
        RecyclerView tracks = activity.findViewById(R.id.rv_playlists_tracks);
        for (int i = 0; i < 200 && tracks.getAdapter().getItemCount() < 1; i++) {
            settle(1);
        }
        // Play all. The wait below ends once the player has read the 600000 ms duration.
        activity.findViewById(R.id.fab_action_playlist).performClick();
        PlayerManager player = PlayerManager.getInstance(activity);
        for (int i = 0; i < 200 && player.getPlaybackStatistics().getDuration() != 600000; i++) {
            settle(1);
        }
        assertEquals(600000, player.getPlaybackStatistics().getDuration());
        return activity.findViewById(R.id.draggable_view);
    }

    /** A tap through the window at the middle of the view, as a finger gives it. */
    private void tapInWindow(View view) {
        // Down and up at the same point 50 ms apart, sent through the activity, so the window's
        // touch dispatch chooses the view instead of a performClick on it.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The shown views under the root that take a tap (clickable, or a seek bar), with where they are drawn. */
    private static void tappable(View view, Map<View, Rect> found) {
        if (!view.isShown()) {
            return;
        }
        if (view.isClickable() || view instanceof SeekBar) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            found.put(view, new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tappable(((ViewGroup) view).getChildAt(i), found);
        }
    }

    @Test
    public void theControlsLieApartAndATapOnTheMiddleOfTheBarSeeksToTheMiddleOfTheTrack() throws Exception {
        DraggableView panel = playAllOfALongTrack();
        // The seek bar of the player's controls. It is expected to start disabled until the track
        // can seek.
        SeekBar bar = activity.findViewById(R.id.progressbar_playng);
        // the bar takes touches once the player reports the track seekable
        for (int i = 0; i < 100 && !bar.isEnabled(); i++) {
            settle(1);
        }
        swipe(0, 0, 10, false); // a tap on the player shows its controls
        Map<View, Rect> found = new HashMap<>();
        tappable(panel, found);
        // Both the more button and the bar must be among the visible tappable views.
        assertTrue(found.containsKey(activity.findViewById(R.id.btn_more)) && found.containsKey(bar));
        for (View a : found.keySet()) {
            for (View b : found.keySet()) {
                // Overlap is allowed only between a view and its own ancestor or descendant. Any
                // two separate tappable views must not intersect.
                boolean nested = a == b || isDescendant(a, b) || isDescendant(b, a);
                assertTrue(a + " over " + b, nested || !Rect.intersects(found.get(a), found.get(b)));
            }
        }
        // The middle of the bar on a 600000 ms track is about 300000 ms. The check accepts 290000
        // to 320000.
        tapInWindow(bar);
        // read at once: the silent track is played faster than real time here
        long position = PlayerManager.getInstance(activity).getPlaybackStatistics().getPosition();
        assertTrue(String.valueOf(position), position > 290000 && position < 320000);
    }

    private static boolean isDescendant(View group, View view) {
        // Climbs from the view's parent and stops when the parent is no longer a View, that is
        // above the root.
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == group) {
                return true;
            }
        }
        return false;
    }

    /** A finger on the player through the window: down above its middle (where the controls' seek bar lies), four moves by (dx, dy) in all, up; then its state. */
    private void swipe(float dx, float dy, long step, boolean minimised) throws InterruptedException {
        View top = activity.findViewById(R.id.rl_media_player_container);
        int[] at = new int[2];
        top.getLocationInWindow(at);
        // x at the middle of the player, y at 40 percent of its height.
        float x = at[0] + top.getWidth() / 2f, y = at[1] + top.getHeight() * 0.4f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of dx/4 and dy/4 each, step ms apart, then up at the full offset 5 steps
        // after down. A step of 10 makes a quick flick and 1000 a slow drag.
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * step, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * step, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle(10);
        // the state and the place agree: the player shows its controls only at the top
        assertEquals(minimised, ((DraggableView) top.getParent()).isMinimized());
        // A minimised player has been moved down, so its top is above 0 only then.
        assertEquals(minimised, top.getTop() > 0);
    }

    @Test
    public void thePanelFollowsTheFingerAndASidewaysSwipeClosesIt() throws Exception {
        DraggableView panel = playAllOfALongTrack();
        // A quick drag of 200 px down minimises the panel. A tap then shows the controls of the
        // full player.
        swipe(0, 200, 10, true);
        swipe(0, 0, 10, false); // a tap
        // The minimise button also minimises it.
        tapInWindow(activity.findViewById(R.id.btn_mimimize));
        settle(10);
        assertTrue(panel.isMinimized());
        // A quick drag of 200 px up restores the full player.
        swipe(0, -200, 10, false);
        // slow drags are placed by where they are let go
        swipe(0, panel.getHeight() * 0.2f, 1000, false);
        // A slow drag of 20 percent of the height falls back to full, and one of 70 percent stays
        // minimised.
        swipe(0, panel.getHeight() * 0.7f, 1000, true);
        // A slow sideways drag of 40 percent of the width closes the minimised panel.
        swipe(panel.getWidth() * 0.4f, 0, 1000, true);
        // closed: the queue is cleared, the player released and the panel removed
        PlayerManager player = PlayerManager.getInstance(activity);
        // An empty queue and a duration of 0 show that the player was cleared.
        assertTrue(player.getPlaylist().isEmpty());
        assertEquals(0, player.getPlaybackStatistics().getDuration());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.fl_playList_root_container)).getChildCount());
        // Play all after closing adds the panel again, so closing leaves the screen able to reopen
        // it.
        activity.findViewById(R.id.fab_action_playlist).performClick();
        settle(10);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fl_playList_root_container)).getChildCount());
    }
}
