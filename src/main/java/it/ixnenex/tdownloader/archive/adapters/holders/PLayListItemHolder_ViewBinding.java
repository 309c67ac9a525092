/*
 * Resolves the playlist track holder's thirteen views from the inflated row, stores them in its
 * fields, and nulls them on unbind. Each lookup is required and throws IllegalStateException
 * naming the field when the id is absent. The typed lookups also throw when the view is not an
 * instance of the field's class. The holder reference is the only state, and unbind clears it
 * first.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.view.widget.TintableImageView;
import it.ixnenex.tdownloader.view.widget.TintedImageButton;

public class PLayListItemHolder_ViewBinding implements Unbinder {

    /**
     * Null after unbind, which is how a second unbind is rejected.
     */
    private PLayListItemHolder target;

    public PLayListItemHolder_ViewBinding(PLayListItemHolder target, View source) {
        this.target = target;

        // Checked against the app's TintedImageButton, so a plain framework ImageButton in the
        // layout fails this cast.
        target.ibMoreOptions = Utils.findRequiredViewAsType(source, R.id.ib_more_options, "field 'ibMoreOptions'", TintedImageButton.class);
        // Untyped lookup, since the field is plain View.
        target.vSelectItem = Utils.findRequiredView(source, R.id.v_select_item, "field 'vSelectItem'");
        target.ivThumbVideo = Utils.findRequiredViewAsType(source, R.id.iv_thumb_video, "field 'ivThumbVideo'", ImageView.class);
        target.ivThumbAlbumMusic = Utils.findRequiredViewAsType(source, R.id.iv_thumb_album_music, "field 'ivThumbAlbumMusic'", ImageView.class);
        target.rlThumbTrack = Utils.findRequiredViewAsType(source, R.id.rl_thumb_track, "field 'rlThumbTrack'", RelativeLayout.class);
        target.tvTitleTack = Utils.findRequiredViewAsType(source, R.id.tv_title_tack, "field 'tvTitleTack'", TextView.class);
        target.tvSubTitleTack = Utils.findRequiredViewAsType(source, R.id.tv_sub_title_tack, "field 'tvSubTitleTack'", TextView.class);
        target.llTrackDetails = Utils.findRequiredViewAsType(source, R.id.ll_track_details, "field 'llTrackDetails'", LinearLayout.class);
        target.rlRootPlaylitElement = Utils.findRequiredViewAsType(source, R.id.rl_root_playlit_element, "field 'rlRootPlaylitElement'", RelativeLayout.class);
        target.ivSourceTrack = Utils.findRequiredViewAsType(source, R.id.iv_source_track, "field 'ivSourceTrack'", TintableImageView.class);
        target.rlAdvMrect = Utils.findRequiredViewAsType(source, R.id.rl_adv_mrect, "field 'rlAdvMrect'", RelativeLayout.class);
        // The id carries an rl prefix, but the check is against LinearLayout, following the
        // field's declared type.
        target.rlRootPlaylistItem = Utils.findRequiredViewAsType(source, R.id.rl_root_playlist_item, "field 'rlRootPlaylistItem'", LinearLayout.class);
        target.llAdvSlot = Utils.findRequiredViewAsType(source, R.id.ll_adv_slot, "field 'llAdvSlot'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        PLayListItemHolder target = this.target;
        // Throws on a repeated call because the first call nulled the reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Adapter code that reads these fields after unbind gets null.
        target.ibMoreOptions = null;
        target.vSelectItem = null;
        target.ivThumbVideo = null;
        target.ivThumbAlbumMusic = null;
        target.rlThumbTrack = null;
        target.tvTitleTack = null;
        target.tvSubTitleTack = null;
        target.llTrackDetails = null;
        target.rlRootPlaylitElement = null;
        target.ivSourceTrack = null;
        target.rlAdvMrect = null;
        target.rlRootPlaylistItem = null;
        target.llAdvSlot = null;
    }
}
