/*
 * Holds the views of one track row in a playlist's detail list, so an adapter can fill them
 * without looking them up again. The constructor binds every annotated field through ButterKnife,
 * which fails if the row lacks a required view.
 */
package it.ixnenex.tdownloader.playlists.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.view.widget.TintableImageView;

public class PLayListDetailTrackItemHolder extends RecyclerView.ViewHolder {

    /**
     * A mutable static shared by every instance, naming the layout whose ids the fields below
     * expect.
     */
    public static int layoutId = R.layout.playlist_details_track_element_layout;
    @BindView(R.id.ib_more_options)
    public ImageButton ibMoreOptions;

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

    @BindView(R.id.iv_multiselection)
    public ImageView ivMultiselection;
    @BindView(R.id.iv_source_track)
    public TintableImageView ivSourceTrack;

    @BindView(R.id.iv_drag)
    public AppCompatImageView ivDrag;

    /**
     * The view must contain every bound id, for example one inflated from layoutId. Otherwise
     * binding throws before the holder can be used.
     */
    public PLayListDetailTrackItemHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}
