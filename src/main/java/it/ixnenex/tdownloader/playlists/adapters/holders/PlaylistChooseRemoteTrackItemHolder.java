package it.ixnenex.tdownloader.playlists.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

/**
 * Holds the views of one row in the remote track picker: file-type icons, an extension label,
 * thumbnails, a play icon, titles and a selection checkbox. The constructor binds every annotated
 * field through ButterKnife and fails if the row lacks any of them.
 */
public class PlaylistChooseRemoteTrackItemHolder extends RecyclerView.ViewHolder {

    /**
     * A mutable static shared by every instance, naming the layout these ids come from.
     */
    public static int layoutId = R.layout.playlist_choose_track_remote_element_layout;

    @BindView(R.id.iv_type_file)
    public ImageView ivTypeFile;
    @BindView(R.id.tv_type_file_extension)
    public TextView tvTypeFileExtension;
    @BindView(R.id.iv_type_folder_or_music)
    public ImageView ivTypeFolderOrMusic;
    @BindView(R.id.iv_thumb_multimedia)
    public ImageView ivThumbMultimedia;
    @BindView(R.id.iv_thumb_album_music)
    public ImageView ivThumbAlbumMusic;
    @BindView(R.id.iv_play_icon)
    public ImageView ivPlayIcon;
    @BindView(R.id.rl_document_file)
    public RelativeLayout rlDocumentFile;
    /**
     * Bound as a plain View, so any view type with this id is accepted.
     */
    @BindView(R.id.v_middle)
    public View vMiddle;

    @BindView(R.id.tv_title)
    public TextView tvTitle;
    @BindView(R.id.tv_sub_title)
    public TextView tvSubTitle;
    @BindView(R.id.cb_select_element)
    public AppCompatCheckBox cbSelectElement;
    @BindView(R.id.rl_details)
    public RelativeLayout rlDetails;
    @BindView(R.id.rl_root)
    public RelativeLayout rlRoot;

    /**
     * The view must contain all thirteen bound ids, or binding throws.
     */
    public PlaylistChooseRemoteTrackItemHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}
