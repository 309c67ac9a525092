/*
 * Assigns each view field of PlaylistChooseRemoteTrackItemHolder from the row view by id and
 * clears them on unbind. Typed lookups go through Utils.findRequiredViewAsType, which throws on a
 * missing view or a wrong type. unbind works once, because it nulls target before clearing and a
 * second call throws.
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

public class PlaylistChooseRemoteTrackItemHolder_ViewBinding implements Unbinder {
    /**
     * Non-null until unbind, and serves as the marker that bindings are active.
     */
    private PlaylistChooseRemoteTrackItemHolder target;

    public PlaylistChooseRemoteTrackItemHolder_ViewBinding(PlaylistChooseRemoteTrackItemHolder target, View source) {
        this.target = target;

        // Lookups run in this order, and the first failure aborts the constructor with the earlier
        // fields already assigned.
        target.ivTypeFile = Utils.findRequiredViewAsType(source, R.id.iv_type_file, "field 'ivTypeFile'", ImageView.class);
        target.tvTypeFileExtension = Utils.findRequiredViewAsType(source, R.id.tv_type_file_extension, "field 'tvTypeFileExtension'", TextView.class);
        target.ivTypeFolderOrMusic = Utils.findRequiredViewAsType(source, R.id.iv_type_folder_or_music, "field 'ivTypeFolderOrMusic'", ImageView.class);
        target.ivThumbMultimedia = Utils.findRequiredViewAsType(source, R.id.iv_thumb_multimedia, "field 'ivThumbMultimedia'", ImageView.class);
        target.ivThumbAlbumMusic = Utils.findRequiredViewAsType(source, R.id.iv_thumb_album_music, "field 'ivThumbAlbumMusic'", ImageView.class);
        target.ivPlayIcon = Utils.findRequiredViewAsType(source, R.id.iv_play_icon, "field 'ivPlayIcon'", ImageView.class);
        target.rlDocumentFile = Utils.findRequiredViewAsType(source, R.id.rl_document_file, "field 'rlDocumentFile'", RelativeLayout.class);
        // Uses findRequiredView without a type, so only the view's presence is checked.
        target.vMiddle = Utils.findRequiredView(source, R.id.v_middle, "field 'vMiddle'");
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'tvSubTitle'", TextView.class);
        target.cbSelectElement = Utils.findRequiredViewAsType(source, R.id.cb_select_element, "field 'cbSelectElement'", AppCompatCheckBox.class);
        target.rlDetails = Utils.findRequiredViewAsType(source, R.id.rl_details, "field 'rlDetails'", RelativeLayout.class);
        target.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        // The local copy keeps the holder reachable for clearing after this.target is nulled.
        PlaylistChooseRemoteTrackItemHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping the holder's references to the row's views.
        target.ivTypeFile = null;
        target.tvTypeFileExtension = null;
        target.ivTypeFolderOrMusic = null;
        target.ivThumbMultimedia = null;
        target.ivThumbAlbumMusic = null;
        target.ivPlayIcon = null;
        target.rlDocumentFile = null;
        target.vMiddle = null;
        target.tvTitle = null;
        target.tvSubTitle = null;
        target.cbSelectElement = null;
        target.rlDetails = null;
        target.rlRoot = null;
    }
}
