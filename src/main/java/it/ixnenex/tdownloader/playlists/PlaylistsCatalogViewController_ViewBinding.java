/*
 * Connects the controller's view fields to views in an inflated layout and later clears them. The
 * constructor first lets the base binding handle the inherited fields, then looks up each id under
 * source and assigns it to the matching field, cast to its declared type; a missing required view
 * makes ButterKnife's lookup throw, naming the quoted field in the message. unbind sets the same
 * fields to null, forgets the target and then calls the base unbind, so each binding can be
 * unbound only once.
 */
package it.ixnenex.tdownloader.playlists;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.appbar.AppBarLayout;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.abstractclass.BaseMasterSectionMenuViewController_ViewBinding;

public class PlaylistsCatalogViewController_ViewBinding extends BaseMasterSectionMenuViewController_ViewBinding {
  /**
   * Kept only so that unbind can clear the fields; it is set to null during unbind.
   */
  private PlaylistsCatalogViewController target;

  public PlaylistsCatalogViewController_ViewBinding(PlaylistsCatalogViewController target,
      View source) {
    super(target, source);

    this.target = target;

    target.rvMenuApp = Utils.findRequiredViewAsType(source, R.id.rv_menu_app, "field 'rvMenuApp'", RecyclerView.class);
    target.vStatusBar = Utils.findRequiredView(source, R.id.v_status_bar, "field 'vStatusBar'");
    target.rlStatusBar = Utils.findRequiredViewAsType(source, R.id.rl_status_bar, "field 'rlStatusBar'", RelativeLayout.class);
    target.ablToolbar = Utils.findRequiredViewAsType(source, R.id.abl_toolbar, "field 'ablToolbar'", AppBarLayout.class);
    target.rvPlaylists = Utils.findRequiredViewAsType(source, R.id.rv_playlists, "field 'rvPlaylists'", RecyclerView.class);
    target.tabShadow = Utils.findRequiredViewAsType(source, R.id.tab_shadow, "field 'tabShadow'", ImageView.class);
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
    target.bottomsheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'bottomsheet'", BottomSheetLayout.class);
    target.ivNoTracks = Utils.findRequiredViewAsType(source, R.id.iv_no_tracks, "field 'ivNoTracks'", ImageView.class);
    target.tvNoTracksTitle = Utils.findRequiredViewAsType(source, R.id.tv_no_tracks_title, "field 'tvNoTracksTitle'", TextView.class);
    target.tvNoCloudSubtitle = Utils.findRequiredViewAsType(source, R.id.tv_no_cloud_subtitle, "field 'tvNoCloudSubtitle'", TextView.class);
    target.rlNoTracks = Utils.findRequiredViewAsType(source, R.id.rl_no_tracks, "field 'rlNoTracks'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    PlaylistsCatalogViewController target = this.target;
    // A second call to unbind throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvMenuApp = null;
    target.vStatusBar = null;
    target.rlStatusBar = null;
    target.ablToolbar = null;
    target.rvPlaylists = null;
    target.tabShadow = null;
    target.fab = null;
    target.bottomsheet = null;
    target.ivNoTracks = null;
    target.tvNoTracksTitle = null;
    target.tvNoCloudSubtitle = null;
    target.rlNoTracks = null;

    // The base class's fields are cleared after this class's own fields.
    super.unbind();
  }
}
