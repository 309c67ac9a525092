/*
 * Wraps a locally stored archive file as a playable source. Both the URI and the ExoPlayer media
 * source are built from the archive's file path, and the media source factory is given the file
 * extension. A title passed to the two-argument constructor takes precedence over the file name.
 */
package it.ixnenex.tdownloader.playlists;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import io.reactivex.Single;

import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.download2.MediaSourceFactory;

import java.io.File;

public class ArchiveFileSource extends BasePlayableSource<FileMetadataArchive> {


    private String title;


    public ArchiveFileSource(FileMetadataArchive model) {
        super(model);
    }

    public ArchiveFileSource(FileMetadataArchive model, String title) {
        super(model);
        this.title = title;
    }

    @Override
    public Single<Uri> resolveUri() {
        return Single.just(Uri.fromFile(new File(value.getPathFile())));
    }

    @Override
    public String getSourceId() {
        return value.getMimeTypeFile();
    }

    @Override
    public Single<MediaSource> prepareMediaSource(Handler handler, MediaSourceEventListener listener) {
        // fromCallable defers the factory call until subscription and delivers any exception it
        // throws as an error of the Single.
        return Single.fromCallable(() -> MediaSourceFactory.createMediaSource(Uri.fromFile(new File(value.getPathFile())), value.getExtensionFile(), handler, listener));
    }

    @Override
    public String getPath() {
        return value.getExtensionFile();
    }

    @Override
    public String getTitle() {
        // The one-argument constructor leaves title null, which falls back to the archive's file
        // name.
        if (title != null) {
            return title;
        }
        return value.getNameFile();
    }
}
