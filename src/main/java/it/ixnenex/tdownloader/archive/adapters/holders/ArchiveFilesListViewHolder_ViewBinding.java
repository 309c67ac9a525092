/*
 * Fills both the hidden superclass fields and the same-named fields of a list holder, then clears
 * both sets on unbind. The superclass constructor runs first and does all the grid lookups,
 * including the required iv_multiselection and the optional v_separator. A list layout missing any
 * required id therefore fails there, before any line here runs. This constructor then repeats the
 * lookups and writes the results into the fields declared by the list holder, since the typed
 * reference target16 resolves to those.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class ArchiveFilesListViewHolder_ViewBinding extends ArchiveFilesGridViewHolder_ViewBinding {

    /**
     * Same holder the superclass binding keeps, but typed as the list holder so that the field
     * writes below reach its own fields.
     */
    private ArchiveFilesListViewHolder target16;

    public ArchiveFilesListViewHolder_ViewBinding(ArchiveFilesListViewHolder target16,
            View source) {
        super(target16, source);

        this.target16 = target16;

        target16.ivTypeFile = Utils.findRequiredViewAsType(source, R.id.iv_type_file, "field 'ivTypeFile'", ImageView.class);
        target16.tvTypeFileExtension = Utils.findRequiredViewAsType(source, R.id.tv_type_file_extension, "field 'tvTypeFileExtension'", TextView.class);
        target16.ivTypeFolderOrMusic = Utils.findRequiredViewAsType(source, R.id.iv_type_folder_or_music, "field 'ivTypeFolderOrMusic'", AppCompatImageView.class);
        target16.rlDocumentFile = Utils.findRequiredViewAsType(source, R.id.rl_document_file, "field 'rlDocumentFile'", RelativeLayout.class);
        target16.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target16.tvSubTitle = Utils.findRequiredViewAsType(source, R.id.tv_sub_title, "field 'tvSubTitle'", TextView.class);
        target16.btnMenuItem = Utils.findRequiredViewAsType(source, R.id.btn_menu_item, "field 'btnMenuItem'", ImageButton.class);
        target16.vMiddle = Utils.findRequiredView(source, R.id.v_middle, "field 'vMiddle'");
        target16.ivThumbMultimedia = Utils.findRequiredViewAsType(source, R.id.iv_thumb_multimedia, "field 'ivThumbMultimedia'", ImageView.class);
        target16.rlDetails = Utils.findRequiredViewAsType(source, R.id.rl_details, "field 'rlDetails'", RelativeLayout.class);
        target16.ivPlayIcon = Utils.findRequiredViewAsType(source, R.id.iv_play_icon, "field 'ivPlayIcon'", AppCompatImageView.class);
        target16.rlRoot = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rlRoot'", RelativeLayout.class);
        target16.ivThumbAlbumMusic = Utils.findRequiredViewAsType(source, R.id.iv_thumb_album_music, "field 'ivThumbAlbumMusic'", ImageView.class);
    }

    @Override
    public void unbind() {
        ArchiveFilesListViewHolder target16 = this.target16;
        // Checked before calling super, so a repeated unbind throws here. The superclass check
        // would throw as well, since both references are cleared on the first call.
        if (target16 == null) throw new IllegalStateException("Bindings already cleared.");
        this.target16 = null;

        target16.ivTypeFile = null;
        target16.tvTypeFileExtension = null;
        target16.ivTypeFolderOrMusic = null;
        target16.rlDocumentFile = null;
        target16.tvTitle = null;
        target16.tvSubTitle = null;
        target16.btnMenuItem = null;
        target16.vMiddle = null;
        target16.ivThumbMultimedia = null;
        target16.rlDetails = null;
        target16.ivPlayIcon = null;
        target16.rlRoot = null;
        target16.ivThumbAlbumMusic = null;

        // Clears the superclass copies of the fields and the superclass's own reference to the
        // holder.
        super.unbind();
    }
}
