package it.ixnenex.tdownloader.playlists;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.e0;
import com.google.android.exoplayer2.source.g0;

import i.a.z;

/**
 * A track that can be played, identified by path, title and source id.
 */
public interface PlayableSource {
    String getPath();

    /**
     * Gives the same source as its BasePlayableSource base type.
     */
    BasePlayableSource asPlayable();

    String getTitle();

    String getSourceId();

    z<e0> prepareMediaSource(Handler mainHandler, g0 mediaDataSourceFactory);

    z<Uri> resolveUri();
}
