/*
 * Assigns each view field of PlayListCatalogItemHolder from the row view by id and clears them on
 * unbind. Each lookup goes through Utils.findRequiredViewAsType, which throws when a view is
 * missing or has the wrong type. unbind works once: a second call finds target null and throws.
 */
package it.ixnenex.tdownloader.playlists.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class PlayListCatalogItemHolder_ViewBinding implements Unbinder {
    /**
     * Non-null until unbind, and serves as the marker that bindings are active.
     */
    private PlayListCatalogItemHolder target;

    public PlayListCatalogItemHolder_ViewBinding(PlayListCatalogItemHolder target, View source) {
        this.target = target;

        // The first failing lookup aborts the constructor, leaving the fields assigned before it
        // already set.
        target.ivPlaylistIndicator = Utils.findRequiredViewAsType(source, R.id.iv_playlist_indicator, "field 'ivPlaylistIndicator'", AppCompatImageView.class);
        target.tvTitlePlaylist = Utils.findRequiredViewAsType(source, R.id.tv_title_playlist, "field 'tvTitlePlaylist'", TextView.class);
        target.tvNumberTracks = Utils.findRequiredViewAsType(source, R.id.tv_number_tracks, "field 'tvNumberTracks'", TextView.class);
        target.btnOptions = Utils.findRequiredViewAsType(source, R.id.btn_options, "field 'btnOptions'", ImageButton.class);
        target.rlRootPlaylistItem = Utils.findRequiredViewAsType(source, R.id.rl_root_playlist_item, "field 'rlRootPlaylistItem'", RelativeLayout.class);
        target.llAdvSlot = Utils.findRequiredViewAsType(source, R.id.ll_adv_slot, "field 'llAdvSlot'", LinearLayout.class);
        target.rlAdvMrect = Utils.findRequiredViewAsType(source, R.id.rl_adv_mrect, "field 'rlAdvMrect'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        // The local copy keeps the holder reachable for clearing after this.target is nulled.
        PlayListCatalogItemHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping the holder's references to the row's views.
        target.ivPlaylistIndicator = null;
        target.tvTitlePlaylist = null;
        target.tvNumberTracks = null;
        target.btnOptions = null;
        target.rlRootPlaylistItem = null;
        target.llAdvSlot = null;
        target.rlAdvMrect = null;
    }
}
