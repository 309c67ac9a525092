/*
 * Holds references to the child views of one grid cell in the archive file list, so a RecyclerView
 * adapter can fill them without repeated lookups. The constructor hands the inflated item to
 * ButterKnife, which fills every annotated field. Fields without the public modifier can be
 * reached only from this package.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class ArchiveFilesGridViewHolder extends RecyclerView.ViewHolder {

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

    @BindView(R.id.v_separator)
    View vSeparator;

    @BindView(R.id.rl_details)
    RelativeLayout rlDetails;

    @BindView(R.id.iv_play_icon)
    public AppCompatImageView ivPlayIcon;

    @BindView(R.id.rl_root)
    public RelativeLayout rlRoot;

    @BindView(R.id.iv_thumb_album_music)
    public ImageView ivThumbAlbumMusic;

    @BindView(R.id.iv_multiselection)
    public AppCompatImageView ivMultiselection;

    /**
     * Layout resource paired with this holder. It must contain every id bound here, because only
     * v_separator may be absent.
     */
    public static int gridLayoutRes = R.layout.archive_file_element_layout;

    public ArchiveFilesGridViewHolder(View item) {
        super(item);
        // ButterKnife picks the binding from the runtime class, so for a subclass this call
        // already runs the subclass binding.
        ButterKnife.bind(this, item);
    }
}
