/*
 * Assigns each view field of PLayListDetailTrackItemHolder from the row view by id and clears them
 * again on unbind. The constructor looks up every id through Utils.findRequiredViewAsType, which
 * throws if the view is absent or of the wrong type and puts the quoted field name in the message.
 * unbind works once: it nulls the stored target first, so a second call fails the null check and
 * throws.
 */
package it.ixnenex.tdownloader.playlists.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.view.widget.TintableImageView;

public class PLayListDetailTrackItemHolder_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind, and serves as the marker that bindings are still
     * active.
     */
    private PLayListDetailTrackItemHolder target;

    public PLayListDetailTrackItemHolder_ViewBinding(PLayListDetailTrackItemHolder target, View source) {
        this.target = target;

        // Lookups run in this order, and the first failing id aborts the constructor, leaving the
        // fields assigned before it already set.
        target.ibMoreOptions = Utils.findRequiredViewAsType(source, R.id.ib_more_options, "field 'ibMoreOptions'", ImageButton.class);
        target.ivThumbVideo = Utils.findRequiredViewAsType(source, R.id.iv_thumb_video, "field 'ivThumbVideo'", ImageView.class);
        target.ivThumbAlbumMusic = Utils.findRequiredViewAsType(source, R.id.iv_thumb_album_music, "field 'ivThumbAlbumMusic'", ImageView.class);
        target.rlThumbTrack = Utils.findRequiredViewAsType(source, R.id.rl_thumb_track, "field 'rlThumbTrack'", RelativeLayout.class);
        target.tvTitleTack = Utils.findRequiredViewAsType(source, R.id.tv_title_tack, "field 'tvTitleTack'", TextView.class);
        target.tvSubTitleTack = Utils.findRequiredViewAsType(source, R.id.tv_sub_title_tack, "field 'tvSubTitleTack'", TextView.class);
        target.llTrackDetails = Utils.findRequiredViewAsType(source, R.id.ll_track_details, "field 'llTrackDetails'", LinearLayout.class);
        target.rlRootPlaylitElement = Utils.findRequiredViewAsType(source, R.id.rl_root_playlit_element, "field 'rlRootPlaylitElement'", RelativeLayout.class);
        target.ivMultiselection = Utils.findRequiredViewAsType(source, R.id.iv_multiselection, "field 'ivMultiselection'", ImageView.class);
        // This lookup requires the custom TintableImageView type, not just any ImageView.
        target.ivSourceTrack = Utils.findRequiredViewAsType(source, R.id.iv_source_track, "field 'ivSourceTrack'", TintableImageView.class);
        target.ivDrag = Utils.findRequiredViewAsType(source, R.id.iv_drag, "field 'ivDrag'", AppCompatImageView.class);
    }

    @Override
    public void unbind() {
        // A local copy lets the fields still be cleared after this.target is nulled.
        PLayListDetailTrackItemHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping the holder's references to the row's views.
        target.ibMoreOptions = null;
        target.ivThumbVideo = null;
        target.ivThumbAlbumMusic = null;
        target.rlThumbTrack = null;
        target.tvTitleTack = null;
        target.tvSubTitleTack = null;
        target.llTrackDetails = null;
        target.rlRootPlaylitElement = null;
        target.ivMultiselection = null;
        target.ivSourceTrack = null;
        target.ivDrag = null;
    }
}
