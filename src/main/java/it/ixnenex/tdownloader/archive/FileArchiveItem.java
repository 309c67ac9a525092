/*
 * Archive entry for a locally stored file's metadata. getDescription gives the path used for its
 * preview, with a special case for HLS playlists. getKind returns the value set by setPosition.
 */
package it.ixnenex.tdownloader.archive;

import it.ixnenex.tdownloader.model.FileMetadataArchive;

import java.io.File;

public class FileArchiveItem extends ArchiveEntry<FileMetadataArchive> {

    /**
     * Setters are crossed through the inherited fields. setSubtitle feeds getTitle, setDate
     * feeds getSubtitle, and setTitle feeds getSource.
     */
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }


    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getDescription() {
        // The mime type comparison ignores case, so any casing of the HLS type takes the segment
        // branch.
        if (model.getMimeTypeFile() != null) {
            // HLS video: the first segment next to the playlist is used as thumbnail
            if (model.getMimeTypeFile().equalsIgnoreCase("application/vnd.apple.mpegURL")) {

                try {
                    // Example: the playlist /data/v/list.m3u8 yields /data/v/0.ts. A path with no
                    // parent makes getParent return null, so concat throws and the result is an
                    // empty string.
                    return new File(model.getPathToHlsFileM3U8()).getParent().concat("/").concat("0.ts");
                } catch (Exception e) {
                    return "";
                }
            }

            // Any other mime type, and a null one below, uses the file path itself.
            return model.getPathFile();
        }
        return model.getPathFile();
    }

    @Override
    public FileMetadataArchive getModel() {
        return super.getModel();
    }

    public void setTitle(String title) {
        this.source = title;
    }

    public void setSubtitle(String subtitle) {
        this.title = subtitle;
    }

    public void setObject(FileMetadataArchive object) {
        super.setModel(object);
    }

    public void setDate(String date) {
        this.subtitle = date;
    }

    public void setPosition(int position) {
        this.kind = position;
    }

    @Override
    public int getKind() {
        return this.kind;
    }
}
