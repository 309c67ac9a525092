package it.ixnenex.tdownloader.playlists;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.e0;
import com.google.android.exoplayer2.source.g0;

import i.a.z;

import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.download2.MediaSourceFactory;

import java.io.File;

/**
 * Playable source backed by a file in the archive; the URI and the media source are both built
 * from its path.
 */
public class ArchiveFileSource extends BasePlayableSource<FileMetadataArchive> {


    private String title;


    public ArchiveFileSource(FileMetadataArchive model) {
        super(model);
    }

    /**
     * title, when not null, is shown instead of the file name.
     */
    public ArchiveFileSource(FileMetadataArchive model, String title) {
        super(model);
        this.title = title;
    }

    @Override
    public z<Uri> resolveUri() {
        return z.s(Uri.fromFile(new File(value.getPathFile())));
    }

    @Override
    public String getSourceId() {
        return value.getMimeTypeFile();
    }

    @Override
    public z<e0> prepareMediaSource(Handler handler, g0 listener) {
        return z.q(() -> MediaSourceFactory.createMediaSource(Uri.fromFile(new File(value.getPathFile())), value.getExtensionFile(), handler, listener));
    }

    @Override
    public String getPath() {
        // The file extension, which is also what the media source factory receives.
        return value.getExtensionFile();
    }

    @Override
    public String getTitle() {
        if (title != null) {
            return title;
        }
        return value.getNameFile();
    }
}
