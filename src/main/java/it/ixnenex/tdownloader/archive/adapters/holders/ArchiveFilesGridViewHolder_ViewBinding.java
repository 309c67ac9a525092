/*
 * Looks up each view the grid holder needs in the inflated item, stores it in the matching holder
 * field, and clears all of them on unbind. The constructor is reached through ButterKnife.bind and
 * keeps the holder so unbind can find it. Every lookup except the separator goes through
 * findRequiredView, which throws IllegalStateException naming the field when the id is missing.
 * The AsType variant also throws when the found view has the wrong class. The list binding extends
 * this class and calls both this constructor and this unbind.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class ArchiveFilesGridViewHolder_ViewBinding implements Unbinder {

    /**
     * Holder being bound. It is null after unbind, which is how a repeated unbind is detected.
     */
    private ArchiveFilesGridViewHolder target;

    public ArchiveFilesGridViewHolder_ViewBinding(ArchiveFilesGridViewHolder target, View source) {
        this.target = target;

        target.ivTypeFile = Utils.findRequiredViewAsType(source, R.id.iv_type_file, "field 'ivTypeFile'", ImageView.class);
        target.tvTypeFileExtension = Utils.findRequiredViewAsType(source, R.id.tv_type_file_extension, "field 'tvTypeFileExtension'", TextView.class);
        target.ivTypeFolderOrMusic = Utils.findRequiredViewAsType(source, R.id.iv_type_folder_or_music, "field 'ivTypeFolderOrMusic'", AppCompatImageView.class);
        target.rlDocumentFile = Utils.findRequiredViewAsType(source, R.id.rl_document_file, "field 'rlDocumentFile'", RelativeLayout.class);
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'tvSubTitle'", TextView.class);
        target.btnMenuItem = Utils.findRequiredViewAsType(source, R.id.btn_menu_item, "field 'btnMenuItem'", ImageButton.class);
        // Plain lookup with no cast, because the field is typed View.
        target.vMiddle = Utils.findRequiredView(source, R.id.v_middle, "field 'vMiddle'");
        target.ivThumbMultimedia = Utils.findRequiredViewAsType(source, R.id.iv_thumb_multimedia, "field 'ivThumbMultimedia'", ImageView.class);
        // optional: stays null when the layout has no separator
        target.vSeparator = source.findViewById(R.id.v_separator);
        target.rlDetails = Utils.findRequiredViewAsType(source, R.id.rl_details, "field 'rlDetails'", RelativeLayout.class);
        target.ivPlayIcon = Utils.findRequiredViewAsType(source, R.id.iv_play_icon, "field 'ivPlayIcon'", AppCompatImageView.class);
        target.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
        target.ivThumbAlbumMusic = Utils.findRequiredViewAsType(source, R.id.iv_thumb_album_music, "field 'ivThumbAlbumMusic'", ImageView.class);
        target.ivMultiselection = Utils.findRequiredViewAsType(source, R.id.iv_multiselection, "field 'ivMultiselection'", AppCompatImageView.class);
    }

    @Override
    public void unbind() {
        ArchiveFilesGridViewHolder target = this.target;
        // The field is cleared before the views, so a second call always fails here instead of
        // nulling the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // From here on the holder's fields read null, so adapter code that touches them after
        // unbind gets a NullPointerException.
        target.ivTypeFile = null;
        target.tvTypeFileExtension = null;
        target.ivTypeFolderOrMusic = null;
        target.rlDocumentFile = null;
        target.tvTitle = null;
        target.tvSubTitle = null;
        target.btnMenuItem = null;
        target.vMiddle = null;
        target.ivThumbMultimedia = null;
        target.vSeparator = null;
        target.rlDetails = null;
        target.ivPlayIcon = null;
        target.rlRoot = null;
        target.ivThumbAlbumMusic = null;
        target.ivMultiselection = null;
    }
}
