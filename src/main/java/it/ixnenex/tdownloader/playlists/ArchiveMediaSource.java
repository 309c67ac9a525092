/*
 * Plays an archived download through its HLS playlist file. The resolved Uri and the prepared
 * media source both come from the local path returned by getPathToHlsFileM3U8. The source id, path
 * and title are read from other fields of the same FileMetadataArchive.
 */
package it.ixnenex.tdownloader.playlists;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import io.reactivex.Single;

import it.ixnenex.tdownloader.download2.MediaSourceFactory;
import it.ixnenex.tdownloader.model.FileMetadataArchive;

import java.io.File;

public class ArchiveMediaSource extends BasePlayableSource<FileMetadataArchive> {

    /**
     * Null unless the two-argument constructor was used; when set, getTitle returns it instead of
     * the archive's file name.
     */
    private String titleOverride;

    public ArchiveMediaSource(FileMetadataArchive value) {
        super(value);
    }

    public ArchiveMediaSource(FileMetadataArchive value, String title) {
        super(value);

        titleOverride = title;

    }

    @Override
    public Single<Uri> resolveUri() {
        // Single.just builds the Uri when this method is called, not when the Single is
        // subscribed.
        return Single.just(Uri.fromFile(new File(value.getPathToHlsFileM3U8())));
    }

    @Override
    public String getSourceId() {
        return value.getMimeTypeFile();
    }

    @Override
    public Single<MediaSource> prepareMediaSource(Handler handler, MediaSourceEventListener eventListener) {
        // fromCallable waits until subscription to create the source, so a failure inside
        // MediaSourceFactory reaches the subscriber as an error.
        return Single.fromCallable(() -> {
            return MediaSourceFactory.createMediaSource(Uri.fromFile(new File(value.getPathToHlsFileM3U8())), "", handler, eventListener);
        });
    }

    @Override
    public String getPath() {
        return value.getExtensionFile();
    }

    @Override
    public String getTitle() {
        if (titleOverride != null) return titleOverride;
        return value.getNameFile();
    }

}
