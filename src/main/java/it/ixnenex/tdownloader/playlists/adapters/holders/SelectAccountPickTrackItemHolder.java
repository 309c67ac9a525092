/*
 * Holds the views of one cloud-account row in the pick-track flow: a logo, a type name, a user id
 * and the card root. ButterKnife binds each field in the constructor and fails on a missing view.
 */
package it.ixnenex.tdownloader.playlists.adapters.holders;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class SelectAccountPickTrackItemHolder extends RecyclerView.ViewHolder {

    /**
     * A mutable static shared by every instance, naming the layout these ids come from.
     */
    public static int layoutId = R.layout.select_account_pick_track_element_layout;
    @BindView(R.id.iv_logo)
    public AppCompatImageView ivLogo;
    @BindView(R.id.tv_cloud_type_name)
    public AppCompatTextView tvCloudTypeName;
    @BindView(R.id.tv_cloud_user_id)
    public AppCompatTextView tvCloudUserId;
    @BindView(R.id.rl_element_root)
    public CardView rlElementRoot;

    /**
     * The view must contain all four bound ids, or binding throws.
     */
    public SelectAccountPickTrackItemHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}
