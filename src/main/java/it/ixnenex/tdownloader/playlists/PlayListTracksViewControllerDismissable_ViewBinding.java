/*
 * Attaches every view of a track-player screen to fields of
 * PlayListTracksViewControllerDismissable and detaches them again. The player appears in two
 * forms: a normal panel with artwork, controls, seek bar and time, and a full-screen form with its
 * own copy of each control, whose names end in Full. Both copies are looked up on every bind, so
 * the inflated layout must contain them all. The constructor delegates to
 * BaseController_ViewBinding before filling the fields. unbind first checks that the binding is
 * still live, then nulls the same set of fields and calls the superclass unbind last.
 */
package it.ixnenex.tdownloader.playlists;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.pnikosis.materialishprogress.ProgressWheel;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;
import it.ixnenex.tdownloader.view.widget.CustomSeekBar;
import it.ixnenex.tdownloader.view.widget.TintedImageButton;
import it.ixnenex.tdownloader.view.widget.draggablepanel.DraggableView;

/**
 * Owns no state beyond the target reference; every lookup goes to the source view passed in at
 * construction.
 */
public class PlayListTracksViewControllerDismissable_ViewBinding extends BaseController_ViewBinding {
    /**
     * While bound this refers to the controller; after unbind it is null, and any later unbind
     * call throws.
     */
    private PlayListTracksViewControllerDismissable target;

    public PlayListTracksViewControllerDismissable_ViewBinding(PlayListTracksViewControllerDismissable target, View source) {
        // Base-class fields are bound before this class's fields, so a failure there stops the
        // constructor before any field here is set.
        super(target, source);

        this.target = target;

        // Each lookup is required, so a missing id throws IllegalStateException with a message
        // naming the field, and a wrong element type fails on the cast inside
        // findRequiredViewAsType.
        target.draggableView = Utils.findRequiredViewAsType(source, R.id.draggable_view, "field 'draggableView'", DraggableView.class);
        target.clRootPlayList = Utils.findRequiredViewAsType(source, R.id.cl_root_playList, "field 'clRootPlayList'", CoordinatorLayout.class);
        target.rlRecyclerview = Utils.findRequiredViewAsType(source, R.id.rl_recyclerview, "field 'rlRecyclerview'", RelativeLayout.class);
        target.vProgressLoadingTrack = Utils.findRequiredViewAsType(source, R.id.v_progress_loading_track, "field 'vProgressLoadingTrack'", ProgressWheel.class);
        target.rlCastPlaygMessage = Utils.findRequiredViewAsType(source, R.id.rl_cast_playg_message, "field 'rlCastPlaygMessage'", RelativeLayout.class);
        target.rvTracks = Utils.findRequiredViewAsType(source, R.id.rv_tracks, "field 'rvTracks'", RecyclerView.class);
        target.ivMusicArtwork = Utils.findRequiredViewAsType(source, R.id.iv_music_artwork, "field 'ivMusicArtwork'", ImageView.class);
        target.rlControls = Utils.findRequiredViewAsType(source, R.id.rl_controls, "field 'rlControls'", RelativeLayout.class);
        target.btnPrevius = Utils.findRequiredViewAsType(source, R.id.btn_previus, "field 'btnPrevius'", ImageButton.class);
        target.btnPlayPause = Utils.findRequiredViewAsType(source, R.id.btn_play_pause, "field 'btnPlayPause'", ImageButton.class);
        target.btnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'btnNext'", ImageButton.class);
        target.flAspectRatio = Utils.findRequiredViewAsType(source, R.id.fl_aspectRatio, "field 'flAspectRatio'", AspectRatioFrameLayout.class);
        target.rlMediaPlayerContainer = Utils.findRequiredViewAsType(source, R.id.rl_media_player_container, "field 'rlMediaPlayerContainer'", RelativeLayout.class);
        // The seek bar must be the app's own CustomSeekBar widget. A plain SeekBar in the layout
        // would fail this cast.
        target.progressbarPlayng = Utils.findRequiredViewAsType(source, R.id.progressbar_playng, "field 'progressbarPlayng'", CustomSeekBar.class);
        // Shuffle and repeat use TintedImageButton, while the neighbouring playback buttons are
        // plain ImageButtons, so those two ids need the custom widget class.
        target.btnShuffle = Utils.findRequiredViewAsType(source, R.id.btn_shuffle, "field 'btnShuffle'", TintedImageButton.class);
        target.btnRepeat = Utils.findRequiredViewAsType(source, R.id.btn_repeat, "field 'btnRepeat'", TintedImageButton.class);
        target.btnFullScreen = Utils.findRequiredViewAsType(source, R.id.btn_full_screen, "field 'btnFullScreen'", ImageButton.class);
        // Only this lookup is untyped, so any View subclass under v_status_bar is accepted.
        target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
        target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
        target.btnMimimize = Utils.findRequiredViewAsType(source, R.id.btn_mimimize, "field 'btnMimimize'", ImageButton.class);
        target.btnAddPlaylist = Utils.findRequiredViewAsType(source, R.id.btn_add_playlist, "field 'btnAddPlaylist'", ImageButton.class);
        // The cast button must be an androidx.mediarouter MediaRouteButton; the same holds for
        // btnCastFull further down.
        target.btnCast = Utils.findRequiredViewAsType(source, R.id.btn_cast, "field 'btnCast'", MediaRouteButton.class);
        target.btnMore = Utils.findRequiredViewAsType(source, R.id.btn_more, "field 'btnMore'", ImageButton.class);
        // From here on, the lookups bind the full-screen copy of the player, reusing the
        // normal-panel ids with a _full suffix.
        target.flAspectRatioFull = Utils.findRequiredViewAsType(source, R.id.fl_aspectRatio_full, "field 'flAspectRatioFull'", AspectRatioFrameLayout.class);
        target.rlVideoFull = Utils.findRequiredViewAsType(source, R.id.rl_video_full, "field 'rlVideoFull'", RelativeLayout.class);
        target.ivMusicArtworkFull = Utils.findRequiredViewAsType(source, R.id.iv_music_artwork_full, "field 'ivMusicArtworkFull'", ImageView.class);
        target.btnMimimizeFull = Utils.findRequiredViewAsType(source, R.id.btn_mimimize_full, "field 'btnMimimizeFull'", ImageButton.class);
        target.btnAddPlaylistFull = Utils.findRequiredViewAsType(source, R.id.btn_add_playlist_full, "field 'btnAddPlaylistFull'", ImageButton.class);
        target.btnCastFull = Utils.findRequiredViewAsType(source, R.id.btn_cast_full, "field 'btnCastFull'", MediaRouteButton.class);
        target.btnMoreFull = Utils.findRequiredViewAsType(source, R.id.btn_more_full, "field 'btnMoreFull'", ImageButton.class);
        target.btnPreviusFull = Utils.findRequiredViewAsType(source, R.id.btn_previus_full, "field 'btnPreviusFull'", ImageButton.class);
        target.btnPlayPauseFull = Utils.findRequiredViewAsType(source, R.id.btn_play_pause_full, "field 'btnPlayPauseFull'", ImageButton.class);
        target.btnNextFull = Utils.findRequiredViewAsType(source, R.id.btn_next_full, "field 'btnNextFull'", ImageButton.class);
        target.btnShuffleFull = Utils.findRequiredViewAsType(source, R.id.btn_shuffle_full, "field 'btnShuffleFull'", TintedImageButton.class);
        target.btnRepeatFull = Utils.findRequiredViewAsType(source, R.id.btn_repeat_full, "field 'btnRepeatFull'", TintedImageButton.class);
        target.btnFullScreenFull = Utils.findRequiredViewAsType(source, R.id.btn_full_screen_full, "field 'btnFullScreenFull'", ImageButton.class);
        target.rlControlsFull = Utils.findRequiredViewAsType(source, R.id.rl_controls_full, "field 'rlControlsFull'", RelativeLayout.class);
        target.tvTitleFull = Utils.findRequiredViewAsType(source, R.id.tv_title_full, "field 'tvTitleFull'", TextView.class);
        target.tvTimeFull = Utils.findRequiredViewAsType(source, R.id.tv_time_full, "field 'tvTimeFull'", TextView.class);
        target.progressbarPlayngFull = Utils.findRequiredViewAsType(source, R.id.progressbar_playng_full, "field 'progressbarPlayngFull'", CustomSeekBar.class);
        target.tvTime = Utils.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
        // The field textureViewVideo is filled from the id iv_placeholder. The layout element with
        // that id must therefore be a TextureView, and renaming that id changes what this field
        // receives.
        target.textureViewVideo = Utils.findRequiredViewAsType(source, R.id.iv_placeholder, "field 'textureViewVideo'", TextureView.class);
        // simplePlaceholder is an ExoPlayer PlayerView, bound separately from the TextureView
        // above.
        target.simplePlaceholder = Utils.findRequiredViewAsType(source, R.id.simple_placeholder, "field 'simplePlaceholder'", PlayerView.class);
    }

    @Override
    public void unbind() {
        // Copy to a local before clearing this.target, so the nulling below still has the
        // controller to act on.
        PlayListTracksViewControllerDismissable target = this.target;
        if (target == null) {
            // Thrown on a repeated unbind, because the first call already set this.target to null.
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Clearing the reference before the fields means the binding reports itself as cleared,
        // even if later steps run into trouble.
        this.target = null;

        // Every field assigned in the constructor is nulled here, full-screen copies included, so
        // the controller holds no view references after unbind.
        target.draggableView = null;
        target.clRootPlayList = null;
        target.rlRecyclerview = null;
        target.vProgressLoadingTrack = null;
        target.rlCastPlaygMessage = null;
        target.rvTracks = null;
        target.ivMusicArtwork = null;
        target.rlControls = null;
        target.btnPrevius = null;
        target.btnPlayPause = null;
        target.btnNext = null;
        target.flAspectRatio = null;
        target.rlMediaPlayerContainer = null;
        target.progressbarPlayng = null;
        target.btnShuffle = null;
        target.btnRepeat = null;
        target.btnFullScreen = null;
        target.vStatusBar = null;
        target.rlStatusBar = null;
        target.btnMimimize = null;
        target.btnAddPlaylist = null;
        target.btnCast = null;
        target.btnMore = null;
        target.flAspectRatioFull = null;
        target.rlVideoFull = null;
        target.ivMusicArtworkFull = null;
        target.btnMimimizeFull = null;
        target.btnAddPlaylistFull = null;
        target.btnCastFull = null;
        target.btnMoreFull = null;
        target.btnPreviusFull = null;
        target.btnPlayPauseFull = null;
        target.btnNextFull = null;
        target.btnShuffleFull = null;
        target.btnRepeatFull = null;
        target.btnFullScreenFull = null;
        target.rlControlsFull = null;
        target.tvTitleFull = null;
        target.tvTimeFull = null;
        target.progressbarPlayngFull = null;
        target.tvTime = null;
        target.textureViewVideo = null;
        target.simplePlaceholder = null;

        // The superclass is released after this class's fields, the reverse of the constructor's
        // order.
        super.unbind();
    }
}
