/*
 * Runs a playlist player screen inside a draggable panel, with two control sets: a compact one
 * above the track list and a full-screen overlay. The screen shares one PlayerManager with the
 * rest of the app. User taps and panel drags become PlayerManager calls. The player's streams for
 * index, state, statistics, aspect ratio, events, cast state and session events come back on the
 * main thread and update buttons, seek bars, time labels, artwork and video visibility.
 * onCreateView must run before onAttach, because it builds the adapter, layout manager and time
 * formatter that onAttach and the subscribers use. onDetach disposes the subscriptions that each
 * onAttach creates.
 */
package it.ixnenex.tdownloader.playlists;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bluelinelabs.conductor.Controller;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pnikosis.materialishprogress.ProgressWheel;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import it.ixnenex.AppLogger;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import it.ixnenex.amerigo.R;
import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.AnalyticsTracker;
import it.ixnenex.CastManager;
import it.ixnenex.CrashReporter;
import it.ixnenex.tdownloader.MainRouterActivity;
import it.ixnenex.tdownloader.PlayerManager;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.abstractclass.BaseController;
import it.ixnenex.tdownloader.archive.files.PlaylistAdapter;
import it.ixnenex.tdownloader.download2.SchedulerProvider;
import it.ixnenex.tdownloader.download2.TransferUtils;
import it.ixnenex.tdownloader.model.CastStateSession;
import it.ixnenex.tdownloader.model.EventPlayerExo;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlayerPlayngStatistics;
import it.ixnenex.tdownloader.model.PlaylistTrackMetadataMediaStore;
import it.ixnenex.tdownloader.model.SessionPlaylistManagerEvent;
import it.ixnenex.tdownloader.view.widget.CustomSeekBar;
import it.ixnenex.tdownloader.view.widget.TintedImageButton;
import it.ixnenex.tdownloader.view.widget.draggablepanel.DraggableListener;
import it.ixnenex.tdownloader.view.widget.draggablepanel.DraggableView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class PlayListTracksViewControllerDismissable extends BaseController implements VolumeView, PlaylistAdapter.PlaylistItemListener, DraggableListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Monitor taken by the pause and resume callbacks, showProgressControls, minimizePanel,
     * refreshPlaybackUi and the panel-state queries around isPaused, isStopped and the draggable
     * view.
     */
    private final Object lock = new Object();
    @BindView(R.id.rv_tracks)
    RecyclerView rvTracks;
    @BindView(R.id.rl_media_player_container)
    RelativeLayout rlMediaPlayerContainer;
    @BindView(R.id.btn_play_pause)
    ImageButton btnPlayPause;
    @BindView(R.id.btn_next)
    ImageButton btnNext;
    @BindView(R.id.btn_previus)
    ImageButton btnPrevius;
    @BindView(R.id.fl_aspectRatio)
    AspectRatioFrameLayout flAspectRatio;
    @BindView(R.id.btn_mimimize)
    ImageButton btnMimimize;
    @BindView(R.id.btn_more)
    ImageButton btnMore;
    @BindView(R.id.iv_music_artwork)
    ImageView ivMusicArtwork;
    @BindView(R.id.btn_full_screen)
    ImageButton btnFullScreen;
    @BindView(R.id.btn_repeat)
    TintedImageButton btnRepeat;
    @BindView(R.id.btn_shuffle)
    TintedImageButton btnShuffle;
    @BindView(R.id.progressbar_playng)
    CustomSeekBar progressbarPlayng;
    @BindView(R.id.tv_time)
    TextView tvTime;
    @BindView(R.id.btn_more_full)
    ImageButton btnMoreFull;
    @BindView(R.id.btn_add_playlist_full)
    ImageButton btnAddPlaylistFull;
    @BindView(R.id.iv_music_artwork_full)
    ImageView ivMusicArtworkFull;
    @BindView(R.id.btn_cast_full)
    MediaRouteButton btnCastFull;
    @BindView(R.id.btn_full_screen_full)
    ImageButton btnFullScreenFull;
    @BindView(R.id.btn_repeat_full)
    TintedImageButton btnRepeatFull;
    @BindView(R.id.btn_shuffle_full)
    TintedImageButton btnShuffleFull;
    @BindView(R.id.progressbar_playng_full)
    CustomSeekBar progressbarPlayngFull;
    @BindView(R.id.tv_time_full)
    TextView tvTimeFull;
    @BindView(R.id.tv_title_full)
    TextView tvTitleFull;
    @BindView(R.id.btn_play_pause_full)
    ImageButton btnPlayPauseFull;
    @BindView(R.id.btn_next_full)
    ImageButton btnNextFull;
    @BindView(R.id.btn_previus_full)
    ImageButton btnPreviusFull;
    @BindView(R.id.btn_mimimize_full)
    ImageButton btnMimimizeFull;
    @BindView(R.id.rl_controls_full)
    RelativeLayout rlControlsFull;
    @BindView(R.id.fl_aspectRatio_full)
    AspectRatioFrameLayout flAspectRatioFull;
    @BindView(R.id.btn_add_playlist)
    ImageButton btnAddPlaylist;
    @BindView(R.id.btn_cast)
    MediaRouteButton btnCast;
    @BindView(R.id.v_progress_loading_track)
    ProgressWheel vProgressLoadingTrack;
    @BindView(R.id.rl_controls)
    RelativeLayout rlControls;
    @BindView(R.id.rl_recyclerview)
    RelativeLayout rlRecyclerview;
    @BindView(R.id.draggable_view)
    DraggableView draggableView;
    @BindView(R.id.v_status_bar)
    View vStatusBar;
    @BindView(R.id.rl_status_bar)
    RelativeLayout rlStatusBar;
    @BindView(R.id.rl_video_full)
    RelativeLayout rlVideoFull;
    @BindView(R.id.rl_cast_playg_message)
    RelativeLayout rlCastPlaygMessage;
    @BindView(R.id.simple_placeholder)
    PlayerView simplePlaceholder;
    @BindView(R.id.cl_root_playList)
    CoordinatorLayout clRootPlayList;
    /**
     * Surface handed to PlayerManager.attachVideoView for video tracks. It is hidden while audio
     * artwork shows and while certain player events say nothing is rendering.
     */
    @BindView(R.id.iv_placeholder)
    TextureView textureViewVideo;


    /**
     * Key of the track last started through playTrackAt, or the player's current URL at view
     * creation. refreshPlaybackUi and onCreateView pass it to the adapter's setPlaylistName.
     */
    private String currentTrack;
    /**
     * Each Disposable below is created in subscribeToPlayer on every attach and disposed in
     * onDetach, so subscriptions never outlive one attach cycle.
     */
    private Disposable trackIndexSubscription;

    private Disposable playbackStateSubscription;
    private Disposable aspectRatioSubscription;
    private Disposable statisticsSubscription;
    private Disposable sessionEventsSubscription;
    private Disposable castStateSubscription;
    private Disposable orientationSubscription;
    private Disposable exoEventsSubscription;


    /**
     * Tag of the screen that opened the player. "detail_playlist" selects the playlist colours,
     * and other tags may select the archive colours. It is saved and restored with the instance
     * state.
     */
    private String sourceTag;
    private Activity activity;
    /**
     * Track list shown by the adapter. onCreateView hands this list to PlaylistAdapter, so
     * in-place changes (clear, addAll, remove) change what the adapter draws once it is notified.
     */
    private List<PlayableSource> tracks;
    private PlaylistAdapter tracksAdapter;
    /**
     * Set by enterFullScreen and cleared by collapseFromFullScreen. enterFullScreen returns early
     * while it is set, so repeated landscape signals do not rebuild the layout.
     */
    private boolean isFullScreen;

    /**
     * Built once in each constructor. It is posted 500 ms after maximizing, so the controls only
     * appear once the panel has reached the top and the view is not stopped.
     */
    private Runnable showControlsRunnable;
    /**
     * Last state from the state stream. It stays null until the first emission, and until then
     * updatePlayPauseButtons leaves both icons unchanged.
     */
    private PlayerManager.PlaybackState playbackState;
    private LinearLayoutManager layoutManager;
    /**
     * True only for the no-argument constructor, where the screen reattaches to a playlist the
     * player already holds. onAttach clears it after the first restore.
     */
    private boolean isNewSession;
    /**
     * True only for the list constructor. onAttach pushes the given tracks into the player once,
     * then clears the flag.
     */
    private boolean hasExplicitPlaylist;
    /**
     * Set while the view is paused. showControlsRunnable will not show controls while it is true,
     * and the orientation handler enters full screen for a non-matching configuration while it is
     * true.
     */
    private boolean isStopped;
    /**
     * Backing buffer of timeFormatter. formatTime empties it before every format, because
     * Formatter appends to it.
     */
    private StringBuilder formatBuilder;
    private Formatter timeFormatter;
    private PlayerManager playerManager;
    private String playlistName;
    private int startIndex;
    /**
     * Colour resource ids, not colour values. They are resolved through activity resources each
     * time a button or drawable is tinted.
     */
    private int darkColorRes;
    private int primaryColorRes;
    /**
     * Hide task currently posted. The schedule methods remove this instance before replacing it,
     * because removeCallbacks only matches the same Runnable object and each method reference
     * creates a new one.
     */
    private Runnable hideControlsTask;
    private String playlistId;
    private Unbinder unbinder;
    private android.view.View rootView;
    /**
     * Index read from the player in onCreateView (for a new session) and on each attach. It drives
     * the selection and the initial scroll.
     */
    private Integer currentIndex;
    /**
     * Theme wrapper built in onCreateView. The per-track popup menu uses it for its styling.
     */
    private ContextThemeWrapper themeWrapper;
    /**
     * True from the start to the end of a fade-in animation. While it is true, showControls and
     * showControlsFull do nothing, including not rescheduling the hide.
     */
    private boolean isAnimatingControls;
    /**
     * Set on pause and cleared on resume under the lock. showProgressControls returns early while
     * it is true.
     */
    private boolean isPaused;

    /**
     * Used to reattach to playback that is already running. The activity is kept only if already
     * available; onCreateView and onActivityStarted fill it otherwise.
     */
    public PlayListTracksViewControllerDismissable() {
        if (getActivity() != null) {
            this.activity = getActivity();
        }
        initShowControlsTask();
        isNewSession = true;
        hasExplicitPlaylist = false;
        tracks = new ArrayList<>();
        // PlayerManager is a singleton built from the application context, so playback state
        // outlives this controller and is shared with other screens.
        playerManager = PlayerManager.getInstance(TDownloadedApplication.getInstance().getApplicationContext());
    }

    /**
     * Used to start a given playlist at startIndex. The player's current index is set here, but
     * the tracks only reach the player in onAttach, where hasExplicitPlaylist is checked.
     */
    public PlayListTracksViewControllerDismissable(List<PlayableSource> tracks, int startIndex, String playlistName, String sourceTag) {

        initShowControlsTask();
        this.tracks = tracks;
        this.startIndex = startIndex;
        hasExplicitPlaylist = true;
        isNewSession = false;
        this.playlistName = playlistName;
        this.sourceTag = sourceTag;
        playerManager = PlayerManager.getInstance(TDownloadedApplication.getInstance().getApplicationContext());
        playerManager.setCurrentIndex(startIndex);
    }

    /**
     * Pushes the player container and compact controls below the status bar by its height.
     * clearPadding undoes this for full screen, and collapseFromFullScreen reapplies it.
     */
    private void applyPadding() {
        rlMediaPlayerContainer.setPadding(0, getStatusBarHeight(), 0, 0);
        rlControls.setPadding(0, getStatusBarHeight(), 0, 0);
    }


    @Override
    public MvpPresenter createPresenter() {
        return new VolumePresenter();
    }

    /**
     * playlistName must be set, by the list constructor or by updatePlaylist, before this runs,
     * since equalsIgnoreCase is called on it. If the player already holds this playlist, the panel
     * is refreshed and the track plays at once. Otherwise the title is switched and, after 250 ms,
     * the video view is attached, the track plays, landscape enters full screen, and 350 ms later
     * the list scrolls to the track.
     */
    private void playTrack(int position) {
        String currPlaylistName = playerManager.getCurrentTitle();
        if (playlistName.equalsIgnoreCase(currPlaylistName)) {
            refreshPlaybackUi();
            tracksAdapter.setSelectedPosition(position);
            playerManager.playTrackAt(position);
        } else {
            playerManager.setCurrentTitle(playlistName);
            tracksAdapter.setSelectedPosition(position);
            rootView.postDelayed(() -> {
                playerManager.attachVideoView(textureViewVideo);
                playerManager.playTrackAt(position);
                if (isLandscape()) {
                    enterFullScreen();
                } else {
                    refreshPlaybackUi();
                }
                rootView.postDelayed(() -> layoutManager.scrollToPositionWithOffset(position, 5), 350);
            },250);


        }
    }

    /**
     * Stops playback and empties the shared playlist before asking the activity to close the
     * player. A later reattach therefore finds an empty playlist, and onAttach closes again.
     */
    private void closePlayer() {
        playerManager.stopPlayback();
        playerManager.clearPlaylist();
        if (getActivity() != null) {
            ((MainRouterActivity) getActivity()).closePlayList();
        }
    }

    private void initShowControlsTask() {

        // A container top of 0 means the panel sits fully at the top. A runnable posted during a
        // drag or after pausing therefore shows nothing.
        this.showControlsRunnable = () -> {
            if (rootView != null && rlMediaPlayerContainer != null) {
                Log.d("runnable", "show started " + rlMediaPlayerContainer.getTop() + " top " + isStopped);
                if (rlMediaPlayerContainer.getTop() == 0 && !isStopped) {
                    showControls();
                }
            }
        };
    }


    /**
     * Visibility changes happen at once. Two posted tasks follow: after 300 ms the padding, list,
     * immersive flags and hidden full-screen controls are restored, and after 2000 ms the
     * orientation lock is released so the sensor decides again.
     */
    public void collapseFromFullScreen() {
        isFullScreen = false;
        rlVideoFull.setVisibility(View.GONE);
        draggableView.setVisibility(View.VISIBLE);
        rlStatusBar.setVisibility(View.VISIBLE);
        // The compact seek bar is revealed only in portrait with the panel maximized, because a
        // minimized panel keeps it hidden.
        if (!isLandscape() && isDraggableExpanded()) {
            progressbarPlayng.setVisibility(View.VISIBLE);
            progressbarPlayng.setAlpha(1.0f);
        }
        rlMediaPlayerContainer.postDelayed(() -> {
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            if (clRootPlayList != null) {

                clRootPlayList.requestLayout();
            }
        }, 2000);

        // Any exception in this posted work is swallowed, so a view unbound before the 300 ms
        // elapse ends the task quietly.
        rlMediaPlayerContainer.postDelayed(() -> {
            try {
                applyPadding();
                if (host != null)
                    host.setLoading(true);
                rlRecyclerview.setVisibility(View.VISIBLE);
                // Setting the same layout params again triggers a new layout pass for the list
                // container.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlRecyclerview.getLayoutParams();
                rlRecyclerview.setLayoutParams(params);
                rlRecyclerview.invalidate();
                clRootPlayList.requestLayout();
                rlControlsFull.setVisibility(View.GONE);
                applyImmersiveFlags();
            } catch (Exception e) {
            }
        }, 300);
    }

    /**
     * The menu is cleared first so reopening the popup does not stack items. onTrackMenuItem
     * recognises the single item by this same title string.
     */
    private void populateTrackMenu(PlayableSource track, Menu menu) {
        menu.clear();
        menu.add(R.string.menu_remove_from_playlist);
    }

    /**
     * The order matters. The video container grows to match its parent and the list and compact
     * controls are hidden before the system UI is hidden and the full controls fade in. Exceptions
     * are reported rather than thrown, because this is also called from posted tasks and
     * observers.
     */
    private void enterFullScreen() {
        try {
            if (isFullScreen) return;
            if (rootView == null) return;
            isFullScreen = true;
            rlVideoFull.setVisibility(View.VISIBLE);
            clearPadding();
            if (host != null)
                host.setLoading(false);
            rlMediaPlayerContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            rlMediaPlayerContainer.requestLayout();
            rlRecyclerview.setVisibility(View.GONE);
            rlControlsFull.setVisibility(View.VISIBLE);
            rlControls.setVisibility(View.INVISIBLE);
            rlStatusBar.setVisibility(View.GONE);


            hideSystemUi();
            showControlsFull();
            // The orientation lock set by the full-screen button is released after 2 s, if still
            // in full screen. A turn back to portrait then arrives on the configuration stream and
            // calls collapseFromFullScreen.
            rlMediaPlayerContainer.postDelayed(() -> {
                if (isFullScreen && getActivity() != null) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }, 2000);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }


    /**
     * Returns progress in thousandths of the duration. For example, position 30000 ms and duration
     * 120000 ms give 30000*1000/120000 = 250. An unset or zero duration gives 0, which avoids
     * dividing by zero. The multiplication is done in long before dividing, so long positions do
     * not lose precision.
     */
    private int computeProgress(long position, long duration) {
        if (duration == C.TIME_UNSET || duration == 0) return 0;
        return (int) ((position * 1000L) / duration);
    }

    /**
     * ENABLED shows the casting message. Any other state hides it, shows a toast first on ERROR,
     * switches the player back to local output, seeks to the position the cast session reported
     * and resumes, so playback continues where casting left off.
     */
    private void handleCastState(CastStateSession session) {
        if (session.getState() == CastStateSession.STATE.ENABLED) {
            rlCastPlaygMessage.setVisibility(android.view.View.VISIBLE);
        } else {
            if (session.getState() == CastStateSession.STATE.ERROR) {
                Toast.makeText(this.getActivity(), R.string.file_not_playable_on_chromecast, Toast.LENGTH_LONG).show();
            }
            rlCastPlaygMessage.setVisibility(android.view.View.GONE);
            playerManager.setPlaybackTarget(PlayerManager.PlaybackTarget.LOCAL);
            playerManager.seekTo(session.getCurrentPositionMs());
            playerManager.resumePlayback();
        }
    }

    /**
     * Mirrors the player's repeat mode onto both control sets. A white tint means off, the primary
     * tint means on, and the repeat-one icon marks single-track repeat.
     */
    private void updateRepeatButtons() {
        PlayerManager.RepeatMode repeatMode = playerManager.getRepeatMode();
        switch (repeatMode) {
            case NOREPEAT:
                btnRepeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                btnRepeat.setTint(activity.getResources().getColorStateList(R.color.white));
                btnRepeatFull.setImageResource(R.drawable.ic_repeat_black_24dp);
                btnRepeatFull.setTint(activity.getResources().getColorStateList(R.color.white));
                break;
            case REPEAT_ALL:
                btnRepeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                btnRepeat.setTint(activity.getResources().getColorStateList(primaryColorRes));
                btnRepeatFull.setImageResource(R.drawable.ic_repeat_black_24dp);
                btnRepeatFull.setTint(activity.getResources().getColorStateList(primaryColorRes));
                break;
            case REPEAT_SINGLE:
                btnRepeat.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                btnRepeat.setTint(activity.getResources().getColorStateList(primaryColorRes));
                btnRepeatFull.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                btnRepeatFull.setTint(activity.getResources().getColorStateList(primaryColorRes));
                break;
        }
    }

    /**
     * Reacts to numeric status codes from the player event stream; codes other than 2 to 5 are
     * ignored. Code 3 shows an error toast and skips to the next track. Code 4 resets both seek
     * bars and hides the video when its value is 1.
     */
    private void handlePlayerStatus(EventPlayerExo eventPlayerExo) {

        switch (eventPlayerExo.getStatus()) {
            case 2:
                if (eventPlayerExo.getStatusValue() == 1) {
                    textureViewVideo.setVisibility(View.VISIBLE);
                    vProgressLoadingTrack.setVisibility(View.GONE);
                }
                break;
            case 3:
                Toast.makeText(getActivity(), R.string.error_play_file, Toast.LENGTH_SHORT).show();
                playerManager.skipToNext();
                break;
            case 4:
                progressbarPlayng.setProgress(0);
                progressbarPlayngFull.setProgress(0);
                if (eventPlayerExo.getStatusValue() == 1) {
                    textureViewVideo.setVisibility(View.GONE);
                }
                break;
            case 5:
                // Values below 3 show the loading spinner. When playback position is still 0, the
                // video surface is also hidden and, with the panel expanded, the controls appear.
                // Values of 3 or more show the video and hide the spinner.
                if (eventPlayerExo.getStatusValue() < 3) {
                    if (playerManager.getPlaybackStatistics().getPosition() == 0) {
                        textureViewVideo.setVisibility(View.GONE);
                        if (isDraggableExpanded()) {
                            showControls();
                        }
                    }
                    vProgressLoadingTrack.setVisibility(View.VISIBLE);
                } else {
                    textureViewVideo.setVisibility(View.VISIBLE);
                    vProgressLoadingTrack.setVisibility(View.GONE);
                }
                break;
        }

    }

    private void updateShuffleButton() {
        if (playerManager.isShuffleEnabled()) {
            btnShuffle.setTint(activity.getResources().getColorStateList(primaryColorRes));
            btnShuffleFull.setTint(activity.getResources().getColorStateList(primaryColorRes));
        } else {
            btnShuffle.setTint(activity.getResources().getColorStateList(R.color.white));
            btnShuffleFull.setTint(activity.getResources().getColorStateList(R.color.white));
        }
    }

    /**
     * Only PLAYING and PAUSED change the icons. Any other state, or a null state before the first
     * emission, leaves the previous icon in place.
     */
    private void updatePlayPauseButtons() {

        if (playbackState == PlayerManager.PlaybackState.PLAYING) {
            btnPlayPauseFull.setImageResource(R.drawable.ic_pause_circle_fill_44dp);
            btnPlayPause.setImageResource(R.drawable.ic_pause_circle_fill_44dp);
        } else if (playbackState == PlayerManager.PlaybackState.PAUSED) {
            btnPlayPauseFull.setImageResource(R.drawable.ic_play_circle_fill_48dp);
            btnPlayPause.setImageResource(R.drawable.ic_play_circle_fill_48dp);

        }
    }

    private void clearPadding() {
        rlMediaPlayerContainer.setPadding(0, 0, 0, 0);
        rlControls.setPadding(0, 0, 0, 0);
    }

    /**
     * Advances the mode NOREPEAT to REPEAT_ALL to REPEAT_SINGLE and back to NOREPEAT. It updates
     * both buttons directly with the same icons and tints updateRepeatButtons would choose.
     */
    private void cycleRepeatMode() {

        PlayerManager.RepeatMode repeatMode = playerManager.getRepeatMode();
        switch (repeatMode) {
            case NOREPEAT:
                playerManager.setRepeatMode(PlayerManager.RepeatMode.REPEAT_ALL);
                btnRepeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                btnRepeat.setTint(activity.getResources().getColorStateList(primaryColorRes));
                btnRepeatFull.setImageResource(R.drawable.ic_repeat_black_24dp);
                btnRepeatFull.setTint(activity.getResources().getColorStateList(primaryColorRes));
                break;
            case REPEAT_ALL:
                playerManager.setRepeatMode(PlayerManager.RepeatMode.REPEAT_SINGLE);
                btnRepeat.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                btnRepeat.setTint(activity.getResources().getColorStateList(primaryColorRes));
                btnRepeatFull.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                btnRepeatFull.setTint(activity.getResources().getColorStateList(primaryColorRes));
                break;
            case REPEAT_SINGLE:
                playerManager.setRepeatMode(PlayerManager.RepeatMode.NOREPEAT);
                btnRepeat.setImageResource(R.drawable.ic_repeat_black_24dp);
                btnRepeat.setTint(activity.getResources().getColorStateList(R.color.white));
                btnRepeatFull.setImageResource(R.drawable.ic_repeat_black_24dp);
                btnRepeatFull.setTint(activity.getResources().getColorStateList(R.color.white));
                break;
        }


    }

    /**
     * Debounces auto-hide: any pending hide is removed before a new one is posted for 2500 ms, so
     * each tap on a compact control restarts the countdown.
     */
    private void scheduleHideControls() {


        if (rlControls != null) {
            rlControls.removeCallbacks(hideControlsTask);
            hideControlsTask = this::hideControls;
            rlControls.postDelayed(hideControlsTask, 2500);
        }
    }

    private void onTrackMenuItem(MenuItem item, PlayableSource track, int position) {

        // Matches the clicked item by its title against the string that populateTrackMenu added,
        // ignoring case.
        if (item.getTitle().toString().equalsIgnoreCase(activity.getString(R.string.menu_remove_from_playlist))) {
            getPresenter().removeTrack(position);
        }
    }

    /**
     * Full-screen version of the debounce. It has no null check, so it must only run while the
     * views are bound.
     */
    private void scheduleHideControlsFull() {

        rlControlsFull.removeCallbacks(hideControlsTask);
        hideControlsTask = this::hideControls;
        rlControlsFull.postDelayed(hideControlsTask, 2500);
    }

    /**
     * Flips shuffle in the player, then rewrites the shared list in place so the adapter sees the
     * new order. Enabling copies the player's shuffled list, selects row 0 and scrolls to the top.
     * Disabling passes the list to unshufflePlaylist and selects and scrolls to the position it
     * returns.
     */
    private void toggleShuffle() {
        playerManager.setShuffleEnabled(!playerManager.isShuffleEnabled());
        if (playerManager.isShuffleEnabled()) {
            btnShuffle.setTint(activity.getResources().getColorStateList(primaryColorRes));
            btnShuffleFull.setTint(activity.getResources().getColorStateList(primaryColorRes));
            List<PlayableSource> shuffled = playerManager.shufflePlaylist();
            tracks.clear();
            tracks.addAll(shuffled);
            tracksAdapter.notifyDataSetChanged();
            tracksAdapter.setSelectedPosition(0);
            rvTracks.scrollToPosition(0);
        } else {
            btnShuffle.setTint(activity.getResources().getColorStateList(R.color.white));
            btnShuffleFull.setTint(activity.getResources().getColorStateList(R.color.white));
            int newPosition = playerManager.unshufflePlaylist(tracks);
            tracksAdapter.setSelectedPosition(newPosition);
            tracksAdapter.notifyDataSetChanged();
            layoutManager.scrollToPositionWithOffset(newPosition, 5);
        }

    }

    /**
     * Sets both time labels to a zero position and zero duration, which formatTime renders as
     * "00:00 - 00:00".
     */
    private void resetTimeLabels() {
        tvTime.setText(formatTime(0).concat(" - ").concat(formatTime(0)));
        tvTimeFull.setText(formatTime(0).concat(" - ").concat(formatTime(0)));
    }

    /**
     * Fades each control container to transparent over 150 ms and sets it GONE when the fade ends.
     * A container already at alpha 0 is skipped. Pending show runnables are removed first, so a
     * delayed show cannot undo the hide.
     */
    private void hideControls() {
        if (rlControlsFull != null) {
            rlControlsFull.removeCallbacks(showControlsRunnable);
            if (rlControlsFull.getAlpha() > 0) {
                rlControlsFull.setAlpha(1.0f);
                // The listener is cleared before the new one is set, because a view's property
                // animator is shared and would otherwise still call a listener left from an
                // earlier animation.
                rlControlsFull.animate().setListener(null)
                        .alpha(0.0f).setDuration(150).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        if (rlControlsFull != null) {
                            rlControlsFull.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }

        }

        if (rlControls != null) {
            // The compact seek bar's thumb is hidden at once, while its track stays drawn.
            hideThumb();
            rlControls.removeCallbacks(showControlsRunnable);
            if (rlControls.getAlpha() > 0) {
                rlControls.setAlpha(1.0f);
                rlControls.animate().setListener(null)
                        .alpha(0.0f).setDuration(150).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {


                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        if (rlControls != null) {
                            rlControls.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
        }
    }

    /**
     * Runs on each index emission. Both bars and labels are zeroed before the title, artwork and
     * repeat buttons are refreshed. The list scrolls to the new track only while the panel is
     * expanded.
     */
    private void onTrackChanged(Integer index) {
        progressbarPlayng.setProgress(0);
        progressbarPlayngFull.setProgress(0);
        resetTimeLabels();
        updateTitle(index);
        updateArtwork(index);
        updateRepeatButtons();
        if (isDraggableExpanded()) { layoutManager.scrollToPositionWithOffset(index, 5); }
    }

    /**
     * Hides every control at once without animation. Running animations are cancelled and alpha is
     * zeroed, so a later fade-in starts from fully transparent. It is used when minimizing and
     * pausing, where controls must vanish at once.
     */
    private void hideControlsNow() {
        Log.d("hide controls now", "called");

        if (rlControlsFull != null) {
            rlControlsFull.clearAnimation();
            rlControlsFull.setVisibility(View.GONE);
            rlControlsFull.setAlpha(0.0f);
        }
        if (rlControls != null) {
            rlControls.removeCallbacks(showControlsRunnable);
            rlControls.animate().cancel();
            rlControls.setVisibility(View.GONE);
            rlControls.setAlpha(0.0f);
        }
        if (progressbarPlayng != null) {
            progressbarPlayng.animate().cancel();
            progressbarPlayng.setAlpha(0.0f);
            progressbarPlayng.clearAnimation();
            progressbarPlayng.setVisibility(View.GONE);
        }
    }

    private void showArtwork() {
        textureViewVideo.setVisibility(View.GONE);
        ivMusicArtwork.setVisibility(View.VISIBLE);
    }

    /**
     * Expects an attached activity. KitKat and older get only the immersive flag. Newer versions
     * get sticky immersive mode with the status and navigation bars hidden.
     */
    private void hideSystemUi() {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ?
                View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }


    private void showControls() {
        Log.d("show controls", "called");
        // This local shadows the field: it treats the view as full screen when it is in landscape
        // with the panel maximized, whatever enterFullScreen last recorded.
        boolean isFullScreen = isLandscape() && draggableView != null && draggableView.isMaximized();
        // A fade-in already in progress suppresses both branches, and then no hide is rescheduled
        // either. The play/pause icons are refreshed in every case.
        if (isFullScreen && !isAnimatingControls) {

            progressbarPlayng.setVisibility(View.GONE);
            if (rlControlsFull != null && rlControlsFull.getAlpha() < 1.0f) {
                rlControlsFull.setAlpha(0.0f);
                rlControlsFull.setVisibility(View.VISIBLE);
                rlControlsFull.animate().setListener(null).alpha(1).setDuration(250).setStartDelay(200).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        isAnimatingControls = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        isAnimatingControls = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
            scheduleHideControlsFull();
        } else if (!isFullScreen && !isAnimatingControls) {
            // The compact controls fade in when they are partly transparent or not visible. They
            // become VISIBLE when the animation starts, and the progress bar appears when it ends.
            if (rlControls != null && (rlControls.getAlpha() < 1.0f || rlControls.getVisibility() != View.VISIBLE) ) {
                rlControls.animate().setListener(null)
                        .alphaBy(0.0f).alpha(1.0f).setDuration(250).setStartDelay(200).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        isAnimatingControls = true;
                        if (rlControls != null) {
                            rlControls.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        isAnimatingControls = false;
                        if (progressbarPlayng != null) {
                            progressbarPlayng.setAlpha(1.0f);
                            progressbarPlayng.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
                showProgressControls();
            }
            scheduleHideControls();
        }
        updatePlayPauseButtons();
    }
    /**
     * Works only outside full screen. mutate() gives this seek bar its own thumb drawable state,
     * so the alpha change does not reach other users of the same drawable.
     */
    private void hideThumb() {
        if(!isFullScreen) {
            progressbarPlayng.getThumb().mutate().setAlpha(0);
        }
    }

    /**
     * Same as the full-screen branch of showControls, without the orientation check.
     * enterFullScreen uses it right after building the full-screen layout.
     */
    private void showControlsFull() {
        if (isAnimatingControls) {
            return;
        }
        progressbarPlayng.setVisibility(View.GONE);
        if (rlControlsFull.getAlpha() < 1.0f) {
            rlControlsFull.setAlpha(0.0f);
            rlControlsFull.setVisibility(View.VISIBLE);
            rlControlsFull.animate().setListener(null).alpha(1).setDuration(250).setStartDelay(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    isAnimatingControls = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isAnimatingControls = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
        scheduleHideControlsFull();
    }

    /**
     * Only the alpha is animated, to 0 over 200 ms; the status bar container stays VISIBLE, and
     * collapseFromFullScreen sets VISIBLE again without restoring its alpha.
     */
    private void hideStatusBar() {
        if (rlStatusBar != null) {
            rlStatusBar.animate().alpha(0.0f).setDuration(200).start();

        }
    }


    /**
     * Reverses hideSystemUi after leaving full screen. From Lollipop the layout extends under a
     * visible status bar, which applyPadding offsets. Older versions clear all flags.
     */
    private void applyImmersiveFlags() {
        if (getActivity() == null || getActivity().getWindow() == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * Each control first restarts the auto-hide countdown of its own set, then acts. Next,
     * previous and shuffle call host.showProgress before doing their work.
     */
    private void setupClickListeners() {


        rlVideoFull.setOnClickListener(v -> {
            showControls();
        });
        btnRepeat.setOnClickListener(view -> {
            scheduleHideControls();
            cycleRepeatMode();
        });
        btnRepeatFull.setOnClickListener(view -> {
            scheduleHideControlsFull();
            cycleRepeatMode();
        });
        btnShuffle.setOnClickListener(view -> {
            if (host != null)
                host.showProgress();
            scheduleHideControls();
            toggleShuffle();
        });
        btnShuffleFull.setOnClickListener(view -> {
            if (host != null)
                host.showProgress();
            scheduleHideControlsFull();
            toggleShuffle();
        });
        btnPlayPause.setOnClickListener(view -> {
            scheduleHideControls();
            playerManager.togglePlayPause();
        });
        btnNext.setOnClickListener(v -> {
            if (host != null)
                host.showProgress();
            scheduleHideControls();
            playerManager.advanceToNext();
        });
        btnPrevius.setOnClickListener(v -> {
            if (host != null)
                host.showProgress();
            scheduleHideControls();
            playerManager.skipToPrevious();
        });
        btnPlayPauseFull.setOnClickListener(view -> {
            scheduleHideControlsFull();
            playerManager.togglePlayPause();
        });
        btnNextFull.setOnClickListener(v -> {
            if (host != null)
                host.showProgress();
            scheduleHideControlsFull();
            playerManager.advanceToNext();
        });
        btnPreviusFull.setOnClickListener(v -> {
            if (host != null)
                host.showProgress();
            scheduleHideControlsFull();
            playerManager.skipToPrevious();
        });
        btnMimimize.setOnClickListener(v -> {
            hideControlsNow();
            minimizePanel();
        });
        // Locks the screen to sensor landscape before building the full-screen layout.
        // enterFullScreen releases the lock after 2 s.
        btnFullScreen.setOnClickListener(v -> {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            enterFullScreen();
        });
        // Both exits collapse first and minimize 100 ms later, so the collapse's immediate
        // visibility changes happen before the panel moves. The collapse's own 300 ms restore
        // still runs after that.
        btnFullScreenFull.setOnClickListener(v -> {
            collapseFromFullScreen();
            rootView.postDelayed(this::minimizePanel, 100);
        });
        btnMimimizeFull.setOnClickListener(v -> {
            collapseFromFullScreen();
            rootView.postDelayed(this::minimizePanel, 100);
        });
    }

    /**
     * Returns while paused. If the compact bar is already visible, only the thumb is made opaque
     * again (alpha 255). Otherwise the bar fades in over 150 ms after a 100 ms delay.
     */
    private void showProgressControls() {

        synchronized (lock) {
            if(isPaused)
                return;
        }
        Log.d("show progress controls", "called");
        if (!isFullScreen) {


            if (progressbarPlayng.getVisibility() == View.VISIBLE) {
                progressbarPlayng.getThumb().mutate().setAlpha(255);
            } else {
                progressbarPlayng.animate()
                        .alphaBy(0.0f).alpha(1).setDuration(150).setStartDelay(100).setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (progressbarPlayng != null) {
                            progressbarPlayng.getThumb().mutate().setAlpha(255);
                        }
                    }


                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (progressbarPlayng != null) {
                            progressbarPlayng.setAlpha(1.0f);
                            progressbarPlayng.setVisibility(View.VISIBLE);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Rounds to the nearest second by adding 500 ms. For example, 3725400 ms gives 3725 s, which
     * is 1 h 2 min 5 s, printed as "1:02:05". 65499 ms gives 65 s, printed as "01:05". An unset
     * time counts as 0. The buffer is emptied first because the formatter appends, and each call
     * returns a new String.
     */
    private String formatTime(long timeMs) {
        long totalSeconds = ((timeMs == C.TIME_UNSET ? 0 : timeMs) + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        formatBuilder.setLength(0);
        return hours > 0
                ? timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    protected int getLayoutId() {
        return R.layout.playlist_in_folder_layout;
    }

    /**
     * The cast holds because createPresenter returns a VolumePresenter.
     */
    @Override
    public VolumePresenter getPresenter() {
        return (VolumePresenter) super.getPresenter();
    }

    /**
     * Reads a resource boolean, so the answer follows the configuration qualifiers, not the
     * sensor. It returns false while detached from an activity.
     */
    private boolean isLandscape() {
        return getActivity() != null && getActivity().getResources().getBoolean(R.bool.is_landscape);
    }

    /**
     * Reattaches the player's video output to the texture view and hides the artwork. Visibility
     * of the texture view itself is left to the player event handler.
     */
    private void showVideo() {

        playerManager.attachVideoView(textureViewVideo);

        ivMusicArtwork.setVisibility(View.GONE);
    }


    /**
     * Every handler runs on the main thread so it can touch views. Statistics are sampled every
     * 200 ms, which caps how often the seek bars and labels redraw.
     */
    private void subscribeToPlayer() {
        trackIndexSubscription = playerManager.getIndexObservable()
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(currentIndex -> {
                    onTrackChanged(currentIndex);
                });
        playbackStateSubscription = playerManager.getStateObservable()
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(playbackState -> {
                    this.playbackState = playbackState;
                    updatePlayPauseButtons();
                });


        statisticsSubscription = playerManager.getStatisticsObservable()
                .sample(200, TimeUnit.MILLISECONDS)
                .subscribeOn(SchedulerProvider.getInstance().ioScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(stats -> updateStatistics(stats));
        // The cast connection is made before the cast-state subscription. doOnSubscribe then
        // starts the cast session at the moment that subscription begins.
        playerManager.connectCast();
        // The aspect ratio goes to whichever frame is active, so a ratio that arrives in full
        // screen updates only the full-screen frame.
        aspectRatioSubscription = playerManager.getAspectRatioObservable().subscribeOn(SchedulerProvider.getInstance().ioScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(ratio -> {
                    if (!isFullScreen) {
                        if (flAspectRatio != null) {
                            flAspectRatio.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                            flAspectRatio.setAspectRatio(ratio);
                        }
                    } else {
                        if (flAspectRatioFull != null) {
                            flAspectRatioFull.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                            flAspectRatioFull.setAspectRatio(ratio);
                        }
                    }

                });
        exoEventsSubscription = playerManager.getPlayerEventObservable().observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(eventPlayerExo -> {
                    handlePlayerStatus(eventPlayerExo);

                });
        castStateSubscription = playerManager.getCastStateObservable()
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        playerManager.initCastSession();
                    }
                })

                .subscribe(new Consumer<CastStateSession>() {
                    @Override
                    public void accept(CastStateSession castState) throws Exception {
                        handleCastState(castState);
                    }
                });

        // Portrait collapses full screen. Landscape enters it only with the panel expanded. Any
        // other configuration enters full screen only while the view is stopped.
        if (getActivity() != null && ((MainRouterActivity) getActivity()).getConfigurationStream() != null) {
            orientationSubscription = ((MainRouterActivity) getActivity()).getConfigurationStream().subscribe(config -> {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    collapseFromFullScreen();
                } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && isDraggableExpanded()) {
                    enterFullScreen();
                } else if (isStopped) {
                    enterFullScreen();

                }
            });
        }
        sessionEventsSubscription = playerManager.getSessionEventObservable().subscribeOn(SchedulerProvider.getInstance().ioScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler())
                .subscribe(new Consumer<SessionPlaylistManagerEvent>() {
                    @Override
                    public void accept(SessionPlaylistManagerEvent sessionPlaylistManagerEvent) throws Exception {
                        // A playlist INIT event zeroes both bars, so progress from the previous
                        // track is cleared.
                        if (sessionPlaylistManagerEvent.getEventType() == SessionPlaylistManagerEvent.TypeEvent.INIT) {
                            if (progressbarPlayng != null) {
                                progressbarPlayng.setProgress(0);
                            }
                            if (progressbarPlayngFull != null) {
                                progressbarPlayngFull.setProgress(0);
                            }
                        }
                    }
                });
    }

    /**
     * Chooses artwork for audio and the video surface for anything else, based on the track's
     * source id. The three source types apply the same test, and any other type leaves the view
     * unchanged. An index outside the list throws, and the exception is reported rather than
     * propagated.
     */
    private void updateArtwork(Integer index) {
        try {
            if (tracks.get(index).asPlayable().getValue() instanceof FileMetadataArchive) {
                if (TransferUtils.isAudioMime(tracks.get(index).getSourceId())) {
                    showArtwork();
                } else {
                    showVideo();
                }
            } else if (tracks.get(index).asPlayable().getValue() instanceof CloudServiceObject) {
                if (TransferUtils.isAudioMime(tracks.get(index).getSourceId())) {
                    showArtwork();
                } else {
                    showVideo();
                }
            } else if (tracks.get(index).asPlayable().getValue() instanceof PlaylistTrackMetadataMediaStore) {
                if (TransferUtils.isAudioMime(tracks.get(index).getSourceId())) {
                    showArtwork();
                } else {
                    showVideo();
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
            CrashReporter.log("inconsistent index");
        }
    }

    /**
     * An index of -1 becomes 0. The selection is set before clamping, so with 5 tracks and index 7
     * the adapter gets 7 while the title comes from index 4. Only the two source types below set a
     * title. An empty list throws on get(-1), and the exception is reported.
     */
    private void updateTitle(Integer index) {
        try {
            if (index == -1) {
                index = 0;
            }
            tracksAdapter.setSelectedPosition(index);
            if (index > tracks.size() - 1) {
                index = tracks.size() - 1;
            }
            Object obj = tracks.get(index).asPlayable().getValue();
            if (obj instanceof FileMetadataArchive) {
                tvTitleFull.setText(((FileMetadataArchive) obj).getNameFile());
            } else if (obj instanceof CloudServiceObject) {
                tvTitleFull.setText(((CloudServiceObject) obj).getName());
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    private void updateStatistics(PlayerPlayngStatistics stats) {
        progressbarPlayng.setProgress(computeProgress(stats.getPosition(), stats.getDuration()));
        progressbarPlayngFull.setProgress(computeProgress(stats.getPosition(), stats.getDuration()));

        // Only the compact seek bar follows the seekable flag; the full-screen bar stays enabled.
        if (stats.isSeekable()) {
            progressbarPlayng.setEnabled(true);
        } else {
            progressbarPlayng.setEnabled(false);
        }
        tvTime.setText(formatTime(stats.getPosition()).concat(" - ").concat(formatTime(stats.getDuration())));
        tvTimeFull.setText(formatTime(stats.getPosition()).concat(" - ").concat(formatTime(stats.getDuration())));

        // Next and previous are enabled or disabled as pairs in both control sets, following the
        // player's statistics.
        if (stats.isCanNext()) {
            btnNext.setEnabled(true);
            btnNextFull.setEnabled(true);
        } else {
            btnNext.setEnabled(false);
            btnNextFull.setEnabled(false);
        }
        if (stats.isCanPrevious()) {
            btnPrevius.setEnabled(true);
            btnPreviusFull.setEnabled(true);
        } else {
            btnPrevius.setEnabled(false);
            btnPreviusFull.setEnabled(false);
        }

    }


    /**
     * Replaces the stored activity whenever one is attached, so resource lookups and tints use the
     * current activity.
     */
    @Override
    protected void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        if (getActivity() != null) {
            this.activity = activity;
        }
    }

    /**
     * The first attach takes one of two branches, and the flag for that branch is then cleared, so
     * later attaches only run the shared code from showControls onward. The explicit-playlist
     * branch pushes the given tracks to the player and shows the panel, entering full screen after
     * 500 ms in landscape. The new-session branch rebuilds the view for the saved mode and adopts
     * the player's playlist, and closes instead when that playlist is empty.
     */
    @Override
    protected void onAttach(View view) {
        super.onAttach(view);
        AnalyticsTracker.getInstance(activity).logScreenView("player");
        AppLogger.log("onattach: " + isNewSession);
        AppLogger.log("onattach: " + isFullScreen);
        AppLogger.log("onattach " + sourceTag);
        // An empty explicit list is not pushed, so the player keeps whatever playlist it already
        // had.
        if (hasExplicitPlaylist) {
            hasExplicitPlaylist = false;
            if (tracks.size() > 0)
                playerManager.setPlaylist(tracks);

            if (isLandscape()) {
                rootView.postDelayed(() -> {
                    try {
                        if (rootView != null) {
                            draggableView.setVisibility(View.VISIBLE);
                            enterFullScreen();
                            showControls();
                        }
                    } catch (Exception e) {
                    }
                }, 500);


            } else {
                draggableView.setVisibility(View.VISIBLE);
            }
        } else if (isNewSession) {
            isNewSession = false;
            if (isFullScreen) {
                rootView.postDelayed(() -> {
                    try {
                        if (rootView != null) {
                            draggableView.setVisibility(View.VISIBLE);
                            enterFullScreen();
                            showControls();
                        }
                    } catch (Exception e) {
                    }
                }, 500);


            } else {
                if (!isLandscape()) {
                    playerManager.attachVideoView(textureViewVideo);
                    draggableView.setVisibility(View.VISIBLE);
                    collapseFromFullScreen();
                    refreshPlaybackUi();

                } else {
                    rootView.postDelayed(() -> {
                        try {
                            if (rootView != null) {
                                collapseFromFullScreen();
                                minimizePanel();
                                draggableView.setVisibility(View.VISIBLE);
                                playerManager.attachVideoView(textureViewVideo);
                            }
                        } catch (Exception e) {
                        }
                    }, 500);
                }
            }
            // The return below skips subscribeToPlayer, so a closed player attaches no observers.
            tracks = playerManager.getPlaylist();
            if (tracks == null || tracks.size() == 0) {
                tracks = new ArrayList<>();
                tracksAdapter.notifyDataSetChanged();
                if (getActivity() != null) {
                    ((MainRouterActivity) getActivity()).closePlayList();
                }
                return;
            }
        }
        // The controls are shown unless the panel is minimized.
        if (!isDraggableMaximized()) {
            showControls();
        }
        if (isFullScreen) {
            hideSystemUi();
        }

        if (rlRecyclerview != null) {

            rlRecyclerview.setVisibility(View.VISIBLE);
        }
        currentIndex = playerManager.getCurrentIndex();
        tracksAdapter.setSelectedPosition(currentIndex);
        tracksAdapter.notifyDataSetChanged();

        updateTitle(currentIndex);
        // If the local list is empty but the player holds tracks, the player's list is adopted
        // before the artwork is picked.
        if (tracks.size() == 0 && playerManager.getPlaylist() != null && playerManager.getPlaylist().size() > 0) {
            tracks = playerManager.getPlaylist();
            updateArtwork(playerManager.getCurrentIndex());
        } else if (tracks.size() > 0) {
            updateArtwork(playerManager.getCurrentIndex());
        }
        // Offset 5 px keeps the current row just below the top of the list.
        layoutManager.scrollToPositionWithOffset(currentIndex, 5);
        rlMediaPlayerContainer.requestLayout();
        subscribeToPlayer();
    }

    /**
     * Must run before onAttach, because it creates the adapter, layout manager and formatter used
     * there. RETAIN_DETACH keeps this view across detach and reattach, so bindings survive until
     * onDestroyView.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("RestrictedApi")
    @Override
    protected android.view.View onCreateView(LayoutInflater inflater, ViewGroup container) {

        setRetainViewMode(Controller.RetainViewMode.RETAIN_DETACH);
        if (activity == null)
            activity = getActivity();
        // A known source tag is pushed to the player. Without one, the player's current title is
        // used as the tag.
        if (sourceTag != null) {
            playerManager.setCurrentSourceTag(sourceTag);
        } else {
            sourceTag = playerManager.getCurrentTitle();
        }

        AppLogger.log("oncreateview " + sourceTag);
        if (isNewSession) {
            tracks = playerManager.getPlaylist();

            if (tracks == null) {
                tracks = new ArrayList<>();
            }
            currentIndex = playerManager.getCurrentIndex();
        }
        // Picks the colours before views exist, so the adapter and later tints use them. Only an
        // exact "detail_playlist" tag, ignoring case, gets the playlist colours here.
        if (sourceTag != null && sourceTag.equalsIgnoreCase("detail_playlist")) {
            primaryColorRes = R.color.playlist_primary;
            darkColorRes = R.color.playlist_primary_dark;
        } else {
            primaryColorRes = R.color.archive_primary;
            darkColorRes = R.color.archive_primary_dark;
        }
        formatBuilder = new StringBuilder();
        timeFormatter = new Formatter(formatBuilder, Locale.getDefault());
        themeWrapper = new ContextThemeWrapper(getActivity(), R.style.Archive_Files_Theme);
        inflater.cloneInContext(themeWrapper);
        rootView = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // Without an activity, the cast route buttons cannot be set up, so both are hidden.
        if (getActivity() != null) {
            CastManager.getInstance(activity).setupRouteButtons(btnCast, btnCastFull);
        } else {
            btnCast.setVisibility(View.GONE);
            btnCastFull.setVisibility(View.GONE);
        }

        applyStatusBarColor(rootView, R.color.playlist_primary_dark);
        applyPadding();


        layoutManager = new LinearLayoutManager(activity);
        rvTracks.setLayoutManager(layoutManager);
        tracksAdapter = new PlaylistAdapter(activity, tracks, this);
        tracksAdapter.setColors(primaryColorRes, darkColorRes);
        rvTracks.setAdapter(tracksAdapter);

        if (isNewSession) {
            tracksAdapter.setSelectedPosition(currentIndex);
            tracksAdapter.notifyDataSetChanged();


        }
        setupClickListeners();

        // The seek bars hold a single change listener, so the later registration of this
        // controller replaces these. This controller then forwards each seek callback to the
        // player listener.
        progressbarPlayng.setOnSeekBarChangeListener(playerManager.getPlayerListener());
        progressbarPlayngFull.setOnSeekBarChangeListener(playerManager.getPlayerListener());

        progressbarPlayng.setOnSeekBarChangeListener(this);
        progressbarPlayngFull.setOnSeekBarChangeListener(this);
        draggableView.setTopViewResize(true);
        draggableView.setHorizontalAlphaEffectEnabled(true);


        draggableView.setDraggableListener(this);


        // applyThemeColors calls contains on the tag, so it only runs with a non-null tag.
        if (sourceTag != null) {
            applyThemeColors();
        }
        // The player's current URL becomes the adapter's marker for the playing track.
        if (playerManager.getCurrentUrl() != null) {
            currentTrack = playerManager.getCurrentUrl();

            tracksAdapter.setPlaylistName(currentTrack);
        }
        updateRepeatButtons();
        updateShuffleButton();
        return rootView;
    }

    /**
     * Closing the panel sideways in either direction stops playback and clears the playlist
     * through closePlayer.
     */
    @Override
    public void onCloseLeft() {
        AppLogger.log("CLOSE LEFT");
        if (host != null)
            host.hideKeyboard();
        closePlayer();
    }

    @Override
    public void onCloseRight() {
        AppLogger.log("CLOSE RIGHT");
        if (host != null)
            host.hideKeyboard();
        closePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    /**
     * Unbinding nulls every bound view, which the null checks in posted tasks rely on.
     */
    @Override
    protected void onDestroyView(android.view.View view) {
        super.onDestroyView(view);
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * Detaching hides the list, releases the player's video view and disposes every subscription
     * made by subscribeToPlayer, so no stream handler touches this view after it leaves the
     * window.
     */
    @Override
    protected void onDetach(android.view.View view) {
        super.onDetach(view);
        if (rlRecyclerview != null) {

            rlRecyclerview.setVisibility(View.GONE);
        }
        if (playerManager != null) {
            playerManager.releasePlayerView();
        }
        if (trackIndexSubscription != null) {
            trackIndexSubscription.dispose();
        }
        if (playbackStateSubscription != null) {
            playbackStateSubscription.dispose();
        }
        if (aspectRatioSubscription != null) {
            aspectRatioSubscription.dispose();
        }
        if (statisticsSubscription != null) {
            statisticsSubscription.dispose();
        }
        if (exoEventsSubscription != null) {
            exoEventsSubscription.dispose();
        }
        if (castStateSubscription != null) {
            castStateSubscription.dispose();
        }
        if (orientationSubscription != null) {
            orientationSubscription.dispose();
        }
        if (sessionEventsSubscription != null) {
            sessionEventsSubscription.dispose();
        }
        CastManager.getInstance(activity).removeSessionListener();

    }

    /**
     * Only the source tag and playlist id survive process recreation; tracks and indexes come back
     * from the PlayerManager.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        sourceTag = savedInstanceState.getString("sourceTag");
        playlistId = savedInstanceState.getString("playlistId");
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("sourceTag", sourceTag);
        outState.putString("playlistId", playlistId);
    }

    @Override
    public void onViewResumed() {


        synchronized (lock) {
            isPaused=false;
            isStopped = false;
        }
    }

    /**
     * Sets both flags under the lock before and after hiding the controls at once, so no delayed
     * show brings them back while paused.
     */
    @Override
    public void onViewPaused() {
        synchronized (lock) {
            isPaused=true;
            hideControlsNow();
            isStopped = true;
        }
    }

    /**
     * The popup uses the theme wrapper so the menu matches this screen's theme.
     */
    @Override
    public void onMoreOptionsClick(PlayableSource track, int position, TintedImageButton anchor) {
        PopupMenu popupMenu = new PopupMenu(themeWrapper, anchor, Gravity.LEFT);
        populateTrackMenu(track, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onTrackMenuItem(item, track, position);
                return true;
            }
        });
        popupMenu.show();
    }


    /**
     * Treats the value as the index of a track to remove. An index past the end is clamped to the
     * last track and counts as removing the last one. For example, with 4 tracks, both 3 and 9
     * remove index 3 and select row 2. An emptied list closes the player. Removing the track at
     * the player's current index restarts playback at that index.
     */
    @Override
    public void onVolumeChanged(int newVolume) {
        boolean isOver = newVolume == tracks.size() - 1;
        if (newVolume > tracks.size() - 1) {
            newVolume = tracks.size() - 1;
            isOver = true;
        }
        if (newVolume > -1) {
            tracks.remove(newVolume);
        }
        if (tracks.size() == 0) {
            closePlayer();
            return;
        }

        if (isOver) {
            tracksAdapter.setSelectedPosition(tracks.size() - 1);
        }
        if (newVolume == playerManager.getCurrentIndex()) {
            playerManager.playTrackAt(playerManager.getCurrentIndex());
        }

        tracksAdapter.notifyDataSetChanged();
    }


    /**
     * Minimizing waits 100 ms so the collapse's immediate layout changes come first.
     */
    public void collapseAndMinimize() {
        if (isFullScreen) {
            collapseFromFullScreen();
        }
        if (rootView != null) {
            rootView.postDelayed(this::minimizePanel, 100);
        }
    }

    /**
     * Minimizes the panel, hides every control at once and fades the status bar under the lock.
     */
    public void minimizePanel() {

        synchronized (lock) {
            if (draggableView != null) {
                draggableView.minimize();
            }
            hideControlsNow();
            hideStatusBar();
        }
    }

    @Override
    public void onPanelHidden() {
        if (host != null) {
            host.refresh();
        }
    }

    /**
     * In portrait the compact controls get the media_height dimension. Landscape goes full screen
     * with the compact bar kept invisible. The controls appear 500 ms later, once the panel has
     * settled at the top.
     */
    @Override
    public void onPanelMaximized() {
        if (rlControls != null) {
            if (!isLandscape()) {

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) rlControls.getLayoutParams();
                params.height = activity.getResources().getDimensionPixelSize(R.dimen.media_height);
                rlControls.setLayoutParams(params);
            }
            if (isLandscape()) {
                enterFullScreen();
                if (progressbarPlayng != null) {
                    progressbarPlayng.setVisibility(View.INVISIBLE);
                }
            }
            rlControls.postDelayed(showControlsRunnable, 500);
        }
        if (host != null)
            host.finishActivity();
        if (host != null)
            host.onBackPressed2();
    }

    /**
     * A maximized panel shows its controls. Any other state calls refreshPlaybackUi, which
     * maximizes the panel again.
     */
    @Override
    public void onPanelStateChanged() {
        if (draggableView.isMaximized()) {
            showControls();
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Cancels any pending hide or show, maximizes the panel, marks the current track in the
     * adapter and posts a fresh show for 500 ms later. Any exception is reported, not thrown.
     */
    public void refreshPlaybackUi() {
        synchronized (lock) {


            try {
                rlControls.removeCallbacks(hideControlsTask);
                rlControls.removeCallbacks(showControlsRunnable);
                draggableView.maximize();
                tracksAdapter.setPlaylistName(currentTrack);

                rlControls.postDelayed(showControlsRunnable, 500);
                if (host != null)
                    host.finishActivity();
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    }

    public boolean isFullScreenMode() {

        return isFullScreen;
    }


    /**
     * Has no null check, so it must not be called after the views are unbound.
     */
    public boolean isDraggableExpanded() {
        synchronized (lock) {
            return draggableView.isMaximized();
        }
    }

    /**
     * Returns true only while the panel is minimized. It returns false when the view is unbound.
     */
    public boolean isDraggableMaximized() {
        synchronized (lock) {
            return draggableView != null && draggableView.isMinimized();
        }
    }

    public boolean isTransitioning() {
        synchronized (lock) {
            return false;



        }
    }

    public void setHttpClient(OkHttpClient client) {
        playerManager.setHttpClient(client);
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
        playerManager.setPlaylistId(playlistId);
    }


    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    /**
     * Changes the source tag, recolours the views and tints the status bar with the new dark
     * colour.
     */
    public void applySourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
        applyThemeColors();
        applyStatusBarColor(rootView, darkColorRes);
    }

    /**
     * Requires a non-null tag. A tag containing "detail_playlist" picks the playlist colours, and
     * "local", "cloud" or "archive_folder" pick the archive colours. Any other tag keeps the
     * current colours.
     */
    private void applyThemeColors() {
        if (sourceTag.contains("detail_playlist")) {
            primaryColorRes = R.color.playlist_primary;
            darkColorRes = R.color.playlist_primary_dark;
        } else if (sourceTag.contains("local") || sourceTag.contains("cloud") || sourceTag.contains("archive_folder")) {
            primaryColorRes = R.color.archive_primary;
            darkColorRes = R.color.archive_primary_dark;
        }
        if (activity != null) {
            if (vProgressLoadingTrack != null) {
                vProgressLoadingTrack.setBarColor(activity.getResources().getColor(primaryColorRes));
            }
            // Assumes the seek bar drawables from the layout: a LayerDrawable whose layer 1 is a
            // clip drawable for the filled part, and a GradientDrawable thumb. Other drawable
            // types make these casts throw.
            if (progressbarPlayng != null && progressbarPlayngFull != null) {
                LayerDrawable progressDrawable = (LayerDrawable) progressbarPlayng.getProgressDrawable();
                GradientDrawable thumbDrawable = (GradientDrawable) progressbarPlayng.getThumb();
                LayerDrawable progressDrawableFull = (LayerDrawable) progressbarPlayngFull.getProgressDrawable();
                GradientDrawable thumbDrawableFull = (GradientDrawable) progressbarPlayngFull.getThumb();

                ClipDrawable progress = (ClipDrawable) progressDrawable.getDrawable(1).getCurrent();
                ClipDrawable progressFull = (ClipDrawable) progressDrawableFull.getDrawable(1).getCurrent();

                progress.setColorFilter(activity.getResources().getColor(darkColorRes), PorterDuff.Mode.SRC_IN);
                progressFull.setColorFilter(activity.getResources().getColor(darkColorRes), PorterDuff.Mode.SRC_IN);
                GradientDrawable currDrawable = (GradientDrawable) thumbDrawable.getCurrent();
                currDrawable.setColor(activity.getResources().getColor(primaryColorRes));
                GradientDrawable currDrawableFull = (GradientDrawable) thumbDrawableFull.getCurrent();
                currDrawableFull.setColor(activity.getResources().getColor(primaryColorRes));
            }


        }
        if (tracksAdapter != null) {
            tracksAdapter.setColors(primaryColorRes, darkColorRes);
        }
    }

    /**
     * The playlist name is always updated. The list, player playlist and index are replaced only
     * when the player's current title differs from the new name, so re-sending the same playlist
     * keeps the current position.
     */
    public void updatePlaylist(ArrayList<PlayableSource> tracks, String sourceTag, int index) {
        playlistName = sourceTag;
        if (playerManager != null) {
            if (!playerManager.getCurrentTitle().equalsIgnoreCase(playlistName)) {

                this.startIndex = index;
                // The list is copied into the existing object, so the adapter, which holds this
                // list, sees the new tracks.
                this.tracks.clear();
                this.tracks.addAll(tracks);
                playerManager.setPlaylist(tracks);
                playerManager.setCurrentIndex(index);

                if (tracksAdapter != null) {
                    tracksAdapter.notifyDataSetChanged();
                }
            }
        }




    }

    /**
     * Does nothing when there is no view. Otherwise both bars are zeroed at once, and after 50 ms
     * the key is recorded as the current URL and track before playTrack runs.
     */
    public void playTrackAt(int position, String key) {
        if (progressbarPlayng != null) {
            progressbarPlayng.setProgress(0);

        }
        if (progressbarPlayngFull != null) {
            progressbarPlayngFull.setProgress(0);

        }
        if (rootView != null) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerManager.setCurrentUrl(key);
                    currentTrack = key;
                    playTrack(position);
                }
            }, 50);
        }
    }


    /**
     * Plays the tapped position directly in the player, without the playlist-name check that
     * playTrack makes.
     */
    @Override
    public void onItemClick(int position) {
        if (host != null)
            host.showProgress();
        playerManager.playTrackAt(position);

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        playerManager.getPlayerListener().onProgressChanged(seekBar, progress, fromUser);
    }

    /**
     * Forwards the touch to the player listener, then keeps the controls visible while the user
     * drags the bar. In full screen the pending hide is removed; onStopTrackingTouch restarts it.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        playerManager.getPlayerListener().onStartTrackingTouch(seekBar);
        if (!isFullScreen) {
            showControls();
            showProgressControls();
            rlMediaPlayerContainer.removeCallbacks(hideControlsTask);
        } else {
            rlControlsFull.removeCallbacks(hideControlsTask);
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        playerManager.getPlayerListener().onStopTrackingTouch(seekBar);


        if (!isFullScreen) {
            scheduleHideControls();
        } else {
            scheduleHideControlsFull();
        }
    }

}
