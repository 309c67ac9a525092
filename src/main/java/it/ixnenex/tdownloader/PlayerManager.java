/*
 * Plays a playlist of PlayableSource items either on a local ExoPlayer or on a cast device through
 * CastManager, and reports what it does through Rx subjects that the UI subscribes to. A single
 * lazily created instance holds the player, three playlist copies (played order, original order,
 * shuffled order), the current index and the playback target. Each track start goes through
 * startTrack: the player is torn down and rebuilt, the item's media source is prepared on the io
 * scheduler, and on the ui scheduler it is either played locally or handed to the cast device by
 * loadMediaItem. PlayerEventListener turns ExoPlayer and seek-bar callbacks into events and
 * statistics, while a 200 ms timer publishes local position and onProgressUpdated supplies it
 * during casting. CastManager callbacks switch the target between LOCAL and VCAST and chain tracks
 * when one ends.
 */
package it.ixnenex.tdownloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import it.ixnenex.AppLogger;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;

import it.ixnenex.amerigo.R;
import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CastManager;
import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.model.CastStateSession;
import it.ixnenex.tdownloader.model.EventPlayerExo;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlayerPlayngStatistics;
import it.ixnenex.tdownloader.model.SessionPlaylistManagerEvent;
import it.ixnenex.tdownloader.playlists.PlayableSource;
import it.ixnenex.tdownloader.server.ServerController;
import it.ixnenex.tdownloader.services.BackgroundAudioService;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Registered with CastManager as its event listener in the constructor; every audio and video
 * renderer callback implemented here only logs or forwards to the interface default.
 */
public class PlayerManager implements AudioRendererEventListener, VideoRendererEventListener, CastManager.CastEventListener {
  private static final String TAG = "manager";
  /**
   * The static instance holds the Context passed to the first getInstance call.
   */
  @SuppressLint("StaticFieldLeak")
  private static PlayerManager instance;

  private Context context;
  private PlayerHandler handler;
  private PlayerEventListener playerListener;
  private String playlistId;
  private boolean shuffleEnabled;
  private CastManager castManager;
  /**
   * A BehaviorSubject, so a new subscriber immediately receives the last emitted PlaybackState;
   * values are pushed here explicitly and can differ from the playbackState field, as stopPlayback
   * emits IDLE without storing it.
   */
  private io.reactivex.subjects.BehaviorSubject<PlaybackState> stateSubject = io.reactivex.subjects.BehaviorSubject.create();
  /**
   * A PublishSubject: only subscribers already attached see an index change, and nothing is
   * replayed.
   */
  private PublishSubject<Integer> indexSubject = PublishSubject.create();
  private String currentUrl;
  /**
   * Fed by the position timer, by several player callbacks and by cast progress; a late subscriber
   * gets the latest snapshot.
   */
  private io.reactivex.subjects.BehaviorSubject<PlayerPlayngStatistics> statisticsSubject = io.reactivex.subjects.BehaviorSubject.create();
  private io.reactivex.subjects.BehaviorSubject<EventPlayerExo> playerEventSubject = io.reactivex.subjects.BehaviorSubject.create();
  private io.reactivex.subjects.BehaviorSubject<SessionPlaylistManagerEvent> sessionEventSubject = io.reactivex.subjects.BehaviorSubject.create();
  /**
   * Cast session snapshots, emitted on session start, on cast progress, at the end of the cast
   * queue and on the handover back to local playback; nothing is replayed to late subscribers.
   */
  private PublishSubject<CastStateSession> castStateSubject = PublishSubject.create();
  /**
   * Latest aspect ratio computed in onVideoSizeChanged, replayed to late subscribers.
   */
  private io.reactivex.subjects.BehaviorSubject<Float> aspectRatioSubject = io.reactivex.subjects.BehaviorSubject.create();

  private String currentTitle = "";
  private String sourcePlaylist;

  /**
   * The manager's own play/pause view: set by the control methods and, only while the target is
   * LOCAL, from ExoPlayer's playWhenReady in onPlayerStateChanged.
   */
  private PlaybackState playbackState;
  private PlaybackTarget playbackTarget;
  private RepeatMode repeatMode;
  /**
   * playlist is the order being played and is what currentIndex indexes; originalPlaylist keeps
   * the order given to setPlaylist and shuffledPlaylist the order built by shufflePlaylist, so
   * unshufflePlaylist can restore the original and map the current item back.
   */
  private List<PlayableSource> playlist, originalPlaylist, shuffledPlaylist;
  /**
   * Position and duration last reported by the cast device through onProgressUpdated;
   * getPlaybackStatistics uses them instead of ExoPlayer while the target is VCAST.
   */
  private long playbackPosition;
  private long durationMs;
  /**
   * The 200 ms statistics timer from startPositionUpdates; at most one is kept, because starting
   * one disposes the previous.
   */
  private io.reactivex.disposables.Disposable positionDisposable;
  private ServerController storageManager;
  /**
   * Pending media-source preparation started by startTrack; disposing it at the start of the next
   * startTrack keeps an older, slower load from preparing the player with the wrong track.
   */
  private io.reactivex.disposables.Disposable trackLoadDisposable;
  private SimpleExoPlayer player;
  private BackgroundAudioService backgroundService;
  /**
   * Last known playback position from whichever output is active, updated by getPlaybackStatistics
   * and onProgressUpdated; onSessionStarted starts the cast from it and resetToLocal reports it
   * back.
   */
  private long lastPosition;
  private MediaSourceEventListener mediaSourceListener;
  /**
   * Index into playlist of the current track; startTrack clamps it into range before loading.
   */
  private int currentIndex;

  /**
   * The HandlerThread's looper backs the Handler that is later passed to every prepareMediaSource
   * call. playerListener is created before createPlayer because createPlayer registers it on the
   * new player.
   */
  private PlayerManager(Context context) {
    this.context = context;
    castManager = CastManager.getInstance(context);
    castManager.setEventListener(this);
    playbackState = PlaybackState.IDLE;
    playbackTarget = PlaybackTarget.LOCAL;

    HandlerThread handlerThread = new HandlerThread("PlayListManagerHandler");
    handlerThread.start();
    handler = new PlayerHandler(handlerThread.getLooper());
    playerListener = new PlayerEventListener();

    createPlayer();

    repeatMode = RepeatMode.NOREPEAT;
    playlist = new ArrayList<>();
    originalPlaylist = new ArrayList<>();
    shuffledPlaylist = new ArrayList<>();
    storageManager = ServerController.getInstance(context);
    // The local server is started once here; loadMediaItem checks it again and starts it if it is
    // not running.
    storageManager.start(false);

    // Passed to every prepareMediaSource call; each override only forwards to the interface
    // default, so it adds no behaviour of its own.
    mediaSourceListener = new MediaSourceEventListener() {
      @Override
      public void onLoadError(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        MediaSourceEventListener.super.onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled);
      }

      @Override
      public void onLoadCanceled(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        MediaSourceEventListener.super.onLoadCanceled(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
      }

      @Override
      public void onLoadStarted(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        MediaSourceEventListener.super.onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
      }

      @Override
      public void onLoadCompleted(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        MediaSourceEventListener.super.onLoadCompleted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
      }

      @Override
      public void onUpstreamDiscarded(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        MediaSourceEventListener.super.onUpstreamDiscarded(windowIndex, mediaPeriodId, mediaLoadData);
      }

      @Override
      public void onDownstreamFormatChanged(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        MediaSourceEventListener.super.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData);
      }
    };
  }

  /**
   * Creates the instance on the first call; the context argument of every later call is ignored.
   */
  public static PlayerManager getInstance(Context context) {
    if (instance == null) {
      instance = new PlayerManager(context);
    }
    return instance;

  }

  /**
   * Disposes the statistics timer if it is still running; with no timer, or an already disposed
   * one, it does nothing.
   */
  private void cancelPositionUpdates() {
    if (positionDisposable != null && !positionDisposable.isDisposed()) {
      positionDisposable.dispose();
    }
  }

  /**
   * Each call makes a fresh player with no video surface and registers playerListener only as an
   * event listener; the video-listener registration and the surface come from attachVideoView,
   * which must run again for video to show on the new player. Callers release the previous player
   * first through releasePlayer.
   */
  private void createPlayer() {
    DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
    SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context);
    builder.setTrackSelector(trackSelector);

    player = builder.build();

    player.addListener(playerListener);
  }

  /**
   * Its looper runs on the background HandlerThread made in the constructor; messages sent to it
   * are only logged.
   */
  private class PlayerHandler extends Handler {
    public PlayerHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      Log.d("handler", "message received");
    }
  }

  /**
   * Emits the first snapshot after delayMs and then every 200 ms, counted on the io scheduler and
   * delivered on the ui scheduler. With delayMs 0, snapshots go out at 0, 200, 400 ms and so on,
   * until cancelPositionUpdates or the next call replaces the timer.
   */
  private void startPositionUpdates(int delayMs) {
    if (positionDisposable != null && !positionDisposable.isDisposed()) {
      positionDisposable.dispose();
    }

    positionDisposable = Observable.interval(delayMs, 200, TimeUnit.MILLISECONDS)
        .subscribeOn(SchedulerProvider.getInstance().io())
        .observeOn(SchedulerProvider.getInstance().ui())
        .subscribe(tick -> {
          statisticsSubject.onNext(getPlaybackStatistics());
        });
  }

  public void setCurrentTitle(String currentTitle) {
    this.currentTitle = currentTitle;
  }

  /**
   * One object serves as ExoPlayer listener and, through getPlayerListener, as the seek bar's
   * listener. Events sent to playerEventSubject carry a status per source: 1 from
   * onLoadingChanged, 2 from onRenderedFirstFrame, 3 from onPlayerError and from failed loads in
   * startTrack, 4 from onTracksChanged, and 5 from onPlayerStateChanged with the raw ExoPlayer
   * state as its value.
   */
  public final class PlayerEventListener implements com.google.android.exoplayer2.video.VideoListener, Player.EventListener, SeekBar.OnSeekBarChangeListener {

    private PlayerEventListener() {
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
      com.google.android.exoplayer2.video.VideoListener.super.onSurfaceSizeChanged(width, height);
    }

    @Override
    public void onVideoSizeChanged(final com.google.android.exoplayer2.video.VideoSize videoSize) {
      com.google.android.exoplayer2.video.VideoListener.super.onVideoSizeChanged(videoSize);
    }

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
      Player.EventListener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
      Player.EventListener.super.onEvents(player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
      Player.EventListener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
      Player.EventListener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
      // Status 1 carries value 1 while loading and 0 once loading stops.
      AppLogger.log("isloading: " + isLoading);
      EventPlayerExo eventPlayer = new EventPlayerExo();
      eventPlayer.setStatus(1);
      eventPlayer.setStatusValue(isLoading ? 1 : 0);
      playerEventSubject.onNext(eventPlayer);
    }

    @Override
    public void onMediaItemTransition(com.google.android.exoplayer2.MediaItem mediaItem, int reason) {
      Player.EventListener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(com.google.android.exoplayer2.MediaMetadata mediaMetadata) {
      Player.EventListener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      Player.EventListener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
      Player.EventListener.super.onPlaybackStateChanged(playbackState);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
      Player.EventListener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
      // Only reports the error; unlike a failed load in startTrack, it does not move on to another
      // track.
      EventPlayerExo eventPlayer = new EventPlayerExo();
      eventPlayer.setStatus(3);
      eventPlayer.setStatusValue(1);
      playerEventSubject.onNext(eventPlayer);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      AppLogger.log("state: " + playWhenReady + " , " + playbackState);
      // While the target is LOCAL, playWhenReady alone decides PLAYING or PAUSED, so buffering
      // with playWhenReady set still counts as PLAYING; under VCAST the stored state is re-emitted
      // unchanged.
      if (playbackTarget == PlaybackTarget.LOCAL) {
        if (playWhenReady) {
          PlayerManager.this.playbackState = PlaybackState.PLAYING;
        } else {
          PlayerManager.this.playbackState = PlaybackState.PAUSED;
        }
      }
      // Emitted on every ExoPlayer state report, even when the stored value did not change.
      stateSubject.onNext(PlayerManager.this.playbackState);

      EventPlayerExo eventPlayer = new EventPlayerExo();
      eventPlayer.setStatus(5);
      eventPlayer.setStatusValue(playbackState);
      playerEventSubject.onNext(eventPlayer);
      statisticsSubject.onNext(getPlaybackStatistics());
      // 4: playback has ended
      if (playbackState == 4) {
        // REPEAT_SINGLE reloads the same index and plays it. Otherwise canAutoAdvance is true
        // unless this is the last index under NOREPEAT: with three items at index 2 and NOREPEAT,
        // the last track is reloaded without playing and a PAUSE session event is sent.
        if (repeatMode == RepeatMode.REPEAT_SINGLE) {
          replayCurrentTrack();
        } else if (canAutoAdvance()) {
          skipToNext();
        } else {
          startTrack(currentIndex, false);
          sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.PAUSE));
        }
      }
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
      Player.EventListener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
      statisticsSubject.onNext(getPlaybackStatistics());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only drags by the user count: the dragged position is published at once so the UI follows
      // the thumb, but no seek happens until onStopTrackingTouch.
      if (fromUser) {
        PlayerPlayngStatistics statistics = new PlayerPlayngStatistics();
        statistics.setPosition(progressToPosition(progress));
        statistics.setDuration(player.getDuration());
        statistics.setSeekable(true);
        statistics.setCanPrevious(true);
        statistics.setCanNext(true);
        statisticsSubject.onNext(statistics);
      }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
      // Stops the local timer so its snapshots do not pull the thumb back during the drag; on
      // cast, createSessionListener is called instead.
      if (playbackTarget == PlaybackTarget.LOCAL) {
        cancelPositionUpdates();
      } else {
        castManager.createSessionListener();
      }
    }

    @Override
    public void onStaticMetadataChanged(List<Metadata> metadataList) {
      Player.EventListener.super.onStaticMetadataChanged(metadataList);
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
      // Nothing happens without a local player, even when the target is VCAST. Otherwise the local
      // timer restarts, the final thumb position is converted to milliseconds and seekTo sends it
      // to the active target.
      if (player != null) {
        if (playbackTarget == PlaybackTarget.LOCAL) {
          startPositionUpdates(0);
        }
        if (playbackTarget == PlaybackTarget.VCAST) {
          castManager.createSessionListener();
        }
        long newPpositionMs = 0;
        newPpositionMs = progressToPosition(seekBar.getProgress());
        seekTo(newPpositionMs);
      }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
      Player.EventListener.super.onTimelineChanged(timeline, reason);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
      statisticsSubject.onNext(getPlaybackStatistics());
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      Log.d(TAG, "track changed");
      EventPlayerExo eventPlayer = new EventPlayerExo();
      eventPlayer.setStatus(4);
      eventPlayer.setStatusValue(1);
      playerEventSubject.onNext(eventPlayer);
      statisticsSubject.onNext(getPlaybackStatistics());
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
      // Display aspect ratio is width times pixel aspect ratio over height, and 1 when height is
      // 0. For 720x576 with a pixel ratio of 1.4222, the result is 1024 / 576, about 1.78.
      float aspectRatio;
      if (height == 0) {
        aspectRatio = 1f;
      } else {
        aspectRatio = (width * pixelWidthHeightRatio) / height;
      }

      aspectRatioSubject.onNext(aspectRatio);
      statisticsSubject.onNext(getPlaybackStatistics());
    }

    @Override
    public void onRenderedFirstFrame() {
      Log.d(TAG, "rendered first frame");
      EventPlayerExo eventPlayer = new EventPlayerExo();
      eventPlayer.setStatus(2);
      eventPlayer.setStatusValue(1);
      playerEventSubject.onNext(eventPlayer);
    }

    // -9223372036854775807L marks an unknown duration
    private long progressToPosition(final int progress) {
      // The seek bar is read as 0 to 1000 of the duration: progress 250 of a 240000 ms track gives
      // 240000 * 250 / 1000 = 60000 ms. Multiplying first avoids losing the fraction to integer
      // division; with no player or an unknown duration the result is 0.
      long duration = player == null ? -9223372036854775807L : player.getDuration();

      long position = (duration == -9223372036854775807L) ? 0 : (duration * progress) / 1000L;
      return position;
    }
  }

  /**
   * Rebuilds the player and plays the item at position once its media source is ready, moving on
   * with skipToNext if preparation fails and showing a toast if preparing or starting throws. The
   * subscription is dropped, hence the CheckResult suppression, and it is not kept in
   * trackLoadDisposable, so a later startTrack does not cancel it.
   */
  @SuppressLint("CheckResult")
  private void playItemAt(int position) {
    releasePlayer();
    createPlayer();

    playlist.get(position).prepareMediaSource(handler, mediaSourceListener).subscribeOn(SchedulerProvider.getInstance().io()).observeOn(SchedulerProvider.getInstance().ui()).subscribe((mediaSource, throwable) -> {
      if (throwable != null) {
        skipToNext();
      } else {
        try {
          currentIndex = position;
          player.prepare(mediaSource);
          indexSubject.onNext(currentIndex);
          startPlayback();
          statisticsSubject.onNext(getPlaybackStatistics());
        } catch (Exception e) {
          Toast.makeText(context, TDownloadedApplication.getInstance().getApplicationContext().getResources().getString(R.string.error_operation), Toast.LENGTH_SHORT).show();

        }
      }
    });
  }

  /**
   * Restarts the current index from scratch through playTrackAt and announces it with a NEXT
   * session event, the same event a normal advance sends.
   */
  private void replayCurrentTrack() {
    if (playlist == null) {
      return;
    }

    playTrackAt(currentIndex);
    sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.NEXT));
  }

  /**
   * Publishes a zeroed, seekable snapshot and also clears the cast-side position and duration, so
   * a cast statistics read right after a track change starts from 0.
   */
  private void resetStatistics() {
    PlayerPlayngStatistics stat = new PlayerPlayngStatistics();
    stat.setSeekable(true);
    stat.setPosition(0);
    stat.setDuration(0);

    playbackPosition = 0;
    durationMs = 0;

    statisticsSubject.onNext(stat);
  }

  /**
   * Seeks within the given window and publishes the new position at once instead of waiting for
   * the next timer tick.
   */
  private void seekToWindow(int windowIndex, long positionMs) {
    player.seekTo(windowIndex, positionMs);
    statisticsSubject.onNext(getPlaybackStatistics());
  }

  /**
   * Reduces to: not on the last index, or any repeat mode but NOREPEAT, the same rule as hasNext.
   * REPEAT_SINGLE also passes, but onPlayerStateChanged handles it before calling this. playlist
   * must not be null here.
   */
  private boolean canAutoAdvance() {
    return repeatMode == RepeatMode.REPEAT_ALL || (currentIndex != playlist.size() - 1) || repeatMode != RepeatMode.NOREPEAT;
  }

  /**
   * stopForeground(false) takes the service out of the foreground while leaving its notification;
   * with no service set by setBackgroundService it does nothing, and any exception is only
   * reported.
   */
  private void stopBackgroundAudio() {
    try {
      if (backgroundService != null) {
        backgroundService.stopForeground(false);
      }
    } catch (Exception e) {
      CrashReporter.logException(e);
    }
  }

  /**
   * Every track start funnels through here. Before anything loads, it cancels an earlier pending
   * load, rebuilds the player, zeroes positions and statistics, stops the timer and emits INIT, so
   * even an empty playlist or a negative index leaves a fresh idle player behind. loadMedia
   * decides whether playback starts once the source is ready; false leaves the track loaded and
   * paused.
   */
  private void startTrack(int nextIndex, boolean loadMedia) {
    AppLogger.log("startNewTrack");
    if (trackLoadDisposable != null) {
      trackLoadDisposable.dispose();
    }
    castManager.createSessionListener();
    releasePlayer();
    createPlayer();

    lastPosition = 0;
    resetStatistics();

    cancelPositionUpdates();
    sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.INIT));

    if (playlist.size() == 0 || nextIndex < 0) {
      return;
    }

    // An index past the end is clamped to the last one: with three items, nextIndex 7 becomes 2.
    if (nextIndex > playlist.size() - 1) {
      nextIndex = playlist.size() - 1;
      currentIndex = nextIndex;
    } else {
      currentIndex = nextIndex;
    }

    // The lambda needs an effectively final copy because nextIndex may have been reassigned above.
    final int tempCurrentIndex = nextIndex;

    trackLoadDisposable = playlist.get(nextIndex).prepareMediaSource(handler, mediaSourceListener).subscribeOn(SchedulerProvider.getInstance().io()).observeOn(SchedulerProvider.getInstance().ui()).subscribe(
        (mediaSource, throwable) -> {
          if (trackLoadDisposable != null) {
            trackLoadDisposable.dispose();
          }
          // A failed preparation emits the same status-3 event as a player error and then tries
          // the next track; at the last index under NOREPEAT skipToNext does nothing, so loading
          // stops here.
          if (throwable != null) {
            EventPlayerExo eventPlayer = new EventPlayerExo();
            eventPlayer.setStatus(3);
            eventPlayer.setStatusValue(1);
            playerEventSubject.onNext(eventPlayer);
            skipToNext();
          } else {
            // stopPlayback may have released the player while the source was being prepared.
            if (player == null) {
              return;
            }

            // currentIndex is set again from the captured value because other calls can change it
            // while the load runs on the io scheduler.
            currentIndex = tempCurrentIndex;
            player.prepare(mediaSource);

            indexSubject.onNext(currentIndex);

            // With a cast device connected, the local player is still prepared but output goes to
            // the cast: loadMediaItem sends the current item from position 0, with autoplay
            // matching loadMedia.
            if (castManager.isCastConnected()) {
              AppLogger.log("startNewTrack with cast active");
              setPlaybackTarget(PlaybackTarget.VCAST);
              if (loadMedia) {
                startPlayback();
                playbackState = PlaybackState.PLAYING;
                loadMediaItem(0, true);
                statisticsSubject.onNext(getPlaybackStatistics());
              } else {
                playbackState = PlaybackState.PAUSED;
                loadMediaItem(0, false);
                statisticsSubject.onNext(getPlaybackStatistics());
              }
            } else {
              // Locally, loadMedia false leaves the prepared player not playing and the stored
              // state PAUSED.
              setPlaybackTarget(PlaybackTarget.LOCAL);

              if (loadMedia) {
                AppLogger.log("startNewTrack with cast NON active");
                startPlayback();
                playbackState = PlaybackState.PLAYING;
              } else {
                playbackState = PlaybackState.PAUSED;
              }
            }
          }
        }
    );
  }

  /**
   * The field is nulled even when release fails with NoClassDefFoundError, so afterwards every
   * null-guarded method treats the player as gone until createPlayer runs.
   */
  private void releasePlayer() {
    if (player != null) {
      try {
        player.stop();
        player.release();
      } catch (NoClassDefFoundError e) {
        CrashReporter.logException(e);
      }
      player = null;
    }
  }

  /**
   * Finds where the item at currentIndex of shuffledPlaylist sits in originalPlaylist, comparing
   * with equals and taking the first match. With original [A, B, C], shuffled [C, A, B] and
   * currentIndex 1, item A gives 0. An empty shuffled list, an index outside it or no match all
   * give 0.
   */
  private int findOriginalIndex() {
    if (shuffledPlaylist.size() == 0) {
      return 0;
    }

    int originalIndex = 0;
    boolean found = false;
    for (int i = 0; i < originalPlaylist.size() && !found; i++) {
      if (currentIndex < shuffledPlaylist.size() && originalPlaylist.get(i).equals(shuffledPlaylist.get(currentIndex))) {
        originalIndex = i;
        found = true;
      }
    }
    return originalIndex;
  }

  /**
   * False only for a null playlist or the last index under NOREPEAT: with three items and
   * NOREPEAT, index 2 gives false while 0 and 1 give true.
   */
  private boolean hasNext() {
    return playlist != null && (currentIndex != playlist.size() - 1 || repeatMode != RepeatMode.NOREPEAT);
  }

  private boolean hasPlaylist() {
    return playlist != null;
  }

  @Override
  public void onAudioCodecError(Exception e) {
    AudioRendererEventListener.super.onAudioCodecError(e);
  }

  /**
   * Wraps past the end: with four items, index 3 becomes 0. An empty playlist would divide by
   * zero, so callers check the size first.
   */
  private void moveToNextIndex() {
    currentIndex = (currentIndex + 1) % playlist.size();
  }

  /**
   * Builds a fresh snapshot whose only field set here is the state, ENABLED when CastManager
   * reports a connection; several methods use it only to ask whether casting is active.
   */
  private CastStateSession buildCastSession() {
    CastStateSession castStateSession;
    castStateSession = new CastStateSession(CastStateSession.STATE.DISABLED);
    if (castManager.isCastConnected()) {
      castStateSession.setState(CastStateSession.STATE.ENABLED);
    }

    return castStateSession;
  }

  /**
   * REPEAT_ALL wraps from the first index to the last; other modes stay on index 0, so previous on
   * the first track replays it. With five items at index 0, REPEAT_ALL gives 4 and NOREPEAT gives
   * 0. Shuffle on or off follows the same rule, since playlist already holds the shuffled order.
   */
  private void moveToPreviousIndex() {

    if (!shuffleEnabled) {
      if (repeatMode == RepeatMode.REPEAT_ALL) {
        if (currentIndex == 0) {
          currentIndex = playlist.size() - 1;
        } else {
          currentIndex -= 1;
        }
      } else {
        if (currentIndex > 0) {
          currentIndex -= 1;
        }
      }
    } else {
      if (repeatMode == RepeatMode.REPEAT_ALL) {
        if (currentIndex == 0) {
          currentIndex = playlist.size() - 1;
        } else {
          currentIndex -= 1;
        }
      } else {
        if (currentIndex > 0) {
          currentIndex -= 1;
        }
      }
    }
  }

  /**
   * Switches output back to the local player and restarts its timer; the DISABLED snapshot carries
   * lastPosition and durationMs from the cast so the UI can show where casting stopped. The local
   * player itself is neither seeked nor restarted here.
   */
  private void resetToLocal() {
    playbackTarget = PlaybackTarget.LOCAL;
    playbackPosition = 0;

    cancelPositionUpdates();
    startPositionUpdates(0);

    CastStateSession castStateSession = new CastStateSession(CastStateSession.STATE.DISABLED);
    castStateSession.setCurrentPositionMs(lastPosition);
    castStateSession.setDurationMs(durationMs);

    castStateSubject.onNext(castStateSession);
  }

  @Override
  public void onAudioInputFormatChanged(Format format) {
    AppLogger.log("onAudioInputFormatChanged");
  }

  /**
   * Acts only when the stored state is already PLAYING, so it re-applies playback and never starts
   * a paused track.
   */
  public void resumePlayback() {
    if (playbackState == PlaybackState.PLAYING) {
      if (playbackTarget == PlaybackTarget.VCAST) {
        castManager.resume();
      } else {
        if (player != null) {
          player.setPlayWhenReady(true);
        }
      }
    }
  }

  @Override
  public void onVideoCodecError(Exception e) {
    VideoRendererEventListener.super.onVideoCodecError(e);
  }

  /**
   * Moves on only when hasNext allows it; at the last index under NOREPEAT the call does nothing.
   * The new track starts playing and a NEXT event follows.
   */
  public void skipToNext() {
    if (playlist == null || playlist.size() == 0) {
      return;
    }

    if (hasNext()) {
      moveToNextIndex();
      playTrackAt(currentIndex);
      sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.NEXT));
    }
  }

  /**
   * Unlike skipToNext, ignores repeat mode and always advances, wrapping from the last index to 0:
   * with three items, index 2 becomes 0.
   */
  public void advanceToNext() {
    if (playlist == null || playlist.size() == 0) {
      return;
    }

    moveToNextIndex();
    playTrackAt(currentIndex);
    sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.NEXT));
  }

  @Override
  public void onVideoDisabled(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {
    AppLogger.log("onvideodisabled");
  }

  /**
   * Because hasPlaylist repeats the null check, any non-null playlist moves back. On an empty
   * list, REPEAT_ALL turns index 0 into -1, and startTrack then stops after resetting the player.
   */
  public void skipToPrevious() {
    if (playlist == null) {
      return;
    }

    if (hasPlaylist()) {
      moveToPreviousIndex();
      playTrackAt(currentIndex);
      sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.PREVIOUS));
    }
  }

  /**
   * The state becomes PLAYING before any check, so it stays PLAYING even when the method returns
   * early. Locally it sets playWhenReady and restarts the timer, sending PLAY only for a non-empty
   * playlist. On cast it needs an active session and cancels the local timer, because positions
   * then arrive through onProgressUpdated.
   */
  public void startPlayback() {
    playbackState = PlaybackState.PLAYING;

    if (playbackTarget == PlaybackTarget.LOCAL) {
      if (player == null) {
        return;
      }

      player.setPlayWhenReady(true);
      startPositionUpdates(0);

      if (playlist.size() == 0) {
        return;
      }

      stopBackgroundAudio();
      sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.PLAY));
    } else {
      if (!castManager.isSessionActive()) {
        return;
      }

      castManager.play();
      stateSubject.onNext(playbackState);
      cancelPositionUpdates();

      stopBackgroundAudio();
      sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.PLAY));
    }
  }

  @Override
  protected void finalize() {
    try {
      super.finalize();
    } catch (Throwable e) {
      CrashReporter.logException(e);
    }

    context = null;
    castManager = null;
  }

  /**
   * List errors such as an out-of-range position are logged, and the index handling below still
   * runs. In shuffle mode both the shuffled and the original list lose the first entry equal to
   * the chosen song.
   */
  public void removeItemAt(int position) {
    try {
      if (playlist.size() > 0) {
        playlist.remove(position);
      }

      // playlist mirrors the shuffled order, so position addresses the same song in
      // shuffledPlaylist; that song is removed by value from both copies because its index in
      // originalPlaylist differs.
      if (shuffleEnabled) {
        PlayableSource selectedSong = shuffledPlaylist.get(position);

        if (shuffledPlaylist.size() > 0) {
          shuffledPlaylist.remove(selectedSong);
        }
        if (originalPlaylist.size() > 0) {
          originalPlaylist.remove(selectedSong);
        }
      } else {
        // Without shuffle, the original and shuffled lists are trimmed by index along with
        // playlist.
        if (originalPlaylist.size() > 0) {
          originalPlaylist.remove(position);
        }

        if (shuffledPlaylist.size() > 0) {
          shuffledPlaylist.remove(position);
        }
      }
    } catch (Exception e) {
      CrashReporter.logException(e);
    }
    // After removal there are three cases, besides shifting the index back when an earlier item is
    // removed. Removing the current item, when it was not near the
    // end, plays whatever now sits at that index. Removing the last item selects the new last one
    // without starting playback. An emptied list stops playback.
    if (currentIndex == position && playlist.size() > 0 && position < playlist.size() - 1) {
      currentIndex = position;

      playTrackAt(currentIndex);
    } else if (position == playlist.size() && playlist.size() > 0) {
      currentIndex = playlist.size() - 1;

      startTrack(currentIndex, false);
    } else if (playlist.size() == 0) {
      currentIndex = 0;

      stopPlayback();
    } else if (position < currentIndex) {
      currentIndex--;
    }
  }

  @Override
  public void onAudioUnderrun(int trackType, long totalBytesLoaded, long bytesLoadedPerSecond) {
    AudioRendererEventListener.super.onAudioUnderrun(trackType, totalBytesLoaded, bytesLoadedPerSecond);
  }

  @Override
  public void onVideoFrameProcessingOffset(long eventTime, int droppedFrames) {
    VideoRendererEventListener.super.onVideoFrameProcessingOffset(eventTime, droppedFrames);
  }

  /**
   * On cast the position is kept as lastPosition and startPlayback follows, so seeking a paused
   * cast also resumes it. Locally the seek stays in the current window and needs a player.
   */
  public void seekTo(long position) {
    if (playbackTarget == PlaybackTarget.VCAST) {
      castManager.seek(position);
      lastPosition = position;
      startPlayback();
    } else {
      seekToWindow(player.getCurrentWindowIndex(), position);
    }
  }

  /**
   * The listener is removed before being added again so the player does not hold it twice, since
   * createPlayer already registered it. A TextureView or SurfaceView becomes the output; any other
   * View gets the listeners but no surface. The timer restarts only when no cast device is
   * connected.
   */
  public void attachVideoView(View surfaceView) {
    if (player != null) {
      player.removeListener(playerListener);
      player.setVideoSurface(null);
      player.setVideoTextureView(null);
    }

    if (player != null) {
      if (surfaceView instanceof TextureView) {
        player.setVideoTextureView((TextureView) surfaceView);
      } else if (surfaceView instanceof SurfaceView) {
        player.setVideoSurfaceView((SurfaceView) surfaceView);
      }
      player.addVideoListener(playerListener);
      player.addListener(playerListener);
      statisticsSubject.onNext(getPlaybackStatistics());
    }

    if (buildCastSession().getState() == CastStateSession.STATE.DISABLED) {
      startPositionUpdates(0);
    }
  }

  public RepeatMode getRepeatMode() {
    return repeatMode;
  }

  public void setCurrentIndex(int currentIndex) {
    this.currentIndex = currentIndex;
  }

  public void setCurrentUrl(String currentUrl) {
    this.currentUrl = currentUrl;
  }

  /**
   * Only PLAYING and PAUSED toggle; any other stored state is ignored. The switch reads the field,
   * not ExoPlayer, so it follows whatever the control methods last stored.
   */
  public void togglePlayPause() {
    AppLogger.log("state playback: " + playbackState);
    switch (playbackState) {

      case PLAYING:
        playbackState = PlaybackState.PAUSED;
        pausePlayback();
        break;

      case PAUSED:
        playbackState = PlaybackState.PLAYING;
        startPlayback();
        break;

      default:
        break;
    }
  }

  public void restartPositionUpdates() {
    cancelPositionUpdates();
    startPositionUpdates(0);
  }

  public void setPlaylistId(String playlistId) {
    this.playlistId = playlistId;
  }

  /**
   * Falls back to local output only when CastManager reports a disconnection.
   */
  public void resetIfCastUnavailable() {
    if (castManager.isDisconnected())
      resetToLocal();
  }

  /**
   * Unlike startPlayback, the branch is chosen by whether a cast device is connected, not by
   * playbackTarget. The state becomes PAUSED and the timer stops before any check, so both hold
   * even when it returns early without a PAUSE event.
   */
  public void pausePlayback() {

    playbackState = PlaybackState.PAUSED;
    cancelPositionUpdates();
    if (buildCastSession().getState() == CastStateSession.STATE.DISABLED) {
      if (player == null) {
        return;
      }

      player.setPlayWhenReady(false);

      if (playlist.size() == 0) {
        return;
      }

      stopBackgroundAudio();
      sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.PAUSE));
    } else {
      if (!castManager.isSessionActive()) {
        return;
      }
      castManager.pause();
      stateSubject.onNext(playbackState);
      stopBackgroundAudio();
      sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.PAUSE));
    }

  }

  public String getPlaylistId() {
    return playlistId;
  }

  /**
   * Restarts the 200 ms timer for either target; with autoplay on cast, startPlayback cancels it
   * again.
   */
  public void setPlaybackTarget(PlaybackTarget target) {
    playbackTarget = target;
    cancelPositionUpdates();
    startPositionUpdates(0);
  }

  public void connectCast() {
    castManager.createSessionListener();
  }

  /**
   * Publishes only whether a cast device is connected, with no position data.
   */
  public void initCastSession() {
    castStateSubject.onNext(buildCastSession());
  }

  public void disconnectCast() {

    castManager.endSession();

  }

  public void setShuffleEnabled(boolean shuffleEnabled) {
    this.shuffleEnabled = shuffleEnabled;
  }

  public void setVolume(float volume) {
    if (player != null) {
      player.setVolume(volume);
    }
  }

  /**
   * Empties all three lists and publishes an empty statistics object, but leaves the player,
   * currentIndex and stored state as they are.
   */
  public void clearPlaylist() {
    playlistId = null;
    playlist.clear();
    shuffledPlaylist.clear();
    originalPlaylist.clear();
    statisticsSubject.onNext(new PlayerPlayngStatistics());
    lastPosition = 0;
  }

  public String getCurrentTitle() {
    return currentTitle;
  }

  public void setCurrentSourceTag(String sourcePlaylist) {
    this.sourcePlaylist = sourcePlaylist;
  }

  public String getSourcePlaylist() {
    return sourcePlaylist;
  }

  public String getCurrentUrl() {
    return currentUrl;
  }

  /**
   * Starts the track with loadMedia true, so it plays as soon as its source is ready; clamping and
   * empty-list handling are left to startTrack.
   */
  public void playTrackAt(int position) {
    startTrack(position, true);
  }

  /**
   * Detaches every video output from the player, which stays alive, and stops the timer until
   * attachVideoView or another caller restarts it.
   */
  public void releasePlayerView() {
    if (player != null) {
      player.clearVideoSurface();
      player.setVideoSurface(null);
      player.setVideoTextureView(null);
    }

    cancelPositionUpdates();
  }

  /**
   * Ends the cast session and returns to local output at once; if onSessionEnded fires afterwards,
   * it runs resetToLocal again.
   */
  public void stopAndDisconnect() {
    castManager.endSession();

    resetToLocal();
  }

  /**
   * Locally the player is stopped, released and nulled with no new one created, so null-guarded
   * methods do nothing until startTrack or setPlaylist builds one; with no player and no cast it
   * returns before emitting anything. With a cast connected it stops the ServerController whose
   * URL loadMediaItem gives the cast device, then ends the session. IDLE is emitted but not stored
   * in playbackState.
   */
  public void stopPlayback() {
    if (buildCastSession().getState() == CastStateSession.STATE.DISABLED) {
      if (player == null) {
        return;
      }

      player.stop();
      player.release();
      player = null;
    } else {
      if (storageManager != null) {
        storageManager.stop();
      }

      castManager.endSession();
    }

    sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.STOP));
    stateSubject.onNext(PlaybackState.IDLE);
    cancelPositionUpdates();
  }

  public PlayerEventListener getPlayerListener() {
    return playerListener;
  }

  /**
   * Reading statistics also updates lastPosition, so each timer tick refreshes the position
   * onSessionStarted hands to the cast. Locally it reads ExoPlayer, whose duration is the
   * unknown-duration value before a source is ready; with no player it returns an empty object and
   * leaves lastPosition alone. Under VCAST it reports the values onProgressUpdated stored.
   */
  public PlayerPlayngStatistics getPlaybackStatistics() {
    PlayerPlayngStatistics statistics = new PlayerPlayngStatistics();

    if (playbackTarget == PlaybackTarget.LOCAL) {
      if (player == null)
        return statistics;
      if (player != null) {
        statistics.setSeekable(player.isCurrentWindowSeekable());
        statistics.setDuration(player.getDuration());
        statistics.setPosition(player.getCurrentPosition());
        statistics.setCanPrevious(true);
        statistics.setCanNext(true);

        lastPosition = player.getCurrentPosition();
      }
    } else {
      long position = playbackPosition;
      boolean seekable = true;

      statistics.setSeekable(seekable);
      statistics.setDuration(durationMs);
      statistics.setPosition(position);
      statistics.setCanPrevious(true);
      statistics.setCanNext(true);

      lastPosition = position;
    }

    return statistics;
  }

  /**
   * Same path as pausePlayback, except that the session event is STOP instead of PAUSE.
   */
  public void pauseAndNotifyStop() {
    playbackState = PlaybackState.PAUSED;
    cancelPositionUpdates();
    if (buildCastSession().getState() == CastStateSession.STATE.DISABLED) {
      if (player == null) {
        return;
      }

      player.setPlayWhenReady(false);

      if (playlist.size() == 0) {
        return;
      }

      stopBackgroundAudio();
      sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.STOP));
    } else {
      if (!castManager.isSessionActive()) {
        return;
      }
      castManager.pause();
      stateSubject.onNext(playbackState);
      stopBackgroundAudio();
      sessionEventSubject.onNext(new SessionPlaylistManagerEvent(SessionPlaylistManagerEvent.TypeEvent.STOP));
    }
  }

  @Override
  public void onSkipSilenceEnabledChanged(boolean loading) {
    AudioRendererEventListener.super.onSkipSilenceEnabledChanged(loading);
  }

  public void setHttpClient(OkHttpClient httpClient) {
  }

  @Override
  public void onVideoSizeChanged(com.google.android.exoplayer2.video.VideoSize videoSize) {
    VideoRendererEventListener.super.onVideoSizeChanged(videoSize);
  }

  @Override
  public void onAudioSinkError(Exception e) {
    AudioRendererEventListener.super.onAudioSinkError(e);
  }

  @Override
  public void onAudioDisabled(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {
    AppLogger.log("onAudioDisabled");
  }

  @Override
  public void onVideoDecoderReleased(String decoderName) {
    VideoRendererEventListener.super.onVideoDecoderReleased(decoderName);
  }

  @Override
  public void onAudioEnabled(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {
    AppLogger.log("onAudioEnabled");
  }

  /**
   * The current song moves to the front and currentIndex becomes 0; the rest come from
   * originalPlaylist minus that song, one random pick at a time. With original [A, B, C, D] and C
   * current, the result is C followed by A, B and D in random order, and playlist is replaced by
   * it. A single-item playlist is returned as is without touching shuffledPlaylist; an empty one
   * yields a new empty list.
   */
  public List<PlayableSource> shufflePlaylist() {
    if (playlist.size() == 1) {
      return playlist;
    } else {
      // currentIndex is clamped into range first; on an empty list it becomes -1 and then 0 before
      // the size check.
      if (currentIndex > playlist.size() - 1) {
        currentIndex = playlist.size() - 1;
      }

      if (currentIndex == -1) {
        currentIndex = 0;
      }

      if (playlist.size() == 0) {
        return new ArrayList<>();
      }

      PlayableSource selectedSong = playlist.get(currentIndex);

      shuffledPlaylist.clear();
      shuffledPlaylist.add(selectedSong);

      currentIndex = 0;

      List<PlayableSource> remainingSongs = new ArrayList<>();
      remainingSongs.addAll(originalPlaylist);
      remainingSongs.remove(selectedSong);

      // Each pass moves one random song across, so the loop runs once per remaining song; it needs
      // at least one, which holds when originalPlaylist holds the same two or more items as
      // playlist.
      boolean isShuffled = true;

      while (isShuffled) {
        Random generator = new Random();
        int nextRandom = generator.nextInt(remainingSongs.size());
        shuffledPlaylist.add(remainingSongs.get(nextRandom));
        remainingSongs.remove(remainingSongs.get(nextRandom));

        if (remainingSongs.size() == 0) {
          isShuffled = false;
        }
      }

      playlist.clear();
      playlist.addAll(shuffledPlaylist);

      return shuffledPlaylist;
    }
  }


  public List<PlayableSource> getPlaylist() {
    return playlist;
  }

  /**
   * Without a current item it only shows an error toast and keeps local output. Otherwise the
   * local player is paused and the cast takes over at lastPosition, the last position read by
   * getPlaybackStatistics: if the last timer tick read 61200 ms, casting starts there. Autoplay on
   * the cast follows the local playWhenReady.
   */
  @Override
  public void onSessionStarted() {
    if (getPlaylist() == null || getCurrentIndex() >= getPlaylist().size() || getPlaylist().get(getCurrentIndex()) == null) {
      Toast.makeText(context, TDownloadedApplication.getInstance().getApplicationContext().getResources().getString(R.string.cast_error), Toast.LENGTH_SHORT).show();
      return;
    }

    AnalyticsTracker.getInstance(context).logCastPlayInPlaylist();
    Toast.makeText(context, TDownloadedApplication.getInstance().getApplicationContext().getResources().getString(R.string.cast_connected), Toast.LENGTH_SHORT).show();

    long initialVolume = lastPosition;
    CastStateSession castStateSession = new CastStateSession(CastStateSession.STATE.ENABLED);
    castStateSession.setDurationMs(player.getDuration());
    castStateSession.setCurrentPositionMs(lastPosition);

    castStateSubject.onNext(castStateSession);

    if (player.getPlayWhenReady()) {
      player.setPlayWhenReady(false);

      playbackState = PlaybackState.PLAYING;

      playbackTarget = PlaybackTarget.VCAST;

      loadMediaItem(initialVolume, true);
      cancelPositionUpdates();
    } else {
      playbackState = PlaybackState.PAUSED;

      playbackTarget = PlaybackTarget.VCAST;
      cancelPositionUpdates();
      loadMediaItem(initialVolume, false);
      stateSubject.onNext(playbackState);
    }
  }

  @Override
  public void onSessionEnded() {
    resetToLocal();
  }

  public void setRepeatMode(RepeatMode repeatMode) {
    this.repeatMode = repeatMode;
  }

  public int unshufflePlaylist(List<PlayableSource> songs) {
    songs.clear();
    songs.addAll(originalPlaylist);

    currentIndex = findOriginalIndex();

    playlist.clear();
    playlist.addAll(originalPlaylist);

    return currentIndex;
  }

  /**
   * Gives CastManager the start position and autoplay flag first, then builds the cast media
   * description off the ui thread and loads it. The item's URI is resolved with blockingGet, which
   * only blocks the io thread. A null URI or any thrown error shows a toast and ends the session.
   */
  @SuppressLint("CheckResult")
  private void loadMediaItem(long positionMs, boolean shouldAutoPlay) {
    castManager.prepareLoad(positionMs, shouldAutoPlay);

    io.reactivex.Single.fromCallable(() -> {
          Uri resolvedUri = (Uri) playlist.get(currentIndex).resolveUri().blockingGet();
          if (resolvedUri == null) {
            throw new Exception("Load error network");
          }

          String uri = resolvedUri.toString();
          if (playlist.get(currentIndex).asPlayable().getValue() instanceof FileMetadataArchive) {
            // Archive files are served to the cast device by the local ServerController. The
            // condition reduces to: not running and start(false) fails, in which case the item is
            // skipped with skipToNext.
            storageManager = ServerController.getInstance(context);
            if (!storageManager.isRunning() && (storageManager.isRunning() || !storageManager.start(false))) {
              Toast.makeText(context, R.string.error_play_file, Toast.LENGTH_SHORT).show();
              skipToNext();
            } else {
              String address = storageManager.getServerUrl();
              FileMetadataArchive file = (FileMetadataArchive) playlist.get(currentIndex).asPlayable().getValue();
              // True when the HLS playlist path is non-null and non-empty. The served path is the
              // part after the Amerigo folder, located in the file path: with file path
              // /sd/Amerigo/f and HLS path /sd/Amerigo/hls/f.m3u8, index 4 + 7 + 1 = 12 leaves
              // hls/f.m3u8.
              if (file.getPathToHlsFileM3U8() != null && (file.getPathToHlsFileM3U8() == null || !file.getPathToHlsFileM3U8().isEmpty())) {
                address = address.concat("/" + file.getPathToHlsFileM3U8().substring((file.getPathFile().indexOf("Amerigo") + 7) + 1));
                // The fromsdcard query is true only when the path starts with the external path
                // from TransferUtils.
                if (TransferUtils.getExternalAmerigoPath(context) != null && file.getPathToHlsFileM3U8().startsWith(Objects.requireNonNull(TransferUtils.getExternalAmerigoPath(context)))) {
                  address = address.concat("?fromsdcard=true");
                } else {
                  address = address.concat("?fromsdcard=false");
                }
              } else {
                // Without HLS, the address keeps the file path from the Amerigo folder on and
                // appends the extension: /sd/Amerigo/f with extension mp4 becomes the server URL
                // followed by /Amerigo/f.mp4.
                address = address.concat("/" + file.getPathFile().substring(file.getPathFile().indexOf("Amerigo"))).concat("." + file.getExtensionFile());
                if (TransferUtils.getExternalAmerigoPath(context) != null && file.getPathFile().startsWith(Objects.requireNonNull(TransferUtils.getExternalAmerigoPath(context)))) {
                  address = address.concat("?fromsdcard=true");
                } else {
                  address = address.concat("?fromsdcard=false");
                }
              }
              uri = address;
            }
          }

          return castManager.buildMediaInfo(playlist.get(currentIndex), uri, getPlaybackStatistics());
        }
    ).subscribeOn(SchedulerProvider.getInstance().io()).observeOn(SchedulerProvider.getInstance().ui()).subscribe((mediaInfo, t) -> {
      // On failure mediaInfo is null, so after the toast the else branch ends the session as well.
      if (t != null) {
        Toast.makeText(context, R.string.error_recover_item_to_play, Toast.LENGTH_SHORT).show();
        castManager.endSession();
      }
      if (mediaInfo != null) {
        stateSubject.onNext(playbackState);
        castManager.loadMedia(mediaInfo);
      } else {
        castManager.endSession();
      }
    });
  }

  /**
   * VCAST means output goes to the cast device through CastManager.
   */
  public enum PlaybackTarget {
    LOCAL,
    VCAST
  }

  /**
   * REPEAT_SINGLE is acted on only in onPlayerStateChanged; in hasNext and canAutoAdvance it
   * counts as repeating, and moveToPreviousIndex treats it like NOREPEAT.
   */
  public enum RepeatMode {
    NOREPEAT,
    REPEAT_ALL,
    REPEAT_SINGLE
  }

  public enum PlaybackState {
    PLAYING,
    PAUSED,
    BUFFERING,
    IDLE
  }


  public Integer getCurrentIndex() {
    return currentIndex;
  }

  public boolean isPlaying() {
    return playbackState == PlaybackState.PLAYING;
  }

  public Observable<PlaybackState> getStateObservable() {
    return stateSubject;
  }

  public Observable<Integer> getIndexObservable() {
    return indexSubject;
  }

  public Observable<PlayerPlayngStatistics> getStatisticsObservable() {
    return statisticsSubject;
  }

  public Observable<EventPlayerExo> getPlayerEventObservable() {
    return playerEventSubject;
  }

  public Observable<SessionPlaylistManagerEvent> getSessionEventObservable() {
    return sessionEventSubject;
  }

  public Observable<CastStateSession> getCastStateObservable() {
    return castStateSubject;
  }

  public Observable<Float> getAspectRatioObservable() {
    return aspectRatioSubject;
  }

  public void setBackgroundService(BackgroundAudioService backgroundService) {
    this.backgroundService = backgroundService;
  }

  public boolean isShuffleEnabled() {
    return shuffleEnabled;
  }

  @Override
  public void onAudioDecoderReleased(String error) {
    AudioRendererEventListener.super.onAudioDecoderReleased(error);
  }

  @Override
  public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    AppLogger.log("onAudioDecoderInitialized");
  }

  @Override
  public void onDroppedFrames(int count, long elapsedMs) {
    AppLogger.log("onDroppedFrames");
  }

  @Override
  public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    AppLogger.log("onVideoDecoderInitialized");
  }

  @Override
  public void onAudioInputFormatChanged(Format fmt, com.google.android.exoplayer2.decoder.DecoderReuseEvaluation decoderReuseEvaluation) {
    AudioRendererEventListener.super.onAudioInputFormatChanged(fmt, decoderReuseEvaluation);
  }

  @Override
  public void onRenderedFirstFrame(Object output, long renderTimeMs) {
    VideoRendererEventListener.super.onRenderedFirstFrame(output, renderTimeMs);
  }

  @Override
  public void onVideoInputFormatChanged(Format format) {
    AppLogger.log("onVideoInputFormatChanged");
  }

  @Override
  public void onVideoEnabled(com.google.android.exoplayer2.decoder.DecoderCounters decoderCounters) {
    AppLogger.log("onVideoEnabled");
  }

  @Override
  public void onVideoInputFormatChanged(Format fmt, com.google.android.exoplayer2.decoder.DecoderReuseEvaluation decoderReuseEvaluation) {
    VideoRendererEventListener.super.onVideoInputFormatChanged(fmt, decoderReuseEvaluation);
  }

  @Override
  public void onAudioPositionAdvancing(long elapsedMs) {
    AudioRendererEventListener.super.onAudioPositionAdvancing(elapsedMs);
  }

  /**
   * During casting, cast progress replaces the local timer: it stores position and duration for
   * getPlaybackStatistics, updates lastPosition, and publishes a seekable snapshot plus an ENABLED
   * cast state without position fields set.
   */
  @Override
  public void onProgressUpdated(long progressMs, long durationMs) {
    AppLogger.log("progress:  " + progressMs + " , duration:" + durationMs);

    CastStateSession castStateSession = new CastStateSession(CastStateSession.STATE.ENABLED);

    playbackPosition = progressMs;
    this.durationMs = durationMs;

    lastPosition = progressMs;

    PlayerPlayngStatistics statistics = new PlayerPlayngStatistics();
    statistics.setPosition(playbackPosition);
    statistics.setDuration(this.durationMs);
    statistics.setCanNext(true);
    statistics.setCanPrevious(true);
    statistics.setSeekable(true);

    statisticsSubject.onNext(statistics);

    castStateSubject.onNext(castStateSession);
  }

  /**
   * The cast's end of track follows hasNext, so REPEAT_SINGLE advances like REPEAT_ALL: at index 1
   * of 3 it moves to 2. skipToNext runs startTrack, which sends the new item to the cast while a
   * device is connected. At the last index under NOREPEAT, a DISABLED state is published.
   */
  @Override
  public void onMediaFinished() {
    if (hasNext()) {
      AppLogger.log("finish play");

      skipToNext();
    } else {
      CastStateSession cancelSession = new CastStateSession(CastStateSession.STATE.DISABLED);

      cancelSession.setCurrentPositionMs(buildCastSession().getCurrentPositionMs());
      cancelSession.setDurationMs(buildCastSession().getDurationMs());

      castStateSubject.onNext(cancelSession);
    }
  }

  /**
   * Copies the given items into playlist and originalPlaylist and rebuilds an empty player, so
   * nothing plays until playTrackAt. Repeat mode resets to NOREPEAT, while currentIndex,
   * shuffledPlaylist and the shuffle flag are kept.
   */
  public void setPlaylist(List<PlayableSource> playlist) {
    if (player != null) {
      releasePlayer();
    }

    if (this.playlist == null) {
      this.playlist = new ArrayList<>();
    }

    this.playlist.clear();
    this.playlist.addAll(playlist);

    originalPlaylist.clear();
    originalPlaylist.addAll(playlist);

    createPlayer();

    setRepeatMode(RepeatMode.NOREPEAT);
  }
}
