/*
 * Plays WAV files from the local archive through PlayerManager and BackgroundAudioService, then
 * checks the media session state, the foreground notification, pause and skip to previous. Two
 * more tests check the Cast options provider that the manifest names, and the route from a tap in
 * the archive through MainRouterActivity to the player panel, including its return after the
 * activity is rebuilt. wav writes a silent PCM file so the player reads a known duration. waitFor
 * advances the main looper and sleeps until a condition holds or the rounds run out. It never
 * fails by itself, so an assert follows each wait.
 */
package it.ixnenex.tdownloader.archive;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import io.reactivex.subjects.PublishSubject;
import it.ixnenex.tdownloader.playlists.ArchiveFileSource;
import it.ixnenex.tdownloader.playlists.PlayableSource;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.PlayerManager;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.archive.cloudaccount.LocalArchiveListTask;
import it.ixnenex.tdownloader.services.BackgroundAudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A WAV of the archive plays through PlayerManager; the audio service's session and notification follow it. */
@RunWith(RobolectricTestRunner.class)
public class ArchivePlayerTest {

    /**
     * The list from the latest showSelectedItems, filled by each test's proxy.
     */
    private List<FileArchiveItem> shown;
    // The presenter keeps its view weakly.
    private ArchiveView2 view;

    /** 30 s of 8 kHz 8-bit mono silence, longer than the test runs. */
    private static void wav(File file) throws Exception {
        // 240000 data bytes at 8000 bytes per second (8 kHz, one channel, one byte per sample)
        // make 30 s, which the player reports as a duration of 30000 ms.
        int data = 240000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // WAV fields are little-endian and DataOutputStream writes big-endian, hence
            // reverseBytes. The RIFF size is the file length minus 8: the 36 header bytes after it
            // plus the data.
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            // The fmt chunk: 16 bytes, format 1 (PCM), 1 channel, 8000 samples per second, 8000
            // bytes per second, block align 1 and 8 bits per sample.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            // The data chunk body: 240000 zero bytes.
            out.write(new byte[data]);
        }
    }

    /**
     * Up to 150 rounds of 50 ms virtual and 20 ms real time, about 3 s of sleep. On timeout it
     * returns quietly, and the following assert reports the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aTrackOfTheArchivePlaysAndTheSessionAndNotificationFollowIt() throws Exception {
        // the archive's store opens first: on a first launch it moves the root to internal storage
        TDownloadedApplication.getInstance().getRealm();
        File root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        assertTrue(root.mkdirs() || root.isDirectory());
        // Two files, so the queue has a track before two.wav for skipToPrevious.
        wav(new File(root, "one.wav"));
        wav(new File(root, "two.wav"));

        // The service is created but not bound. PlayerManager gets it as its context.
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        ArchivePresenter3 presenter = new ArchivePresenter3(new LocalArchiveListTask(FileMetadataArchiveDao.getInstance()), null);
        presenter.attachView(view = (ArchiveView2) Proxy.newProxyInstance(ArchiveView2.class.getClassLoader(), new Class[]{ArchiveView2.class}, (proxy, method, args) -> {
            if (method.getName().equals("showSelectedItems")) {
                shown = (List<FileArchiveItem>) args[0];
            }
            return method.getName().equals("getPathObservable") ? PublishSubject.create() : null;
        }));
        presenter.loadList("/", null);
        waitFor(() -> shown != null);
        // the queue the archive hands to the player panel (ArchiveItemActions.playFromArchive), started at "two.wav"
        List<PlayableSource> queue = new ArrayList<>();
        // The queue keeps the listing order, so the index of two.wav is worked out below.
        for (FileArchiveItem item : shown) {
            queue.add(new ArchiveFileSource(item.getModel()));
        }
        PlayerManager player = PlayerManager.getInstance(audio);
        player.setPlaylist(queue);
        player.setCurrentSourceTag("archive_folder");
        // With two files, two.wav is at index 0 if the listing put it first, otherwise at 1.
        player.playTrackAt("two.wav".equals(shown.get(0).getTitle()) ? 0 : 1);
        waitFor(() -> player.isPlaying());
        assertEquals("two.wav", player.getPlaylist().get(player.getCurrentIndex()).getTitle());
        // ExoPlayer has read the file
        waitFor(() -> player.getPlaybackStatistics().getDuration() == 30000);
        assertEquals(30000, player.getPlaybackStatistics().getDuration());

        // A controller on the service's session token reads the state that the service publishes.
        MediaControllerCompat session = new MediaControllerCompat(audio, audio.getSessionToken());
        waitFor(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());
        // the service went foreground with the media notification
        assertEquals(412, shadowOf(audio).getLastForegroundNotificationId());

        // what the session's onPause runs (Robolectric does not hand transport controls to the session)
        player.pausePlayback();
        // The player and then the session are each awaited before their state is asserted.
        waitFor(() -> !player.isPlaying());
        assertFalse(player.isPlaying());
        waitFor(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());

        // what the session's onSkipToPrevious runs
        player.skipToPrevious();
        // From two.wav, the previous track in the queue is one.wav.
        waitFor(() -> "one.wav".equals(player.getPlaylist().get(player.getCurrentIndex()).getTitle()));
        assertEquals("one.wav", player.getPlaylist().get(player.getCurrentIndex()).getTitle());
    }

    @Test
    public void castIsSetUpFromTheOptionsProviderTheManifestNames() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Reads the provider class name from the application meta-data under the Cast framework
        // key, creates it through its no-argument constructor and expects the default media
        // receiver id in the CastOptions it returns.
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), android.content.pm.PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        com.google.android.gms.cast.framework.OptionsProvider provider =
                (com.google.android.gms.cast.framework.OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        assertEquals(com.google.android.gms.cast.CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID,
                provider.getCastOptions(app).getReceiverApplicationId());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aTapOnATrackInTheArchiveOpensThePlayerPanelAndPlaysIt() throws Exception {
        // Created and registered with onBind's binder, so the activity's bindService connects to
        // this instance.
        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.onBind(new Intent()));
        // the servers the start reaches are on this machine (nothing listens on port 1)
        System.setProperty("browser.config", "http://127.0.0.1:1/config.json");
        System.setProperty("browser.google", "http://127.0.0.1:1");
        System.setProperty("shell.register", "http://127.0.0.1:1");
        // A launcher intent, as the home screen sends it. setup takes the activity through create,
        // start and resume.
        MainRouterActivity activity = Robolectric.buildActivity(MainRouterActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName())).setup().get();
        File root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        assertTrue(root.mkdirs() || root.isDirectory());
        wav(new File(root, "one.wav"));
        ArchivePresenter3 presenter = new ArchivePresenter3(new LocalArchiveListTask(FileMetadataArchiveDao.getInstance()), null);
        presenter.attachView(view = (ArchiveView2) Proxy.newProxyInstance(ArchiveView2.class.getClassLoader(), new Class[]{ArchiveView2.class}, (proxy, method, args) -> {
            if (method.getName().equals("showSelectedItems")) {
                shown = (List<FileArchiveItem>) args[0];
            }
            return method.getName().equals("getPathObservable") ? PublishSubject.create() : null;
        }));
        presenter.loadList("/", null);
        waitFor(() -> shown != null);

        // Plays the first listed item with the whole listing as its queue, in the running
        // activity.
        new ArchiveItemActions(null).playFromArchive(shown.get(0), shown, "/_local", activity, "Amerigo", view);
        PlayerManager player = PlayerManager.getInstance(activity);
        waitFor(() -> player.isPlaying());
        assertEquals("one.wav", player.getPlaylist().get(player.getCurrentIndex()).getTitle());
        // playFromArchive tags the queue archive_folder, which the first test sets by hand with
        // setCurrentSourceTag.
        assertEquals("archive_folder", player.getSourcePlaylist());
        View panel = activity.findViewById(it.ixnenex.amerigo.R.id.fl_playList_root_container);
        // One child in the container is the player panel.
        assertEquals(1, ((android.view.ViewGroup) panel).getChildCount());

        // the activity comes back (e.g. after the system destroyed it): the panel is restored with the queue
        MainRouterActivity again = Robolectric.buildActivity(MainRouterActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName())).setup().get();
        // The new activity gets no play call, so the panel and the one-track queue must come back
        // on their own.
        waitFor(() -> ((android.view.ViewGroup) again.findViewById(it.ixnenex.amerigo.R.id.fl_playList_root_container)).getChildCount() == 1);
        assertEquals(1, ((android.view.ViewGroup) again.findViewById(it.ixnenex.amerigo.R.id.fl_playList_root_container)).getChildCount());
        assertEquals(1, player.getPlaylist().size());
    }
}
