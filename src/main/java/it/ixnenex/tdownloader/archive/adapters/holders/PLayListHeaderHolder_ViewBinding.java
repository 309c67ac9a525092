/*
 * Looks up the header holder's two text views and nulls them on unbind. Binding throws
 * IllegalStateException if either id is missing or is not a TextView. The stored holder reference
 * records whether unbind has already run.
 */
package it.ixnenex.tdownloader.archive.adapters.holders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import it.ixnenex.amerigo.R;

public class PLayListHeaderHolder_ViewBinding implements Unbinder {

    private PLayListHeaderHolder target;

    public PLayListHeaderHolder_ViewBinding(PLayListHeaderHolder target, View source) {
        this.target = target;

        target.tvSongPlayng = Utils.findRequiredViewAsType(source, R.id.tv_song_playng, "field 'tvSongPlayng'", TextView.class);
        target.tvNamePlaylistAndElementsInPlaylist = Utils.findRequiredViewAsType(source, R.id.tv_name_playlist_and_elements_in_playlist, "field 'tvNamePlaylistAndElementsInPlaylist'", TextView.class);
    }

    @Override
    public void unbind() {
        PLayListHeaderHolder target = this.target;
        // A repeated unbind throws here because the reference was cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvSongPlayng = null;
        target.tvNamePlaylistAndElementsInPlaylist = null;
    }
}
