/*
 * Contract for a track the player can use: its id, title and path, plus an ExoPlayer MediaSource
 * or a resolved Uri, each delivered asynchronously as a Single.
 */
package it.ixnenex.tdownloader.playlists;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import io.reactivex.Single;

public interface PlayableSource {
    String getPath();

    BasePlayableSource asPlayable();

    String getTitle();

    String getSourceId();

    Single<MediaSource> prepareMediaSource(Handler mainHandler, MediaSourceEventListener mediaDataSourceFactory);

    Single<Uri> resolveUri();
}
