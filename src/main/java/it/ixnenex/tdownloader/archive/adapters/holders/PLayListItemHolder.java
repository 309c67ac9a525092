/*
 * Holds the views of one playlist track row, bound by ButterKnife in the constructor. Two fields
 * use the app's own tinted widget classes, so the row layout must declare those classes or
 * subclasses. rl_root_playlist_item is typed LinearLayout, and its layout element must match that
 * type. All thirteen fields are required.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.view.widget.TintableImageView;
import it.ixnenex.tdownloader.view.widget.TintedImageButton;

public class PLayListItemHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.ib_more_options)
    public TintedImageButton ibMoreOptions;

    /**
     * Plain View, so the binding accepts any view class for this id.
     */
    @BindView(R.id.v_select_item)
    public View vSelectItem;

    @BindView(R.id.iv_thumb_video)
    public ImageView ivThumbVideo;

    @BindView(R.id.iv_thumb_album_music)
    public ImageView ivThumbAlbumMusic;

    @BindView(R.id.rl_thumb_track)
    public RelativeLayout rlThumbTrack;

    @BindView(R.id.tv_title_tack)
    public TextView tvTitleTack;

    @BindView(R.id.tv_sub_title_tack)
    public TextView tvSubTitleTack;

    @BindView(R.id.ll_track_details)
    public LinearLayout llTrackDetails;

    @BindView(R.id.rl_root_playlit_element)
    public RelativeLayout rlRootPlaylitElement;

    @BindView(R.id.iv_source_track)
    public TintableImageView ivSourceTrack;

    @BindView(R.id.rl_adv_mrect)
    public RelativeLayout rlAdvMrect;

    @BindView(R.id.rl_root_playlist_item)
    public LinearLayout rlRootPlaylistItem;

    @BindView(R.id.ll_adv_slot)
    public LinearLayout llAdvSlot;

    /**
     * Track row layout resource paired with this holder.
     */
    public static int trackLayoutRes = R.layout.playlist_track_element_layout;

    public PLayListItemHolder(View item) {
        super(item);
        ButterKnife.bind(this, item);
    }
}
