/*
 * Assigns each view field of PlayListChooseItemHolder from the row view by id and clears them on
 * unbind. Utils.findRequiredViewAsType throws when a view is missing or has the wrong type. A
 * second unbind call finds target null and throws.
 */
package it.ixnenex.tdownloader.playlists.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class PlayListChooseItemHolder_ViewBinding implements Unbinder {
    /**
     * Non-null until unbind, and serves as the marker that bindings are active.
     */
    private PlayListChooseItemHolder target;

    public PlayListChooseItemHolder_ViewBinding(PlayListChooseItemHolder target, View source) {
        this.target = target;

        // The first failing lookup aborts the constructor, leaving the fields assigned before it
        // already set.
        target.ivPlaylistIndicator = Utils.findRequiredViewAsType(source, R.id.iv_playlist_indicator, "field 'ivPlaylistIndicator'", ImageView.class);
        target.tvTitleTrack = Utils.findRequiredViewAsType(source, R.id.tv_title_track, "field 'tvTitleTrack'", TextView.class);
        target.tvSubtitleTrack = Utils.findRequiredViewAsType(source, R.id.tv_subtitle_track, "field 'tvSubtitleTrack'", TextView.class);
        target.rlRootPlaylistItem = Utils.findRequiredViewAsType(source, R.id.rl_root_playlist_item, "field 'rlRootPlaylistItem'", RelativeLayout.class);
        target.cbSelect = Utils.findRequiredViewAsType(source, R.id.cb_select, "field 'cbSelect'", AppCompatCheckBox.class);
    }

    @Override
    public void unbind() {
        // The local copy keeps the holder reachable for clearing after this.target is nulled.
        PlayListChooseItemHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivPlaylistIndicator = null;
        target.tvTitleTrack = null;
        target.tvSubtitleTrack = null;
        target.rlRootPlaylistItem = null;
        target.cbSelect = null;
    }
}
