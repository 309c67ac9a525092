/*
 * Holds the two text views of a playlist header row, filled by ButterKnife in the constructor.
 * Both ids are required in the header layout.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import it.ixnenex.amerigo.R;

public class PLayListHeaderHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.tv_song_playng)
    public TextView tvSongPlayng;

    @BindView(R.id.tv_name_playlist_and_elements_in_playlist)
    public TextView tvNamePlaylistAndElementsInPlaylist;

    /**
     * Layout resource paired with this header holder.
     */
    public static int headerLayoutRes = R.layout.playlist_header_element_layout;

    public PLayListHeaderHolder(View item) {
        super(item);
        ButterKnife.bind(this, item);
    }
}
