package it.ixnenex.tdownloader.archive;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import io.reactivex.subjects.PublishSubject;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.PlayerManager;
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
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A13, M1, M2, M5, M6, M8: a WAV of the archive plays through PlayerManager with the audio service's session and notification. */
@RunWith(RobolectricTestRunner.class)
public class ArchivePlayerTest {

    private List<FileArchiveItem> shown;
    static StringBuilder CALLS = new StringBuilder();
    // The presenter keeps its view weakly.
    private ArchiveView2 view;

    /** Half a second of 8 kHz 16-bit mono silence. */
    private static void wav(File file) throws Exception {
        int data = 8000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + data));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(8000));
            out.writeInt(Integer.reverseBytes(16000));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data));
            out.write(new byte[data]);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aTrackOfTheArchivePlaysAndTheSessionAndNotificationFollowIt() throws Exception {
        File root = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
        assertTrue(root.mkdirs() || root.isDirectory());
        wav(new File(root, "one.wav"));
        wav(new File(root, "two.wav"));

        BackgroundAudioService audio = Robolectric.buildService(BackgroundAudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class), audio.onBind(new Intent()));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainRouterActivity.class.getName());
        MainRouterActivity activity = Robolectric.buildActivity(MainRouterActivity.class, launch).setup().get();

        ArchivePresenter3 presenter = new ArchivePresenter3(new LocalArchiveListTask(FileMetadataArchiveDao.getInstance()), null);
        presenter.attachView(view = (ArchiveView2) Proxy.newProxyInstance(ArchiveView2.class.getClassLoader(), new Class[]{ArchiveView2.class}, (proxy, method, args) -> {
            CALLS.append(method.getName()).append(' ');
            if (method.getName().equals("showSelectedItems")) {
                shown = (List<FileArchiveItem>) args[0];
            }
            return method.getName().equals("getPathObservable") ? PublishSubject.create() : null;
        }));
        presenter.loadList("/", null);
        waitFor(() -> shown != null);
        FileArchiveItem two = null;
        String dbg = "";
        for (FileArchiveItem item : shown) {
            dbg += ("ITEM " + item.getTitle() + " " + item.getSource() + " " + ((it.ixnenex.tdownloader.model.FileMetadataArchive) item.getModel()).getExtensionFile() + " " + android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav"));
            if ("two.wav".equals(item.getTitle())) {
                two = item;
            }
        }
        assertNotNull(two);

        // a tap on "two.wav" in the archive
        new ArchiveItemActions(null).playFromArchive(two, shown, "/_local", activity, "Amerigo", view);
        PlayerManager player = PlayerManager.getInstance(activity);
        java.lang.reflect.Field rf = MainRouterActivity.class.getDeclaredField("playListRouter");
        rf.setAccessible(true);
        com.bluelinelabs.conductor.Router pr = (com.bluelinelabs.conductor.Router) rf.get(activity);
        waitFor(() -> false);
        com.bluelinelabs.conductor.Controller pc = pr.getControllerWithTag("PlayListViewController");
        dbg += " ROUTER " + pr.hasRootController() + " " + pc + " " + (pc == null ? "" : pc.isAttached() + " " + pc.getView() + " " + pc.isDestroyed() + " " + pc.isBeingDestroyed()) + " " + pr.getBackstackSize() + " " + activity.findViewById(it.ixnenex.amerigo.R.id.fl_playList_root_container);
        waitFor(() -> player.isPlaying());
        assertEquals(dbg + CALLS + ((it.ixnenex.tdownloader.model.FileMetadataArchive) two.getModel()).getUuidFile(), 2, player.getPlaylist().size());
        assertEquals("two.wav", player.getPlaylist().get(player.getCurrentIndex()).getTitle());
        assertEquals("archive_folder", player.getSourcePlaylist());
        assertEquals("", player.getPlaylistId());
        // ExoPlayer has read the file: half a second
        waitFor(() -> player.getPlaybackStatistics().getDuration() == 500);
        assertEquals(500, player.getPlaybackStatistics().getDuration());

        MediaControllerCompat session = new MediaControllerCompat(audio, audio.getSessionToken());
        waitFor(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());
        assertEquals("two.wav", session.getMetadata().getDescription().getTitle().toString());
        Notification shownNotification = shadowOf(audio).getLastForegroundNotification();
        assertNotNull(shownNotification);

        // the session's pause (a headset button or the lock screen)
        session.getTransportControls().pause();
        waitFor(() -> !player.isPlaying());
        assertEquals(PlayerManager.PlaybackState.PAUSED, player.getStateObservable().blockingFirst());
        waitFor(() -> session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());

        // the notification's "previous" button
        audio.sendBroadcast(new Intent("com.tdownload.playback.prev").setPackage(audio.getPackageName()));
        waitFor(() -> "one.wav".equals(player.getPlaylist().get(player.getCurrentIndex()).getTitle()) && player.isPlaying());
        assertEquals("one.wav", player.getPlaylist().get(player.getCurrentIndex()).getTitle());
    }
}
