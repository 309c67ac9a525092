/*
 * Holder for one row of the archive file list, built on the grid holder. Its fields reuse the grid
 * field names and hide them. Code holding a reference typed as the grid holder reads the
 * superclass copies, while code typed as this class reads these. iv_multiselection and v_separator
 * exist only in the superclass.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class ArchiveFilesListViewHolder extends ArchiveFilesGridViewHolder {

    @BindView(R.id.iv_type_file)
    public ImageView ivTypeFile;

    @BindView(R.id.tv_type_file_extension)
    public TextView tvTypeFileExtension;

    @BindView(R.id.iv_type_folder_or_music)
    public AppCompatImageView ivTypeFolderOrMusic;

    @BindView(R.id.rl_document_file)
    public RelativeLayout rlDocumentFile;

    @BindView(R.id.tv_title)
    public TextView tvTitle;

    @BindView(R.id.tv_sub_title)
    public TextView tvSubTitle;

    @BindView(R.id.btn_menu_item)
    public ImageButton btnMenuItem;

    @BindView(R.id.v_middle)
    public View vMiddle;

    @BindView(R.id.iv_thumb_multimedia)
    public ImageView ivThumbMultimedia;

    @BindView(R.id.rl_details)
    RelativeLayout rlDetails;

    @BindView(R.id.iv_play_icon)
    public AppCompatImageView ivPlayIcon;

    @BindView(R.id.rl_root)
    public RelativeLayout rlRoot;

    @BindView(R.id.iv_thumb_album_music)
    public ImageView ivThumbAlbumMusic;

    /**
     * Row layout. It must also contain iv_multiselection, because the superclass binding requires
     * it.
     */
    public static int listLayoutRes = R.layout.archive_file_list_element_layout;

    public ArchiveFilesListViewHolder(View item) {
        super(item);
        // Second bind after the one in the superclass constructor. Both calls resolve the list
        // binding from the runtime class.
        ButterKnife.bind(this, item);
    }
}
