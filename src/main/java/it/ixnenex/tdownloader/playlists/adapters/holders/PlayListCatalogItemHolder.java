/*
 * Holds the views of one playlist row in the catalog list, so an adapter can fill them without
 * looking them up again. The constructor binds every annotated field through ButterKnife, failing
 * if a required view is missing.
 */
package it.ixnenex.tdownloader.playlists.adapters.holders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class PlayListCatalogItemHolder extends RecyclerView.ViewHolder {

    /**
     * A mutable static shared by every instance, naming the layout these ids come from.
     */
    public static int layoutId = R.layout.playlist_catalog_element_layout;

    @BindView(R.id.iv_playlist_indicator)
    public AppCompatImageView ivPlaylistIndicator;
    @BindView(R.id.tv_title_playlist)
    public TextView tvTitlePlaylist;
    @BindView(R.id.tv_number_tracks)
    public TextView tvNumberTracks;
    @BindView(R.id.btn_options)
    public ImageButton btnOptions;
    @BindView(R.id.rl_root_playlist_item)
    public RelativeLayout rlRootPlaylistItem;
    @BindView(R.id.ll_adv_slot)
    public LinearLayout llAdvSlot;
    @BindView(R.id.rl_adv_mrect)
    public RelativeLayout rlAdvMrect;

    /**
     * The view must contain all seven bound ids, or binding throws.
     */
    public PlayListCatalogItemHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}
