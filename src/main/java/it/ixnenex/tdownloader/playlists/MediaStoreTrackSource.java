/*
 * Adapts a media-store playlist track into a playable source whose URI is parsed from the track's
 * stored URL string. The media source is built from that same URL plus an extension derived from
 * the track's mime type. getSourceId and getPath both report the mime type.
 */
package it.ixnenex.tdownloader.playlists;

import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import io.reactivex.Single;

import it.ixnenex.tdownloader.model.PlaylistTrackMetadataMediaStore;
import it.ixnenex.tdownloader.download2.MediaSourceFactory;

public class MediaStoreTrackSource extends BasePlayableSource<PlaylistTrackMetadataMediaStore> {

    public MediaStoreTrackSource(PlaylistTrackMetadataMediaStore track) {
        super(track);
    }

    @Override
    public Single<Uri> resolveUri() {
        return Single.just(Uri.parse(value.getUrlFile()));
    }

    @Override
    public String getSourceId() {
        return value.getMimeType();
    }

    @Override
    public Single<MediaSource> prepareMediaSource(Handler handler, MediaSourceEventListener listener) {
        // Parses the URL again rather than reusing resolveUri, and builds the source only when the
        // Single is subscribed.
        return Single.fromCallable(() -> MediaSourceFactory.createMediaSource(Uri.parse(value.getUrlFile()), getExtension(), handler, listener));
    }

    @Override
    public String getPath() {
        return value.getMimeType();
    }

    @Override
    public String getTitle() {
        return value.getTitle();
    }

    /**
     * Retrieves the extension based on the mime type.
     *
     * @return the extension of the media file.
     */
    public String getExtension() {
      // MimeTypeMap returns null for an unknown or null mime type, so the extension handed to the
      // factory can be null.
      return MimeTypeMap.getSingleton().getExtensionFromMimeType(value.getMimeType());
    }
}
