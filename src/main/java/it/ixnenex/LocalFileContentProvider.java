/*
 * Turns an archive entry's file path into a content URI through this FileProvider.
 */
package it.ixnenex;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.model.FileMetadataArchive;

import java.io.File;

/**
 * Serves the archive's local files to the apps chosen in share and view intents, as content URIs
 * that carry a read grant. The paths it may serve are in res/xml/local_file_paths.xml.
 */
public class LocalFileContentProvider extends FileProvider {

    public static Uri buildUri(FileMetadataArchive file) {
        Context context = TDownloadedApplication.getAppContext();
        // The authority must match the provider's authority in the manifest; getUriForFile throws
        // IllegalArgumentException for a path outside the configured roots.
        return getUriForFile(context, context.getPackageName() + ".localfileprovider", new File(file.getPathFile()));
    }
}
