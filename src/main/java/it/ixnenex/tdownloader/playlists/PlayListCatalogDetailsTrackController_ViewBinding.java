/*
 * Binds the views of one playlist-details screen from an inflated layout onto fields of a
 * PlayListCatalogDetailsTrackController, then clears them again on unbind. The constructor first
 * lets BaseController_ViewBinding bind the base-class fields. It then looks up each view by its
 * R.id and assigns it to the matching controller field. unbind reverses this: it drops the target,
 * nulls every field assigned here, and finally delegates to the superclass.
 */
package it.ixnenex.tdownloader.playlists;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseController_ViewBinding;

/**
 * Each field assigned here must be visible from this package, since the binding writes straight
 * into the controller instead of going through setters.
 */
public class PlayListCatalogDetailsTrackController_ViewBinding extends BaseController_ViewBinding {
    /**
     * Holds the controller while bindings are live; setting it to null in unbind is what marks
     * this binding as already cleared.
     */
    private PlayListCatalogDetailsTrackController target;

    public PlayListCatalogDetailsTrackController_ViewBinding(PlayListCatalogDetailsTrackController target, View source) {
        // The superclass binds first, so if one of its views is missing the exception is thrown
        // before any field below is touched.
        super(target, source);

        this.target = target;

        // findRequiredView returns an untyped View; when the id is absent from source, Butter
        // Knife throws an IllegalStateException that names vStatusBar through the description
        // string.
        target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
        // findRequiredViewAsType also casts to the given class, so a layout element of a different
        // type fails at bind time rather than later at use.
        target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
        target.rvPlaylistsTracks = Utils.findRequiredViewAsType(source, R.id.rv_playlists_tracks, "field 'rvPlaylistsTracks'", RecyclerView.class);
        target.ivNoTracks = Utils.findRequiredViewAsType(source, R.id.iv_no_tracks, "field 'ivNoTracks'", ImageView.class);
        target.tvNoTracksTitle = Utils.findRequiredViewAsType(source, R.id.tv_no_tracks_title, "field 'tvNoTracksTitle'", TextView.class);
        target.tvNoCloudSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_no_cloud_subtitle, "field 'tvNoCloudSubtitle'", TextView.class);
        target.rlNoTracks = Utils.findRequiredViewAsType(source, R.id.rl_no_tracks, "field 'rlNoTracks'", RelativeLayout.class);
        target.bottomsheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'", BottomSheetLayout.class);
        target.fabCloud = Utils.findRequiredViewAsType(source, R.id.fab_cloud, "field 'fabCloud'", FloatingActionButton.class);
        target.fabLocal = Utils.findRequiredViewAsType(source, R.id.fab_local, "field 'fabLocal'", FloatingActionButton.class);
        // Unlike fabCloud and fabLocal above, this id must resolve to a FloatingActionMenu, not a
        // FloatingActionButton.
        target.fabAddTracks = Utils.findRequiredViewAsType(source, R.id.fab_add_tracks, "field 'fabAddTracks'", FloatingActionMenu.class);
        target.tvTitlePlaylist = Utils.findRequiredViewAsType(source, R.id.tv_title_playlist, "field 'tvTitlePlaylist'", TextView.class);
        target.tvSubtitlePlaylist = Utils.findRequiredViewAsType(source, R.id.tv_subtitle_playlist, "field 'tvSubtitlePlaylist'", TextView.class);
        target.rlHeader = Utils.findRequiredViewAsType(source, R.id.rl_header, "field 'rlHeader'", RelativeLayout.class);
        target.rlTypesElements = Utils.findRequiredViewAsType(source, R.id.rl_types_elements, "field 'rlTypesElements'", RelativeLayout.class);
        target.fabActionPlaylist = Utils.findRequiredViewAsType(source, R.id.fab_action_playlist, "field 'fabActionPlaylist'", FloatingActionButton.class);
        target.tvTypeElements = Utils.findRequiredViewAsType(source, R.id.tv_type_elements, "field 'tvTypeElements'", TextView.class);
        target.rlContentData = Utils.findRequiredViewAsType(source, R.id.rl_content_data, "field 'rlContentData'", RelativeLayout.class);
        target.fabActionPlaylistShuffle = Utils.findRequiredViewAsType(source, R.id.fab_action_playlist_shuffle, "field 'fabActionPlaylistShuffle'", FloatingActionButton.class);
    }

    @Override
    public void unbind() {
        // A local copy keeps the controller reachable for the nulling below after the field itself
        // has been cleared.
        PlayListCatalogDetailsTrackController target = this.target;
        if (target == null) {
            // Calling unbind a second time lands here, because the first call left this.target
            // null.
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.vStatusBar = null;
        target.rlStatusBar = null;
        target.toolbar = null;
        target.ablToolbar = null;
        target.rvPlaylistsTracks = null;
        target.ivNoTracks = null;
        target.tvNoTracksTitle = null;
        target.tvNoCloudSubtitle = null;
        target.rlNoTracks = null;
        target.bottomsheet = null;
        target.fabCloud = null;
        target.fabLocal = null;
        target.fabAddTracks = null;
        target.tvTitlePlaylist = null;
        target.tvSubtitlePlaylist = null;
        target.rlHeader = null;
        target.rlTypesElements = null;
        target.fabActionPlaylist = null;
        target.tvTypeElements = null;
        target.rlContentData = null;
        target.fabActionPlaylistShuffle = null;

        // The superclass unbinds last, after this class's own fields, which reverses the
        // constructor's order.
        super.unbind();
    }
}
