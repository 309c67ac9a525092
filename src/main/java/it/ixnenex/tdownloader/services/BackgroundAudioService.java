/*
 * Runs playlist playback in the background behind a MediaSessionCompat, so media buttons, the
 * notification and bound clients all drive the shared PlayerManager. Session callbacks and the
 * audio-focus listener forward commands to PlayerManager. PlayerManager's session-event stream
 * flows back through subscribeToEvents to set the session state, metadata, audio focus and
 * foreground notification. onCreate builds the player and the session before it subscribes,
 * because the event handler reads both. A weakly held handler checks thirty seconds after each
 * pause or start command and drops foreground status if nothing is playing.
 */
package it.ixnenex.tdownloader.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.orhanobut.logger.Logger;

import it.ixnenex.CrashReporter;
import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.MediaNotificationManager;
import it.ixnenex.tdownloader.PlayerManager;
import it.ixnenex.tdownloader.playlists.PlayableSource;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Background playback service exposing the playlist through a media session.
 */
public class BackgroundAudioService extends MediaBrowserServiceCompat implements MediaPlayer.OnCompletionListener {
    private MediaNotificationManager serviceController;
    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private MediaSessionCompat mediaSession;
    private PlayerManager playbackManager;
    /**
     * Shared by the pause path and handleStartCommand; each clears any pending message and
     * schedules one new delayed stop check.
     */
    private final ServiceStopHandler handler = new ServiceStopHandler(this);
    private LocalBinder binder;
    private io.reactivex.disposables.Disposable subscription;


    /**
     * Holds the service only weakly, so a queued delayed message does not keep a destroyed service
     * reachable; the null check on playbackManager also covers the null it is set to in onDestroy.
     */
    private static class ServiceStopHandler extends Handler{
        private final WeakReference<BackgroundAudioService> serviceRef;

        private ServiceStopHandler(BackgroundAudioService service){
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BackgroundAudioService service = serviceRef.get();
            if(service != null && service.playbackManager != null){
                if (!service.playbackManager.isPlaying()){
                    // false keeps the notification on screen while the service stops being
                    // foreground, so the system may later stop it.
                    service.stopForeground(false);
                }
            }
        }
    }


    private void initPlaybackManager() {
        playbackManager = PlayerManager.getInstance(getApplicationContext());
    }

    private void initMediaSession() {
        Logger.v("init media session");
        mediaButtonComponent = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        // The media-button receiver component lets the session get button broadcasts when the app
        // is not in front.
        mediaSession = new MediaSessionCompat(getApplicationContext(), "TotalDownloadPlaylist", mediaButtonComponent, null);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(this, MediaButtonReceiver.class);
        // Request code 0 and no flags; the pending broadcast targets MediaButtonReceiver, which
        // hands button events back to this session.
        final PendingIntent mediaButtonIntent =
                PendingIntent.getBroadcast(this, 0, intent, 0);
        mediaSession.setMediaButtonReceiver(mediaButtonIntent);
        // Publishing the token lets MediaBrowser clients accepted by onGetRoot connect to this
        // session.
        setSessionToken(mediaSession.getSessionToken());
        new MediaControllerCompat(getApplicationContext(), mediaSession);
        // The initial state carries only the allowed actions and no explicit state;
        // setPlaybackState later rebuilds the same action mask with a real state.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat
                .ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat
                .ACTION_PLAY_PAUSE).build());
        this.audioManager = ((AudioManager) this.getSystemService(AUDIO_SERVICE));
        if(this.audioManager != null) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        mediaSession.setActive(true);
    }

    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            Logger.v("oncommand");
            "command_example".equalsIgnoreCase(command);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            Logger.v("play");
            // Playback starts only if focus is granted; the noisy receiver is registered before
            // starting, so unplugging headphones during playback pauses it.
            if (!requestAudioFocus()) {
                return;
            }

            if(playbackManager!= null){
                registerNoisyReceiver();
                playbackManager.startPlayback();
            }
        }

        @Override
        public void onSeekTo(long position) {
            super.onSeekTo(position);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            Logger.v("playmedia");
            updateMediaMetadata();
        }

        @Override
        public void onPause() {
            super.onPause();
            Logger.v("pause");
            if(playbackManager != null) {
                // Keeping the session active while paused lets media buttons and the notification
                // still resume playback.
                mediaSession.setActive(true);
                playbackManager.pausePlayback();
            }
        }
        @Override
        public void onStop() {
            super.onStop();

            if(playbackManager != null) {
                playbackManager.pauseAndNotifyStop();
            }

            Logger.v("onStop");
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example a stop before any play, so the failure is only reported.
            try {
                unregisterReceiver(noisyReceiver);
            }catch (Exception e){
                CrashReporter.logException(e);
            }
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            if(playbackManager!= null){
                Logger.v("next");
                playbackManager.advanceToNext();
            }
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Logger.v("previous");
            if (playbackManager != null) {
                playbackManager.skipToPrevious();
            }
        }
    };

    private void registerNoisyReceiver() {
        final IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, intentFilter);
    }

    private void subscribeToEvents() {

        // Events are observed on the main thread, so every branch below touches the session and
        // notification from the main thread.
        subscription = playbackManager.getSessionEventObservable().subscribeOn(SchedulerProvider.getInstance().ioScheduler()).observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe(event -> {
        	switch (event.getEventType()){
                case PLAY:
                    Logger.d("play received: "+mediaSession.getController().getPlaybackState().getState());
                    // Skips repeated PLAY events while already playing, so focus is not requested
                    // again and the notification is not restarted each time.
                    if(mediaSession.getController().getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING) {
                        mediaSession.setActive(true);
                        setPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                        requestAudioFocus();
                        updateMediaMetadata();
                        if (serviceController != null)
                            serviceController.startNotification();
                    }
                    break;
                case PAUSE:
                    Logger.d("pause received: "+mediaSession.getController().getPlaybackState().getState());
                    setPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    mediaSession.setActive(true);
                    updateMediaMetadata();
	                // Pausing replaces any pending stop check with one 1000*30 = 30000 ms ahead;
	                // the service also leaves foreground at once but keeps its notification.
	                handler.removeCallbacksAndMessages(null);
	                handler.sendEmptyMessageDelayed(0, 1000*30);
	                stopForeground(false);
                    break;
                case NEXT:
                    updateMediaMetadata();
                    break;
                case PREVIOUS:
                    updateMediaMetadata();
                    break;
                case STOP:
                    setPlaybackState(PlaybackStateCompat.STATE_STOPPED);
                    // Stopping gives up audio focus and removes the notification together with
                    // foreground status.
                    audioManager.abandonAudioFocus(focusListener);
                    stopForeground(true);
                    break;
                case INIT:
                    setPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM);
                    updateMediaMetadata();
                    break;
			}
        });
        // Before any event arrives, the session reports CONNECTING with whatever metadata the
        // current index yields.
        setPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
        updateMediaMetadata();
        if(serviceController!=null)
            serviceController.startNotification();
    }


    private void setPlaybackState(int state) {
        Logger.v("set media playback");
        // Every state is built with position -1 and speed 0, so the session shows no playback
        // position.
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat
                .ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat
                .ACTION_PLAY_PAUSE).setState(state, -1, 0).build());
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.v("noisy");
            // Fires on ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged, and
            // pauses instead of letting audio move to the speaker.
            playbackManager.pausePlayback();
        }
    };

    private boolean requestAudioFocus() {
        // Fetches the AudioManager again on each call; returns false if the service is missing or
        // focus is not granted, and onPlay then does nothing.
        audioManager = ((AudioManager) this.getSystemService(AUDIO_SERVICE));
        return audioManager != null && audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager
                .AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void updateMediaMetadata() {
        MediaMetadataCompat.Builder mediaBuilder = new MediaMetadataCompat.Builder();
        // These icon entries are set first, but the early returns below drop the builder, so an
        // out-of-range index leaves the session's previous metadata unchanged.
        mediaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.music));
        mediaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.music));

        // Bounds guard: with 3 items, index 3 fails 3 > 2 and index -1 fails the first test, so
        // get() only ever sees 0..2.
        if(playbackManager.getCurrentIndex() < 0 || playbackManager.getPlaylist().size() == 0){
            return;
        }
        if(playbackManager.getCurrentIndex() > playbackManager.getPlaylist().size()-1){
            return;
        }
        PlayableSource currentMusic = playbackManager.getPlaylist().get(playbackManager.getCurrentIndex());
        String title = currentMusic.getTitle();
        // The subtitle the session shows is the source path.
        String artist = currentMusic.getPath();
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.music);
        mediaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
        mediaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.music));
        mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        mediaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);
        mediaSession.setMetadata(mediaBuilder.build());
    }

    private void handleStartCommand(Intent intent) {
        if(intent != null)
            Logger.v("onstartcommand "+ intent.getAction());
        // Routes any media-button key event carried by the intent to the session callback.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
	    // Each start command pushes the stop check 30 s forward and clears the previous one.
	    handler.removeCallbacksAndMessages(null);
	    handler.sendEmptyMessageDelayed(0, 1000*30);
        // A case-insensitive match on the stop-cast action tears playback down through
        // stopAndDisconnect.
        if(intent!=null && intent.getAction() !=null && intent.getAction().equalsIgnoreCase("id.ixnenex.stop_cast")){
            playbackManager.stopAndDisconnect();
        }
        if (serviceController != null) {
            serviceController.startNotification();
        }
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(final String clientPackageName, final int clientUid, final Bundle rootHints) {
        Logger.v("ongetroot");
        // Only this app's own package gets a browse root; returning null turns other clients away.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        Logger.v("onloadchildern");
        // A null result offers nothing to browse.
        result.sendResult(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // MediaBrowser connections need the superclass's browser-service binder; any other bind
        // gets the LocalBinder for direct calls.
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        // One local binder is created on the first local bind and reused for every later local bind.
        if(binder == null){
            binder = new LocalBinder();
        }
        return binder;
    }

    /**
     * When a MediaPlayer reporting to this listener finishes, playback is stopped through the
     * manager and does not advance.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer){
        Logger.v("oncompletition");
        if(playbackManager!= null){
            playbackManager.stopPlayback();
        }
    }

	/**
	 * Gives same-process clients the service instance itself.
	 */
	public class LocalBinder extends Binder {
        public BackgroundAudioService getService() {
            return BackgroundAudioService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.v("create");
        // subscribeToEvents runs last because its handler and its initial calls dereference
        // playbackManager and mediaSession.
        initPlaybackManager();
        initMediaSession();
        initAudioFocusListener();
        // Notification setup and the subscription are guarded separately, so a failure in one is
        // reported without skipping the other.
        try{
            serviceController = new MediaNotificationManager(this);
            serviceController.showPlaceholderNotification();
            serviceController.startNotification();
        }catch (Exception e){
            CrashReporter.logException(e);
            Logger.e(e.getMessage());
        }
        try{
            subscribeToEvents();
        }catch (Exception e){
            CrashReporter.logException(e);
            Logger.e(e.getMessage());
        }
    }

    private void initAudioFocusListener() {
        focusListener = i -> {
            Logger.v("audiochange: "+ i);
            switch(i){
                case AudioManager.AUDIOFOCUS_LOSS:
                    if(playbackManager!= null){
                        playbackManager.pausePlayback();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // On regaining focus, playback resumes at full volume unless the session is
                    // paused, so a user's pause is not overridden; volume 1 also undoes a duck to
                    // 0.2.
                    if(playbackManager != null && mediaSession.getController().getPlaybackState().getState() != PlaybackStateCompat.STATE_PAUSED){
                        playbackManager.setVolume(1);
                        playbackManager.startPlayback();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if(playbackManager != null){
                        playbackManager.pausePlayback();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if(playbackManager != null && mediaSession.isActive()){
                        // Ducking lowers volume to 0.2 only while the session is active; a later
                        // GAIN restores 1.
                        playbackManager.setVolume(.2f);
                    }
                    break;
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.v("DESTROY AUDIO SERVICE");
        // Teardown releases focus and the session first, then the notification, the pending stop
        // check and the event subscription, so no late event or message reaches the released
        // session.
        audioManager = ((AudioManager) this.getSystemService(AUDIO_SERVICE));
        if(audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        focusListener = null;
        mediaSession.setActive(false);
        mediaSession.setCallback(null);
        mediaSessionCallback = null;
        mediaSession.release();
        if (serviceController != null) {
            serviceController.stopNotification();
        }
	    handler.removeCallbacksAndMessages(null);
        if(subscription!= null){
            subscription.dispose();
        }
        // With playbackManager null, the handler and callback null checks skip any late work.
        playbackManager = null;
        if(noisyReceiver != null) {
            try {
                // Exceptions are swallowed for the same unregistered-receiver case as in onStop.
                unregisterReceiver(noisyReceiver);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        handleStartCommand(intent);
        // START_STICKY lets the system recreate the service after it is killed and call
        // onStartCommand with a null intent, which handleStartCommand allows for.
        return START_STICKY;
    }

    public void startPlaybackService() {
        // On newer Android, startForegroundService requires the started service to call
        // startForeground soon afterwards; handleStartCommand only logs this action string.
        final Intent intent = new Intent(this, BackgroundAudioService.class);
        intent.setAction("startForeground");
        ContextCompat.startForegroundService(this, intent);
    }
}
