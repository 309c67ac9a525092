/*
 * Wraps a local file record as an image source whose path is the record's file path on disk;
 * loadImages uses it for local folders.
 */
package it.ixnenex.tdownloader.archive;

import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.ImageSourceModel;

public class LocalImageSource extends ImageSourceModel<FileMetadataArchive> {

    public LocalImageSource(FileMetadataArchive fileMetadataArchive) {
        this.model = fileMetadataArchive;
    }

    @Override
    public String getImageSourcePath() {
        return model.getPathFile();
    }
}
