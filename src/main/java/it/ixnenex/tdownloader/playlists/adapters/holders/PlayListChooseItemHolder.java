/*
 * Holds the views of one row in the playlist-choosing list, including a selection checkbox, so an
 * adapter can fill them directly. ButterKnife binds every annotated field in the constructor and
 * fails on a missing view.
 */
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

public class PlayListChooseItemHolder extends RecyclerView.ViewHolder {

    /**
     * A mutable static shared by every instance, naming the layout these ids come from.
     */
    public static int layoutId = R.layout.playlist_choose_element_layout;

    @BindView(R.id.iv_playlist_indicator)
    public ImageView ivPlaylistIndicator;
    @BindView(R.id.tv_title_track)
    public TextView tvTitleTrack;
    @BindView(R.id.tv_subtitle_track)
    public TextView tvSubtitleTrack;
    @BindView(R.id.rl_root_playlist_item)
    public RelativeLayout rlRootPlaylistItem;
    @BindView(R.id.cb_select)
    public AppCompatCheckBox cbSelect;

    /**
     * The view must contain all five bound ids, or binding throws.
     */
    public PlayListChooseItemHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }
}
